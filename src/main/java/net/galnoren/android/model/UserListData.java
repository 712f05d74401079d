package net.galnoren.android.model;

import net.galnoren.android.twitter.TwitterUserList;

import twitter4j.UserList;

/**
 * One Twitter list as the tweecha2 screens keep it (id, owner's user id). It is a TwitterUserList
 * too, so the core screens take it from the same result and the same store.
 */
public class UserListData extends TwitterUserList {
	private static final long serialVersionUID = 1L;

	public long id;
	public String name;
	public String description;
	public boolean isPublic;
	/**
	 * The owner's user id.
	 */
	public long userId;

	/**
	 * A list not created yet: id 0, private.
	 */
	public UserListData() {
	}

	public UserListData(UserList list) {
		super(list);
		id = list.getId();
		name = list.getName();
		description = list.getDescription();
		isPublic = list.isPublic();
		userId = list.getUser().getId();
	}
}
