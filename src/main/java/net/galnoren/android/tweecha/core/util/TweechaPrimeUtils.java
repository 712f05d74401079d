/*
 * Works out which build of the Twitter client is running, and which features it has, from the
 * Android package name and the billing state. TweechaClientType ties each package name to its
 * client name, OAuth consumer credentials, billing key, icon and gift days. TweechaAppMode holds
 * per-mode limits such as account count and ad hours. getAppType picks a mode by checking the
 * Japan package marker, then Prime+ billing, then the Prime package prefix. The title, icon, limit
 * and name helpers all derive from these two lookups.
 */
package net.galnoren.android.tweecha.core.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.app.ActionBarActivity;

import net.galnoren.android.tweecha.core.R;
import net.galnoren.android.util.AndroidUtils;
import net.galnoren.util.StringUtils;

public final class TweechaPrimeUtils {
	private TweechaPrimeUtils() {
	}

	/**
	 * A prefix test, so both "net.galnoren.android.tweecha.prime" and
	 * "net.galnoren.android.tweecha.prime.forjapan" count as Prime, while
	 * "net.galnoren.android.tweecha.forjapan" does not.
	 */
	public static boolean isPrime(Context context) {
		return context.getPackageName().startsWith("net.galnoren.android.tweecha.prime");
	}

	/**
	 * True only when the package exactly matches one of the two forjapan client types; an
	 * unmatched package gives null, which compares unequal to both, so the result is false.
	 */
	public static boolean isForJapan(Context context) {
		final TweechaClientType clientType = TweechaClientType.get(context);
		return TweechaClientType.tweecha4jp == clientType || TweechaClientType.tweechaPrime4jp == clientType;
	}

	/**
	 * Japan builds are always treated as Japanese; other builds defer to
	 * AndroidUtils.isJapanese().
	 */
	public static boolean isJapanese(Context context) {
		return isForJapan(context) ? true : AndroidUtils.isJapanese();
	}

	public static final String APP_NAME_TWEECHA_PRIME_PLUS_4JP = "tweechaPrime4jp+";
	public static final String APP_NAME_TWEECHA_PRIME_4JP = "tweechaPrime4jp";
	public static final String APP_NAME_TWEECHA_4JP = "tweecha4jp";
	public static final String APP_NAME_TWEECHA_PRIME_PLUS = "tweechaPrime+";
	public static final String APP_NAME_TWEECHA_PRIME = "tweechaPrime";
	public static final String APP_NAME_TWEECHA = "tweecha";

	public static final String APP_CLIENT_NAME_TWEECHA_PRIME_4JP = "tweechaPrime4jp";
	public static final String APP_CLIENT_NAME_TWEECHA_4JP = "tweecha4jp";

	public static final String APP_CLIENT_NAME_TWEECHA_PRIME = "tweechaPrime";
	public static final String APP_CLIENT_NAME_TWEECHA = "tweecha for android";

	private static final String CONSUMER_KEY_TWEECHA_PRIME = "YOUR_CONSUMER_KEY_TWEECHA_PRIME";
	private static final String CONSUMER_SECRET_TWEECHA_PRIME = "YOUR_CONSUMER_SECRET_TWEECHA_PRIME";

	/**
	 * Billing public key for Prime&Prime+ (market)
	 */
	public static final String BILLING_PUBLIC_KEY_TWEECHA_RPIME = "MIIBIjANBgkqhkiG9w0B" +
			"AQEFAAOCAQ8AMIIBCgKCAQEAw0SMFb+OuaqkbnZESIbxKg2y5wBXpiID0V3w6/2PKJ1Irj3G2FQW" +
			"T7gzI3v4TI4Ej2nbA3QtUz8P14f6rjzu5budfOyMawGMEnNF8FtaGyuK876RTvhcm2SUkiJqQ+46" +
			"sPao8NteYkHcQCQ6kYr0mfv/saH364rVR6PUYA8ntZ9LNsKVU0UNRbh7LmbQ+/jCJp3wUS+i0FDw" +
			"ovnhsbAYZ23a3a805VAgVPtYMMtn/QuV1ygVHVXqYPykl+Q0zwWlyYxg1jZjtmB541CZ59SjuWFf" +
			"TZkHIyHGe30n2X5anQqQCSF61Ar7L8D9CFq6onY2ZK1bEG991U1NqvGz+sCApwIDAQAB";

	private static final String CONSUMER_KEY_TWEECHA_PRIME_4JP = "YOUR_CONSUMER_KEY_TWEECHA_PRIME_4JP";

