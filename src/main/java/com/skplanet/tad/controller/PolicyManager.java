/*
 * Keeps one ad-control state per clientId, a PolicySnapshot of rules plus an AdHistory of
 * counters, in a static map backed by serialized files under the app's files directory. getPolicy
 * loads an entry on first use and builds default objects when a file is absent. canAdRequest tests
 * the blacklist, reject, request-frequency and impression-frequency rules against the history. req
 * and imp update and persist the history but read only the map, so they do nothing until a
 * getPolicy caller has loaded that clientId. shouldDownload and shouldSave decide when to refresh
 * and store the snapshot.
 */
package com.skplanet.tad.controller;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.skplanet.tad.common.DeviceInfo;
import com.skplanet.tad.common.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Calendar;
import java.util.HashMap;

public class PolicyManager {

    /**
     * SharedPreferences file that holds, under each clientId key, the last policy download time in
     * milliseconds. shouldDownload reads it, and updateTimestamp and resetTimestamp write it.
     */
    private static final String PREF_NAME = "com.skplanet.tad.policy.timestamp";
    private static final String POLICY_DIR_NAME = "syrupad_policy";

    /**
     * Process-wide map from clientId to its loaded state. Only getPolicy adds entries and only
     * delete removes them.
     */
    private static final HashMap<String, AdControlState> policyCache = new HashMap<String, AdControlState>();

    /**
     * Map lookup that never loads from disk. It also returns null when the entry lacks a snapshot
     * or history, so req, imp and the print helpers can use both without further checks.
     */
    private static AdControlState getCachedPolicy(String clientId) {
        AdControlState policy = policyCache.get(clientId);
        if (policy == null || policy.snapshot == null || policy.history == null) {
            return null;
        }
        return policy;
    }

    /**
     * Reads each of the two files when present and otherwise starts from a default object, so a
     * first run with no files still yields a state. Read or cast failures propagate for getPolicy
     * to handle.
     */
    private static AdControlState loadPolicy(Context context, String clientId) throws IOException, ClassNotFoundException {
        PolicySnapshot snapshot = null;
        AdHistory history = null;
        ObjectInputStream in = null;

        File dir = new File(context.getFilesDir().getAbsolutePath() + File.separator + POLICY_DIR_NAME);
        dir.mkdirs();

        // PolicySnapshot
        File fileSnapshot = new File(dir.getAbsolutePath() + File.separator + clientId + ".snapshot");
        // Each stream is closed in finally, so a failed readObject or cast does not leave the file
        // open.
        if (fileSnapshot.exists()) {
            in = new ObjectInputStream(new FileInputStream(fileSnapshot.getAbsolutePath()));
            try {
                snapshot = (PolicySnapshot) in.readObject();
            } finally {
                in.close();
            }
            Logger.debug("PolicyManager, snapshot is loaded.");
        } else {
            snapshot = new PolicySnapshot();
            Logger.debug("PolicyManager, default snapshot is created.");
        }

        // AdHistory
        File fileHistory = new File(dir.getAbsolutePath() + File.separator + clientId + ".history");
        if (fileHistory.exists()) {
            in = new ObjectInputStream(new FileInputStream(fileHistory.getAbsolutePath()));
            try {
                history = (AdHistory) in.readObject();
            } finally {
                in.close();
            }
            Logger.debug("PolicyManager, history is loaded.");
        } else {
            history = new AdHistory();
            Logger.debug("PolicyManager, default history is created.");
        }

        Logger.debug("PolicyManager, policy is loaded. revision : " + snapshot.revision + ", interval : " + snapshot.interval);
        Logger.verbose(snapshot.toString());
        Logger.verbose(history.toString());

        return new AdControlState(snapshot, history);
    }

