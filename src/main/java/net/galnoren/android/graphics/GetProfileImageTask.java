/*
 * Loads a profile image by key into an ImageView, backed by ProfileImageLruCache. get tags the
 * view with the key, and when a loading view is given, the constructor starts a spinner on it. A
 * cached bitmap can be shown at once; otherwise execute2 runs doInBackground to fetch it.
 * onPostExecute stops the spinner and, while the view still carries this key, swaps the loader for
 * the image view and sets the bitmap. Unlike GetImageTask, a rejected execution is dropped, not
 * rethrown.
 */
package net.galnoren.android.graphics;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import java.io.IOException;
import java.util.concurrent.RejectedExecutionException;

import net.galnoren.android.support.v4.graphics.ProfileImageLruCache;
import net.galnoren.android.task.AsyncTaskOnExecutor;
import net.galnoren.android.tweecha.core.R;
import net.galnoren.android.util.DialogUtils;
import net.galnoren.util.StringUtils;

public final class GetProfileImageTask extends AsyncTaskOnExecutor<String, Void, Boolean> {

    private Context _context;
    private ImageView _imageView;
    private ImageView _loadingImageView;
    private Bitmap _bitmap;
    private Exception _e;
    private String _key;
    private Boolean _isExpand;
    private RotateAnimation _animation;

    public void setBitmap(Bitmap bitmap) {
        this._bitmap = bitmap;
    }

    public static void get(Context context, String key, ImageView imageView, Boolean isExpand, final ImageView loadingImageView, boolean getsCacheSync) {
        // A null key starts nothing, leaving the view's tag and image as they were.
        if (key == null) return;

        GetProfileImageTask task = new GetProfileImageTask(context, key, imageView, isExpand, loadingImageView);
        if (getsCacheSync) {
            final Bitmap bitmap = ProfileImageLruCache.get(key);
            if (bitmap != null) {
                task.setBitmap(bitmap);
                task.onPostExecute(true);
                return;
            }
        }

        try {
            task.execute2(key);
        } catch (RejectedExecutionException e) {
            // A rejected task is dropped; its spinner, started by the constructor, is stopped.
            task.onPostExecute(false);
        }
    }

    /**
     * Reads the cache synchronously by default.
     */
    public static void get(Context context, String key, ImageView imageView, Boolean isExpand, final ImageView loadingImageView) {
        get(context, key, imageView, isExpand, loadingImageView, true);
    }

    private GetProfileImageTask(Context context, String key, ImageView imageView, Boolean isExpand, ImageView loadingImageView) {
        this._context = context;
        this._imageView = imageView;
        this._key = key;
        this._isExpand = isExpand;
        this._loadingImageView = loadingImageView;

        this._imageView.setTag(this._key);

        // Without a loading view no spinner runs and _animation stays null.
        if (_loadingImageView != null) {
            _loadingImageView.setImageResource(R.drawable.spinner_48_inner_holo);
            _loadingImageView.setVisibility(View.VISIBLE);
            // The pivot is half the loader's declared size, so a 48 by 48 loader spins about
            // 24,24.
            _animation = new RotateAnimation(0, 360, _loadingImageView.getLayoutParams().width / 2, _loadingImageView.getLayoutParams().height / 2);
            _animation.setDuration(800);
            _animation.setRepeatCount(Animation.INFINITE);
            _loadingImageView.startAnimation(_animation);
        }
    }

    @Override
    protected Boolean doInBackground(String... params) {
        final String key = params[0];
        // A null or empty key returns false with _e still null, so onPostExecute leaves both views
        // as they are.
        if (StringUtils.isNullOrEmpty(key)) return false;

        try {
            // A null bitmap still counts as success; onPostExecute handles that case.
            _bitmap = ProfileImageLruCache.getWithRequest(_context, key);
        } catch (IOException e) {
            _e = e;
            e.printStackTrace();
            return false;
        } catch (Exception e) {
            _e = e;
            e.printStackTrace();
            return false;
        }

        return true;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (_e != null) {
        }

        // _animation is set only when a loading view exists, so _loadingImageView is non-null
        // here.
        if (_animation != null) {
            _loadingImageView.clearAnimation();
            _animation.cancel();
            _animation = null;
        }

        // A failed fetch also swaps the loader for the image view, which keeps its image.
        if ((result || _e != null) && _key.equals(_imageView.getTag())) {
            // When the loader is the image view itself, nothing is hidden.
            if (_loadingImageView != null && _imageView != _loadingImageView) {
                _loadingImageView.setVisibility(View.GONE);
                _imageView.setVisibility(View.VISIBLE);
            }
            if (_bitmap == null) {
                // The not-found toast appears only for expanded views; elsewhere a missing bitmap
                // is silent.
                if (_isExpand) {
                    DialogUtils.showWarningToast(_context
                        , _context.getString(R.string.error_file_not_found, _key.toString()));
                }
            }
            else {
                if (_isExpand) {
                    // Profile images expand to the full root width, with no margin subtracted.
                    GetImageTask.expandImageView(_context, _imageView, false, _bitmap);
                }
                _imageView.setImageBitmap(_bitmap);
            }
        }
    }
}
