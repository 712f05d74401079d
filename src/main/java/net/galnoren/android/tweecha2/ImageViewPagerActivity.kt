/*
 * Shows images in a pager fragment that is built from intent extras, with an ad banner under the
 * user's ad setting. On a fresh start setupPager picks between a drawable resource list and a URL
 * list; the URL list also carries the data URI, an EXIF flag and four credential extras.
 * updateAdBanner hides the banner container or loads an ad into it. onResume and onPause repeat
 * the same shouldHideAds check and forward to the AdView. A storage permission result makes the
 * current ImageFragment save its image.
 */
package net.galnoren.android.tweecha2

import android.content.pm.PackageManager
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity
import android.view.View

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView

import java.util.Random

import net.galnoren.android.util.DeviceUtils
import net.galnoren.android.util.DialogHelper
import net.galnoren.android.util.Logger
import net.galnoren.android.util.media.IntentKeys
import net.galnoren.android.tweecha.forjapan.R
import net.galnoren.android.tweecha2.util.AccountManager
import net.galnoren.android.tweecha2.util.Preferences
import net.galnoren.android.tweecha2.helper.TweetUiUtils

class ImageViewPagerActivity : AppCompatActivity() {

    val randomFlag = Random().nextBoolean()

    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate and setContentView, so any theme it sets is in place when the
        // layout inflates.
        AccountManager.applyTheme(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_image_view_pager)
        setupLayout(savedInstanceState)
    }

    fun setupLayout(savedInstanceState: Bundle?) {
        DeviceUtils.applyTheme(this, Preferences.getThemeId(this))
        // A recreated screen gets its pager fragment back from the saved state.
        if (savedInstanceState == null) {
            setupPager()
        }
        updateAdBanner()
    }

    /**
     * The listener is attached before the request is issued, so the load callback reaches it. The
     * log line marks the request being sent, not the ad arriving.
     */
    fun loadAd(adView: AdView) {
        adView.adListener = AdLoadListener(adView)
        val adRequest = AdRequest.Builder().build()
        adView.loadAd(adRequest)
        Logger.log("loadAd finished.")
    }

    fun updateAdBanner() {
        // shouldHideAds decides everything: when it is true the container is hidden and no request
        // is made.
        if (TweetUiUtils.shouldHideAds(this)) {
            ads_banner_container.visibility = View.GONE
        } else {
            ads_banner_container.visibility = View.VISIBLE
            val adView = admob_banner_ad_view
            loadAd(adView)
        }
    }

    /**
     * Shows the ad view only after an ad has actually loaded. A failure just defers to the base
     * listener.
     */
    class AdLoadListener(private val adView: AdView) : AdListener() {

        override fun onAdLoaded() {
            Logger.log("Ad finished loading.")
            adView.visibility = View.VISIBLE
        }

        override fun onAdFailedToLoad(errorCode: Int) {
            super.onAdFailedToLoad(errorCode)
        }
    }

    /**
     * A positive image_res_id selects resource mode. A missing extra reads as 0, so the URL branch
     * is used. For example, image_res_id=5 passes 5 with the resource array, while no extra passes
     * intent.data as a string.
     */
    fun setupPager() {
        val ft = supportFragmentManager.beginTransaction()
        val imgRes = getIntent().getIntExtra(IntentKeys.Extra.image_res_id.name, 0)
        if (imgRes > 0) {
            ft.add(R.id.mainRelativeLayout, PagerFragments.factory.create(imgRes, intent.getIntArrayExtra(IntentKeys.Extra.image_res_id_array.name)))
        } else {
            ft.add(R.id.mainRelativeLayout,
            PagerFragments.factory.create(
                    intent.data.toString(),
                    intent.getStringArrayExtra(IntentKeys.Extra.url_array.name),
                    intent.getBooleanExtra(IntentKeys.Extra.consider_exif_params.name, false),
                    intent.getStringExtra(IntentKeys.Extra.consumer_key.name),
                    intent.getStringExtra(IntentKeys.Extra.consumer_secret.name),
                    intent.getStringExtra(IntentKeys.Extra.access_token.name),
                    intent.getStringExtra(IntentKeys.Extra.access_token_secret.name)
                )
            )
        }
        // The fragment is attached under mainRelativeLayout when this transaction commits.
        ft.commit()
    }

    /**
     * Returns whatever fragment the manager holds under the photoViewPager id, or null if there is
     * none.
     */
    val currentFragment: Fragment?
        get() = this.supportFragmentManager.findFragmentById(R.id.photoViewPager)

    /**
     * Reacts only to the download_permission request code. Only the first result is checked, and
     * an empty array counts as a denial.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (AppConstants.RequestCodes.download_permission.code == requestCode) {
            // The safe cast skips saving when the current fragment is missing or is not an
            // ImageFragment.
            if (grantResults.isNotEmpty() && PackageManager.PERMISSION_GRANTED == grantResults[0]) {
                // save.
                (this.currentFragment as? ImageFragment)?.saveImage()
            } else {
                DialogHelper.showMessage(this, getString(R.string.grant_permission_required_for_read_external_storage))
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // The condition matches updateAdBanner, so the AdView gets resume and pause calls only
        // when it was loaded.
        if (false == TweetUiUtils.shouldHideAds(this)) {
            val adView = admob_banner_ad_view
            adView.resume()
        }
    }

    override fun onPause() {
        super.onPause()
        if (false == TweetUiUtils.shouldHideAds(this)) {
            val adView = admob_banner_ad_view
            adView.pause()
        }
    }

}

/**
 * Looked up through findViewById on every access.
 */
private val ImageViewPagerActivity.ads_banner_container: View
    get() = findViewById(R.id.ads_banner_container) as View

private val ImageViewPagerActivity.admob_banner_ad_view: AdView
    get() = findViewById(R.id.admob_banner_ad_view) as AdView
