package net.galnoren.android.tweecha2.model;

import java.io.Serializable;

/**
 * A draft or a template of a tweet (a row of the drafts table, shared by both compose screens).
 * A new record's key is its category; the store gives it a key of its own ("draft_3",
 * "template_7") when it is first saved, so every key contains its category.
 */
public class DraftData implements Serializable {
	private static final long serialVersionUID = 1L;

	private String key;
	private final String category;
	private String text;
	private long inReplyToStatusId;
	private String inReplyToScreenName;
	private final String photoPath;

	public DraftData(String category) {
		this(category, "", 0, null, null);
	}

	public DraftData(String category, String text, long inReplyToStatusId, String inReplyToScreenName, String photoPath) {
		this.key = category;
		this.category = category;
		this.text = text;
		this.inReplyToStatusId = inReplyToStatusId;
		this.inReplyToScreenName = inReplyToScreenName;
		this.photoPath = photoPath;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	/**
	 * "draft" or "template".
	 */
	public String getCategory() {
		return category;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public long getInReplyToStatusId() {
		return inReplyToStatusId;
	}

	public void setInReplyToStatusId(long inReplyToStatusId) {
		this.inReplyToStatusId = inReplyToStatusId;
	}

	public String getInReplyToScreenName() {
		return inReplyToScreenName;
	}

	public void setInReplyToScreenName(String inReplyToScreenName) {
		this.inReplyToScreenName = inReplyToScreenName;
	}

	public String getPhotoPath() {
		return photoPath;
	}
}
