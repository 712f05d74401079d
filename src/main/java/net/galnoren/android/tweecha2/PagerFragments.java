package net.galnoren.android.tweecha2;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import net.galnoren.android.tweecha.forjapan.R;

/**
 * The image pager: a fragment holding a PhotoViewPager (id photoViewPager) whose pages are
 * ImageFragments, either drawable resources or image URLs.
 */
public final class PagerFragments {
	private static final String ARG_RES_IDS = "res_ids";
	private static final String ARG_URLS = "urls";
	private static final String ARG_FIRST = "first";
	private static final String ARG_EXIF = "consider_exif";
	private static final String ARG_OAUTH = "oauth";

	public static final Factory factory = new Factory();

	private PagerFragments() {
	}

	public static final class Factory {
		private Factory() {
		}

		/**
		 * Pages of drawable resources (resIds, or imgRes alone when null), opened at imgRes.
		 */
		public Fragment create(int imgRes, int[] resIds) {
			final int[] pages = resIds != null && resIds.length > 0 ? resIds : new int[] { imgRes };
			int first = 0;
			for (int i = 0; i < pages.length; i++) {
				if (pages[i] == imgRes) {
					first = i;
					break;
				}
			}
			final Bundle args = new Bundle();
			args.putIntArray(ARG_RES_IDS, pages);
			args.putInt(ARG_FIRST, first);
			return pager(args);
		}

		/**
		 * Pages of image URLs (urls, or firstUrl alone when null), opened at firstUrl. With all four
		 * OAuth values the images are fetched signed for that account (DM images).
		 */
		public Fragment create(String firstUrl, String[] urls, boolean considerExif, String consumerKey,
				String consumerSecret, String accessToken, String accessTokenSecret) {
			final String[] pages = urls != null && urls.length > 0 ? urls : new String[] { firstUrl };
			int first = 0;
			for (int i = 0; i < pages.length; i++) {
				if (firstUrl != null && firstUrl.equals(pages[i])) {
					first = i;
					break;
				}
			}
			final Bundle args = new Bundle();
			args.putStringArray(ARG_URLS, pages);
			args.putBoolean(ARG_EXIF, considerExif);
			if (consumerKey != null && consumerSecret != null && accessToken != null && accessTokenSecret != null) {
				args.putStringArray(ARG_OAUTH, new String[] { consumerKey, consumerSecret, accessToken, accessTokenSecret });
			}
			args.putInt(ARG_FIRST, first);
			return pager(args);
		}

		private static Fragment pager(Bundle args) {
			final PagerFragment fragment = new PagerFragment();
			fragment.setArguments(args);
			return fragment;
		}
	}

	/**
	 * Its pages live in the activity's FragmentManager with the pager as their container, so the
	 * activity finds an ImageFragment by the id photoViewPager.
	 */
	public static final class PagerFragment extends Fragment {
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			final PhotoViewPager pager = (PhotoViewPager) inflater.inflate(R.layout.fragment_image_pager, container, false);
			final Bundle args = getArguments();
			final int[] resIds = args.getIntArray(ARG_RES_IDS);
			final String[] urls = args.getStringArray(ARG_URLS);
			pager.setAdapter(new FragmentStatePagerAdapter(getFragmentManager()) {
				@Override
				public Fragment getItem(int position) {
					if (resIds != null) {
						return ImageFragment.forResource(resIds[position]);
					}
					return ImageFragment.forUrl(urls[position], args.getBoolean(ARG_EXIF), args.getStringArray(ARG_OAUTH));
				}

				@Override
				public int getCount() {
					return resIds != null ? resIds.length : urls.length;
				}
			});
			if (savedInstanceState == null) {
				pager.setCurrentItem(args.getInt(ARG_FIRST));
			}
			return pager;
		}
	}
}
