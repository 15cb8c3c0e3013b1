/*
 * Exposes methods to JavaScript running in an ad's MRAID web view, extending the shared MRAID
 * controller with store landing, event reporting, package queries and device identifiers. Calls
 * arrive through the @JavascriptInterface methods. They are either forwarded to the owning
 * MraidView in mMraidView or answered from PackageManager and DeviceInfo using the inherited
 * context. Event and redirect calls do nothing when no view is attached. Lookups fall back to an
 * empty string or false on a missing context or a caught exception, so problems do not surface to
 * the page as errors.
 */
package com.skplanet.tad.mraid.controller;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.JavascriptInterface;

import com.skplanet.tad.common.DeviceInfo;
import com.skplanet.tad.common.Logger;
import com.skplanet.tad.mraid.view.MraidView;

import java.net.URISyntaxException;

import org.json.JSONObject;

public class TadController extends MraidController {

    /**
     * Carries the landing URLs that a page passes to downloadApplication as JSON. CREATOR and the
     * Parcel constructor let it travel through a Parcel, with field reading handed to
     * ReflectedParcelable.
     */
    public static class DownloadInfoProperties extends ReflectedParcelable {
        public String tstore;
        public String market;
        public String itunes;
        public String alternative;

        public static final Parcelable.Creator<DownloadInfoProperties> CREATOR = new Parcelable.Creator<DownloadInfoProperties>() {
            public DownloadInfoProperties createFromParcel(Parcel in) {
                return new DownloadInfoProperties(in);
            }

            public DownloadInfoProperties[] newArray(int size) {
                return new DownloadInfoProperties[size];
            }
        };

        protected DownloadInfoProperties(final Parcel in) {
            super(in);
        }

        /**
         * Starts every URL as the empty string rather than null.
         */
        public DownloadInfoProperties() {
            tstore = "";
            market = "";
            itunes = "";
            alternative = "";
        }

    }

    public TadController(MraidView adView, Context context) {
        super(adView, context);
    }

    @Override
    public void stopAllListeners() {
    }

