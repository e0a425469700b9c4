/*
 * Immutable log record of a class name, a message and a timestamp string that can travel through
 * an Android Parcel.
 */
package com.belrivia.atom.sdk.models;

import android.os.Parcel;
import android.os.Parcelable;

public class LogEntry implements Parcelable {

    public final String className;
    public final String message;
    public final String timestamp;

    public LogEntry(String className, String message, String timestamp) {
        this.className = className;
        this.message = message;
        this.timestamp = timestamp;
    }

    /**
     * Reads the three strings in the same order writeToParcel writes them; changing one order
     * without the other mixes up the fields.
     */
    public LogEntry(Parcel in) {
        className = in.readString();
        message = in.readString();
        timestamp = in.readString();
    }

    /**
     * Android needs this static CREATOR to rebuild entries from a Parcel, and newArray to make
     * typed arrays of them.
     */
    public static final Creator<LogEntry> CREATOR = new Creator<LogEntry>() {
        @Override
        public LogEntry createFromParcel(Parcel in) {
            return new LogEntry(in);
        }

        @Override
        public LogEntry[] newArray(int size) {
            return new LogEntry[size];
        }
    };

    public String getClassName() {
        return className;
    }

    public String getMessage() {
        return message;
    }

    public String getTimestamp() {
        return timestamp;
    }

    @Override
    public int describeContents() {
        // 0 because only strings are written, no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(className);
        dest.writeString(message);
        dest.writeString(timestamp);
    }
}
