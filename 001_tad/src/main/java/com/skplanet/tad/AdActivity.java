/*
 * Starts one landing action from the int "landing.type" and string extras in its launch intent: it
 * opens a URI, prefills a calendar event, plays video full screen, launches an installed app, or
 * shows a detail dialog. Callers register one-shot Messages through the static setters before
 * calling startLanding or starting the activity. The activity sends startMessage and launchMessage
 * once an outside activity has started (or, for the player and dialog, at once), and sends
 * finishMessage as it closes. It finishes itself when it regains focus, when launching fails, or
 * when the player ends.
 */
package com.skplanet.tad;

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
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.skplanet.tad.common.Logger;
import com.skplanet.tad.mraid.controller.MraidController;
import com.skplanet.tad.mraid.controller.util.MraidPlayer;
import com.skplanet.tad.mraid.controller.util.MraidPlayerListener;
import com.skplanet.tad.view.DetailDialog;

import java.net.URISyntaxException;
import java.util.List;

/***
 * Landing 유형에 따라 브라우저, 캘린더, 플레이어, 앱 실행, 상세 화면을 띄우는 Activity
 */
public class AdActivity extends Activity implements MraidPlayerListener {
    /**
     * Static, so they are shared by every instance and consumed by whichever instance first
     * reaches the matching point; each is set to null after sendToTarget so it is delivered only
     * once.
     */
    private static Message finishMessage;
    private static Message startMessage;
    private static Message launchMessage;
    /**
     * Set after launchLanding returns; onWindowFocusChanged uses it to ignore focus gains within
     * 250 ms of creation.
     */
    private long launchTime = 0;

    private MraidPlayer player;
    private FrameLayout container;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        launchLanding(getIntent().getExtras());
        launchTime = System.currentTimeMillis();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Type 208 is skipped because the player stays up until onError or onComplete finishes it.
        // Example: a URI landing created at time t that regains focus at t+5000 sends
        // finishMessage and finishes, while one that gains focus at t+100 does not.
        int type = getIntent().getExtras().getInt("landing.type");

        //208:player의 경우 바로 종료하지않음
        if ( (hasFocus && (type != 208)) && (System.currentTimeMillis() - launchTime > 250) ){
            if (finishMessage != null) {
                finishMessage.sendToTarget();
                finishMessage = null;
            }

            finish();
        }

        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    public void startActivity(Intent intent) {
        // Overrides every startActivity call from launchLanding, so start and launch messages fire
        // only after the platform accepted the intent.
        try {
            super.startActivity(intent);

            if (startMessage != null) {
                startMessage.sendToTarget();
                startMessage = null;
            }

            if (launchMessage != null) {
                launchMessage.sendToTarget();
                launchMessage = null;
            }
        } catch (ActivityNotFoundException e) {
            // On failure the pending start and launch messages stay unsent, and the activity
            // closes.
            e.printStackTrace();
            finish();
        }
    }

