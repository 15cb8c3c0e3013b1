/*
 * Runs one ad request off the main thread. doInBackground builds a JSON body from device details
 * held by AdEnvironment, posts it, and parses the reply into an InAppResponse. onPostExecute then
 * passes the result to the AdRequestListener. Any exception in the background yields null, which
 * is reported as NETWORK_ERROR, while replies with bad fields or unexpected codes become
 * INTERNAL_ERROR. The canceled flag, set by cancelDownload or onCancelled, stops every listener
 * callback afterwards. The Google advertising ID is looked up by reflection only when
 * AdEnvironment holds none, and the result is stored back there.
 */
package com.skplanet.tad.controller;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.skplanet.tad.AdRequest;
import com.skplanet.tad.common.AdEnvironment;
import com.skplanet.tad.common.Logger;
import com.skplanet.tad.protocol.InAppResponse;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Method;
import java.net.HttpURLConnection;

public class AdDownloader extends AsyncTask<String, Integer, InAppResponse> {
  private Context context;
  private AdRequestListener listener;
  private String clientId;
  private String slotNo;
  private boolean testMode;
  private AdRequest request;
  /**
   * Read only in onPostExecute, so that a canceled task never reaches the listener.
   */
  private boolean canceled = false;

  public AdDownloader(Context context, AdRequestListener listener, String clientId, int slotNo, boolean testMode, AdRequest adRequest) {
    this.context = context;
    this.listener = listener;
    this.clientId = clientId;
    // The slot is kept as its decimal string, so 7 becomes "7" and the empty check in
    // buildRequestBody never rejects it.
    this.slotNo = "" + slotNo;
    this.testMode = testMode;
    this.request = adRequest;
  }

  @Override
  protected void onPreExecute() {
    super.onPreExecute();
  }

  @Override
  protected InAppResponse doInBackground(String... params) {
    Logger.debug("AdDownloader is executed. clientId : " + clientId + ", slotNo : " + slotNo + ", testMode : " + testMode);
    // A null result here is not distinguished from a failed request: onPostExecute reports both as
    // NETWORK_ERROR.
    if (context == null) {
      Logger.debug("AdDownloader error > context is null.");
      return null;
    }
    InAppResponse parsedResult = null;
    try {
      parsedResult = requestAd();
    } catch (Exception e) {
      Logger.error(e.toString());
      parsedResult = null;
    }
    return parsedResult;
  }

  @Override
  protected void onPostExecute(InAppResponse inAppResult) {
    Logger.debug("AdDownloader.onPostExecute called");
    if (canceled) {
      Logger.error("AdDownloader.onPostExecute(), mCanceled is true");
      return;
    }

    if (listener == null) {
      Logger.error("AdDownloader.onPostExecute(), mListener is null");
      return;
    }

    if (inAppResult == null) {
      listener.onFailed(AdRequest.ErrorCode.NETWORK_ERROR);
      return;
    }

    // dispatchResponse throws for missing fields or unknown codes. An exception thrown by the
    // listener's own callbacks is also caught here and reported as INTERNAL_ERROR.
    try {
      dispatchResponse(inAppResult);
    } catch (Exception e) {
      listener.onFailed(AdRequest.ErrorCode.INTERNAL_ERROR);
    }
  }

  @Override
  protected void onCancelled() {
    canceled = true;
    super.onCancelled();
  }


  /**
   * The flag is set before cancel(true), so a result that is already on its way to onPostExecute
   * is dropped. cancel(true) may also interrupt the background thread.
   */
  public void cancelDownload() {
    canceled = true;
    super.cancel(true);
  }

  private String getRequestUrl() throws Exception {
    // Test mode always targets the fixed development endpoint. Otherwise the URL comes from
    // AdEnvironment, and an empty value aborts the request.
    String requestUrl = testMode ? "https://dev-server.example:15000/inapp/ad_request" : AdEnvironment.getInstance(context).requestUrl;
    if (requestUrl == null || TextUtils.isEmpty(requestUrl)) {
      throw new Exception("AdDownloader error > request url is null.");
    }
    return requestUrl;
  }

