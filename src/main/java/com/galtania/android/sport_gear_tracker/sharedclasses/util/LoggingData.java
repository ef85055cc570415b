/*
 * Carries one log entry as a Serializable value; type, time and error are fixed by the
 * constructor, while the message alone stays replaceable through setMessage.
 */
package com.galtania.android.sport_gear_tracker.sharedclasses.util;

import java.io.Serializable;

/**
 * A log line handed to the Logger service: its log type, text, time and optional error.
 */
public class LoggingData implements Serializable {
    private final int type;
    private String message;
    private final long time;
    /**
     * Null for an entry without an error; hasError is true exactly when it is not null.
     */
    private final Throwable err;

    public LoggingData(int type, String message, long time, Throwable err) {
        this.type = type;
        this.message = message;
        this.time = time;
        this.err = err;
    }

    public int getType() {
        return type;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public long getTime() {
        return time;
    }

    public Throwable getErr() {
        return err;
    }

    public boolean hasError() {
        return err != null;
    }
}
