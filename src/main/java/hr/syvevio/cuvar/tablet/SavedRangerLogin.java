/*
 * Signs a saved ranger account in to the tablet API off the main thread and reports the outcome to
 * the WebView page as a DOM event. Requests.start checks the request on the main looper, records
 * it as the single pending request, then runs signIn on a shared single-thread executor. signIn
 * posts JSON credentials, accepts only a strictly shaped session Set-Cookie, and for renewals has
 * verifyIdentity confirm the session belongs to the same account. The result is posted back to the
 * main thread, where finish re-checks that the request is still current and the page trusted,
 * stores the cookie and replies; cancel and clear drop the pending request so a late result is
 * ignored.
 */
package hr.syvevio.cuvar.tablet;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class SavedRangerLogin {
    private static final String LOGIN_URL = CuvarWebContent.ORIGIN + "/api/v1/ranger/auth/login";
    private static final String SESSION_URL = CuvarWebContent.ORIGIN + "/api/v1/ranger/session";
    private static final String SESSION_COOKIE = "__Host-cuvar-browser-session=";
    /**
     * Upper bound on the session response body; reading past 16384 bytes ends verification as
     * unavailable.
     */
    private static final int MAX_SESSION_BYTES = 16 * 1024;
    /**
     * One worker thread, shared by every Requests instance, so sign-ins run one at a time in
     * submission order.
     */
    private static final ExecutorService QUEUE = Executors.newSingleThreadExecutor();

    /**
     * Maps 401/403 to invalid, 429 to wait, an IOException to network and any other failure to
     * unavailable; only a 200 with a well-formed session cookie yields online, carrying the raw
     * Set-Cookie header.
     */
    private static Result signIn(
        SavedRangerAccounts.Account account,
        String expectedCookie,
        boolean requireIdentity
    ) {
        byte[] body = null;
        HttpsURLConnection connection = null;
        try {
            body = new JSONObject()
                .put("username", account.username())
                .put("password", account.password())
                .toString()
                .getBytes(StandardCharsets.UTF_8);
            connection = (HttpsURLConnection) new URL(LOGIN_URL).openConnection();
            // Redirects are not followed, so a 3xx response falls through to unavailable instead
            // of resending the credentials elsewhere.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(5_000);
            connection.setReadTimeout(10_000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // The body is fully encoded first because fixed-length streaming needs its exact byte
            // count up front.
            connection.setFixedLengthStreamingMode(body.length);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Origin", CuvarWebContent.ORIGIN);
            // The browser's cookies captured at start are forwarded; the header is omitted when
            // CookieManager had none.
            if (expectedCookie != null) {
                connection.setRequestProperty("Cookie", expectedCookie);
            }
            try (OutputStream stream = connection.getOutputStream()) {
                stream.write(body);
            }
            int status = connection.getResponseCode();
            if (status == 401 || status == 403) return new Result("invalid");
            if (status == 429) return new Result("wait");
            if (status != 200) return new Result("unavailable");
            String setCookie = connection.getHeaderField("Set-Cookie");
            // The whole header must match: the cookie name, exactly 64 lowercase hex characters,
            // then these attributes in this order, so an added Expires or a different order is
            // rejected; if the header repeats, getHeaderField returns only the last value.
            if (
                setCookie == null ||
                !setCookie.matches(SESSION_COOKIE + "[a-f0-9]{64}; Path=/; Secure; HttpOnly; SameSite=Strict")
            ) return new Result("unavailable");
            return requireIdentity
                ? verifyIdentity(account.id(), setCookie)
                : new Result("online", setCookie);
        } catch (IOException error) {
            return new Result("network");
        } catch (Exception error) {
            return new Result("unavailable");
        } finally {
            // The encoded password is wiped once the request is done.
            if (body != null) {
                Arrays.fill(body, (byte) 0);
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Sends the new session cookie to the session endpoint and compares user.accessUserId with the
     * saved account id; a mismatch or missing user gives invalid. Exceptions propagate to signIn's
     * handlers.
     */
    private static Result verifyIdentity(String accountId, String setCookie) throws Exception {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(SESSION_URL).openConnection();
        try {
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(4_000);
            connection.setReadTimeout(6_000);
            connection.setRequestProperty("Accept", "application/json");
            // Only the name=value part is sent, e.g. "__Host-cuvar-browser-session=<hex>" without
            // Path or flags.
            connection.setRequestProperty("Cookie", setCookie.split(";", 2)[0]);
            int status = connection.getResponseCode();
            if (status == 401 || status == 403) return new Result("invalid");
            if (status != 200) return new Result("unavailable");
            try (
                InputStream stream = connection.getInputStream();
                ByteArrayOutputStream response = new ByteArrayOutputStream()
            ) {
                byte[] buffer = new byte[2048];
                int length;
                while ((length = stream.read(buffer)) != -1) {
                    // Checked before writing, so the buffer never exceeds the limit: with 15000
                    // bytes held and a 2048-byte chunk, 17048 > 16384 stops the read.
                    if (response.size() + length > MAX_SESSION_BYTES) return new Result("unavailable");
                    response.write(buffer, 0, length);
                }
                JSONObject value = new JSONObject(new String(response.toByteArray(), StandardCharsets.UTF_8));
                JSONObject user = value.optJSONObject("user");
                return user != null && accountId.equals(user.optString("accessUserId"))
                        ? new Result("online", setCookie)
                        : new Result("invalid");
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Bridges page requests to sign-in; apart from clear, every change to pending happens on the
     * main looper through main.
     */
    static final class Requests {
        private final WebView view;
        /**
         * Checked before starting, when finishing and before each reply; while false, requests are
         * dropped without a reply.
         */
        private final BooleanSupplier trusted;
        private final SavedRangerAccounts saved;
        private final OfflineLoginVerifier verifier;
        private final ConnectivityManager network;
        private final Handler main = new Handler(Looper.getMainLooper());
        /**
         * Volatile because the executor thread reads it and clear may write it from any thread.
         */
        private volatile Pending pending;

        Requests(
            Context context,
            WebView view,
            BooleanSupplier trusted,
            SavedRangerAccounts saved,
            OfflineLoginVerifier verifier
        ) {
            this.view = view;
            this.trusted = trusted;
            this.saved = saved;
            this.verifier = verifier;
            this.network = context.getSystemService(ConnectivityManager.class);
        }

        /**
         * Malformed ids are ignored without a reply. A second request while one is pending gets
         * unavailable at once, and no validated active network gives network.
         */
        void start(String account, String requestId, boolean renewal) {
            if (!SavedRangerAccounts.validId(requestId) || !SavedRangerAccounts.validId(account)) return;
            main.post(() -> {
                if (!trusted.getAsBoolean()) return;
                if (pending != null) {
                    reply(requestId, "unavailable");
                    return;
                }
                NetworkCapabilities capabilities = network.getNetworkCapabilities(network.getActiveNetwork());
                if (
                    capabilities == null ||
                    !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                ) {
                    reply(requestId, "network");
                    return;
                }
                // Snapshot of the browser cookies, sent with the login and compared again in
                // finish for renewals.
                String expectedCookie = CookieManager.getInstance().getCookie(CuvarWebContent.ORIGIN);
                Pending current = new Pending(account, requestId, renewal, expectedCookie);
                pending = current;
                QUEUE.execute(() -> {
                    // If the request was cancelled or replaced before the worker reached it, no
                    // network call is made and no reply is sent.
                    if (pending != current) return;
                    // A renewal needs an approved account, a fresh sign-in a usable one; a null
                    // account answers without any network call.
                    SavedRangerAccounts.Account signInAccount = renewal
                        ? saved.approvedAccount(account)
                        : saved.usableAccount(account);
                    Result result = signInAccount == null
                        ? new Result(renewal ? "not_approved" : "unavailable")
                        : SavedRangerLogin.signIn(signInAccount, current.cookies(), renewal);
                    // Always posted back; finish discards the result if the request is no longer
                    // current.
                    main.post(() -> finish(current, result));
                });
            });
        }

        /**
         * Only the matching request id is cleared, and the cancelled request gets no reply.
         */
        void cancel(String requestId) {
            main.post(() -> {
                if (pending != null && requestId.equals(pending.requestId())) pending = null;
            });
        }

        /**
         * Runs on the caller's thread rather than being posted, so it takes effect at once; an
         * in-flight result is then discarded.
         */
        void clear() {
            pending = null;
        }

        private void finish(Pending current, Result result) {
            // Approval is checked again because it may have been revoked while the network call
            // ran.
            if (pending != current || !trusted.getAsBoolean()) return;
            if (
                current.renewal() &&
                saved.approvedAccount(current.account()) == null
            ) {
                complete(current, "not_approved");
                return;
            }
            // A renewal is dropped if the browser session changed while signing in.
            if (
                current.renewal() &&
                !sessionCookie(current.cookies()).equals(sessionCookie(
                    CookieManager.getInstance().getCookie(CuvarWebContent.ORIGIN)))
            ) {
                complete(current, "session_changed");
                return;
            }
            // Any invalid result, renewal or not, forces a password next time and withdraws
            // offline approval before replying.
            if ("invalid".equals(result.status())) {
                saved.requirePassword(current.account());
                verifier.setApproved(current.account(), false);
            }
            // Only online results carry a cookie, so every other status is replied directly.
            if (result.cookie() == null) {
                complete(current, result.status());
                return;
            }
            CookieManager cookies = CookieManager.getInstance();
            // Storing the cookie is asynchronous; complete re-checks pending, so a cancel during
            // the callback suppresses the reply.
            cookies.setCookie(CuvarWebContent.ORIGIN, result.cookie(), success -> {
                if (success) cookies.flush();
                complete(current, success ? "online" : "unavailable");
            });
        }

        /**
         * The identity check ensures each request replies at most once and only while it is still
         * pending.
         */
        private void complete(Pending current, String status) {
            if (pending != current) return;
            pending = null;
            reply(current.requestId(), status);
        }

        /**
         * Both values are JSON-quoted so they stay inside string literals; the page receives
         * detail as [requestId, status].
         */
        private void reply(String requestId, String status) {
            if (!trusted.getAsBoolean()) return;
            view.evaluateJavascript(
                "window.dispatchEvent(new CustomEvent('cuvar-saved-login',{detail:["
                    + JSONObject.quote(requestId) + "," + JSONObject.quote(status) + "]}))",
                null
            );
        }

        private record Pending(
            String account,
            String requestId,
            boolean renewal,
            String cookies
        ) {}
    }

    /**
     * Returns the trimmed session entry, e.g. "a=1; __Host-cuvar-browser-session=ab" gives
     * "__Host-cuvar-browser-session=ab", or an empty string when cookies are null or lack it.
     */
    private static String sessionCookie(String cookies) {
        if (cookies != null) {
            for (String entry : cookies.split(";")) {
                if (entry.trim().startsWith(SESSION_COOKIE)) return entry.trim();
            }
        }
        return "";
    }

    /**
     * cookie is null except for online results, which finish stores in the browser.
     */
    record Result(String status, String cookie) {
        Result(String status) {
            this(status, null);
        }
    }
}