  private InAppResponse requestAd() throws JSONException, Exception {
    String sendMsg = buildRequestBody();
    String requestUrl = getRequestUrl();
    AdHttpConnection adHttp = new AdHttpConnection(requestUrl);
    // post returns the HTTP status. Anything other than 200 throws, and doInBackground turns that
    // into null.
    int responseCode = adHttp.post(sendMsg);
    if (responseCode != HttpURLConnection.HTTP_OK) {
      throw new Exception("AdDownloader error > network error : "+responseCode);
    }
    String jsonString = adHttp.getResponseBody();
    return parseResponse(jsonString);
  }

  private InAppResponse parseResponse(String jsonString) throws InstantiationException, IllegalAccessException, JSONException {
    JSONObject object = new JSONObject(jsonString);
    InAppResponse inAppResult = (InAppResponse) AdEnvironment.getInstance(context).fromJson(object, InAppResponse.class);

    if (inAppResult.c_url != null) {
      inAppResult.c_url = inAppResult.c_url.replace("\\", "");
    }
    if (inAppResult.c_data != null && inAppResult.c_data.base_url != null) {
      inAppResult.c_data.base_url = inAppResult.c_data.base_url.replace("\\", "");
    }
    if (inAppResult.c_data != null && inAppResult.c_data.backfill_image != null) {
      inAppResult.c_data.backfill_image = inAppResult.c_data.backfill_image.replace("\\", "");
    }
    return inAppResult;
  }

  private String buildRequestBody() throws JSONException, Exception {
    if (context == null) {
      Logger.error("AdDownloader.makeSendMsg(), context is null");
    }

    String deviceId = AdEnvironment.getInstance(context).deviceId;
    String networkOperator = AdEnvironment.getInstance(context).networkOperator;
    String networkType = AdEnvironment.getInstance(context).getNetworkType() + "";
    String terms = AdEnvironment.getInstance(context).getTermsAgreement() + "";
    String resolution = null;
    // Without a context or resources the metrics stay zero, giving "0x0x0.0". That string is
    // non-empty, so the request still goes out.
    DisplayMetrics dm = (context == null || context.getResources() == null) ? null : context.getResources().getDisplayMetrics();
    int height = 0;
    int width = 0;
    float density = 0.0f;
    if (dm != null) {
      height = dm.heightPixels;
      width = dm.widthPixels;
      density = dm.density;
    }

    // Formatted as width x height x density. For example, 1080, 1920 and 3.0 give "1080x1920x3.0".
    resolution = width + "x" + height + "x" + density;
    String locale = AdEnvironment.getInstance(context).locale;
    Location location = null;

    if (location == null) {
      // The last known location is used only while AdEnvironment reports location as enabled.
      location = AdEnvironment.getInstance(context).getLastLocation();
    }
    if (location != null && !AdEnvironment.getInstance(context).isLocationEnabled()) {
      location = null;
    }
    // Whenever an AdRequest was supplied, its location replaces the one above, even when it
    // returns null.
    if (this.request != null) {
      location = this.request.getLocation();
    }

    String gps = null;
    if (location != null) {
      // Latitude, longitude and accuracy are joined by "x". With no location, u_geolocation is
      // left out of the body.
      gps = location.getLatitude() + "x" + location.getLongitude() + "x" + location.getAccuracy();
    }
    String googleAdId;
    // A stored ID is reused. Otherwise the reflective lookup runs, and a null result is stored as
    // an empty string.
    if (AdEnvironment.getInstance(context).getGoogleAdId() != null) {
      googleAdId = AdEnvironment.getInstance(context).getGoogleAdId();
    } else {
      googleAdId = getGoogleAdId();
      if (TextUtils.isEmpty(googleAdId)) {
        googleAdId = "";
      }
      AdEnvironment.getInstance(context).setGoogleAdId(googleAdId);
    }

    // Throws without a message. An empty client ID or device ID therefore ends as NETWORK_ERROR
    // through doInBackground.
    if (TextUtils.isEmpty(clientId) || TextUtils.isEmpty(slotNo) || TextUtils.isEmpty(deviceId) || TextUtils.isEmpty(resolution)) {
      throw new Exception();
    }

    JSONObject object = new JSONObject();
    object.put("m_client_id", this.clientId);
    object.put("m_slot", this.slotNo);
    object.put("m_sdk_ver", "3.10.1");
    object.put("d_uid", deviceId);
    object.put("d_model", Build.MODEL);
    object.put("d_vendor", Build.MANUFACTURER);
    object.put("d_os_name", "1");
    object.put("d_os_ver", Build.VERSION.RELEASE);
    object.put("d_resolution", resolution);
    object.put("d_network", networkType);
    object.put("d_locale", locale);
    object.put("u_network_operator", networkOperator);
    object.put("u_terms", terms);
    if (gps != null)
      object.put("u_geolocation", gps);
    object.put("k_pilot", "N");
    object.put("d_gadid", googleAdId);

    return object.toString();
  }

