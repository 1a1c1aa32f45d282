/*
 * End-to-end tests of the bridge features in the launched app: offline and saved-account sign-in,
 * GPS permission, the photo and file chooser, PDF saving, sharing and printing, app updates,
 * record sync scheduling, request interception and back navigation. Each test drives the bridge or
 * the WebView clients the way the page would, then checks the resulting intents, scripts, toasts,
 * cookies, pending jobs or provider contents. The refusals and limits behind the same features are
 * tested in RulesTest.
 */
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
import android.net.Uri;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;

import hr.syvevio.cuvar.stubs.PrintSpooler;
import hr.syvevio.cuvar.stubs.StartApp;
import hr.syvevio.cuvar.stubs.StubServers;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;

public class JobsTest extends AppTest {

    @Test
    public void offlineSignInNeedsApprovalThenVerifies() {
        // Registering alone is not enough: verification answers "unavailable" until
        // setOfflineAccountApproved approves the account.
        assertTrue(bridge.registerOfflinePassword("ivo.ranger", "tajna-lozinka", ACCOUNT));
        assertTrue(bridge.hasOfflineAccount());
        assertEquals("unavailable", bridge.verifyOfflinePassword("ivo.ranger", "tajna-lozinka"));
        bridge.setOfflineAccountApproved(ACCOUNT, true);
        // The name matches regardless of letter case, since "IVO.ranger" finds the account
        // registered as "ivo.ranger".
        assertEquals(ACCOUNT, bridge.verifyOfflinePassword("IVO.ranger", "tajna-lozinka"));
        // After five wrong passwords in a row, even the correct password is answered with "wait".
        for (int i = 0; i < 5; i++) {
            assertEquals("invalid", bridge.verifyOfflinePassword("ivo.ranger", "kriva-lozinka"));
        }
        assertEquals("wait", bridge.verifyOfflinePassword("ivo.ranger", "tajna-lozinka"));
    }

    @Test
    public void savedAccountsRememberListApproveVerifyForget() {
        assertTrue(bridge.rememberAccount(ACCOUNT, "ana.horvat", "Lozinka-2026", "Ana"));
        // A non-UUID account id is refused.
        assertFalse(bridge.rememberAccount("kratki", "ana.horvat", "Lozinka-2026", "Ana"));
        assertTrue(bridge.listSavedAccounts().contains("\"approved\":false"));
        // The fourth argument given to rememberAccount, not the second, is the name used for
        // verification. As with offline registration, it answers "unavailable" until the account
        // is approved.
        assertEquals("unavailable", bridge.verifyOfflinePassword("Ana", "Lozinka-2026"));
        bridge.setOfflineAccountApproved(ACCOUNT, true);
        assertTrue(bridge.hasApprovedSavedAccount(ACCOUNT));
        assertEquals(ACCOUNT, bridge.verifyOfflinePassword("Ana", "Lozinka-2026"));
        assertEquals("invalid", bridge.verifyOfflinePassword("Ana", "Lozinka-2027"));
        assertTrue(bridge.forgetSavedAccount(ACCOUNT));
        // Forgetting the only account leaves an empty JSON array.
        assertEquals("[]", bridge.listSavedAccounts());
    }

    @Test
    public void savedAccountSignsInAndHandsCookieToOrigin() throws Exception {
        // A network and approval are both needed. RulesTest shows the answers "network" and
        // "not_approved" when either is missing.
        approvedAccountOnline();
        bridge.signInSavedAccount(ACCOUNT, REQUEST);
        // The reply script is found by its event name and carries the request id followed by
        // "online".
        String reply = lastScript("cuvar-saved-login");
        assertTrue(reply, reply.contains("[\"" + REQUEST + "\",\"online\"]"));
        // Sign-in must leave the browser session cookie on the app origin. The __Host- prefix
        // requires the cookie to be Secure, have Path=/ and have no Domain attribute.
        assertTrue(CookieManager.getInstance().getCookie(CuvarWebContent.ORIGIN)
                .contains("__Host-cuvar-browser-session="));

        bridge.renewApprovedRangerSession(ACCOUNT, REQUEST);
        reply = lastScript("online");
        assertTrue(reply, reply.contains("\"online\""));
    }