    // 가장 먼저 설치된 브라우저를 선택
    private ComponentName findBrowserComponent() {
        // Chooses the handler with the smallest firstInstallTime. Example: install times 300, 100,
        // 200 give the second. On a tie the earlier list entry is kept, and a
        // NameNotFoundException leaves the current best unchanged.
        ResolveInfo bestMatchInfo = null;
        Intent browserIntentDummy = new Intent(Intent.ACTION_VIEW);
        browserIntentDummy.setData(Uri.parse("http://www.google.com"));

        List<ResolveInfo> list = getPackageManager().queryIntentActivities(browserIntentDummy,
                PackageManager.MATCH_DEFAULT_ONLY);

        for (int i = 0 ; i < list.size() ; i++) {
            ResolveInfo info = list.get(i);

            if (bestMatchInfo == null) {
                bestMatchInfo = info;
                continue;
            }

            try {
                if ( getPackageManager().getPackageInfo(bestMatchInfo.activityInfo.packageName, 0).firstInstallTime >
                        getPackageManager().getPackageInfo(info.activityInfo.packageName, 0).firstInstallTime ) {
                    bestMatchInfo = info;
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        if (bestMatchInfo != null) {
            return new ComponentName(bestMatchInfo.activityInfo.packageName, bestMatchInfo.activityInfo.name);
        }

        // Reached only when no activity handles http view intents.
        return null;
    }

    private void launchLanding(Bundle args) {
        if (args != null) {
            int type = args.getInt("landing.type");

            switch (type) {
            case 200: {
                try {
                    // The URI may use the intent: scheme. Component and selector are cleared and
                    // BROWSABLE is added, so only browsable activities can resolve it.
                    Intent intent = Intent.parseUri(args.getString("landing.url"), Intent.URI_INTENT_SCHEME);
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setComponent(null);
                    intent.setSelector(null);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    if ( ("http".equals(intent.getScheme())) ||
                         ("https".equals(intent.getScheme())) ) {
                        // If no browser is found this sets a null component, which leaves normal
                        // resolution in place.
                        intent.setComponent(findBrowserComponent());
                    }

                    startActivity(intent);
                } catch (URISyntaxException e) {
                    // A bad URI starts nothing and the activity is not finished here.
                    e.printStackTrace();
                }
            }
                break;

            case 205: {
                // Both times must be numeric strings; Long.parseLong throws otherwise.
                long sta = Long.parseLong(args.getString("landing.calendar.sta"));
                long end = Long.parseLong(args.getString("landing.calendar.end"));

                Intent intent = new Intent(Intent.ACTION_EDIT);
                intent.setType("vnd.android.cursor.item/event");
                intent.putExtra("beginTime", sta);
                intent.putExtra(android.provider.CalendarContract.EXTRA_EVENT_END_TIME, end);
                intent.putExtra("title", args.getString("landing.calendar.sum"));
                intent.putExtra("description", args.getString("landing.calendar.des"));
                intent.putExtra("eventLocation", args.getString("landing.calendar.loc"));

                startActivity(intent);
            }
                break;

            case 208: {
                // requestWindowFeature has to run before setContentView below, or Android throws.
                requestWindowFeature(Window.FEATURE_NO_TITLE);
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);

                MraidController.PlayerProperties properties =
                        args.getParcelable("player_properties");
                String url = args.getString("player_url");

                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

                player = new MraidPlayer(this);
                player.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
                player.setPlayData(properties, url);
                player.setListener(this); // listening the player status


                container = new FrameLayout(this);
                container.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                container.setBackgroundColor(Color.TRANSPARENT);
                container.addView(player); // player into container
                setContentView(container); // set as contents of activity

                player.playVideo();

                // No outside activity is started for the player, so the start message is sent here
                // directly.
                if (startMessage != null) {
                    startMessage.sendToTarget();
                    startMessage = null;
                }
            }
                break;

            case 211: {
                Intent intent;

                // Null when the package has no launcher entry: then, as when no activity handles an
                // intent, the activity finishes.
                intent = getPackageManager().getLaunchIntentForPackage(args.getString("landing.run.package.name"));

                if (intent != null) {
                    startActivity(intent);
                } else {
                    finish();
                }
            }
                break;

            case 999: {
                // The dialog is shown inside this activity, so the start message is sent directly
                // as well.
                if (startMessage != null) {
                    startMessage.sendToTarget();
                    startMessage = null;
                }

                DetailDialog detailDialog = new DetailDialog(this, args.getString("landing.url"));
                detailDialog.show();
            }
                break;
            }
        } else {
            Logger.error("AdActivity.launchLanding(), parameter data is null");
            finish();
        }
    }

    /**
     * These setters only store the message; it is sent later by the instance that reaches the
     * matching point.
     */
    public static void setFinishMessage(Message message) {
        finishMessage = message;
    }

    public static void setStartMessage(Message message) {
        startMessage = message;
    }

    public static void setLaunchMessage(Message message) {
        launchMessage = message;
    }

    @Override
    protected void onPause() {
        // Only when the activity is really closing and the player was created is the player
        // released and finishMessage sent.
        if (this.isFinishing()) {
            if (player != null) {
                player.releasePlayer();
                if (finishMessage != null) {
                    finishMessage.sendToTarget();
                    finishMessage = null;
                }
            }
        }
        super.onPause();
    }

    public static void startLanding(Context context, String uri) {
        try {
            // Launch only if some activity can handle the uri.
            final Intent intent = Intent.parseUri(uri, Intent.URI_INTENT_SCHEME);
            // Only the raw uri is checked, without the BROWSABLE category and browser component
            // added later in launchLanding.
            boolean activityExists = context.getPackageManager().resolveActivity(intent, 0 /* no flags */) != null;

            if (activityExists) {
                Bundle bundle = new Bundle();
                bundle.putInt("landing.type", 200);
                bundle.putString("landing.url", uri);

                // Launched as landing type 200 carrying the original uri. Any exception, including
                // URISyntaxException, is printed and nothing is started.
                Intent adActivityIntent = new Intent(context, AdActivity.class);
                adActivityIntent.putExtras(bundle);
                context.startActivity(adActivityIntent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPrepared() {

    }

    @Override
    public void onError() {
        // Both player callbacks finish the activity, which makes onPause release the player and
        // send finishMessage.
        finish();
    }

    @Override
    public void onComplete() {
        finish();
    }

}
