/*
 * Base background task that fetches an ad over HTTP for a client id and slot while keeping a
 * per-client policy in step with the server. A subclass such as NativeAdDownloader runs it in two
 * steps in its background work. First, updatePolicy downloads and stores a policy snapshot when
 * PolicyManager says one is due. Then requestAd posts a JSON body built from DeviceInfo, screen
 * metrics and the optional AdRequest targeting, and maps the JSON reply onto AdResponse by
 * reflection. The ad reply carries a policy revision that can drop the stored policy, so the next
 * updatePolicy downloads it again. Network and parsing failures leave both steps as unchecked
 * exceptions, so the caller must catch them.
 */
package com.skplanet.tad.controller;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.skplanet.tad.AdRequest;
import com.skplanet.tad.common.DeviceInfo;
import com.skplanet.tad.common.GooglePlayAdvertisingIdClient;
import com.skplanet.tad.common.Logger;
import com.skplanet.tad.protocol.AdResponse;
import com.skplanet.tad.protocol.AdResponseNative;
import com.skplanet.tad.protocol.AdResponseRich;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses provide doInBackground and onPostExecute; the fields below are set once in a
 * constructor and only read afterwards.
 */
public abstract class AdDownloader extends AsyncTask<Void, Void, AdResponse> {
	protected final Context context;
	protected final DownloaderListener listener;
	protected final String clientId;
	protected final String slot;
	protected final AdRequest adRequest;
	protected final boolean useDevServer;
	/**
	 * These two stay null with the first constructor, which keeps the native-ad keys out of the
	 * request body.
	 */
	protected String nativeEnabled;
	protected String nativeLayout;

	public AdDownloader(Context context, DownloaderListener listener,
			String clientId, int slot, AdRequest adRequest, boolean useDevServer){
		super();

		this.context = context;
		this.listener = listener;
		this.clientId = clientId;
		// The slot is kept as a decimal string, e.g. slot 3 becomes "3", so it can go straight
		// into the JSON bodies.
		this.slot = "" + slot;
		this.adRequest = adRequest;
		this.useDevServer = useDevServer;
	}

	public AdDownloader(Context context, DownloaderListener listener,
			String clientId, int slot, int nativeEnabled, int nativeLayout, AdRequest adRequest, boolean useDevServer) {
		super();

		this.context = context;
		this.listener = listener;
		this.clientId = clientId;
		this.slot = "" + slot;
		this.adRequest = adRequest;
		this.useDevServer = useDevServer;
		// Stored as strings, e.g. 1 becomes "1", so with this constructor both values are never
		// empty and are always sent.
		this.nativeEnabled =  "" + nativeEnabled;
		this.nativeLayout = "" + nativeLayout;
	}

	/**
	 * Does blocking network I/O, so it belongs in the background step. Failures inside
	 * downloadPolicy are not caught here and reach the caller as unchecked exceptions.
	 */
	protected void updatePolicy(Context context, String clientId) {
		if(PolicyManager.shouldDownload(context, clientId)) {
			// The timestamp is updated before the download starts, so it is recorded even when the
			// download throws.
			PolicyManager.updateTimestamp(context, clientId);
			PolicySnapshot snapshot = downloadPolicy();
			// downloadPolicy() 는 null을 리턴할 수 있다
			if (snapshot != null) {
				// A snapshot replaces the stored one only when PolicyManager accepts its revision,
				// and the old one is deleted first so nothing from it remains.
				if(PolicyManager.shouldSave(context, clientId, snapshot.revision)){
					PolicyManager.delete(context, clientId);
					PolicyManager.save(context, clientId, snapshot);
				} else {
					Logger.info("Downloader, need not save policy. old revision : " + PolicyManager.getRevision(context, clientId) + ", new revision : " + snapshot.revision);
				}
			} else {
				Logger.info("Downloader, policy snapshot is null.");
			}
		} else {
			Logger.info("Downloader, need not download policy.");
		}
	}

	/**
	 * When PolicyManager allows a request, PolicyManager.req is called first and then the ad
	 * server is contacted. Otherwise no network call is made, and the result is an AdResponse
	 * constructed from "999999". Exceptions from sendAdRequest propagate unchecked.
	 */
	protected AdResponse requestAd(Context context, String clientId) {
		AdResponse adResponse = null;

		if(PolicyManager.canAdRequest(context, clientId)){
			PolicyManager.req(context, clientId);
			adResponse = sendAdRequest();
		} else{
			adResponse = new AdResponse("" + 999999);
		}

		return adResponse;
	}

