/*
 * Checks a fixed HTTPS origin for a JSON release manifest, downloads a newer APK into the app
 * cache, verifies it and hands it to the system package installer. The network work runs on
 * background threads (the checkAvailability lambda, and checkAndDownload launched by start). The
 * results are posted back with runOnUiThread, so the mutable fields are meant to be used from the
 * UI thread. The host activity drives the install flow: it reports visibility through
 * setForeground, and it forwards its return from the unknown-sources settings screen through
 * onInstallPermissionReturn or resumeInstallPermissionCheck. A download must pass size, SHA-256,
 * package name, version and signer checks before it becomes pendingApk, and busy stays set from
 * start until finish runs.
 */
package hr.syvevio.cuvar.tablet;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.DigestInputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

final class AppUpdates {

    /**
     * Request code used when opening the unknown-sources settings screen, so the activity can
     * recognise that result.
     */
    static final int INSTALL_PERMISSION_REQUEST = 46;
    /**
     * Subdirectory of the app cache that holds downloaded APKs; removeExpiredDownloads and
     * download both resolve it against getCacheDir the same way.
     */
    static final String CACHE_DIRECTORY = "app-updates";
    static final String APK_TYPE = "application/vnd.android.package-archive";

    /**
     * Every manifest and APK request is this origin plus a path; connect does not follow
     * redirects, so answers must come from here directly.
     */
    private static final String RELEASE_ORIGIN = "https://downloads.example";
    private static final long APK_CACHE_AGE_MS = TimeUnit.DAYS.toMillis(1);
    /**
     * Manifest body cap of 4096 bytes, enforced while reading rather than after the whole body
     * arrives.
     */
    private static final int MAX_MANIFEST_BYTES = 4 * 1024;
    /**
     * 96 MiB, i.e. 100,663,296 bytes, the largest APK size a manifest may declare.
     */
    private static final long MAX_APK_BYTES = 96L * 1024L * 1024L;

    private final Activity activity;
    private final BiConsumer<String, Boolean> status;
    private final PackageManager packages;
    /**
     * Own package info read with signing data; it is the baseline for version comparison and
     * signer matching.
     */
    private final PackageInfo installed;
    /**
     * Set by start and cleared only in finish, so it spans the whole check, download and
     * install-permission flow.
     */
    private boolean busy;
    private boolean checkingAvailability;
    private boolean foreground;
    /**
     * Verified APK waiting for the installer; non-null only between a successful download and
     * openInstaller or cancelInstall.
     */
    private File pendingApk;
    /**
     * True while the permission dialog or settings round trip is under way; it stops setForeground
     * from opening the dialog again.
     */
    private boolean requestingPermission;
    /**
     * Set just before the settings screen opens; installSettingsPaused then records that the
     * activity really went to the background afterwards.
     */
    private boolean awaitingInstallSettings;
    private boolean installSettingsPaused;
    /**
     * Last successful availability result; null until a check succeeds.
     */
    private Boolean availableUpdate;
    /**
     * elapsedRealtime value before which checkAvailability skips a new network check.
     */
    private long nextAvailabilityCheck;

    /**
     * Throws IllegalStateException if the app cannot read its own package, since every later
     * comparison needs it.
     */
    AppUpdates(Activity activity, BiConsumer<String, Boolean> status) {
        this.activity = activity;
        this.status = status;
        packages = activity.getPackageManager();
        try {
            installed = packages.getPackageInfo(
                    activity.getPackageName(), signatureFlags());
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("Cannot read the installed app version", e);
        }
    }

    String versionName() { return installed.versionName; }

    /**
     * Replies at once with any cached result, then may start a throttled background check. If that
     * check succeeds, its result goes to the same consumer again on the UI thread, so a consumer
     * can be called zero, one or two times.
     */
    void checkAvailability(Consumer<Boolean> consumer) {
        if (availableUpdate != null) consumer.accept(availableUpdate);
        // Skips the network while a check or a full update is running, or before the back-off
        // time.
        if (checkingAvailability || busy
                || SystemClock.elapsedRealtime() < nextAvailabilityCheck) return;
        checkingAvailability = true;
        new Thread(() -> {
            Boolean result = null;
            try {
                JSONObject release = readManifest();
                long remote = releaseVersion(release);
                // Metadata is validated here too, so a manifest with a bad hash or size gives no
                // result rather than reporting an update.
                verifyMetadata(release);
                result = remote > versionCode(installed);
            } catch (IOException | JSONException | SecurityException ignored) {
                // Result stays unknown; the next check is scheduled sooner.
            }
            Boolean checked = result;
            activity.runOnUiThread(() -> {
                checkingAvailability = false;
                // Back-off is 30 s after a failed check and 5 min after a successful one; e.g. a
                // failure at elapsedRealtime 100000 allows the next check at 130000.
                nextAvailabilityCheck = SystemClock.elapsedRealtime()
                        + (checked == null ? 30_000L : 300_000L);
                if (checked != null) {
                    availableUpdate = checked;
                    consumer.accept(checked);
                }
            });
        }, "cuvar-update-availability").start();
    }

