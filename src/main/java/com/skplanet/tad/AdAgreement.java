/*
 * Keeps a bit mask of user agreement flags, with every access synchronized on one private lock.
 * read loads the mask from the stored terms record, the add, set and has methods change or test it
 * in memory, and write saves it. showDetail opens a dialog with the policy page for one flag.
 */
package com.skplanet.tad;

import android.content.Context;

import com.skplanet.tad.common.DeviceInfo;
import com.skplanet.tad.common.Logger;
import com.skplanet.tad.common.TermsManager;
import com.skplanet.tad.common.TermsRecord;
import com.skplanet.tad.view.DetailDialog;

public class AdAgreement {
    private Context context = null;
    private int flags = 0;
    /**
     * Indexed by showDetail: entry 0 for location gathering, entry 1 for informational ads.
     */
    private final String[] urls = {"http://terms.example/agreements2.asp",
                                   "http://policy.example/pinfo/policy/getPush"};

    /**
     * Bit values 4 and 8. Example: addFlags with both on a zero mask gives 12.
     */
    public static final int FLAG_GATHER_LOCATION_INFO = 1 << 2;
    public static final int FLAG_RECEIVE_INFO_AD = 1 << 3;

    private Object lock = new Object();

    public AdAgreement(Context context) {
        this.context = context;
    }

    public void read() {
        synchronized (lock) {
            TermsRecord record = TermsManager.getInstance(context).getTermsRecord();

            if (record == null) {
                // No record resets the mask to 0, but a null or non-numeric flag string leaves the
                // previous value in place.
                this.flags = 0;
            } else {
                if (record.getTermsFlag() != null) {
                    try {
                        this.flags = Integer.parseInt(record.getTermsFlag());
                    } catch (NumberFormatException e) {
                        Logger.warning("AdSdkContext.readSettings, getTermsFlag, NumberFormatException");
                    }
                }
            }
        }
    }

    public void write() {
        synchronized (lock) {
            // Persists the current flags through DeviceInfo; read takes them from TermsManager
            // instead.
            DeviceInfo.getInstance(context).setTermsFlag(flags);
            DeviceInfo.getInstance(context).save();
        }
    }

    public int getFlags() {
        synchronized (lock) {
            return flags;
        }
    }

    public void addFlags(int flags) {
        synchronized (lock) {
            this.flags |= flags;
        }
    }

    public void setFlags(int flags) {
        synchronized (lock) {
            this.flags = flags;
        }
    }

    public boolean hasFlags(int flags) {
        synchronized(lock) {
            // True if any requested bit is set, not all of them. Example: mask 4 tested with 12
            // gives true.
            return (this.flags & flags) > 0;
        }
    }

    public void showDetail(int flags) {
        String url = "";

        // Only a single flag matches. A combined value such as 12 matches no case, and the dialog
        // gets the initial url.
        switch(flags) {
        case FLAG_GATHER_LOCATION_INFO:
            url = urls[0];
            break;

        case FLAG_RECEIVE_INFO_AD:
            url = urls[1];
            break;
        }

        DetailDialog detailDialog = new DetailDialog(context, url);
        detailDialog.show();
    }
}
