/*
 * Shows a small logo loaded from the app's assets and, when tapped, opens an ACTION_VIEW on a URL
 * built from the ad slot and device details. The constructor decodes tad_logo.png, scales it to 15
 * by 15 dp and registers the view as its own click listener. setTestMode, setClientId and
 * setSlotNo store values that are read only at click time, so they must be set before a tap. An
 * unset clientId or slotNo is appended as the text null.
 */
package com.skplanet.tad.view;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;

import com.skplanet.tad.common.DeviceInfo;
import com.skplanet.tad.common.Logger;

import java.io.IOException;
import java.io.InputStream;

/**
 * LogoView 클래스는 로고 이미지를 제어한다.
 */
public class LogoView extends ImageView implements View.OnClickListener {
    /**
     * Kept from the constructor and used both to start the activity and to read device details.
     */
    private Context context;
    private boolean testMode;
    private String clientId;
    private String slotNo;

    public LogoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        AssetManager assetManager = this.getResources().getAssets();
        InputStream inputStream;

        try {
            inputStream = assetManager.open("tad_logo.png");
            Bitmap bitmapImage = BitmapFactory.decodeStream(inputStream);
            // The stream is closed only after decoding. An IOException from opening the asset
            // leaves the view without an image but still clickable.
            inputStream.close();
            // Scaled without filtering to a square of dpToPx(15) on each side.
            Bitmap resizeLogo = Bitmap.createScaledBitmap(bitmapImage, dpToPx(15), dpToPx(15), false);
            setImageBitmap(resizeLogo);
        } catch (IOException e) {
            e.printStackTrace();
        }

        setOnClickListener(this);
    }

    public LogoView(Context context) {
        this(context, null, 0);
    }

    public void setTestMode(boolean testMode) {
        this.testMode = testMode;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public void setSlotNo(String slotNo) {
        this.slotNo = slotNo;
    }

    /**
     * Any failure while building the URL or starting the activity is caught and printed, so a tap
     * never throws out of the click handler.
     */
    public void onClick(View v) {
        try {
            String adUrl = buildRequestUrl();
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(adUrl));
            Logger.debug("LogoView.onClick(), startActivity url : " + adUrl);

            if (context != null) {
                context.startActivity(intent);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 화면의 밀도에 따라 픽셀로 변환
    public int dpToPx(final float dp) {
        // applyDimension multiplies by the display density and the cast truncates: 15 dp at
        // density 2.0 gives 30 px, and at 1.5 gives 22 px (22.5 truncated).
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getContext().getResources().getDisplayMetrics());
    }

    /**
     * Throws NullPointerException when there is no context, which onClick catches. Values are
     * appended as raw text in the order below, joined with & and with no separator after the last
     * pair.
     */
    private String buildRequestUrl() {
        if (context == null) {
            Logger.debug("Downloader.makeAdRequestMsg(), context is null");
            throw new NullPointerException();
        }

        // base info
        String packageName = DeviceInfo.getInstance(context).packageName;
        String packageVersion = DeviceInfo.getInstance(context).versionName;
        String deviceId = DeviceInfo.getInstance(context).said; // 디바이스 ID
        String networkOperator = DeviceInfo.getInstance(context).operator; //단말 사업자
        String networkType = "" + DeviceInfo.getInstance(context).getNetworkType(); // 단말 네트워크
        // device info
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int screenHeight = metrics.heightPixels;
        int screenWidth = metrics.widthPixels;
        float pixelDensity = metrics.density;
        // For example, 1080 by 1920 pixels at density 3.0 gives 1080x1920x3.0.
        String resolution = screenWidth + "x" + screenHeight + "x" + pixelDensity; // 해상도 ([width]x[height]x[density])
        String locale = DeviceInfo.getInstance(context).locale; // 디바이스 국가언어코드
        String gadid = DeviceInfo.getInstance(context).getAdvertisingId();

        // A null advertising ID becomes empty, so the query carries d_gadid= rather than the text
        // null.
        if (gadid == null) {
            gadid = "";
        }

        StringBuffer adUrl = new StringBuffer();
        // testMode only switches the host between production and development; the query string is
        // identical in both.
        if (!testMode) {
            adUrl.append("https://www.ads-provider.example/policy/agreement1");
        } else {
            adUrl.append("https://dev.ads-provider.example/policy/agreement1");
        }
        adUrl.append("?");
        adUrl.append("m_client_id").append("=").append(clientId).append("&");
        adUrl.append("m_slot").append("=").append(slotNo).append("&");
        adUrl.append("m_sdk_ver").append("=").append("3.16.3").append("&");
        adUrl.append("m_package_name").append("=").append(packageName).append("&");
        adUrl.append("m_package_ver").append("=").append(packageVersion).append("&");
        adUrl.append("d_uid").append("=").append(deviceId).append("&");
        adUrl.append("d_model").append("=").append(Build.MODEL).append("&");
        adUrl.append("d_vendor").append("=").append(Build.MANUFACTURER).append("&");
        adUrl.append("d_os_name").append("=").append("1").append("&");
        adUrl.append("d_os_ver").append("=").append(Build.VERSION.RELEASE).append("&");
        adUrl.append("d_resolution").append("=").append(resolution).append("&");
        adUrl.append("d_network").append("=").append(networkType).append("&");
        adUrl.append("d_locale").append("=").append(locale).append("&");
        adUrl.append("u_network_operator").append("=").append(networkOperator).append("&");
        adUrl.append("d_gadid").append("=").append(gadid);

        return adUrl.toString();
    }
}
