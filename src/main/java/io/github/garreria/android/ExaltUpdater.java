/*
 * Checks the latest GitHub release of the repository named in a string resource, downloads its APK
 * into the cache, and hands it to the system package installer. latest() compares the release tag
 * with the installed versionName, then requires exactly one matching APK asset and exactly one
 * SHA-256 in the notes. download() reuses or fetches the file and verifies its size, digest,
 * package name and version code. Package or version refusals are stored in preferences under
 * REFUSED, so latest() rejects the same tag and digest again. The expected order is latest, then
 * download, then install, with canInstall and openInstallSettings used to get install permission
 * first.
 */
package io.github.garreria.android;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Updates the app from the GitHub Releases of the repository named by the
 * {@code exalt_repo} string resource, installing the APK through the system
 * installer.
 */
final class ExaltUpdater {

    /** Largest APK download accepted. */
    private static final long MAX_APK = 400L << 20;

    /** File names a release APK may carry, before {@code -v<version>.apk}. */
    private static final String[] APK_NAMES = {"ExaltDS", "EmblemDS"};

    /**
     * Everything is static, so no instance is ever made.
     */
    private ExaltUpdater() {}

    /** The newest release and, when it is newer, its APK. */
    static final class Release {
        /**
         * The release's tag_name, set whenever latest() returns.
         */
        String tag;
        /**
         * Stays null when the tag is not newer, which makes download() refuse the Release.
         */
        String apkUrl;
        String notes;
        /**
         * Lowercase hex taken from the notes and compared with the output of sha256().
         */
        String sha256;
        /**
         * The byte count GitHub lists for the asset; verify() requires the file length to equal it
         * exactly.
         */
        long size;
    }

    /**
     * One entry of the release's assets array; size is 0 when GitHub omits it, and apkAsset
     * rejects that.
     */
    static final class Asset {
        final String name;
        final String url;
        final long size;

        Asset(String name, String url, long size) {
            this.name = name;
            this.url = url;
            this.size = size;
        }
    }

    /**
     * The resource is looked up by name; an id of 0 means there is no such resource, which gives
     * an empty string that available() rejects.
     */
    static String repo(Context context) {
        int id = context.getResources().getIdentifier("exalt_repo", "string",
                context.getPackageName());
        return id == 0 ? "" : context.getString(id).trim();
    }

    static boolean available(Context context) {
        // Requires owner/name with exactly one slash: "a/b" passes, while "" and "a/b/c" fail.
        return repo(context).matches("[A-Za-z0-9_.-]+/[A-Za-z0-9_.-]+");
    }

    /**
     * A null versionName makes newer() return false, so no update is offered.
     */
    static String currentVersion(Context context) {
        try {
            return context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            // Any lookup failure counts as version "0", so any tag with a positive number compares
            // as newer.
            return "0";
        }
    }

    /** Asks GitHub for the newest Release. Background only. */
    static Release latest(Context context) throws IOException {
        String repo = repo(context);
        // Every accepted APK URL must begin with this prefix for the same repository.
        String base = "https://github.com/" + repo + "/releases/download/";
        Release result = new Release();
        List<Asset> assets;
        try {
            // get() throws for any status other than 200, so only a successful body reaches the
            // JSON parser.
            JSONObject json = new JSONObject(get(
                    "https://api.github.com/repos/" + repo + "/releases/latest",
                    "application/vnd.github+json"));
            // A missing tag_name or assets array throws JSONException, which is rethrown below as
            // IOException.
            result.tag = json.getString("tag_name");
            result.notes = json.optString("body", "");
            assets = new ArrayList<>();
            JSONArray list = json.getJSONArray("assets");
            for (int i = 0; i < list.length(); i++) {
                JSONObject asset = list.getJSONObject(i);
                assets.add(new Asset(
                        asset.getString("name"),
                        asset.getString("browser_download_url"),
                        asset.optLong("size", 0)));
            }
        } catch (JSONException e) {
            throw new IOException("GitHub's answer could not be read: " + e.getMessage());
        }
        // A release that is not newer returns with only tag and notes filled in.
        if (!newer(result.tag, currentVersion(context))) return result;
        // Throws unless exactly one asset with a size carries an expected APK name.
        Asset apk = apkAsset(result.tag, assets, base);
        result.apkUrl = apk.url;
        result.size = apk.size;
        // The release notes must give the SHA-256 the download is checked against.
        result.sha256 = notesSha256(result.notes);
        if (result.sha256 == null)
            throw new IOException(result.tag + " can't be installed: its release"
                    + " notes give no SHA-256 to check the download against");
        // The stored record from an earlier download that failed the package or version check; the
        // default "" never matches.
        String saved = Exalt.prefs(context).getString(REFUSED, "");
        // A matching tag and digest repeat the old reason without downloading again. A new tag or
        // a changed digest does not match, so it is tried.
        String blocked = refusedBefore(saved, result.tag, result.sha256);
        if (blocked != null)
            throw new IOException(result.tag + " can't update this app: "
                    + blocked);
        return result;
    }

