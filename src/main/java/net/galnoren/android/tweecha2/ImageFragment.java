/*
 * Shows one page of the image pager. Pages are built only through forResource or forUrl, which
 * store the source in the fragment's arguments. onCreateView reads those arguments back and either
 * sets the resource or hands the URL to the process-wide ImageLoader, with memory and disk
 * caching, the EXIF choice and the OAuth strings passed on to the downloader. A double tap scales
 * the image and locks a PhotoViewPager parent. The save item writes the drawable of the pager's
 * current page as a JPEG, asking for the storage permission first.
 */
package net.galnoren.android.tweecha2;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import net.galnoren.android.graphics.ImageUtils;
import net.galnoren.android.tweecha.core.util.TweechaPrimeUtils;
import net.galnoren.android.tweecha.forjapan.R;

/**
 * One page of the image pager: a drawable resource or an image URL. A double tap zooms in and
 * locks the pager's swiping until the next double tap; the menu saves the pager's current image.
 */
public class ImageFragment extends Fragment {
	private static final String ARG_RES_ID = "res_id";
	private static final String ARG_URL = "url";
	private static final String ARG_EXIF = "consider_exif";
	private static final String ARG_OAUTH = "oauth";
	/**
	 * Scale applied on both axes when zoomed in; the unzoomed scale is 1.
	 */
	private static final float ZOOM = 2f;

	private ImageView imageView;

	static ImageFragment forResource(int resId) {
		final Bundle args = new Bundle();
		args.putInt(ARG_RES_ID, resId);
		return withArguments(args);
	}

	/**
	 * oauth: consumer key and secret, access token and secret, or null.
	 */
	static ImageFragment forUrl(String url, boolean considerExif, String[] oauth) {
		final Bundle args = new Bundle();
		args.putString(ARG_URL, url);
		args.putBoolean(ARG_EXIF, considerExif);
		// May be null; it reaches the downloader as the display options' extra.
		args.putStringArray(ARG_OAUTH, oauth);
		return withArguments(args);
	}

	private static ImageFragment withArguments(Bundle args) {
		final ImageFragment fragment = new ImageFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this, onCreateOptionsMenu is never called and the save item never appears.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		imageView = (ImageView) inflater.inflate(R.layout.fragment_image, container, false);
		final Bundle args = getArguments();
		// A resource page takes precedence; otherwise the URL key set by forUrl is expected to be
		// present.
		if (args.containsKey(ARG_RES_ID)) {
			imageView.setImageResource(args.getInt(ARG_RES_ID));
		} else {
			final DisplayImageOptions options = new DisplayImageOptions.Builder()
					.cacheInMemory(true)
					.cacheOnDisk(true)
					.considerExifParams(args.getBoolean(ARG_EXIF))
					.extraForDownloader(args.getStringArray(ARG_OAUTH))
					.build();
			ImageLoader.getInstance().displayImage(args.getString(ARG_URL), imageView, options);
		}
		final GestureDetector zoomDetector = new GestureDetector(getActivity(), new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Claiming the down event keeps the detector receiving the rest of the gesture,
				// which it needs to recognise a double tap.
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				toggleZoom();
				return true;
			}
		});
		imageView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The detector's answer decides whether the image consumes the touch.
				return zoomDetector.onTouchEvent(event);
			}
		});
		return imageView;
	}

	private void toggleZoom() {
		// Zooms in only from exactly scale 1: at 1 both axes go to 2 and the pager locks; at 2
		// they return to 1 and it unlocks.
		final boolean zoom = imageView.getScaleX() == 1f;
		imageView.setScaleX(zoom ? ZOOM : 1f);
		imageView.setScaleY(zoom ? ZOOM : 1f);
		final View parent = (View) imageView.getParent();
		// Only a PhotoViewPager parent is locked; under any other parent the zoom still toggles.
		if (parent instanceof PhotoViewPager) {
			((PhotoViewPager) parent).setLocked(zoom);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.fragment_image, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_save_image) {
			saveImage();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Saves the image on the pager's current page to the app's external folder; without the
	 * storage permission it asks for it (the activity calls this again once it is granted).
	 */
	public void saveImage() {
		// Without a view there is no image to save.
		if (getView() == null) {
			return;
		}
		if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// Returns at once; nothing is saved on this call.
			ActivityCompat.requestPermissions(getActivity(), new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
					AppConstants.RequestCodes.download_permission.code);
			return;
		}
		ImageFragment page = this;
		// The item may be handled by a page other than the visible one, so the adapter supplies
		// the page at the pager's current position.
		if (getView().getParent() instanceof ViewPager) {
			final ViewPager pager = (ViewPager) getView().getParent();
			// Gives the page that already exists for that position.
			page = (ImageFragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
		}
		final File file = page.writeJpeg();
		Toast.makeText(getActivity(), file != null ? getString(R.string.image_pager_saved, file.getPath())
				: getString(R.string.image_pager_not_saved), Toast.LENGTH_LONG).show();
	}

	/**
	 * null when there is no image yet or it cannot be written.
	 */
	private File writeJpeg() {
		final Bitmap bitmap = imageView != null ? ImageUtils.toBitmap(imageView.getDrawable()) : null;
		if (bitmap == null) {
			return null;
		}
		// The folder every saved image of the app goes to.
		final File dir = new File(Environment.getExternalStorageDirectory(), TweechaPrimeUtils.APP_NAME_TWEECHA);
		// Named image_ followed by the current millisecond count, so saves at different
		// milliseconds get different names.
		final File file = new File(dir, "image_" + System.currentTimeMillis() + ".jpg");
		// The folder is created only when missing; if that fails, nothing is written and null is
		// returned.
		if (!dir.isDirectory() && !dir.mkdirs()) {
			return null;
		}
		try (OutputStream out = new FileOutputStream(file)) {
			// JPEG at quality 95 of 100; a false result or an IOException returns null, and the
			// stream is closed in every case.
			if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out)) {
				return null;
			}
		} catch (IOException e) {
			return null;
		}
		// Lets the media store index the new file so other apps can list it; no completion
		// callback is needed.
		MediaScannerConnection.scanFile(getActivity(), new String[] { file.getPath() }, new String[] { "image/jpeg" }, null);
		return file;
	}
}
