/*
 * Gives a RelativeLayout a checked state that flips on each click, shows through the state_checked
 * drawable state, and survives instance-state save and restore. Every change goes through
 * setChecked, which stores the flag, refreshes drawables and then calls the public listener
 * followed by the package-level widget listener. The dispatching flag stops a listener that
 * changes the state again from starting a second round of callbacks. The constructors read an
 * initial value from the layout's checked attribute.
 */
package jp.mivoza.widget.compound;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.RelativeLayout;

public class CompoundRelativeLayout extends RelativeLayout implements Checkable, CheckableView {
	/**
	 * State merged into the drawable state only while checked, so selectors can style the checked
	 * look.
	 */
	private static final int[] checkedStateSet = { android.R.attr.state_checked };

	private OnCheckedChangeListener listener;
	private OnCheckedChangeListener widgetListener;
	private boolean checked;
	/**
	 * True while listeners are being called. A listener that calls setChecked during its callback
	 * still updates the flag and drawables, but no further callbacks fire for that nested change.
	 */
	private boolean dispatching;

	public CompoundRelativeLayout(Context context) {
		super(context);

		readAttributes(context, null, 0);
	}

	public CompoundRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);

		readAttributes(context, attrs, 0);
	}

	public CompoundRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		readAttributes(context, attrs, defStyle);
	}

	/**
	 * 属性を読み込む
	 * 
	 * @param context コンテキスト
	 * @param attrs 属性
	 * @param defStyle デフォルトのスタイルのリソース ID。
	 */
	private void readAttributes(Context context, AttributeSet attrs, int defStyle) {
		TypedArray a = null;
		try {
			// defStyle is passed as the default style attribute, with no default style resource.
			a = context.obtainStyledAttributes(attrs, R.styleable.CompoundRelativeLayout, defStyle, 0);

			// Runs during construction, before any listener can be set, so only the flag and
			// drawable state change here.
			this.setChecked(a.getBoolean(R.styleable.CompoundRelativeLayout_checked, false));
		}
		finally {
			if (a != null) {
				// Recycled in finally so the TypedArray is returned even if reading the attribute
				// throws.
				a.recycle();
			}
		}
	}

	@Override
	public void setChecked(boolean checked) {
		// Setting the current value again does nothing: no drawable refresh and no callbacks.
		if (this.checked != checked) {
			this.checked = checked;
			// Triggers onCreateDrawableState, which adds state_checked when the new value is true.
			this.refreshDrawableState();

			if (!this.dispatching) {
				this.dispatching = true;

				if (this.listener != null) {
					this.listener.onCheckedChanged(this, this.checked);
				}

				if (this.widgetListener != null) {
					this.widgetListener.onCheckedChanged(this, this.checked);
				}

				this.dispatching = false;
			}
		}

	}

	@Override
	public boolean isChecked() {
		return this.checked;
	}

	@Override
	public void toggle() {
		this.setChecked(!this.checked);
	}

	@Override
	public boolean performClick() {
		// Toggling before super.performClick means click listeners already see the new checked
		// state.
		this.toggle();

		return super.performClick();
	}

	@Override
	protected int[] onCreateDrawableState(int extraSpace) {
		// The extra slot makes room for the state_checked entry merged below.
		final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
		if (this.isChecked()) {
			mergeDrawableStates(drawableState, checkedStateSet);
		}
		return drawableState;
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		// The cast expects the SavedState object built by onSaveInstanceState.
		SavedState savedState = (SavedState) state;
		super.onRestoreInstanceState(savedState.getSuperState());

		// If the restored value differs from the current one, this fires the change listeners like
		// any other change.
		this.setChecked(savedState.checked);
		this.requestLayout();
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		Parcelable parcelable = super.onSaveInstanceState();
		SavedState savedState = new SavedState(parcelable);

		savedState.checked = this.checked;
		return savedState;
	}

	/**
	 * {@link OnCheckedChangeListener} を設定する
	 * 
	 * @param listener {@link OnCheckedChangeListener}
	 */
	public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
		this.listener = listener;
	}

	/**
	 * Register a callback to be invoked when the checked state of view is
	 * changed.
	 * 
	 * @param listener called when the checked state of this widget is changed.
	 */
	/* package */void setOnCheckedChangeWidgetListener(OnCheckedChangeListener listener) {
		this.widgetListener = listener;
	}

	/**
	 * 状態を保持するクラス
	 * 
	 * @see BaseSavedState
	 */
	static class SavedState extends BaseSavedState {
		boolean checked;

		private SavedState(Parcel in) {
			super(in);
			// Reads the int written by writeToParcel, after the superclass state, so the read
			// order matches the write order: 1 means checked, anything else unchecked.
			this.checked = (in.readInt() == 1);
		}

		SavedState(Parcelable parcelable) {
			super(parcelable);
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			super.writeToParcel(dest, flags);
			// The boolean is stored as 1 or 0 because it is written with writeInt.
			dest.writeInt(this.checked ? 1 : 0);
		}

		/**
		 * Android uses this creator to rebuild SavedState from a Parcel when state is restored.
		 */
		public static final Parcelable.Creator<SavedState> CREATOR = new Creator<SavedState>() {
			@Override
			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}

			@Override
			public SavedState createFromParcel(Parcel source) {
				return new SavedState(source);
			}
		};
	}
}
