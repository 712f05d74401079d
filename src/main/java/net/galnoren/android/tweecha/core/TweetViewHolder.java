/*
 * Binds one row's Android views by resource id and then decides, per row kind, which of those
 * views are shown and which one a caller should fill. The constructor looks up every view once
 * from the inflated row and keeps them in final fields. setViewMode hides every section and then
 * shows the one that matches the mode. The getters pick between the tweet-row, detail and user-row
 * copies of a view from the item type and the one-line-name preference. The static helpers keep a
 * processing flag on the holder stored as the row view's tag.
 */
package net.galnoren.android.tweecha.core;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.galnoren.android.tweecha.core.util.TweechaPreference;

/**
 * Lookups happen only in the constructor. Any view the inflated layout lacks stays null for the
 * holder's life, so code that touches a field must know which layout the row was built from.
 */
public class TweetViewHolder {

	/**
	 * Tweet has no case of its own in setViewMode and falls through to the default branch, which
	 * shows the tweet layout.
	 */
	public enum ViewMode
	{
		Tweet, Detail, ReadMore, ReadMoreAtBottom, RetweetedBy, ListMember, Spacer
	}

	/**
	 * Starts false for every new holder. It is read and changed through the static isProcessing
	 * and setProcessing helpers, which reach the holder through the row view's tag.
	 */
	public boolean _isProcessing = false;

    public final View tweetLayout;
    public final LinearLayout moreLayout;
    public final LinearLayout spacerLayout;
    public final LinearLayout detailLayout;
    public final LinearLayout userLayout;

    public final TextView readMoreSpacerTextView;

    public final View recentlyView;

    public final RelativeLayout additionLayout;
    public final LinearLayout retweetsAndFavoritesLayout;
    public final RelativeLayout retweetedByLayout;
    public final RelativeLayout favoritedLayout;
    public final RelativeLayout thumbnailRelativeLayout;

    public final RelativeLayout nameLayout;
    public final RelativeLayout nameLayout2;

    public final RelativeLayout retweetNotificationLayout;
    public final RelativeLayout favoriteNotificationLayout;
    public final RelativeLayout followNotificationLayout;
    public final RelativeLayout listNotificationLayout;
    public final TextView retweetNotificationTextView;
    public final TextView favoriteNotificationTextView;
    public final TextView followNotificationTextView;
    public final TextView listNotificationTextView;

    public final View iconView;
    public final View iconView2;
    public final ImageView iconImageView;
    public final ImageView iconImageView2;
    public final View labelView;
    public final View labelView2;
    public final TextView nameTextView;
    public final ImageView verifiedImageView;
    public final TextView screenNameTextView;
    public final ImageView lockImageView;
    public final ImageView favoriteImageView;
    public final TextView timestampTextView;
    public final TextView createdAtTextView;
    public final TextView messageTextView;
    public final TextView screenNameTextView2;
    public final ImageView lockImageView2;
    public final ImageView favoriteImageView2;
    public final TextView timeTextView;
    public final ImageView tweechaImageView;
    public final TextView additionTextView;
    public final ImageView retweetedByImageView;
    public final TextView retweetedByTextView;
    public final ImageView favoritedImageView;
    public final TextView favoritedTextView;
    public final FrameLayout thumbnailFrameLayout1;
    public final FrameLayout thumbnailFrameLayout2;
    public final FrameLayout thumbnailFrameLayout3;
    public final FrameLayout thumbnailFrameLayout4;
    public final FrameLayout thumbnailFrameLayout5;
    public final FrameLayout thumbnailFrameLayout6;
    public final FrameLayout thumbnailFrameLayout7;
    public final FrameLayout thumbnailFrameLayout8;
    /**
     * Holds the eight frame layouts in order, so index 0 is thumbnailFrameLayout1 and index 7 is
     * thumbnailFrameLayout8. An entry is null when its id was not found.
     */
    public final FrameLayout[] thumbnailFrameLayouts;
    public final ImageView thumbnailImageView1;
    public final ImageView thumbnailImageView2;
    public final ImageView thumbnailImageView3;
    public final ImageView thumbnailImageView4;
    public final ImageView thumbnailImageView5;
    public final ImageView thumbnailImageView6;
    public final ImageView thumbnailImageView7;
    public final ImageView thumbnailImageView8;
    /**
     * Same order as the frame array, so index i here belongs to frame i there.
     * getThumbnailImageViews hands this array out for every item type other than Detail.
     */
    protected final ImageView[] thumbnailImageViews;