	/**
	 * A blank revision skips all checks. A non-numeric one makes Integer.parseInt throw
	 * NumberFormatException to the caller. The else branch belongs to the inner if, so it runs
	 * only for a non-blank revision that PolicyManager declines.
	 */
	protected void savePolicyRevision(Context context, String clientId, String revision) {
		// when the revision sent with the ad response should be saved, the stored policy is dropped so it gets downloaded again
		if(!TextUtils.isEmpty(revision))
		if(PolicyManager.shouldSave(context, clientId, Integer.parseInt(revision))){
			PolicyManager.delete(context, clientId);
			PolicyManager.resetTimestamp(context, clientId);
			Logger.verbose("Downloader, need save policy. old revision : " + PolicyManager.getRevision(context, clientId) + ", new revision : " + revision);
		} else {
			Logger.verbose("Downloader, need not save policy. old revision : " + PolicyManager.getRevision(context, clientId) + ", new revision : " + revision);
		}
	}

	/**
	 * A server URL stored in DeviceInfo overrides both built-in endpoints. Only when it is empty
	 * does useDevServer choose between the development and production endpoint.
	 */
	private String getAdRequestUrl() {
		String adServerUrl = null;

		if(!TextUtils.isEmpty(DeviceInfo.getInstance(context).adServerUrl)) {
			adServerUrl= DeviceInfo.getInstance(context).adServerUrl;
		} else{
			if(useDevServer){
				adServerUrl = "https://ad-dev.adplatform.example:15000/inapp/ad_request";
			} else {
				adServerUrl = "https://ad.adplatform.example:15000/inapp/ad_request";
			}
		}

		return adServerUrl;
	}

	/**
	 * Same selection as getAdRequestUrl, but using DeviceInfo's policy server URL.
	 */
	private String getPolicyUrl() {
		String policyServerUrl = null;

		if(!TextUtils.isEmpty(DeviceInfo.getInstance(context).policyServerUrl)) {
			policyServerUrl = DeviceInfo.getInstance(context).policyServerUrl;
		} else{
			if(useDevServer){
				policyServerUrl = "https://dcd-dev.adplatform.example/polmngr/getpolicy.json";
			} else {
				policyServerUrl = "https://gw.adplatform.example:14000/polmngr/getpolicy.json";
			}
		}

		return policyServerUrl;
	}

	/**
	 * Any status other than 200 becomes an exception, so the body is read only after a 200. Every
	 * throwable, checked or not, is rethrown unchecked through rethrowUnchecked.
	 */
	private AdResponse sendAdRequest() {
		try{
			String jsonString = buildAdRequestBody();
			String adRequestUrl = getAdRequestUrl();
			HttpManager httpClient = new HttpManager(adRequestUrl);

			int responseCode = httpClient.send(jsonString);

			if(responseCode != 200){
				throw new Exception("DisplayAdDownloader error > network error : " + responseCode);
			}

			jsonString = httpClient.read();

			return parseAdResponse(jsonString);
		} catch (Throwable t) {
			throw rethrowUnchecked(t);
		}
	}

	/**
	 * A malformed reply throws JSONException here. A parsed one has its m_policy revision passed
	 * to savePolicyRevision before it is returned.
	 */
	private AdResponse parseAdResponse(String jsonString) throws JSONException {
		JSONObject jsonObject = new JSONObject(jsonString);

		final AdResponse adResponse = (AdResponse) parseJson(jsonObject, AdResponse.class);
		savePolicyRevision(context, clientId, adResponse.m_policy);

		return adResponse;
	}

