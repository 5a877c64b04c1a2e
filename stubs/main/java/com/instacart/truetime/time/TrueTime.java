/*
 * Stand-in for TrueTime (com.instacart.truetime), which no registry here serves: only the members
 * that TrueTimeGuard calls.
 */
package com.instacart.truetime.time;

import java.util.Date;

public interface TrueTime {
    /** Starts a time query in the background. */
    void sync();

    /** Whether a query has answered. */
    boolean hasTheTime();

    /** The network time; throws IllegalStateException before a query has answered. */
    Date nowTrueOnly();
}
