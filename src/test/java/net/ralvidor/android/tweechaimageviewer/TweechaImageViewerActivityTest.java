/*
 * Tests the image viewer activity when it loads from a url extra, a view intent and a send intent,
 * and when it rotates, saves and meets a missing image. viewer builds and shows the activity, then
 * waits until its matrix view holds a drawable, because loading finishes later. drawn renders the
 * view onto a 480×800 bitmap so the image matrix is computed before it is read. The tests read the
 * activity's view, saved uri and progress dialog fields directly.
 */
package net.ralvidor.android.tweechaimageviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Environment;
import android.widget.ImageButton;

import java.io.File;
import java.io.FileOutputStream;

import net.galnoren.android.testing.Stub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import stubs.twitter.TwitterStubServer;

/**
 * Native graphics makes bitmap drawing, compression and the matrix computed while drawing give
 * real results.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TweechaImageViewerActivityTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private TwitterStubServer server;

	@Before
	public void start() throws Exception {
		server = Stub.server();
	}

	private static TweechaImageViewerActivity viewer(Intent intent) throws Exception {
		final TweechaImageViewerActivity activity = Robolectric.buildActivity(TweechaImageViewerActivity.class, intent)
				.setup().visible().get();
		// The view is null-checked because the condition may run before the view is set.
		Stub.idleUntil(() -> activity._matrixImageView != null && activity._matrixImageView.getDrawable() != null);
		return activity;
	}

	/**
	 * The matrix the view draws the image with.
	 */
	private static Matrix drawn(MatrixImageViewPlus view) {
		// The canvas gives the view a size to fit the image into, and the matrix is read after
		// drawing.
		view.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(480, 800,
				android.graphics.Bitmap.Config.ARGB_8888)));
		return view.getImageMatrix();
	}

	@Test
	public void urlExtraLoadsTheImageRotatesAndSavesAJpeg() throws Exception {
		final Intent intent = new Intent(context, TweechaImageViewerActivity.class).putExtra("url",
				new String[] { server.baseUrl() + "/media/41.png" });
		final TweechaImageViewerActivity activity = viewer(intent);
		assertNotNull(activity.findViewById(R.id.rotateLeftImageButton));

		// Copied so that the later comparison is not made against a matrix that the rotation
		// itself updates.
		final Matrix before = new Matrix(drawn(activity._matrixImageView));
		activity.findViewById(R.id.rotateRightImageButton).performClick();
		assertTrue(!before.equals(drawn(activity._matrixImageView)));
		activity.findViewById(R.id.freeRotateImageButton).performClick();
		// After the free-rotate click, the button's background is the R.drawable.button resource.
		assertEquals(R.drawable.button, shadowOf(((ImageButton) activity.findViewById(R.id.freeRotateImageButton))
				.getBackground()).getCreatedFromResId());

		activity.findViewById(R.id.saveImageButton).performClick();
		// The saved file must be a non-empty .jpg in a "tweecha" folder on external storage, and a
		// toast must name its path.
		final File saved = new File(activity._matrixImageView._savedImageUri.getPath());
		assertTrue(saved.getName().endsWith(".jpg") && saved.length() > 0);
		assertEquals(new File(Environment.getExternalStorageDirectory(), "tweecha"), saved.getParentFile());
		assertEquals(context.getString(R.string.info_image_saved, saved.getPath()), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void viewAndSendIntentsAndTheLeftLayout() throws Exception {
		final File file = new File(context.getCacheDir(), "picture.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888)
					.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
		}
		// viewer waits for a drawable, so loading from a file uri, with and without the left
		// layout, is the check.
		viewer(new Intent(Intent.ACTION_VIEW, Uri.fromFile(file)).putExtra("layout", "left"));
		viewer(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file)));
	}

	@Test
	public void missingImageSaysSoAndClosesTheDialog() throws Exception {
		// Built directly instead of through viewer, which would wait for a drawable that never
		// comes.
		final TweechaImageViewerActivity activity = Robolectric.buildActivity(TweechaImageViewerActivity.class,
				new Intent(context, TweechaImageViewerActivity.class).putExtra("url",
						new String[] { server.baseUrl() + "/media/404.png" })).setup().get();
		final String expected = context.getString(R.string.error_file_not_found, server.baseUrl() + "/media/404.png");
		// The toast names the url that was not found.
		Stub.idleUntil(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
		// On failure the progress dialog is closed and no image is set.
		assertTrue(!activity._progressDialog.isShowing());
		assertNull(activity._matrixImageView.getDrawable());
	}
}
