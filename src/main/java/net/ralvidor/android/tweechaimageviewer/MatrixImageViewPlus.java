/*
 * Image view built on MatrixImageView that refits its image to the view each time a new image is
 * set. It adds quarter-turn rotation about the view's center, a one-time save to storage and a
 * free-rotate toggle. The matrix, _curRatio and _isFreeRotateEnabled come from the superclass.
 */
package net.ralvidor.android.tweechaimageviewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;

import jp.obanet.android.MatrixImageView;

import net.galnoren.android.graphics.ImageUtils;
import net.galnoren.android.util.DialogUtils;

public class MatrixImageViewPlus extends MatrixImageView {

	public MatrixImageViewPlus(Context context) {
		super(context);
	}

	public MatrixImageViewPlus(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MatrixImageViewPlus(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setFullscreen() {
		// The view is hidden while the matrix is rebuilt and shown again only when a drawable
		// exists, so with no image it stays invisible.
		setVisibility(INVISIBLE);
		invalidate();

		Drawable d = getDrawable();
		if (d != null) {
			int vWidth = getWidth();
			int vHeight = getHeight();
			int dWidth = d.getIntrinsicWidth();
			int dHeight = d.getIntrinsicHeight();
			float ratioY = (float) vHeight / (float) dHeight;
			float ratioX = (float) vWidth / (float) dWidth;
			// The smaller scale fits the whole image. Example: a 1080x1920 view and a 540x480
			// image give ratioX 2.0 and ratioY 4.0, so ratio is 2.0. Translating by (270, 720)
			// centers the image, and scaling by 2.0 about the view center makes it 1080 wide.
			float ratio = ratioX < ratioY ? ratioX : ratioY;
			float translateMargins[] = { (vWidth - dWidth) / 2.0f,
					(vHeight - dHeight) / 2.0f };
			_curRatio = 1.0f;

			matrix.reset();
			matrix.postTranslate(translateMargins[0], translateMargins[1]);
			matrix.postScale(ratio, ratio, vWidth / 2.0f, vHeight / 2.0f);

			invalidate();
			setVisibility(VISIBLE);
		}
	}

	@Override
	public void setImageDrawable(Drawable d) {
		super.setImageDrawable(d);
		setFullscreen();
	}

	@Override
	public void setImageResource(int id) {
		super.setImageResource(id);
		setFullscreen();
	}

	@Override
	public void setImageBitmap(Bitmap b) {
		super.setImageBitmap(b);
		setFullscreen();
	}

	@Override
	public void setImageURI(Uri uri) {
		super.setImageURI(uri);
		setFullscreen();
	}

	public void postRotate(int degrees) {
		matrix.postRotate(degrees, getWidth() / 2, getHeight() / 2);
	}

	public void rotateRight() {
		postRotate(90);
	}

	public void rotateLeft() {
		postRotate(-90);
	}

	public Uri _savedImageUri = null;

	public void saveImage() {
		Bitmap bitmap = ImageUtils.toBitmap(getDrawable());
		if (bitmap == null) {
			return;
		}
		// Only the first call writes a file; later calls just show a toast with the stored path.
		if (_savedImageUri != null) {
			DialogUtils.showInfoToast(getContext(), getContext().getString(
					R.string.info_image_saved, _savedImageUri.getPath()));
		} else {
			_savedImageUri = ImageUtils.saveJpegToSd(getContext(),
					"tweecha", bitmap,
					R.string.info_image_saved);
		}
	}

	public boolean toggleFreeRotate() {
		_isFreeRotateEnabled = !_isFreeRotateEnabled;
		return _isFreeRotateEnabled;
	}
}
