/*
 * Samples frame rate, CPU time, memory, battery and SoC temperatures, thermal status and GPU
 * counters on a lazily created background HandlerThread. Each sample is appended as a row to a
 * size-capped CSV in the cache directory, and a formatted readout is posted to the main thread.
 * start installs a SamplingRun as the volatile active run; each pass re-checks that it is still
 * active, and the main-thread callback reschedules it on the worker, so stop or a new start ends
 * the old loop.
 */
package com.mibevan.app;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.nio.file.StandardCopyOption.ATOMIC_MOVE;
import static java.nio.file.StandardCopyOption.REPLACE_EXISTING;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Debug;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.PowerManager;
import android.os.Process;
import android.os.SystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

/** Samples rendering, memory, and thermals on a background worker thread. */
final class GamePerformance {
  /**
   * Delay between samples; the first sample is followed after a fifth of this, 1,000 ms, so a real
   * rate appears quickly.
   */
  private static final long SAMPLE_MS = 5_000L;
  /**
   * Once appending a row would push the CSV past 1,048,576 bytes, appendCsv rewrites it as header
   * plus that row.
   */
  private static final long MAX_CSV_BYTES = 1024L * 1024L;
  /**
   * Byte divisors for the MiB and GiB figures; process PSS, reported in KiB, divides by 1,024
   * instead.
   */
  private static final double MIB = 1024.0 * 1024.0;
  private static final double GIB = 1024.0 * 1024.0 * 1024.0;
  /**
   * Column order must match the concatenation in SamplingRun.run; when RAM is unknown that code
   * still emits empty cells for all three RAM columns.
   */
  private static final String CSV_HEADER =
      "elapsed_ms,presented_fps,mean_frame_interval_ms,process_cpu_percent_one_core,"
          + "game_pss_mib,system_available_ram_mib,battery_temp_c,android_thermal_status,"
          + "system_used_ram_mib,system_total_ram_mib,soc_temp_c,gpu_busy_percent,"
          + "gpu_clock_mhz,gpu_max_clock_mhz,game_kgsl_kernel_mib,gpu_queue_elapsed_ms_per_frame,"
          + "gpu_timestamp_coverage_ms_per_frame,one_percent_low_fps,vulkan_driver\n";

  private final Context context;
  private final Handler main;
  private final LongSupplier presentCount;
  private final GraphicsSampler graphicsSampler;
  private final Supplier<String> graphicsDriver;
  private HandlerThread thread;
  private Handler worker;
  /**
   * The run currently allowed to sample; replacing or clearing it makes the old run's queued and
   * in-flight passes return without effect.
   */
  private volatile SamplingRun active;
  /**
   * Generation counter for share requests: each shareCsv or cancelShare bumps it, and a callback
   * fires only if no later bump happened.
   */
  private volatile int shareRequest;
  /**
   * csvFile, csvStarted and sessionStartMs are read and written only on the worker thread;
   * csvStarted turns true after the first successful write by this instance, after which rows are
   * appended in place.
   */
  private File csvFile;
  private boolean csvStarted;
  /**
   * Realtime of the first sample, used as the zero of elapsed_ms; -1 until then.
   */
  private long sessionStartMs = -1L;

  GamePerformance(Context context, Handler main, LongSupplier presentCount,
      GraphicsSampler graphicsSampler, Supplier<String> graphicsDriver) {
    // Holding the application context keeps this object from pinning a shorter-lived context.
    this.context = context.getApplicationContext();
    this.main = main;
    this.presentCount = presentCount;
    this.graphicsSampler = graphicsSampler;
    this.graphicsDriver = graphicsDriver;
  }

  /**
   * The old run, if any, stops at its next active check because active no longer points to it; a
   * gpuTimingGeneration of 0 turns GPU sampling off for this run.
   */
  void start(Consumer<String> display, long gpuTimingGeneration, PerformanceOverlay mode) {
    active = new SamplingRun(display, gpuTimingGeneration, mode);
    worker().post(active);
  }

  /**
   * SamplingRun.setMode re-renders the latest readout at once when the mode actually changes.
   */
  void setMode(PerformanceOverlay mode) {
    SamplingRun run = active;
    if (run != null) run.setMode(mode);
  }

