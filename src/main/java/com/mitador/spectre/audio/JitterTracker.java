/*
 * Measures the gaps between successive mark calls on the elapsed-realtime clock, and keeps their
 * running mean, minimum and maximum in milliseconds, optionally with the full list of gaps. Every
 * method is synchronized, so marks and reads may come from different threads.
 */
package com.mitador.spectre.audio;

import android.os.SystemClock;

import java.util.LinkedList;
import java.util.List;

public class JitterTracker {
    private final String label;
    private final boolean keepInterArrivalTimes;
    private final List<Long> interArrivalTimes = new LinkedList<>();
    /**
     * A zero previousArrivalTime means no mark yet, so the first mark only records its time.
     */
    private long previousArrivalTime = 0, interArrivalTotal = 0;
    private int interArrivalTimesSize = 0;
    private float averageJitter = 0;
    private long minJitter = 0, maxJitter = 0;

    public JitterTracker(final String label, final boolean keepInterArrivalTimes)
    {
        this.label = label;
        this.keepInterArrivalTimes = keepInterArrivalTimes;

    }

    public JitterTracker(final String label)
    {
        this(label, false);
    }

    public synchronized void mark()
    {
        long now = SystemClock.elapsedRealtime();


        if (0 != previousArrivalTime)
        {
            long interArrival = now - previousArrivalTime;
            if (keepInterArrivalTimes)
            {
                interArrivalTimes.add(interArrival);
            }

            interArrivalTimesSize++;
            interArrivalTotal += interArrival;
            // Example: marks at 100, 150 and 230 ms give gaps of 50 and 80, so the average is 65,
            // the min 50 and the max 80.
            averageJitter = (float)interArrivalTotal / interArrivalTimesSize;
            // The first gap always sets the minimum, because minJitter starts at zero and no gap
            // would otherwise fall below it.
            if (1 == interArrivalTimesSize || interArrival < minJitter)
            {
                minJitter = interArrival;
            }
            if (0 == maxJitter || interArrival > maxJitter)
            {
                maxJitter = interArrival;
            }
        }

        previousArrivalTime = now;
    }

    public synchronized float avg()
    {
        return averageJitter;
    }

    public synchronized long min()
    {
        return minJitter;
    }


    public synchronized long max()
    {
        return maxJitter;
    }

    @Override
    public synchronized String toString() {
        return "JitterTracker{" +
                "label=\"" + label + '\"' +
                ", averageJitter=" + averageJitter +
                ", minJitter=" + minJitter +
                ", maxJitter=" + maxJitter +
                (interArrivalTimes.isEmpty() ? "" : (", interArrivalTimes=" + interArrivalTimes)) +
                '}';
    }
}
