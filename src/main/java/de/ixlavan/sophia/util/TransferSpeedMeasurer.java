/*
 * Estimates throughput over the last five seconds. Each reported byte delta is timestamped, and
 * samples older than the window are dropped from the running total. The average divides the
 * remaining bytes by the window, or by the time since reset if that is shorter. Call reset before
 * measuring so that the start time is set.
 */
package de.ixlavan.sophia.util;

import android.os.SystemClock;

import java.util.LinkedList;

public class TransferSpeedMeasurer {

    private static final long WINDOW_MILLIS = 5000;

    private final LinkedList<long[]> samples = new LinkedList<>();
    private long windowBytes;
    private long startTime;

    public synchronized void reset() {
        samples.clear();
        windowBytes = 0;
        startTime = SystemClock.elapsedRealtime();
    }

    public synchronized void updateFromProgressDelta(long bytes) {
        long now = SystemClock.elapsedRealtime();
        samples.add(new long[] { now, bytes });
        windowBytes += bytes;
        dropOldSamples(now);
    }

    public synchronized String getAverageSpeed() {
        long now = SystemClock.elapsedRealtime();
        dropOldSamples(now);
        long span = Math.min(now - startTime, WINDOW_MILLIS);
        return ResourceUtil.getHumanReadableSize(span > 0 ? windowBytes * 1000 / span : 0) + "/s";
    }

    private void dropOldSamples(long now) {
        while (!samples.isEmpty() && samples.getFirst()[0] <= now - WINDOW_MILLIS) {
            windowBytes -= samples.removeFirst()[1];
        }
    }
}
