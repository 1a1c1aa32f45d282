package hr.syvevio.cuvar.tablet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import hr.syvevio.cuvar.stubs.StartApp;

import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Activity activity;
    private WebView web;

    @Before
    public void launch() throws Exception {
        activity = StartApp.launch();
        web = StartApp.webView(activity);
    }

    @Test
    public void launcherOpensPackagedWorkspace() throws Exception {
        assertEquals(CuvarWebContent.ORIGIN + "/index.html", web.getUrl());
        WebResourceResponse page = StartApp.request(web, web.getUrl(), "GET", true);
        assertEquals("text/html", page.getMimeType());
        assertTrue(new String(page.getData().readAllBytes(), StandardCharsets.UTF_8).contains("<html"));
    }
}