    public final ImageView detailThumbnailImageView1;
    public final ImageView detailThumbnailImageView2;
    public final ImageView detailThumbnailImageView3;
    public final ImageView detailThumbnailImageView4;
    public final ImageView detailThumbnailImageView5;
    public final ImageView detailThumbnailImageView6;
    public final ImageView detailThumbnailImageView7;
    public final ImageView detailThumbnailImageView8;
    /**
     * The detail view's counterpart of thumbnailImageViews, built in the same one-to-eight order.
     * getThumbnailImageViews returns it only for the Detail item type.
     */
    protected final ImageView[] detailThumbnailImageViews;

    public final ImageView menuMoreButtonBaseImage;
    public final ImageView menuMoreButtonImage;

    public final LinearLayout detailUserLayout;
    public final LinearLayout detailAdditionLayout;
    public final LinearLayout detailRetweetedByLayout;
    public final LinearLayout detailFavoritedLayout;
    public final LinearLayout detailThumbnailLayout;
    public final ImageView detailIconImageView;
    public final View detailLabelView;
    public final TextView detailNameTextView;
    public final ImageView detailVerifiedImageView;
    public final TextView detailScreenNameTextView;
    public final ImageView detailLockImageView;
    public final ImageView detailFavoriteImageView;
    public final TextView detailTimestampTextView;
    public final TextView detailCreatedAtTextView;
    public final ImageView detailTwitterImageView;
    public final TextView detailMessageTextView;
    public final ImageView detailTweechaImageView;
    public final TextView detailAdditionTextView;
    public final ImageView detailRetweetedByImageView;
    public final TextView detailRetweetedByTextView;
    public final ImageView detailFavoritedImageView;
    public final TextView detailFavoritedTextView;
    public final LinearLayout detailRetweetsButton;
    public final LinearLayout detailFavoritesButton;
    public final TextView detailRetweetsCountTextView;
    public final TextView detailFavoritesCountTextView;

    public final ImageView userIconImageView;
    public final View userLabelView;
    public final TextView userNameTextView;
    public final ImageView userVerifiedImageView;
    public final TextView userTimestampTextView;
    public final TextView userScreenNameTextView;
    public final ImageView userLockImageView;
    public final ImageView userFavoriteImageView;
    public final TextView userCreatedAtTextView;
    public final ImageButton userRemoveImageButton;

