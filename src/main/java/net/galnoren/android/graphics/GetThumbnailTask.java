/*
 * Works out thumbnail URLs for a tweet, starts a GetImageTask for each thumbnail view, then
 * reveals or resizes the thumbnail area while keeping the list's scroll offset. doInBackground
 * expands short links in the tweet's media and expanded URLs and turns them into thumbnail entries
 * via Thumbnail.getThumbnailUrls. It stores that list on the TweetData, so later runs skip this
 * work. onPostExecute checks the layout tag, records the list's scroll state, picks the image
 * quality from preferences and starts each load. A runnable posted for 5 ms later then adjusts the
 * layout and scroll. postExecute2 runs last as a subclass hook.
 */
package net.galnoren.android.graphics;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.galnoren.android.log.LogUtilsAndroid;
import net.galnoren.android.task.AsyncTaskOnExecutor;
import net.galnoren.android.tweecha.core.R;
import net.galnoren.android.tweecha.core.TwitterViewInfo;
import net.galnoren.android.tweecha.core.util.TweechaPreference;
import net.galnoren.android.twitter.TweetData;
import net.galnoren.android.util.DialogUtils;
import net.galnoren.cache.ExpandedUrlCache;
import net.galnoren.util.StringUtils;

public class GetThumbnailTask extends AsyncTaskOnExecutor<Void, Void, Boolean> {

    private FrameLayout[] _layouts;
    private View _layout;
    private TwitterViewInfo _twitterViewInfo;
    private GetImageTask.AnimationType _loadingAnimationType;
    private ImageView[] _views;
    private ImageView _loadingImageView;
    private Boolean _isBig;

    /**
     * First visible row and its pixel offset, captured in onPostExecute before images start
     * loading.
     */
    private int _topPosition = 0;
    private int _topPositionY = 0;
    /**
     * Stays true only when doInBackground computed the URLs itself; when they were already on the
     * TweetData, no resize or scroll adjustment is posted.
     */
    private boolean _isUrlsUpdated = true;

    private TweetData _tweetData;


    /**
     * Written to _layout's tag; onPostExecute proceeds only while the tag still equals it, so a
     * reused row ignores stale results.
     */
    private String _tagKey;

    private android.content.Context _context;
    private ListView _listView;

    public GetThumbnailTask(Context context, ListView listView, TweetData tweetData, Boolean isBig, View layout, String tagKey, TwitterViewInfo twitterViewInfo, ImageView[] views, ImageView loadingImageView, GetImageTask.AnimationType loadingAnimationType) {
        this._context = context;
        this._listView = listView;
        this._tweetData = tweetData;
        this._isBig = isBig;
        this._layout = layout;
        this._twitterViewInfo = twitterViewInfo;
        this._layouts = twitterViewInfo._tweetViewHolder.thumbnailFrameLayouts;
        this._views = views;
        this._loadingImageView = loadingImageView;
        this._loadingAnimationType = loadingAnimationType;
        this._tagKey = tagKey;
        _layout.setTag(tagKey);
    }

