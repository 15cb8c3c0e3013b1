/*
 * A per-process singleton that gathers, once, the facts an ad request needs: manifest permissions,
 * whether a named activity and receiver are declared, operator, package, version, locale and user
 * agent. It also settles a single said across three sources, loads two JavaScript assets from the
 * app's assets and reads the stored terms flag. validateLoadAd checks these captured flags before
 * an ad load. The remaining fields are public or set through setters, and nothing synchronizes
 * them after construction.
 */
package com.skplanet.tad.common;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.skplanet.tad.content.SaidBundle;
import com.skplanet.tad.protocol.AdResponse;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class DeviceInfo {

	/**
	 * Built by the first getInstance call; the Context given then is kept for the life of the
	 * process.
	 */
	private static DeviceInfo instance = null;
	private final Context context;
	/**
	 * The permission flags start true and the activity and receiver flags start false, so each
	 * check only has to flip one value.
	 */
	private final PermissionFlags permissions = new PermissionFlags();
	private final ActivityFlags activityState = new ActivityFlags();
	private final ReceiverFlags receiverState = new ReceiverFlags();
	public String operator = null;
	public String operatorName = null;
	public String packageName = null;
	public String versionName = null;
	public String said = null;
	public String locale = null;
	public String userAgent = null;
	/**
	 * Where the library sends its ad, policy and event requests; when empty, the servers that the
	 * downloaders and event senders name are used.
	 */
	public String adServerUrl = null;
	public String policyServerUrl = null;
	public String eventServerUrl = null;
	private String advertisingId = null;
	/**
	 * Stays 0 unless readTerms parses a stored value or setTermsFlag is called.
	 */
	private int termsFlag = 0;
	private String mraidScript = null;
	private String tadScript = null;
	private String requestToken = null;

	/**
	 * Each step runs once, in this order. A step that fails quietly leaves its fields at their
	 * defaults, such as null strings or flags not found.
	 */
	private DeviceInfo(Context context) {
		this.context = context;

		this.checkPermissions();
		this.checkActivities();
		this.checkReceivers();
		this.readPhoneInfo();
		this.syncSaid();
		this.loadScripts();
		this.readTerms();
	}

	private void checkPermissions() {
		// Any result other than PERMISSION_GRANTED clears the flag. The flags default to true, so
		// only a failed check turns them off.
		if (context
				.checkCallingOrSelfPermission("android.permission.INTERNET") != PackageManager.PERMISSION_GRANTED) {
			Logger.logDebug("android.permission.INTERNET permission "
					+ "must be added in AndroidManifest.xml");
			permissions.internetPermission = false;
		}
		if (context
				.checkCallingOrSelfPermission("android.permission.ACCESS_NETWORK_STATE") != PackageManager.PERMISSION_GRANTED) {
			Logger.logDebug("android.permission.ACCESS_NETWORK_STATE "
					+ "permission is NOT defined in AndroidManifest.xml");
			permissions.networkStatePermission = false;
		}
	}

	/**
	 * Compares the class name of each activity declared for this package with one exact name. If
	 * none matches, or the lookup fails, activityFound stays false and validateLoadAd later
	 * throws.
	 */
	private void checkActivities() {
		try {
			ActivityInfo[] activities = context.getPackageManager()
					.getPackageInfo(context.getPackageName(),
							PackageManager.GET_ACTIVITIES).activities;
			if (activities != null) {
				for (ActivityInfo activity : activities) {
					if (activity.name.equals("com.skplanet.tad.AdActivity"))
						activityState.activityFound = true;
				}
			}
		} catch (NameNotFoundException e) {
			// Shouldn't happen
			e.printStackTrace();
		}
	}

	/**
	 * Works the same way as checkActivities, but over the declared broadcast receivers, and sets
	 * receiverFound.
	 */
	private void checkReceivers() {
		try {
			ActivityInfo[] receivers = context
					.getPackageManager()
					.getPackageInfo(context.getPackageName(),
							PackageManager.GET_RECEIVERS).receivers;
			if (receivers != null) {
				for (ActivityInfo receiver : receivers) {
					if (receiver.name.equals("com.skplanet.tad.SyrupAdReceiver"))
						receiverState.receiverFound = true;
				}
			}
		} catch (NameNotFoundException e) {
			// Shouldn't happen
			e.printStackTrace();
		}
	}

	private void readPhoneInfo() {
		TelephonyManager telManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		// Without a telephony service, operator and operatorName stay null.
		if (telManager != null) {
			operator = telManager.getNetworkOperator();
			operatorName = telManager.getNetworkOperatorName();
		}

		packageName = context.getPackageName();
		try {
			versionName = context.getPackageManager().getPackageInfo(
					packageName, 0).versionName;
		} catch (NameNotFoundException e) {
			versionName = "";
		}

		Logger.logDebug("SdkContext.readPhoneInfomation, package name : "
				+ packageName + ", version : " + versionName);

		locale = context.getResources().getConfiguration().locale.toString();

		// From API 17 the default user agent can be read without a view. Older versions build a
		// throwaway WebView, read its setting and destroy it at once.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			userAgent = WebSettings.getDefaultUserAgent(context);
		} else {
			WebView w = new WebView(context);
			userAgent = w.getSettings().getUserAgentString();
			w.destroy();
		}
	}

	/**
	 * Every start compares the said kept in preferences, the one on external storage and a newly
	 * generated one, and keeps the bundle that getOldestSaidBundle picks.
	 */
	private void syncSaid() {
		SaidBundle fromPreference = SdkUtils.getSaidBundleFromPreference(context);
		SaidBundle fromStorage = SdkUtils.getSaidBundleFromStorage(context);
		SaidBundle generated = SdkUtils.getSaidBundleNew();

		Logger.logSaidBundle("[SYNC] SAID ls : ", fromPreference);
		Logger.logSaidBundle("[SYNC] SAID es : ", fromStorage);
		Logger.logSaidBundle("[SYNC] SAID nw : ", generated);

		List<SaidBundle> list = new ArrayList<SaidBundle>();
		list.add(fromPreference);
		list.add(fromStorage);
		list.add(generated);

		SaidBundle oldest = SdkUtils.getOldestSaidBundle(list);
		Logger.logSaidBundle("[SYNC] SAID oldest : ", oldest);
		said = oldest.said;

		// Each store is compared by timestamp only, and only the store that differs is rewritten.
		// For example, if the oldest bundle is the one read from storage, only the preference copy
		// is rewritten and broadcast.
		if (fromPreference.timestamp != oldest.timestamp) {
			SdkUtils.writeSaidAndTimestampToPreference(context, oldest);
			SdkUtils.sendBroadcastSaid(context, oldest);
		}

		if (fromStorage.timestamp != oldest.timestamp) {
			SaidStorage.writeSaid(context, oldest);
		}
	}

	/**
	 * Returns null if the asset cannot be opened or read. The text is decoded with the platform's
	 * default charset, since no charset is given.
	 */
	private String readAsset(String filename) {
		InputStream in;
		try {
			in = context.getAssets().open(filename);
		} catch (IOException e) {
			return null;
		}

		// Copies the stream in chunks of up to 1024 chars until read returns -1.
		char[] buf = new char[1024];
		int read;
		InputStreamReader reader;
		StringWriter writer = new StringWriter();
		try {
			reader = new InputStreamReader(new BufferedInputStream(in));
			while ((read = reader.read(buf)) != -1) {
				writer.write(buf, 0, read);
			}
			reader.close();
		} catch (IOException e) {
			return null;
		}

		return writer.toString();
	}

	/**
	 * Either script may be null if its asset is absent, and the getters then return null.
	 */
	private void loadScripts() {
		mraidScript = readAsset("tad_mraid.js");
		tadScript = readAsset("tad.js");
	}

	/**
	 * Takes the terms flag that AdAgreement.write stored, also in an earlier process.
	 */
	private void readTerms() {
		// With no record, or a flag that is not a decimal integer, termsFlag keeps its current
		// value, 0 at construction.
		TermsRecord record = TermsManager.getInstance(context).getTermsRecord();
		if (record != null) {
			try {
				termsFlag = Integer.parseInt(record.getTermsFlag());
			} catch (NumberFormatException e) {
				Logger.logDebug("DeviceInfo.readTerms, NumberFormatException");
			}
		}
	}

	/**
	 * Synchronized so that concurrent first calls build only one instance; later calls ignore
	 * their context argument.
	 */
	synchronized public static DeviceInfo getInstance(Context context) {
		if (instance == null) {
			instance = new DeviceInfo(context);
		}
		return instance;
	}

	public String getMraidScript() {
		return mraidScript;
	}

	public String getTadScript() {
		return tadScript;
	}

	private boolean isActivityMissing() {
		return (activityState == null) ? true : (!activityState.activityFound);
	}

	private boolean isReceiverMissing() {
		return !receiverState.receiverFound;
	}

	/**
	 * Detects the advertising-id client only by loading its class by name; any failure to load it
	 * counts as missing.
	 */
	private boolean isPlayServiceMissing() {
		try {
			Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
		} catch (Exception e) {
			return true;
		}
		return false;
	}

	/**
	 * An id passes only if it starts with "AX" and has at most 9 characters. So "AX" and
	 * "AX1234567" pass, while "AX12345678" (10 characters) fails.
	 */
	private boolean isInvalidClientId(String clientId) {
		if (clientId == null)
			return true;

		if (!clientId.startsWith("AX") || clientId.length() <= 0
				|| clientId.length() > 9) {
			return true;
		}
		return false;
	}

	/**
	 * Looks, by reflection, for a declared field named ret_code on AdResponse. If a build step
	 * renamed or removed that field, or reflection fails, the check reports true.
	 */
	@SuppressWarnings("rawtypes")
	private boolean isProguardBroken() {
		try {
			Class clazz = AdResponse.class;
			Field[] fields = clazz.getDeclaredFields();

			boolean isWhiteListed = false;
			for (Field field : fields) {
				if (field.getName().equals("ret_code")) {
					isWhiteListed = true;
					break;
				}
			}

			if (!isWhiteListed)
				return true;
			else
				return false;
		} catch (Exception e) {
			return true;
		}
	}

	/**
	 * Runs its checks in a fixed order, and the first that fails throws a plain Exception with a
	 * short message, so later checks never run. The checks are: destroyed instance, bad slot,
	 * client id, API level below 9, receiver, activity, then the AdResponse field.
	 */
	public void validateLoadAd(String tag, boolean instanceDestroyed, boolean invalidSlot, String clientId) throws Exception {
		Logger.logInfo("check ad instance ...");
		if (instanceDestroyed) {
			String message = tag + ".loadAd(), The instance is already destroyed.";
			Logger.logDebug(message);
			throw new Exception("The instance is already destroyed.");
		}

		Logger.logInfo("check slot number ...");
		if (invalidSlot) {
			String message = tag + ".loadAd(), The slot no is invalid.";
			Logger.logDebug(message);
			throw new Exception("The slot no is invalid.");
		}

		Logger.logInfo("check client id ...");
		if (isInvalidClientId(clientId)) {
			String message = tag + "loadAd(), The client id is invalid.";
			Logger.logDebug(message);
			throw new Exception("The client id is invalid.");
		}

		Logger.logInfo("check os version ...");
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
			String message = tag + "loadAd(), "
					+ "OS Version is lower than Gingerbread.";
			Logger.logDebug(message);
			throw new Exception("OS Version is lower than Gingerbread.");
		}

		Logger.logInfo("check essential receiver ...");
		if (isReceiverMissing()) {
			String message = tag
					+ "loadAd(), "
					+ "The required receiver is not defined in AndroidManifest.xml.";
			Logger.logDebug(message);
			throw new Exception(
					"The required receiver is not defined in AndroidManifest.xml.");
		}

		Logger.logInfo("check essential activities ...");
		if (isActivityMissing()) {
			String message = tag
					+ "loadAd(), "
					+ "The required activity is not defined in AndroidManifest.xml.";
			Logger.logDebug(message);
			throw new Exception(
					"The required activity is not defined in AndroidManifest.xml.");
		}

		Logger.logInfo("check proguard ...");
		if (isProguardBroken()) {
			String message = tag + "loadAd(), The proguard setting is invalid.";
			Logger.logDebug(message);
			throw new Exception("The proguard setting is invalid.");
		}

		Logger.logInfo("check google play service library ...");
		// A missing play service library is only logged and does not stop the load.
		if (isPlayServiceMissing()) {
			String message = tag + "loadAd(), "
					+ "The google play service library is not found.";
			Logger.logDebug(message);
		}
	}

	// 1 = wifi, 2 = mobile, 0 = unknown or not permitted
	public int getNetworkType() {
		DeviceInfo deviceInfo = DeviceInfo.getInstance(context);
		// Without ACCESS_NETWORK_STATE the method returns 0 at once, without asking the
		// ConnectivityManager.
		if (deviceInfo.permissions.networkStatePermission) {
			ConnectivityManager connManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connManager != null) {
				NetworkInfo activeInfo = connManager.getActiveNetworkInfo();
				if (activeInfo != null) {
					// The five mobile subtypes all map to 2. Any other type, such as
					// TYPE_ETHERNET, falls through to 0, as does having no active network.
					switch (activeInfo.getType()) {
					case ConnectivityManager.TYPE_MOBILE:
					case ConnectivityManager.TYPE_MOBILE_MMS:
					case ConnectivityManager.TYPE_MOBILE_SUPL:
					case ConnectivityManager.TYPE_MOBILE_DUN:
					case ConnectivityManager.TYPE_MOBILE_HIPRI:
						return 2;
					case ConnectivityManager.TYPE_WIFI:
						return 1;
					default:
						break;
					}
				}
			}
		}
		return 0;
	}

	public String getAdvertisingId() {
		return advertisingId;
	}

	public void setAdvertisingId(String advertisingId) {
		this.advertisingId = advertisingId;
	}

	public int getTermsAgreement() {
		return termsFlag;
	}

	/**
	 * Changes only the value in memory; save must be called for it to survive the process.
	 */
	public void setTermsFlag(int termsFlag) {
		this.termsFlag = termsFlag;
	}

	/**
	 * Stores the terms flag, where AdAgreement.read finds it, also in later processes.
	 */
	public void save() {
		// Stores the flag as a decimal string, the form readTerms parses back with
		// Integer.parseInt.
		TermsManager.getInstance(context).setTermsRecord(new TermsRecord(String.valueOf(termsFlag)));
	}

	public String getRequestToken() {
		return requestToken;
	}

	public void setRequestToken(String requestToken) {
		this.requestToken = requestToken;
	}

	public static class PermissionFlags {
		public boolean internetPermission = true;
		public boolean networkStatePermission = true;
	}

	public static class ActivityFlags {
		public boolean activityFound = false;
	}

	public static class ReceiverFlags {
		public boolean receiverFound = false;
	}
}
