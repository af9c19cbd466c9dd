package com.mibevan.app;

import java.util.Arrays;

// Pure presentation math for frame pacing, kept free of Android APIs.
final class FramePacing {
    static final int SAMPLE_CAPACITY = 1024;
    private static final int GRAPH_COLUMNS = 28;
    private static final String BARS = "▁▂▃▄▅▆▇█";

    private FramePacing() {}

    // Compress the samples into at most GRAPH_COLUMNS columns, each drawn at its
    // peak interval so brief hitches remain visible; one bar level per 6.25 ms.
    static String graph(long[] frameIntervalsUs, int samples) {
        // With fewer than 28 samples each column is one sample. With zero samples the graph is
        // empty. Samples must not exceed the array length.
        int columns = Math.min(samples, GRAPH_COLUMNS);
        StringBuilder graph = new StringBuilder(columns);
        for (int column = 0; column < columns; column++) {
            // Integer split: 56 samples give 2 per column. 30 samples spread 1 or 2 per column,
            // with no gaps or overlap.
            int firstSample = column * samples / columns;
            int endSample = (column + 1) * samples / columns;
            long peak = 0;
            for (int index = firstSample; index < endSample; index++) {
                peak = Math.max(peak, frameIntervalsUs[index]);
            }
            int level = (int) Math.min(
                    BARS.length() - 1, Math.max(0, (peak - 1) / 6_250L));
            graph.append(BARS.charAt(level));
        }
        return graph.toString();
    }

    // Frame rate over the slowest 1% of intervals (in microseconds), or NaN below
    // 100 samples. Sorts the first `samples` entries in place.
    static double lowFps(long[] sampleIntervals, int samples) {
        if (samples < 100) return Double.NaN;
        Arrays.sort(sampleIntervals, 0, samples);
        // Rounds up: 100 samples use 1 interval, 150 use 2.
        int slowest = (samples + 99) / 100;
        double total = 0.0;
        for (int index = samples - slowest; index < samples; index++) {
            total += sampleIntervals[index];
        }
        // Two slowest intervals of 40000 and 60000 µs give 2 × 1e6 / 100000 = 20 fps.
        return slowest * 1_000_000.0 / total;
    }
}
