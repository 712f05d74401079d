/*
 * Hosts the settings screen: it fills each list and ringtone summary from stored values, wires
 * click handlers for the store, contact and purchase entries, and tracks which changes need action
 * once the user leaves. setDefaultSummary replays onSharedPreferenceChanged for every stored key
 * with _isDefaultSet raised, which fills summaries and records the opening value of the tracked
 * settings without marking a restart. Later edits arrive through the same listener, registered
 * only between onResume and onPause, updating the closing values and the restart flag. On Back,
 * dispatchKeyEvent compares opening and closing values and returns the outcome to the caller as
 * boolean extras. Purchase results go through the billing helper first.
 */
package net.galnoren.android.tweecha.core.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.RingtonePreference;
import android.view.KeyEvent;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.galnoren.android.billing.helper.IabHelper;
import net.galnoren.android.tweecha.core.R;
import net.galnoren.android.tweecha.core.util.TweechaBillingUtils;
import net.galnoren.android.tweecha.core.util.TweechaPreference;
import net.galnoren.android.tweecha.core.util.TweechaPrimeUtils;
import net.galnoren.android.tweecha2.ClientApplication;
import net.galnoren.android.util.AndroidUtils;
import net.galnoren.android.util.DialogUtils;
import net.galnoren.android.util.PreferenceUtils;
import net.galnoren.util.StringUtils;

