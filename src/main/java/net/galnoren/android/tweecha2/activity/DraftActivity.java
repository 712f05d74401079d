/*
 * Shows saved drafts and templates on two swipeable pages and returns the tapped one to the caller
 * as the activity result. onCreate loads every draft into one shared map, then attaches a pager
 * whose adapter creates one DraftListFragment per section. Each fragment filters that map by its
 * section key and lists the matches. Tapping a row fills a result intent and finishes the
 * activity. Deleting through the context menu removes the draft from the data store and from the
 * shared map, then rebuilds that page's list. The map must be filled before the pager is attached,
 * because the fragments read it when their views are created.
 */
package net.galnoren.android.tweecha2.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.galnoren.android.debug.ErrorLogger;
import net.galnoren.android.model.Account;
import net.galnoren.android.util.DialogHelper;
import net.galnoren.android.tweecha.forjapan.R;
import net.galnoren.android.tweecha2.adapter.DraftAdapter;
import net.galnoren.android.tweecha2.model.DraftData;
import net.galnoren.android.tweecha2.data.DataStore;
import net.galnoren.android.tweecha2.util.AccountManager;
import net.galnoren.android.tweecha2.util.TwitterClientProvider;

/**
 * 
 * this activity provide some draft features.
 *
 */
public class DraftActivity extends android.support.v7.app.AppCompatActivity {

	private DraftPagerAdapter pagerAdapter;
	private ViewPager pager;

	// section keys and titles.
	private String[][] sections = null;
	/**
	 * Keeps insertion order, so each page lists drafts in the order DataStore.loadDrafts put them
	 * in. The activity owns this map, and fragments change it through getDrafts, so both pages see
	 * a deletion.
	 */
	private Map<String, DraftData> drafts = new LinkedHashMap<String, DraftData>();

	/**
	 * fetch all drafts.
	 * @return
	 * 		drafts keyed by draft key.
	 */
	public Map<String, DraftData> getDrafts() {
		// Returns the live field itself, so DraftListFragment.deleteDraft removes entries from the
		// same map that every page filters.
		return this.drafts;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onResume() {
		AccountManager.refreshTheme(this);
		super.onResume();
	};
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Paired with ErrorLogger.Tracer.stop() at the end of onCreate. An exception thrown in
		// between skips that end call.
		ErrorLogger.Tracer.start(true);

		AccountManager.applyTheme(this);

		super.onCreate(savedInstanceState);

		// set layout and title
		AccountManager.setupLayout(this, R.layout.activity_draft, R.string.title_activity_draft);

		// load drafts
		DataStore.getInstance(this).loadDrafts(this.drafts);

		// initialize sections.
		this.sections = new String[][]{{"draft", this.getString(R.string.label_draft)}
				, {"template", this.getString(R.string.label_template)}
		};

		// initialize pagerAdapter
		this.pagerAdapter = new DraftPagerAdapter(this.getSupportFragmentManager());

		// initialize viewPager
		this.pager = (ViewPager)this.findViewById(R.id.pager);
		// The drafts map and the sections array must be set before this call, because the adapter
		// reads sections.length for its page count and its fragments read the map.
		this.pager.setAdapter(this.pagerAdapter);

		// obtain extras and set up specified tab
		Bundle b = this.getIntent().getExtras();
		if(b != null
				&& "template".equals(b.getString("draftType"))
				) { // use template
			// Index 1 is the template page, following the row order of the sections array. A
			// missing extras bundle, or any other draftType, keeps page 0, the drafts.
			this.pager.setCurrentItem(1);
		}

		ErrorLogger.Tracer.stop();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	/**
	 * fragment class for one page of drafts list.
	 *
	 */
	public static class DraftListFragment extends Fragment {
		/**
		 * Set from the fragment arguments in onActivityCreated and used as a substring filter in
		 * loadDrafts, so a draft appears on every page whose key its own key contains.
		 */
		private String sectionKey = null;
		private List<DraftData> sectionDrafts = null;

		/* (non-Javadoc)
		 * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
		 */
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container
				, Bundle savedInstanceState) {
			return inflater.inflate(R.layout.fragment_draft, container, false);
		}

		/* (non-Javadoc)
		 * @see android.support.v4.app.Fragment#onActivityCreated(android.os.Bundle)
		 */
		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);

			// Arguments are always set by DraftPagerAdapter.getItem(int); a fragment created without
			// them would fail here.
			this.sectionKey = this.getArguments().getString("section_key");

			final ListView listView = (ListView)this.getView().findViewById(R.id.draftListView);

			// initialize list items.
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// The DraftAdapter rows are DraftData objects, so the row at this position is
					// the draft itself.
					DraftData d = (DraftData)parent.getItemAtPosition(position);
					Intent intent = new Intent();
					Bundle b = new Bundle();

					String category = d.getCategory();
					if("template".equals(category)) {
						// Only templates pass through DataStore.selectTemplate before being
						// returned; other drafts are returned as they are.
						DataStore.getInstance(DraftListFragment.this.getActivity()).selectTemplate(DraftListFragment.this.getActivity(), d);
					}

