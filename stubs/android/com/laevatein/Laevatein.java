package com.laevatein;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for the photo-picker library's entry point (not served here), with the members its
 * caller uses. It hands the pick on to the system picker (ACTION_GET_CONTENT of
 * the accepted types, several at once when more than one may be chosen). The system picker
 * cannot show the pictures already chosen, so the answer is those pictures followed by the new
 * picks, at most the maximum. The camera offer is kept but the system picker has no camera entry.
 */
public final class Laevatein {
	/**
	 * The pictures already chosen and the maximum of the pick last started (one at a time).
	 */
	private static List<Uri> pendingSelected = new ArrayList<Uri>();
	private static int pendingMax = Integer.MAX_VALUE;

	private final Activity activity;
	private Set<MimeType> types = EnumSet.allOf(MimeType.class);
	private int min = 0;
	private int max = Integer.MAX_VALUE;
	private List<Uri> selected = new ArrayList<Uri>();
	private boolean capture = false;

	private Laevatein(Activity activity) {
		this.activity = activity;
	}

	/**
	 * A pick for activity.
	 */
	public static Laevatein from(Activity activity) {
		return new Laevatein(activity);
	}

	/**
	 * The accepted picture types.
	 */
	public Laevatein choose(Set<MimeType> types) {
		this.types = types;
		return this;
	}

	/**
	 * How many pictures may be chosen.
	 */
	public Laevatein count(int min, int max) {
		this.min = min;
		this.max = max;
		return this;
	}

	/**
	 * The pictures already chosen.
	 */
	public Laevatein resume(List<Uri> selected) {
		this.selected = new ArrayList<Uri>(selected);
		return this;
	}

	/**
	 * Whether to offer the camera.
	 */
	public Laevatein capture(boolean capture) {
		this.capture = capture;
		return this;
	}

	/**
	 * Starts the pick for a result on requestCode.
	 */
	public void forResult(int requestCode) {
		final Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		if (types.size() == 1) {
			intent.setType(types.iterator().next().mimeType);
		} else {
			intent.setType("image/*");
			final String[] mimeTypes = new String[types.size()];
			int i = 0;
			for (MimeType type : types) {
				mimeTypes[i++] = type.mimeType;
			}
			intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
		}
		intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, max - selected.size() > 1);
		pendingSelected = selected;
		pendingMax = Math.max(min, max);
		activity.startActivityForResult(Intent.createChooser(intent, null), requestCode);
	}

	/**
	 * The chosen pictures of a pick's answer: those chosen before, then the picks (ClipData, or
	 * the data URI), each once, at most the maximum.
	 */
	public static List<Uri> obtainResult(Intent data) {
		final List<Uri> uris = new ArrayList<Uri>(pendingSelected);
		final List<Uri> picked = new ArrayList<Uri>();
		if (data != null) {
			final ClipData clip = data.getClipData();
			if (clip != null) {
				for (int i = 0; i < clip.getItemCount(); i++) {
					picked.add(clip.getItemAt(i).getUri());
				}
			} else if (data.getData() != null) {
				picked.add(data.getData());
			}
		}
		for (Uri uri : picked) {
			if (uri != null && !uris.contains(uri) && uris.size() < pendingMax) {
				uris.add(uri);
			}
		}
		return uris;
	}
}