    @Test
    public void gpsAsksPermissionThenReportsToPage() {
        // The first call only asks for the fine location permission, because none has been granted
        // yet.
        bridge.trackGps(true, true);
        idle();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // With the permission granted but the GPS provider disabled, the retried tracking can only
        // end in the error event.
        shadowOf(activity.getSystemService(android.location.LocationManager.class))
                .setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, false);
        // The test passes empty result arrays and still expects the error event, so the activity
        // does not read the outcome from these arrays.
        activity.onRequestPermissionsResult(45, new String[0], new int[0]);
        assertEquals("window.dispatchEvent(new CustomEvent('cuvar-gps-error', {detail:4}))",
                shadowOf(web).getLastEvaluatedJavascript());
    }

    @Test
    public void chooserTakesCameraPhotoOrPickedFileAndReleaseDeletesPhoto() throws Exception {
        // Each one-element array holds whatever value the chooser callback last delivered.
        Uri[][] answer = new Uri[1][];
        // With capture on, the chooser starts the camera. Its output URI belongs to the app's
        // camera provider.
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, value -> answer[0] = value,
                chooser(true));
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
        assertEquals("hr.syvevio.cuvar.tablet.camera", photo.getAuthority());
        // Writes a JPEG start marker so the photo is not empty. RulesTest shows that an empty
        // photo is discarded and answered with null.
        try (OutputStream output = activity.getContentResolver().openOutputStream(photo, "w")) {
            output.write(new byte[] {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF});
        }
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[] {photo}, answer[0]);
        // With capture off, the chooser starts a content picker, and the picked content URI is
        // passed back unchanged.
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, value -> answer[0] = value,
                chooser(false));
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        Uri picked = Uri.parse("content://media/external/images/media/7");
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[] {picked}, answer[0]);

        // The photo is released by its last path segment. After the main looper runs, the provider
        // no longer returns a file for that segment.
        bridge.releaseEvidencePhoto(photo.getLastPathSegment());
        idle();
        assertNull(EvidencePhotoProvider.outputFile(activity, photo.getLastPathSegment()));
    }

    /**
     * Only the capture flag varies between callers. The mode is single open, the accepted type is
     * JPEG, and createIntent builds a JPEG content picker.
     */
    static WebChromeClient.FileChooserParams chooser(boolean capture) {
        return new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[] {"image/jpeg"}; }
            @Override public boolean isCaptureEnabled() { return capture; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() {
                return new Intent(Intent.ACTION_GET_CONTENT).setType("image/jpeg");
            }
        };
    }

    @Test
    public void savePdfWritesChosenDocument() throws Exception {
        // savePdf acts only while this preview page is loaded. In RulesTest the same call from the
        // index page starts nothing.
        web.loadUrl(CuvarWebContent.ORIGIN + "/pdf-preview.html");
        bridge.savePdf(PDF_BASE64);
        idle();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        // A camera-provider URI serves as a writable target, so the saved bytes can be read back.
        Uri destination = EvidencePhotoProvider.createOutput(activity);
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(destination));
        // The write finishes asynchronously, so the test polls for the toast; its text contains
        // "PDF".
        assertEquals("PDF je spremljen.", waitFor(ShadowToast::getTextOfLatestToast, "PDF"));
        try (InputStream stream = activity.getContentResolver().openInputStream(destination)) {
            assertArrayEquals(PDF, stream.readAllBytes());
        }
    }

    @Test
    public void receiptPdfIsSharedThroughProvider() throws Exception {
        web.loadUrl(CuvarWebContent.ORIGIN + "/pdf-preview.html");
        bridge.shareReceiptPdf(PDF_BASE64);
        // The started activity is a chooser, and the send intent sits inside it as EXTRA_INTENT.
        Intent send = startedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri receipt = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals("hr.syvevio.cuvar.tablet.receipts", receipt.getAuthority());
        try (InputStream stream = activity.getContentResolver().openInputStream(receipt)) {
            assertArrayEquals(PDF, stream.readAllBytes());
        }
    }

    @Test
    public void paymentSlipAndDocumentAreSentToPrinter() {
        PrintSpooler spooler = Shadow.extract(activity.getSystemService(PrintManager.class));
        bridge.printPaymentSlip();
        idle();
        // The slip prints only after the script evaluated by printPaymentSlip answers "true". The
        // test supplies that answer by hand.
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        web.loadUrl(CuvarWebContent.ORIGIN + "/document.html");
        bridge.printDocument();
        idle();
        // Job names are recorded in call order: the slip first, then the document printed from
        // document.html.
        assertEquals(List.of("Čuvar – uplatnica", "Čuvar – zapis"), spooler.jobNames);
    }

    @Test
    public void updateIsFoundDownloadedVerifiedAndOpenedThroughProvider() throws Exception {
        // The stub server offers a newer version, so the page receives update-available with
        // detail true.
        bridge.checkAppUpdate();
        String available = lastScript("update-available");
        assertTrue(available, available.contains("{detail:true}"));

        // The permission to request package installs is granted before updateApp, which then
        // downloads the APK and opens the installer.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        bridge.updateApp();
        Intent installer = startedActivity();
        Uri uri = installer.getData();
        // The installer gets a URI from the updates provider with the APK type, and reading that
        // URI yields exactly the bytes the stub server served.
        assertEquals("hr.syvevio.cuvar.tablet.updates", uri.getAuthority());
        assertEquals(AppUpdates.APK_TYPE, installer.getType());
        try (InputStream stream = activity.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(Files.readAllBytes(StubServers.updateApk.toPath()), stream.readAllBytes());
        }
    }

    @Test
    public void recordSyncSchedulesCancelsReschedulesAfterUpdateAndRuns() throws Exception {
        JobScheduler scheduler = activity.getSystemService(JobScheduler.class);
        // Scheduling and cancelling are checked through the pending job with id 4611.
        bridge.scheduleRecordSync();
        idle();
        assertNotNull(scheduler.getPendingJob(4611));
        bridge.cancelRecordSync();
        idle();
        assertNull(scheduler.getPendingJob(4611));
        // The package-replaced broadcast schedules the job again, even though it was cancelled
        // just before.
        new RecordSyncJob.AfterUpdate().onReceive(activity, new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        assertNotNull(scheduler.getPendingJob(4611));

        RecordSyncJob.WorkerBridge[] worker = new RecordSyncJob.WorkerBridge[1];
        RecordSyncJob job = startSync(worker);
        // A successful run finishes the job without asking for a reschedule.
        worker[0].complete(true);
        idle();
        assertTrue(shadowOf(job).getIsJobFinished());
        assertFalse(shadowOf(job).getIsRescheduleNeeded());
    }

    @Test
    public void requestsServeAssetsPassApiAndTilesAndRefuseOtherHosts() throws Exception {
        // Assets are answered from the app, while a null response lets the WebView load the
        // request itself. So API calls and map tiles pass through, and any other host gets a 404
        // response.
        assertEquals("text/html", StartApp.request(web, CuvarWebContent.ORIGIN + "/", "GET", true).getMimeType());
        assertNull(StartApp.request(web, CuvarWebContent.ORIGIN + "/api/v1/ranger/session", "GET", false));
        assertNull(StartApp.request(web, "https://tile.openstreetmap.org/12/2200/1430.png", "GET", false));
        assertEquals(404, StartApp.request(web, "https://example.com/", "GET", false).getStatusCode());
    }

    @Test
    public void backWalksHistoryThenLeavesAndLoginPageClearsHistory() {
        bridge.clearHistoryOnLoginPage();
        idle();
        assertTrue(shadowOf(web).wasClearHistoryCalled());
        shadowOf(web).setCanGoBack(true);
        // Back goes one step back while the history allows it. Once it does not, back finishes the
        // activity.
        activity.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        shadowOf(web).setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
