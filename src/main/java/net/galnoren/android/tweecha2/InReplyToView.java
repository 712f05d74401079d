package net.galnoren.android.tweecha2;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.galnoren.android.tweecha.forjapan.R;

/**
 * The views of a row (rowset_timeline, rowset_detail, rowset_user), kept in the row's tag.
 */
public class InReplyToView {
	/** How a row of the detail list shows. */
	public enum DisplayMode {
		Detail, Spacer, Tweet
	}

	/** A row that shows a user (who retweeted). */
	public enum Source {
		RetweetedBy
	}

	private static final int[] THUMBNAILS = { R.id.thumbnailImageView1, R.id.thumbnailImageView2, R.id.thumbnailImageView3,
			R.id.thumbnailImageView4, R.id.thumbnailImageView5, R.id.thumbnailImageView6, R.id.thumbnailImageView7,
			R.id.thumbnailImageView8 };
	private static final int[] DETAIL_THUMBNAILS = { R.id.detailThumbnailImageView1, R.id.detailThumbnailImageView2,
			R.id.detailThumbnailImageView3, R.id.detailThumbnailImageView4, R.id.detailThumbnailImageView5,
			R.id.detailThumbnailImageView6, R.id.detailThumbnailImageView7, R.id.detailThumbnailImageView8 };

	public final View row;
	/** The user part of the detail row (detailUserLayout). */
	public final View background;
	/** Name and time of the detail row. */
	public final TextView nameView;
	public final TextView timeView;

	public InReplyToView(Context context, View row) {
		this.row = row;
		background = row.findViewById(R.id.detailUserLayout);
		nameView = (TextView) row.findViewById(R.id.detailNameTextView);
		timeView = (TextView) row.findViewById(R.id.detailTimestampTextView);
	}

	/**
	 * Shows the detail part, the tweet part or the spacer of the row.
	 */
	public void setMode(DisplayMode mode) {
		show(R.id.detailLayout, DisplayMode.Detail == mode);
		show(R.id.recentlyLayout, DisplayMode.Tweet == mode);
		show(R.id.spacerLayout, DisplayMode.Spacer == mode);
	}

	public void setSource(Source source) {
		show(R.id.userLayout, source != null);
		show(R.id.recentlyLayout, source == null);
	}

	/**
	 * The thumbnail views of the detail part (Detail) or of the tweet part.
	 */
	public ImageView[] getImages(TimelineLoader.TimelineType type) {
		final int[] ids = TimelineLoader.TimelineType.Detail == type ? DETAIL_THUMBNAILS : THUMBNAILS;
		final List<ImageView> images = new ArrayList<ImageView>();
		for (int id : ids) {
			final View view = row.findViewById(id);
			if (view instanceof ImageView) {
				images.add((ImageView) view);
			}
		}
		return images.toArray(new ImageView[0]);
	}

	private void show(int id, boolean visible) {
		final View view = row.findViewById(id);
		if (view != null) {
			view.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}
}
