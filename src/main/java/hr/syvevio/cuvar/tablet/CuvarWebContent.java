/*
 * Decides which WebView URLs belong to the app's fixed https origin and answers GET requests there
 * from files packaged under the cuvar assets folder. owned and apiPath classify URLs,
 * packagedAsset maps a path to an asset and a MIME type, and missing is the shared empty 404 for
 * anything declined.
 */
package hr.syvevio.cuvar.tablet;

import android.content.res.AssetManager;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Collections;

final class CuvarWebContent {

    static final String ORIGIN = "https://tablet.example";
    private static final String HOST = "tablet.example";

    /**
     * Requires exactly https, the fixed host, no explicit port and no user info; e.g. the same
     * host with :443 written out is not owned, because getPort then returns 443.
     */
    static boolean owned(Uri uri) {
        return "https".equals(uri.getScheme())
                && HOST.equals(uri.getHost())
                && uri.getPort() == -1
                && uri.getUserInfo() == null;
    }

    static boolean apiPath(String path) {
        return path != null && path.startsWith("/api/v1/ranger/");
    }

    static WebResourceResponse packagedAsset(
            AssetManager assets, WebResourceRequest request) {
        // Rejects traversal, backslashes, characters outside letters, digits and ._/-, non-GET
        // methods and /api/ paths before touching assets.
        String path = request.getUrl().getPath();
        if (path == null || path.contains("..") || path.contains("\\")
                || !path.matches("/[A-Za-z0-9._/-]*")
                || !"GET".equals(request.getMethod()) || path.startsWith("/api/")) {
            return missing();
        }
        if ("/".equals(path)) path = "/index.html";
        // The extension is everything after the last dot; e.g. /js/app.min.js gives js →
        // text/javascript and asset cuvar/js/app.min.js. A path with no dot is not served.
        int extensionStart = path.lastIndexOf('.');
        if (extensionStart < 0) return missing();
        String mime = mimeType(path.substring(extensionStart + 1));
        if (mime == null) return missing();
        // UTF-8 is declared only for text types and JSON-based types such as
        // application/manifest+json.
        String encoding = mime.startsWith("text/") || mime.endsWith("json") ? "UTF-8" : null;
        try {
            return new WebResourceResponse(
                    mime, encoding, assets.open("cuvar" + path));
        } catch (IOException missingAsset) {
            return missing();
        }
    }

    private static String mimeType(String extension) {
        switch (extension) {
            case "html": return "text/html";
            case "css": return "text/css";
            case "js":
            case "mjs": return "text/javascript";
            case "json": return "application/json";
            case "png": return "image/png";
            case "jpg":
            case "jpeg": return "image/jpeg";
            case "svg": return "image/svg+xml";
            case "ico": return "image/x-icon";
            case "webmanifest": return "application/manifest+json";
            case "woff2": return "font/woff2";
            case "webp": return "image/webp";
            case "pdf": return "application/pdf";
            default: return null;
        }
    }

    /**
     * The empty 404 is marked no-store so a declined request is not cached.
     */
    static WebResourceResponse missing() {
        return new WebResourceResponse(
                "text/plain", "UTF-8", 404, "Not Found",
                Collections.singletonMap("Cache-Control", "no-store"),
                new ByteArrayInputStream(new byte[0]));
    }
}
