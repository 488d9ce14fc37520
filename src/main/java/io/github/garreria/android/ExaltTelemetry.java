package io.github.garreria.android;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Opt-in diagnostics: frame-time totals and the locations of native crashes (library and offset), queued on disk and posted to the
 * endpoint configured in the build's resources.
 *
 * A build without a telemetry URL never sends anything.
 */
final class ExaltTelemetry {

    private static final long SAMPLE_EVERY_MS = 2_000;
    private static final long REPORT_EVERY_MS = 300_000;
    private static final int QUEUE_MAX = 20;

    private final PerfOverlay.Source frames;

    /**
     * Frame times are binned to the millisecond out to 1000 ms; anything slower lands in the last bucket. A histogram rather than a list of
     * samples, because the histogram has a fixed size and a list of samples does not.
     */
    private final int[] histogram = new int[1001];
    private long counted;
    private double seconds;
    private double longest;
    private int over50, over100, over250, over1000, longGaps;
    /** Slowest 5-second window, not slowest frame. */
    private double windowSeconds, windowFrames, lowestWindowFps = Double.MAX_VALUE;
    private int thermalMax;

    /** Highest frame sequence number consumed; -1 before the first sample. */
    private long seen = -1;
    private boolean sampleFailed;

    private final Context context;
    private final String url;
    private final String key;
    private final File queue;

    private HandlerThread thread;
    private Handler handler;
    private boolean running;
    private PowerManager.OnThermalStatusChangedListener thermal;

    ExaltTelemetry(Context context, PerfOverlay.Source frames) {
        this.context = context;
        this.frames = frames;
        this.url = res(context, "telemetry_url");
        this.key = res(context, "telemetry_key");
        this.queue = new File(context.getFilesDir(), "telemetry_queue");
    }

    private static String res(Context c, String name) {
        int id = c.getResources().getIdentifier(name, "string", c.getPackageName());

        // A missing resource gives "" rather than null, so callers can use isEmpty.
        return id == 0 ? "" : c.getString(id).trim();
    }

    /** Only builds with a telemetry URL can send anything. */
    static boolean available(Context context) {
        return !res(context, "telemetry_url").isEmpty();
    }

    /** Null means the user has never been asked. */
    static Boolean consent(Context context) {
        // contains() separates never asked (null) from a stored false.
        return Exalt.prefs(context).contains("telemetry") ? Boolean.valueOf(Exalt.prefs(context).getBoolean("telemetry", false)) : null;
    }

    static boolean enabled(Context context) {
        return available(context) && Boolean.TRUE.equals(consent(context));
    }

    static void setConsent(Context context, boolean on) {
        // commit() writes synchronously, so the choice is stored before the queue is emptied.
        Exalt.prefs(context).edit().putBoolean("telemetry", on).commit();

        if (!on) {
            // Consent withdrawn: drop anything still queued.
            File[] files = new File(context.getFilesDir(), "telemetry_queue").listFiles();
            if (files != null) for (File f : files) f.delete();
        }
    }

    /**
     * The next installId call makes a new random id.
     */
    static void resetId(Context context) {
        Exalt.prefs(context).edit().remove("telemetry_id").commit();
    }

    private static String installId(Context context) {
        String id = Exalt.prefs(context).getString("telemetry_id", null);

        if (id == null) {
            // Random: nothing in this derives from anything identifying.
            id = UUID.randomUUID().toString();
            Exalt.prefs(context).edit().putString("telemetry_id", id).commit();
        }

        return id;
    }

    synchronized void start() {
        // Repeated calls do nothing, and nothing starts without both a URL and consent.
        if (running || !enabled(context)) return;

        running = true;
        thread = new HandlerThread("exalt-telemetry");
        thread.start();
        handler = new Handler(thread.getLooper());
        handler.post(this::crashes);
        handler.postDelayed(this::sample, SAMPLE_EVERY_MS);
        handler.postDelayed(this::report, REPORT_EVERY_MS);

        try {
            PowerManager pm = context.getSystemService(PowerManager.class);
            thermalMax = pm.getCurrentThermalStatus();
            PowerManager.OnThermalStatusChangedListener l = status -> {
                if (status > thermalMax) thermalMax = status;
            };
            // The listener runs through handler.post, so thermalMax is updated on the telemetry
            // thread, as sample and queuePerf are.
            pm.addThermalStatusListener(handler::post, l);
            thermal = l;
        } catch (Exception e) {
            Log.w("Garreria", "Telemetry: no heat-throttling state (thermal listener refused)", e);
        }
    }

