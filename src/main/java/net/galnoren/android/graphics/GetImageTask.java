/*
 * Loads an image into an ImageView on a background executor and shows a rotating spinner while it
 * waits. get builds the task, whose constructor tags the view with the URL string and starts the
 * spinner. If allowed, a cached bitmap is shown at once through onPostExecute; otherwise execute2
 * runs doInBackground, which asks ImageLruCache.getWithRequest for it. onPostExecute stops the
 * spinner and applies the bitmap only while the view's tag still equals this task's URL, so a view
 * retagged for a newer load is left alone. expandImageView, also used by GetProfileImageTask,
 * sizes the view's height to the bitmap's aspect ratio at screen width.
 */
package net.galnoren.android.graphics;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import java.io.IOException;
import java.net.URL;
import java.util.concurrent.RejectedExecutionException;

import net.galnoren.android.data.ListViewPosition;
import net.galnoren.android.support.v4.graphics.ImageLruCache;
import net.galnoren.android.task.AsyncTaskOnExecutor;
import net.galnoren.android.tweecha.core.R;
import net.galnoren.android.tweecha.core.TwitterViewInfo;
import net.galnoren.android.util.AndroidUtils;
import net.galnoren.android.util.DialogUtils;
import net.galnoren.android.util.ViewUtils;
import net.galnoren.util.StringUtils;

public final class GetImageTask extends AsyncTaskOnExecutor<URL, Void, Boolean> {

    private int _preLayoutHeight = 0;
    private ListViewPosition _listViewPosition = null;
    /**
     * View carrying the spinner: the loading view when one is given, else the target view itself.
     * It stays null for the invisible animation type.
     */
    private ImageView _animationImageView;

    private Context _context;
    private ImageView _imageView;
    private ImageView _loadingImageView;
    private Bitmap _bitmap;
    private Exception _e;
    /**
     * URL as a string, or empty for a null URL. It is written to the image view's tag and compared
     * against that tag in onPostExecute.
     */
    private String _url;
    private String _urlString;
    private Boolean _isExpand;
    private boolean _isMargined;
    private RotateAnimation _animation;
    private TwitterViewInfo _twitterViewInfo;

    /**
     * Selects how the spinner is placed. invisible shows none. normal and dynamic both spin, but
     * only normal falls back to the parent's size for the pivot when the spinner view has no
     * positive fixed width.
     */
    public static enum AnimationType {
        dynamic,
        normal,
        invisible
    }

    private GetImageTask(Context context, TwitterViewInfo twitterViewInfo, Thumbnail.ThumbnailUrl thumbnailUrl, URL url, final ImageView imageView, final Boolean isExpand, final ImageView loadingImageView, AnimationType animationType, boolean isMargined) {
        this._context = context;
        this._twitterViewInfo = twitterViewInfo;
        this._imageView = imageView;
        this._url = url == null ? "" : url.toString();
        this._isExpand = isExpand;
        this._loadingImageView = loadingImageView;
        this._isMargined = isMargined;
        // Tagging before loading makes this task the view's current owner, so an older task for
        // the same view fails the tag check in onPostExecute.
        this._imageView.setTag(_url);
        this._imageView.setTag(R.string.tag_thumbnail_url, thumbnailUrl);

        if (AnimationType.invisible != animationType) {
            ImageView targetImageView = _loadingImageView != null ? _loadingImageView : imageView;
            _animationImageView = targetImageView;
            targetImageView.setImageResource(R.drawable.spinner_48_inner_holo);
            targetImageView.setVisibility(View.VISIBLE);

            int leftPivot = -1;
            int topPivot = -1;
            // A fixed 48 by 48 view pivots at 24,24, its centre. Without a positive width, normal
            // uses the parent's current size. dynamic keeps -1/2, which integer division makes 0.
            if (0 < targetImageView.getLayoutParams().width) {
                leftPivot = targetImageView.getLayoutParams().width;
                topPivot = targetImageView.getLayoutParams().height;
            }
            else if (AnimationType.dynamic != animationType) {
                View parent = (View) targetImageView.getParent();
                leftPivot = parent.getWidth();
                topPivot = parent.getHeight();
            }

            _animation = new RotateAnimation(0, 360, leftPivot / 2, topPivot / 2);
            _animation.setDuration(800);
            _animation.setRepeatCount(Animation.INFINITE);
            targetImageView.startAnimation(_animation);
        }
    }

    public void setBitmap(Bitmap bitmap) {
        this._bitmap = bitmap;
    }

