package com.mibevan.app;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

// Phone-die readings: Adreno utilization + clock from the kgsl node, the kgsl
// kernel memory of one process, and the hottest CPU/GPU thermal zone. Every read
// is guarded and degrades to a "no data" value (-1/NaN/Long.MIN_VALUE) rather
// than throwing. The SoC zone set is discovered once from the zone `type` names
// (cpu*/gpu*, skipping names containing "trip").
final class DeviceSensors {
  private final File thermal;
  private final Path busy;
  private final Path clock;
  private final Path devfreqClock;
  private final Path maxClock;
  private final Path kernelMemory;
  private List<Path> socZones; // discovered lazily, once

  DeviceSensors(Path sysRoot, int pid) {
    thermal = sysRoot.resolve("class/thermal").toFile();
    Path gpu = sysRoot.resolve("class/kgsl/kgsl-3d0");
    busy = gpu.resolve("gpu_busy_percentage"); // "NN %"
    clock = gpu.resolve("gpuclk"); // Hz
    devfreqClock = gpu.resolve("devfreq/cur_freq"); // Hz fallback
    maxClock = gpu.resolve("max_gpuclk"); // Hz
    kernelMemory = sysRoot.resolve("class/kgsl/kgsl/proc")
        .resolve(Integer.toString(pid)).resolve("kernel");
  }

  int gpuBusyPercent() {
    String s = read(busy);
    // Strips the trailing percent from the kgsl "NN %" format. A failed read gives "" and ends as
    // -1.
    if (s.endsWith("%")) s = s.substring(0, s.length() - 1).trim();
    long pct = number(s);
    return pct >= 0 && pct <= 100 ? (int) pct : -1;
  }

  long gpuClockMhz() {
    long hz = number(read(clock));
    // Falls back to devfreq when gpuclk reads 0 or fails to parse.
    if (hz <= 0) hz = number(read(devfreqClock));
    return mhz(hz);
  }

  long gpuMaxClockMhz() {
    return mhz(number(read(maxClock)));
  }

  // GPU memory of this process; Long.MIN_VALUE means the file could not be
  // read or parsed, while zero is a genuine reading.
  long kgslKernelBytes() {
    return number(read(kernelMemory));
  }

  // Hottest CPU/GPU zone in °C, or NaN if discovery found none or every read
  // failed or was out of range.
  double socCelsius() {
    // Discovery is cached even when it finds nothing, so zones appearing later are not picked up.
    if (socZones == null) socZones = discoverSocZones();
    double hottest = Double.NEGATIVE_INFINITY;
    for (Path temp : socZones) {
      long raw = number(read(temp)); // millidegrees, or whole degrees below 1000
      if (raw == Long.MIN_VALUE) continue;
      // Values in -999..999 are taken as whole degrees. Otherwise they are millidegrees: 45000
      // gives 45.0.
      double celsius = raw < 1000 && raw > -1000 ? raw : raw / 1000.0;
      if (celsius >= -40 && celsius <= 150) hottest = Math.max(hottest, celsius);
    }
    return hottest == Double.NEGATIVE_INFINITY ? Double.NaN : hottest;
  }

  private List<Path> discoverSocZones() {
    List<Path> found = new ArrayList<>();
    // listFiles returns null when the thermal directory is missing or unreadable.
    File[] zones = thermal.listFiles((dir, name) -> name.startsWith("thermal_zone"));
    if (zones == null) return found;
    for (File dir : zones) {
      Path zone = dir.toPath();
      String type = read(zone.resolve("type")).toLowerCase(Locale.ROOT);
      if ((type.startsWith("cpu") || type.startsWith("gpu")) && !type.contains("trip")) {
        found.add(zone.resolve("temp"));
      }
    }
    return found;
  }

  private static long mhz(long hz) {
    // Truncates: 585000000 Hz gives 585. Anything under 1 MHz, including the MIN_VALUE error
    // value, gives -1.
    return hz >= 1_000_000L ? hz / 1_000_000L : -1L;
  }

  private static long number(String s) {
    try {
      return Long.parseLong(s);
    } catch (NumberFormatException e) {
      return Long.MIN_VALUE;
    }
  }

  /**
   * Only the first line is used, trimmed. Any I/O or permission error yields "", which number()
   * turns into Long.MIN_VALUE.
   */
  private static String read(Path path) {
    try (BufferedReader reader =
        Files.newBufferedReader(path, StandardCharsets.US_ASCII)) {
      String s = reader.readLine();
      return s == null ? "" : s.trim();
    } catch (IOException | SecurityException e) {
      return "";
    }
  }
}