  /**
   * Clearing active first means a pass already running, or a main-thread post already queued, sees
   * the change and does not reschedule; removeCallbacks drops a pass still waiting on the worker.
   */
  void stop() {
    SamplingRun run = active;
    active = null;
    if (run != null) worker.removeCallbacks(run);
  }

  /**
   * The file check runs on the worker, where CSV state lives, and the callback runs on main. It
   * receives null when a session has begun but no row has been written yet, or when the file is
   * missing or empty; with no session yet, a file left from earlier can be shared.
   */
  void shareCsv(Consumer<File> callback) {
    int generation = ++shareRequest;
    worker().post(() -> {
      // A newer request or cancelShare has made this one stale.
      if (generation != shareRequest) return;
      File file = csvFile();
      File shareable = sessionStartMs >= 0L && !csvStarted || !file.isFile() || file.length() <= 0L
          ? null : file;
      main.post(() -> {
        if (generation == shareRequest) callback.accept(shareable);
      });
    });
  }

  /**
   * Invalidates any pending shareCsv callback without touching the file.
   */
  void cancelShare() {
    shareRequest++;
  }

  /**
   * stop clears active before the looper quits, so a pass that was already due returns at its
   * first check.
   */
  void close() {
    stop();
    cancelShare();
    HandlerThread thread = this.thread;
    if (thread != null) thread.quitSafely();
  }

  /**
   * Creates the thread on first use; stop can use worker directly because a non-null run means
   * start already created it.
   */
  private Handler worker() {
    if (worker == null) {
      thread = new HandlerThread("GamePerformance", Process.THREAD_PRIORITY_BACKGROUND);
      thread.start();
      worker = new Handler(thread.getLooper());
    }
    return worker;
  }

  /**
   * Path under the cache directory; its subfolder is created by appendCsv.
   */
  private File csvFile() {
    if (csvFile == null) {
      csvFile = new File(context.getCacheDir(), "performance/gravity-rush-performance.csv");
    }
    return csvFile;
  }

  /**
   * The first write of this instance, an empty file, or an overflowing row takes the rewrite path:
   * header plus row go to a hidden temp file beside the CSV, which is then atomically moved over
   * it. Example: with 1,048,500 bytes present and a 100-byte row, 1,048,600 exceeds 1,048,576, so
   * the file restarts. On any IOException the temp file is removed and csvStarted stays unchanged,
   * so the next row tries the rewrite again.
   */
  private void appendCsv(String row) {
    File destination = csvFile();
    long existing = destination.length();
    byte[] bytes = row.getBytes(UTF_8);
    boolean incremental = csvStarted && existing > 0L && existing + bytes.length <= MAX_CSV_BYTES;
    File output = destination;
    if (!incremental) {
      File parent = destination.getParentFile();
      // An unseen file might inherit oversized or partial content from an older session.
      if (existing == 0L) //noinspection ResultOfMethodCallIgnored
        parent.mkdirs();
      output = new File(parent, ".gravity-rush-performance.tmp");
    }
    // Append mode only on the incremental path; otherwise the temp file is truncated.
    try (FileOutputStream stream = new FileOutputStream(output, incremental)) {
      if (!incremental) stream.write(CSV_HEADER.getBytes(UTF_8));
      stream.write(bytes);
    } catch (IOException ignored) {
      if (!incremental) output.delete();
      return;
    }
    if (!incremental) {
      try {
        Files.move(output.toPath(), destination.toPath(), ATOMIC_MOVE, REPLACE_EXISTING);
      } catch (IOException ignored) {
        output.delete();
        return;
      }
    }
    csvStarted = true;
  }

