package net.galnoren.android.twitter;

import java.io.Serializable;

import twitter4j.UserList;

/**
 * One of the account's Twitter lists as the core screens keep it: owner and slug name it.
 */
public class TwitterUserList implements Serializable {
	private static final long serialVersionUID = 1L;

	public long _ownerId;
	public String _slug;
	public String _name;
	public boolean _isPublic;

	public TwitterUserList() {
	}

	public TwitterUserList(UserList list) {
		_ownerId = list.getUser().getId();
		_slug = list.getSlug();
		_name = list.getName();
		_isPublic = list.isPublic();
	}
}