    /** The refusal reason {@code saved} holds for the same asset, else {@code null}. */
    static String refusedBefore(String saved, String tag, String sha256) {
        // The limit of 3 keeps any newlines inside the reason. Example: "v2.1\n<digest>\nits
        // version code 5 is not newer than the installed 7" gives that last sentence as the
        // reason; fewer than three fields give null.
        String[] fields = saved.split("\n", 3);
        return fields.length == 3 && fields[0].equals(tag)
                && fields[1].equals(sha256) ? fields[2] : null;
    }

    /** One persistable refusal record: tag, digest and reason, on their own lines. */
    static String refusal(String tag, String sha256, String reason) {
        // Uses the same newline layout that refusedBefore splits.
        return tag + "\n" + sha256 + "\n" + reason;
    }

    /** The one APK asset named for {@code tag}, served from {@code base}. */
    static Asset apkAsset(String tag, List<Asset> assets, String base)
            throws IOException {
        // Both "v1.4.0" and "1.4.0" yield the names ExaltDS-v1.4.0.apk and EmblemDS-v1.4.0.apk.
        String version = tag.startsWith("v") ? tag.substring(1) : tag;
        List<String> names = new ArrayList<>();
        for (String apk : APK_NAMES) names.add(apk + "-v" + version + ".apk");
        // Exactly one matching APK, served from this repository's releases.
        Asset chosen = null;
        for (Asset asset : assets) {
            if (!names.contains(asset.name)) continue;
            // A matching name whose URL lies outside this repository's download path fails the
            // whole release rather than being skipped.
            if (!asset.url.startsWith(base))
                throw new IOException(tag + " can't be installed: " + asset.name
                        + " is not served from this app's releases (" + asset.url + ")");
            // A second matching asset is an error even if the first one was acceptable.
            if (chosen != null)
                throw new IOException(tag + " can't be installed: it has two"
                        + " APKs, " + chosen.name + " and " + asset.name);
            chosen = asset;
        }
        if (chosen == null)
            throw new IOException(tag + " can't be installed: it has no "
                    + String.join(" or ", names));
        // The listed size is later compared with the downloaded file.
        if (chosen.size <= 0)
            throw new IOException(tag + " can't be installed: GitHub gives no"
                    + " size for " + chosen.name);
        return chosen;
    }

    /** The SHA-256 one Release's notes pledge for its file, else null. */
    static String notesSha256(String notes) throws IOException {
        // Null notes are read as empty, which returns null, and latest() then throws.
        Matcher pledge =
                SHA256.matcher(notes == null ? "" : notes);
        String digest = null;
        while (pledge.find()) {
            // Lowercased so a digest written in capitals still equals the lowercase hex that
            // sha256() produces.
            String found = pledge.group(1).toLowerCase(Locale.ROOT);
            // Repeating the same digest is allowed; only two different values are an error.
            if (digest != null && !digest.equals(found))
                throw new IOException("the release notes give two different"
                        + " SHA-256s (" + digest + " and " + found + ")");
            digest = found;
        }
        return digest;
    }

    /**
     * Case-insensitive "sha256" or "sha-256", then up to six non-word characters such as ": " or "
     * = `", then 64 hex digits in group 1.
     */
    private static final Pattern SHA256 = Pattern.compile(
            "(?i)sha-?256\\W{0,6}([0-9a-f]{64})");

