/*
 * Starts the app as its launcher does, under Robolectric as the host: installs the key store
 * stand-in, starts the stub servers, gives the installed app its signer, creates MainActivity from
 * the launcher intent and prints the page that the WebView loaded, as its client serves it.
 * Run by the README's start command (mvn test -Dtest=StartApp).
 */
package hr.syvevio.cuvar.stubs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    /** Prepares the device as the app finds it: key store, servers and installed signer. */
    public static void prepare() throws Exception {
        AndroidKeyStoreStub.install();
        StubServers.start();
        SignedPackageManager.signWith(RuntimeEnvironment.getApplication(),
                "target/stubs/signer.p12", System.getProperty("javax.net.ssl.trustStorePassword"));
    }

    /** Creates the launcher activity and lets its WebView start loading the page it asked for. */
    public static Activity launch() throws Exception {
        prepare();
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity activity = Robolectric.buildActivity(Class.forName(launcher.getComponent().getClassName())
                .asSubclass(Activity.class), launcher).setup().get();
        WebView web = webView(activity);
        shadowOf(web).getWebViewClient().onPageStarted(web, web.getUrl(), null);
        return activity;
    }

    public static WebView webView(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    /** Asks the WebView's client for a URL as the WebView does for a page or subresource. */
    public static WebResourceResponse request(WebView web, String url, String method, boolean mainFrame) {
        return shadowOf(web).getWebViewClient().shouldInterceptRequest(web, new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return method; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        });
    }

    @Test
    public void start() throws Exception {
        Activity activity = launch();
        WebView web = webView(activity);
        WebResourceResponse page = request(web, web.getUrl(), "GET", true);
        System.out.println("Started " + activity.getTitle() + "; WebView loaded " + web.getUrl()
                + " -> " + page.getStatusCode() + " " + page.getMimeType());
        System.out.println(new String(page.getData().readAllBytes(), StandardCharsets.UTF_8));
    }
}
