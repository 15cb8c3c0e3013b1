/*
 * Holds one parsed set of configuration values (a revision, an interval, a request URL and four
 * groups of rules) and renders them as a readable multi-line dump. Every rule number starts at -1
 * and every string starts empty. toString relies on these defaults: each writer prints a line only
 * when its number is zero or more, its list is non-empty or its string is non-empty, so unset
 * fields leave no trace. The nested rule classes are inner classes, so each holds a reference to
 * its enclosing snapshot, and serializing a snapshot carries the whole tree.
 */
package com.skplanet.tad.controller;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ConfigSnapshot implements Serializable {
    /**
     * -1 marks a snapshot without a revision; unlike the rule numbers, the header prints it as it
     * is.
     */
    public int revision = -1;
    /**
     * Defaults to 86400 (24*60*60) until replaced.
     */
    public int interval = 24 * 60 * 60;
    public String requestUrl = "";
    /**
     * Final, so the rule tree is created once per snapshot; callers fill its lists and fields in
     * place rather than swapping the objects.
     */
    public final Rules rules = new Rules();

    // ***********************************************************
    // Rules
    // ***********************************************************
    public class Rules implements Serializable {
        public final Blacklist blacklist = new Blacklist();
        public final FrequencyReq frequencyReq = new FrequencyReq();
        public final Reject reject = new Reject();
        public final FrequencyImp frequencyImp = new FrequencyImp();
    }

    public class Blacklist implements Serializable {
        public final List<String> duids = new ArrayList<String>();
        public final List<String> medias = new ArrayList<String>();
    }

    public class FrequencyReq implements Serializable {
        /**
         * All four counters use -1 as unset, and their writers skip any value below zero.
         */
        public int daily = -1;
        public int weight = -1;
        public int period = -1;
        public int limit = -1;
    }

    /**
     * Shares the four counters of the frequency groups and adds an SDK list and a from/to pair;
     * sdkFrom and sdkTo print only when non-empty, since TextUtils.isEmpty is true for both null
     * and the empty string.
     */
    public class Reject implements Serializable {
        public int daily = -1;
        public int weight = -1;
        public int period = -1;
        /**
         * limit has no writer of its own and is printed only beside period.
         */
        public int limit = -1;

        public final List<String> sdks = new ArrayList<String>();
        public String sdkFrom = "";
        public String sdkTo = "";
    }

    public class FrequencyImp implements Serializable {
        public int daily = -1;
        public int weight = -1;
        public int period = -1;
        public int limit = -1;
    }

    /**
     * Output order is fixed as header, blacklist, reject, request frequency, then impression
     * frequency, which differs from the field order inside Rules. With every value at its default,
     * the result is just the four header lines and a blank line.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        writeHeader(sb);

        // write blacklist
        writeBlacklistDuids(sb);
        writeBlacklistMedias(sb);

        // write reject
        writeRejectDaily(sb);
        writeRejectPeriod(sb);
        writeRejectWeight(sb);
        writeRejectSdks(sb);
        writeRejectSdkFrom(sb);
        writeRejectSdkTo(sb);

        // write frequency - req
        writeFrequencyReqDaily(sb);
        writeFrequencyReqPeriod(sb);
        writeFrequencyReqWeight(sb);

        // write frequency - imp
        writeFrequencyImpDaily(sb);
        writeFrequencyImpPeriod(sb);
        writeFrequencyImpWeight(sb);

        return sb.toString();
    }

    private void writeHeader(StringBuilder sb) {
        sb.append("================= snapshot ================\n");
        sb.append("revision : ").append(revision).append("\n");
        sb.append("interval : ").append(interval).append("\n");
        // The extra newline separates the header from the rule lines that follow.
        sb.append("request_url : ").append(requestUrl).append("\n\n");
    }

    /**
     * Writes one line per entry, duplicates included, in list order.
     */
    private void writeBlacklistDuids(StringBuilder sb) {
        if (rules.blacklist.duids.size() > 0) {
            for (String duid : rules.blacklist.duids) {
                sb.append("blacklist.duid : ").append(duid).append("\n");
            }
        }
    }

    private void writeBlacklistMedias(StringBuilder sb) {
        if (rules.blacklist.medias.size() > 0) {
            for (String media : rules.blacklist.medias) {
                sb.append("blacklist.media : ").append(media).append("\n");
            }
        }
    }

    private void writeRejectDaily(StringBuilder sb) {
        if (rules.reject.daily >= 0) {
            sb.append("reject.daily : ").append(rules.reject.daily).append("\n");
        }
    }

    private void writeRejectPeriod(StringBuilder sb) {
        if (rules.reject.period >= 0) {
            // The line is gated only on period, so limit prints even while still -1: period 3 with
            // limit unset gives reject.period : 3, reject.limit : -1.
            sb.append("reject.period : ").append(rules.reject.period).append(", reject.limit : ").append(rules.reject.limit).append("\n");
        }
    }

    private void writeRejectWeight(StringBuilder sb) {
        if (rules.reject.weight >= 0) {
            sb.append("reject.weight : ").append(rules.reject.weight).append("\n");
        }
    }

    private void writeRejectSdks(StringBuilder sb) {
        if (rules.reject.sdks.size() > 0) {
            for (String sdk : rules.reject.sdks) {
                sb.append("reject.sdk : ").append(sdk).append("\n");
            }
        }
    }

    private void writeRejectSdkFrom(StringBuilder sb) {
        if (!TextUtils.isEmpty(rules.reject.sdkFrom)) {
            sb.append("reject.sdk_from : ").append(rules.reject.sdkFrom).append("\n");
        }
    }

    private void writeRejectSdkTo(StringBuilder sb) {
        if (!TextUtils.isEmpty(rules.reject.sdkTo)) {
            sb.append("reject.sdk_to : ").append(rules.reject.sdkTo).append("\n");
        }
    }

    private void writeFrequencyReqDaily(StringBuilder sb) {
        if (rules.frequencyReq.daily >= 0) {
            sb.append("frequency_req.daily : ").append(rules.frequencyReq.daily).append("\n");
        }
    }

    private void writeFrequencyReqPeriod(StringBuilder sb) {
        if (rules.frequencyReq.period >= 0) {
            // Same pairing as the reject line, so frequencyReq.limit appears only when period is
            // zero or more.
            sb.append("frequency_req.period : ").append(rules.frequencyReq.period).append(", frequency_req.limit : ").append(rules.frequencyReq.limit).append("\n");
        }
    }

    private void writeFrequencyReqWeight(StringBuilder sb) {
        if (rules.frequencyReq.weight >= 0) {
            sb.append("frequency_req.weight : ").append(rules.frequencyReq.weight).append("\n");
        }
    }

    private void writeFrequencyImpDaily(StringBuilder sb) {
        if (rules.frequencyImp.daily >= 0) {
            sb.append("frequency_imp.daily : ").append(rules.frequencyImp.daily).append("\n");
        }
    }

    private void writeFrequencyImpPeriod(StringBuilder sb) {
        if (rules.frequencyImp.period >= 0) {
            sb.append("frequency_imp.period : ").append(rules.frequencyImp.period).append(", frequency_imp.limit : ").append(rules.frequencyImp.limit).append("\n");
        }
    }

    private void writeFrequencyImpWeight(StringBuilder sb) {
        if (rules.frequencyImp.weight >= 0) {
            sb.append("frequency_imp.weight : ").append(rules.frequencyImp.weight).append("\n");
        }
    }
}