    /**
     * Rejects a manifest for another package, or a version outside 1..Integer.MAX_VALUE, the range
     * an int versionCode can hold; missing fields throw JSONException from getLong/getString.
     */
    private long releaseVersion(JSONObject release) throws JSONException {
        long remote = release.getLong("versionCode");
        if (!installed.packageName.equals(release.getString("applicationId"))
                || remote < 1 || remote > Integer.MAX_VALUE) {
            throw new SecurityException("Invalid update identity");
        }
        return remote;
    }

    /**
     * Requires a 64-character lowercase hex SHA-256 and a byte count from 1 to MAX_APK_BYTES; an
     * uppercase digest fails the pattern, which matches the lowercase output of hex.
     */
    private static void verifyMetadata(JSONObject release) throws JSONException {
        long bytes = release.getLong("bytes");
        String checksum = release.getString("sha256");
        if (!checksum.matches("[a-f0-9]{64}")
                || bytes < 1 || bytes > MAX_APK_BYTES) {
            throw new SecurityException("Invalid update metadata");
        }
    }

    /**
     * Going to the background during the settings round trip marks it paused. Coming back with a
     * pending APK and no permission flow under way goes into requestInstall again.
     */
    void setForeground(boolean active) {
        foreground = active;
        if (!active && awaitingInstallSettings) installSettingsPaused = true;
        if (active && pendingApk != null && !requestingPermission) requestInstall();
    }

    /**
     * Completes the settings round trip only if the activity went to the background after the
     * settings screen was requested, so an early resume does not count as a return.
     */
    void resumeInstallPermissionCheck() {
        if (awaitingInstallSettings && installSettingsPaused) onInstallPermissionReturn();
    }

    /**
     * Ignored while busy; the worker reports back through finish or pendingApk, and only finish
     * clears busy.
     */
    void start() {
        if (busy) return;
        busy = true;
        status.accept("Provjeravam ima li nove verzije…", true);
        new Thread(this::checkAndDownload, "cuvar-app-update").start();
    }

    /**
     * Runs off the UI thread. Parse and verification failures get one user message and IO failures
     * another; every path ends in finish or in a pending APK.
     */
    private void checkAndDownload() {
        try {
            removeExpiredDownloads();
            JSONObject release = readManifest();
            long version = releaseVersion(release);
            if (version <= versionCode(installed)) {
                activity.runOnUiThread(() -> finish("Imaš najnoviju verziju aplikacije."));
                return;
            }
            activity.runOnUiThread(() ->
                    status.accept("Preuzimam novu verziju aplikacije Sunčana Obala…", true));
            File apk = download(release, version);
            // If the activity is gone when the download ends, the file is dropped. Otherwise it
            // waits in pendingApk with busy still set, and is installed now if the activity is
            // visible or later through setForeground.
            activity.runOnUiThread(() -> {
                if (activity.isDestroyed() || activity.isFinishing()) {
                    apk.delete();
                } else {
                    pendingApk = apk;
                    if (foreground) requestInstall();
                    else status.accept("Ažuriranje je spremno za potvrdu.", true);
                }
            });
        } catch (SecurityException | JSONException | GeneralSecurityException e) {
            activity.runOnUiThread(() -> finish(
                    "Provjera paketa nije prošla. Ažuriranje nije pokrenuto."));
        } catch (IOException e) {
            activity.runOnUiThread(() -> finish(
                    "Ažuriranje trenutačno nije dostupno. Provjeri vezu pa pokušaj ponovno."));
        }
    }

    /**
     * Deletes cached update APKs older than one day; listFiles returns null when the directory
     * does not exist yet, which ends the pass.
     */
    private void removeExpiredDownloads() {
        File directory = new File(activity.getCacheDir(), CACHE_DIRECTORY);
        File[] cached = directory.listFiles((folder, name) ->
                name.startsWith("update-") && name.endsWith(".apk"));
        if (cached == null) return;
        // Cutoff is now minus 24 h; e.g. a file modified 25 h ago is older and gets removed.
        long expired = System.currentTimeMillis() - APK_CACHE_AGE_MS;
        for (File candidate : cached)
            if (candidate.isFile() && candidate.lastModified() < expired) candidate.delete();
    }