    synchronized void stop() {
        if (!running) return;

        running = false;

        if (thermal != null) {
            try { context.getSystemService(PowerManager.class).removeThermalStatusListener(thermal); }
            catch (RuntimeException e) { Log.w("Garreria", "Telemetry: removing the thermal listener failed", e); }
            thermal = null;
        }

        // This drops the pending sample and report; those already dequeued stop at their running
        // check.
        handler.removeCallbacksAndMessages(null);
        thread.quitSafely();
    }

    /** Queues and sends what has been measured so far, on the telemetry thread. */
    void pause() {
        if (running) handler.post(() -> {
            queuePerf();
            send();
        });
    }

    // --- frame times ---

    private void sample() {
        // A message can still run after stop() cleared running.
        if (!running) return;

        try {
            int[] times = new int[256];
            // Only the low 32 bits of the returned head are kept, read as unsigned, so the
            // sequence number never goes negative when it passes Integer.MAX_VALUE.
            long head = frames.frameTimes(times) & 0xffffffffL;

            // The first sample only records the head, so frames drawn before telemetry started are
            // never counted; a head that has not moved adds nothing.
            if (seen >= 0 && head > seen) {
                // Only the newest 256 entries are still in the buffer.
                long from = Math.max(seen, head - 256);
                double counting = 0;
                for (long i = from; i < head; i++) {
                    // i % 256 maps the running sequence number onto the 256-slot ring; dividing by
                    // 1000 yields milliseconds.
                    double ms = times[(int)(i % 256)] / 1000.0;
                    // Slots that were never written hold zero and are skipped.
                    if (ms <= 0) continue;

                    // A stall this long is a loading screen or the process sleeping, not a rendered frame.
                    if (ms > 5000) {
                        longGaps++;
                        continue;
                    }

                    counted++;
                    seconds += ms / 1000.0;
                    counting += ms / 1000.0;

                    if (ms > longest) longest = ms;
                    if (ms > 50) over50++;
                    if (ms > 100) over100++;
                    if (ms > 250) over250++;
                    if (ms > 1000) over1000++;

                    histogram[(int)Math.min(1000, Math.round(ms))]++;
                }

                windowSeconds += counting;
                windowFrames += head - from;

                // Example: 300 frames over 5.0 s of accumulated frame time give 60.0 fps for that
                // window.
                if (windowSeconds >= 5) {
                    lowestWindowFps = Math.min(lowestWindowFps, windowFrames / windowSeconds);
                    windowSeconds = windowFrames = 0;
                }
            }

            // Set even when nothing was counted, so the next sample starts from here.
            seen = head;
        } catch (Exception e) {
            // Logged once only; sampling keeps being rescheduled after a failure.
            if (!sampleFailed) Log.w("Garreria", "Telemetry: reading frame times failed", e);
            sampleFailed = true;
        }

        handler.postDelayed(this::sample, SAMPLE_EVERY_MS);
    }

    private void report() {
        if (!running) return;
        queuePerf();
        send();
        handler.postDelayed(this::report, REPORT_EVERY_MS);
    }

    private int percentile(double p) {
        // Example: 1000 frames at p 0.95 give the 950th frame, and its bucket index is its time in
        // whole milliseconds.
        long want = (long)Math.ceil(counted * p);
        long cumulative = 0;

        for (int ms = 0; ms < histogram.length; ms++) {
            cumulative += histogram[ms];
            if (cumulative >= want) return ms;
        }

        return histogram.length - 1;
    }

