package it.seat.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Parcelable;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import it.seat.model.adapter.NavigationAdapter;
import it.seat.model.adapter.wrapper.FragmentIntent;
import it.seat.model.adapter.wrapper.NavigationMenuItem;
import it.seat.model.geo.GeoUtils;
import it.seat.model.ppg.POIResult;
import it.seat.model.ppg.PPGPOIResult;
import it.seat.tuttocitta.R;
import it.seat.tuttocitta.ui.ExternalSiteActivity;
import it.seat.tuttocitta.ui.SearchRouteActivity;
import it.seat.tuttocitta.ui.fragments.ExternalSiteFragment;
import it.seat.tuttocitta.ui.fragments.SearchRouteFragment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Static helpers: screen and keyboard, app and device ids, intents, drawer and banner setup.
 */
public class Utility {

	public static final DateFormat SHORT_DATE_FORMATTER = DateFormat.getDateInstance(DateFormat.SHORT);

	public static final DateFormat TQ_TIMEFORMATTER = new SimpleDateFormat("HH:mm", Locale.ITALIAN);

	private Utility() {
	}

	/* -------------------------------------------------------------------------
	 * Input, screen and platform
	 * ---------------------------------------------------------------------- */

	/**
	 * Hides the soft keyboard shown for view; a null view does nothing.
	 */
	public static void hideKeyboard(View view) {
		if (view != null) {
			InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	public static void showKeyboard(View view) {
		InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
	}

	public static boolean isTablet(Context context) {
		return context.getResources().getBoolean(R.bool.own_is_tablet);
	}

	/**
	 * True in landscape.
	 */
	public static boolean isRotated(Context context) {
		return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	/**
	 * Converts dp to px with the density of the view's display.
	 */
	public static int dpToPx(View view, int dp) {
		return (int) (dp * view.getResources().getDisplayMetrics().density + 0.5f);
	}

	public static boolean hasHoneycomb() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}

	public static boolean hasICS() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	}

	public static boolean hasJellyBeanMR1() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
	}

	public static boolean isEmulator() {
		return Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.contains("emulator")
				|| Build.MODEL.contains("google_sdk") || Build.MODEL.contains("Emulator")
				|| Build.MODEL.contains("Android SDK built for") || "goldfish".equals(Build.HARDWARE)
				|| "ranchu".equals(Build.HARDWARE);
	}

	/**
	 * False on the BlackBerry 10 Android runtime, which reports QNX as its system.
	 */
	public static boolean isAndroidDevice(Context context) {
		return !"qnx".equalsIgnoreCase(System.getProperty("os.name"));
	}

	/* -------------------------------------------------------------------------
	 * App and device ids
	 * ---------------------------------------------------------------------- */

	/**
	 * The store this build is published on, e.g. "playstore".
	 */
	public static String getAppID(Context context) {
		return context.getString(R.string.own_store_id);
	}

