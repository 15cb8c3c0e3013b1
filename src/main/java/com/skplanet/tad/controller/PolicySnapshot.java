/*
 * Holds a serializable ad policy: a revision, an interval, and a rule set made of blacklists, a
 * reject rule, and request and impression frequency caps. A fresh snapshot has revision -1,
 * interval 86400, empty lists, empty SDK bound strings and every numeric rule field at -1.
 * toString treats any negative number as unset and skips it, and it also skips empty lists and
 * empty strings, so a default snapshot prints only its header. The nested rule types are inner
 * classes, so each instance belongs to the enclosing snapshot, and serializing one also serializes
 * that snapshot.
 */
package com.skplanet.tad.controller;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PolicySnapshot implements Serializable {
    public int                revision = -1;
    public int                interval = 86400;
    /**
     * Created once in the constructor and never reassigned, so rules is never null; its parts are
     * also created once and changed in place.
     */
    public final RuleSet      rules;
    
    public PolicySnapshot() {
        rules = new RuleSet();
    }
    
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Sections print in a fixed order: header, blacklists, reject rule, request frequency,
        // then impression frequency.
        appendHeader(sb);

        appendBlacklistDuids(sb);
        appendBlacklistMedia(sb);

        appendRejectDaily(sb);
        appendRejectPeriod(sb);
        appendRejectWeight(sb);
        appendRejectSdks(sb);
        appendRejectSdkFrom(sb);
        appendRejectSdkTo(sb);

        appendFrequencyReqDaily(sb);
        appendFrequencyReqPeriod(sb);
        appendFrequencyReqWeight(sb);

        appendFrequencyImpDaily(sb);
        appendFrequencyImpPeriod(sb);
        appendFrequencyImpWeight(sb);
        return sb.toString();
    }

    private void appendHeader(StringBuilder sb) {
        sb.append("================= snapshot ================\n");
        sb.append("revision : ").append(revision).append("\n");
        sb.append("interval : ").append(interval).append("\n\n");
    }

    private void appendBlacklistDuids(StringBuilder sb) {
        // An empty list adds no lines; otherwise each entry gets its own line, so three duids
        // produce three blacklist.duid lines.
        if (rules.blacklist.duids.size() > 0) {
            for (String d : rules.blacklist.duids) {
                sb.append("blacklist.duid : ").append(d).append("\n");
            }
        }
    }

    private void appendBlacklistMedia(StringBuilder sb) {
        if (rules.blacklist.medias.size() > 0) {
            for (String m : rules.blacklist.medias) {
                sb.append("blacklist.media : ").append(m).append("\n");
            }
        }
    }

    private void appendRejectDaily(StringBuilder sb) {
        // Zero counts as set and is printed; only negative values, such as the default -1, are
        // skipped.
        if (rules.reject.daily >= 0) {
            sb.append("reject.daily : ").append(rules.reject.daily).append("\n");
        }
    }

    private void appendRejectPeriod(StringBuilder sb) {
        // limit is printed only alongside period and only when period is set, so a limit of 5 with
        // period -1 does not appear.
        if (rules.reject.period >= 0) {
            sb.append("reject.period : ").append(rules.reject.period).append(", reject.limit : ").append(rules.reject.limit).append("\n");
        }
    }

    private void appendRejectWeight(StringBuilder sb) {
        if (rules.reject.weight >= 0) {
            sb.append("reject.weight : ").append(rules.reject.weight).append("\n");
        }
    }

    private void appendRejectSdks(StringBuilder sb) {
        if (rules.reject.sdks.size() > 0) {
            for (String s : rules.reject.sdks) {
                sb.append("reject.sdk : ").append(s).append("\n");
            }
        }
    }

    private void appendRejectSdkFrom(StringBuilder sb) {
        // TextUtils.isEmpty is true for both null and an empty string, so sdkFrom is skipped while
        // it is unset or null.
        if (!TextUtils.isEmpty(rules.reject.sdkFrom)) {
            sb.append("reject.sdk_from : ").append(rules.reject.sdkFrom).append("\n");
        }
    }

    private void appendRejectSdkTo(StringBuilder sb) {
        if (!TextUtils.isEmpty(rules.reject.sdkTo)) {
            sb.append("reject.sdk_to : ").append(rules.reject.sdkTo).append("\n");
        }
    }

    private void appendFrequencyReqDaily(StringBuilder sb) {
        if (rules.requestFrequency.daily >= 0) {
            sb.append("frequency_req.daily : ").append(rules.requestFrequency.daily).append("\n");
        }
    }

    private void appendFrequencyReqPeriod(StringBuilder sb) {
        if (rules.requestFrequency.period >= 0) {
            // The request period and limit follow the same rule as the reject pair: limit is shown
            // only when period is zero or more.
            sb.append("frequency_req.period : ").append(rules.requestFrequency.period).append(", frequency_req.limit : ").append(rules.requestFrequency.limit).append("\n");
        }
    }

    private void appendFrequencyReqWeight(StringBuilder sb) {
        if (rules.requestFrequency.weight >= 0) {
            sb.append("frequency_req.weight : ").append(rules.requestFrequency.weight).append("\n");
        }
    }

    private void appendFrequencyImpDaily(StringBuilder sb) {
        if (rules.impressionFrequency.daily >= 0) {
            sb.append("frequency_imp.daily : ").append(rules.impressionFrequency.daily).append("\n");
        }
    }

    private void appendFrequencyImpPeriod(StringBuilder sb) {
        if (rules.impressionFrequency.period >= 0) {
            sb.append("frequency_imp.period : ").append(rules.impressionFrequency.period).append(", frequency_imp.limit : ").append(rules.impressionFrequency.limit).append("\n");
        }
    }

    private void appendFrequencyImpWeight(StringBuilder sb) {
        if (rules.impressionFrequency.weight >= 0) {
            sb.append("frequency_imp.weight : ").append(rules.impressionFrequency.weight).append("\n");
        }
    }

    /**
     * As an inner, non-static class, a RuleSet can only be created through a PolicySnapshot
     * instance and keeps a reference to it.
     */
    public class RuleSet implements Serializable {
        public final Blacklist            blacklist;
        public final RequestFrequency     requestFrequency;
        public final RejectRule           reject;
        public final ImpressionFrequency  impressionFrequency;
        
        public RuleSet() {
            blacklist          = new Blacklist();
            requestFrequency   = new RequestFrequency();
            reject             = new RejectRule();
            impressionFrequency = new ImpressionFrequency();
        }
    }
    
    public class Blacklist implements Serializable {
        public final List<String>  duids;
        public final List<String>  medias;
        
        public Blacklist() {
            duids   = new ArrayList<String>();
            medias  = new ArrayList<String>();
        }
    }
    
    public class RejectRule implements Serializable {
		/**
		 * Every numeric field starts at -1, which toString reads as unset.
		 */
		public int                 daily;
		public int                 weight;
		public int                 period;
		public int                 limit;
		public final List<String>  sdks;
		public String              sdkFrom;
		public String              sdkTo;
		
		public RejectRule() {
			daily = -1 ;
			weight = -1;
			period = -1;
			limit  = -1;
			sdks   = new ArrayList<String>();
			// SDK bounds start as empty strings rather than null, so string checks on them do not
			// fail before they are assigned.
			sdkFrom = "";
			sdkTo   = "";
		}
    }

    /**
     * Has the same four numeric fields and -1 defaults as ImpressionFrequency; toString labels
     * this one frequency_req.
     */
    public class RequestFrequency implements Serializable {
		public int daily;
		public int weight;
		public int period;
		public int limit;
		
		public RequestFrequency() {
			daily  = -1;
			weight = -1;
			period = -1;
			limit  = -1;
		}
    }
    
    /**
     * toString labels these fields frequency_imp and, as with the other rules, prints only those
     * that are zero or more.
     */
    public class ImpressionFrequency implements Serializable {
		public int daily;
		public int weight;
		public int period;
		public int limit;
		
		public ImpressionFrequency() {
			daily  = -1;
			weight = -1;
			period = -1;
			limit  = -1;
		}
    }
}
