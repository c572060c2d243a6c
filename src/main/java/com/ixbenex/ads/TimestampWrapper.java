/*
 * Pairs a value with its creation time from SystemClock.uptimeMillis and orders pairs by that
 * time, oldest first.
 */
package com.ixbenex.ads;

import android.os.SystemClock;

class TimestampWrapper<T> implements Comparable<TimestampWrapper> {
    final T mInstance;
    long mCreatedTimestamp;

    TimestampWrapper(T instance) {
        mInstance = instance;
        mCreatedTimestamp = SystemClock.uptimeMillis();
    }

    @Override
    public int compareTo(TimestampWrapper another) {
        // order by oldest first
        return (int) (this.mCreatedTimestamp - another.mCreatedTimestamp);
    }
}
