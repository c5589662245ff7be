// Stand-in for Firebase JobDispatcher's triggers (not served here): the job runs at the start of its execution window, in seconds from scheduling.
package com.firebase.jobdispatcher;

public final class Trigger {
    static final Trigger NOW = new Trigger(0);

    final int windowStart;

    private Trigger(int windowStart) {
        this.windowStart = windowStart;
    }

    public static Trigger executionWindow(int windowStart, int windowEnd) {
        return new Trigger(windowStart);
    }
}
