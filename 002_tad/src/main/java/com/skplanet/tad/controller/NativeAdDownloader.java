/*
 * Loads one native ad in the background and reports it to an AdCallback on the UI thread.
 * doInBackground checks the required parameters, refreshes the policy and requests the ad. Unless
 * skipDrawables is set, it also downloads the images, logo and icon named by the native payload
 * into drawables before returning. onPostExecute maps ret_code and c_type onto onNoAd,
 * onAdReceived or onAdFailed, then constructs SendPackageInfo with packageSend. An exception in
 * the background step becomes a null result, which is reported as a network error.
 */
package com.skplanet.tad.controller;

import android.content.Context;
import android.text.TextUtils;

import com.skplanet.tad.AdRequest;
import com.skplanet.tad.common.DebugLog;
import com.skplanet.tad.common.SdkUtils;
import com.skplanet.tad.common.SendPackageInfo;
import com.skplanet.tad.protocol.AdResponse;
import com.skplanet.tad.protocol.AdResponseNative;

public class NativeAdDownloader extends AdDownloader {

    private boolean skipDrawables = false;
    private boolean strictMode = false;

    public NativeAdDownloader(Context context, AdCallback listener, String clientId, int slot_no, int adTypes, int layoutStyle, AdRequest adRequest, boolean testMode, boolean packageSend) {
        super(context, listener, clientId, slot_no, adTypes, layoutStyle, adRequest, testMode, packageSend);
    }

    /**
     * Returns this so calls can be chained. It should be called before execute so the background
     * step sees the value.
     */
    public final NativeAdDownloader setSkipDrawables(boolean skip) {
        skipDrawables = skip;
        return this;
    }

    public final NativeAdDownloader setStrictMode(boolean strictMode) {
        this.strictMode = strictMode;
        return this;
    }

    @Override
    protected AdResponse doInBackground(Void... params) {
        DebugLog.logDebug("NativeAdDownloader is executed. clientId : " + clientId + ", slotNo : " + slotNo + ", testMode : " + testMode);

        // A missing parameter gives a null result, which onPostExecute reports as NETWORK_ERROR.
        if (context == null || listener == null
                || TextUtils.isEmpty(clientId)
                || TextUtils.isEmpty(slotNo)) {
            DebugLog.logDebug("NativeAdDownloader error > required parameter is null.");
            return null;
        }

        try {
            refreshPolicy(context, clientId, testMode);
            AdResponse result = requestAd(context, clientId, testMode);

            /** 타겟 이미지 가져오기(Target Image Fetching) - 전달 받은 주소(타겟팅이미지, 로고, etc)에서 이미지 가져오기 */
            /**** set FetchDrawable(drawable_images / drawable_icon / drawable_logo) in AdResponseNative ****/
            AdResponseNative nativeAdData = result.c_data_native;

            if(nativeAdData != null && !skipDrawables) {

                /** Native Ad Target Image(drawable_images) */
                for(String imgUrl : nativeAdData.images) {
                    // One drawable is appended per image URL, in order, so drawable_images lines
                    // up index for index with images.
                    nativeAdData.drawable_images.add(SdkUtils.getDrawableFromUrl(imgUrl));
                }

                /** Native Ad Logo Image(drawable_logo) */
                nativeAdData.drawable_logo = SdkUtils.getDrawableFromUrl(nativeAdData.logo);

                /** Native Ad Icon Image(drawable_icon) */
                nativeAdData.drawable_icon = SdkUtils.getDrawableFromUrl(nativeAdData.icon);

            }

            return result;

        } catch (Exception e) {
            DebugLog.logException("NativeAdDownloader.doInBackground()" ,e);
        }

        return null;
    }

    @Override
    protected void onPostExecute(AdResponse result) {
        DebugLog.logDebug("NativeAdDownloader.onPostExecute() is called");

        // A cancelled task calls no listener method and does not construct SendPackageInfo.
        if (isCancelled()) { // cancelling Native Ad Task(Check Validation)
            DebugLog.logDebug("NativeAdDownloader.onPostExecute(), task is canceled.");
            return;
        }

        if (result == null) {
            DebugLog.logDebug("NativeAdDownloader.onPostExecute(), result is null ");
            listener.onAdFailed(AdRequest.ErrorCode.NETWORK_ERROR);
            return ;
        }

        switch (Integer.parseInt(result.ret_code)) {
            // ret_code "0" means no ad, and onNoAd is called without an error code.
            case 0:
                listener.onNoAd();
                break;

            case 200:

                if (result instanceof AdResponse) {
                    int adType = Integer.parseInt(result.c_type);

                    switch (adType) {
                        // native ad types
                        case 5:
                        case 6:
                        case 7:
                            listener.onAdReceived(adType, result);
                            break;

                        default:
                            listener.onAdFailed(AdRequest.ErrorCode.INTERNAL_ERROR);
                            break;
                    }
                } else {
                    listener.onAdFailed(AdRequest.ErrorCode.NETWORK_ERROR);
                }

                break;

            // Any other ret_code, including the "999999" that requestAd builds when the policy
            // refuses the request, is reported as INVALID_REQUEST.
            default:
                listener.onAdFailed(AdRequest.ErrorCode.INVALID_REQUEST);
                break;
        }

        /** SendPackageInfo Setting */
        new SendPackageInfo(context, clientId, packageSend);
    }

}
