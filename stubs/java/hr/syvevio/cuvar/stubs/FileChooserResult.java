/*
 * Stand-in for the WebView engine's file-chooser result parser: Robolectric has no WebView engine,
 * so WebChromeClient.FileChooserParams.parseResult throws. This shadow reads the picker's result
 * itself: null unless it is RESULT_OK with data, else the data's URI or the URIs of its ClipData
 * items. Registered with shadows= in robolectric.properties.
 */
package hr.syvevio.cuvar.stubs;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WebChromeClient.FileChooserParams.class)
public class FileChooserResult {
    @Implementation
    protected static Uri[] parseResult(int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null) return null;
        if (data.getData() != null) return new Uri[] {data.getData()};
        ClipData clip = data.getClipData();
        if (clip == null || clip.getItemCount() == 0) return null;
        Uri[] uris = new Uri[clip.getItemCount()];
        for (int i = 0; i < uris.length; i++) uris[i] = clip.getItemAt(i).getUri();
        return uris;
    }
}
