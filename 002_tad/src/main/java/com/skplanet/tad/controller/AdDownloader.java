/*
 * Fetches an ad policy and an ad from remote servers on a background task and turns the JSON
 * replies into snapshot and response objects. refreshPolicy runs only when PolicyManager says a
 * download is due: it posts a small policy request, parses the reply into a PolicySnapshot, and
 * stores it only if shouldSave accepts its revision. requestAd is gated by
 * PolicyManager.canAdRequest; it builds a request body from device info, screen metrics and
 * optional targeting, posts it, and maps the reply onto AdResponse fields by reflection. An ad
 * reply that names a policy revision shouldSave accepts clears the stored policy and its
 * timestamp. Subclasses call refreshPolicy before requestAd, and network or parse failures reach
 * them as the original exceptions, rethrown through sneakyThrow.
 */
package com.skplanet.tad.controller;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.skplanet.tad.AdRequest;
import com.skplanet.tad.common.DebugLog;
import com.skplanet.tad.common.DeviceInfo;
import com.skplanet.tad.common.GooglePlayAdvertisingIdClient;
import com.skplanet.tad.common.SendPackageInfo;
import com.skplanet.tad.protocol.AdResponse;
import com.skplanet.tad.protocol.AdResponseNative;
import com.skplanet.tad.protocol.AdResponseRich;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class AdDownloader extends AsyncTask<Void, Void, AdResponse> {

	/* Required parameters */
	protected final Context context;
	protected final AdCallback listener;
	protected final String clientId;
	/**
	 * Kept as the decimal text of slot_no, e.g. 3 becomes "3", because it is sent as a JSON string
	 * and checked with TextUtils.isEmpty.
	 */
	protected final String slotNo;
	
	/* Optional parameters */
	protected final AdRequest adRequest;
	protected final boolean testMode;

	/**
	 * Not used in this class; subclasses hand it to SendPackageInfo after reporting a result.
	 */
	protected final boolean packageSend;
	
	/* Native Ad Mode */
	protected String nativeAdEnabled;
	/**
	 * Both stay null with the first constructor, so makeAdRequestMsg leaves out the m_nativead_*
	 * keys; the second constructor always sets them, e.g. adTypes 2 becomes "2".
	 */
	protected String nativeAdLayout;

	public AdDownloader(Context context, AdCallback listener, String clientId, int slot_no, AdRequest adRequest, boolean testMode, boolean packageSend) {
		this.context = context;
		this.listener = listener;
		this.clientId = clientId;
		this.slotNo = "" + slot_no;

		// Optional params
		this.adRequest = adRequest;
		this.testMode = testMode;
		
		this.packageSend = packageSend;
		
	}
	
	public AdDownloader(Context context, AdCallback listener, String clientId, int slot_no, int adTypes, int layoutStyle, AdRequest adRequest, boolean testMode, boolean packageSend) {
		this.context = context;
		this.listener = listener;
		this.clientId = clientId;
		this.slotNo = "" + slot_no;

		// Optional params
		this.adRequest = adRequest;
		this.testMode = testMode;
		
		/* Native Ad Mode */
		this.nativeAdEnabled = "" + adTypes;
		this.nativeAdLayout = "" + layoutStyle;
		
		this.packageSend = packageSend;
		
	}
	
	/**
	 * The timestamp is updated before the network call, so it is recorded even when downloadPolicy
	 * throws; that exception is not caught here and reaches the caller.
	 */
	protected void refreshPolicy(Context context, String clientId, boolean isTestMode) {
		if (PolicyManager.shouldDownload(context, clientId, isTestMode)) {
			PolicyManager.updateTimestamp(context, clientId, isTestMode);
			PolicySnapshot snapshot = downloadPolicy();
			if (snapshot != null) {
				if (PolicyManager.shouldSave(context, clientId, snapshot.revision, isTestMode)) {
					// The old entry is deleted before the new snapshot is saved, so the new
					// snapshot replaces it rather than being merged into it.
					PolicyManager.delete(context, clientId, isTestMode);
					PolicyManager.save(context, clientId, snapshot, isTestMode);
				} else {
					DebugLog.logPolicyDebug("Downloader, need not save policy. old revision : "
							+ PolicyManager.getRevision(context, clientId, isTestMode)
							+ ", new revision : " + snapshot.revision);
				}
			} else {
				DebugLog.logPolicyDebug("Downloader, policy snapshot is null.");
			}
		} else {
			DebugLog.logPolicyDebug("Downloader, need not download policy.");
		}
	}

	/**
	 * When the policy refuses the request, no network call is made and an AdResponse built from
	 * the string "999999" is returned; subclasses route that value through their ret_code
	 * handling.
	 */
	protected AdResponse requestAd(Context context, String clientId, boolean isTestMode) {
		if (PolicyManager.canAdRequest(context, clientId, isTestMode)) {
			// The request is recorded with PolicyManager before fetching, so it counts even if the
			// fetch then fails.
			PolicyManager.req(context, clientId, isTestMode);
			return fetchAdResponse(clientId, isTestMode);
		} else {
			return new AdResponse(String.valueOf(999999));
		}
	}

	private AdResponse fetchAdResponse(String clientId, boolean isTestMode) {

		HttpManager httpManager;
		try {
			String requestBody = makeAdRequestMsg();
			String serverUrl = PolicyManager.getItem(clientId, isTestMode).snapshot.requestUrl;
			
			// A stored URL that is empty or lacks "http" is replaced by the built-in endpoint for
			// the current mode; for example "ads/req" has no "http" and is replaced. An empty
			// request_url in the policy reply leads here.
			if (serverUrl.equals("") || !(serverUrl.contains("http")) ) {
				if (isTestMode) {
					serverUrl = "https://dev-ads.adnetwork.example/inapp/ad_request";
				} else {
					serverUrl = "https://ads.adnetwork.example/inapp/ad_request";
				}
			}

			httpManager = new HttpManager(serverUrl, DeviceInfo.getInstance(context).userAgent);
			int responseCode = httpManager.send(requestBody);

			if (responseCode == HttpURLConnection.HTTP_OK) {
				String responseStr = httpManager.readResponse();
				// Top-level reply keys are copied onto AdResponse fields of the same name; keys
				// the reply lacks leave their fields at default values.
				AdResponse result = (AdResponse) fromJson(new JSONObject(responseStr), AdResponse.class);

				// A non-numeric m_policy makes parseInt throw NumberFormatException, which
				// propagates out of this method.
				if (!TextUtils.isEmpty(result.m_policy)) {

					/**
					 * compare policy fields from ad-response to current policy (revision -> policy)
					 */
					int responsePolicy = Integer.parseInt(result.m_policy);

					// Nothing is downloaded here. Only the stored policy and its timestamp are
					// cleared, and the ad result is still returned.
					if (PolicyManager.shouldSave(context, this.clientId, responsePolicy, isTestMode)) {
						PolicyManager.delete(context, this.clientId, isTestMode);
						PolicyManager.resetTimestamp(context, this.clientId, isTestMode);
						DebugLog.logPolicyWarning("Downloader, need save policy. old revision : "
								+ PolicyManager.getRevision(context, this.clientId, isTestMode)
								+ ", new revision : " + result.m_policy);
					} else {
						DebugLog.logPolicyWarning("Downloader, need not save policy. old revision : "
								+ PolicyManager.getRevision(context, this.clientId, isTestMode)
								+ ", new revision : " + result.m_policy);
					}
				}
				
				return result;
			} else {
				throw new Exception("DisplayAdDownloader error > network error : " + responseCode);
			}
		} catch (Throwable t) {
			// Every failure, checked or not, leaves the method as the original throwable, without
			// wrapping. Callers see the original type, such as IOException or JSONException.
			throw AdDownloader.<RuntimeException>sneakyThrow(t);
		}

	}

	/**
	 * Uses reflection to fill a new instance of resultModel, which needs a no-argument
	 * constructor. For each declared field, it compares the field type's toString with five known
	 * forms and reads the JSON key equal to the field name. A failure on one field, such as a
	 * missing key or a bad number, is logged and that field is skipped. Fields of any other type
	 * are left untouched.
	 */
	private Object fromJson(JSONObject json, @SuppressWarnings("rawtypes") Class resultModel) {
		try {
			String strInt = int.class.getCanonicalName();
			String strStr = String.class.getCanonicalName();
			String strMap = AdResponseRich.class.getCanonicalName();
			String strNative = AdResponseNative.class.getCanonicalName();

			// primitive types print without the "class " prefix
			String typeInt = strInt;
			String typeStr = "class " + strStr;
			String typeArr = "class [Ljava.lang.String;";
			String typeMap = "class " + strMap;
			String typeNative = "class " + strNative;
			
			Field[] fields = resultModel.getDeclaredFields();
			Object instance = resultModel.newInstance();
				
			String fieldName;
			String fieldType;
				
			for (Field field : fields) {
				fieldName = field.getName();
				fieldType = field.getType().toString();
					
				try {
					if (fieldType.equals(typeInt)) {
						// The value is read as text and parsed. For example "42" becomes 42, while
						// "4a" fails and the field keeps 0.
						field.set(instance, Integer.parseInt(json.getString(fieldName).toLowerCase(Locale.US)));
					} else if (fieldType.equals(typeStr)) {
						field.set(instance, json.getString(fieldName));
					} else if(fieldType.equals(typeArr)) {
						JSONArray jsonArray = json.getJSONArray(fieldName);
						String[] strArray = new String[jsonArray.length()];
						for (int i = 0; i < jsonArray.length(); i++) {
							strArray[i] = jsonArray.getString(i);
						}
						field.set(instance, strArray);
					} else if(fieldType.equals(typeMap)) {
						// Nested objects are read as text, parsed again, and filled by a recursive
						// call with the same per-field rules.
						String objectStr = json.getString(fieldName);
						field.set(instance, fromJson(new JSONObject(objectStr), AdResponseRich.class));
					} else if (fieldType.equals(typeNative)) {
						String objectStr = json.getString(fieldName);
						field.set(instance, fromJson(new JSONObject(objectStr), AdResponseNative.class));
					}
				} catch (Exception e) {
					DebugLog.logException("Downloader.getFromJSON()" ,e);
				}
			}
				
			return instance;
		} catch (Throwable t) {
			throw AdDownloader.<RuntimeException>sneakyThrow(t);
		}
	}

	private String makeAdRequestMsg() throws JSONException {
		
		if (context == null) {
			DebugLog.logDebug("Downloader.makeAdRequestMsg(), context is null");
			// Without a context there is no device info to read, so the caller gets an exception
			// instead of a partial body.
			throw new NullPointerException();
		}

		String packageNm = DeviceInfo.getInstance(context).packageName;
		String packageVer = DeviceInfo.getInstance(context).packageVersion;
		String androidId = DeviceInfo.getInstance(context).uid;
		String netOperator = DeviceInfo.getInstance(context).networkOperator;
		String netType = "" + DeviceInfo.getInstance(context).getNetworkType();
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		int screenHeight = metrics.heightPixels;
		int screenWidth = metrics.widthPixels;
		float screenDensity = metrics.density;
		// Width, height and density joined with "x", e.g. 1080, 1920 and 3.0 give "1080x1920x3.0".
		String resolution = screenWidth + "x" + screenHeight + "x" + screenDensity;

		String locale = DeviceInfo.getInstance(context).locale;

		String gender = null;
		String birthday = null;
		String keywords = null;
		int age = -1;

		if (adRequest != null) {
			if (adRequest.getGender() != null) {
				// Any non-null gender starts as "0". Only MALE becomes "1" and only FEMALE becomes
				// "2".
				gender = "0";
				if (adRequest.getGender().equals(AdRequest.Gender.MALE)) {
					gender = "1";
				} else if (adRequest.getGender().equals(AdRequest.Gender.FEMALE)) {
					gender = "2";
				}
			}
			
			if (adRequest.getBirthday() != null) {
				// A fixed pattern and locale keep the text in year-month-day digits whatever the
				// device locale is.
				SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.KOREA);
				birthday = formatter.format(adRequest.getBirthday());
			}

			if (adRequest.getKeywords() != null) {
				// Keywords are joined with commas and no spaces, e.g. a, b, c gives "a,b,c". An
				// empty collection gives "", and the key is then omitted.
				StringBuilder sb = new StringBuilder();
				Iterator<String> i = adRequest.getKeywords().iterator();
				while (i.hasNext()) {
					sb.append(i.next());
					if (i.hasNext()) {
						sb.append(",");
					}
				}
				keywords = sb.toString();
			}

			// Age is sent only when positive; otherwise it stays -1 and u_age is left out.
			if (adRequest.getAge() > 0) {
				age = adRequest.getAge();
			}
		}

		String gadid = DeviceInfo.getInstance(context).getAdvertisingId();
		// Requet UDID 용 코드
		if (gadid == null) {
			// getGoogleAdvertisingId never returns null, only an id or "". The value is written
			// back through setAdvertisingId below.
			gadid = getGoogleAdvertisingId();
		}
		DeviceInfo.getInstance(context).setAdvertisingId(gadid);

		// Making JSON format
		JSONObject jo = new JSONObject();
		jo.put("m_client_id", clientId);
		jo.put("m_slot", slotNo);
		jo.put("m_sdk_ver", "3.16.5");
		jo.put("m_package_name", packageNm);
		jo.put("m_package_ver", packageVer);
		jo.put("d_uid", androidId);
		jo.put("d_model", Build.MODEL);
		jo.put("d_vendor", Build.MANUFACTURER);
		jo.put("d_os_name", "1");
		jo.put("d_os_ver", Build.VERSION.RELEASE);
		jo.put("d_resolution", resolution);
		jo.put("d_network", netType);
		jo.put("d_locale", locale);
		jo.put("u_network_operator", netOperator);
		jo.put("k_pilot", "N");
		jo.put("d_gadid", gadid);

		// Optional targeting keys are added only when they have a value, so the server never
		// receives empty strings for them.
		if (!TextUtils.isEmpty(gender)) {
			jo.put("u_gender", gender);
		}

		if (!TextUtils.isEmpty(birthday)) {
			jo.put("u_birthday", birthday);
		}

		if (!TextUtils.isEmpty(keywords)) {
			jo.put("u_keywords", keywords);
		}

		if (age > 0) {
			jo.put("u_age", "" + age);
		}
		
		if(!TextUtils.isEmpty(this.nativeAdEnabled)) {
			jo.put("m_nativead_enabled", this.nativeAdEnabled);
		} 
		if(!TextUtils.isEmpty(this.nativeAdLayout)) {
			jo.put("m_nativead_layout", this.nativeAdLayout);
		} 
		
		return jo.toString();
	}
	
	/**
	 * The policy request carries only client, slot, SDK version and device uid.
	 */
	private String makePolicyRequestMsg() throws JSONException {
		if (context == null) {
			DebugLog.logDebug("Downloader.makePolicyRequestMsg(), context is null");
		}

		String androidId = DeviceInfo.getInstance(context).uid;

		// JSON Format
		JSONObject jo = new JSONObject();
		jo.put("m_client_id", clientId);
		jo.put("m_slot", slotNo);
		jo.put("m_sdk_ver", "3.16.5");
		jo.put("d_uid", androidId);

		return jo.toString();
	}
	
	/**
	 * Calls the Play services advertising id client through reflection, so no compile-time
	 * dependency is needed. With ad tracking limited it returns "", but it still stores the raw id
	 * and the tag "y" in SendPackageInfo. Any failure, including a missing class or a null limit
	 * flag, falls back to the bundled client, and "" is returned if both fail. It runs on the
	 * task's background thread.
	 */
	private String getGoogleAdvertisingId() {
		DebugLog.logDebug("Downloader.getGoogleAdvertisingId() called..");

		String gadid = null;

		// Check responding available google service
		try {
			// Intialize Google Advertising Id Library -> AdvertisingIdClient
			Class<?> advertisingIdClientClass = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");

			Class<?> advertisingIdInfoClass = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient$Info");
			Method getAdvertisingIdInfoMethod = advertisingIdClientClass.getDeclaredMethod("getAdvertisingIdInfo", Context.class);
			// getAdvertisingIdInfo is static, so it is invoked with a null receiver.
			Object advertisingIdInfo = getAdvertisingIdInfoMethod.invoke(null, context);

			// isLimitAdTrackingEnabled()
			Method isLimitAdTrackingEnabledMethod = advertisingIdInfoClass.getDeclaredMethod("isLimitAdTrackingEnabled");
			Boolean isLimitAdTracking = (Boolean) isLimitAdTrackingEnabledMethod.invoke(advertisingIdInfo);

			// getId()
			Method getIdMethod = advertisingIdInfoClass.getDeclaredMethod("getId");
			String id = (String) getIdMethod.invoke(advertisingIdInfo);

			// Unboxing a null flag would throw here, and the catch below would then try the
			// fallback.
			if (!isLimitAdTracking) {
				gadid = id;
			}
			
			SendPackageInfo.advertisingId = id;
			SendPackageInfo.gaidTag = isLimitAdTracking ? "y" : "n";
			
		} catch (Throwable t) {
			DebugLog.logException("Downloader.getGoogleAdvertisingId()" ,t);
			DebugLog.logInfo("google play services library is required.");
			// Fall back to the bundled GooglePlayAdvertisingIdClient
			try {
				Class<?> advertisingIdClientClass = Class.forName("com.skplanet.tad.common.GooglePlayAdvertisingIdClient");
				Method getAdvertisingIdInfoMethod = advertisingIdClientClass.getDeclaredMethod("getAdvertisingIdInfo", Context.class);
				GooglePlayAdvertisingIdClient.AdvertisingIdInfo advertisingIdInfo = (GooglePlayAdvertisingIdClient.AdvertisingIdInfo) getAdvertisingIdInfoMethod.invoke(null, context);
				
				if (advertisingIdInfo != null){
	                
	                if (!advertisingIdInfo.isLimitAdTrackingEnabled()) {
	                	gadid = advertisingIdInfo.getAdvertisingId();
	                }
	                
	                SendPackageInfo.advertisingId = advertisingIdInfo.getAdvertisingId();
	                SendPackageInfo.gaidTag = advertisingIdInfo.isLimitAdTrackingEnabled() ? "y" : "n";
				}
			} catch (Exception e ) {
				e.printStackTrace();
			}
		}

		return gadid == null ? "" : gadid;
	}
	
	private PolicySnapshot downloadPolicy() {

		HttpManager httpManager;
		try {
			DebugLog.logPolicyDebug("Downloader.downloadPolicy() is called.");

			String requestBody = makePolicyRequestMsg();
			String serverUrl;
			// The endpoint depends only on the testMode field; the policy itself cannot redirect
			// this request.
			if (testMode) {
				serverUrl = "https://dev-policy.adnetwork.example/polmngr/getpolicy.json";
			} else {
				serverUrl = "https://policy.adnetwork.example/polmngr/getpolicy.json";
			}

			httpManager = new HttpManager(serverUrl, DeviceInfo.getInstance(context).userAgent);
			
			DebugLog.logPolicyWarning(requestBody);
			
			int responseCode = httpManager.send(requestBody);

			if (responseCode == HttpURLConnection.HTTP_OK) {
				return onPolicyResponse(httpManager.readResponse(), testMode);
			} else {
				throw new Exception("Downloader error > network error : " + responseCode);
			}
		} catch (Throwable t) {
			throw AdDownloader.<RuntimeException>sneakyThrow(t);
		}
	}
	
	/**
	 * These helpers return sentinels instead of throwing: -1 for ints, "" for strings, and null
	 * for arrays and objects. Callers test for those sentinels.
	 */
	private int optInt(JSONObject jo, String key) {
		int ret = -1;
		try {
			ret = jo.getInt(key);
		} catch (JSONException e) {
		}
		return ret;
	}

	private String optString(JSONObject jo, String key) {
		String ret = "";
		try {
			ret = jo.getString(key);
		} catch (JSONException e) {
		}
		return ret;
	}
	
	private JSONArray optJSONArray(JSONObject json, String name) {
		JSONArray array = null;
		try {
			array = json.getJSONArray(name);
		} catch (JSONException e) {
		}
		return array;
	}

	/**
	 * Any element is turned into text with toString, e.g. the number 5 becomes "5". An unreadable
	 * index gives "".
	 */
	private String getStringAt(JSONArray arr, int i) {
		String ret = "";
		try {
			ret = arr.get(i).toString();
		} catch (JSONException e) {
		}
		return ret;
	}
	
	private JSONObject optJSONObject(JSONObject jo, String key) {
		JSONObject ret = null;
		try {
			ret = jo.getJSONObject(key);
		} catch (JSONException e) {
		}
		return ret;
	}
	
	/**
	 * Returns null for non-JSON text, for a ret_code other than "0" or "200" (including a missing
	 * one, read as ""), for a missing policy object, or for a missing revision or interval.
	 */
	private PolicySnapshot onPolicyResponse(String message, boolean isTestMode) {
		DebugLog.logPolicyWarning("onPolicyResponse : " + message);

		JSONObject jo;
		try {
			jo = new JSONObject(message);
		} catch (JSONException e) {
			DebugLog.logPolicyDebug("Downloader.onPolicyResponse(), message is not proper json string.");
			return null;
		}

		String retCode = optString(jo, "ret_code");
		if (retCode.equals(String.valueOf(0))) {
			DebugLog.logPolicyDebug("Downloader.onPolicyResponse(), ret_code is no policy.");
			// With ret_code "0", an existing stored policy (revision of at least 0) is deleted,
			// but parsing still goes on, so a policy object in the same reply can still produce a
			// snapshot.
			if (PolicyManager.getRevision(context, clientId, isTestMode) >= 0) {
				DebugLog.logPolicyDebug("Downloader.onPolicyResponse(), policy delete.");
				PolicyManager.delete(context, clientId, isTestMode);
			}
		} else if (!retCode.equals(String.valueOf(200))) {
			DebugLog.logPolicyDebug("Downloader.onPolicyResponse(), ret_code is not 200.");
			return null;
		}

		JSONObject policy = optJSONObject(jo, "policy");
		if (policy == null) {
			DebugLog.logPolicyDebug("Downloader.onPolicyResponse(), policy is empty.");
			return null;
		}

		int revision = optInt(policy, "revision");
		int interval = optInt(policy, "interval");
		String requestUrl = optString(policy, "request_url");

		// request_url is not checked. An empty URL is allowed and makes fetchAdResponse use its
		// built-in endpoint.
		if (revision == -1 || interval == -1) {
			DebugLog.logPolicyDebug("Downloader.onPolicyResponse(), revision or interval or request url is empty.");
			return null;
		}

		PolicySnapshot snapshot = new PolicySnapshot();
		snapshot.revision = revision;
		snapshot.interval = interval;
		snapshot.requestUrl = requestUrl;
		
		DebugLog.logDebug("PolicySnapshot snapshot : " + snapshot.revision + " / " + snapshot.interval + " / " + snapshot.requestUrl);

		JSONObject options = optJSONObject(policy, "options");
		if (options == null) {
			DebugLog.logPolicyDebug("Downloader.onPolicyResponse(), options is empty.");
			// Options are optional, so a snapshot without them is still returned as valid.
			return snapshot;
		}

		JSONObject blacklist = optJSONObject(options, "blacklist");
		if (blacklist != null) {
			JSONArray array = optJSONArray(blacklist, "duid");
			if (array != null) {
				for (int i = 0; i < array.length(); i++) {
					snapshot.options.blacklist.duids.add(getStringAt(array, i));
				}
			}

			array = optJSONArray(blacklist, "media");
			if (array != null) {
				for (int i = 0; i < array.length(); i++) {
					snapshot.options.blacklist.media.add(getStringAt(array, i));
				}
			}
		}

		JSONObject reject = optJSONObject(options, "reject");
		if (reject != null) {

			// Each missing numeric option is stored as -1 and each missing text option as "".
			snapshot.options.reject.daily = optInt(reject, "daily");
			snapshot.options.reject.weight = optInt(reject, "weight");
			snapshot.options.reject.period = optInt(reject, "period");
			snapshot.options.reject.limit = optInt(reject, "limit");

			snapshot.options.reject.sdkFrom = optString(reject, "sdk_from");
			snapshot.options.reject.sdkTo = optString(reject, "sdk_to");

			JSONArray array = optJSONArray(reject, "sdk");
			if (array != null) {
				for (int i = 0; i < array.length(); i++) {
					snapshot.options.reject.sdks.add(getStringAt(array, i));
				}
			}
		}

		JSONObject frequencyReq = optJSONObject(options, "frequency_req");
		if (frequencyReq != null) {

			snapshot.options.frequencyReq.daily = optInt(frequencyReq, "daily");
			snapshot.options.frequencyReq.weight = optInt(frequencyReq, "weight");
			snapshot.options.frequencyReq.period = optInt(frequencyReq, "period");
			snapshot.options.frequencyReq.limit = optInt(frequencyReq, "limit");
		}

		JSONObject frequencyImp = optJSONObject(options, "frequency_imp");
		if (frequencyImp != null) {
			snapshot.options.frequencyImp.daily = optInt(frequencyImp, "daily");
			snapshot.options.frequencyImp.weight = optInt(frequencyImp, "weight");
			snapshot.options.frequencyImp.period = optInt(frequencyImp, "period");
			snapshot.options.frequencyImp.limit = optInt(frequencyImp, "limit");
		}

		return snapshot;

	}

	/* Rethrows any throwable unchanged without declaring it */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// T is inferred as RuntimeException at the call sites, so the compiler needs no throws
		// clause. The unchecked cast lets any throwable pass through unchanged. Because the method
		// returns RuntimeException, callers can write "throw sneakyThrow(t)" so the compiler
		// treats that branch as ending.
		throw (T) thrown;
	}

}
