/*
 * Writes diagnostic reports into Downloads/exaltds_logs through MediaStore, either on request or
 * after a bad exit of the previous run. saveCurrent writes the current Diagnostics log at once.
 * checkPreviousRun starts a background thread that reads the exits the system recorded for this
 * package and compares their timestamps with a marker file, so each fault is reported once. Both
 * reports go through write, which adds a device and app header and redacts the body, and then
 * through publish, which inserts a pending row, writes the bytes and unhides the row, deleting it
 * on any failure. Toasts are posted to the main looper, so they can be raised from the worker
 * thread.
 */
package io.github.garreria.android;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Writes diagnostic logs to the device's Downloads folder, where any file
 * manager picks them up. Nothing here uploads anything.
 */
final class LogExporter {
  static final String FOLDER = "exaltds_logs";
  /**
   * Caps how much of an exit trace is read; the loop checks the size before each read, so the
   * result can go past 256 KiB by up to one buffer.
   */
  private static final int TRACE_BYTES = 256 * 1024;
  /**
   * Name of the marker file in app storage that holds the timestamp of the newest exit already
   * looked at.
   */
  private static final String SEEN = "fault_asked";

  private LogExporter() {}

  /** Saves the current log and returns where it went. */
  static String saveCurrent(Context context) throws Exception {
    // Failures are thrown to the caller; kind "manual" gives a file named like
    // exaltds_manual_<stamp>.txt.
    return write(context, "manual", "Saved from the sidebar (Save diagnostic log).", Diagnostics.log());
  }

  /**
   * Off the UI thread, looks for a crash, hang or kill since the last check,
   * saves a log for it to Downloads and tells the user where it went.
   */
  static void checkPreviousRun(Context context) {
    // The thread keeps only the application context, not the caller's context.
    Context app = context.getApplicationContext();
    new Thread(() -> {
      try {
        String path = savePreviousFault(app);
        // Null means no new fault, so the user sees nothing.
        if (path != null) {
          toast(app, "The game closed unexpectedly. Log saved to " + path);
        }
      } catch (Exception error) {
        android.util.Log.e("Garreria", "Saving the previous run's log", error);
        toast(app, "Could not save the log: " + error.getMessage());
      }
    }, "ExaltDS fault log").start();
  }

  /** Returns where the log was put, or null when there was nothing new. */
  private static String savePreviousFault(Context context) throws Exception {
    File marker = new File(context.getFilesDir(), SEEN);
    // Stays -1 when the marker is missing, unreadable or not a number.
    long asked = -1;
    try {
      asked = Long.parseLong(new String(
          java.nio.file.Files.readAllBytes(marker.toPath()), StandardCharsets.UTF_8).trim());
    } catch (Exception ignored) {
      // No marker yet: exits from before it are not reported.
    }

    ActivityManager manager = context.getSystemService(ActivityManager.class);
    // Process id 0 asks for exits of any process of the package, at most 16 of them.
    List<ApplicationExitInfo> recent =
        manager.getHistoricalProcessExitReasons(context.getPackageName(), 0, 16);
    ApplicationExitInfo fault = null;
    // Starts from the marker, so the mark never moves backwards.
    long newest = asked;
    for (ApplicationExitInfo exit : recent) {
      newest = Math.max(newest, exit.getTimestamp());
      // The asked >= 0 test means nothing is reported on the first run. The first matching exit is
      // kept, which is the newest fault since the list is newest first.
      if (fault == null && asked >= 0 && exit.getTimestamp() > asked && faultKind(exit) != null) {
        fault = exit;
      }
    }
    // With no marker, everything up to now counts as seen: exits at 1000 and 2000 with a clock of
    // 5000 give a mark of 5000. Next launch, a crash at 6000 is newer than 5000, so it is
    // reported, and the mark becomes 6000.
    long mark = asked < 0 ? Math.max(newest, System.currentTimeMillis()) : newest;
    // Recorded before writing, so a failed export is not retried on every launch.
    java.nio.file.Files.write(
        marker.toPath(), Long.toString(mark).getBytes(StandardCharsets.UTF_8));

    if (fault == null) return null;

    String kind = faultKind(fault);
    // Becomes the Reason line of the header and is also sent to logcat.
    String summary = "The game " + describe(fault.getReason()) + " at "
        + stamp(fault.getTimestamp(), "yyyy-MM-dd HH:mm:ss z")
        + " (process " + fault.getProcessName() + ", status " + fault.getStatus()
        + (fault.getDescription() != null ? ", " + fault.getDescription() : "") + ").";
    android.util.Log.e("Garreria", "Previous run: " + summary);

    // Report order: the table of recent exits, a blank line, the current log, then for a hang the
    // ANR trace.
    StringBuilder report = new StringBuilder(recentExits(recent)).append('\n')
        .append(Diagnostics.log());
    byte[] trace = trace(fault);
    if (fault.getReason() == ApplicationExitInfo.REASON_ANR) {
      // ANR traces are plain text and go right into the log.
      report.append("\n---- ANR traces ----\n")
          .append(new String(trace, StandardCharsets.UTF_8));
    }
    String path = write(context, kind, summary, report.toString());
    // The tombstone takes the log's name, so exaltds_crash_<stamp>.txt is saved beside it as
    // exaltds_crash_<stamp>.tombstone.pb.
    if (fault.getReason() == ApplicationExitInfo.REASON_CRASH_NATIVE && trace.length > 0) {
      // Native crashes carry a protobuf tombstone; it is saved beside the log as is.
      String logName = path.substring(path.lastIndexOf('/') + 1);
      publish(context, logName.replace(".txt", ".tombstone.pb"),
          "application/octet-stream", trace);
    }
    return path;
  }