    /**
     * Returns the cached state, or loads and caches it. A failed load returns null without
     * caching, so the next call reads the disk again; public callers treat null as no policy.
     */
    private static AdControlState getPolicy(Context context, String clientId) {
        // 캐시에 있는 경우
        AdControlState policy = policyCache.get(clientId);
        if (policy != null) {
            return policy;
        }
        // 캐시에 없는 경우
        try {
            policy = loadPolicy(context, clientId);
            policyCache.put(clientId, policy);
        } catch (Exception e) {
            Logger.debug("PolicyManager, failed to load policy.");
            policy = null;
        }
        return policy;
    }

    // == 정책 확인 함수들 ===============================================================
    // 같은 날짜인지 확인하는 함수
    private static boolean isSameDay(long timestamp) {
        // Both Calendars use the default time zone, so day boundaries follow local time. A
        // timestamp of 0 falls in 1970 and never counts as today.
        Calendar today = Calendar.getInstance();
        Calendar later = Calendar.getInstance();
        later.setTimeInMillis(timestamp);

        // Day of year alone repeats every year, so the year is compared as well.
        if (today.get(Calendar.DAY_OF_YEAR) == later.get(Calendar.DAY_OF_YEAR) && today.get(Calendar.YEAR) == later.get(Calendar.YEAR)) {
            return true;
        }
        return false;
    }

    // blacklist
    private static boolean isBlockedByBlacklist(Context context, AdControlState policy) {
        // The request is blocked when the device SAID from DeviceInfo or the app's package name
        // appears in the lists; empty lists block nothing.
        PolicySnapshot.Blacklist blacklist = policy.snapshot.rules.blacklist;

        // 블랙리스트 - duid
        if (blacklist.duids.size() > 0) {
            String duid = DeviceInfo.getInstance(context).said;
            for (String blockedDuid : blacklist.duids) {
                if (blockedDuid.equals(duid)) {
                    Logger.trace("PolicyManager, request is denied by blacklist.duid : " + blockedDuid);
                    Logger.warn("This user is blocked..");
                    return true;
                }
            }
        }
        Logger.debug("PolicyManager, no duid is denied.");

        // 블랙리스트 - media
        if (blacklist.medias.size() > 0) {
            String pkg = context.getPackageName();
            for (String blockedPackage : blacklist.medias) {
                if (blockedPackage.equals(pkg)) {
                    Logger.trace("PolicyManager, request is denied by blacklist.media : " + blockedPackage);
                    Logger.warn("This Media is blocked..");
                    return true;
                }
            }
        }
        Logger.debug("PolicyManager, no media is denied.");
        return false;
    }

    // reject
    private static boolean isRejectedByReject(AdControlState policy) {
        // Reject rules apply only when isSdkRejected matches this SDK version. The daily, limit
        // and weight checks then run in that order, and the first one that fires denies the
        // request.
        PolicySnapshot.RejectRule reject = policy.snapshot.rules.reject;

        if (isSdkRejected(reject)) {
            // reject - daily
            if (reject.daily > 0 && isSameDay(policy.history.timestamp) && policy.history.dailyRejectCount >= reject.daily) {
                Logger.trace("PolicyManager, request is denied by reject.daily : " + reject.daily);
                Logger.warn("AdRequest is denied by daily-limit");
                return true;
            }

            // reject - limit
            if (reject.period > 0 && reject.limit > 0 && policy.history.rejectTimes.size() >= reject.limit) {
                long oldTime = policy.history.rejectTimes.peek();
                long newTime = System.currentTimeMillis();
                if ((newTime - oldTime) / 1000 < reject.period) {
                    Logger.trace("PolicyManager, request is denied by reject.limit : " + reject.limit);
                    Logger.warn("AdRequest is denied by limit");
                    return true;
                }
            }

            // reject - weight
            if (reject.weight >= 0 && reject.weight <= 100 && Math.random() * 100 >= reject.weight) {
                Logger.trace("PolicyManager, request is denied by reject.weight : " + reject.weight);
                Logger.warn("AdRequest is denied by weight");
                return true;
            }
        }
        Logger.debug("PolicyManager, no reject option is denied.");
        return false;
    }