    /**
     * Why {@code archivePackage}/{@code archiveVersion} may not replace the
     * installed build, or {@code null} when it may. An archive Android cannot
     * read is a reason too.
     */
    static String archiveRefusal(String installedPackage, long installedVersion,
            String archivePackage, long archiveVersion) {
        // A null package name stands for an archive that getPackageArchiveInfo could not parse.
        if (archivePackage == null)
            return "the download is not an Android app Android can read";
        if (!installedPackage.equals(archivePackage))
            return "the download is another app (" + archivePackage + ")";
        // An equal version code is refused too: an archive at 41 over an installed 41 gives a
        // reason.
        if (archiveVersion <= installedVersion)
            return "its version code " + archiveVersion
                    + " is not newer than the installed " + installedVersion;
        return null;
    }

    /** Dot-separated numeric comparison: 1.10.0 is newer than 1.9.6. */
    static boolean newer(String candidate, String installed) {
        // Uses the first dotted run of digits anywhere in each string, so "v1.10.0" gives [1,10,0]
        // and "1.9.6-beta" gives [1,9,6].
        int[] a = numbers(candidate);
        int[] b = numbers(installed);
        // If either side has no digits, the result is not newer.
        if (a == null || b == null) return false;
        // Missing parts count as 0, so 1.2 and 1.2.0 are equal and give false. Tracing 1.10.0
        // against 1.9.6: index 0 ties, then 10 > 9 returns true.
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? a[i] : 0;
            int y = i < b.length ? b[i] : 0;
            if (x != y) return x > y;
        }
        return false;
    }

    private static int[] numbers(String version) {
        Matcher found = Pattern.compile("(\\d+(?:\\.\\d+)*)")
                .matcher(version == null ? "" : version);
        if (!found.find()) return null;
        String[] parts = found.group(1).split("\\.");
        int[] out = new int[parts.length];
        try {
            // A part too large for an int throws, which also yields null.
            for (int i = 0; i < parts.length; i++) out[i] = Integer.parseInt(parts[i]);
        } catch (NumberFormatException e) {
            return null;
        }
        return out;
    }

    /**
     * Downloads the release APK into the cache under a name built from the
     * tag, reusing a kept copy that still passes its checks; every other file
     * in the directory is deleted.
     */
    static File download(Context context, Release release, Progress progress)
            throws IOException {
        File dir = new File(context.getCacheDir(), "update");
        GameImport.mkdir(dir);
        // Characters outside letters, digits, '.', '_' and '-' become '_', so "v1.2/rc" is stored
        // as ExaltDS-v1.2_rc.apk whatever the asset was called.
        File keep = new File(dir, "ExaltDS-"
                + release.tag.replaceAll("[^A-Za-z0-9._-]", "_") + ".apk");
        File part = new File(dir, keep.getName() + ".part");
        // Clears older tags' APKs and any leftover .part file before anything else happens.
        File[] leftovers = dir.listFiles();
        if (leftovers != null) for (File file : leftovers)
            if (!file.equals(keep)) file.delete();
        // Checked after the cleanup, so a not-newer Release still clears the directory before
        // failing.
        if (release.sha256 == null || release.apkUrl == null)
            throw new IOException(release.tag
                    + " can't be installed: its APK or SHA-256 is unknown");
        // A kept copy that fails verification is deleted and fetched again; a refusal raised here
        // is only logged, not recorded.
        if (keep.isFile()) {
            try {
                verify(context, keep, release);
                return keep;
            } catch (IOException defective) {
                Log.w("Garreria", "Downloading " + release.tag
                        + " again; the kept copy failed its checks: "
                        + defective.getMessage());
                keep.delete();
            }
        }
        HttpURLConnection connection = open(release.apkUrl,
                "application/octet-stream");
        // -1 when the server sends no length. Then only the running count below enforces MAX_APK
        // (400 << 20 = 419430400 bytes), and progress is shown in MB.
        long total = connection.getContentLengthLong();
        if (total > MAX_APK) {
            connection.disconnect();
            throw new IOException("the download is too large");
        }
        try (InputStream in = connection.getInputStream();
             OutputStream out = new FileOutputStream(part)) {
            byte[] buffer = new byte[65536];
            long read = 0, reported = 0;
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
                read += n;
                // Checked after writing, so at most one 64 KiB buffer past the limit reaches the
                // .part file before the catch deletes it.
                if (read > MAX_APK) throw new IOException("the download is too large");
                long now = System.currentTimeMillis();
                // Reports at most once every 300 ms; because reported starts at 0, the first chunk
                // always reports. For example, 50 MiB read of 200 MiB shows 25%, while an unknown
                // total shows read >> 20 whole MiB.
                if (now - reported > 300) {
                    progress.say("Downloading " + release.tag + "… "
                            + (total > 0 ? (100 * read / total) + "%" : (read >> 20) + " MB"));
                    reported = now;
                }
            }
        } catch (IOException e) {
            // An unfinished download is not kept.
            part.delete();
            throw e;
        } finally {
            connection.disconnect();
        }
        // Renaming only after the stream ends means keep never holds a partial file.
        if (!part.renameTo(keep)) throw new IOException("the download could not be stored");
        try {
            verify(context, keep, release);
            return keep;
        } catch (IOException rejected) {
            // The rejected file is removed whatever the reason.
            keep.delete();
            // Remember the refusal for this tag and digest.
            if (rejected instanceof Refused)
                Exalt.prefs(context).edit()
                        .putString(REFUSED, refusal(release.tag,
                                release.sha256, rejected.getMessage()))
                        .commit();
            // The original exception, possibly a Refused, is kept as the cause.
            throw new IOException(release.tag + " was not installed: "
                    + rejected.getMessage(), rejected);
        }
    }

    /** A refusal that is remembered for the same tag and digest. */
    private static final class Refused extends IOException {
        Refused(String reason) {
            super(reason);
        }
    }

    /** Checks the size, digest, package and version code of the downloaded APK. */
    private static void verify(Context context, File apk, Release release)
            throws IOException {
        // Size is checked first because it is cheaper than hashing the whole file.
        if (apk.length() != release.size)
            throw new IOException("the download is " + apk.length()
                    + " bytes, the release lists " + release.size);
        String digest = sha256(apk);
        if (!digest.equals(release.sha256))
            throw new IOException("the download's SHA-256 is " + digest
                    + ", the release notes give " + release.sha256);
        // Returns null when the file is not a readable package; archiveRefusal turns that into a
        // reason.
        PackageInfo archive = context.getPackageManager()
                .getPackageArchiveInfo(apk.getPath(), 0);
        PackageInfo installed;
        try {
            installed = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IOException("the installed app could not be read", e);
        }
        // The archive must be this app with a higher version code.
        String refused = archiveRefusal(context.getPackageName(),
                installed.getLongVersionCode(),
                archive == null ? null : archive.packageName,
                archive == null ? 0 : archive.getLongVersionCode());
        // This is the only place a Refused is thrown.
        if (refused != null) throw new Refused(refused);
    }

    /**
     * Produces 64 lowercase hex characters, two per byte, in the same form notesSha256 returns.
     */
    private static String sha256(File file) throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IOException("SHA-256 is unavailable", e);
        }
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[65536];
            int n;
            while ((n = in.read(buffer)) > 0) digest.update(buffer, 0, n);
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : digest.digest())
            hex.append(String.format(Locale.ROOT, "%02x", b));
        return hex.toString();
    }

    /**
     * When this is false, the switch opened by openInstallSettings is where the user grants
     * install permission.
     */
    static boolean canInstall(Context context) {
        return context.getPackageManager().canRequestPackageInstalls();
    }

    /** Opens the per-app "allow from this source" switch. */
    static void openInstallSettings(Context context) {
        context.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + context.getPackageName()))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /**
     * Hands the APK to the system installer and reports the outcome to
     * {@code result}: {@code null} on success, else the reason.
     */
    static void install(Context context, File apk, Consumer<String> result)
            throws IOException {
        PackageInstaller installer = context.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        // Binds the session to this app's own package name.
        params.setAppPackageName(context.getPackageName());
        // From API 31 the install is asked to proceed without a prompt; if the system still wants
        // one, it arrives as STATUS_PENDING_USER_ACTION below.
        if (Build.VERSION.SDK_INT >= 31)
            params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
        // If anything after this point throws, the catch at the end abandons this session id.
        int sessionId = installer.createSession(params);
        try (PackageInstaller.Session session = installer.openSession(sessionId)) {
            // The whole APK is written as one entry whose declared length is the file size.
            try (OutputStream stream = session.openWrite("exaltds.apk", 0, apk.length());
                 InputStream in = new FileInputStream(apk)) {
                byte[] buffer = new byte[65536];
                int n;
                while ((n = in.read(buffer)) > 0) stream.write(buffer, 0, n);
                // Flushes the written bytes to storage before the stream closes and the session
                // commits.
                session.fsync(stream);
            }
            // Registered before commit so the installer's report is received.
            Context applicationContext = context.getApplicationContext();
            applicationContext.registerReceiver(new BroadcastReceiver() {
                @Override public void onReceive(Context c, Intent intent) {
                    // A broadcast without a status counts as a failure.
                    int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
                            PackageInstaller.STATUS_FAILURE);
                    // The system's confirmation screen is started, and the receiver stays
                    // registered for the final status that follows the user's answer. If there is
                    // no prompt intent, the receiver just keeps waiting.
                    if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                        Intent prompt = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                        if (prompt != null) try {
                            c.startActivity(prompt.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        } catch (Exception e) {
                            finish(c, "the install prompt could not open");
                        }
                        return;
                    }
                    // Success reports null. Otherwise the message is reported, and String.valueOf
                    // turns a missing message into "null".
                    finish(c, status == PackageInstaller.STATUS_SUCCESS ? null
                            : String.valueOf(intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)));
                }
                // Unregisters so the result is delivered once; a failure to unregister is ignored
                // so the result is still reported.
                private void finish(Context c, String message) {
                    try {
                        c.unregisterReceiver(this);
                    } catch (Exception ignored) {
                    }
                    result.accept(message);
                }
            }, new IntentFilter(RESULT),
            Build.VERSION.SDK_INT >= 33 ? Context.RECEIVER_NOT_EXPORTED : 4);
            // The installer fills in the status extras, so the intent is mutable.
            session.commit(PendingIntent.getBroadcast(applicationContext, sessionId,
                    new Intent(RESULT).setPackage(applicationContext.getPackageName()),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE)
                    .getIntentSender());
        } catch (IOException | RuntimeException e) {
            // A session that failed is abandoned.
            try {
                // Errors while abandoning are swallowed so the original failure is what
                // propagates.
                installer.abandonSession(sessionId);
            } catch (Exception ignored) {
            }
            // Runtime failures become IOExceptions that keep only their message.
            throw e instanceof IOException ? (IOException) e
                    : new IOException(e.getMessage());
        }
    }

    /**
     * The broadcast action for install results; the PendingIntent targets this package explicitly.
     */
    private static final String RESULT = "io.github.exaltds.UPDATE_RESULT";

    /**
     * Holds a single refusal record; each new refusal overwrites the previous one.
     */
    private static final String REFUSED = "update_refused";

    /**
     * Allows 15 s to connect and 30 s between reads. Any status other than 200 disconnects before
     * throwing, and 403 or 429 are reported as rate limiting.
     */
    private static HttpURLConnection open(String url, String accept) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        connection.setRequestProperty("User-Agent", "ExaltDS");
        connection.setRequestProperty("Accept", accept);
        int status = connection.getResponseCode();
        if (status != 200) {
            connection.disconnect();
            throw new IOException(status == 403 || status == 429
                    ? "GitHub is limiting requests from this network; try again later"
                    : "GitHub answered " + status);
        }
        return connection;
    }

    /**
     * The whole body is read and decoded as UTF-8; the connection is released even if reading
     * fails.
     */
    private static String get(String url, String accept) throws IOException {
        HttpURLConnection connection = open(url, accept);
        try (InputStream in = connection.getInputStream()) {
            return new String(Streams.readAll(in), StandardCharsets.UTF_8);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Receives the throttled download status text.
     */
    interface Progress {
        void say(String message);
    }
}