	/**
	 * Fills a new instance of classT by matching each declared field name to a JSON key of the
	 * same name. Only int, String, String[], AdResponseRich and AdResponseNative fields are
	 * filled; fields of other types keep their defaults. Types are compared as Class.toString
	 * text, which is "int" for the primitive and "class java.lang.String" for String. The class
	 * needs a no-argument constructor. Since setAccessible is never called, its fields must be
	 * accessible from this package.
	 */
	private Object parseJson(JSONObject jsonObject, Class<?> classT) {
		String strType = null;
		JSONArray jsonArray  = null;

		String type_int = int.class.getCanonicalName();
		String type_array_string = String[].class.toString();
		String type_string = String.class.toString();
		String type_ResponseRich = AdResponseRich.class.toString();
		String type_ResponseNative =  AdResponseNative.class.toString();

		Field[] fields = classT.getDeclaredFields();
		Object instance = null;
		try {
			instance = classT.newInstance();

			for(Field field : fields){
				String key = field.getName();
				strType = field.getType().toString();

				try{
					// A missing key or a text that is not an integer, such as "5.0", throws here;
					// the catch below then leaves the field at 0.
					if(strType.equals(type_int)){
						field.set(instance, Integer.parseInt(jsonObject.getString(key).toLowerCase()));
					} else if(strType.equals(type_string)) {
						field.set(instance, jsonObject.getString(key));
					} else if(strType.equals(type_array_string)) {
						jsonArray = jsonObject.getJSONArray(key);
						String[] array = new String[jsonArray.length()];
						for(int i = 0; i < jsonArray.length(); i++) {
							array[i] = jsonArray.getString(i);
						}
						field.set(instance, array);
					} else if(strType.equals(type_ResponseRich)) {
						// The nested value is read as text and parsed again, so it may be an
						// embedded object or a string holding JSON. The same name-based mapping
						// then recurses into it.
						String value = jsonObject.getString(key);
						field.set(instance, parseJson(new JSONObject(value), AdResponseRich.class));
					} else if(strType.equals(type_ResponseNative)) {
						String value = jsonObject.getString(key);
						field.set(instance, parseJson(new JSONObject(value), AdResponseNative.class));
					}
				} catch (Exception e) {
					Logger.error("Downloader.getFromJSON()", e);
					continue;
				}
			}
		} catch (Throwable t) {
			throw rethrowUnchecked(t);
		}

		return instance;
	}

	/**
	 * Builds the ad request JSON from DeviceInfo, display metrics, build properties and the
	 * optional AdRequest targeting. Optional keys are added only when they hold a value. A null
	 * context ends in a NullPointerException before any DeviceInfo lookup.
	 */
	private String buildAdRequestBody() throws JSONException {
		if(context == null){
			Logger.debug("Downloader.makeAdRequestMsg(), context is null");
			throw new NullPointerException();
		}

		// s_ - values
		final String s_packageName = DeviceInfo.getInstance(context).packageName;
		final String s_packageVer = DeviceInfo.getInstance(context).versionName;
		final String s_uid = DeviceInfo.getInstance(context).said;
		final String s_networkOperator = DeviceInfo.getInstance(context).operator;
		final String s_terms = "" + DeviceInfo.getInstance(context).getTermsAgreement();
		
		final String s_network = "" + DeviceInfo.getInstance(context).getNetworkType();
		final DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
		final int height = displayMetrics.heightPixels;
		final int width = displayMetrics.widthPixels;
		final float density = displayMetrics.density;
		// e.g. a 1080 by 1920 screen at density 3.0 gives "1080x1920x3.0".
		final String s_resolution = width + "x" + height + "x" + density;
		final String s_locale = DeviceInfo.getInstance(context).locale;

		String s_gender = null;
		String s_birthday = null;
		String s_keywords = null;
		int s_age = -1;

		if(adRequest != null) {
			// gender
			if(adRequest.getGender() != null) {
				// A non-null gender other than MALE or FEMALE still sends "0"; only a null gender
				// leaves u_gender out.
				s_gender = "0";	// unidentified
				if(adRequest.getGender().equals(AdRequest.Gender.MALE)){
					s_gender = "1";
				} else if(adRequest.getGender().equals(AdRequest.Gender.FEMALE)){
					s_gender = "2";
				}
			}

			// birthday
			if(adRequest.getBirthday() != null){
				// e.g. the first of May 1990 becomes "1990-05-01".
				SimpleDateFormat s_dateformat = new SimpleDateFormat("yyyy-MM-dd", Locale.KOREA);
				s_birthday = s_dateformat.format(adRequest.getBirthday());
			}

			// keywords
			if(adRequest.getKeywords() != null){
				final StringBuilder sb = new StringBuilder();
				final Iterator<String> itr = adRequest.getKeywords().iterator();
				
				// Keywords are joined with commas and no spaces, e.g. a, b, c gives "a,b,c". An
				// empty collection gives "", which is then left out.
				for(; itr.hasNext(); ){
					sb.append(itr.next());
					if(itr.hasNext()){
						sb.append(",");
					}
				}

				s_keywords = sb.toString();
			}

			// age
			if(adRequest.getAge() > 0){
				s_age = adRequest.getAge();
			}
		}

		// The advertising id cached in DeviceInfo is used when it is non-null. Otherwise it is
		// looked up, which may give "". Either way the value is written back to DeviceInfo before
		// it is sent.
		String s_gadid = DeviceInfo.getInstance(context).getAdvertisingId();
		if(s_gadid == null){
			s_gadid = getGoogleAdvertisingId();
		}

		DeviceInfo.getInstance(context).setAdvertisingId(s_gadid);

		// make json string
		final JSONObject jsonObject = new JSONObject();

		jsonObject.put("m_client_id", clientId);
		jsonObject.put("m_slot", slot);
		jsonObject.put("m_sdk_ver", "3.16.0");

		jsonObject.put("m_package_name", s_packageName);
		jsonObject.put("m_package_ver", s_packageVer);
		jsonObject.put("d_uid", s_uid);
		jsonObject.put("d_model", Build.MODEL);
		jsonObject.put("d_vendor", Build.MANUFACTURER);
		jsonObject.put("d_os_name", "1");
		jsonObject.put("d_os_ver", Build.VERSION.RELEASE);
		jsonObject.put("d_resolution", s_resolution);
		jsonObject.put("d_network", s_network);
		jsonObject.put("d_locale", s_locale);
		jsonObject.put("u_network_operator", s_networkOperator);
		jsonObject.put("u_terms", s_terms);
		jsonObject.put("k_pilot", "N");
		jsonObject.put("d_gadid", s_gadid);

		if(!TextUtils.isEmpty(s_gender)){
			jsonObject.put("u_gender", s_gender);
		}

		if(!TextUtils.isEmpty(s_birthday)){
			jsonObject.put("u_birthday", s_birthday);
		}

		if(!TextUtils.isEmpty(s_keywords)){
			jsonObject.put("u_keywords", s_keywords);
		}

		if(s_age > 0){
			jsonObject.put("u_age", "" + s_age);
		}

		if(!TextUtils.isEmpty(nativeEnabled)){
			jsonObject.put("m_nativead_enabled", nativeEnabled);
		}

		if(!TextUtils.isEmpty(nativeLayout)){
			jsonObject.put("m_nativead_layout", nativeLayout);
		}

		return jsonObject.toString();
	}

