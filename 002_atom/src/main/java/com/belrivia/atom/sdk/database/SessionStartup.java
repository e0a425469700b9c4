/*
 * Holds a count, a number of seconds and an optional nested list of objects of the same type; the
 * @SerializedName annotations bind these fields to the JSON keys count, seconds and sessions when
 * Gson reads or writes it.
 */
package com.belrivia.atom.sdk.database;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SessionStartup {
    @SerializedName("count")
    private int count;
    @SerializedName("seconds")
    private int seconds;
    /**
     * The list's element type is this class itself, so entries can nest to any depth; it stays
     * null unless set or read from data.
     */
    @SerializedName("sessions")
    private List<SessionStartup> sessions;

    public SessionStartup() {
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getSeconds() {
        return seconds;
    }

    public void setSeconds(int seconds) {
        this.seconds = seconds;
    }

    public List<SessionStartup> getSessions() {
        return sessions;
    }

    public void setSessions(List<SessionStartup> sessions) {
        this.sessions = sessions;
    }

    @Override
    public String toString() {
        // Nested entries print through their own toString, so a deep tree yields one long string.
        return "Session{" +
                "count=" + count +
                ", seconds=" + seconds +
                ", sessions=" + sessions +
                '}';
    }
}
