/*
 * Drives the full-screen image pager under Robolectric. Activities are opened with image-resource
 * extras, or with a data URI plus a URL list. The tests then send synthetic touch events and
 * permission results, and read the pager position, the shown drawable, toasts and banner
 * visibility. Pages are reached through the pager adapter, and the helpers idle the main looper so
 * that layout and fragment work has run before any view is read. The Twitter stub server is
 * started before each test so that URL mode can load profile images from it.
 */
package net.galnoren.android.tweecha2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.lang.reflect.Field;

import net.galnoren.android.testing.Stub;
import net.galnoren.android.tweecha.core.util.TweechaBillingUtils;
import net.galnoren.android.tweecha.core.util.TweechaPrimeUtils;
import net.galnoren.android.tweecha.forjapan.R;
import net.galnoren.android.util.media.IntentKeys;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import stubs.twitter.TwitterStubServer;

@RunWith(RobolectricTestRunner.class)
public class ImageViewPagerActivityTest {
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Used by the URL-mode test to build profile image URLs served by the stub.
	 */
	private TwitterStubServer server;

	@Before
	public void startStub() throws Exception {
		server = Stub.server();
	}

	@Test
	public void resourceModeOpensAtTheImageAndSwipesUnlessZoomed() {
		// image_res_id picks the starting picture and image_res_id_array lists all pages.
		// icon_tweecha_prime is second in the array, so the pager is expected to open at index 1.
		final Intent intent = new Intent(context, ImageViewPagerActivity.class)
				.putExtra(IntentKeys.Extra.image_res_id.name(), R.drawable.icon_tweecha_prime)
				.putExtra(IntentKeys.Extra.image_res_id_array.name(),
						new int[] { R.drawable.icon_tweecha, R.drawable.icon_tweecha_prime, R.drawable.icon_tweecha_4jp });
		final ImageViewPagerActivity activity = Robolectric.buildActivity(ImageViewPagerActivity.class, intent).setup().get();
		final PhotoViewPager pager = pager(activity);

		assertEquals(1, pager.getCurrentItem());
		assertEquals(R.drawable.icon_tweecha_prime, shadowOf(page(pager).getDrawable()).getCreatedFromResId());

		// A double tap zooms the page, which locks the pager, so the following swipe must not turn
		// the page.
		doubleTap(page(pager));
		assertTrue(pager.getLocked());
		swipeLeft(pager);
		assertEquals("locked while zoomed", 1, pager.getCurrentItem());

		// A second double tap zooms back out and unlocks the pager. The next swipe then moves to
		// index 2, the last picture.
		doubleTap(page(pager));
		swipeLeft(pager);
		assertEquals(2, pager.getCurrentItem());
		assertEquals(R.drawable.icon_tweecha_4jp, shadowOf(page(pager).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void afterATurnASwipeShowsTheNextPicture() {
		final Intent intent = new Intent(context, ImageViewPagerActivity.class)
				.putExtra(IntentKeys.Extra.image_res_id.name(), R.drawable.icon_tweecha)
				.putExtra(IntentKeys.Extra.image_res_id_array.name(), new int[] { R.drawable.icon_tweecha, R.drawable.icon_tweecha_prime });
		// recreate() rebuilds the activity as on a configuration change, so this checks that the
		// restored pager still turns pages.
		final ImageViewPagerActivity activity = Robolectric.buildActivity(ImageViewPagerActivity.class, intent).setup().recreate().get();
		pager(activity);
		// The swipe is sent to the root layout and reaches the pager through normal touch
		// dispatch. The pager is looked up again afterwards rather than reused.
		swipeLeft(activity.findViewById(R.id.mainRelativeLayout));

		final PhotoViewPager shown = pager(activity);
		assertEquals(1, shown.getCurrentItem());
		assertEquals(R.drawable.icon_tweecha_prime, shadowOf(page(shown).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void urlModeOpensAtTheDataUriAmongTheUrls() throws Exception {
		// Both URLs point at the stub server, so images load without the network.
		final String alice = Stub.profileImageUrl(server, "alice");
		final String bob = Stub.profileImageUrl(server, "bob");
		// The data URI names the picture to open, and url_array lists every page. bob is second,
		// so the pager should start at 1 with two pages.
		final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(bob), context, ImageViewPagerActivity.class)
				.putExtra(IntentKeys.Extra.url_array.name(), new String[] { alice, bob });
		final PhotoViewPager pager = pager(Robolectric.buildActivity(ImageViewPagerActivity.class, intent).setup().get());

		assertEquals(2, pager.getAdapter().getCount());
		assertEquals(1, pager.getCurrentItem());
		// The drawable is only set once the image has been fetched from the stub, so the test
		// polls for it.
		Stub.idleUntil(() -> page(pager).getDrawable() != null);
	}

	@Test
	public void savesAfterThePermissionIsGrantedAndTellsWhenRefused() {
		final Intent intent = new Intent(context, ImageViewPagerActivity.class)
				.putExtra(IntentKeys.Extra.image_res_id.name(), R.drawable.icon_tweecha);
		final ImageViewPagerActivity activity = Robolectric.buildActivity(ImageViewPagerActivity.class, intent).setup().get();
		// Idled so the first page fragment exists before getCurrentFragment is called.
		shadowOf(Looper.getMainLooper()).idle();
		final int code = AppConstants.RequestCodes.download_permission.code;

		((ImageFragment) activity.getCurrentFragment()).saveImage();
		// Without the storage permission, saveImage asks for it under the download_permission
		// request code instead of saving.
		final ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertEquals(code, request.requestCode);

		// A denied result produces a toast saying the permission is required, and no file is
		// written.
		activity.onRequestPermissionsResult(code, request.requestedPermissions, new int[] { PackageManager.PERMISSION_DENIED });
		assertEquals(context.getString(R.string.grant_permission_required_for_read_external_storage),
				ShadowToast.getTextOfLatestToast());

		// The permission is also granted on the application, so any check made after the granted
		// result passes as well.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		activity.onRequestPermissionsResult(code, request.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });
		final String saved = ShadowToast.getTextOfLatestToast();
		assertTrue(saved, saved.startsWith("Saved: "));
		// The toast text after the "Saved: " prefix is the file path. Its parent folder must be
		// named APP_NAME_TWEECHA, and the file must not be empty.
		final File file = new File(saved.substring("Saved: ".length()));
		assertEquals(TweechaPrimeUtils.APP_NAME_TWEECHA, file.getParentFile().getName());
		assertTrue(file.length() > 0);
	}

	@Test
	public void bannerIsShownOnlyWhenAdsAreNotHidden() throws Exception {
		final Intent intent = new Intent(context, ImageViewPagerActivity.class)
				.putExtra(IntentKeys.Extra.image_res_id.name(), R.drawable.icon_tweecha);
		final ImageViewPagerActivity free = Robolectric.buildActivity(ImageViewPagerActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// In the free edition the banner container is shown, but the ad view stays gone because
		// the test gets no ad.
		assertEquals(View.VISIBLE, free.findViewById(R.id.ads_banner_container).getVisibility());
		assertEquals("no ad was served", View.GONE, free.findViewById(R.id.admob_banner_ad_view).getVisibility());

		// _primePlus is a private static flag on TweechaBillingUtils. Setting it by reflection
		// makes the next activity behave as Prime+ without going through billing. Because it is
		// static, the finally block must reset it, or later tests in the same JVM would still see
		// Prime+.
		final Field primePlus = TweechaBillingUtils.class.getDeclaredField("_primePlus");
		primePlus.setAccessible(true);
		primePlus.set(null, true);
		try {
			final ImageViewPagerActivity paid = Robolectric.buildActivity(ImageViewPagerActivity.class, intent).setup().get();
			assertEquals(View.GONE, paid.findViewById(R.id.ads_banner_container).getVisibility());
		} finally {
			primePlus.set(null, false);
		}
	}

	/**
	 * Idles the main looper first so the pager has laid out and attached its fragments.
	 */
	private static PhotoViewPager pager(ImageViewPagerActivity activity) {
		shadowOf(Looper.getMainLooper()).idle();
		return (PhotoViewPager) activity.findViewById(R.id.photoViewPager);
	}

	private static ImageView page(PhotoViewPager pager) {
		// Instantiating the current position through the adapter yields that page's ImageFragment,
		// whose root view is the ImageView showing the picture.
		return (ImageView) ((ImageFragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem())).getView();
	}

	private static void doubleTap(View view) {
		// Sends two down/up pairs at (50, 50), 100 ms apart, with each up 50 ms after its down.
		// With t = 1000 the events fall at 1000, 1050, 1100 and 1150, inside the platform's
		// double-tap timeout.
		final long t = SystemClock.uptimeMillis();
		for (long at : new long[] { t, t + 100 }) {
			view.dispatchTouchEvent(MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, 50, 50, 0));
			view.dispatchTouchEvent(MotionEvent.obtain(at, at + 50, MotionEvent.ACTION_UP, 50, 50, 0));
		}
	}

	/**
	 * The swipe starts at 80% of the width and moves left in ten 20 ms steps of 9% of that start
	 * each, then lifts at 10% of it. For a width of 1000, the finger goes 800, 728 … 80 and lifts
	 * at 80 after 220 ms. The looper is then idled so the page settles.
	 */
	private static void swipeLeft(View pager) {
		final long t = SystemClock.uptimeMillis();
		final float y = pager.getHeight() / 2f;
		final float from = pager.getWidth() * 0.8f;
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
		for (int i = 1; i <= 10; i++) {
			pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, from - i * from * 0.09f, y, 0));
		}
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, from * 0.1f, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}
}