	/**
	 * Each findViewById searches the whole row for one id and returns null when the id is absent.
	 * The cast is applied to that result as is, so a null passes through, but a view of the wrong
	 * type throws ClassCastException here.
	 */
	public TweetViewHolder(Context context, View view)
	{
        tweetLayout = view.findViewById(R.id.tweetLayout);
        moreLayout = (LinearLayout)view.findViewById(R.id.moreLayout);
        spacerLayout = (LinearLayout)view.findViewById(R.id.spacerLayout);
        detailLayout = (LinearLayout)view.findViewById(R.id.detailLayout);
        userLayout = (LinearLayout)view.findViewById(R.id.userLayout);

        readMoreSpacerTextView = (TextView)view.findViewById(R.id.readMoreSpacerTextView);

        // The field name differs from the resource id: recentlyView comes from
        // R.id.recentlyLayout. setTweetLayoutVisibility tests this field to decide whether the
        // tweet views exist.
        recentlyView = view.findViewById(R.id.recentlyLayout);

        additionLayout = (RelativeLayout)view.findViewById(R.id.additionLayout);
        retweetsAndFavoritesLayout = (LinearLayout)view.findViewById(R.id.retweetsAndFavoritesLayout);
        retweetedByLayout = (RelativeLayout)view.findViewById(R.id.retweetedByLayout);
        favoritedLayout = (RelativeLayout)view.findViewById(R.id.favoritedLayout);
        thumbnailRelativeLayout = (RelativeLayout)view.findViewById(R.id.thumbnailRelativeLayout);

        nameLayout = (RelativeLayout)view.findViewById(R.id.nameLayout);
        nameLayout2 = (RelativeLayout)view.findViewById(R.id.nameLayout2);

        retweetNotificationLayout = (RelativeLayout)view.findViewById(R.id.retweetNotificationLayout);
        favoriteNotificationLayout = (RelativeLayout)view.findViewById(R.id.favoriteNotificationLayout);
        followNotificationLayout = (RelativeLayout)view.findViewById(R.id.followNotificationLayout);
        listNotificationLayout = (RelativeLayout)view.findViewById(R.id.listNotificationLayout);
        retweetNotificationTextView = (TextView)view.findViewById(R.id.retweetNotificationTextView);
        favoriteNotificationTextView = (TextView)view.findViewById(R.id.favoriteNotificationTextView);
        followNotificationTextView = (TextView)view.findViewById(R.id.followNotificationTextView);
        listNotificationTextView = (TextView)view.findViewById(R.id.listNotificationTextView);

        // iconView and iconView2 come from the iconLayout and iconLayout2 ids, not from ids that
        // match their field names.
        iconView = view.findViewById(R.id.iconLayout);
        iconView2 = view.findViewById(R.id.iconLayout2);
        iconImageView = (ImageView)view.findViewById(R.id.iconImageView);
        iconImageView2 = (ImageView)view.findViewById(R.id.iconImageView2);
        labelView = view.findViewById(R.id.labelView);
        labelView2 = view.findViewById(R.id.labelView2);
        nameTextView = (TextView)view.findViewById(R.id.nameTextView);
        verifiedImageView = (ImageView)view.findViewById(R.id.verifiedImageView);
        screenNameTextView = (TextView)view.findViewById(R.id.screenNameTextView);
        lockImageView = (ImageView)view.findViewById(R.id.lockImageView);
        favoriteImageView = (ImageView)view.findViewById(R.id.favoriteImageView);
        timestampTextView = (TextView)view.findViewById(R.id.timestampTextView);
        createdAtTextView = (TextView)view.findViewById(R.id.createdAtTextView);
        messageTextView = (TextView)view.findViewById(R.id.messageTextView);
        screenNameTextView2 = (TextView)view.findViewById(R.id.screenNameTextView2);
        lockImageView2 = (ImageView)view.findViewById(R.id.lockImageView2);
        favoriteImageView2 = (ImageView)view.findViewById(R.id.favoriteImageView2);
        timeTextView = (TextView)view.findViewById(R.id.timeTextView);
        tweechaImageView = (ImageView)view.findViewById(R.id.tweechaImageView);
        additionTextView = (TextView)view.findViewById(R.id.additionTextView);
        retweetedByImageView = (ImageView)view.findViewById(R.id.retweetedByImageView);
        retweetedByTextView = (TextView)view.findViewById(R.id.retweetedByTextView);
        favoritedImageView = (ImageView)view.findViewById(R.id.favoritedImageView);
        favoritedTextView = (TextView)view.findViewById(R.id.favoritedTextView);
        thumbnailFrameLayout1 = (FrameLayout)view.findViewById(R.id.thumbnailFrameLayout1);
        thumbnailFrameLayout2 = (FrameLayout)view.findViewById(R.id.thumbnailFrameLayout2);
        thumbnailFrameLayout3 = (FrameLayout)view.findViewById(R.id.thumbnailFrameLayout3);
        thumbnailFrameLayout4 = (FrameLayout)view.findViewById(R.id.thumbnailFrameLayout4);
        thumbnailFrameLayout5 = (FrameLayout)view.findViewById(R.id.thumbnailFrameLayout5);
        thumbnailFrameLayout6 = (FrameLayout)view.findViewById(R.id.thumbnailFrameLayout6);
        thumbnailFrameLayout7 = (FrameLayout)view.findViewById(R.id.thumbnailFrameLayout7);
        thumbnailFrameLayout8 = (FrameLayout)view.findViewById(R.id.thumbnailFrameLayout8);
        // The array holds the same references that were just assigned, so it has to be built after
        // all eight lookups above it.
        thumbnailFrameLayouts = new FrameLayout[] { thumbnailFrameLayout1, thumbnailFrameLayout2, thumbnailFrameLayout3, thumbnailFrameLayout4, thumbnailFrameLayout5, thumbnailFrameLayout6, thumbnailFrameLayout7, thumbnailFrameLayout8 };
        thumbnailImageView1 = (ImageView)view.findViewById(R.id.thumbnailImageView1);
        thumbnailImageView2 = (ImageView)view.findViewById(R.id.thumbnailImageView2);
        thumbnailImageView3 = (ImageView)view.findViewById(R.id.thumbnailImageView3);
        thumbnailImageView4 = (ImageView)view.findViewById(R.id.thumbnailImageView4);
        thumbnailImageView5 = (ImageView)view.findViewById(R.id.thumbnailImageView5);
        thumbnailImageView6 = (ImageView)view.findViewById(R.id.thumbnailImageView6);
        thumbnailImageView7 = (ImageView)view.findViewById(R.id.thumbnailImageView7);
        thumbnailImageView8 = (ImageView)view.findViewById(R.id.thumbnailImageView8);
        // Built after the eight image lookups for the same reason. Keep the element order in step
        // with thumbnailFrameLayouts.
        thumbnailImageViews = new ImageView[] { thumbnailImageView1, thumbnailImageView2, thumbnailImageView3, thumbnailImageView4, thumbnailImageView5, thumbnailImageView6, thumbnailImageView7, thumbnailImageView8 };

        detailThumbnailImageView1 = (ImageView)view.findViewById(R.id.detailThumbnailImageView1);
        detailThumbnailImageView2 = (ImageView)view.findViewById(R.id.detailThumbnailImageView2);
        detailThumbnailImageView3 = (ImageView)view.findViewById(R.id.detailThumbnailImageView3);
        detailThumbnailImageView4 = (ImageView)view.findViewById(R.id.detailThumbnailImageView4);
        detailThumbnailImageView5 = (ImageView)view.findViewById(R.id.detailThumbnailImageView5);
        detailThumbnailImageView6 = (ImageView)view.findViewById(R.id.detailThumbnailImageView6);
        detailThumbnailImageView7 = (ImageView)view.findViewById(R.id.detailThumbnailImageView7);
        detailThumbnailImageView8 = (ImageView)view.findViewById(R.id.detailThumbnailImageView8);
        detailThumbnailImageViews = new ImageView[] { detailThumbnailImageView1, detailThumbnailImageView2, detailThumbnailImageView3, detailThumbnailImageView4, detailThumbnailImageView5, detailThumbnailImageView6, detailThumbnailImageView7, detailThumbnailImageView8 };

        menuMoreButtonBaseImage = (ImageView)view.findViewById(R.id.menuMoreButtonBaseImage);
        menuMoreButtonImage = (ImageView)view.findViewById(R.id.menuMoreButtonImage);

        detailUserLayout = (LinearLayout)view.findViewById(R.id.detailUserLayout);
        detailAdditionLayout = (LinearLayout)view.findViewById(R.id.detailAdditionLayout);
        detailRetweetedByLayout = (LinearLayout)view.findViewById(R.id.detailRetweetedByLayout);
        detailFavoritedLayout = (LinearLayout)view.findViewById(R.id.detailFavoritedLayout);
        detailThumbnailLayout = (LinearLayout)view.findViewById(R.id.detailThumbnailLayout);
        detailIconImageView = (ImageView)view.findViewById(R.id.detailIconImageView);
        detailLabelView = view.findViewById(R.id.detailLabelView);
        detailNameTextView = (TextView)view.findViewById(R.id.detailNameTextView);
        detailVerifiedImageView = (ImageView)view.findViewById(R.id.detailVerifiedImageView);
        detailScreenNameTextView = (TextView)view.findViewById(R.id.detailScreenNameTextView);
        detailLockImageView = (ImageView)view.findViewById(R.id.detailLockImageView);
        detailFavoriteImageView = (ImageView)view.findViewById(R.id.detailFavoriteImageView);
        detailTimestampTextView = (TextView)view.findViewById(R.id.detailTimestampTextView);
        detailCreatedAtTextView = (TextView)view.findViewById(R.id.detailCreatedAtTextView);
        detailTwitterImageView = (ImageView)view.findViewById(R.id.detailTwitterImageView);
        detailMessageTextView = (TextView)view.findViewById(R.id.detailMessageTextView);
        detailTweechaImageView = (ImageView)view.findViewById(R.id.detailTweechaImageView);
        detailAdditionTextView = (TextView)view.findViewById(R.id.detailAdditionTextView);
        detailRetweetedByImageView = (ImageView)view.findViewById(R.id.detailRetweetedByImageView);
        detailRetweetedByTextView = (TextView)view.findViewById(R.id.detailRetweetedByTextView);
        detailFavoritedImageView = (ImageView)view.findViewById(R.id.detailFavoritedImageView);
        detailFavoritedTextView = (TextView)view.findViewById(R.id.detailFavoritedTextView);
        // The detail buttons and count texts use the retweetsLayout, favoritesLayout,
        // retweetsCountTextView and favoritesCountTextView ids, whose names lack the detail prefix
        // of their fields.
        detailRetweetsButton = (LinearLayout)view.findViewById(R.id.retweetsLayout);
        detailFavoritesButton = (LinearLayout)view.findViewById(R.id.favoritesLayout);
        detailRetweetsCountTextView = (TextView)view.findViewById(R.id.retweetsCountTextView);
        detailFavoritesCountTextView = (TextView)view.findViewById(R.id.favoritesCountTextView);

        userIconImageView = (ImageView)view.findViewById(R.id.userIconImageView);
        userLabelView = view.findViewById(R.id.userLabelView);
        userNameTextView = (TextView)view.findViewById(R.id.userNameTextView);
        userVerifiedImageView = (ImageView)view.findViewById(R.id.userVerifiedImageView);
        userTimestampTextView = (TextView)view.findViewById(R.id.userTimestampTextView);
        userScreenNameTextView = (TextView)view.findViewById(R.id.userScreenNameTextView);
        userLockImageView = (ImageView)view.findViewById(R.id.userLockImageView);
        userFavoriteImageView = (ImageView)view.findViewById(R.id.userFavoriteImageView);
        userCreatedAtTextView = (TextView)view.findViewById(R.id.userCreatedAtTextView);
        userRemoveImageButton = (ImageButton)view.findViewById(R.id.userRemoveImageButton);
	}