    // frequency_req
    private static boolean isRejectedByFrequencyReq(AdControlState policy) {
        PolicySnapshot.RequestFrequency frequency_req = policy.snapshot.rules.requestFrequency;

        // frequency_req - daily
        if (frequency_req.daily > 0 && isSameDay(policy.history.timestamp) && policy.history.dailyRequestCount >= frequency_req.daily) {
            Logger.trace("PolicyManager, request is denied by frequency_req.daily : " + frequency_req.daily);
            Logger.warn("AdRequest is denied by daily-limit");
            return true;
        }

        // frequency_req - limit
        if (frequency_req.period > 0 && frequency_req.limit > 0 && policy.history.requestTimes.size() >= frequency_req.limit) {
            long oldTime = policy.history.requestTimes.peek();
            long newTime = System.currentTimeMillis();
            if ((newTime - oldTime) / 1000 < frequency_req.period) {
                Logger.trace("PolicyManager, request is denied by frequency_req.limit : " + frequency_req.limit);
                Logger.warn("AdRequest is denied by limit");
                return true;
            }
        }

        // frequency_req - weight
        if (frequency_req.weight >= 0 && frequency_req.weight <= 100 && Math.random() * 100 >= frequency_req.weight) {
            Logger.trace("PolicyManager, request is denied by frequency_req.weight : " + frequency_req.weight);
            Logger.warn("AdRequest is denied by weight");
            return true;
        }
        Logger.debug("PolicyManager, no frequency_req option is denied.");
        return false;
    }

    // frequency_imp
    private static boolean isRejectedByFrequencyImp(AdControlState policy) {
        PolicySnapshot.ImpressionFrequency frequency_imp = policy.snapshot.rules.impressionFrequency;

        // frequency_imp - daily
        if (frequency_imp.daily > 0 && isSameDay(policy.history.timestamp) && policy.history.dailyImpressionCount >= frequency_imp.daily) {
            Logger.trace("PolicyManager, request is denied by frequency_imp.daily : " + frequency_imp.daily);
            Logger.warn("AdRequest is denied by daily-limit");
            return true;
        }

        // frequency_imp - limit
        if (frequency_imp.period > 0 && frequency_imp.limit > 0 && policy.history.impressionTimes.size() >= frequency_imp.limit) {
            long oldTime = policy.history.impressionTimes.peek();
            long newTime = System.currentTimeMillis();
            if ((newTime - oldTime) / 1000 < frequency_imp.period) {
                Logger.trace("PolicyManager, request is denied by frequency_imp.limit : " + frequency_imp.limit);
                Logger.warn("AdRequest is denied by limit");
                return true;
            }
        }

        // frequency_imp - weight
        if (frequency_imp.weight >= 0 && frequency_imp.weight <= 100 && Math.random() * 100 >= frequency_imp.weight) {
            Logger.trace("PolicyManager, request is denied by frequency_imp.weight : " + frequency_imp.weight);
            Logger.warn("AdRequest is denied by weight");
            return true;
        }
        Logger.debug("PolicyManager, no frequency_imp option is denied.");
        return false;
    }

