/*
 * Accumulates running totals since startup for behavior-callback timings, resource-search
 * candidates and route plans, and formats them into one diagnostic line.
 */
package dev.kirby.aiplayer;

import java.util.Locale;

/** Lightweight in-process timing counters for AI behavior diagnostics. */
final class PerformanceStats {
    private long behaviorCalls, behaviorNanos, peakNanos, searchCandidates, routePlans;

    void recordBehavior(long nanos) {
        behaviorCalls++;
        behaviorNanos += nanos;
        // Keeps only the single slowest call seen so far.
        peakNanos = Math.max(peakNanos, nanos);
    }

    void recordCandidates(int count) { searchCandidates += count; }
    void recordRoute() { routePlans++; }

    String summary() {
        // The average is total nanoseconds divided by calls, in milliseconds: 4 calls totalling
        // 10,000,000 ns print 2.500 ms. With no calls it prints 0.000 rather than dividing by
        // zero.
        return String.format(Locale.ROOT,
                "Nova performance since startup: %d behavior calls; average %.3f ms, peak %.3f ms; %d resource candidates; %d route plans. These timings cover behavior callbacks, not total server tick time.",
                behaviorCalls, behaviorCalls == 0 ? 0.0 : behaviorNanos / (double) behaviorCalls / 1_000_000.0,
                peakNanos / 1_000_000.0, searchCandidates, routePlans);
    }
}