  /**
   * Returns the word used in the file name, or null for exits that are not faults, such as user
   * stops and self exits.
   */
  private static String faultKind(ApplicationExitInfo exit) {
    switch (exit.getReason()) {
      case ApplicationExitInfo.REASON_CRASH:
      case ApplicationExitInfo.REASON_CRASH_NATIVE:
        return "crash";
      case ApplicationExitInfo.REASON_ANR:
        return "hang";
      case ApplicationExitInfo.REASON_SIGNALED:
      case ApplicationExitInfo.REASON_LOW_MEMORY:
      case ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE:
      case ApplicationExitInfo.REASON_FREEZER:
        return "killed";
      default:
        return null; // anything else is not a fault
    }
  }

  /**
   * Covers more reasons than faultKind, because the exit table lists every kept exit, not only
   * faults.
   */
  private static String describe(int reason) {
    switch (reason) {
      case ApplicationExitInfo.REASON_CRASH: return "crashed (Java)";
      case ApplicationExitInfo.REASON_CRASH_NATIVE: return "crashed (native)";
      case ApplicationExitInfo.REASON_ANR: return "stopped responding (ANR)";
      case ApplicationExitInfo.REASON_SIGNALED: return "was killed by a signal";
      case ApplicationExitInfo.REASON_LOW_MEMORY: return "was killed for memory";
      case ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE: return "was killed for resource use";
      case ApplicationExitInfo.REASON_FREEZER: return "was killed by the freezer";
      case ApplicationExitInfo.REASON_USER_STOPPED: return "was stopped by the user";
      case ApplicationExitInfo.REASON_USER_REQUESTED: return "was closed by the user";
      case ApplicationExitInfo.REASON_EXIT_SELF: return "exited by itself";
      case ApplicationExitInfo.REASON_PERMISSION_CHANGE: return "was restarted for a permission change";
      case ApplicationExitInfo.REASON_OTHER: return "was ended by the system";
      default: return "ended (reason " + reason + ")";
    }
  }

  /** Every exit the system has kept for the game, newest first, with memory. */
  private static String recentExits(List<ApplicationExitInfo> recent) {
    StringBuilder text = new StringBuilder()
        .append("---- Recent exits (newest first) ----\n");
    for (ApplicationExitInfo exit : recent) {
      // The shift divides kilobytes by 1024 and truncates, so an rss of 1,500,000 kB prints as
      // 1464 MB.
      text.append(stamp(exit.getTimestamp(), "yyyy-MM-dd HH:mm:ss")).append("  ")
          .append(exit.getProcessName()).append("  ")
          .append(describe(exit.getReason())).append("  status ").append(exit.getStatus())
          .append("  rss ").append(exit.getRss() >> 10).append(" MB")
          .append("  pss ").append(exit.getPss() >> 10).append(" MB")
          .append(exit.getDescription() != null ? "  " + exit.getDescription() : "")
          .append('\n');
    }
    return text.toString();
  }

