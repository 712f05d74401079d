/*
 * Static helpers for Android views: finding an activity's root layout, reading an ImageView's
 * picture, mapping spinner positions to and from a string-array resource, and recoloring views.
 * Recoloring starts at setBackgroundAndTextColorByIds, which collects views by id and can also
 * collect every button under a root through getButtons. It then hands them to
 * setBackgroundAndTextColor, which walks nested groups recursively.
 */
package net.galnoren.android.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.v4.view.PagerTabStrip;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.galnoren.android.graphics.ImageUtils;
import net.galnoren.util.StringUtils;

public final class ViewUtils {
	private ViewUtils() {
	}

	public static View getRootView(Activity activity) {
		// android.R.id.content is the frame that holds the layout given to setContentView, so its
		// first child is that layout's root.
		return ((ViewGroup) activity.findViewById(android.R.id.content))
				.getChildAt(0);
	}

	public static Bitmap getBitmap(ImageView imageView) {
		Drawable d = imageView.getDrawable();
		return d == null ? null : ImageUtils.toBitmap(d);
	}

	public static String getSpinnerValue(Context context, Spinner spinner,
			int typeArray) {
		// The selected position indexes the resource array directly, so the array must list its
		// values in the spinner's item order.
		return context.getResources().getStringArray(typeArray)[spinner.getSelectedItemPosition()];
	}

	public static void setSpinnerIndex(Context context, Spinner spinner,
			int typeArray, String value) {
		String[] values = context.getResources().getStringArray(typeArray);

		// Only the first match is selected; if no entry equals value, the selection stays as it
		// was.
		for (int i = 0; i < values.length; i++) {
			if (StringUtils.equals(values[i], value)) {
				spinner.setSelection(i);
				break;
			}
		}
	}

	public static void setAlphaByAnimation(View v, float alpha) {
		// Start and end alpha are equal and the duration is zero, and fill-after keeps the end
		// state, so the view shows at that alpha at once and stays there.
		AlphaAnimation alphaAnimation = new AlphaAnimation(alpha, alpha);
		alphaAnimation.setDuration(0);
		alphaAnimation.setFillAfter(true);
		v.startAnimation(alphaAnimation);
	}

	public static void setBackgroundAndTextColor(int backgroundResId, int textColor,
			boolean setBackground, View... views) {
		for (View v : views) {
			// Null entries are skipped, so findViewById results for ids that are absent from the
			// layout can be passed in.
			if (v == null) {
				continue;
			}
			if (setBackground) {
				v.setBackgroundResource(backgroundResId);
			}
			// Button is a TextView, so buttons get the text color here; ImageButton is not, so it
			// only gets the background.
			if (v instanceof TextView) {
				((TextView) v).setTextColor(textColor);
			} else if (v instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
					View child = ((ViewGroup) v).getChildAt(i);
					// Children are passed false, so only the top-level views get the background.
					setBackgroundAndTextColor(backgroundResId, textColor, false,
							child);
				}
			}
		}
	}

	public static List<View> getButtons(View v) {
		List<View> buttons = new ArrayList<View>();

		if (v instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup) v;

			for (int i = 0; i < vg.getChildCount(); ++i) {
				View cv = vg.getChildAt(i);

				// CheckBox extends Button, so it is excluded before the Button test.
				if (!(cv instanceof CheckBox)) {
					if (cv instanceof ViewGroup) {
						buttons.addAll(getButtons(cv));
					} else if (cv instanceof Button) {
						buttons.add(cv);
					} else if (cv instanceof ImageButton) {
						buttons.add(cv);
					}
				}
			}
		}

		return buttons;
	}

	public static void setBackgroundAndTextColorByIds(int backgroundResId,
			int textColor, boolean setBackground, boolean findOtherButtons,
			View rootView, int... ids) {
		List<View> views = new ArrayList<View>();

		// The id lookups are appended to this list, so a view can be both found as a button and
		// named by id, and is then colored twice.
		if (findOtherButtons) {
			views = getButtons(rootView);
		}

		for (int id : ids) {
			views.add(rootView.findViewById(id));
		}

		setBackgroundAndTextColor(backgroundResId, textColor, setBackground,
				views.toArray(new View[0]));
	}

	public static void setPagerTabStripColor(PagerTabStrip pagerTabStrip,
			int backgroundColor, int foregroundColor) {
		pagerTabStrip.setBackgroundColor(backgroundColor);
		pagerTabStrip.setTextColor(foregroundColor);
		pagerTabStrip.setTabIndicatorColor(foregroundColor);
	}
}