  /**
   * MINIMAL shows only the rate, MEDIUM adds 1% low, pacing graph and thermal status, and any
   * other mode fills the full template; on the first sample the rate reads as waiting rather than
   * unavailable.
   */
  private String format(Readout sample, PerformanceOverlay mode) {
    String fps = sample.first ? context.getString(R.string.performance_waiting)
        : measurement(sample.fps, 0);
    if (mode == PerformanceOverlay.MINIMAL) {
      return context.getString(R.string.performance_readout_minimal, fps);
    }
    String low = measurement(sample.low, 0);
    String graph = measurement(sample.graph, 0);
    String temperature = context.getString(sample.thermal == null
        ? R.string.performance_unavailable : sample.thermal.label);
    if (mode == PerformanceOverlay.MEDIUM) {
      return context.getString(R.string.performance_readout_medium, fps, low, graph, temperature);
    }
    // Shown in place of queue and coverage when those are empty, explaining why GPU timing is
    // absent.
    String note = context.getString(sample.missingGpu);
    return context.getString(R.string.performance_readout,
        fps,
        measurement(sample.interval, R.string.performance_ms),
        measurement(sample.cpu, R.string.performance_percent),
        measurement(sample.pss, R.string.performance_mib),
        measurement(sample.ram, 0),
        measurement(sample.temp, R.string.performance_celsius),
        measurement(sample.soc, R.string.performance_celsius),
        temperature,
        measurement(sample.busy, R.string.performance_percent),
        sample.clock.isEmpty() || sample.maxClock.isEmpty() ? measurement(sample.clock, R.string.performance_mhz)
            : context.getString(R.string.performance_mhz_pair, sample.clock, sample.maxClock),
        measurement(sample.kgslMemory, R.string.performance_mib),
        sample.queue.isEmpty() ? note : measurement(sample.queue, R.string.performance_ms),
        sample.coverage.isEmpty() ? note : measurement(sample.coverage, R.string.performance_ms),
        low,
        graph,
        sample.driver == null ? context.getString(R.string.performance_unavailable) : sample.driver);
  }

  /**
   * Empty strings mean not measured and render as unavailable; formatId 0 shows the value bare.
   */
  private String measurement(String value, int formatId) {
    if (value.isEmpty()) return context.getString(R.string.performance_unavailable);
    return formatId == 0 ? value : context.getString(formatId, value);
  }

  /**
   * Sensor readers signal absence with a negative value, which becomes the empty string.
   */
  private static String counter(long value) {
    return value < 0 ? "" : Long.toString(value);
  }

  /** Reads GPU timing and present intervals; called on GamePerformance's worker. */
  interface GraphicsSampler {
    /**
     * Returns how many present intervals were written. SamplingRun treats gpuTimesNs[0] as a
     * status (1 unsupported, 0 still waiting) and slots 1 and 2 as nanoseconds, negative meaning
     * none.
     */
    int read(long gpuTimingGeneration, long[] gpuTimesNs, long[] presentIntervalsNs);
  }

  /**
   * Immutable snapshot of one pass, already formatted as text; an empty string marks a value that
   * could not be read, and thermal or driver may be null.
   */
  private static final class Readout {
    private final boolean first;
    private final String fps;
    private final String interval;
    private final String cpu;
    private final String pss;
    private final String ram;
    private final String temp;
    private final String soc;
    private final Thermal thermal;
    private final String busy;
    private final String clock;
    private final String maxClock;
    private final String kgslMemory;
    private final String queue;
    private final String coverage;
    private final String low;
    private final String graph;
    private final String driver;
    private final int missingGpu;

    private Readout(boolean first, String fps, String interval, String cpu, String pss,
        String ram, String temp, String soc, Thermal thermal, String busy, String clock,
        String maxClock, String kgslMemory, String queue, String coverage, String low,
        String graph, String driver, int missingGpu) {
      this.first = first;
      this.fps = fps;
      this.interval = interval;
      this.cpu = cpu;
      this.pss = pss;
      this.ram = ram;
      this.temp = temp;
      this.soc = soc;
      this.thermal = thermal;
      this.busy = busy;
      this.clock = clock;
      this.maxClock = maxClock;
      this.kgslMemory = kgslMemory;
      this.queue = queue;
      this.coverage = coverage;
      this.low = low;
      this.graph = graph;
      this.driver = driver;
      this.missingGpu = missingGpu;
    }

    public boolean first() {
      return first;
    }

    public String fps() {
      return fps;
    }

    public String interval() {
      return interval;
    }

    public String cpu() {
      return cpu;
    }

    public String pss() {
      return pss;
    }

    public String ram() {
      return ram;
    }

    public String temp() {
      return temp;
    }

    public String soc() {
      return soc;
    }

    public Thermal thermal() {
      return thermal;
    }

    public String busy() {
      return busy;
    }

    public String clock() {
      return clock;
    }

    public String maxClock() {
      return maxClock;
    }