    /**
     * SDK 버전을 확인하는 함수.
     */
    private static boolean isSdkRejected(PolicySnapshot.RejectRule reject) {
        // Fixed version of this SDK, used in every rule comparison below.
        String sdkVersion = "3.16.0";
        // optional option
        String reject_from = reject.sdkFrom;
        String reject_to = reject.sdkTo;

        // all sdk
        if (reject.sdks.size() == 0 && TextUtils.isEmpty(reject.sdkFrom) && TextUtils.isEmpty(reject.sdkTo)) {
            Logger.debug("PolicyManager, all sdk is matched.");
            return true;
        }

        // reject.sdk
        if (reject.sdks.size() > 0) {
            for (String sdk : reject.sdks) {
                if (sdk.equals(sdkVersion)) {
                    Logger.debug("PolicyManager, reject.sdk is matched : " + sdkVersion);
                    return true;
                }
            }
        }

        // reject.sdk_from and reject.sdk_to
        if (!TextUtils.isEmpty(reject.sdkFrom) && !TextUtils.isEmpty(reject.sdkTo)) {
            if (isVersionAtLeast(sdkVersion, reject_from)
                    && isVersionAtLeast(reject_to, sdkVersion)) {
                Logger.debug("PolicyManager, reject.sdk_from and reject.sdk_to is matched : " + sdkVersion);
                return true;
            }
        } else {
            // reject.sdk_from
            if (!TextUtils.isEmpty(reject.sdkFrom) && isVersionAtLeast(sdkVersion, reject_from)) {
                Logger.debug("PolicyManager, reject.sdk_from is matched : " + sdkVersion);
                return true;
            }
            // reject.sdk_to
            if (!TextUtils.isEmpty(reject.sdkTo) && isVersionAtLeast(reject_to, sdkVersion)) {
                Logger.debug("PolicyManager, reject.sdk_to is matched : " + sdkVersion);
                return true;
            }
        }

        Logger.debug("PolicyManager, no sdk is matched.");
        return false;
    }

    /**
     * True when version1 >= version2, comparing the dotted parts numerically from the left; a part
     * that is missing or not a number counts as 0. So 3.9 against 3.16 is false since 9 < 16, and
     * 3.16 against 3.16.0 is true because the absent third part reads as 0 and all parts tie.
     */
    private static boolean isVersionAtLeast(String version1, String version2) {
        String[] a = version1.split("[.]");
        String[] b = version2.split("[.]");
        for (int i = 0, length = Math.max(a.length, b.length); i < length; i++) {
            int ai, bi;
            try {
                ai = Integer.parseInt(a[i]);
            } catch (Exception e) {
                ai = 0;
            }
            try {
                bi = Integer.parseInt(b[i]);
            } catch (Exception e) {
                bi = 0;
            }
            if (ai < bi) {
                return false;
            } else if (ai > bi) {
                return true;
            }
        }
        return true;
    }

    /*
     * 정책을 다운받아야 하는지 결정한다.
     */
    public static boolean shouldDownload(Context context, String clientId) {
        // Asks for a download when no state loads, or when at least interval seconds have passed
        // since the stored time. A missing or reset time reads as 0, which makes the elapsed time
        // the whole epoch. The interval is multiplied as a long, so 3600 becomes 3,600,000 ms
        // without int overflow.
        AdControlState policy = getPolicy(context, clientId);
        // 없는 경우
        if (policy == null) {
            return true;
        }
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        long lastTime = prefs.getLong(clientId, 0);
        int interval = policy.snapshot.interval;

        Logger.debug("Policy process  Time : " + (System.currentTimeMillis() - lastTime));
        Logger.debug("Policy interval Time : " + (interval * 1000L));
        if ((System.currentTimeMillis() - lastTime) >= interval * 1000L) {
            return true;
        }
        return false;
    }

    /*
     * 정책을 로컬 파일로 저장해야 하는지 결정한다.
     */
    public static boolean shouldSave(Context context, String clientId, int newRevision) {
        // Asks for a save when no state is loaded or when the incoming revision differs in either
        // direction from the cached snapshot's.
        AdControlState policy = getPolicy(context, clientId);
        // 없는 경우
        if (policy == null) {
            return true;
        }
        // revision이 변경된 경우
        if (newRevision != policy.snapshot.revision) {
            return true;
        }
        return false;
    }

