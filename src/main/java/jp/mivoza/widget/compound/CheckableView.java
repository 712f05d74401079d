package jp.mivoza.widget.compound;

import android.widget.Checkable;

/**
 * A view with a checked state that tells a listener when it changes.
 */
public interface CheckableView extends Checkable {
	void setOnCheckedChangeListener(OnCheckedChangeListener listener);
}
