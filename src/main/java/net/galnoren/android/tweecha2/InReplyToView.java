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

	public final View row;
	/** The user part of the detail row (detailUserLayout). */
	public final View background;
	/** Name and time of the detail row. */
	public final TextView nameView;
	public final TextView timeView;

	private DisplayMode mode = DisplayMode.Tweet;
	private Source source = null;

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
		this.mode = mode;
		show(R.id.detailLayout, DisplayMode.Detail == mode);
		show(R.id.recentlyLayout, DisplayMode.Tweet == mode);
		show(R.id.spacerLayout, DisplayMode.Spacer == mode);
	}

	public DisplayMode getMode() {
		return mode;
	}

	public void setSource(Source source) {
		this.source = source;
		show(R.id.userLayout, source != null);
		show(R.id.recentlyLayout, source == null);
	}

	public Source getSource() {
		return source;
	}

	/**
	 * The thumbnail views of the detail part (Detail) or of the tweet part.
	 */
	public ImageView[] getImages(TimelineLoader.TimelineType type) {
		final List<ImageView> images = new ArrayList<ImageView>();
		final String prefix = TimelineLoader.TimelineType.Detail == type ? "detailThumbnailImageView" : "thumbnailImageView";
		for (int i = 1; i <= 8; i++) {
			final int id = row.getResources().getIdentifier(prefix + i, "id", row.getContext().getPackageName());
			final View view = id == 0 ? null : row.findViewById(id);
			if (view instanceof ImageView) {
				images.add((ImageView) view);
			}
		}
		return images.toArray(new ImageView[0]);
	}

	/**
	 * The view id of the row, or null.
	 */
	public View find(int id) {
		return row.findViewById(id);
	}

	private void show(int id, boolean visible) {
		final View view = row.findViewById(id);
		if (view != null) {
			view.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}
}