    /*
     * 정책을 검사해서 결정한다.
     */
    public static boolean canAdRequest(Context context, String clientId) {
        Logger.debug("PolicyManager, check policy... : " + clientId);
        // Allows the request when no state loads or the revision is -1. Otherwise it runs the
        // blacklist, reject, request and impression checks in order and stops at the first denial.
        // The weight checks draw fresh random numbers, so two calls with the same state can give
        // different answers.
        AdControlState policy = getPolicy(context, clientId);
        // 없는 경우
        if (policy == null) {
            return true;
        }
        // revision이 -1인 경우
        if (policy.snapshot.revision == -1) {
            Logger.debug("PolicyManager, revision is -1 so skip check policy");
            return true;
        }
        // blacklist
        if (isBlockedByBlacklist(context, policy)) {
            return false;
        }
        // reject
        if (isRejectedByReject(policy)) {
            return false;
        }
        // frequency_req
        if (isRejectedByFrequencyReq(policy)) {
            return false;
        }
        // frequency_imp
        if (isRejectedByFrequencyImp(policy)) {
            return false;
        }
        return true;
    }

    public static void req(Context context, String clientId) {
        boolean needSave = false;
        // Records one ad request in the cached history and writes the history file when anything
        // changed. It reads only the cache, so it does nothing for a clientId that no getPolicy
        // call has loaded.
        AdControlState policy = getCachedPolicy(clientId);
        if (policy == null) {
            return;
        }

        PolicySnapshot snapshot = policy.snapshot;
        AdHistory history = policy.history;
        // 기존 저장된 내용이 오늘 저장된 것이 아닐 경우 다시 쓴다.
        if (!isSameDay(history.timestamp)) {
            history.timestamp = System.currentTimeMillis();
            history.dailyRejectCount = 0;
            history.dailyRequestCount = 0;
            history.dailyImpressionCount = 0;
        }

        // Reject counters grow for every recorded request while the SDK version matches the reject
        // rule, whether or not canAdRequest denied that request.
        boolean isRejected = isSdkRejected(policy.snapshot.rules.reject);

        // reject - daily
        if (isRejected && snapshot.rules.reject.daily != -1) {
            history.dailyRejectCount++;
            needSave = true;
        }

        // frequency_req - daily
        if (snapshot.rules.requestFrequency.daily != -1) {
            history.dailyRequestCount++;
            needSave = true;
        }

        // reject - limit
        int reject_limit = snapshot.rules.reject.limit;
        if (isRejected && snapshot.rules.reject.period > 0 && reject_limit > 0) {
            // Polling before adding keeps the queue at no more than limit entries, which is the
            // size the window check in canAdRequest compares against.
            if (history.rejectTimes.size() >= reject_limit) {
                history.rejectTimes.poll();
            }
            history.rejectTimes.add(System.currentTimeMillis());
            needSave = true;
        }

        // frequency_req - limit
        int frequency_limit = snapshot.rules.requestFrequency.limit;
        if (snapshot.rules.requestFrequency.period > 0 && frequency_limit > 0) {
            if (history.requestTimes.size() >= frequency_limit) {
                history.requestTimes.poll();
            }
            history.requestTimes.add(System.currentTimeMillis());
            needSave = true;
        }

        if (needSave) {
            save(context, clientId, history);
        }
    }

    public static void imp(Context context, String clientId) {
        boolean needSave = false;
        // Impression counterpart of req. It updates only the impression counter and timestamps,
        // and the same cache-only rule and day rollover apply.
        AdControlState policy = getCachedPolicy(clientId);
        if (policy == null) {
            return;
        }

        PolicySnapshot snapshot = policy.snapshot;
        AdHistory history = policy.history;
        if (!isSameDay(history.timestamp)) {
            history.timestamp = System.currentTimeMillis();
            history.dailyRejectCount = 0;
            history.dailyRequestCount = 0;
            history.dailyImpressionCount = 0;
        }

        // frequency_imp - daily
        if (snapshot.rules.impressionFrequency.daily != -1) {
            history.dailyImpressionCount++;
            needSave = true;
        }

        // frequency_imp - limit
        int limit = snapshot.rules.impressionFrequency.limit;
        if (snapshot.rules.impressionFrequency.period > 0 && limit > 0) {
            if (history.impressionTimes.size() >= limit) {
                history.impressionTimes.poll();
            }
            history.impressionTimes.add(System.currentTimeMillis());
            needSave = true;
        }

        if (needSave) {
            save(context, clientId, history);
        }
    }

