package net.galnoren.android.graphics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.io.File;
import java.time.Duration;

import net.galnoren.android.testing.Stub;
import net.galnoren.android.tweecha.core.R;
import net.galnoren.android.tweecha.core.activity.ItemDetailActivity;
import net.galnoren.android.tweecha.core.util.TweechaCore;
import net.galnoren.android.twitter.TweetData;
import net.ralvidor.android.tweechaimageviewer.TweechaImageViewerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import stubs.twitter.TwitterStubServer;

/**
 * The row image work of the core detail screen: short links expanded against the redirects the
 * stand-in serves, thumbnails and the author's icon loaded, and the thumbnail's menu.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GetThumbnailTaskTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private TwitterStubServer server;

	@Before
	public void signIn() throws Exception {
		server = Stub.server();
		System.setProperty("shortlink.resolver", server.baseUrl() + "/r/");
		Stub.signInCore(context);
	}

	@After
	public void clear() {
		// The system property lives for the whole JVM, so it is cleared to keep it out of later
		// tests.
		System.clearProperty("shortlink.resolver");
	}

	/**
	 * The row shown at position once the list has laid out that many rows.
	 */
	private static View row(ItemDetailActivity detail, int position, int count) throws Exception {
		final ListView list = (ListView) detail.findViewById(R.id.detailListView);
		// The adapter count shows the load has finished, and the child count shows a view exists
		// for position; getChildAt returns null before that.
		Stub.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == count
				&& list.getChildCount() > position);
		return list.getChildAt(position);
	}

	@Test
	public void shortLinkBecomesAThumbnailThatCanBeSavedAndViewed() throws Exception {
		final long id = TweechaCore.getTwitterInfo(context).getTwitter()
				.updateStatus("photo https://t.co/img1 and a dead link https://t.co/gone").getId();
		final ItemDetailActivity detail = Robolectric.buildActivity(ItemDetailActivity.class,
				new Intent(context, ItemDetailActivity.class).putExtra("tweet_data", String.valueOf(id))).setup().get();
		final View row = row(detail, 0, 2);
		final ImageView thumbnail = (ImageView) row.findViewById(R.id.detailThumbnailImageView1);
		final ImageView icon = (ImageView) row.findViewById(R.id.detailIconImageView);
		// Thumbnail and author icon load in the background, so both must hold a bitmap before
		// their tags are read.
		Stub.idleUntil(() -> thumbnail.getDrawable() instanceof BitmapDrawable && icon.getDrawable() instanceof BitmapDrawable);

		final String media = server.baseUrl() + "/media/41.png";
		assertEquals(media + ":large", thumbnail.getTag());
		assertEquals(media + ":orig", ((Thumbnail.ThumbnailUrl) thumbnail.getTag(R.string.tag_thumbnail_url))._originalUrl);
		assertEquals(View.VISIBLE, thumbnail.getVisibility());
		// the dead link leaves no second thumbnail
		assertEquals(View.GONE, row.findViewById(R.id.detailThumbnailImageView2).getVisibility());

		// The long click must be handled, as it is for a view registered for the context menu that
		// the two selections below act on.
		assertTrue(thumbnail.performLongClick());
		detail.onContextItemSelected(new RoboMenuItem(ItemDetailActivity.CONTEXT_ITEM_OPEN_IMAGE_VIEWER));
		final Intent viewer = shadowOf(detail).getNextStartedActivity();
		assertEquals(TweechaImageViewerActivity.class.getName(), viewer.getComponent().getClassName());
		// The viewer gets a one-element url array holding the :orig address, not the :large one
		// shown.
		assertEquals(media + ":orig", viewer.getStringArrayExtra("url")[0]);

		detail.onContextItemSelected(new RoboMenuItem(ItemDetailActivity.CONTEXT_ITEM_SAVE_IMAGE));
		final File folder = new File(Environment.getExternalStorageDirectory(), "tweecha");
		// Saving runs in the background. The wait ends once exactly one file is in the tweecha
		// folder, and that file is the one checked.
		Stub.idleUntil(() -> folder.list() != null && folder.list().length == 1);
		final File saved = new File(folder, folder.list()[0]);
		assertTrue(saved.getName().endsWith(".jpg"));
		assertEquals(context.getString(R.string.info_image_saved, saved.getPath()), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void mediaOfAStatusInAConversationRowShowsItsThumbnailPlace() throws Exception {
		final long id = TweechaCore.getTwitterInfo(context).getTwitter()
				.updateStatus(new twitter4j.StatusUpdate("@bob nice view").inReplyToStatusId(14L)).getId();
		final ItemDetailActivity detail = Robolectric.buildActivity(ItemDetailActivity.class,
				new Intent(context, ItemDetailActivity.class).putExtra("tweet_data", String.valueOf(id))).setup().get();
		// The reply gives three rows. The second row uses the layout that has thumbnailImageView1
		// and thumbnailRelativeLayout rather than the detail ids.
		final View row = row(detail, 1, 3);
		final ImageView thumbnail = (ImageView) row.findViewById(R.id.thumbnailImageView1);
		Stub.idleUntil(() -> thumbnail.getDrawable() instanceof BitmapDrawable
				&& row.findViewById(R.id.thumbnailRelativeLayout).getVisibility() == View.VISIBLE);
		assertNotNull(thumbnail.getTag());
		assertEquals(View.GONE, row.findViewById(R.id.thumbnailFrameLayout2).getVisibility());
	}

	@Test
	public void aRowTaskWithoutViewInfoShowsItsThumbnailLayout() throws Exception {
		final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final LinearLayout row = new LinearLayout(activity);
		final FrameLayout layout = new FrameLayout(activity);
		final ImageView thumbnail = new ImageView(activity);
		layout.addView(thumbnail, new FrameLayout.LayoutParams(48, 48));
		row.addView(layout, new LinearLayout.LayoutParams(48, 48));
		// Starts hidden so the test can see the task make the layout visible.
		layout.setVisibility(View.GONE);
		final TweetData tweet = new TweetData("alice", TweechaCore.getTwitterInfo(context).getTwitter().showStatus(14L));
		// Built by hand on a plain Activity, with null where a screen would pass its view info;
		// execute2 starts the task.
		new GetThumbnailTask(activity, new ListView(activity), tweet, false, layout, tweet.getKey(),
				new ImageView[] { thumbnail }, null, GetImageTask.AnimationType.normal).execute2();
		Stub.idleUntil(() -> thumbnail.getDrawable() instanceof BitmapDrawable);
		// the layout is shown 5 ms after the thumbnails are started
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
		assertEquals(View.VISIBLE, layout.getVisibility());
	}
}
