package com.skplanet.tad.common;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.skplanet.tad.content.SaidBundle;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.UUID;

public class SdkUtils {

	/**
	 * said 를 해당 action 을 받는 receiver 들에게 broadcast 로 전송.
	 * 
	 * @param context
	 * @param saidBundle
	 */
	public static void sendBroadcastSaid(Context context, SaidBundle saidBundle) {
		Intent intent = new Intent();
		intent.setAction("com.skplanet.syrupad.action.SAID_CHANGED");
		// Receivers read these three extra keys; the names must match getSaidBundleFromIntent.
		intent.putExtra("said", saidBundle.said);
		intent.putExtra("said.timestamp", saidBundle.timestamp);
		intent.putExtra("package", context.getPackageName());

		// A copy, so setting a target class below leaves the original implicit intent untouched.
		Intent newIntent = new Intent(intent);

		// Resolved against the implicit action before any class name is set; each match then gets
		// its own explicit broadcast.
		List<ResolveInfo> infos = context.getPackageManager().queryBroadcastReceivers(
				newIntent, 0);
		for (ResolveInfo info : infos) {
			// The target is overwritten on each pass, so every receiver gets one explicit send of
			// the same extras.
			newIntent.setClassName(info.activityInfo.packageName,
					info.activityInfo.name);
			context.sendBroadcast(newIntent);
			Logger.logSaidBundle("[SYNC] sent ACTION_SAID_CHANGED, from : " + context.getPackageName(), saidBundle);
		}
	}

	/**
	 * 
	 * SAID 와 timestamp 를 preference 에 저장한다.
	 * 
	 * @param context
	 * @param saidBundle
	 */
	public static void writeSaidAndTimestampToPreference(Context context, SaidBundle saidBundle) {
		SharedPreferences sharePref = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sharePref.edit();
		editor.putString("com.skplanet.syrupad.said", saidBundle.said);
		editor.putLong("com.skplanet.syrupad.said.timestamp", saidBundle.timestamp);
		// Synchronous write; the call blocks until both values are on disk.
		editor.commit();
		
		Logger.logSaidBundle("[SYNC] saved SAID local", saidBundle);
	}

	/**
	 * 저장되어있는(preference 등..) 값을 무시하고, 새 SAID 를 새로 생성함.
	 * 
	 * @return
	 */
	public static SaidBundle getSaidBundleNew() {
		SaidBundle saidBundle = new SaidBundle();
		// A fresh random UUID each call, so two calls never share an id in practice.
		saidBundle.said = UUID.randomUUID().toString();
		saidBundle.timestamp = System.currentTimeMillis();
		return saidBundle;
	}

	/**
	 * broadcast 로 전달받은 intent 로 부터 SaidBundle 을 꺼내서 리턴.
	 * 
	 * @param intent
	 * @return
	 */
	public static SaidBundle getSaidBundleFromIntent(Intent intent) {
		SaidBundle saidBundle = new SaidBundle();
		saidBundle.said = intent.getStringExtra("said");
		// A missing timestamp becomes Long.MAX_VALUE, so getOldestSaidBundle never picks such a
		// bundle over a timestamped one. getExtras() is null when the intent has no extras, which
		// throws here.
		saidBundle.timestamp = intent.getExtras().getLong("said.timestamp",
				Long.MAX_VALUE);
		return saidBundle;
	}

	/**
	 * preference 에 저장된 local 값을 읽어서 리턴.
	 * 
	 * @param context
	 * @return
	 */
	public static SaidBundle getSaidBundleFromPreference(Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		
		SaidBundle saidBundle = new SaidBundle();
		// Null when nothing has been saved yet; the timestamp then defaults to Long.MAX_VALUE.
		saidBundle.said = sp.getString("com.skplanet.syrupad.said", null);
		saidBundle.timestamp = sp.getLong("com.skplanet.syrupad.said.timestamp", Long.MAX_VALUE);
		return saidBundle;
	}
	
	// storage 에 저장된 SaidBundle 을 읽어서 리턴.
	public static SaidBundle getSaidBundleFromStorage(Context context) {
		return SaidStorage.readSaid(context);
	}
	
	/**
	 * List<SaidBundle> 중에서 timestamp 가 가장 오래된 것 하나를 리턴.
	 * 
	 * @param saidBundleList
	 * @return
	 */
	public static SaidBundle getOldestSaidBundle(List<SaidBundle> saidBundleList) {
		// On a tie the first bundle wins, since only a strictly smaller timestamp moves the
		// position. An empty list throws IndexOutOfBoundsException at the final get.
		int position = 0;
		long timestamp = Long.MAX_VALUE;
		for (int i = 0; i < saidBundleList.size(); i ++) {
			if (saidBundleList.get(i).timestamp < timestamp) {
				timestamp = saidBundleList.get(i).timestamp;
				position = i;
			}
		}
		return saidBundleList.get(position);
	}
	
	/**
	 * width x height 형태의 사이즈 문자열에서 width 값 리턴.
	 * 
	 * @param param param string format such as  "600x500"
	 * @return
	 */
	public static int getWidthFromWxH(String param) {
		if (TextUtils.isEmpty(param)) {
			return 0;
		}
		int result = 0;
		// For "600x500" this gives ["600","500"] and returns 600; a non-numeric part such as
		// "ax500" gives 0.
		String[] paramArray = param.split("x");
		try {
			result = Integer.parseInt(paramArray[0]);
		} catch (Exception e) {
			return 0;
		}
		return result;
	}
	
	/**
	 * width x height 형태의 사이즈 문자열에서 height 값 리턴.
	 * 
	 * @param param "600x500"
	 * @return
	 */
	public static int getHeightFromWxH(String param) {
		if (TextUtils.isEmpty(param)) {
			return 0;
		}
		int result = 0;
		// For "600x500" this returns 500; with no "x", as in "600", index 1 is missing and the
		// catch returns 0.
		String[] paramArray = param.split("x");
		try {
			result = Integer.parseInt(paramArray[1]);
		} catch (Exception e) {
			return 0;
		}
		return result;
	}
	
	/**
	 * sdcard read/write 권한 여부 및 sdcard mounted 상태 여부를 통해 sdcard 사용가능 여부를 리턴.
	 * 
	 * @param context
	 * @return
	 */
	public static boolean isAvailableSdcard(Context context) {
		int readExtPermissionCheck = context.checkCallingOrSelfPermission("android.permission.READ_EXTERNAL_STORAGE");
		int writeExtPermissionCheck = context.checkCallingOrSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE");
		
		// Both permissions are required; either one denied means no sdcard use, whatever the mount
		// state.
		if (readExtPermissionCheck == PackageManager.PERMISSION_DENIED) {
			return false;
		}
		if (writeExtPermissionCheck == PackageManager.PERMISSION_DENIED) {
			return false;
		}
		
       return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}
	
	/**
	 * image url 로 부터 Drawable 객체를 리턴.
	 * 
	 * @param imageUrl
	 * @return
	 */
	public static Drawable getDrawableFromUrl(String imageUrl) {
        Drawable drawable = null;
        try {
            URL url = new URL(imageUrl);
            // Opens a network connection on the calling thread; any IOException or bad URL gives
            // null.
            InputStream inputStream = (InputStream) url.getContent();
            // May itself return null when the stream cannot be decoded.
            drawable = Drawable.createFromStream(inputStream, null);
            inputStream.close();
        } catch (MalformedURLException e) {
        	return null;
        } catch (IOException e) {
        	return null;
        }
        return drawable;
    }
	
	public static String getSdkVersion() {
		return "3.16.5";
	}
}