	/**
	 * The policy request carries only the client id, slot, SDK version and device uid.
	 */
	private String buildPolicyRequestBody() throws JSONException {
		if(context == null){
			Logger.debug("Downloader.makePolicyRequestMsg(), context is null");
		}

		// s_ - values
		final String s_uid = DeviceInfo.getInstance(context).said;

		// make json string
		final JSONObject jsonObject = new JSONObject();

		jsonObject.put("m_client_id", clientId);
		jsonObject.put("m_slot", slot);
		jsonObject.put("m_sdk_ver", "3.16.0");
		jsonObject.put("d_uid", s_uid);

		return jsonObject.toString();
	}

	/**
	 * Looks up the Google Play services advertising id by reflection, so that library need not be
	 * present. If any reflective step throws, it falls back to GooglePlayAdvertisingIdClient. An
	 * id is taken only when limit-ad-tracking is off. The result is never null: no id gives "".
	 */
	private String getGoogleAdvertisingId() {
		Logger.debug("Downloader.getGoogleAdvertisingId() called..");

		String s_gadid = null;

		try{
			Class<?> idClient = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
			Class<?> idClientInfo = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient$Info");
			Method getAdvertisingIdInfo = idClient.getDeclaredMethod("getAdvertisingIdInfo", Context.class);
			Object info = getAdvertisingIdInfo.invoke(null, context);
			Method isLimitAdTrackingEnabled = idClientInfo.getDeclaredMethod("isLimitAdTrackingEnabled");
			boolean limitTracking = (Boolean) isLimitAdTrackingEnabled.invoke(info);
			if(!limitTracking){
				Method getId = idClientInfo.getDeclaredMethod("getId");
				s_gadid = (String) getId.invoke(info);
			}
		} catch(Throwable t){
			Logger.error("Downloader.getGoogleAdvertisingId()", t);
			Logger.error("google play services library is required.");
			// Fall back to the bundled GooglePlayAdvertisingIdClient
			try {
				GooglePlayAdvertisingIdClient.AdvertisingIdInfo info = GooglePlayAdvertisingIdClient.getAdvertisingIdInfo(context);
				if(info != null && !info.isLimitAdTrackingEnabled()){
					s_gadid = info.getAdvertisingId();
				}
			} catch(Exception e){
				Logger.error("Downloader.getGoogleAdvertisingId()", e);
			}
		}

		if(s_gadid == null){
			s_gadid = "";
		}

		return s_gadid;
	}