	/**
	 * Applies one visibility value to the tweet row's four views: the recent marker, both icon
	 * containers and the tweet layout.
	 */
	public void setTweetLayoutVisibility(int visibility)
	{
		// recentlyView stands for the whole tweet section. When it is null the method does
		// nothing. When it is present, the other three views are set without their own null
		// checks, so a layout that has recentlyLayout is expected to also have iconLayout,
		// iconLayout2 and tweetLayout.
		if (recentlyView != null)
		{
			recentlyView.setVisibility(visibility);
	        iconView.setVisibility(visibility);
	        iconView2.setVisibility(visibility);
			tweetLayout.setVisibility(visibility);
		}
	}

    /**
     * Puts the holder into exactly one display mode by hiding every section and then showing one.
     * Because the hide pass runs first, a recycled row left in any earlier mode never shows two
     * sections at once. Passing null throws NullPointerException at the switch.
     */
    public void setViewMode(ViewMode viewMode)
    {
    	// The null checks in this pass let layouts that lack a section still be reset. The cases
    	// below, however, call their section without a check, so a mode must only be chosen for a
    	// layout that has that section.
    	setTweetLayoutVisibility(View.GONE);
        if (moreLayout != null)
        	moreLayout.setVisibility(View.GONE);
        if (spacerLayout != null)
        	spacerLayout.setVisibility(View.GONE);
        if (detailLayout != null)
        	detailLayout.setVisibility(View.GONE);
        if (userLayout != null)
        	userLayout.setVisibility(View.GONE);

    	// Only these sections are reset here. The sub-views that a case hides
    	// (readMoreSpacerTextView aside, which both ReadMore cases set) are not made visible again
    	// by any case in this switch. So a user row moved from RetweetedBy to ListMember keeps its
    	// remove button hidden unless other code shows it.
    	switch (viewMode) {
    	// ReadMore and ReadMoreAtBottom share moreLayout and differ only in the spacer text:
    	// hidden for ReadMore, shown for ReadMoreAtBottom.
    	case ReadMore:
    		moreLayout.setVisibility(View.VISIBLE);
    		this.readMoreSpacerTextView.setVisibility(View.GONE);
    		break;
    	case ReadMoreAtBottom:
    		moreLayout.setVisibility(View.VISIBLE);
    		this.readMoreSpacerTextView.setVisibility(View.VISIBLE);
    		break;
    	case Spacer:
    		spacerLayout.setVisibility(View.VISIBLE);
    		break;
    	case Detail:
    		detailLayout.setVisibility(View.VISIBLE);
    		break;
    	// RetweetedBy and ListMember both show the user layout. RetweetedBy hides the remove
    	// button, while ListMember hides the two time texts.
    	case RetweetedBy:
    		userLayout.setVisibility(View.VISIBLE);
    		userRemoveImageButton.setVisibility(View.GONE);
    		break;
    	case ListMember:
    		userLayout.setVisibility(View.VISIBLE);
    		userTimestampTextView.setVisibility(View.GONE);
    		userCreatedAtTextView.setVisibility(View.GONE);
    		break;
    	// Reached for ViewMode.Tweet, the only enum value without its own case. It reverses the
    	// GONE that setTweetLayoutVisibility applied at the top of the method.
    	default:
    		setTweetLayoutVisibility(View.VISIBLE);
    	}
    }