    public static void get(Context context, TwitterViewInfo twitterViewInfo, Thumbnail.ThumbnailUrl thumbnailUrl, URL url, final ImageView imageView, final Boolean isExpand, final ImageView loadingImageView, AnimationType animationType, boolean getsCacheSync, boolean isMargined) {
        GetImageTask task = new GetImageTask(context, twitterViewInfo, thumbnailUrl, url, imageView, isExpand, loadingImageView, animationType, isMargined);
        // On a cache hit the bitmap is applied synchronously on the calling thread and no
        // background task starts.
        if (getsCacheSync) {
            final Bitmap bitmap = ImageLruCache.get(StringUtils.toString(url));
            if (bitmap != null) {
                task.setBitmap(bitmap);
                task.onPostExecute(true);
                return;
            }
        }

        try {
            task.execute2(url);
        } catch (RejectedExecutionException e) {
            // The spinner started by the constructor is stopped before the caller hears of it.
            task.onPostExecute(false);
            // The rejection is rethrown; GetThumbnailTask catches it and warns the user.
            throw e;
        }
    }

    public static void get(Context context, TwitterViewInfo twitterViewInfo, Thumbnail.ThumbnailUrl thumbnailUrl, URL url, final ImageView imageView, final Boolean isExpand, final ImageView loadingImageView, AnimationType animationType, boolean getsCacheSync) {
        get(context, twitterViewInfo, thumbnailUrl, url, imageView, isExpand, loadingImageView, animationType, getsCacheSync, true);
    }

    /**
     * Reads the cache synchronously and treats the width as margined.
     */
    public static void get(Context context, TwitterViewInfo twitterViewInfo, Thumbnail.ThumbnailUrl thumbnailUrl, URL url, final ImageView imageView, final Boolean isExpand, final ImageView loadingImageView, AnimationType animationType) {
        get(context, twitterViewInfo, thumbnailUrl, url, imageView, isExpand, loadingImageView, animationType, true, true);
    }

    @Override
    protected Boolean doInBackground(URL... params) {
        // Only the first URL is used; a null URL returns false, so nothing is shown but the
        // spinner still stops.
        URL url = params[0];
        if (url == null) {
            return false;
        }

        _urlString = url.toString();
        try {
            // A null bitmap still counts as success; onPostExecute turns it into a file-not-found
            // toast. Any exception is kept in _e and yields false.
            _bitmap = ImageLruCache.getWithRequest(_context, _urlString);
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

    /**
     * context must be an Activity. Hidden views, a missing bitmap or an unmeasured root of width 0
     * leave the view unchanged. Example: a 1080 px root less 16 dp (say 32 px) gives w = 1048, so
     * a 400 by 300 bitmap gets height 300 × 1048 / 400 = 786.
     */
    public static void expandImageView(Context context, ImageView imageView, boolean isMargined, Bitmap originalBitmap) {
        if (imageView.getVisibility() != View.VISIBLE) return;

        Bitmap bitmap = originalBitmap;
        if (bitmap == null) {
            bitmap = ViewUtils.getBitmap(imageView);
        }
        if (bitmap == null) return;

        int w = ViewUtils.getRootView((Activity) context).getWidth();
        if (w <= 0) return;

        if (isMargined) {
            w = w - AndroidUtils.dipToPixel(context, 16);
        }
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.getLayoutParams().height = (int) (bitmap.getHeight() * ((double)w / bitmap.getWidth()));
    }

    private void setScrollPosition() {
        int postLayoutHeight = this._twitterViewInfo._tweetViewHolder.getThumbnailLayout(this._twitterViewInfo._itemType).getHeight();
        if (this._preLayoutHeight != postLayoutHeight) {
            this._listViewPosition._topPositionY -= postLayoutHeight - this._preLayoutHeight;
            this._listViewPosition.update();
        }
    }
    private final Runnable _delayResizeImageLayout = new Runnable() {
        public void run() {
            setScrollPosition();
        }
    };

    @Override
    protected void onPostExecute(Boolean result) {
        if (_e != null) {
        }

        // The spinner is stopped for every outcome, including stale and failed loads; the view's
        // animation is cleared only while it is this task's, not a newer load's on the same view.
        if (_animation != null) {
            if (_animationImageView.getAnimation() == _animation) {
                _animationImageView.clearAnimation();
            }
            _animation.cancel();
            _animation = null;
        }

        // Success alone is not enough; a later get on the same view retags it, and this result
        // must then be dropped.
        if (result && _url.equals(_imageView.getTag())) {
            if (_animationImageView != null) {
                _animationImageView.setVisibility(View.GONE);
            }

            if (_bitmap == null) {
                DialogUtils.showWarningToast(_context
                    , _context.getString(R.string.error_file_not_found, _url.toString()));
            }
            else {
                // The view is made visible first because expandImageView does nothing to a view
                // that isn't visible.
                _imageView.setVisibility(View.VISIBLE);
                if (_isExpand) {
                    expandImageView(_context, _imageView, _isMargined, _bitmap);
                }
                _imageView.setImageBitmap(_bitmap);
            }
        }
    }
}