	/**
	 * Posts the policy request and parses the reply. A non-200 status, an I/O error or a
	 * body-building error is rethrown unchecked, while a reply that holds no usable policy yields
	 * null.
	 */
	private PolicySnapshot downloadPolicy() {
		try {
			Logger.info("Downloader.downloadPolicy() is called.");

			String jsonString = buildPolicyRequestBody();
			String polServerUrl = getPolicyUrl();
			HttpManager httpClient = new HttpManager(polServerUrl);
			Logger.verbose(jsonString);

			int responseCode = httpClient.send(jsonString);
			if(responseCode != 200){
				throw new Exception("Downloader error > network error : " + responseCode);
			}

			jsonString = httpClient.read();

			return parsePolicyResponse(jsonString);
		} catch(Throwable t) {
			throw rethrowUnchecked(t);
		}
	}

	// returns null when there is no usable policy or the message is not proper json
	private PolicySnapshot parsePolicyResponse(String jsonString) {
		Logger.verbose(jsonString);

		PolicySnapshot snapshot = null;
		JSONObject jsonObject = null;
		JSONObject temp = null;
		JSONArray jsonArray = null;
		String ret_code = null;
		int revision = -1;
		int interval = -1;
		int daily = -1;
		int weight = -1;
		int period = -1;
		int limit = -1;
		String sdkFrom = null;
		String sdkTo = null;

		try {
			jsonObject = new JSONObject(jsonString);
		} catch (JSONException e) {
			Logger.info("Downloader.onPolicyResponse(), message is not proper json string.");
			return snapshot;
		}

		// A missing ret_code reads as "", which matches neither checked value and so yields null.
		// A numeric 200 is coerced to "200" and accepted.
		ret_code = getStringOrDefault(jsonObject, "ret_code");

		if(ret_code.equals(String.valueOf(0))){
			Logger.info("Downloader.onPolicyResponse(), ret_code is no policy.");
			// With ret_code "0", a stored policy, recognised by a revision of 0 or more, is
			// deleted and null is returned.
			if(PolicyManager.getRevision(context, clientId) >= 0 ){
				PolicyManager.delete(context, clientId);
			}
		} else if(!ret_code.equals(String.valueOf(200))) {
			// neither "200" nor "0"
			Logger.info("Downloader.onPolicyResponse(), ret_code is not 200.");
		} else {
			jsonObject = getObjectOrNull(jsonObject, "policy");
			if(jsonObject != null){
				// contents of policy
				revision = getIntOrDefault(jsonObject, "revision");
				interval = getIntOrDefault(jsonObject, "interval");
				// Both values are required. Since -1 is what getIntOrDefault gives for a missing
				// or non-integer value, a real -1 is rejected too. Example: policy
				// {"revision":3,"interval":60} with no options yields a snapshot with revision 3,
				// interval 60 and rules as created.
				if(revision == -1 || interval == -1) {
					Logger.info("Downloader.onPolicyResponse(), revision or interval is empty.");
				} else {
					snapshot = new PolicySnapshot();

					// policy
					snapshot.revision = revision;
					snapshot.interval = interval;

					// options and each of its sections are optional. A missing section leaves that
					// part of snapshot.rules as PolicySnapshot created it.
					jsonObject = getObjectOrNull(jsonObject, "options");
					if(jsonObject == null){
						Logger.info("Downloader.onPolicyResponse(), options is empty.");
					} else {
						// blacklist - duid, media
						temp = getObjectOrNull(jsonObject, "blacklist");
						if(temp != null){
							jsonArray = getArrayOrNull(temp, "duid");
							if(jsonArray != null){
								for(int i=0; i<jsonArray.length(); i++){
									snapshot.rules.blacklist.duids.add(getStringAt(jsonArray, i));
								}
							}
							jsonArray = getArrayOrNull(temp, "media");
							if(jsonArray != null){
								for(int i=0; i<jsonArray.length(); i++){
									snapshot.rules.blacklist.medias.add(getStringAt(jsonArray, i));
								}
							}

						}

						// reject - daily, weight, period, limit, sdk, sdk_from, sdk_to
						temp = getObjectOrNull(jsonObject, "reject");
						if(temp != null){
							// Missing integers here become -1 and missing strings become "", and
							// they are stored as they are. The daily, weight, period and limit
							// locals are reassigned in every section, so no value carries over
							// between sections.
							daily = getIntOrDefault(temp, "daily");
							weight = getIntOrDefault(temp, "weight");
							period = getIntOrDefault(temp, "period");
							limit = getIntOrDefault(temp, "limit");
							sdkFrom = getStringOrDefault(temp, "sdk_from");
							sdkTo = getStringOrDefault(temp, "sdk_to");

							snapshot.rules.reject.daily = daily;
							snapshot.rules.reject.weight = weight;
							snapshot.rules.reject.period = period;
							snapshot.rules.reject.limit = limit;
							snapshot.rules.reject.sdkFrom = sdkFrom;
							snapshot.rules.reject.sdkTo = sdkTo;


							jsonArray = getArrayOrNull(temp, "sdk");
							if(jsonArray != null){
								for(int i=0; i<jsonArray.length(); i++){
									snapshot.rules.reject.sdks.add(getStringAt(jsonArray, i));
								}
							}
						}

						// frequency_req - daily, weight, period, limit
						temp = getObjectOrNull(jsonObject, "frequency_req");
						if(temp != null){
							daily = getIntOrDefault(temp, "daily");
							weight = getIntOrDefault(temp, "weight");
							period = getIntOrDefault(temp, "period");
							limit = getIntOrDefault(temp, "limit");

							snapshot.rules.requestFrequency.daily = daily;
							snapshot.rules.requestFrequency.weight = weight;
							snapshot.rules.requestFrequency.period = period;
							snapshot.rules.requestFrequency.limit = limit;
						}

						// frequency_imp - daily, weight, period, limit
						temp = getObjectOrNull(jsonObject, "frequency_imp");
						if(temp != null){
							daily = getIntOrDefault(temp, "daily");
							weight = getIntOrDefault(temp, "weight");
							period = getIntOrDefault(temp, "period");
							limit = getIntOrDefault(temp, "limit");

							snapshot.rules.impressionFrequency.daily = daily;
							snapshot.rules.impressionFrequency.weight = weight;
							snapshot.rules.impressionFrequency.period = period;
							snapshot.rules.impressionFrequency.limit = limit;
						}
					}
				}
			} else {
				Logger.info("Downloader.onPolicyResponse(), policy is empty.");
			}
		}

		return snapshot;
	}