    /**
     * Switches between the two name blocks according to the one-line-name preference. The getters
     * below read the same preference, so they hand out views from whichever block this method made
     * visible.
     */
    public void setNameLayoutView(final Context context)
    {
		if (TweechaPreference.showsOneLineName(context))
		{
			// The two-line block is GONE, so it takes no space in the row.
			nameLayout.setVisibility(View.GONE);
			nameLayout2.setVisibility(View.VISIBLE);
		}
		else
		{
			nameLayout.setVisibility(View.VISIBLE);
			// The one-line block is INVISIBLE rather than GONE, so it is hidden but still takes
			// part in layout measurement.
			nameLayout2.setVisibility(View.INVISIBLE);
		}
    }

    /**
     * The preference is read again on each call rather than cached. If it changes between
     * setNameLayoutView and this call, the returned view can belong to the block that is not
     * showing.
     */
    public TextView getScreenNameTextView(final Context context) {
    	return TweechaPreference.showsOneLineName(context) ? screenNameTextView2 : screenNameTextView;
    }

    public ImageView getLockImageView(final Context context) {
    	return TweechaPreference.showsOneLineName(context) ? lockImageView2 : lockImageView;
    }

    public ImageView getFavoriteImageView(final Context context) {
    	return TweechaPreference.showsOneLineName(context) ? favoriteImageView2 : favoriteImageView;
    }