    /**
     * This constructor leaves _twitterViewInfo and _layouts null, so tasks built this way show
     * their layout through scrollPosition, not resizeImageLayout, which needs the view info.
     */
    public GetThumbnailTask(Context context, ListView listView, TweetData tweetData, Boolean isBig, View layout, String tagKey, ImageView[] views, ImageView loadingImageView, GetImageTask.AnimationType loadingAnimationType) {
        this._context = context;
        this._listView = listView;
        this._tweetData = tweetData;
        this._isBig = isBig;
        this._layout = layout;
        this._views = views;
        this._loadingImageView = loadingImageView;
        this._loadingAnimationType = loadingAnimationType;
        this._tagKey = tagKey;
        _layout.setTag(tagKey);
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        if (this._tweetData._thumbnailUrls != null) {
            this._isUrlsUpdated = false;
        }
        else {
            // Media URLs are placed ahead of expanded URLs in the list handed to getThumbnailUrls.
            final List<String> urls = new ArrayList<String>(this._tweetData._mediaUrls);
            urls.addAll(this._tweetData._expandedUrls);

            for (int i = 0; i < urls.size(); i++) {
                String url = urls.get(i);

                // Short URLs are replaced by their expanded form.
                final Pattern pattern = Pattern.compile("https?://(t.co|bit.ly|goo.gl)/\\w+");
                final Matcher matcher = pattern.matcher(url);
                // Each match replaces the whole entry at i with the expansion of that match; if
                // the request throws, the entry becomes empty.
                while (matcher.find()) {
                    String expandedUrl = "";
                    try {
                        expandedUrl = ExpandedUrlCache.getWithRequest(matcher.group());
                    } catch (ProtocolException e) {
                        LogUtilsAndroid.e("tweecha", "ERR-GetThumbnailTask-003: " + e.getMessage());
                        e.printStackTrace();
                    } catch (IOException e) {
                        LogUtilsAndroid.e("tweecha", "ERR-GetThumbnailTask-004: " + e.getMessage());
                        e.printStackTrace();
                    }

                    urls.set(i, expandedUrl);
                }
            }
            // Stored on the shared TweetData, so later tasks for this tweet take the first branch.
            _tweetData._thumbnailUrls = Thumbnail.getThumbnailUrls(urls.toArray(new String[0]));
        }

        return true;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // A stale tag or an empty thumbnail list ends here, before scroll state is read or any
        // image starts.
        if (!result || !_tagKey.equals(_layout.getTag())) return;
        if (_tweetData._thumbnailUrls.size() == 0) return;

        // getTop of the first child is the pixel offset of row _topPosition, used later to restore
        // the position once the layout's height changes.
        if (_listView != null) {
            _topPosition = _listView.getFirstVisiblePosition();
            if (_listView.getChildCount() > 0) {
                _topPositionY = _listView.getChildAt(0).getTop();
            }
        }

        for (int i = 0; i < this._tweetData._thumbnailUrls.size(); i++) {
            // Thumbnails beyond the number of views are dropped; for example, four URLs with three
            // views load only the first three.
            if (i >= this._views.length) break;

            // The detail screen (_isBig) and the timeline have separate quality settings. A stored
            // value that matches no ImageQualityType name throws and leaves medium.
            TweechaPreference.ImageQualityType imageQualityType = TweechaPreference.ImageQualityType.medium;
            try {
                if (_isBig) {
                    imageQualityType = TweechaPreference.ImageQualityType.valueOf(TweechaPreference.getImageQualityOnDetailScreen(_context));
                }
                else {
                    imageQualityType = TweechaPreference.ImageQualityType.valueOf(TweechaPreference.getImageQualityOnTimeline(_context));
                }
            }
            catch (Exception ex) {
                // Unknown setting: medium quality is used.
            }

            String imageUrlString = null;
            if (TweechaPreference.ImageQualityType.high == imageQualityType) {
                imageUrlString = this._tweetData._thumbnailUrls.get(i)._imageUrlLarge;
            }
            else if (TweechaPreference.ImageQualityType.low == imageQualityType) {
                imageUrlString = this._tweetData._thumbnailUrls.get(i)._imageUrlSmall;
            }
            else {
                imageUrlString = this._tweetData._thumbnailUrls.get(i)._imageUrlMedium;
            }

            try {
                // Without a URL at this quality, the view shows a play icon and still gets the
                // thumbnail entry as a tag.
                if (StringUtils.isNullOrEmpty(imageUrlString)) {
                    this._views[i].setTag(R.string.tag_thumbnail_url, this._tweetData._thumbnailUrls.get(i));
                    this._views[i].setImageResource(R.drawable.play_256x256);
                }
                else {
                    URL imageUrl = new URL(imageUrlString);
                    try {
                        GetImageTask.get(this._context, this._twitterViewInfo, this._tweetData._thumbnailUrls.get(i), imageUrl, this._views[i], _isBig, _loadingImageView, _loadingAnimationType);
                    }
                    catch (Exception ex) {
                        DialogUtils.showWarning(_context, ex, _context.getString(R.string.info_rejected_async_task));
                        continue;
                    }
                }
            } catch (MalformedURLException e) {
                DialogUtils.showWarningToast(this._context, e, imageUrlString);
                e.printStackTrace();
                continue;
            }

            if (_isBig) {
                this._views[i].setVisibility(View.VISIBLE);
            }
        }

        // postDelayed runs the adjustment on this thread's looper after onPostExecute returns.
        // Timeline rows with view info use resizeImageLayout; big views, and tasks without view
        // info, use scrollPosition.
        if (_isUrlsUpdated) {
            if (!_isBig && this._twitterViewInfo != null) {
                new Handler().postDelayed(_delayResizeImageLayout, 5);
            }
            else {
                new Handler().postDelayed(_delayResizeBigImageLayout, 5);
            }
        }

        this.postExecute2();
    }

    /**
     * setThumbnailLayouts returns the height change it caused, and the list is reselected that
     * much higher. This applies only when the first visible row is past index 1 and its offset is
     * nonzero; for example, row 5 at -40 px with 120 px of growth is reselected at -160.
     */
    public void resizeImageLayout() {
        final int heightDiff = this._twitterViewInfo.setThumbnailLayouts();

        if (_topPosition > 1 && _topPositionY != 0) {
            _listView.setSelectionFromTop(_topPosition, _topPositionY - heightDiff);
        }
    }

    private final Runnable _delayResizeImageLayout = new Runnable() {
        public void run() {
            resizeImageLayout();
        }
    };

    /**
     * Sums heights plus vertical margins: for big views over each non-GONE image view, otherwise
     * over the whole layout. Two visible 300 px images with 8 px margins top and bottom give 632.
     */
    public void scrollPosition() {
        int imageLayoutHeight = 0;

        if (_isBig) {
            for (ImageView view : this._views) {
                if (View.GONE == view.getVisibility()) continue;
                ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
                int height = param.height;
                imageLayoutHeight = imageLayoutHeight + height + param.topMargin + param.bottomMargin;
            }
        }
        else {
            ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams) this._layout.getLayoutParams();
            imageLayoutHeight = imageLayoutHeight + param.height + param.topMargin + param.bottomMargin;
        }

        // Only a layout that is still GONE is revealed and compensated, so a second run shifts
        // nothing. Either condition, a row past 1 or a nonzero offset, is enough here.
        if (View.GONE == this._layout.getVisibility()) {
            this._layout.setVisibility(View.VISIBLE);
            if (_topPosition > 1 || _topPositionY != 0) {
                _listView.setSelectionFromTop(_topPosition, _topPositionY - imageLayoutHeight);
            }
            this._layout.invalidate();
        }
    }

    private final Runnable _delayResizeBigImageLayout = new Runnable() {
        public void run() {
            scrollPosition();
        }
    };

    /**
     * Runs last in onPostExecute, and only for a current tag with at least one thumbnail;
     * subclasses can override it.
     */
    protected void postExecute2() {

    }
}