    public String kgslMemory() {
      return kgslMemory;
    }

    public String queue() {
      return queue;
    }

    public String coverage() {
      return coverage;
    }

    public String low() {
      return low;
    }

    public String graph() {
      return graph;
    }

    public String driver() {
      return driver;
    }

    public int missingGpu() {
      return missingGpu;
    }

    @Override
    public final boolean equals(Object other) {
      if (!(other instanceof Readout)) return false;
      Readout that = (Readout) other;
      return first == that.first && missingGpu == that.missingGpu
          && Objects.equals(fps, that.fps) && Objects.equals(interval, that.interval)
          && Objects.equals(cpu, that.cpu) && Objects.equals(pss, that.pss)
          && Objects.equals(ram, that.ram) && Objects.equals(temp, that.temp)
          && Objects.equals(soc, that.soc) && Objects.equals(thermal, that.thermal)
          && Objects.equals(busy, that.busy) && Objects.equals(clock, that.clock)
          && Objects.equals(maxClock, that.maxClock) && Objects.equals(kgslMemory, that.kgslMemory)
          && Objects.equals(queue, that.queue) && Objects.equals(coverage, that.coverage)
          && Objects.equals(low, that.low) && Objects.equals(graph, that.graph)
          && Objects.equals(driver, that.driver);
    }

    @Override
    public final int hashCode() {
      // Argument order must match hashAllFields, whose boolean and int parameters come first.
      return RecordSupport.hashAllFields(first, missingGpu, fps, interval, cpu, pss, ram, temp,
          soc, thermal, busy, clock, maxClock, kgslMemory, queue, coverage, low, graph, driver);
    }

    @Override
    public final String toString() {
      // The label list must stay in the same order as fieldsAsObjects.
      return RecordSupport.recordToString(fieldsAsObjects(), Readout.class,
          "first;fps;interval;cpu;pss;ram;temp;soc;thermal;busy;clock;maxClock;kgslMemory;queue;"
              + "coverage;low;graph;driver;missingGpu");
    }

    private Object[] fieldsAsObjects() {
      return new Object[]{first, fps, interval, cpu, pss, ram, temp, soc, thermal, busy, clock,
          maxClock, kgslMemory, queue, coverage, low, graph, driver, missingGpu};
    }
  }

  private enum Thermal {
    NONE(R.string.performance_thermal_none),
    LIGHT(R.string.performance_thermal_light),
    MODERATE(R.string.performance_thermal_moderate),
    SEVERE(R.string.performance_thermal_severe),
    CRITICAL(R.string.performance_thermal_critical),
    EMERGENCY(R.string.performance_thermal_emergency),
    SHUTDOWN(R.string.performance_thermal_shutdown);

    final int label;
    Thermal(int label) { this.label = label; }

    /**
     * Returns null when PowerManager is missing or reports a status not listed here; callers then
     * show unavailable and leave the CSV cell blank.
     */
    static Thermal read(PowerManager power) {
      if (power == null) return null;
      switch (power.getCurrentThermalStatus()) {
        case PowerManager.THERMAL_STATUS_NONE: return NONE;
        case PowerManager.THERMAL_STATUS_LIGHT: return LIGHT;
        case PowerManager.THERMAL_STATUS_MODERATE: return MODERATE;
        case PowerManager.THERMAL_STATUS_SEVERE: return SEVERE;
        case PowerManager.THERMAL_STATUS_CRITICAL: return CRITICAL;
        case PowerManager.THERMAL_STATUS_EMERGENCY: return EMERGENCY;
        case PowerManager.THERMAL_STATUS_SHUTDOWN: return SHUTDOWN;
        default: return null;
      }
    }
  }