    /**
     * In one-line mode the time goes into timeTextView from the one-line block. Otherwise it goes
     * into createdAtTextView.
     */
    public TextView getCreatedAtTextView(final Context context) {
    	return TweechaPreference.showsOneLineName(context) ? timeTextView : createdAtTextView;
    }

    /**
     * Counts three item types as user rows: RetweetedBy, ListMember and ListMemberOthers. The
     * item-type getters below test this before the Detail check, so a user row always gets its
     * user-layout view.
     */
    public static boolean isUserView(TwitterViewInfo.ItemType itemType) {
    	return (TwitterViewInfo.ItemType.RetweetedBy == itemType ||
    			TwitterViewInfo.ItemType.ListMember == itemType ||
    			TwitterViewInfo.ItemType.ListMemberOthers == itemType);
    }

    /**
     * Resolution order: user item types get the user-layout view, Detail gets the detail-layout
     * view, and every other type gets the tweet-row view. For example, ListMemberOthers returns
     * userNameTextView.
     */
    public TextView getNameTextView(TwitterViewInfo.ItemType itemType) {
    	return isUserView(itemType) ? userNameTextView :
    		   TwitterViewInfo.ItemType.Detail == itemType ? detailNameTextView : nameTextView;
    }

    public ImageView getVerifiedImageView(TwitterViewInfo.ItemType itemType) {
    	return isUserView(itemType) ? userVerifiedImageView :
    		   TwitterViewInfo.ItemType.Detail == itemType ? detailVerifiedImageView : verifiedImageView;
    }

