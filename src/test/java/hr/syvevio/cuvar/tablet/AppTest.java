/*
 * Base class for the Robolectric tests. Before each test, launch starts the app from its launcher
 * intent and keeps its activity, its WebView and the object the page reaches as CuvarAndroid, so
 * tests call the bridge exactly as the page does. Results are read back from shadows. Asynchronous
 * results are polled: waitFor and startedActivity run the main looper and sleep 50 ms per round,
 * up to 200 rounds (about ten seconds). Other helpers fake a validated network, start the sync job
 * with hand-built JobParameters, and prepare an approved saved account.
 */
package hr.syvevio.cuvar.tablet;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.job.JobParameters;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.webkit.WebView;

import hr.syvevio.cuvar.stubs.StartApp;

import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.function.Supplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.util.ReflectionHelpers;

/** Starts the app from its launcher intent and reaches its WebView and bridge as the page does. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Both ids are UUID-shaped. JobsTest shows that rememberAccount refuses an account id without
     * that shape.
     */
    static final String ACCOUNT = "3f2a9c10-7b4e-4d21-9a55-0c1e2f3a4b5c";
    static final String REQUEST = "0a1b2c3d-0000-4000-8000-123456789abc";
    /**
     * A minimal PDF header and end marker. RulesTest shows savePdf accepts these bytes but refuses
     * HTML bytes; PDF_BASE64 is the form the page hands to the bridge.
     */
    static final byte[] PDF = "%PDF-1.4\n%%EOF\n".getBytes(StandardCharsets.US_ASCII);
    static final String PDF_BASE64 = Base64.getEncoder().encodeToString(PDF);
    /**
     * Reassigned by launch before every test, so no test sees another test's activity or WebView.
     */
    Activity activity;
    WebView web;
    MainActivity.DocumentBridge bridge;

    @Before
    public void launch() throws Exception {
        activity = StartApp.launch();
        web = StartApp.webView(activity);
        // The cast fails at setup if the object registered under that name is not a
        // DocumentBridge.
        bridge = (MainActivity.DocumentBridge) shadowOf(web).getJavascriptInterface("CuvarAndroid");
    }

    /**
     * Returns the first value that contains part. After 200 rounds it returns the last value even
     * without a match, so callers must still assert on the content. Idling before each read lets
     * posted callbacks and evaluated scripts run.
     */
    String waitFor(Supplier<String> value, String part) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String current = value.get();
            if (current != null && current.contains(part)) return current;
            Thread.sleep(50);
        }
        return value.get();
    }

    /**
     * Only the most recently evaluated script is seen, so a later script can hide the one a test
     * is waiting for.
     */
    String lastScript(String part) throws InterruptedException {
        return waitFor(() -> shadowOf(web).getLastEvaluatedJavascript(), part);
    }

    /**
     * Returns null if nothing is started within the 200 rounds.
     */
    Intent startedActivity() throws InterruptedException {
        Intent started = null;
        for (int i = 0; i < 200 && started == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            started = shadowOf(activity).getNextStartedActivity();
            if (started == null) Thread.sleep(50);
        }
        return started;
    }

    /**
     * Gives the current active network capabilities that include VALIDATED, so code that checks
     * connectivity sees the device online.
     */
    void validatedNetwork() {
        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
    }

    /** Starts RecordSyncJob as the scheduler does and returns it with its worker's bridge. */
    RecordSyncJob startSync(RecordSyncJob.WorkerBridge[] worker) throws Exception {
        RecordSyncJob job = Robolectric.setupService(RecordSyncJob.class);
        // JobParameters has no public constructor, so the declared constructor with the most
        // parameters is chosen and each parameter gets its type's default value (null, 0 or
        // false). The strict greater-than keeps the first of equally long constructors.
        Constructor<?> create = null;
        for (Constructor<?> candidate : JobParameters.class.getDeclaredConstructors())
            if (create == null || candidate.getParameterCount() > create.getParameterCount()) create = candidate;
        Object[] values = new Object[create.getParameterCount()];
        for (int i = 0; i < values.length; i++)
            values[i] = ReflectionHelpers.defaultValueForType(create.getParameterTypes()[i].getName());
        create.setAccessible(true);
        job.onStartJob((JobParameters) create.newInstance(values));
        // The private WebView field is read by the name "worker", so renaming that field breaks
        // this helper. worker[0] acts as an out parameter for the caller.
        WebView page = ReflectionHelpers.getField(job, "worker");
        worker[0] = (RecordSyncJob.WorkerBridge) shadowOf(page).getJavascriptInterface("CuvarAndroid");
        return job;
    }

    /** Saves and approves the stub server's account, on a validated network. */
    void approvedAccountOnline() {
        validatedNetwork();
        bridge.rememberAccount(ACCOUNT, "ana.horvat", "Lozinka-2026", "Ana");
        // Approval comes after rememberAccount because approval applies to an account that is
        // already saved.
        bridge.setOfflineAccountApproved(ACCOUNT, true);
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