  /**
   * One sampling loop; lastMs, lastPresentCount and lastCpuMs hold the previous pass, so each pass
   * measures the span since then.
   */
  private final class SamplingRun implements Runnable {
    private final Consumer<String> display;
    private final long gpuTimingGeneration;
    /**
     * Reused across passes instead of allocating per sample.
     */
    private final Debug.MemoryInfo processMemory = new Debug.MemoryInfo();
    private final ActivityManager.MemoryInfo systemMemory = new ActivityManager.MemoryInfo();
    private final IntentFilter batteryFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
    private final DeviceSensors sensors = new DeviceSensors(
        new File("/sys").toPath(), Process.myPid());
    /**
     * Locale.ROOT fixes the decimal point as '.', so numbers never add commas to CSV rows.
     */
    private final DecimalFormat decimal = new DecimalFormat("0.0",
        DecimalFormatSymbols.getInstance(Locale.ROOT));
    /**
     * Filled by graphicsSampler: status, queue time and timestamp coverage.
     */
    private final long[] gpu = new long[3];
    private final long[] intervals = new long[FramePacing.SAMPLE_CAPACITY];
    private PerformanceOverlay mode;
    private boolean graphicsAvailable;
    private String driver;
    private Readout latest;
    private long lastMs = -1L;
    private long lastPresentCount = -1L;
    private long lastCpuMs = -1L;

    SamplingRun(Consumer<String> display, long gpuTimingGeneration, PerformanceOverlay mode) {
      this.display = display;
      this.gpuTimingGeneration = gpuTimingGeneration;
      this.mode = mode;
      // Generation 0 means no GPU timing source, so the native sampler is never called.
      graphicsAvailable = gpuTimingGeneration != 0L;
    }

    /**
     * Re-renders the last readout immediately instead of waiting for the next pass.
     */
    void setMode(PerformanceOverlay mode) {
      if (this.mode == mode) return;
      this.mode = mode;
      Readout sample = latest;
      if (sample != null) display.accept(format(sample, mode));
    }

    @Override
    public void run() {
      // A stopped or replaced run exits without sampling or rescheduling.
      if (active != this) return;
      long nowMs = SystemClock.elapsedRealtime();
      long presents = presentCount.getAsLong();
      long cpuMs = Process.getElapsedCpuTime();
      long elapsedMs = nowMs - lastMs;
      long frames = presents - lastPresentCount;
      // A rate needs a previous pass and positive elapsed time; a present counter that went
      // backwards yields no rate.
      boolean measurement = lastMs >= 0L && elapsedMs > 0L
          && lastPresentCount >= 0L && frames >= 0L;
      boolean first = lastMs < 0L;
      // Absence must remain distinguishable from a true zero-frame measurement.
      String fps = measurement ? decimal.format(frames * 1_000.0 / elapsedMs) : "";
      // Example: 300 presents over 5,000 ms give 60.0 fps and a 16.7 ms mean interval; zero frames
      // give 0.0 fps but no interval.
      String interval = measurement && frames > 0L
          ? decimal.format(elapsedMs / (double) frames) : "";
      // Process CPU time in milliseconds, so 2,500 ms over 5,000 ms reads 50.0, and several busy
      // cores can exceed 100; a first pass or a drop in the counter gives empty.
      String cpu = lastCpuMs < 0L || cpuMs < lastCpuMs || elapsedMs <= 0L ? ""
          : decimal.format((cpuMs - lastCpuMs) * 100.0 / elapsedMs);
      // Baselines advance even when no measurement was made, so the next pass has a reference.
      lastMs = nowMs;
      lastPresentCount = presents;
      lastCpuMs = cpuMs;

      Debug.getMemoryInfo(processMemory);
      int pssKiB = processMemory.getTotalPss();
      // PSS arrives in KiB: 524,288 KiB shows as 512.0 MiB, and zero counts as unreadable.
      String pss = pssKiB > 0 ? decimal.format(pssKiB / 1_024.0) : "";

      ActivityManager activity = context.getSystemService(ActivityManager.class);
      // If the service is missing, systemMemory keeps earlier values; on the first pass they are
      // zero and fail the check below.
      if (activity != null) activity.getMemoryInfo(systemMemory);
      long totalRam = systemMemory.totalMem;
      long availableRam = systemMemory.availMem;
      // Requires available within 0..total so used RAM is never negative; 8,589,934,592 total
      // bytes shows as 8.0 GiB.
      boolean ramAvailable = totalRam > 0L && availableRam >= 0L && availableRam <= totalRam;
      long usedRam = totalRam - availableRam;
      String ram = ramAvailable
          ? context.getString(R.string.performance_gib_pair,
          decimal.format(usedRam / GIB), decimal.format(totalRam / GIB)) : "";

      // A null receiver just returns the last sticky battery broadcast without registering
      // anything.
      Intent battery = context.registerReceiver(null, batteryFilter);
      // Temperature arrives in tenths of a degree, so 352 shows as 35.2; no battery or no extra
      // leaves the field empty.
      int deciCelsius = battery == null || !battery.getBooleanExtra(
          BatteryManager.EXTRA_PRESENT, false) ? Integer.MIN_VALUE
          : battery.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, Integer.MIN_VALUE);
      String temp = deciCelsius == Integer.MIN_VALUE ? "" : decimal.format(deciCelsius / 10.0);
      Thermal thermal = Thermal.read(context.getSystemService(PowerManager.class));