    /**
     * For a tweet row this delegates to the preference-based overload, so the screen name goes to
     * screenNameTextView2 in one-line mode and to screenNameTextView otherwise. User and Detail
     * rows ignore the preference.
     */
    public TextView getScreenNameTextView(TwitterViewInfo.ItemType itemType, final Context context) {
    	return isUserView(itemType) ? userScreenNameTextView :
    		   TwitterViewInfo.ItemType.Detail == itemType ? detailScreenNameTextView : getScreenNameTextView(context);
    }

    /**
     * Same resolution as the screen-name getter: user types go to the user lock icon, Detail to
     * the detail icon, and other rows to the icon in whichever name block the preference selects.
     */
    public ImageView getLockImageView(TwitterViewInfo.ItemType itemType, final Context context) {
    	return isUserView(itemType) ? userLockImageView :
    		   TwitterViewInfo.ItemType.Detail == itemType ? detailLockImageView : getLockImageView(context);
    }

    /**
     * Follows the same three-way order. The preference only matters when the item type is neither
     * a user type nor Detail.
     */
    public ImageView getFavoriteImageView(TwitterViewInfo.ItemType itemType, final Context context) {
    	return isUserView(itemType) ? userFavoriteImageView :
    		   TwitterViewInfo.ItemType.Detail == itemType ? detailFavoriteImageView : getFavoriteImageView(context);
    }

    /**
     * No preference is involved here, because the tweet row has a single timestamp view.
     */
    public TextView getTimestampTextView(TwitterViewInfo.ItemType itemType) {
    	return isUserView(itemType) ? userTimestampTextView :
    		   TwitterViewInfo.ItemType.Detail == itemType ? detailTimestampTextView : timestampTextView;
    }

    /**
     * A tweet row in one-line mode resolves to timeTextView, because it delegates to
     * getCreatedAtTextView(Context).
     */
    public TextView getCreatedAtTextView(TwitterViewInfo.ItemType itemType, final Context context) {
    	return isUserView(itemType) ? userCreatedAtTextView :
    		   TwitterViewInfo.ItemType.Detail == itemType ? detailCreatedAtTextView : getCreatedAtTextView(context);
    }

    /**
     * From here on the getters test only for Detail. A user item type gets the tweet-row view,
     * because these views have no user-layout copy.
     */
    public View getAdditionLayout(TwitterViewInfo.ItemType itemType) {
    	return TwitterViewInfo.ItemType.Detail == itemType ? detailAdditionLayout : additionLayout;
    }

