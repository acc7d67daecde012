package com.welvoza.iiyh.service;

/**
 * Update intervals. UPDATE_INTERVAL is 1000 * 180 = 180,000 ms (3 minutes), and FASTEST_INTERVAL
 * is 1000 * 120 = 120,000 ms (2 minutes).
 */
public class Constants {
    // Milliseconds per second
    private static final int MILLISECONDS_PER_SECOND = 1000;

    // The update interval
    private static final int UPDATE_INTERVAL_IN_SECONDS = 180;

    // A fast interval ceiling
    private static final int FASTEST_INTERVAL_IN_SECONDS = 120;

    // Update interval in milliseconds
    public static final long UPDATE_INTERVAL =
            MILLISECONDS_PER_SECOND * UPDATE_INTERVAL_IN_SECONDS;

    // A fast ceiling of update intervals
    public static final long FASTEST_INTERVAL =
            MILLISECONDS_PER_SECOND * FASTEST_INTERVAL_IN_SECONDS;



    /**
     * Suppress default constructor for noninstantiability
     */
    private Constants() {
        // Throws even when reached through reflection, so no instance can be made.
        throw new AssertionError();
    }
}
