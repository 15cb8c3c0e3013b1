/*
 * Receives a Bundle, such as the one openUri builds, and onCreate dispatches on its LANDING_TYPE.
 * The overridden startActivity sends the pending present and leave-application messages only after
 * a launch succeeds. The dismiss message is sent when the activity regains focus more than 250 ms
 * after launch (for non-video types), or for video when the activity pauses while finishing. The
 * three Message fields are static and shared across instances; each is sent at most once and then
 * cleared, so they must be set through the setters before this activity starts.
 */
package com.skplanet.tad;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.skplanet.tad.common.Logger;
import com.skplanet.tad.mraid.controller.MraidController;
import com.skplanet.tad.mraid.controller.util.MraidPlayer;
import com.skplanet.tad.mraid.controller.util.MraidPlayerListener;
import com.skplanet.tad.view.DetailDialog;

import java.util.List;

/**
 * Trampoline activity that opens an ad landing target (browser URI, calendar edit screen,
 * full-screen video, an installed app or the detail page) chosen by the LANDING_TYPE extra, then
 * finishes itself when the user comes back.
 */
public class AdActivity extends Activity implements MraidPlayerListener {

	/**
	 * Set after launchLanding returns. Focus gained within 250 ms of that time is treated as the
	 * first focus, not as a return from the target.
	 */
	private long launchTime = 0;

	// 착신 타입들
	public static final int LANDING_OPEN = 200;
	public static final int CREATE_CALENDAR = 205;
	public static final int PLAY_VIDEO = 208;
	public static final int RUN_APP = 211;
	public static final int SHOW_DETAIL = 999;

	// 착신 타입별 추가 데이터 키
	public static final String LANDING_TYPE = "landing.type";
	public static final String LANDING_URL = "landing.url";
	public static final String LANDING_BROWSER = "landing.browser";
	public static final String LANDING_CALENDAR_DES = "landing.calendar.des";
	public static final String LANDING_CALENDAR_LOC = "landing.calendar.loc";
	public static final String LANDING_CALENDAR_SUM = "landing.calendar.sum";
	public static final String LANDING_CALENDAR_STA = "landing.calendar.sta";
	public static final String LANDING_CALENDAR_END = "landing.calendar.end";
	public static final String LANDING_RUN_PACKAGE = "landing.run.package.name";

	// 나갈때
	private static Message dismissMessage;

	// 들어올때
	private static Message presentMessage;

	// 앱 나갈때
	private static Message leaveAppMessage;

	private MraidPlayer player;

	@Override
	protected void onCreate(Bundle saveInstanceState) {
		super.onCreate(saveInstanceState);
		Bundle data = getIntent().getExtras();
		launchLanding(data);
		launchTime = System.currentTimeMillis();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		Bundle data = getIntent().getExtras();
		int type = data.getInt(AdActivity.LANDING_TYPE);
		// 다른 화면에서 돌아와 포커스를 다시 얻으면 종료한다.
		if (hasFocus && type != PLAY_VIDEO) {
			// Example: focus regained 3 s after launch sends dismiss and finishes; focus at 100 ms
			// is ignored. Video is excluded because its player runs inside this activity.
			if ((System.currentTimeMillis() - launchTime) > 250) {
				if (dismissMessage != null) {
					dismissMessage.sendToTarget();
					dismissMessage = null;
				}
				finish();
			}
		}
		super.onWindowFocusChanged(hasFocus);
	}

	@Override
	public void startActivity(Intent intent) {
		try {
			super.startActivity(intent);

			if (presentMessage != null) {
				presentMessage.sendToTarget();
				presentMessage = null;
			}

			if (leaveAppMessage != null) {
				leaveAppMessage.sendToTarget();
				leaveAppMessage = null;
			}
		} catch (ActivityNotFoundException e) {
			// The pending present and leave messages stay set, since they are cleared only after a
			// successful launch.
			e.printStackTrace();
			finish();
		}
	}

