package hr.syvevio.cuvar.tablet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebView;

import hr.syvevio.cuvar.stubs.StartApp;
import hr.syvevio.cuvar.stubs.StubServers;

import java.io.InputStream;
import java.nio.file.Files;
import java.util.function.Supplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkCapabilities;

@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    private static final String ACCOUNT = "3f2a9c10-7b4e-4d21-9a55-0c1e2f3a4b5c";
    private static final String REQUEST = "0a1b2c3d-0000-4000-8000-123456789abc";
    private Activity activity;
    private WebView web;
    private MainActivity.DocumentBridge bridge;

    @Before
    public void launch() throws Exception {
        activity = StartApp.launch();
        web = StartApp.webView(activity);
        bridge = (MainActivity.DocumentBridge) shadowOf(web).getJavascriptInterface("CuvarAndroid");
    }

    private String waitFor(Supplier<String> value, String part) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String current = value.get();
            if (current != null && current.contains(part)) return current;
            Thread.sleep(50);
        }
        return value.get();
    }

    private void validatedNetwork() {
        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
    }

    @Test
    public void offlineSignInNeedsApprovalThenVerifies() {
        assertTrue(bridge.registerOfflinePassword("ivo.ranger", "tajna-lozinka", ACCOUNT));
        assertTrue(bridge.hasOfflineAccount());
        assertEquals("unavailable", bridge.verifyOfflinePassword("ivo.ranger", "tajna-lozinka"));
        bridge.setOfflineAccountApproved(ACCOUNT, true);
        assertEquals(ACCOUNT, bridge.verifyOfflinePassword("IVO.ranger", "tajna-lozinka"));
        for (int i = 0; i < 5; i++) {
            assertEquals("invalid", bridge.verifyOfflinePassword("ivo.ranger", "kriva-lozinka"));
        }
        assertEquals("wait", bridge.verifyOfflinePassword("ivo.ranger", "tajna-lozinka"));
    }

    @Test
    public void savedAccountsRememberListApproveVerifyForget() {
        assertTrue(bridge.rememberAccount(ACCOUNT, "ana.horvat", "Lozinka-2026", "Ana"));
        assertFalse(bridge.rememberAccount("kratki", "ana.horvat", "Lozinka-2026", "Ana"));
        assertTrue(bridge.listSavedAccounts().contains("\"approved\":false"));
        assertEquals("unavailable", bridge.verifyOfflinePassword("Ana", "Lozinka-2026"));
        bridge.setOfflineAccountApproved(ACCOUNT, true);
        assertTrue(bridge.hasApprovedSavedAccount(ACCOUNT));
        assertEquals(ACCOUNT, bridge.verifyOfflinePassword("Ana", "Lozinka-2026"));
        assertEquals("invalid", bridge.verifyOfflinePassword("Ana", "Lozinka-2027"));
        assertTrue(bridge.forgetSavedAccount(ACCOUNT));
        assertEquals("[]", bridge.listSavedAccounts());
    }

    @Test
    public void savedAccountSignsInAndHandsCookieToOrigin() throws Exception {
        validatedNetwork();
        bridge.rememberAccount(ACCOUNT, "ana.horvat", "Lozinka-2026", "Ana");
        bridge.setOfflineAccountApproved(ACCOUNT, true);
        bridge.signInSavedAccount(ACCOUNT, REQUEST);
        String reply = waitFor(() -> shadowOf(web).getLastEvaluatedJavascript(), "cuvar-saved-login");
        assertTrue(reply, reply.contains("[\"" + REQUEST + "\",\"online\"]"));
        assertTrue(CookieManager.getInstance().getCookie(CuvarWebContent.ORIGIN)
                .contains("__Host-cuvar-browser-session="));

        bridge.renewApprovedRangerSession(ACCOUNT, REQUEST);
        reply = waitFor(() -> shadowOf(web).getLastEvaluatedJavascript(), "online");
        assertTrue(reply, reply.contains("\"online\""));
    }

    @Test
    public void savedSignInWithWrongPasswordIsInvalidAndNeedsPassword() throws Exception {
        validatedNetwork();
        bridge.rememberAccount(ACCOUNT, "ana.horvat", "Kriva-lozinka", "Ana");
        bridge.signInSavedAccount(ACCOUNT, REQUEST);
        String reply = waitFor(() -> shadowOf(web).getLastEvaluatedJavascript(), "cuvar-saved-login");
        assertTrue(reply, reply.contains("\"invalid\""));
        assertTrue(bridge.listSavedAccounts().contains("\"needsPassword\":true"));
    }

    @Test
    public void savedSignInWithoutValidatedNetworkAnswersNetwork() throws Exception {
        bridge.rememberAccount(ACCOUNT, "ana.horvat", "Lozinka-2026", "Ana");
        bridge.signInSavedAccount(ACCOUNT, REQUEST);
        String reply = waitFor(() -> shadowOf(web).getLastEvaluatedJavascript(), "cuvar-saved-login");
        assertTrue(reply, reply.contains("\"network\""));
    }

    @Test
    public void gpsAsksPermissionThenReportsToPage() {
        bridge.trackGps(true, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(activity.getSystemService(android.location.LocationManager.class))
                .setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, false);
        activity.onRequestPermissionsResult(45, new String[0], new int[0]);
        assertEquals("window.dispatchEvent(new CustomEvent('cuvar-gps-error', {detail:4}))",
                shadowOf(web).getLastEvaluatedJavascript());
    }

    @Test
    public void updateIsFoundDownloadedVerifiedAndOpenedThroughProvider() throws Exception {
        bridge.checkAppUpdate();
        String available = waitFor(() -> shadowOf(web).getLastEvaluatedJavascript(), "update-available");
        assertTrue(available, available.contains("{detail:true}"));

        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        bridge.updateApp();
        Intent installer = null;
        for (int i = 0; i < 200 && installer == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            installer = shadowOf(activity).getNextStartedActivity();
            if (installer == null) Thread.sleep(50);
        }
        assertNotNull(installer);
        Uri uri = installer.getData();
        assertEquals("hr.syvevio.cuvar.tablet.updates", uri.getAuthority());
        assertEquals(AppUpdates.APK_TYPE, installer.getType());
        try (InputStream stream = activity.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(Files.readAllBytes(StubServers.updateApk.toPath()), stream.readAllBytes());
        }
        assertNull(activity.getContentResolver().query(
                Uri.parse("content://hr.syvevio.cuvar.tablet.updates/x/" + uri.getLastPathSegment()),
                null, null, null, null).moveToFirst() ? "row" : null);
    }

    @Test
    public void recordSyncSchedulesCancelsAndReschedulesAfterUpdate() {
        JobScheduler scheduler = activity.getSystemService(JobScheduler.class);
        bridge.scheduleRecordSync();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(scheduler.getPendingJob(4611));
        bridge.cancelRecordSync();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(scheduler.getPendingJob(4611));
        new RecordSyncJob.AfterUpdate().onReceive(activity, new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        assertNotNull(scheduler.getPendingJob(4611));
    }
}
