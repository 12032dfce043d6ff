package com.linecorp.pion.promotion.util;

import java.util.Calendar;

/**
 * Whether something last seen at a time may be shown again now. By default once the time has
 * passed; on day granularity once a later calendar day has begun.
 */
public class TimeCheck {
    private final long timestamp;
    private boolean onDay = false;

    public TimeCheck(Long timestamp) {
        this.timestamp = timestamp;
    }

    public TimeCheck setTypeOnDay() {
        onDay = true;
        return this;
    }

    public boolean isExposable() {
        long now = System.currentTimeMillis();
        return onDay ? startOfDay(now) > startOfDay(timestamp) : now > timestamp;
    }

    private static long startOfDay(long millis) {
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(millis);
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        return day.getTimeInMillis();
    }
}
