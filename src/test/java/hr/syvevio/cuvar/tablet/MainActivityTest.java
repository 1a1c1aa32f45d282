/*
 * Checks that launching the app loads index.html from the app origin, and that intercepting that
 * URL as a main-frame GET returns an HTML asset.
 */
package hr.syvevio.cuvar.tablet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.webkit.WebResourceResponse;

import hr.syvevio.cuvar.stubs.StartApp;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class MainActivityTest extends AppTest {

    @Test
    public void launcherOpensPackagedWorkspace() throws Exception {
        assertEquals(CuvarWebContent.ORIGIN + "/index.html", web.getUrl());
        WebResourceResponse page = StartApp.request(web, web.getUrl(), "GET", true);
        assertEquals("text/html", page.getMimeType());
        assertTrue(new String(page.getData().readAllBytes(), StandardCharsets.UTF_8).contains("<html"));
    }
}
