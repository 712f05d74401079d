/*
 * Activity that shows one image taken from a view intent's data URI, a shared stream, or an array
 * of URL strings in an extra. Another extra chooses between a left layout and the default one.
 * Loading is deferred through a Handler to init. URI and URL loads go through GetSimpleImageTask
 * behind a progress dialog, and its callbacks pass the bitmap to the MatrixImageViewPlus and close
 * the dialog. onClick routes the toolbar buttons to the view's fit, rotate, save and free-rotate
 * actions.
 */
package net.ralvidor.android.tweechaimageviewer;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;

import net.galnoren.android.support.v4.graphics.GetSimpleImageTask;
import net.galnoren.android.util.AndroidUtils;
import net.galnoren.android.util.DialogUtils;
import net.galnoren.util.ArrayUtils;

public class TweechaImageViewerActivity extends Activity implements
		View.OnClickListener, GetSimpleImageTask.GetImageTaskCallback {
	MatrixImageViewPlus _matrixImageView = null;
	ProgressDialog _progressDialog = null;
	
	/**
	 * Posting init instead of calling it inline runs it after onCreate returns, so the view may
	 * already have the width and height that setFullscreen reads.
	 */
	private final Runnable delayInit = new Runnable() {
		@Override
		public void run() {
			init();
		}
	};

	private void init() {
		_matrixImageView = (MatrixImageViewPlus) findViewById(R.id.matrixImageView);
		Intent intent = getIntent();

		if (intent != null) {
			if (android.content.Intent.ACTION_VIEW.equals(intent.getAction())) {
				Uri data = intent.getData();
				
				if (data != null) {
					_progressDialog = DialogUtils.showProgress(this,
							getString(R.string.info_loading));
					GetSimpleImageTask.get(this, R.string.error_file_not_found,
							this, data.toString());
				}
			} else if (android.content.Intent.ACTION_SEND.equals(intent.getAction())) {
				// A shared stream is set straight on the view, without the task or a progress
				// dialog.
				Object stream = intent.getExtras().get(Intent.EXTRA_STREAM);
				if (stream != null) {
					Uri uri = Uri.parse(stream.toString());
					_matrixImageView.setImageURI(uri);
				}
			} else {
				// Any other action falls back to the url extra; a missing or empty array loads
				// nothing.
				String[] urls = intent
						.getStringArrayExtra(TweechaImageViewerUtils.TweechaImageViewerExtra.url.name());
				
				if (!ArrayUtils.isNullOrEmpty(urls)) {
					_progressDialog = DialogUtils.showProgress(this,
							getString(R.string.info_loading));
					GetSimpleImageTask.get(this, R.string.error_file_not_found,
							this, urls);
				}
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		// Only the exact value "left" picks the alternate layout; a missing extra gives the
		// default.
		if ("left".equals(intent.getStringExtra(TweechaImageViewerUtils.TweechaImageViewerExtra.layout.name()))) {
			setContentView(R.layout.activity_tweecha_image_viewer_left);
		} else {
			setContentView(R.layout.activity_tweecha_image_viewer);
		}
		
		Handler handler = new Handler();
		handler.postDelayed(delayInit, 10);
		
		((ImageButton) findViewById(R.id.fullscreenImageButton))
				.setOnClickListener(this);
		((ImageButton) findViewById(R.id.rotateLeftImageButton))
				.setOnClickListener(this);
		((ImageButton) findViewById(R.id.rotateRightImageButton))
				.setOnClickListener(this);
		((ImageButton) findViewById(R.id.saveImageButton))
				.setOnClickListener(this);
		((ImageButton) findViewById(R.id.freeRotateImageButton))
				.setOnClickListener(this);
	}

	public void setFreeRotateBackground(boolean isFreeRotationEnabled) {
		int resid = isFreeRotationEnabled ? R.drawable.button
				: R.drawable.button_follow;
		ImageButton button = (ImageButton) findViewById(R.id.freeRotateImageButton);
		// setBackgroundResource can replace the padding with the drawable's own, so the 2dp
		// padding is applied again after it.
		int pad = AndroidUtils.dipToPixel(this, 2);
		button.setBackgroundResource(resid);
		button.setPadding(pad, pad, pad, pad);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.fullscreenImageButton) {
			_matrixImageView.setFullscreen();
		} else if (v.getId() == R.id.rotateLeftImageButton) {
			_matrixImageView.rotateLeft();
		} else if (v.getId() == R.id.rotateRightImageButton) {
			_matrixImageView.rotateRight();
		} else if (v.getId() == R.id.saveImageButton) {
			_matrixImageView.saveImage();
		} else if (v.getId() == R.id.freeRotateImageButton) {
			// The new toggle state picks the background: button while free rotation is on,
			// button_follow while it is off.
			setFreeRotateBackground(_matrixImageView.toggleFreeRotate());
		}
	}

	@Override
	public void onPostExecute(Bitmap bitmap) {
		_matrixImageView.setImageBitmap(bitmap);
	}

	@Override
	public void onPostExecuteFinally(boolean success) {
		// The success flag is ignored, so the dialog opened in init is dismissed either way.
		DialogUtils.dismiss(_progressDialog);
	}
}
