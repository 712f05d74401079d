package net.galnoren.android.tweecha2.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import net.galnoren.android.testing.Stub;
import net.galnoren.android.tweecha.forjapan.R;
import net.galnoren.android.tweecha2.util.Preferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ItemDetailActivityTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void signIn() throws Exception {
		Stub.server();
		OAuthActivity.verifyAndStoreAccount(context, true, null, "1-seedtoken", "seedsecret");
		Preferences.setCurrentAccountKey(context, "alice");
		Preferences.setCurrentUserId(context, 1);
	}

	private ItemDetailActivity open(String tweetData) {
		return Robolectric.buildActivity(ItemDetailActivity.class,
				new Intent(context, ItemDetailActivity.class).putExtra("tweet_data", tweetData)).setup().get();
	}

	private static List<String> rows(ItemDetailActivity activity) {
		final ListAdapter adapter = ((ListView) activity.findViewById(R.id.detailListView)).getAdapter();
		final List<String> rows = new ArrayList<String>();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			rows.add((String) adapter.getItem(i));
		}
		return rows;
	}

	@Test
	public void aBareIdIsFetchedAndShownWithItsAncestors() throws Exception {
		final ItemDetailActivity activity = open("11");
		Stub.idleUntil(() -> rows(activity).size() == 3);
		assertEquals("alice:status:11", rows(activity).get(0));
		assertEquals("alice:status:10", rows(activity).get(1));
		assertNull(rows(activity).get(2));
	}
}