    private void queuePerf() {
        try {
            // Under ten seconds of frames: keep accumulating into the next report.
            if (seconds < 10) return;

            JSONObject p = new JSONObject();
            p.put("seconds", Math.round(seconds));
            // Rounded to one decimal: 3000 frames over 50 s give 600 / 10 = 60.0.
            p.put("fps_avg", Math.round(counted / seconds * 10) / 10.0);
            // MAX_VALUE means no 5-second window has completed; it is sent as 0.
            p.put("fps_low_window", lowestWindowFps == Double.MAX_VALUE ? 0 : Math.round(lowestWindowFps * 10) / 10.0);
            p.put("longest_frame_ms", Math.round(longest));
            p.put("over_50ms", over50);
            p.put("over_100ms", over100);
            p.put("over_250ms", over250);
            p.put("over_1000ms", over1000);
            p.put("long_gaps", longGaps);
            p.put("p50_ms", percentile(0.50));
            p.put("p95_ms", percentile(0.95));
            p.put("p99_ms", percentile(0.99));
            p.put("p999_ms", percentile(0.999));
            p.put("target_fps", 60);
            p.put("thermal_max", thermalMax);
            // How long this process has been running.
            p.put("up_s", Math.max(0, (SystemClock.elapsedRealtime()
                - android.os.Process.getStartElapsedRealtime()) / 1000));

            JSONObject report = base("perf");
            report.put("perf", p);
            enqueue(report);
        } catch (Exception e) {
            // The totals are reset below even after this failure, so these frames are never sent.
            Log.w("Garreria", "Telemetry: queueing the frame report failed; its " + Math.round(seconds) + " s of frames are dropped", e);
        }

        counted = 0;
        seconds = longest = 0;
        over50 = over100 = over250 = over1000 = longGaps = 0;
        Arrays.fill(histogram, 0);
        lowestWindowFps = Double.MAX_VALUE;

        // The next period's maximum starts from the current status, not from the previous peak.
        try { thermalMax = context.getSystemService(PowerManager.class).getCurrentThermalStatus(); }
        catch (Exception e) { thermalMax = 0; }
    }

    // --- crashes, read from the crash log buffer ---

    private void crashes() {
        try {
            String log;
            // -d dumps the crash buffer and exits; -v time -v year gives each line the prefix WHEN
            // matches.
            try (InputStream in = new ProcessBuilder("logcat", "-b", "crash", "-d", "-v", "time", "-v", "year")
                    .redirectErrorStream(true).start().getInputStream()) {
                log = new String(Streams.readAll(in), StandardCharsets.UTF_8);
            }

            // The newest crash timestamp already queued; fixed-width, zero-padded stamps compare
            // as strings, and one kept without its year sorts before every stamp that has it.
            String sent = Exalt.prefs(context).getString("telemetry_crash", "");
            JSONObject crash = null;
            String newest = null;
            int n = 0;

            for (String line : log.split("\n")) {
                // This header line starts one crash block in the crash buffer.
                if (line.contains(">>> " + context.getPackageName())) {
                    Matcher t = WHEN.matcher(line);
                    String when = t.find() ? t.group(1) : "";
                    // Clearing crash keeps the frame lines of an already-sent crash from being
                    // collected.
                    if (when.compareTo(sent) <= 0) { crash = null; continue; } // already sent

                    // A new header ends the previous crash, which is queued now.
                    if (crash != null) enqueueCrash(crash);
                    crash = new JSONObject();
                    crash.put("kind", "native");
                    newest = when;
                    n = 0;
                    continue;
                }
                if (crash == null) continue;

                Matcher m = SIGNAL.matcher(line);
                // Only the first signal is kept; group 2 is its name, such as SIGSEGV.
                if (m.find() && !crash.has("signal")) crash.put("signal", m.group(2));

                m = FRAME.matcher(line);
                // At most ten frames, frame0 to frame9.
                if (m.find() && n < 10) {
                    String lib = m.group(3);
                    lib = lib.substring(lib.lastIndexOf('/') + 1); // path depends on the install, name does not
                    // Leading zeros are stripped but one digit is always kept: 00001a2c becomes
                    // 1a2c and 0000 becomes 0.
                    crash.put("frame" + n++, lib + "+0x" + m.group(2).replaceFirst("^0+(?=.)", ""));
                }
            }

            if (crash != null) enqueueCrash(crash);

            // Not reached if queueing threw, so those crashes are read again on the next start.
            if (newest != null) Exalt.prefs(context).edit().putString("telemetry_crash", newest).commit();
        } catch (Exception e) {
            Log.w("Garreria", "Telemetry: reading the crash log failed", e);
        }

        // Runs even when the log could not be read, so earlier queued reports still go out.
        send();
    }

    private static final Pattern FRAME = Pattern.compile("#(\\d\\d) pc ([0-9a-f]+)\\s+(\\S+)");

    private static final Pattern SIGNAL = Pattern.compile("signal (\\d+) \\((\\w+)\\)");

