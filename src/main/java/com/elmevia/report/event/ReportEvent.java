package com.elmevia.report.event;

import android.util.Log;

import java.lang.reflect.Field;

/**
 * An analytics event. The analytics service can't be had here, so report() writes the event and
 * its public fields to the log as a stand-in.
 */
public abstract class ReportEvent {
    public int action;

    public void report() {
        StringBuilder sb = new StringBuilder(getClass().getSimpleName());
        for (Field field : getClass().getFields()) {
            try {
                sb.append(' ').append(field.getName()).append('=').append(field.get(this));
            } catch (IllegalAccessException ignored) {
            }
        }
        Log.i("Report", sb.toString());
    }
}