    /**
     * Reads the manifest in 1 KiB chunks and fails before the buffer would pass
     * MAX_MANIFEST_BYTES; e.g. 3,900 bytes buffered plus a 1,024-byte read gives 4,924 and throws.
     */
    private JSONObject readManifest() throws IOException, JSONException {
        HttpsURLConnection connection = connect("/Cuvar-Android-update.json");
        try (InputStream stream = connection.getInputStream();
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[1024];
            for (int read; (read = stream.read(buffer)) != -1; ) {
                if (output.size() + read > MAX_MANIFEST_BYTES) {
                    throw new IOException("Update manifest too large");
                }
                output.write(buffer, 0, read);
            }
            return new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8));
        } finally {
            // The connection is disconnected whether parsing succeeds or not.
            connection.disconnect();
        }
    }

    /**
     * Streams the APK to a uniquely named cache file while hashing it, then checks size, SHA-256,
     * package name, version and signer. On any failure the partial file is deleted and the error
     * is rethrown.
     */
    private File download(JSONObject release, long version)
            throws IOException, JSONException, GeneralSecurityException {
        verifyMetadata(release);
        String expectedHash = release.getString("sha256");
        long expectedBytes = release.getLong("bytes");
        File directory = new File(activity.getCacheDir(), CACHE_DIRECTORY);
        // mkdirs returns false when the directory already exists, so only false together with no
        // directory is an error.
        if (!directory.mkdirs() && !directory.isDirectory()) {
            throw new IOException("Update cache unavailable");
        }
        File candidate = new File(directory, "update-" + UUID.randomUUID() + ".apk");
        // The version query parameter ties the request to the manifest's versionCode.
        HttpsURLConnection connection = connect("/Cuvar-Android.apk?v=" + version);
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (DigestInputStream stream = new DigestInputStream(
                            connection.getInputStream(), digest);
                    FileOutputStream output = new FileOutputStream(candidate)) {
                byte[] buffer = new byte[64 * 1024];
                long total = 0;
                for (int read; (read = stream.read(buffer)) != -1; ) {
                    total += read;
                    // Stops as soon as the stream passes the declared size instead of writing it
                    // all; a short stream is caught after the loop as an incomplete download.
                    if (total > expectedBytes) throw new SecurityException("Unexpected update size");
                    output.write(buffer, 0, read);
                }
                if (total != expectedBytes) throw new IOException("Incomplete update");
            }
            // The digest is read only after try-with-resources has closed both streams, so it
            // covers every byte written.
            if (!expectedHash.equals(hex(digest.digest()))) {
                throw new SecurityException("Update checksum mismatch");
            }
            // Parses the downloaded archive with the same signing flags as the installed info, so
            // sameSigner compares like with like; an archive the package manager cannot parse
            // yields null and is rejected.
            PackageInfo candidateInfo = packages.getPackageArchiveInfo(
                    candidate.getAbsolutePath(), signatureFlags());
            if (candidateInfo == null
                    || !installed.packageName.equals(candidateInfo.packageName)
                    || versionCode(candidateInfo) != version
                    || !sameSigner(candidateInfo)) {
                throw new SecurityException("Update signer or version mismatch");
            }
        } catch (Throwable failure) {
            candidate.delete();
            throw failure;
        } finally {
            connection.disconnect();
        }
        return candidate;
    }

    /**
     * Returns the connection only for HTTP 200; because redirects are not followed, a 3xx also
     * counts as unavailable. The caller owns the returned connection and must disconnect it.
     */
    private static HttpsURLConnection connect(String path) throws IOException {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(
                RELEASE_ORIGIN + path).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(12_000);
        connection.setReadTimeout(20_000);
        connection.setUseCaches(false);
        connection.setRequestProperty("Cache-Control", "no-cache");
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("Update endpoint unavailable");
            }
            return connection;
        } catch (IOException e) {
            connection.disconnect();
            throw e;
        }
    }

    /**
     * Opens the installer directly if the app may already request installs. Otherwise it asks
     * through a dialog whose cancel and negative paths both end in cancelInstall, which deletes
     * the pending APK.
     */
    private void requestInstall() {
        if (packages.canRequestPackageInstalls()) {
            openInstaller();
            return;
        }
        requestingPermission = true;
        status.accept("Android traži dopuštenje za ažuriranje aplikacije.", true);
        new AlertDialog.Builder(activity)
                .setMessage("Dopusti aplikaciji Sunčana Obala da pokrene ažuriranje. "
                        + "Kad se vratiš, Android će zatražiti potvrdu.")
                .setNegativeButton("Odustani", (dialog, which) -> cancelInstall())
                .setOnCancelListener(dialog -> cancelInstall())
                .setPositiveButton("Otvori postavke", (dialog, which) -> {
                    Intent settings = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:" + installed.packageName));
                    try {
                        // Set before launching so that onInstallPermissionReturn accepts the
                        // result.
                        awaitingInstallSettings = true;
                        activity.startActivityForResult(settings, INSTALL_PERMISSION_REQUEST);
                    } catch (ActivityNotFoundException | SecurityException e) {
                        cancelInstall();
                        finish("Android na ovom uređaju ne dopušta ažuriranje iz aplikacije.");
                    }
                })
                .show();
    }

    /**
     * Ends the settings round trip once. If permission is still missing, the pending APK is
     * discarded. If permission was granted while the activity is in the background, the APK stays
     * pending and setForeground(true) calls requestInstall, which now goes straight to the
     * installer.
     */
    void onInstallPermissionReturn() {
        if (!awaitingInstallSettings) return;
        awaitingInstallSettings = false;
        installSettingsPaused = false;
        requestingPermission = false;
        if (pendingApk == null) return;
        if (!packages.canRequestPackageInstalls()) cancelInstall();
        else if (foreground) openInstaller();
    }

    /**
     * Clears pendingApk before launching so a later setForeground cannot start a second install.
     * The content URI names the cached file under the package's .updates authority. ClipData is
     * set along with FLAG_GRANT_READ_URI_PERMISSION so the read grant reaches the installer.
     */
    private void openInstaller() {
        File apk = pendingApk;
        pendingApk = null;
        Uri content = Uri.parse("content://" + installed.packageName
                + ".updates/" + apk.getName());
        Intent installer = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(content, APK_TYPE)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        installer.setClipData(ClipData.newRawUri("Sunčana Obala.apk", content));
        try {
            activity.startActivity(installer);
            finish("Potvrdi ažuriranje u Androidu.");
        } catch (ActivityNotFoundException | SecurityException e) {
            // The file is deleted only on failure; a launched install leaves it for
            // removeExpiredDownloads.
            apk.delete();
            finish("Android nije mogao otvoriti instalaciju ažuriranja.");
        }
    }

    /**
     * Resets all permission-flow flags and discards the pending APK before reporting.
     */
    private void cancelInstall() {
        awaitingInstallSettings = false;
        installSettingsPaused = false;
        requestingPermission = false;
        if (pendingApk != null) pendingApk.delete();
        pendingApk = null;
        finish("Ažuriranje je odgođeno.");
    }

    /**
     * Always clears busy, even when the activity is going away and the message is dropped.
     */
    private void finish(String message) {
        busy = false;
        if (!activity.isDestroyed() && !activity.isFinishing()) status.accept(message, false);
    }

    /**
     * API 28+ fills signingInfo; older releases fill the signatures array, which sameSigner reads
     * instead.
     */
    private static int signatureFlags() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? PackageManager.GET_SIGNING_CERTIFICATES
                : PackageManager.GET_SIGNATURES;
    }

    @SuppressWarnings("deprecation")
    private static long versionCode(PackageInfo info) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? info.getLongVersionCode()
                : info.versionCode;
    }

    @SuppressWarnings("deprecation")
    private boolean sameSigner(PackageInfo candidate) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return installed.signingInfo != null && candidate.signingInfo != null
                    && Arrays.equals(installed.signingInfo.getApkContentsSigners(),
                    candidate.signingInfo.getApkContentsSigners());
        }
        return installed.signatures != null
                && Arrays.equals(installed.signatures, candidate.signatures);
    }

    /**
     * Lowercase hex, two digits per byte; e.g. byte 0xA5 gives high nibble 10 → 'a' and low nibble
     * 5 → '5'.
     */
    private static String hex(byte[] bytes) {
        StringBuilder output = new StringBuilder(bytes.length * 2);
        for (byte value : bytes) {
            output.append(Character.forDigit((value & 0xff) >>> 4, 16));
            output.append(Character.forDigit(value & 0x0f, 16));
        }
        return output.toString();
    }
}
