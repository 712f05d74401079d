/*
 * Shows a screen's banner ad. Where ads are hidden, the whole container is gone and nothing is
 * requested. Otherwise the container is shown but the banner stays gone until its ad has loaded.
 */
package net.galnoren.android.tweecha2;

import android.app.Activity;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import net.galnoren.android.tweecha2.helper.TweetUiUtils;

/**
 * The banner of a screen: gone where ads are hidden, else requested and shown once loaded.
 */
public final class AdManager {
	private AdManager() {
	}

	public static void setup(Activity activity, final AdView adView, View container) {
		if (TweetUiUtils.shouldHideAds(activity)) {
			container.setVisibility(View.GONE);
			return;
		}
		container.setVisibility(View.VISIBLE);
		// Hidden until onAdLoaded fires, so the banner only appears once an ad has loaded.
		adView.setVisibility(View.GONE);
		adView.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				adView.setVisibility(View.VISIBLE);
			}
		});
		adView.loadAd(new AdRequest.Builder().build());
	}
}