	public static String getVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Ln.e(e);
			return "";
		}
	}

	public static String getAndroidID(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/**
	 * Short device description without spaces, e.g. "samsung_GT-I9300_Android4.3".
	 */
	public static String getDeviceType(Context context) {
		return (Build.MANUFACTURER + "_" + Build.MODEL + "_Android" + Build.VERSION.RELEASE).replaceAll("\\s+", "_");
	}

	/**
	 * Web page of this app on its store.
	 */
	public static String getStoreLink(Context context) {
		if ("amazon".equals(getAppID(context))) {
			return "http://www.amazon.com/gp/mas/dl/android?p=" + context.getPackageName();
		}
		return "https://play.google.com/store/apps/details?id=" + context.getPackageName();
	}

	/* -------------------------------------------------------------------------
	 * Intents
	 * ---------------------------------------------------------------------- */

	/**
	 * Opens the store page of this app for a review; the web page when no store app is there.
	 */
	public static void startPlayStoreIntent(Context context) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getStoreLink(context))));
		}
	}

	/**
	 * Composes an e-mail. From an Activity it starts for result with request code 1 (comment sent).
	 * The last argument is not used.
	 */
	public static void startEmailIntent(Context context, String to, String subject, String body, String extra) {
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", to, null));
		intent.putExtra(Intent.EXTRA_EMAIL, new String[] { to });
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, body);
		if (context instanceof Activity) {
			((Activity) context).startActivityForResult(intent, 1);
		} else {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
	}

	/**
	 * Opens the dialer with the number filled in.
	 */
	public static void startCallIntent(Activity activity, String number) {
		activity.startActivity(new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", number, null)));
	}

	/**
	 * Opens the new-contact screen with the name, first phone and address of the result. Request
	 * code 2 (contact saved).
	 */
	public static void startAddContactActivity(Activity activity, POIResult poi) {
		Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION);
		intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
		intent.putExtra(ContactsContract.Intents.Insert.NAME, poi.getName());
		if (poi.getPhones() != null && poi.getPhones().size() > 0) {
			intent.putExtra(ContactsContract.Intents.Insert.PHONE, poi.getPhones().get(0).getNumber());
		}
		intent.putExtra(ContactsContract.Intents.Insert.POSTAL, GeoUtils.getFullAddress(activity, poi));
		activity.startActivityForResult(intent, 2);
	}

	/**
	 * Opens the route form with address in the field named by whoWhere
	 * ("extra_autocomplete_route_from" or "extra_autocomplete_route_to").
	 */
	public static void startRoutingActivity(Activity activity, String address, String whoWhere) {
		Intent intent = getRoutingIntent(activity, whoWhere);
		intent.putExtra("extra_autocomplete_who", address);
		activity.startActivity(intent);
	}

	/**
	 * Opens the route form with the result's address in the field named by whoWhere.
	 */
	public static void startRoutingActivity(Activity activity, PPGPOIResult poi, String whoWhere) {
		Intent intent = getRoutingIntent(activity, whoWhere);
		intent.putExtra("extra_autocomplete_who", poi);
		activity.startActivity(intent);
	}

	private static Intent getRoutingIntent(Activity activity, String whoWhere) {
		Intent intent = new Intent(activity, SearchRouteActivity.class);
		intent.putExtra("extra_fragment_class", new FragmentIntent(SearchRouteFragment.class));
		intent.putExtra("extra_autocomplete_who_where", whoWhere);
		return intent;
	}

	/**
	 * Intent for a web page: inside the app when inApp is true, otherwise in the browser.
	 */
	public static Intent getWebViewIntent(Context context, String url, boolean inApp) {
		if (!inApp) {
			return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		}
		Intent intent = new Intent(context, ExternalSiteActivity.class);
		intent.putExtra(ExternalSiteFragment.EXTRA_URL, url);
		return intent;
	}

	/**
	 * A chooser over the apps that handle proto. With only false the packages in pkgs are left
	 * out; with only true just they are offered.
	 */
	public static Intent generateCustomChooserIntent(Context context, Intent proto, String[] pkgs, boolean only) {
		List<String> packages = Arrays.asList(pkgs);
		List<Intent> targets = new ArrayList<Intent>();
		List<ResolveInfo> handlers = context.getPackageManager().queryIntentActivities(proto, 0);
		for (ResolveInfo info : handlers) {
			String pkg = info.activityInfo.packageName;
			if (packages.contains(pkg) == only) {
				Intent target = new Intent(proto);
				target.setComponent(new ComponentName(pkg, info.activityInfo.name));
				targets.add(target);
			}
		}
		String title = context.getString(R.string.share_title);
		if (targets.isEmpty()) {
			return Intent.createChooser(proto, title);
		}
		Intent chooser = Intent.createChooser(targets.remove(0), title);
		chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, targets.toArray(new Parcelable[targets.size()]));
		return chooser;
	}

	/* -------------------------------------------------------------------------
	 * Other
	 * ---------------------------------------------------------------------- */

	/**
	 * Drawer content. Group 0 holds the map layers in fixed positions: weather, satellite,
	 * traffic. Item ids are the text resource ids.
	 */
	public static NavigationAdapter navigationAdapterFactory(Context context) {
		List<NavigationMenuItem> layers = new ArrayList<NavigationMenuItem>();
		layers.add(new NavigationMenuItem(R.string.navigation_weather, context.getString(R.string.navigation_weather),
				R.drawable.own_nav_weather_on, R.drawable.own_nav_weather_off));
		layers.add(new NavigationMenuItem(R.string.main_livelli_satellite, context.getString(R.string.main_livelli_satellite),
				R.drawable.own_nav_satellite_on, R.drawable.own_nav_satellite_off));
		layers.add(new NavigationMenuItem(R.string.main_livelli_traffico, context.getString(R.string.main_livelli_traffico),
				R.drawable.own_nav_traffic_on, R.drawable.own_nav_traffic_off));

		List<NavigationMenuItem> app = new ArrayList<NavigationMenuItem>();
		app.add(new NavigationMenuItem(R.string.navigation_app_info, context.getString(R.string.navigation_app_info),
				R.drawable.own_nav_info, R.drawable.own_nav_info));
		app.add(new NavigationMenuItem(R.string.navigation_review, context.getString(R.string.navigation_review),
				R.drawable.own_nav_review, R.drawable.own_nav_review));
		app.add(new NavigationMenuItem(R.string.navigation_send_comment, context.getString(R.string.navigation_send_comment),
				R.drawable.own_nav_comment, R.drawable.own_nav_comment));
		app.add(new NavigationMenuItem(R.string.navigation_share_app, context.getString(R.string.navigation_share_app),
				R.drawable.own_nav_share, R.drawable.own_nav_share));

		List<List<NavigationMenuItem>> groups = new ArrayList<List<NavigationMenuItem>>();
		groups.add(layers);
		groups.add(app);
		return new NavigationAdapter(context, groups);
	}

	/**
	 * Loads a banner into adView.
	 */
	public static void setupAdBanner(Activity activity, AdView adView) {
		adView.loadAd(new AdRequest.Builder().build());
	}

	/**
	 * Enables (1) or disables (2) a manifest component.
	 */
	public static void manageManifest(Context context, Class<?> cls, int state) {
		context.getPackageManager().setComponentEnabledSetting(new ComponentName(context, cls), state,
				PackageManager.DONT_KILL_APP);
	}

	/**
	 * Width of the map in px.
	 */
	public static int calculateWebViewWidth(View mapRoot) {
		return mapRoot.getWidth();
	}

	/**
	 * Height of the map in px, less the TrovaQui bar.
	 */
	public static int calculateWebViewHeight(View mapRoot, int tqBarHeight) {
		return mapRoot.getHeight() - tqBarHeight;
	}

	public static byte[] inputToByteArray(InputStream is) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = is.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}
}
