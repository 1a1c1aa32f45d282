/*
 * Tests the refusals and limits behind the features exercised in JobsTest. It covers which
 * requests the WebView client serves, passes or answers with 404, which pages the bridge obeys,
 * and how the chooser, PDF saving, saved sign-in and updates handle bad or cancelled input. It
 * also checks what the receipt, update and photo providers will serve and when a sync run asks to
 * be rescheduled. The update test changes static fields of StubServers and restores them in
 * finally, so later tests see the defaults again.
 */
package hr.syvevio.cuvar.tablet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.job.JobScheduler;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.webkit.CookieManager;

import hr.syvevio.cuvar.stubs.PrintSpooler;
import hr.syvevio.cuvar.stubs.StartApp;
import hr.syvevio.cuvar.stubs.StubServers;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.Base64;
import java.util.UUID;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class RulesTest extends AppTest {

    /**
     * Use this only where a response is expected. A passed-through request returns null, and
     * calling getStatusCode on it throws.
     */
    private int status(String url, String method, boolean mainFrame) {
        return StartApp.request(web, url, method, mainFrame).getStatusCode();
    }

    @Test
    public void packagedAssetsRefuseOtherMethodsAndMissingFiles() {
        String origin = CuvarWebContent.ORIGIN;
        assertEquals("UTF-8", StartApp.request(web, origin + "/document.html", "GET", true).getEncoding());
        // Assets are served only for GET; a POST to an asset gets 404.
        assertEquals(404, status(origin + "/index.html", "POST", true));
        assertEquals(404, status(origin + "/missing.png", "GET", false));
    }

    @Test
    public void foreignAndApiRequestsPassOnlyAsAllowedSubresources() {
        String api = CuvarWebContent.ORIGIN + "/api/v1/ranger/session";
        // The API path passes only as a subresource. As a main-frame load it gets 404.
        assertEquals(404, status(api, "GET", true));
        // Tiles pass only as GET subresources with a numeric path on the default port. A POST, a
        // non-numeric path segment or an explicit port gets 404, and so does an unrelated host on
        // that port.
        assertEquals(404, status("https://tile.openstreetmap.org/12/2200/1430.png", "GET", true));
        assertEquals(404, status("https://tile.openstreetmap.org/12/2200/1430.png", "POST", false));
        assertEquals(404, status("https://tile.openstreetmap.org/a/1/2.png", "GET", false));
        assertEquals(404, status("https://tile.openstreetmap.org:8443/12/2200/1430.png", "GET", false));
        assertEquals(404, status("https://tablet.example:8443/index.html", "GET", false));
        // On this host only the WMS path passes; any other path gets 404.
        assertNull(StartApp.request(web,
                "https://api.uredjenazemlja.hr/services/inspire/cp_wms/wms?request=GetMap", "GET", false));
        assertEquals(404, status("https://api.uredjenazemlja.hr/services/other/", "GET", false));

        assertNull(StartApp.request(web, api, "GET", false));
        // Once the activity is destroyed, the same API request that passed a moment earlier gets
        // 404.
        ReflectionHelpers.callInstanceMethod(activity, "performDestroy");
        assertEquals(404, status(api, "GET", false));
    }

    @Test
    public void bridgeRefusesPagesOtherThanItsOwn() {
        PrintSpooler spooler = Shadow.extract(activity.getSystemService(PrintManager.class));
        // The first three calls come from the index page, which is not the page these actions
        // belong to. The rest come after navigating to a foreign origin. None may start an
        // activity, schedule the job, request a permission, print or clear history.
        bridge.savePdf(PDF_BASE64);
        bridge.shareReceiptPdf(PDF_BASE64);
        bridge.printDocument();
        web.loadUrl("https://other.example/index.html");
        bridge.scheduleRecordSync();
        bridge.trackGps(true, true);
        bridge.printPaymentSlip();
        bridge.clearHistoryOnLoginPage();
        idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNull(activity.getSystemService(JobScheduler.class).getPendingJob(4611));
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertTrue(spooler.jobNames.isEmpty());
        assertFalse(shadowOf(web).wasClearHistoryCalled());
        // The slot is seeded with a non-null empty array, so the final null proves the callback
        // was invoked with null rather than never invoked.
        Uri[][] answer = {{}};
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, value -> answer[0] = value,
                JobsTest.chooser(true));
        assertNull(answer[0]);
    }

    @Test
    public void chooserDiscardsEmptyPhotoRefusesSecondChooserAndPassesOnlyPickedContent() {
        Uri[][] answers = {{}, {}};
        var chrome = shadowOf(web).getWebChromeClient();
        chrome.onShowFileChooser(web, value -> answers[0] = value, JobsTest.chooser(true));
        // A second chooser opened while the first is pending is answered with null at once.
        chrome.onShowFileChooser(web, value -> answers[1] = value, JobsTest.chooser(false));
        assertNull(answers[1]);
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
        // The camera returns without writing anything. The empty photo file is deleted, the
        // callback gets null, and a toast asks the user to try again.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        assertNull(answers[0]);
        assertNull(EvidencePhotoProvider.outputFile(activity, photo.getLastPathSegment()));
        assertEquals("Fotografija nije spremljena. Pokušaj ponovno.", ShadowToast.getTextOfLatestToast());
        // A file URI from the picker is refused, and so is a cancelled picker. Both rounds must
        // leave null.
        for (Intent result : new Intent[] {new Intent().setData(Uri.parse("file:///sdcard/a.jpg")), null}) {
            answers[0] = new Uri[0];
            chrome.onShowFileChooser(web, value -> answers[0] = value, JobsTest.chooser(false));
            Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
            shadowOf(activity).receiveResult(picker,
                    result == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, result);
            assertNull(answers[0]);
        }
    }

    @Test
    public void pdfSaveRefusesNonPdfAndWritesNothingWhenPickerIsCancelled() throws Exception {
        web.loadUrl(CuvarWebContent.ORIGIN + "/pdf-preview.html");
        // Bytes that are not a PDF start no save picker at all.
        bridge.savePdf(Base64.getEncoder().encodeToString("<html>".getBytes()));
        idle();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        bridge.savePdf(PDF_BASE64);
        idle();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        Uri destination = EvidencePhotoProvider.createOutput(activity);
        // Cancelling writes nothing even though the result carries a destination. The sleep and
        // idle give any stray asynchronous write time to show up before the checks.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, new Intent().setData(destination));
        Thread.sleep(500);
        idle();
        assertNull(ShadowToast.getTextOfLatestToast());
        // The destination file exists because createOutput made it, but it stays empty.
        assertEquals(0, EvidencePhotoProvider.outputFile(activity, destination.getLastPathSegment()).length());
    }

    /**
     * Extracts the status that follows the request id. For a reply containing
     * ["<id>1","network"]}, it skips the id plus the three characters "," and stops before "]},
     * which yields network. If the id is absent, the whole reply is returned so the failed
     * assertion shows it.
     */
    private String savedLogin(String request) throws InterruptedException {
        String reply = lastScript(request);
        return reply.contains(request)
                ? reply.substring(reply.indexOf(request) + request.length() + 3, reply.indexOf("\"]}"))
                : reply;
    }

    @Test
    public void savedSignInAnswersNetworkUnavailableAndNotApproved() throws Exception {
        bridge.rememberAccount(ACCOUNT, "ana.horvat", "Lozinka-2026", "Ana");
        bridge.signInSavedAccount(ACCOUNT, REQUEST + "1");
        // The account is neither approved nor online, yet the answer is "network", so the network
        // is checked before approval.
        assertEquals("network", savedLogin(REQUEST + "1"));
        validatedNetwork();
        // On a validated network, an unknown account id is answered with "unavailable".
        bridge.signInSavedAccount(UUID.randomUUID().toString(), REQUEST + "2");
        assertEquals("unavailable", savedLogin(REQUEST + "2"));
        // A remembered but unapproved account is answered with "not_approved".
        bridge.renewApprovedRangerSession(ACCOUNT, REQUEST + "3");
        assertEquals("not_approved", savedLogin(REQUEST + "3"));
    }

    @Test
    public void savedSignInWithWrongPasswordNeedsPasswordAndRepeatedFailuresWait() throws Exception {
        validatedNetwork();
        // Each round saves and approves the account again, because a wrong password marks it as
        // needing a password and drops its approval.
        for (int i = 0; i < 5; i++) {
            bridge.rememberAccount(ACCOUNT, "zakljucani.ranger", "Kriva-lozinka", "Z");
            bridge.setOfflineAccountApproved(ACCOUNT, true);
            bridge.signInSavedAccount(ACCOUNT, REQUEST + i);
            assertEquals("invalid", savedLogin(REQUEST + i));
            assertTrue(bridge.listSavedAccounts().contains("\"needsPassword\":true"));
            assertFalse(bridge.hasApprovedOfflineAccount(ACCOUNT));
        }
        // After five failures the sixth attempt is answered with "wait", even without approval.
        bridge.rememberAccount(ACCOUNT, "zakljucani.ranger", "Kriva-lozinka", "Z");
        bridge.signInSavedAccount(ACCOUNT, REQUEST + "5");
        assertEquals("wait", savedLogin(REQUEST + "5"));
    }

    @Test
    public void sessionRenewalIsDroppedWhenBrowserSessionChanges() throws Exception {
        approvedAccountOnline();
        bridge.renewApprovedRangerSession(ACCOUNT, REQUEST);
        idle();
        // Replacing the session cookie with a different 64-character value while the renewal is
        // pending makes the renewal answer "session_changed".
        CookieManager.getInstance().setCookie(CuvarWebContent.ORIGIN,
                "__Host-cuvar-browser-session=" + "ab".repeat(32) + "; Path=/; Secure");
        assertEquals("session_changed", savedLogin(REQUEST));
    }

    private String updateStatus(String message) throws InterruptedException {
        bridge.updateApp();
        return lastScript(message);
    }

    @Test
    public void updateRefusesLargeManifestOtherPackageAndNoNewerVersionAndDropsDayOldDownloads()
            throws Exception {
        File updates = new File(activity.getCacheDir(), AppUpdates.CACHE_DIRECTORY);
        updates.mkdirs();
        // One download is set to 25 hours old and the other is left fresh. The first update
        // attempt deletes the day-old file and keeps the recent one.
        File dayOld = new File(updates, "update-" + UUID.randomUUID() + ".apk");
        File recent = new File(updates, "update-" + UUID.randomUUID() + ".apk");
        Files.write(dayOld.toPath(), PDF);
        Files.write(recent.toPath(), PDF);
        dayOld.setLastModified(System.currentTimeMillis() - 25 * 3_600_000L);
        String ownPackage = StubServers.updatePackage;
        try {
            // Appending 2100 copies of ".x" adds 4200 characters to the package name and inflates
            // the manifest. The update is then answered as unavailable.
            StubServers.updatePackage = ownPackage + ".x".repeat(2100);
            String unavailable = "Ažuriranje trenutačno nije dostupno.";
            assertTrue(updateStatus(unavailable).contains(unavailable));
            assertFalse(dayOld.exists());
            assertTrue(recent.exists());
            // A manifest naming a different package is refused by the package check.
            StubServers.updatePackage = ownPackage + ".other";
            String refused = "Provjera paketa nije prošla.";
            assertTrue(updateStatus(refused).contains(refused));
            StubServers.updatePackage = ownPackage;
            // Version 1 is not newer than the installed app, so the user is told the app is up to
            // date.
            StubServers.updateVersion = 1;
            String latest = "Imaš najnoviju verziju aplikacije.";
            assertTrue(updateStatus(latest).contains(latest));
        } finally {
            StubServers.updatePackage = ownPackage;
            // The defaults are restored here even if an assertion fails, because other tests
            // depend on version 2 and the real package name.
            StubServers.updateVersion = 2;
        }
    }

    @Test
    public void providersServeOnlyTheirOwnFreshFilesReadOnly() throws Exception {
        ContentResolver resolver = activity.getContentResolver();
        Uri receipt = ReceiptPdfProvider.create(activity, PDF);
        // Receipts are read-only. A file copied into the same directory under another name is not
        // served, and a receipt two hours old is refused.
        assertThrows(FileNotFoundException.class, () -> resolver.openOutputStream(receipt, "w"));
        File receiptFile = new File(new File(activity.getCacheDir(), "shared-receipts"), receipt.getLastPathSegment());
        Files.copy(receiptFile.toPath(), new File(receiptFile.getParentFile(), "notes.pdf").toPath());
        assertThrows(FileNotFoundException.class, () -> resolver.openInputStream(
                Uri.parse("content://hr.syvevio.cuvar.tablet.receipts/notes.pdf")));
        receiptFile.setLastModified(System.currentTimeMillis() - 2 * 3_600_000L);
        assertThrows(FileNotFoundException.class, () -> resolver.openInputStream(receipt));
        // Creating a new receipt deletes the expired file.
        ReceiptPdfProvider.create(activity, PDF);
        assertFalse(receiptFile.exists());

        File updates = new File(activity.getCacheDir(), AppUpdates.CACHE_DIRECTORY);
        updates.mkdirs();
        String name = "update-" + UUID.randomUUID() + ".apk";
        Files.write(new File(updates, name).toPath(), PDF);
        // The name update-1.apk lacks the UUID form, so AppUpdateProvider.update refuses it. A URI
        // with two path segments gives an empty cursor instead of an error.
        Files.write(new File(updates, "update-1.apk").toPath(), PDF);
        String authority = "content://hr.syvevio.cuvar.tablet.updates/";
        resolver.openInputStream(Uri.parse(authority + name)).close();
        // The valid name opens for reading, but openFile refuses any mode other than "r".
        assertThrows(FileNotFoundException.class, () -> resolver.openOutputStream(Uri.parse(authority + name), "w"));
        assertThrows(FileNotFoundException.class, () -> resolver.openInputStream(Uri.parse(authority + "update-1.apk")));
        assertEquals(0, resolver.query(Uri.parse(authority + "x/" + name), null, null, null, null).getCount());

        Uri old = EvidencePhotoProvider.createOutput(activity);
        Uri fresh = EvidencePhotoProvider.createOutput(activity);
        // A photo output 25 hours old is removed by removeExpired, while the fresh one stays.
        EvidencePhotoProvider.outputFile(activity, old.getLastPathSegment())
                .setLastModified(System.currentTimeMillis() - 25 * 3_600_000L);
        EvidencePhotoProvider.removeExpired(activity);
        assertNull(EvidencePhotoProvider.outputFile(activity, old.getLastPathSegment()));
        assertNotNull(EvidencePhotoProvider.outputFile(activity, fresh.getLastPathSegment()));
    }

    @Test
    public void syncRunReschedulesAfterFailureOrNewRequestButNotAfterCancel() throws Exception {
        RecordSyncJob.WorkerBridge[] worker = new RecordSyncJob.WorkerBridge[1];
        // Scheduling first makes a job pending before the runs below.
        RecordSyncJob.schedule(activity);
        RecordSyncJob failed = startSync(worker);
        // A failed run asks to be rescheduled.
        worker[0].complete(false);
        idle();
        assertTrue(shadowOf(failed).getIsRescheduleNeeded());

        RecordSyncJob requested = startSync(worker);
        // A schedule request made during a run makes the job ask to be rescheduled, even though
        // the run succeeded.
        RecordSyncJob.schedule(activity);
        worker[0].complete(true);
        idle();
        assertTrue(shadowOf(requested).getIsRescheduleNeeded());

        RecordSyncJob cancelled = startSync(worker);
        // Cancelling during a run finishes the job without a reschedule, even though the run
        // failed. onStopJob also declines a reschedule.
        RecordSyncJob.cancel(activity);
        worker[0].complete(false);
        idle();
        assertTrue(shadowOf(cancelled).getIsJobFinished());
        assertFalse(shadowOf(cancelled).getIsRescheduleNeeded());
        assertFalse(cancelled.onStopJob(null));
        RecordSyncJob.schedule(activity);
    }

    record Point(int x, int y) {
    }

    @Test
    public void recordDescriptionNamesEachValue() {
        // describe pairs each value with a name from the semicolon-separated list, in order. An
        // empty list with no values gives just the class name and empty brackets.
        assertEquals("Point[x=1, y=2]", RecordHelper.describe(new Object[] {1, 2}, Point.class, "x;y"));
        assertEquals("Point[]", RecordHelper.describe(new Object[0], Point.class, ""));
    }
}