    public static void save(Context context, String clientId, AdHistory history) {
        // Overwrites the clientId's history file and creates the directory if needed. An
        // IOException is printed and not rethrown, so callers see no failure.
        if (history == null) {
            return;
        }

        //무조건 파일에 저장
        try {
            File dir = new File(context.getFilesDir().getAbsolutePath() + File.separator + POLICY_DIR_NAME);
            dir.mkdirs();
            ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(dir.getAbsolutePath() + File.separator + clientId + ".history"));
            try {
                out.writeObject(history);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        Logger.debug("PolicyManager, policy history is saved. id : " + clientId);
        Logger.verbose(history.toString());
    }

    public static void save(Context context, String clientId, PolicySnapshot snapshot) {
        // Writes only the snapshot file and leaves the cached entry's snapshot as it is. Methods
        // that go through getPolicy see the new snapshot only after the entry is removed, which
        // delete does while also deleting both files.
        if (snapshot == null) {
            return;
        }

        // 무조건 파일에 저장
        try {
            File dir = new File(context.getFilesDir().getAbsolutePath() + File.separator + POLICY_DIR_NAME);
            dir.mkdirs();
            ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(dir.getAbsolutePath() + File.separator + clientId + ".snapshot"));
            try {
                out.writeObject(snapshot);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        Logger.debug("PolicyManager, policy snapshot is saved. id : " + clientId + ", revision : " + snapshot.revision);
        Logger.verbose(snapshot.toString());
    }

    /**
     * snapshot과 history를 삭제한다.
     */
    public static void delete(Context context, String clientId) {
        // memory
        policyCache.remove(clientId);
        // file storage
        File dir = new File(context.getFilesDir().getAbsolutePath() + File.separator + POLICY_DIR_NAME);
        // Removing both files along with the cache entry means the next getPolicy rebuilds a
        // default snapshot and history. The results of File.delete are ignored, so files that do
        // not exist cause no error.
        if (dir.exists()) {
            File fileSnapshot = new File(dir.getAbsolutePath() + File.separator + clientId + ".snapshot");
            fileSnapshot.delete();
            File fileHistory = new File(dir.getAbsolutePath() + File.separator + clientId + ".history");
            fileHistory.delete();
        }
        Logger.debug("PolicyManager, policy snapshot and history is deleted. id : " + clientId);
    }

    /**
     * Marks now as the last download for clientId, which restarts the interval shouldDownload
     * measures; commit writes synchronously.
     */
    public static void updateTimestamp(Context context, String clientId) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(clientId, System.currentTimeMillis());
        editor.commit();
    }

    /**
     * Storing 0 makes the elapsed time in shouldDownload the whole epoch, so its next call returns
     * true for any realistic interval.
     */
    public static void resetTimestamp(Context context, String clientId) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(clientId, 0);
        editor.commit();
    }

    public static int getRevision(Context context, String clientId) {
        // Loads the state if needed and returns -1 when loading fails, the same value canAdRequest
        // treats as skipping every check.
        AdControlState policy = getPolicy(context, clientId);
        // 없는 경우
        if (policy == null) {
            return -1;
        }
        return policy.snapshot.revision;
    }

    /**
     * Logging helpers that print only what is already cached and never load from disk.
     */
    public static void printSnapshot(String clientId) {
        AdControlState policy = getCachedPolicy(clientId);
        if (policy != null) {
            Logger.verbose(policy.snapshot.toString());
        }
    }

    public static void printHistory(String clientId) {
        AdControlState policy = getCachedPolicy(clientId);
        if (policy != null) {
            Logger.verbose(policy.history.toString());
        }
    }

    /**
     * Returns the cached state object itself rather than a copy, so changes the caller makes show
     * up in later checks. It returns null when the state is not loaded.
     */
    public static AdControlState getItem(String clientId) {
        return getCachedPolicy(clientId);
    }
}