					b.putString("draftKey", d.getKey());
					b.putString("category", category);
					b.putLong("inReplyToStatusId", d.getInReplyToStatusId());
					b.putString("inReplyToScreenName", d.getInReplyToScreenName());
					b.putString("text", d.getText());
					b.putString("photoPath", d.getPhotoPath());

					intent.putExtras(b);
					// The caller reads the draft through these extras. Finishing right after means
					// a single tap picks exactly one draft.
					DraftListFragment.this.getActivity().setResult(Activity.RESULT_OK, intent);
					DraftListFragment.this.getActivity().finish();
				}
			});

			// add context menu to the draft list of this fragment.
			this.registerForContextMenu(listView);

			listView.requestFocus();

			this.loadDrafts();
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v,
				ContextMenu.ContextMenuInfo menuInfo) {
			super.onCreateContextMenu(menu, v, menuInfo);

			// Item id 1 is the id that onContextItemSelected treats as delete; any other id falls
			// through to the not-implemented dialog.
			menu.add(Menu.NONE, 1, Menu.NONE, this.getString(R.string.label_delete));
		}

		@Override
		public boolean onContextItemSelected(android.view.MenuItem item) {

			// make sure that only current showing fragment responds for this action.
			if(!this.getUserVisibleHint()) {
				// Returning false leaves the item unhandled here, so the framework can offer it to
				// the other page's fragment.
				return false;
			}

			// delete
			ListView listView = (ListView)this.getView().findViewById(R.id.draftListView);
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
			switch(item.getItemId()) {
			case 1: {
				final DraftData d = (DraftData)listView.getItemAtPosition(info.position);
				DialogHelper.showConfirm(this.getActivity(), this.getString(R.string.dialog_confirm_delete)
						, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								if(DialogInterface.BUTTON_POSITIVE == which) {
									// Delete first, then reload: loadDrafts rebuilds this page
									// from the shared map, so the removed draft disappears from
									// the list.
									DraftListFragment.this.deleteDraft(d);
									DraftListFragment.this.loadDrafts();
								}
							}
						});
			}
			break;

			default: {
				DialogHelper.showNotImplemented(this.getActivity());
			}
			break;
			}

			return true;
		}

		private void loadDrafts() {

			// load drafts of this section.
			this.sectionDrafts = new ArrayList<DraftData>();
			for(DraftData d : ((DraftActivity)this.getActivity()).getDrafts().values()) {
				// Filters the shared map on every call, so the page always reflects the map's
				// current contents rather than a cached list.
				if(d.getKey().contains(this.sectionKey)) {
					this.sectionDrafts.add(d);
				}
			}

			ListView lv = (ListView)this.getView().findViewById(R.id.draftListView);

			Account account = null;
			try{
				// get current user account.
				account = TwitterClientProvider.getAccount(this.getActivity());
			} catch (Exception e) {
				AccountManager.showError(this.getActivity(), e, null);
				e.printStackTrace();
				// Returning here skips setAdapter, so the list keeps its previous adapter, or
				// stays empty on the first load.
				return;
			}

			// setup list view
			lv.setAdapter(new DraftAdapter(this.getActivity(), account, R.layout.rowset_timeline, this.sectionDrafts));
		}

		/**
		 * delete draft from the data store.
		 * @param draft
		 * 		draft object to delete.
		 */
		public void deleteDraft(DraftData draft) {

			// Removes the draft from persistent storage first, then from the activity's in-memory
			// map, so the next loadDrafts no longer lists it.
			DataStore.getInstance(this.getActivity()).deleteDraft(draft.getKey());

			((DraftActivity)this.getActivity()).getDrafts().remove(draft.getKey());
		}
	}

	public class DraftPagerAdapter extends FragmentPagerAdapter {

		public DraftPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		/* (non-Javadoc)
		 * @see android.support.v4.view.PagerAdapter#getCount()
		 */
		@Override
		public int getCount() {
			// One page per row of sections, which gives two pages.
			return DraftActivity.this.sections.length;
		}

		/* (non-Javadoc)
		 * @see android.support.v4.app.FragmentPagerAdapter#getItem(int)
		 */
		@Override
		public Fragment getItem(int position) {
			// FragmentPagerAdapter calls this only when it holds no fragment for the position yet.
			// The section key travels in the arguments that onActivityCreated reads.
			Fragment fragment = new DraftListFragment();
			Bundle bundle = new Bundle();
			bundle.putString(
					"section_key"
					, DraftActivity.this.sections[position][0]
							);
			bundle.putString(
					"section_title"
					, DraftActivity.this.sections[position][1]
							);
			fragment.setArguments(bundle);

			return fragment;
		}

		/* (non-Javadoc)
		 * @see android.support.v4.view.PagerAdapter#getPageTitle(int)
		 */
		@Override
		public CharSequence getPageTitle(int position) {
			return DraftActivity.this.sections[position][1];
		}
	}
}
