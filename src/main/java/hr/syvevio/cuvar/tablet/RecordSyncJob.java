/*
 * Runs a background synchronisation by loading a packaged page in a headless WebView inside a
 * JobService; the page's script talks back through a JavaScript bridge. schedule queues one
 * persisted job that needs any network and bumps a static revision counter. onStartJob builds the
 * WebView, starts a three-minute timeout and returns true, so the job keeps running until finish
 * is reached from the page, a main-frame load error, a renderer crash or the timeout. finish asks
 * to be rescheduled when the run failed or when schedule was called again during the run, unless
 * cancel was called. Request interception lets through only owned URLs: the job page, script
 * assets and API paths.
 */
package hr.syvevio.cuvar.tablet;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.concurrent.TimeUnit;

public final class RecordSyncJob extends JobService {
    private static final int JOB_ID = 4611;
    private static final String JOB_PAGE = "/background-sync.html";
    private static final long RETRY_DELAY_MS = TimeUnit.SECONDS.toMillis(30);
    private static final long RUN_TIMEOUT_MS = TimeUnit.MINUTES.toMillis(3);
    /**
     * Incremented by each schedule call; finish compares it with startingRevision to detect
     * requests made while a run was in progress.
     */
    private static long requestedRevision;
    /**
     * Set by cancel and cleared by schedule; while it is set, neither finish nor onStopJob asks
     * for the job to run again.
     */
    private static boolean cancelled;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Runs on the main looper RUN_TIMEOUT_MS after start and ends the run as one that should be
     * retried.
     */
    private final Runnable timeout = () -> finish(true);
    private JobParameters parameters;
    private WebView worker;
    private long startingRevision;

    static void schedule(Context context) {
        requestedRevision++;
        cancelled = false;
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        // When a job is already pending, the revision bump above is enough: that job reads the new
        // revision when it starts, so no second job is queued.
        if (scheduler.getPendingJob(JOB_ID) != null) {
            return;
        }
        JobInfo job = new JobInfo.Builder(
                JOB_ID,
                new ComponentName(context, RecordSyncJob.class)
        )
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPersisted(true)
                .setBackoffCriteria(RETRY_DELAY_MS, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
                .build();
        scheduler.schedule(job);
    }

    static void cancel(Context context) {
        cancelled = true;
        context.getSystemService(JobScheduler.class).cancel(JOB_ID);
    }

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        parameters = jobParameters;
        startingRevision = requestedRevision;
        try {
            worker = new WebView(getApplicationContext());
            WebSettings settings = worker.getSettings();
            settings.setJavaScriptEnabled(true);
            settings.setDomStorageEnabled(true);
            settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
            settings.setAllowFileAccess(false);
            settings.setAllowContentAccess(false);
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            CookieManager.getInstance().setAcceptThirdPartyCookies(worker, false);
            worker.setWebViewClient(new WorkerClient());
            worker.addJavascriptInterface(new WorkerBridge(worker), "CuvarAndroid");
            worker.loadUrl(CuvarWebContent.ORIGIN + JOB_PAGE);
            main.postDelayed(timeout, RUN_TIMEOUT_MS);
        } catch (RuntimeException exception) {
            // The failure is handled on a later main-loop pass; the parameters check skips it if
            // onStopJob or an earlier finish has already released this run.
            main.post(() -> {
                if (parameters == jobParameters) finish(true);
            });
        }
        // Returning true keeps the job active after this method returns; it ends only through
        // finish or when the system stops it.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        if (parameters == jobParameters) releaseWorker();
        // Returning true asks the scheduler to run the stopped job again, which is skipped once
        // cancel has been called.
        return !cancelled;
    }

    @Override
    public void onDestroy() {
        releaseWorker();
        super.onDestroy();
    }

    private void finish(boolean retry) {
        JobParameters current = parameters;
        // parameters is null once the run is released, so a late timeout, error or bridge call
        // does nothing.
        if (current == null) return;
        releaseWorker();
        // Cookies set by the page during the run are written to storage before the job is reported
        // done.
        CookieManager.getInstance().flush();
        jobFinished(
                current,
                !cancelled && (retry || startingRevision != requestedRevision)
        );
    }