    public View getRetweetedByLayout(TwitterViewInfo.ItemType itemType) {
    	return TwitterViewInfo.ItemType.Detail == itemType ? detailRetweetedByLayout : retweetedByLayout;
    }

    public View getFavoritedLayout(TwitterViewInfo.ItemType itemType) {
    	return TwitterViewInfo.ItemType.Detail == itemType ? detailFavoritedLayout : favoritedLayout;
    }

    /**
     * The two results are of different layout types, detail LinearLayout and tweet-row
     * RelativeLayout, so the return type is the common View.
     */
    public View getThumbnailLayout(TwitterViewInfo.ItemType itemType) {
    	return TwitterViewInfo.ItemType.Detail == itemType ? detailThumbnailLayout : thumbnailRelativeLayout;
    }

    public TextView getMessageTextView(TwitterViewInfo.ItemType itemType) {
    	return TwitterViewInfo.ItemType.Detail == itemType ? detailMessageTextView : messageTextView;
    }

    public ImageView getTweechaImageView(TwitterViewInfo.ItemType itemType) {
    	return TwitterViewInfo.ItemType.Detail == itemType ? detailTweechaImageView : tweechaImageView;
    }

    public TextView getAdditionTextView(TwitterViewInfo.ItemType itemType) {
    	return TwitterViewInfo.ItemType.Detail == itemType ? detailAdditionTextView : additionTextView;
    }

    public ImageView getRetweetedByImageView(TwitterViewInfo.ItemType itemType) {
    	return TwitterViewInfo.ItemType.Detail == itemType ? detailRetweetedByImageView : retweetedByImageView;
    }

    public TextView getRetweetedByTextView(TwitterViewInfo.ItemType itemType) {
    	return TwitterViewInfo.ItemType.Detail == itemType ? detailRetweetedByTextView : retweetedByTextView;
    }

    public ImageView getFavoritedImageView(TwitterViewInfo.ItemType itemType) {
    	return TwitterViewInfo.ItemType.Detail == itemType ? detailFavoritedImageView : favoritedImageView;
    }

    public TextView getFavoritedTextView(TwitterViewInfo.ItemType itemType) {
    	return TwitterViewInfo.ItemType.Detail == itemType ? detailFavoritedTextView : favoritedTextView;
    }

    /**
     * Returns the holder's own array, not a copy, so writing into it changes what later calls
     * return.
     */
    public ImageView[] getThumbnailImageViews(TwitterViewInfo.ItemType itemType) {
    	return TwitterViewInfo.ItemType.Detail == itemType ? detailThumbnailImageViews : thumbnailImageViews;
    }

	/**
	 * Returns false when the view is null, has no tag, or the tag's holder is not marked. The tag
	 * must be a TweetViewHolder or null, since any other tag throws ClassCastException at the
	 * cast.
	 */
	public static boolean isProcessing(View view) {
		boolean result = false;
		if (view != null) {
			TweetViewHolder tweetViewHolder = (TweetViewHolder)view.getTag();
			if (tweetViewHolder != null) {
				result = tweetViewHolder._isProcessing;
			}
		}
		return result;
	}

	/**
	 * Writes the flag only when it differs and reports whether it changed. For example, on a
	 * holder at false, setProcessing(v, true) returns true, and a second setProcessing(v, true)
	 * returns false because the flag was already set. A null view or missing tag also returns
	 * false without changing anything.
	 */
	public static boolean setProcessing(View view, boolean flag) {
		boolean result = false;
		if (view != null) {
			TweetViewHolder tweetViewHolder = (TweetViewHolder)view.getTag();
			if (tweetViewHolder != null) {
				// Comparing before writing is what makes the return value mean "changed" rather
				// than "written". A caller can use it to tell that the flag was already in the
				// requested state.
				if (tweetViewHolder._isProcessing != flag) {
					tweetViewHolder._isProcessing = flag;
					result = true;
				}
			}
		}
		return result;
	}

}