  private void dispatchResponse(InAppResponse inAppResult) throws Exception {
    if (TextUtils.isEmpty(inAppResult.ret_code)) {
      throw new Exception("AdDownloader.onPostExecute(), internal error, inAppResult.ret_code == null");
    }

    // A non-numeric ret_code throws NumberFormatException, which onPostExecute maps to
    // INTERNAL_ERROR.
    int retCode = Integer.parseInt(inAppResult.ret_code);

    // 200 delivers an ad, 0 means no ad is available, and every other code is an internal error.
    switch (retCode) {
      case 200:
        // A delivered ad must carry x_bypass, c_type and c_url.
        if (TextUtils.isEmpty(inAppResult.x_bypass) || TextUtils.isEmpty(inAppResult.c_type) || TextUtils.isEmpty(inAppResult.c_url)) {
          throw new Exception("AdDownloader.onPostExecute(), internal error, field error");
        }

        int cType = Integer.parseInt(inAppResult.c_type);

        switch (cType) {
          // Only c_type 2 requires c_data. Other type values reach the listener without further
          // checks.
          case 0x02:
            if (inAppResult.c_data == null) {
              throw new Exception("AdDownloader.onPostExecute(), internal error, inAppResult.c_data == null");
            }
            break;
        }

        // The listener receives the parsed numeric type together with the whole response.
        listener.onAdReceived(cType, inAppResult);
        break;
      case 0: //no ads
        listener.onNoAd();
        break;
      default:
        throw new Exception("AdDownloader.onPostExecute(), internal error, fail return code");
    }
  }

  private String getGoogleAdId() {
    Logger.debug("Downloader.getGoogleAdId() called..");
    String strId = null;
    try {
      // Reflection lets this run without the Play services library present. Missing classes or
      // methods, and any error from the call, are caught and give null. The call runs from
      // doInBackground, off the main thread.
      Class cAdClientClass = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
      Class cAdClientInfoClass = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient$Info");

      Method cMethodGetAdInfo = cAdClientClass.getDeclaredMethod("getAdvertisingIdInfo", Context.class);
      // getAdvertisingIdInfo is static, hence the null receiver.
      Object oAdInfo = cMethodGetAdInfo.invoke(null, context);

      Method cMethodGetId = cAdClientInfoClass.getDeclaredMethod("getId");
      strId = (String) cMethodGetId.invoke(oAdInfo);
    } catch (Throwable e) {
      Logger.error("Downloader.getGoogleAdId(), Throwable" + e);
      Logger.warn("google play services library is required.");
    }
    return strId;
  }
}