	private static final String CONSUMER_SECRET_TWEECHA_PRIME_4JP = "YOUR_CONSUMER_SECRET_TWEECHA_PRIME_4JP";

	/**
	 * Billing public key for Prime&Prime+ (for japan)
	 */
	public static final String BILLING_PUBLIC_KEY_TWEECHA_RPIME_4JP = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8A" +
			"MIIBCgKCAQEAgw2A74s3eu++qu+1JyHHtjAr5UYqFKlAdzbNUnP53d62fiI5wQJY4/4lPA3nzgp7" +
			"jOplGZNM7JtGRQgKzySe9aOYM2TxRolqvwaEO1PLkzpcNs0rokmi9ssilBu6xUKdqoB+wfY/Hi0F" +
			"/n/oNnLxFkS3OvDpzd3+umXoc1vzZgDRmVfxfs8SpG934PSqbbQwpYJcRe90yL7jGqA8hcIfQvA2" +
			"hTSQtDbCluGM/p99rm//E0rCG1Gqld8fKSa4Zauv1e+6Vg0fFfTJkEHQf/d5xLiQV+wWqsC5WKoO" +
			"i6UYWrV1ra6YMxFEZxPyazHSV4geOL9gvtpL1d1EZ/IhjCJEFQIDAQAB";

	private static final String CONSUMER_KEY_TWEECHA = "YOUR_CONSUMER_KEY_TWEECHA";

	private static final String CONSUMER_SECRET_TWEECHA = "YOUR_CONSUMER_SECRET_TWEECHA";

	private static final String CONSUMER_KEY_TWEECHA_4JP = "YOUR_CONSUMER_KEY_TWEECHA_4JP";

	private static final String CONSUMER_SECRET_TWEECHA_4JP = "YOUR_CONSUMER_SECRET_TWEECHA_4JP";

	public static final String PAKCKAGE_NAME_FORJAPAN = "forjapan";

	/**
	 * Each constant's package name is the key that get(Context) matches exactly. Its client name
	 * is the key get(String) uses, after HTML tags are removed.
	 */
	public static enum TweechaClientType {
		tweecha("net.galnoren.android.tweecha", null, APP_CLIENT_NAME_TWEECHA, CONSUMER_KEY_TWEECHA,
				CONSUMER_SECRET_TWEECHA, R.drawable.icon_tweecha, 7),

		tweechaPrime("net.galnoren.android.tweecha.prime", BILLING_PUBLIC_KEY_TWEECHA_RPIME,
				APP_CLIENT_NAME_TWEECHA_PRIME, CONSUMER_KEY_TWEECHA_PRIME, CONSUMER_SECRET_TWEECHA_PRIME,
				R.drawable.icon_tweecha_prime, 10),

		tweecha4jp("net.galnoren.android.tweecha." + PAKCKAGE_NAME_FORJAPAN, null, APP_CLIENT_NAME_TWEECHA_4JP,
				CONSUMER_KEY_TWEECHA_4JP, CONSUMER_SECRET_TWEECHA_4JP, R.drawable.icon_tweecha_4jp, 7),

		tweechaPrime4jp("net.galnoren.android.tweecha.prime." + PAKCKAGE_NAME_FORJAPAN,
				BILLING_PUBLIC_KEY_TWEECHA_RPIME_4JP, APP_CLIENT_NAME_TWEECHA_PRIME_4JP,
				CONSUMER_KEY_TWEECHA_PRIME_4JP, CONSUMER_SECRET_TWEECHA_PRIME_4JP,
				R.drawable.icon_tweecha_prime_4jp, 10),;

		public final String _packageName;
		/**
		 * Null for the two non-Prime types; only the Prime types carry a billing key.
		 */
		public final String _billingPublicKey;
		public final String _clientName;
		public final String _consumerKey;
		public final String _consumerSecret;
		public final int _iconResId;
		public final int _giftDays;

		private TweechaClientType(final String packageName, final String billingPublicKey, final String clientName,
				final String consumerKey, final String consumerSecret, final int iconResId, final int giftDays) {
			_packageName = packageName;
			_billingPublicKey = billingPublicKey;
			_clientName = clientName;
			_consumerKey = consumerKey;
			_consumerSecret = consumerSecret;
			_iconResId = iconResId;
			_giftDays = giftDays;
		}

		/**
		 * Uses exact string equality, so a package name with any extra suffix matches no constant
		 * and the method returns null.
		 */
		public static TweechaClientType get(Context context) {
			final String packageName = context.getPackageName();
			for (TweechaClientType value : values()) {
				if (StringUtils.equals(value._packageName, packageName)) {
					return value;
				}
			}
			return null;
		}