	private void launchLanding(Bundle data) {
		if (data != null) {
			int type = data.getInt(AdActivity.LANDING_TYPE);
			switch (type) {
			case LANDING_OPEN: {
				try {
					String strURL = data.getString(LANDING_URL);
					// URI_INTENT_SCHEME also parses intent: URIs. Clearing component and selector
					// and adding BROWSABLE means the URI itself cannot name the target; only
					// findBrowser below may set a component.
					Intent intent = Intent.parseUri(
							strURL, Intent.URI_INTENT_SCHEME);
					intent.addCategory(Intent.CATEGORY_BROWSABLE);
					intent.setComponent(null);
					intent.setSelector(null);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

					String[] preferredBrowsers = data
							.getStringArray(LANDING_BROWSER);
					// Only http and https get a chosen browser. A null result, or an error
					// swallowed from findBrowser, leaves the system to pick the handler.
					if (intent.getScheme().equals("http")
							|| intent.getScheme().equals("https")) {
						try {
							// open type preferredBrowsers
							ComponentName componentName = findBrowser(preferredBrowsers);
							intent.setComponent(componentName);
						} catch (Throwable e2) {
						}
					}
					startActivity(intent);
				} catch (Throwable e) {
					// ActivityNotFoundException case is include
					Logger.logException("AdActivity.launchLanding(), LANDING_OPEN",
							e);
				}
			}
				break;
			case CREATE_CALENDAR: {
				long start = Long
						.parseLong(data.getString(LANDING_CALENDAR_STA));
				long end = Long.parseLong(data.getString(LANDING_CALENDAR_END));
				Intent intent = new Intent(Intent.ACTION_EDIT);
				// ACTION_EDIT with the event item type opens a calendar edit screen prefilled from
				// the extras.
				intent.setType("vnd.android.cursor.item/event");
				intent.putExtra("beginTime", start);
				intent.putExtra("endTime", end);
				intent.putExtra("title",
						data.getString(LANDING_CALENDAR_SUM));
				intent.putExtra("description",
						data.getString(LANDING_CALENDAR_DES));
				intent.putExtra("eventLocation",
						data.getString(LANDING_CALENDAR_LOC));
				startActivity(intent);
			}
				break;
			case PLAY_VIDEO: {
				// Window features must be requested before setContentView, which comes a few lines
				// below.
				requestWindowFeature(Window.FEATURE_NO_TITLE);
				getWindow().setFlags(
						WindowManager.LayoutParams.FLAG_FULLSCREEN,
						WindowManager.LayoutParams.FLAG_FULLSCREEN);
				MraidController.PlayerProperties properties = data
						.getParcelable("player_properties");
				String url = data.getString("player_url");
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				player = new MraidPlayer(AdActivity.this);
				player.setLayoutParams(new FrameLayout.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT,
						ViewGroup.LayoutParams.FILL_PARENT, Gravity.CENTER));

				player.setPlayData(properties, url);
				player.setListener(AdActivity.this);

				FrameLayout layout = new FrameLayout(AdActivity.this);
				layout.setLayoutParams(new FrameLayout.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT,
						ViewGroup.LayoutParams.FILL_PARENT));
				layout.setBackgroundColor(Color.TRANSPARENT);

				layout.addView(player);

				setContentView(layout);

				player.playVideo();
				// Sent here because the video plays inside this activity rather than through
				// startActivity.
				if (presentMessage != null) {
					presentMessage.sendToTarget();
					presentMessage = null;
				}
			}
				break;
			case RUN_APP: {
				// Null when the package has no launcher entry: then, as when no activity handles an
				// intent, the trampoline finishes.
				Intent intent = getPackageManager().getLaunchIntentForPackage(
						data.getString(LANDING_RUN_PACKAGE));
				if (intent != null) {
					startActivity(intent);
				} else {
					finish();
				}
			}
				break;
			case SHOW_DETAIL: {
				// The detail dialog stays inside this activity, so the screen counts as presented
				// here.
				if (presentMessage != null) {
					presentMessage.sendToTarget();
					presentMessage = null;
				}
				new DetailDialog(AdActivity.this, data.getString(LANDING_URL)).show();
			}
				break;
			}
		} else {
			Logger.logDebug("AdActivity.launchLanding(), parameter data is null");
			finish();
		}
	}

	/**
	 * Each setter replaces any message of its kind that has not yet been sent.
	 */
	public static void setOnDismissScreen(Message message) {
		dismissMessage = message;
	}

	public static void setOnPresentScreen(Message message) {
		presentMessage = message;
	}

	public static void setOnLeaveApplication(Message message) {
		leaveAppMessage = message;
	}

	@Override
	protected void onPause() {
		// Only the video case has a player; it is released, and dismiss is sent, only when the
		// activity is really finishing.
		if (this.isFinishing() && player != null) {
			player.releasePlayer();
			if (dismissMessage != null) {
				dismissMessage.sendToTarget();
				dismissMessage = null;
			}
		}
		super.onPause();
	}

	@Override
	public void onError() {
		finish();
	}

	@Override
	public void onPrepared() {
	}

	@Override
	public void onComplete() {
		finish();
	}

	public static void openUri(Context context, String uri,
			String[] preferredBrowsers) {
		try {
			Intent testIntent = Intent.parseUri(uri, Intent.URI_INTENT_SCHEME);
			ResolveInfo info = context.getPackageManager().resolveActivity(
					testIntent, 0);
			// The trampoline starts only when some activity can handle the URI; otherwise nothing
			// happens.
			if (info != null) {
				Bundle param = new Bundle();
				param.putInt(AdActivity.LANDING_TYPE,
						AdActivity.LANDING_OPEN);
				param.putString(AdActivity.LANDING_URL, uri);
				param.putStringArray(AdActivity.LANDING_BROWSER,
						preferredBrowsers);
				Intent intent = new Intent(context, AdActivity.class);
				intent.putExtras(param);
				context.startActivity(intent);
			}
		} catch (Exception e) {
			Logger.logException("AdActivity.openUri()", e);
		}
	}

	// open type preferredBrowsers
	@SuppressLint("WrongConstant")
	private ComponentName findBrowser(String[] preferredBrowsers) {
		// Walks the entries in order. PREFERRED returns the default browser if one is set and
		// otherwise moves to the next entry. OLDEST returns the earliest-installed browser, even
		// if null, and stops. Any other entry is a package name matched against the activities
		// that handle a fixed http URL. Example: PREFERRED then OLDEST, with no default set,
		// yields the oldest browser.
		if (preferredBrowsers != null) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse("http://www.google.com"));
			@SuppressWarnings("deprecation")
			List<ResolveInfo> resolveInfos = getPackageManager()
					.queryIntentActivities(intent,
							PackageManager.MATCH_ALL);
			ComponentName preferredComponent = getDefaultBrowser(intent);
			ComponentName oldestComponent = findOldestBrowser(intent);

			for (int i = 0; i < preferredBrowsers.length; i++) {
				if (preferredBrowsers[i].equals("PREFERRED")) {
					if (preferredComponent != null) {
						return preferredComponent;
					}
				} else if (preferredBrowsers[i].equals("OLDEST")) {
					return oldestComponent;
				} else {
					for (int j = 0; j < resolveInfos.size(); j++) {
						ResolveInfo info = resolveInfos.get(j);
						if (info.activityInfo.packageName
								.equals(preferredBrowsers[i])) {
							return new ComponentName(
									info.activityInfo.packageName,
									info.activityInfo.name);
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * Keeps the handler with the smallest firstInstallTime; if a package lookup fails, that
	 * comparison is skipped and the current pick stays.
	 */
	@SuppressLint("WrongConstant")
	private ComponentName findOldestBrowser(Intent intent) {
		@SuppressWarnings("deprecation")
		List<ResolveInfo> resolveInfos = getPackageManager()
				.queryIntentActivities(intent,
						PackageManager.MATCH_ALL);
		if (resolveInfos.size() == 0) {
			return null;
		}
		ResolveInfo oldestInfo = resolveInfos.get(0);
		for (int i = 1; i < resolveInfos.size(); i++) {
			ResolveInfo info = resolveInfos.get(i);
			try {
				if (getPackageManager().getPackageInfo(
						oldestInfo.activityInfo.packageName, 0).firstInstallTime > getPackageManager()
						.getPackageInfo(info.activityInfo.packageName, 0).firstInstallTime) {
					oldestInfo = info;
				}
			} catch (Throwable t) {
			}
		}
		return new ComponentName(oldestInfo.activityInfo.packageName,
				oldestInfo.activityInfo.name);
	}

	private ComponentName getDefaultBrowser(Intent intent) {
		ResolveInfo defaultInfo = getPackageManager().resolveActivity(intent,
				PackageManager.MATCH_DEFAULT_ONLY);
		// When no default browser is set, the resolved activity is the system chooser, which is
		// reported here as no default.
		if (defaultInfo.activityInfo.name
				.equals("com.android.internal.app.ResolverActivity")) {
			Logger.logDebug("AdActivity.getDefaultBrowserComponentName(), found ResolverActivity");
			// 기본 브라우저가 정해지지 않아 레졸버 액티비티가 선택된 상황
			return null;
		}
		return new ComponentName(
				defaultInfo.activityInfo.applicationInfo.packageName,
				defaultInfo.activityInfo.name);
	}
}
