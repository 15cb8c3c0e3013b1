/*
 * A File whose whole text is read into content when it is built, so later reads use that snapshot
 * and not the disk. In a Parcel the absolute path comes first and the content second. Subclasses
 * append their own data after that and read it back after the Parcel constructor here.
 */
package com.skplanet.tad.common;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class TextFile extends File implements Parcelable {

	public static final Parcelable.Creator<TextFile> CREATOR = new Parcelable.Creator<TextFile>() {

		@Override
		public TextFile createFromParcel(Parcel source) {
			return new TextFile(source);
		}

		@Override
		public TextFile[] newArray(int size) {
			return new TextFile[size];
		}
	};

	public final String content;

	protected static String readFile(String path) {
		try {
			BufferedReader reader = null;
			try {
				StringBuilder sb = new StringBuilder();
				reader = new BufferedReader(new FileReader(path));

				// readLine strips each line ending and sep puts "\n" only between lines. So
				// "a\r\nb\n" becomes "a\nb", and an empty file gives "".
				String line = reader.readLine();
				String sep = "";
				while (line != null) {
					sb.append(sep).append(line);
					sep = "\n";
					line = reader.readLine();
				}
				return sb.toString();
			} finally {
				if (reader != null)
					reader.close();
			}
		} catch (IOException e) {
			// sneakyThrow never returns. This throw only marks the end of the method for the
			// compiler, and the IOException itself reaches the caller unwrapped.
			throw TextFile.<RuntimeException>sneakyThrow(e);
		}
	}

	protected TextFile(String path) {
		super(path);
		content = readFile(path);
	}

	protected TextFile(Parcel parcel) {
		super(parcel.readString());
		content = parcel.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(getAbsolutePath());
		dest.writeString(content);
	}

	// Rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
