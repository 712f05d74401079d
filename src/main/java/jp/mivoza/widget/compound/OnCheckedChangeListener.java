package jp.mivoza.widget.compound;

/**
 * Told when a CheckableView's checked state changes.
 */
public interface OnCheckedChangeListener {
	void onCheckedChanged(CheckableView view, boolean isChecked);
}