public class TweechaPreferenceActivity extends PreferenceActivity implements Preference.OnPreferenceClickListener,
        SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceChangeListener {

    // Preferences
    public static final String KEY_APPLICATION_NAME = "application_name";
    public static final String KEY_VERSION_NAME = "version_name";
    public static final String KEY_VERSION_CODE = "version_code";
    public static final String KEY_DEVELOPER = "developer";
    public static final String KEY_E_MAIL = "e_mail";
    public static final String KEY_TWEECHA_PRIME_DONATION = "tweecha_prime_donation";
    public static final String KEY_TWEECHA_PRIME_PLUS_DONATION = "tweecha_prime_plus_donation";
    public static final String KEY_I_WANT_TO_DONATE_MORE = "i_want_to_donate_more";
    public static final String KEY_DONATE_500_JPY = "donate_500_jpy";
    public static final String KEY_DONATE_1000_JPY = "donate_1000_jpy";
    public static final String KEY_DONATE_2000_JPY = "donate_2000_jpy";
    public static final String KEY_DONATE_3000_JPY = "donate_3000_jpy";
    public static final String KEY_DONATE_5000_JPY = "donate_5000_jpy";
    public static final String KEY_DONATE_10000_JPY = "donate_10000_jpy";
    public static final String KEY_DONATE_20000_JPY = "donate_20000_jpy";
    public static final String KEY_COLOR_THEME = "color_theme";
    public static final String KEY_MUTE_DEFINITION = "mute_definitions";
    public static final String KEY_SELECT_THEME = "select_theme";

    // Keys whose change requires a restart
    public static final Set<String> REBOOT_SET = new HashSet<String>();

    static {
        // Membership is checked in onSharedPreferenceChanged; a later change to any of these keys
        // sets _isRebootEnabled.
        REBOOT_SET.add(KEY_COLOR_THEME);
        REBOOT_SET.add("enable_accelaration");
        REBOOT_SET.add("disable_the_mute");
        REBOOT_SET.add("disable_color_label");
        REBOOT_SET.add("hide_thumbnail_images");
        REBOOT_SET.add("hide_loading_animation");
        REBOOT_SET.add("simple_tweet");
        REBOOT_SET.add("hide_absolute_time");
        REBOOT_SET.add("hide_client_name");
    }

    // Data
    private boolean _isDefaultSet = false;
    /**
     * Once set it stays set for the life of the activity, even if the user changes the setting
     * back.
     */
    private boolean _isRebootEnabled = false;
    /**
     * Each First/Last pair holds a setting's value when first seen and its latest value; First is
     * filled only while still empty or null, so later changes move only Last.
     */
    private String _titleBackgroundColorFirst = "";
    private String _titleBackgroundColorLast = "";
    private Boolean _isProSettingsEnabledFirst = null;
    private Boolean _isProSettingsEnabledLast = null;
    private Boolean _isNotifyFirst = null;
    private Boolean _isNotifyLast = null;
    private String _notifyIntervalFirst = null;
    private String _notifyIntervalLast = null;
    /**
     * Created only for prime users; onPreferenceClick and onActivityResult hand it to the billing
     * calls.
     */
    private IabHelper _iabHelper = null;

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.activity_preference);
        setTitle(R.string.title_activity_tweecha_preference);

        // Only prime users get a billing helper; otherwise _iabHelper stays null.
        if (TweechaPrimeUtils.isPrime(this)) {
            // InApp Billing
            _iabHelper = TweechaBillingUtils.setupBilling(this, null);
        }
        // Replays stored values so summaries show current choices and opening values are recorded
        // before any user edit.
        setDefaultSummary();

        try {
            // The package info supplies the version name and code shown below; if the lookup
            // fails, none of the listeners in this block are attached.
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);

            final PreferenceActivity preferenceActivity = this;
            // The mute entry opens its own screen instead of editing a stored value.
            findPreference(KEY_MUTE_DEFINITION).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent intent = new Intent(preferenceActivity, MuteSettingsActivity.class);
                    startActivity(intent);
                    return true;
                }
            });

            findPreference(KEY_APPLICATION_NAME).setSummary(TweechaPrimeUtils.getAppName(this));
            findPreference(KEY_VERSION_NAME).setSummary(info.versionName);
            findPreference(KEY_VERSION_CODE).setSummary(Integer.toString(info.versionCode));
            findPreference(KEY_APPLICATION_NAME).setOnPreferenceClickListener(this);
            findPreference(KEY_DEVELOPER).setOnPreferenceClickListener(this);
            findPreference(KEY_E_MAIL).setOnPreferenceClickListener(this);
            findPreference(KEY_TWEECHA_PRIME_DONATION).setOnPreferenceClickListener(this);
            findPreference(KEY_TWEECHA_PRIME_PLUS_DONATION).setOnPreferenceClickListener(this);
            findPreference(KEY_SELECT_THEME).setOnPreferenceClickListener(this);
            // The donation entries are enabled and wired only for prime users, the same condition
            // under which _iabHelper is created.
            if (TweechaPrimeUtils.isPrime(this)) {
                findPreference(KEY_I_WANT_TO_DONATE_MORE).setEnabled(true);
                findPreference(KEY_DONATE_500_JPY).setOnPreferenceClickListener(this);
                findPreference(KEY_DONATE_1000_JPY).setOnPreferenceClickListener(this);
                findPreference(KEY_DONATE_2000_JPY).setOnPreferenceClickListener(this);
                findPreference(KEY_DONATE_3000_JPY).setOnPreferenceClickListener(this);
                findPreference(KEY_DONATE_5000_JPY).setOnPreferenceClickListener(this);
                findPreference(KEY_DONATE_10000_JPY).setOnPreferenceClickListener(this);
                findPreference(KEY_DONATE_20000_JPY).setOnPreferenceClickListener(this);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            DialogUtils.showError(this, e, null);
        }

        // Data
        _isProSettingsEnabledFirst = TweechaPreference.isProSettingsEnabled(this);
        _isProSettingsEnabledLast = _isProSettingsEnabledFirst;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Acting only on key-down handles each Back press once.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            // Determine view of key
            switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_BACK:
                Intent intent = new Intent();
                // Reports whether any key in REBOOT_SET was changed during this visit.
                intent.putExtra("need_reboot", _isRebootEnabled);
                // Either the notification switch or the interval differing from its opening value
                // restarts the notification services, and tells the caller.
                intent.putExtra("reset_notify",
                        !_isNotifyFirst.equals(_isNotifyLast) || !_notifyIntervalFirst.equals(_notifyIntervalLast));
                // Reads back the flag just stored, so the services restart only when the
                // notification switch or interval differs; for example, opening with interval "15"
                // and leaving with "30" restarts them even if the switch never moved.
                if (intent.getBooleanExtra("reset_notify", false))
                    ClientApplication.startNotificationServices(this);
                // True only when the pro settings switch ended in a different state than it
                // started.
                intent.putExtra("enable_pro_settings",
                        !_isProSettingsEnabledFirst.equals(_isProSettingsEnabledLast) ? true : false);
                setResult(Activity.RESULT_OK, intent);
                finish();
                break;
            case KeyEvent.KEYCODE_MENU:
                break;
            default:
                break;
            }
        }

        // The event still goes to the default handling after finish is requested.
        return super.dispatchKeyEvent(event);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onResume() {
        super.onResume();

        // Registration is undone in onPause, so edits are tracked only while the screen is in
        // front.
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
        RingtonePreference pref = (RingtonePreference) findPreference("notification_ringtone");
        // The ringtone entry needs its own change listener because its summary is a title looked
        // up from the chosen sound, not a stored entry label.
        pref.setOnPreferenceChangeListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Returning false for keys not matched here leaves the click to the preference's default
        // handling.
        boolean isParsed = false;
        String key = preference.getKey();
        if (TweechaPreferenceActivity.KEY_APPLICATION_NAME.equals(key)) {
            // Application
            AndroidUtils.openPlayStore(this, getPackageName());
            isParsed = true;
        } else if (TweechaPreferenceActivity.KEY_DEVELOPER.equals(key)) {
            // Developer
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://developer.example"));
            startActivity(browserIntent);
            isParsed = true;
        } else if (TweechaPreferenceActivity.KEY_E_MAIL.equals(key)) {
            // Opens a mail app addressed to the developer.
            Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:info@developer.example"));
            startActivity(emailIntent);
            isParsed = true;
        } else if (TweechaPreferenceActivity.KEY_TWEECHA_PRIME_DONATION.equals(key)) {
            // Tweecha Prime
            AndroidUtils.openPlayStore(this,
                    TweechaPrimeUtils.isForJapan(this) ? "net.galnoren.android.tweecha.prime.forjapan"
                            : "net.galnoren.android.tweecha.prime");
            isParsed = true;
        } else if (TweechaPreferenceActivity.KEY_TWEECHA_PRIME_PLUS_DONATION.equals(key)) {
            // Tweecha Prime Plus
            if (TweechaPrimeUtils.isPrime(this)) {
                TweechaBillingUtils.requestSubscriptionBillingForPrimePlus(_iabHelper, this, null);
            } else {
                DialogUtils.showInfo(this, getString(R.string.info_tweecha_prime_plus_donation));
            }
            isParsed = true;
        } else if (TweechaPreferenceActivity.KEY_DONATE_500_JPY.equals(key)
                || TweechaPreferenceActivity.KEY_DONATE_1000_JPY.equals(key)
                || TweechaPreferenceActivity.KEY_DONATE_2000_JPY.equals(key)
                || TweechaPreferenceActivity.KEY_DONATE_3000_JPY.equals(key)
                || TweechaPreferenceActivity.KEY_DONATE_5000_JPY.equals(key)
                || TweechaPreferenceActivity.KEY_DONATE_10000_JPY.equals(key)
                || TweechaPreferenceActivity.KEY_DONATE_20000_JPY.equals(key)) {
            // Donation
            TweechaBillingUtils.requestBilling(_iabHelper, this, key, null);
            isParsed = true;
        } else if (TweechaPreferenceActivity.KEY_SELECT_THEME.equals(key)) {
            // Searches the store for themes rather than opening one package.
            AndroidUtils.searchPlayStore(this, "tweecha theme");
            isParsed = true;
        }

        return isParsed;
    }

    /**
     * @see SharedPreferences.OnSharedPreferenceChangeListener
     */
    public void setDefaultSummary() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Every stored key is replayed, including keys with no entry on this screen; those get no
        // summary.
        Map<String, ?> prefs = sharedPreferences.getAll();

        // Init data
        _isDefaultSet = true;
        for (String prefName : prefs.keySet()) {
            onSharedPreferenceChanged(sharedPreferences, prefName);
        }
        // Lowered again so edits made by the user afterwards can mark a restart.
        _isDefaultSet = false;
    }

    /**
     * @see SharedPreferences.OnSharedPreferenceChangeListener
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Preference pref = findPreference(key);

        // Summary
        if (pref instanceof ListPreference) {
            // Show description
            ListPreference listPref = (ListPreference) pref;
            // Shows the chosen entry's label rather than its stored value.
            pref.setSummary(listPref.getEntry());
        } else if (pref instanceof RingtonePreference) {
            // Set sound file
            onPreferenceChange(pref,
                    PreferenceUtils.getString(this, key, "content://settings/system/notification_sound"));
        }

        // Check reboot
        if (!_isDefaultSet && !_isRebootEnabled && REBOOT_SET.contains(key))
            _isRebootEnabled = true;

        // Set data
        if ("title_background_color".equals(key)) {
            // Background
            _titleBackgroundColorLast = ((ListPreference) pref).getValue();
            // Only the first value seen, normally from the replay in onCreate, becomes the opening
            // color.
            if (StringUtils.isNullOrEmpty(_titleBackgroundColorFirst))
                _titleBackgroundColorFirst = _titleBackgroundColorLast;

        } else if ("enable_pro_settings".equals(key)) {
            // Pro settings
            _isProSettingsEnabledLast = ((CheckBoxPreference) pref).isChecked();
            // During the replay this records the stored state; onCreate then resets both values
            // from isProSettingsEnabled.
            if (_isProSettingsEnabledFirst == null)
                _isProSettingsEnabledFirst = _isProSettingsEnabledLast;

        } else if ("notification".equals(key)) {
            // Notify
            _isNotifyLast = ((CheckBoxPreference) pref).isChecked();
            // The first state seen, from the replay when the key is stored, becomes the value
            // compared on Back.
            if (_isNotifyFirst == null)
                _isNotifyFirst = _isNotifyLast;

        } else if ("notification_interval".equals(key)) {
            // Interval
            _notifyIntervalLast = ((ListPreference) pref).getValue();
            // A null or empty opening interval is replaced by the current one, so the first real
            // value seen is the one compared on Back.
            if (StringUtils.isNullOrEmpty(_notifyIntervalFirst))
                _notifyIntervalFirst = _notifyIntervalLast;
        } else if ("size_name".equals(key)) {
        }
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Called both by the ringtone entry itself and from onSharedPreferenceChanged, each time
        // with the sound URI as a String.
        updateRingtoneSummary((RingtonePreference) preference, Uri.parse((String) newValue));
        return true;
    }

    private void updateRingtoneSummary(RingtonePreference preference, Uri ringtoneUri) {
        Ringtone ringtone = RingtoneManager.getRingtone(this, ringtoneUri);
        // A null or empty path, as from an empty stored value, shows the silent label; if the path
        // is set but no ringtone can be resolved, the previous summary is left as is.
        if (StringUtils.isNullOrEmpty(ringtoneUri.getPath()))
            preference.setSummary(getString(R.string.label_silent));
        else if (ringtone != null)
            preference.setSummary(ringtone.getTitle(this));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (_iabHelper != null) {
            try {
                // The helper gets first claim on the result; when it does not consume it, or
                // throws, the result goes to the default handling.
                if (!_iabHelper.handleActivityResult(requestCode, resultCode, data))
                    super.onActivityResult(requestCode, resultCode, data);
            } catch (Exception e) {
                super.onActivityResult(requestCode, resultCode, data);
            }
        } else
            super.onActivityResult(requestCode, resultCode, data);
    }
}