    // YYYY-MM-DD HH:MM:SS.mmm, the timestamp of logcat's "time" format with its "year" modifier.
    private static final Pattern WHEN = Pattern.compile("^(\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d+)");

    private void enqueueCrash(JSONObject crash) throws Exception {
        if (!crash.has("frame0")) return; // no addresses, nothing to report

        JSONObject report = base("crash");
        report.put("crash", crash);
        enqueue(report);
    }

    // --- everything else ---

    private JSONObject base(String type) throws Exception {
        JSONObject j = new JSONObject();
        j.put("v", 1);
        j.put("type", type);
        j.put("install", installId(context));
        // Random per-report id.
        j.put("rid", UUID.randomUUID().toString().substring(0, 18));
        j.put("ts", System.currentTimeMillis() / 1000);
        j.put("app", "ExaltDS " + ExaltUpdater.currentVersion(context));

        JSONObject d = new JSONObject();
        d.put("model", Build.MANUFACTURER + " " + Build.MODEL);
        // trim drops the joining space when either part is empty.
        d.put("soc", (Build.SOC_MANUFACTURER + " " + Build.SOC_MODEL).trim());
        d.put("hardware", Build.HARDWARE);
        d.put("android", Build.VERSION.RELEASE);
        d.put("sdk", Build.VERSION.SDK_INT);

        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        context.getSystemService(ActivityManager.class).getMemoryInfo(mi);
        // Whole GiB: 5.6e9 bytes is 5.2 GiB and is sent as 5.
        d.put("ram_gb", Math.round(mi.totalMem / 1073741824.0));

        j.put("device", d);
        return j;
    }

    /** Bounded to QUEUE_MAX files, oldest out first. */
    private synchronized void enqueue(JSONObject report) throws Exception {
        // If the directory cannot be created, the report is dropped.
        if (!queue.isDirectory() && !queue.mkdirs()) return;

        File[] old = queue.listFiles();
        // Deletes length - 19 files, so the new report brings the queue back to 20; for example,
        // 20 files lose 1.
        if (old != null && old.length >= QUEUE_MAX) {
            Arrays.sort(old);

            for (int i = 0; i <= old.length - QUEUE_MAX; i++) old[i].delete();
        }

        // Named by creation time so that sorting the names sorts the reports by age.
        try (var out = new FileOutputStream(new File(queue, System.currentTimeMillis() + "_"
                + (int)(Math.random() * 1000) + ".json"))) {
            out.write(report.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Oldest first. A failure ends the pass; what is left stays queued for the next one. */
    private void send() {
        // Consent is checked on every pass, since it can be withdrawn while running.
        if (!enabled(context)) return;

        File[] files = queue.listFiles();
        if (files == null) return;

        Arrays.sort(files);

        for (File f : files) {
            int status = post(f);
            // The failed file and everything newer stay queued.
            if (status < 0) return;

            // A 4xx is the server refusing this report; asking again will not change that.
            f.delete();
        }
    }

    /** HTTP status below 500, or -1 for a server error or any failure to deliver. */
    private int post(File f) {
        HttpURLConnection c = null;
        try {
            byte[] body = Files.readAllBytes(f.toPath());
            c = (HttpURLConnection)new URL(url).openConnection();
            c.setConnectTimeout(8_000);
            c.setReadTimeout(8_000);
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            c.setRequestProperty("X-Somniel-Key", key);

            try (OutputStream out = c.getOutputStream()) {
                out.write(body);
            }

            int status = c.getResponseCode();

            // The body is read fully before disconnect; the error stream can be null.
            try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
                if (in != null) Streams.readAll(in);
            }

            // 5xx counts as a failure, so that report is kept and retried.
            return status < 500 ? status : -1;
        } catch (Exception e) {
            return -1;
        } finally {
            if (c != null) c.disconnect();
        }
    }

    /** Text of the consent question, naming what is sent. */
    static final String QUESTION = "Help improve ExaltDS by sharing anonymous diagnostics?"
        + "\n\nShared: device model, chipset and GPU names, Android version, RAM, frame-rate"
        + " and frame-time totals with the device's heat-throttling state, and where a"
        + " crash happened (library and offset), tied to a random ID."
        + "\n\nNever shared: your name, accounts, IP address, files, saves or game data."
        + "\n\nYou can change this at any time in the sidebar.";
}