    // utils
    private boolean isEmptyValue(String value) {
        // Values come from JavaScript, where an unset argument can arrive as the text undefined or
        // null, so those literals count as empty alongside null and the empty string.
        if (value == null || value.equals("") || value.equals("undefined") || value.equals("null")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Opens one landing URL in fixed priority: tstore when that URL is set and the checked package
     * is installed, then market, then alternative, then tstore again without the install check.
     * For example, with market empty, alternative set and the package absent, alternative opens
     * even though tstore is set. Malformed JSON or a failed cast is caught and logged, and nothing
     * opens.
     */
    private void doDownloadApplication(String properties) {
        try {
            final JSONObject jsonObject = new JSONObject(properties);
            DownloadInfoProperties propertiesFromJSON = (DownloadInfoProperties) getFromJSON(jsonObject, DownloadInfoProperties.class);

            if (!isEmptyValue(propertiesFromJSON.tstore) && isPackageInstalled("com.skt.skaf.A000Z00040")) {
                Logger.debug("TadController.doDownloadApplication(), run Tstore landing after checking installed");
                mMraidView.openUrl(propertiesFromJSON.tstore);
            } else if (!isEmptyValue(propertiesFromJSON.market)) {
                Logger.debug("TadController.doDownloadApplication(), run market landing after checking installed");
                mMraidView.openUrl(propertiesFromJSON.market);
            } else if (!isEmptyValue(propertiesFromJSON.alternative)) {
                Logger.debug("TadController.doDownloadApplication(), run alternative landing");
                mMraidView.openUrl(propertiesFromJSON.alternative);
            } else if (!isEmptyValue(propertiesFromJSON.tstore)) {
                Logger.debug("TadController.doDownloadApplication(), run tstore landing");
                mMraidView.openUrl(propertiesFromJSON.tstore);
            } else {
                Logger.debug("TadController.doDownloadApplication(), there is no available URL");
            }

        } catch (Exception e) {
            Logger.error("TadController.doDownloadApplication()", e);
        }
    }

    /**
     * getApplicationInfo throws when the package is absent, and that exception is the
     * not-installed signal; a missing context also reports false.
     */
    private boolean isPackageInstalled(String packageName) {
        if (context != null) {
            PackageManager pm = context.getPackageManager();
            try {
                pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        } else {
            return false;
        }
    }

    @JavascriptInterface
    public void sendEventCode(int eventCode) {
        if (mMraidView != null) {
            mMraidView.sendEventCode(eventCode);
        }
    }

    @JavascriptInterface
    public void sendEventCodeWithProducts(int eventCode, String productIds) {
        if (mMraidView != null) {
            mMraidView.sendEventCodeWithProducts(eventCode, productIds);
        }
    }

    @JavascriptInterface
    public void downloadApplication(String properties) {
        doDownloadApplication(properties);
    }

    /**
     * Parsing with Intent.URI_INTENT_SCHEME accepts both plain URIs and intent: URIs. The result
     * is whether any activity resolves the intent, and a malformed URI gives false.
     */
    @JavascriptInterface
    public boolean canOpenUri(String uri) {
        if (context != null) {
            PackageManager pm = context.getPackageManager();
            Intent i = null;
            try {
                i = Intent.parseUri(uri, Intent.URI_INTENT_SCHEME);
                return (pm.resolveActivity(i, 0) != null);
            } catch (URISyntaxException e) {
                e.printStackTrace();
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Any failure, such as a missing view or missing event parameters, yields an empty string.
     */
    @JavascriptInterface
    public String getClientId() {
        try {
            return mMraidView.getEventParams().clientId;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    @JavascriptInterface
    public String getDeviceId() {
        try {
            return DeviceInfo.getInstance(context).said;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    @JavascriptInterface
    public String getSdkVersion() {
        return "3.16.3";
    }

    @JavascriptInterface
    public void storePicture(String url, String description, String fileName) {
        Logger.log("storePicture()", "url : " + url);
    }

    @JavascriptInterface
    public String getAppVersionName(String packageName) {
        if (context != null) {
            PackageManager pm = context.getPackageManager();
            try {
                PackageInfo packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_META_DATA);
                return packageInfo.versionName;
            } catch (Exception e) {
                e.printStackTrace();
                return "";
            }
        } else {
            return "";
        }
    }

    /**
     * versionCode is an int, turned into its decimal string so the page receives text just as from
     * getAppVersionName; an unknown package gives an empty string.
     */
    @JavascriptInterface
    public String getAppVersionCode(String packageName) {
        if (context != null) {
            PackageManager pm = context.getPackageManager();
            try {
                PackageInfo packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_META_DATA);
                return packageInfo.versionCode + "";
            } catch (Exception e) {
                e.printStackTrace();
                return "";
            }
        } else {
            return "";
        }
    }

    /**
     * Forwards the code together with the URL to the view, and is dropped when no view is
     * attached.
     */
    @JavascriptInterface
    public void redirectEventCode(final int eventCode, final String redirectUrl) {
        if (mMraidView != null) {
            mMraidView.redirectEventCode(eventCode, redirectUrl);
        }
    }

    @JavascriptInterface
    public void redirectEventCodeWithProducts(int eventCode, String productIds, String redirectUrl) {
        if (mMraidView != null) {
            mMraidView.redirectEventCodeWithProducts(eventCode, productIds, redirectUrl);
        }
    }

    @JavascriptInterface
    public void setEventUrl(String url) {
        if (mMraidView != null) {
            mMraidView.setEventUrl(url);
        }
    }

    /**
     * Any exception while reading the advertising ID is swallowed and reported as an empty string.
     */
    @JavascriptInterface
    public String getGoogleAdvertisingId() {
        try {
            return DeviceInfo.getInstance(context).getAdvertisingId();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
}