      double soc = sensors.socCelsius();
      String socTemp = Double.isNaN(soc) ? "" : decimal.format(soc);
      String gpuBusy = counter(sensors.gpuBusyPercent());
      String gpuClock = counter(sensors.gpuClockMhz());
      String gpuMaxClock = counter(sensors.gpuMaxClockMhz());
      long kgslBytes = sensors.kgslKernelBytes();
      String kgslMemory = kgslBytes < 0L ? "" : decimal.format(kgslBytes / MIB);
      // A stop during the sensor reads ends the pass before native sampling and CSV output.
      if (active != this) return;

      int intervalCount = 0;
      if (graphicsAvailable) {
        try {
          intervalCount = graphicsSampler.read(gpuTimingGeneration, gpu, intervals);
          // The driver name is fetched once, after the first successful sampler call.
          if (driver == null) driver = graphicsDriver.get();
        } catch (UnsatisfiedLinkError notLoaded) {
          // The native sampler is not available; stop asking it for GPU timing.
          graphicsAvailable = false;
        }
      }
      if (active != this) return;
      // Nanoseconds to milliseconds: 8,300,000 ns shows as 8.3.
      String queue = graphicsAvailable && gpu[1] >= 0L
          ? decimal.format(gpu[1] / 1_000_000.0) : "";
      String coverage = graphicsAvailable && gpu[2] >= 0L
          ? decimal.format(gpu[2] / 1_000_000.0) : "";
      String graph = FramePacing.graph(intervals, intervalCount);
      double low = FramePacing.lowFps(intervals, intervalCount);
      String lowText = Double.isNaN(low) ? "" : decimal.format(low);
      // Unsupported when sampling is off or status is 1, waiting on the first pass or status 0,
      // otherwise no sample.
      int missingGpu = !graphicsAvailable||gpu[0]==1 ? R.string.performance_unsupported
          : first || gpu[0] == 0 ? R.string.performance_waiting : R.string.performance_no_sample;

      // The first written row gets elapsed_ms 0.
      if (sessionStartMs < 0L) sessionStartMs = nowMs;
      // Values are joined in header order; without RAM data the conditional yields a lone comma
      // that, with its neighbours, leaves the available, used and total cells empty. The driver is
      // quoted with inner quotes doubled, since it may contain commas.
      appendCsv((nowMs - sessionStartMs) + "," + fps + "," + interval + "," + cpu + ","
          + pss + ","
          + (ramAvailable ? decimal.format(availableRam / MIB) : "") + ","
          + temp + "," + (thermal == null ? "" : thermal.name()) + ","
          + (ramAvailable ? decimal.format(usedRam / MIB) + ","
          + decimal.format(totalRam / MIB) : ",") + "," + socTemp + "," + gpuBusy + "," + gpuClock
          + "," + gpuMaxClock + "," + kgslMemory + "," + queue + "," + coverage + "," + lowText + ","
          + (driver == null ? "" : '"' + driver.replace("\"", "\"\"") + '"') + '\n');

      Readout sample = new Readout(first, fps, interval, cpu, pss, ram, temp, socTemp, thermal,
          gpuBusy, gpuClock, gpuMaxClock, kgslMemory, queue, coverage, lowText, graph, driver,
          missingGpu);
      // Rendering and rescheduling happen on main, so a stop between posting and running drops
      // this sample and ends the loop; the first reschedule waits 1,000 ms, later ones 5,000 ms.
      main.post(() -> {
        if (active != this) return;
        latest = sample;
        display.accept(format(sample, mode));
        worker.postDelayed(this, first ? SAMPLE_MS / 5 : SAMPLE_MS);
      });
    }
  }
}