	/**
	 * Gives -1 when the key is missing or cannot be converted to an int; org.json's getInt also
	 * accepts a numeric string such as "7".
	 */
	private int getIntOrDefault(JSONObject object, String field) {
		int value = -1;

		try {
			value = object.getInt(field);
		} catch (JSONException e) {}

		return value;
	}

	/**
	 * Gives "" when the key is missing; non-string values are coerced to their text.
	 */
	private String getStringOrDefault(JSONObject object, String field) {
		String value = "";

		try {
			value = object.getString(field);
		} catch (JSONException e) {}

		return value;
	}

	/**
	 * Gives null when the key is missing or its value is not an array.
	 */
	private JSONArray getArrayOrNull(JSONObject object, String field) {
		JSONArray array = null;

		try {
			array = object.getJSONArray(field);
		} catch (JSONException e) {}

		return array;
	}

	/**
	 * Gives each element's toString text, e.g. 42 becomes "42", or "" when the element cannot be
	 * read.
	 */
	private String getStringAt(JSONArray array, int i) {
		String value = "";

		try {
			value = array.get(i).toString();
		} catch (JSONException e) {}

		return value;
	}

	/**
	 * Gives null when the key is missing or its value is not an object, which callers treat as an
	 * absent section.
	 */
	private JSONObject getObjectOrNull(JSONObject object, String field) {
		JSONObject fieldObject = null;

		try {
			fieldObject = object.getJSONObject(field);
		} catch (JSONException e) {}

		return fieldObject;
	}

	// rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
		// The cast to T is unchecked and erased, and T is inferred as RuntimeException at each
		// call site, so even checked exceptions pass without being declared. The RuntimeException
		// return type only lets callers write throw rethrowUnchecked(t); nothing is ever returned.
		throw (T) thrown;
	}
}
