package io.github.garreria.android;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.StatFs;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

/**
 * A text report of the app, the device and the app's recent log.
 */
final class Diagnostics {
    private static final int LOG_LINES = 3000;
    /**
     * The cap is checked before each read, so the log can exceed it by up to one buffer, at most
     * 8191 bytes.
     */
    private static final int LOG_BYTES = 1024 * 1024;

    private static final Pattern URI = Pattern.compile("(?:content|file)://\\S*");

    private Diagnostics() { }

    /**
     * Removes content:// and file:// addresses, such as those of picked
     * documents. Everything else stays in place.
     */
    static String redact(String log) {
        return URI.matcher(log).replaceAll("<uri removed>");
    }

    /**
     * The whole report as text.
     */
    static String build(Context context) throws Exception {
        StringBuilder report = new StringBuilder("Zakuroishi diagnostics\n");
        PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        report.append("App version: ").append(info.versionName)
                .append(" (").append(info.getLongVersionCode()).append(")\n");
        report.append("Device: ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL).append('\n');
        // Build.SOC_* exists from API 31; older versions report the hardware name.
        report.append("SoC: ").append(Build.VERSION.SDK_INT >= 31
                ? Build.SOC_MANUFACTURER + " " + Build.SOC_MODEL : Build.HARDWARE).append('\n');
        report.append("Android: ").append(Build.VERSION.RELEASE)
                .append(" (API ").append(Build.VERSION.SDK_INT).append(")\n");
        StatFs storage = new StatFs(context.getFilesDir().getAbsolutePath());
        report.append("Free storage: ").append(StorageDialog.size(storage.getAvailableBytes())).append('\n');
        report.append("Imported title IDs: ").append(String.join(", ", GameImport.importedIds(context.getFilesDir()))).append('\n');
        report.append("\nThe log below is this app's own (both the library and game processes). ")
                .append("Document picker addresses are removed.\n")
                .append("App file paths, game IDs and file names remain: read it before you share it.\n\n");
        report.append(redact(log()));
        return report.toString();
    }

    /**
     * The last lines of the log buffers, capped at LOG_BYTES.
     */
    static String log() {
        try {
            // -d dumps the selected buffers and exits, and -t keeps only the last LOG_LINES lines.
            Process process = new ProcessBuilder("logcat", "-d",
                    "-b", "main,system,crash,events", "-t", String.valueOf(LOG_LINES))
                    .redirectErrorStream(true).start();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream input = process.getInputStream()) {
                byte[] buffer = new byte[8192];
                int count;
                // Reading stops at the cap, at end of stream, or when read returns 0.
                while (out.size() < LOG_BYTES && (count = input.read(buffer)) > 0) {
                    out.write(buffer, 0, count);
                }
            }
            // The process gets up to five seconds to exit and is destroyed if it is still running,
            // for example after reading stopped at the cap.
            if (!process.waitFor(5, TimeUnit.SECONDS)) {
                process.destroy();
            }
            return out.toString("UTF-8");
        } catch (Exception e) {
            // Any failure gives a one-line placeholder with the exception's class name, so build
            // still returns a report.
            return "(Log unavailable: " + e.getClass().getSimpleName() + ")\n";
        }
    }
}
