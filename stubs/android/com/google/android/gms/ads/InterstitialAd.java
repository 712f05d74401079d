// Stand-in for the Google Mobile Ads interstitial (the ad service is not part of this build):
// it never has an ad loaded.
package com.google.android.gms.ads;

public class InterstitialAd {
	public boolean isLoaded() {
		return false;
	}

	public void show() {
	}
}
