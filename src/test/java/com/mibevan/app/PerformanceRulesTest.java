/*
 * Pins the readout rules with fixed inputs: FramePacing's text graph and low-frame-rate figure
 * from arrays of frame intervals, DeviceSensors reading GPU and thermal values from a sys tree
 * built in a temporary folder, and PerformanceOverlay choosing a mode from shared preferences.
 * Each test feeds edge cases beside normal values, so the expected results record how empty,
 * missing, malformed and out-of-range input is handled.
 */
package com.mibevan.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules of the performance readout: FramePacing, DeviceSensors and PerformanceOverlay. */
@RunWith(RobolectricTestRunner.class)
public class PerformanceRulesTest {
    /**
     * Gives each test a fresh folder that JUnit deletes afterwards, so the sys tree built in one
     * test never reaches another.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void graphDrawsEachColumnAtItsPeak() {
        // No samples and no columns give an empty graph rather than an error.
        assertEquals("", FramePacing.graph(new long[0], 0));
        // 6,250 and 6,251 land on different blocks, so a level boundary lies between them;
        // 1,000,000 draws the top block and 43,750 the one below it.
        assertEquals("▁▁▂█▇", FramePacing.graph(new long[] {0, 6_250, 6_251, 1_000_000, 43_750}, 5));
        long[] intervals = new long[60];
        Arrays.fill(intervals, 16_000);
        intervals[1] = 50_000;
        intervals[59] = 50_000;
        // 60 samples in 28 columns, 2 or 3 a column: the hitches land in the first and the last.
        assertEquals("█" + "▃".repeat(26) + "█", FramePacing.graph(intervals, 60));
    }

    @Test
    public void lowFpsAveragesTheSlowestPercent() {
        long[] intervals = new long[200];
        Arrays.fill(intervals, 16_000);
        // With 99 samples counted the result is NaN, not a rate.
        assertTrue(Double.isNaN(FramePacing.lowFps(intervals, 99)));
        intervals[10] = 40_000;
        intervals[20] = 60_000;
        intervals[199] = 1_000_000; // past the samples counted
        // Counting 100 samples, only the slowest, 60,000, is averaged: 1e6 / 60,000 ≈ 16.67 fps,
        // so the intervals are in microseconds.
        assertEquals(1e6 / 60_000, FramePacing.lowFps(intervals, 100), 1e-9);
        // Counting 150, the two slowest, 40,000 and 60,000, average to 50,000 µs, which is 20 fps;
        // the interval at index 199 stays outside the count.
        assertEquals(20.0, FramePacing.lowFps(intervals, 150), 1e-9);
    }

    @Test
    public void sensorsReadAMadeUpSysTree() throws IOException {
        Path sys = temp.getRoot().toPath();
        write(sys, "class/kgsl/kgsl-3d0/gpu_busy_percentage", "42 %\n");
        // A gpuclk of zero makes the clock come from devfreq/cur_freq instead: 585,999,999 Hz
        // truncates to 585 MHz.
        write(sys, "class/kgsl/kgsl-3d0/gpuclk", "0");
        write(sys, "class/kgsl/kgsl-3d0/devfreq/cur_freq", "585999999");
        write(sys, "class/kgsl/kgsl-3d0/max_gpuclk", "900000000");
        // Only the trimmed first line of the per-process kernel file is read, so " 0 " gives 0
        // bytes.
        write(sys, "class/kgsl/kgsl/proc/1234/kernel", " 0 \nignored");
        // The expected 52 °C comes from the GPU zone read as whole degrees; cpu-0-0 gives only 45
        // (from 45,000 millidegrees), and the trip, battery, 200,000 and unparsable zones do not
        // count.
        String[][] zones = {{"cpu-0-0", "45000"}, {"GPU", "52"}, {"cpu-trip", "90000"},
            {"battery", "80000"}, {"cpuss-1", "200000"}, {"gpu-1", "junk"}};
        for (int i = 0; i < zones.length; i++) {
            write(sys, "class/thermal/thermal_zone" + i + "/type", zones[i][0]);
            write(sys, "class/thermal/thermal_zone" + i + "/temp", zones[i][1]);
        }
        DeviceSensors sensors = new DeviceSensors(sys, 1234);
        assertEquals(42, sensors.gpuBusyPercent());
        assertEquals(585, sensors.gpuClockMhz());
        assertEquals(900, sensors.gpuMaxClockMhz());
        assertEquals(0, sensors.kgslKernelBytes());
        assertEquals(52.0, sensors.socCelsius(), 0);

        // Built before the files change, yet it sees the new contents below, so the sensors read
        // files at call time, not at construction.
        DeviceSensors missing = new DeviceSensors(sys, 99);
        Files.writeString(sys.resolve("class/kgsl/kgsl-3d0/gpu_busy_percentage"), "101 %");
        Files.delete(sys.resolve("class/kgsl/kgsl-3d0/devfreq/cur_freq"));
        // A busy value of 101 is out of range and reads as -1, as does a clock whose file is gone.
        assertEquals(-1, missing.gpuBusyPercent());
        assertEquals(-1, missing.gpuClockMhz());
        // No kernel file for process 99 gives Long.MIN_VALUE, kept apart from a real 0.
        assertEquals(Long.MIN_VALUE, missing.kgslKernelBytes());
        // A root with no thermal zones gives NaN rather than a temperature.
        assertTrue(Double.isNaN(new DeviceSensors(sys.resolve("none"), 1).socCelsius()));
    }

    @Test
    public void overlayModeFallsBackToTheLegacyKey() {
        SharedPreferences prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences("overlay", Context.MODE_PRIVATE);
        // Empty preferences give OFF.
        assertEquals(PerformanceOverlay.OFF, PerformanceOverlay.read(prefs));
        prefs.edit().putBoolean("fps_overlay", true).commit();
        // The legacy boolean alone maps to FULL.
        assertEquals(PerformanceOverlay.FULL, PerformanceOverlay.read(prefs));
        prefs.edit().putString("performance_overlay_mode", "MEDIUM").commit();
        // A mode string, when present, wins over the legacy boolean.
        assertEquals(PerformanceOverlay.MEDIUM, PerformanceOverlay.read(prefs));
        prefs.edit().putString("performance_overlay_mode", "HUGE").commit();
        // An unknown mode name reads as OFF, not as the legacy FULL, though the boolean is still
        // set.
        assertEquals(PerformanceOverlay.OFF, PerformanceOverlay.read(prefs));
    }

    /**
     * Creates the parent folders first, since the sys paths are several levels deep.
     */
    private static void write(Path root, String path, String text) throws IOException {
        Path file = root.resolve(path);
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
    }
}
