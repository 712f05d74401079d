/*
 * Shows a list of item keys as rows. A row view is inflated once and then reused, and each bind
 * starts a new TimelineLoader that fills it from the item TweetRepository.find gives for the key,
 * which may be null. The loader uses the adapter's account, timeline type and function. Each view
 * keeps an InReplyToView holder as its tag, which is set to Tweet mode before loading. When a
 * SelectionListener was given, it paints the row's background after the load starts.
 */
package net.galnoren.android.tweecha2.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.List;

import net.galnoren.android.model.Account;
import net.galnoren.android.tweecha2.InReplyToView;
import net.galnoren.android.tweecha2.TimelineLoader;
import net.galnoren.android.tweecha2.db.TweetRepository;
import net.galnoren.android.tweecha.forjapan.R;

/**
 * Rows of item keys, each bound by a TimelineLoader.
 */
public class TimelineAdapter extends ArrayAdapter<String> {
	private final Activity activity;
	private final Account account;
	private final int layout;
	private final TimelineLoader.TimelineType type;
	private final TimelineLoader.TimelineFunction function;

	public TimelineAdapter(Activity activity, Account account, int layout, TimelineLoader.TimelineType type,
			List<String> keys, TimelineLoader.TimelineFunction function) {
		super(activity, layout, keys);
		this.activity = activity;
		this.account = account;
		this.layout = layout;
		this.type = type;
		this.function = function;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			view = LayoutInflater.from(activity).inflate(layout, parent, false);
			// The holder is made only for a new view, so the cast below expects every recycled
			// view to have been inflated here.
			view.setTag(new InReplyToView(activity, view));
		}
		final InReplyToView holder = (InReplyToView) view.getTag();
		// The mode is set on every bind, since a recycled holder arrives as its earlier row left
		// it.
		holder.setMode(InReplyToView.DisplayMode.Tweet);
		new TimelineLoader(activity, account, null, view, holder, TweetRepository.find(activity, getItem(position)),
				type, function, R.drawable.ic_action_search).load();
		if (selectionListener != null) {
			selectionListener.updateItemBackground(getItem(position), view);
		}
		return view;
	}

	/**
	 * Told of each row as it is bound, to paint its background.
	 */
	public interface SelectionListener {
		void updateItemBackground(String itemKey, View view);
	}

	/**
	 * This stays null unless the listener-taking constructor sets it; getView then skips
	 * background painting.
	 */
	private SelectionListener selectionListener = null;

	public TimelineAdapter(Activity activity, Account account, int layout, TimelineLoader.TimelineType type,
			ArrayList<String> keys, TimelineLoader.TimelineFunction function, SelectionListener listener) {
		this(activity, account, layout, type, keys, function);
		this.selectionListener = listener;
	}
}