  private static byte[] trace(ApplicationExitInfo exit) {
    try (InputStream in = exit.getTraceInputStream()) {
      // A null stream becomes an empty trace, which skips the tombstone.
      if (in == null) return new byte[0];
      java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
      byte[] buffer = new byte[8192];
      while (out.size() < TRACE_BYTES) {
        int read = in.read(buffer);
        // End of stream returns -1. A zero read is treated as the end as well.
        if (read <= 0) break;
        out.write(buffer, 0, read);
      }
      return out.toByteArray();
    } catch (Exception error) {
      android.util.Log.e("Garreria", "Reading the exit trace", error);
      // A read failure does not stop the export; the error text takes the trace's place.
      return ("(trace unavailable: " + error + ")\n").getBytes(StandardCharsets.UTF_8);
    }
  }

  static void toast(Context context, String message) {
    new Handler(Looper.getMainLooper())
        .post(() -> Toast.makeText(context, message, Toast.LENGTH_LONG).show());
  }

  private static String write(Context context, String kind, String reason, String body)
      throws Exception {
    String name = "exaltds_" + kind
        + "_" + stamp(System.currentTimeMillis(), "yyyy-MM-dd_HHmmss") + ".txt";
    // Only the body is redacted; the header is built here and added as is.
    String report = header(context, reason) + Diagnostics.redact(body);
    return publish(context, name, "text/plain", report.getBytes(StandardCharsets.UTF_8));
  }

  private static String publish(Context context, String name, String mime, byte[] bytes)
      throws Exception {

    ContentResolver resolver = context.getContentResolver();
    ContentValues meta = new ContentValues();
    meta.put(MediaStore.Downloads.DISPLAY_NAME, name);
    meta.put(MediaStore.Downloads.MIME_TYPE, mime);
    meta.put(MediaStore.Downloads.RELATIVE_PATH,
        Environment.DIRECTORY_DOWNLOADS + "/" + FOLDER);
    // A pending row is hidden from other apps until the flag is cleared below.
    meta.put(MediaStore.Downloads.IS_PENDING, 1);
    Uri uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, meta);
    if (uri == null) throw new IOException("Downloads refused the file");
    try {
      try (OutputStream out = resolver.openOutputStream(uri, "w")) {
        if (out == null) throw new IOException("Downloads gave no file to write");
        out.write(bytes);
      }
      meta.clear();
      meta.put(MediaStore.Downloads.IS_PENDING, 0);
      // A row left pending stays hidden, so anything but one updated row fails.
      int rows = resolver.update(uri, meta, null, null);
      if (rows != 1) {
        throw new IOException("Downloads did not publish " + name
            + " (" + rows + " rows updated)");
      }
    } catch (Exception failed) {
      // The delete is best effort, and the original failure is the one rethrown.
      try { resolver.delete(uri, null, null); } catch (Exception ignored) {}
      throw failed;
    }
    // The path is built from FOLDER and the requested name, not read back from MediaStore.
    return "Download/" + FOLDER + "/" + name;
  }

  /**
   * The SoC fields exist from API 31, so older devices report Build.HARDWARE instead.
   */
  private static String header(Context context, String reason) throws Exception {
    android.content.pm.PackageInfo me = context.getPackageManager()
        .getPackageInfo(context.getPackageName(), 0);
    StringBuilder text = new StringBuilder()
        .append("ExaltDS diagnostic log\n")
        .append("Reason: ").append(reason).append('\n')
        .append("Saved: ").append(stamp(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss z"))
            .append('\n')
        .append("App version: ").append(me.versionName)
            .append(" (").append(me.getLongVersionCode()).append(")\n")
        .append("Device: ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL).append('\n')
        .append("SoC: ").append(Build.VERSION.SDK_INT >= 31
            ? Build.SOC_MANUFACTURER + " " + Build.SOC_MODEL : Build.HARDWARE).append('\n')
        .append("Android: ").append(Build.VERSION.RELEASE)
            .append(" (API ").append(Build.VERSION.SDK_INT).append(")\n\n")
        .append("The log below is this app's own (logcat). Document picker")
            .append(" addresses are removed; app file paths and file names remain.")
            .append(" Nothing was sent anywhere: attach this file to your bug report.\n\n");
    return text.toString();
  }

  private static String stamp(long millis, String pattern) {
    // Locale.ROOT keeps digits and month names the same on any device locale, and the zone is the
    // device default. A new formatter per call avoids sharing SimpleDateFormat, which is not
    // thread-safe, between threads.
    return new SimpleDateFormat(pattern, Locale.ROOT).format(new Date(millis));
  }
}