		/**
		 * The non-greedy pattern removes each tag on its own, e.g. "<a href=\"x\">tweecha for
		 * android</a>" becomes "tweecha for android" and returns tweecha. Text outside a known
		 * client name returns null.
		 */
		public static TweechaClientType get(String clientName) {
			// strip HTML tags around the client name
			final String stripedClientName = clientName.replaceAll("<.*?>", "");
			for (TweechaClientType value : values()) {
				if (StringUtils.equals(value._clientName, stripedClientName)) {
					return value;
				}
			}
			return null;
		}
	}

	/**
	 * _title is the app name shown by getAppName and setAppTitle. _maxAccount and
	 * _disappearAdsHours are read through getMaxAccount and getDisappearAdsHours. The Japan free
	 * mode allows 1 account where the normal free mode allows 3.
	 */
	public static enum TweechaAppMode {
		Normal(false, "tweecha", 3, 72),
		Prime(true, "tweechaPrime", 1, 120),
		PrimePlus(true, "tweechaPrime+", 5, 120),

		Normal4jp(false, "tweecha4jp", 1, 72),
		Prime4jp(true, "tweechaPrime4jp", 1, 120),
		PrimePlus4jp(true, "tweechaPrime4jp+", 5, 120),
		;

		public final boolean _isPrime;
		public final String _title;
		public final int _maxAccount;
		public final int _disappearAdsHours;

		private TweechaAppMode(boolean isPrime, String title, int maxAccount, int disappearAdsHours) {
			_isPrime = isPrime;
			_title = title;
			_maxAccount = maxAccount;
			_disappearAdsHours = disappearAdsHours;
		}
	}

	public static String getAppName(Context context) {
		return getAppType(context)._title;
	}

	public static Drawable getIcon(Context context) {
		return TweechaUtils.getIcon(context, getIconResourceId(context));
	}

	public static int getIconResourceId(Context context) {
		return TweechaClientType.get(context)._iconResId;
	}

	/**
	 * With bind, the mode title is put in front, e.g. "tweecha: Home" in Prime mode becomes
	 * "tweechaPrime: Home". Without bind the result is just "Home".
	 */
	public static void setAppTitle(final ActionBarActivity activity, final String title, final boolean bind) {
		// "tweecha: "を削除
		final String shortedTitle = title.replaceAll("tweecha:[ ]*", "");
		if (!bind) {
			activity.getSupportActionBar().setTitle(shortedTitle);
		} else {
			activity.getSupportActionBar().setTitle(getAppName(activity) + ": " + shortedTitle);
		}
	}

	public static void setAppTitle(final ActionBarActivity activity, final String title) {
		setAppTitle(activity, title, false);
	}

	/**
	 * Looks up the string resource and sets it unbound, with no app-name prefix.
	 */
	public static void setAppTitle(final ActionBarActivity activity, final int title_resource_id) {
		setAppTitle(activity, activity.getResources().getString(title_resource_id));
	}

	/**
	 * Prime+ billing is checked before the package prefix, so a non-Prime package still yields a
	 * PrimePlus mode when TweechaBillingUtils.isPrimePlus is true. Example: package
	 * "net.galnoren.android.tweecha.forjapan" without Prime+ contains "forjapan" and fails
	 * isPrime, so it gives Normal4jp, which allows 1 account and 72 ad hours.
	 */
	public static TweechaAppMode getAppType(Context context) {
		if (context.getPackageName().contains(PAKCKAGE_NAME_FORJAPAN)) {
			return TweechaBillingUtils.isPrimePlus(context) ? TweechaAppMode.PrimePlus4jp :
					isPrime(context) ? TweechaAppMode.Prime4jp : TweechaAppMode.Normal4jp;
		}
		return TweechaBillingUtils.isPrimePlus(context) ? TweechaAppMode.PrimePlus :
				isPrime(context) ? TweechaAppMode.Prime : TweechaAppMode.Normal;
	}

	public static int getMaxAccount(Context context) {
		return getAppType(context)._maxAccount;
	}

	public static int getDisappearAdsHours(Context context) {
		return getAppType(context)._disappearAdsHours;
	}

	/**
	 * Calls getAppType, and so the billing check, once for the first comparison and again for the
	 * second when the first is false.
	 */
	public static boolean isPrimePlus(Context context) {
		return TweechaAppMode.PrimePlus == getAppType(context) || TweechaAppMode.PrimePlus4jp == getAppType(context);
	}
}