    private void releaseWorker() {
        main.removeCallbacks(timeout);
        // Clearing parameters here is what turns any later finish call into a no-op.
        parameters = null;
        if (worker == null) return;
        worker.removeJavascriptInterface("CuvarAndroid");
        worker.destroy();
        worker = null;
    }

    public static final class AfterUpdate extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // After the app is updated, the sync job is queued again.
            if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) {
                schedule(context);
            }
        }
    }

    private final class WorkerClient extends WebViewClient {
        @Override
        public WebResourceResponse shouldInterceptRequest(
                WebView view,
                WebResourceRequest request
        ) {
            Uri requestedUrl = request.getUrl();
            // Requests outside the owned origin get the missing response and never reach the
            // network.
            if (!CuvarWebContent.owned(requestedUrl)) {
                return CuvarWebContent.missing();
            }
            String path = requestedUrl.getPath();
            // The top-level frame may only be the job page, which is served from packaged assets.
            if (request.isForMainFrame()) {
                return JOB_PAGE.equals(path)
                        ? CuvarWebContent.packagedAsset(getAssets(), request)
                        : CuvarWebContent.missing();
            }
            // Returning null lets API requests go to the network as normal.
            if (CuvarWebContent.apiPath(path)) return null;
            return path != null && path.startsWith("/assets/js/")
                    ? CuvarWebContent.packagedAsset(getAssets(), request)
                    : CuvarWebContent.missing();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Returning true blocks every navigation the page attempts, keeping the worker on the
            // job page.
            return true;
        }

        @Override
        public void onReceivedError(
                WebView view,
                WebResourceRequest request,
                WebResourceError error
        ) {
            // Only main-frame failures of the current worker end the run; failed subresources and
            // errors from a released WebView are ignored.
            if (request.isForMainFrame() && view == worker) {
                finish(true);
            }
        }

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            if (view == worker) finish(true);
            // Returning true tells WebView the renderer crash was handled, so the app process is
            // not killed, and the run ends as one to retry.
            return true;
        }
    }

    public final class WorkerBridge {
        private final WebView owner;
        private final OfflineLoginVerifier verifier = new OfflineLoginVerifier(RecordSyncJob.this);
        private final SavedRangerAccounts saved = new SavedRangerAccounts(RecordSyncJob.this);
        private final SavedRangerLogin.Requests login;

        WorkerBridge(WebView owner) {
            this.owner = owner;
            // The login helper gets a check that passes only while this bridge's WebView is still
            // the active worker, the job is not cancelled and the page is still the job page.
            login = new SavedRangerLogin.Requests(
                    RecordSyncJob.this,
                    owner,
                    () -> worker == owner
                            && !cancelled
                            && (CuvarWebContent.ORIGIN + JOB_PAGE).equals(owner.getUrl()),
                    saved,
                    verifier
            );
        }

        @JavascriptInterface
        public boolean hasApprovedSavedAccount(String accountId) {
            return saved.approvedAccount(accountId) != null;
        }

        @JavascriptInterface
        public void renewApprovedRangerSession(String accountId, String requestId) {
            login.start(accountId, requestId, true);
        }

        @JavascriptInterface
        public void cancelSavedLogin(String requestId) {
            login.cancel(requestId);
        }

        @JavascriptInterface
        public void setOfflineAccountApproved(String accountId, boolean approved) {
            // Bridge methods are called on a WebView background thread, so the work moves to the
            // main looper; the owner check drops calls from a released WebView.
            main.post(() -> {
                if (worker != owner) return;
                verifier.setApproved(accountId, approved);
                // A null id still updates the verifier but is not passed on to the saved
                // accounts.
                if (accountId != null) {
                    saved.setApproved(accountId, approved);
                }
            });
        }

        @JavascriptInterface
        public boolean hasApprovedOfflineAccount(String accountId) {
            // An id counts as approved when either the verifier or the saved accounts accept it.
            return verifier.isApproved(accountId) || saved.approvedAccount(accountId) != null;
        }

        @JavascriptInterface
        public void complete(boolean success) {
            main.post(() -> {
                // Completion is honoured only from the current worker while it is still showing
                // the job page.
                if (worker == owner && (CuvarWebContent.ORIGIN + JOB_PAGE).equals(owner.getUrl())) {
                    finish(!success);
                }
            });
        }
    }
}
