/*
 * Runs one display-ad fetch for a client and slot, then turns the server's reply into a listener
 * callback. doInBackground checks the inherited context, listener, clientId and slot, calls
 * updatePolicy and then requestAd, and returns their AdResponse or null. Unless the task was
 * cancelled, onPostExecute maps null to NETWORK_ERROR and passes a real response to processResult,
 * which picks onNoAd, onAdReceived or onAdFailed from ret_code and c_type.
 */
package com.skplanet.tad.controller;

import android.content.Context;
import android.text.TextUtils;

import com.skplanet.tad.AdRequest;
import com.skplanet.tad.common.Logger;
import com.skplanet.tad.protocol.AdResponse;

/**
 * 광고를 다운로드하고 결과를 처리하는 다운로더 클래스
 */
public class DisplayAdDownloader extends AdDownloader {

    /**
     * 다운로더를 생성자로 초기화한다.
     *
     * @param context      Context
     * @param listener     광고 결과를 처리하기 위한 리스너
     * @param clientId     Client ID
     * @param nativeLayout 레이아웃 ID
     * @param adRequest    AdRequest 객체
     * @param useDevServer 테스트 모드 여부
     */
    public DisplayAdDownloader(Context context, DownloaderListener listener, String clientId, int nativeLayout,
                               AdRequest adRequest, boolean useDevServer) {
        super(context, listener, clientId, nativeLayout, adRequest, useDevServer);
    }

    @Override
    protected AdResponse doInBackground(Void... params) {
        Logger.info("DisplayAdDownloader is executed. clientId : " + clientId + ", slotNo : " + slot + ", testMode : " + useDevServer);

        // A missing required value returns null instead of throwing, so onPostExecute reports it
        // as NETWORK_ERROR like any other null result.
        if (context == null || listener == null ||
                TextUtils.isEmpty(clientId) || TextUtils.isEmpty(slot)) {
            Logger.info("DisplayAdDownloader.doInBackground() error > required parameters is null.");
            return null;

        }

        // Both calls share one try, so an exception from the policy step skips the request and
        // also yields null.
        try {
            updatePolicy(context, clientId);

            // == request ad ===================================================================================
            return requestAd(context, clientId);

        } catch (Exception e) {
            Logger.error("DisplayAdDownloader.doInBackground()", e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(AdResponse adResponse) {
        Logger.info("DisplayAdDownloader.onPostExecute called");

        // A cancelled task reports nothing to the listener, not even a failure.
        if (isCancelled()) {
            Logger.info("DisplayAdDownloader.onPostExecute(), task is canceled.");
            return;
        }

        if (adResponse instanceof AdResponse) {
            try {
                // Any exception here becomes INTERNAL_ERROR, including a non-numeric ret_code or
                // c_type and anything thrown inside a listener callback.
                processResult(adResponse);
            } catch (Exception e) {
                listener.onAdFailed(AdRequest.ErrorCode.INTERNAL_ERROR);
            }

        } else {
            listener.onAdFailed(AdRequest.ErrorCode.NETWORK_ERROR);
        }
    }

    private void processResult(AdResponse ar) throws Exception {
        if (TextUtils.isEmpty(ar.ret_code)) {
            throw new Exception("DisplayAdDownloader.processResult(), internal error, inAppResult.ret_code == null");
        }
        // A ret_code of 0 means no ad and 200 means an ad. Any other number, for example 500, ends
        // as INVALID_REQUEST.
        switch (Integer.parseInt(ar.ret_code)) {
            // 광고가 없는 경우 광고를 표시하지 않음.
            case 0:
                listener.onNoAd();
                break;
            // 광고가 있으므로 광고타입별로 처리
            case 200:
                // A 200 reply also needs x_bypass, c_type and c_url; without them it becomes an
                // internal error.
                if (TextUtils.isEmpty(ar.x_bypass) || TextUtils.isEmpty(ar.c_type) || TextUtils.isEmpty(ar.c_url)) {
                    throw new Exception("DisplayAdDownloader.processResult(), internal error, field error");
                }

                int cType = Integer.parseInt(ar.c_type);

                // Only c_type 2 has an extra requirement, a non-null c_data. Every other type
                // reaches onAdReceived with no further check.
                switch (cType) {
                    // 이 타입은 c_data가 반드시 있어야 한다.
                    case 2:
                        if (ar.c_data == null) {
                            throw new Exception("DisplayAdDownloader.processResult(), internal error, inAppResult.c_data == null");
                        }
                        break;
                }

                listener.onAdReceived(cType, ar);

                break;
            default:
                listener.onAdFailed(AdRequest.ErrorCode.INVALID_REQUEST);
                break;
        }
    }
}
