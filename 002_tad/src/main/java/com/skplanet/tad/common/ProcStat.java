/*
 * Reads the kernel's /proc/<pid>/stat line once, when built, and splits it on whitespace. The
 * process name is field 1 with its parentheses removed, and the start time is field 21, in clock
 * ticks since boot. In a Parcel these fields follow the path and content written by the parent
 * class.
 */
package com.skplanet.tad.common;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

public final class ProcStat extends TextFile {

	private final String[] fields;

	public static final Parcelable.Creator<ProcStat> CREATOR = new Parcelable.Creator<ProcStat>() {

		@Override
		public ProcStat createFromParcel(Parcel source) {
			return new ProcStat(source);
		}

		@Override
		public ProcStat[] newArray(int size) {
			return new ProcStat[size];
		}
	};

	public static ProcStat forPid(int pid) {
		// Locale.US keeps the pid in ASCII digits under any default locale.
		return new ProcStat(String.format(Locale.US, "/proc/%d/stat", pid));
	}

	private ProcStat(String path) {
		super(path);
		fields = content.split("\\s+");
	}

	private ProcStat(Parcel parcel) {
		super(parcel);
		fields = parcel.createStringArray();
	}
	
	public String getProcessName() {
		return fields[1].replace("(", "").replace(")", "");
	}
	
	public long getStartTime() {
		return Long.parseLong(fields[21]);
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeStringArray(fields);
	}
}
