/*
 * Hosts one WebView workspace and connects its pages to native services: offline and saved-account
 * login, GPS, camera and file picking, PDF saving and sharing, printing, app updates and record
 * sync. LocalClient decides what the WebView may load. Owned pages come from packaged assets,
 * owned API paths go to the network, requests to two map services go to the network, and other
 * requests get a missing response. Native results reach the page as window CustomEvents through
 * evaluateJavascript. Most bridge calls that touch the WebView are posted to the UI thread and
 * check trustedPage again there. The foreground and closed flags, set by the lifecycle callbacks,
 * gate GPS, update checks and page events.
 */
package hr.syvevio.cuvar.tablet;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

import org.json.JSONObject;

public final class MainActivity extends Activity {
	/**
	 * Request codes route results in onActivityResult and onRequestPermissionsResult, so they must
	 * stay distinct from each other and from AppUpdates.INSTALL_PERMISSION_REQUEST, which
	 * onActivityResult hands to AppUpdates.
	 */
	private static final int FILE_REQUEST = 42;
	private static final int GPS_REQUEST = 41;
	private static final int CAMERA_REQUEST = 43;
	private static final int PDF_REQUEST = 44;
	private static final int NATIVE_GPS_REQUEST = 45;
	private static final int GPS_SETTINGS_REQUEST = 47;
	/**
	 * 10 MiB, which is 10,485,760 bytes; decodePdf derives its Base64 length cap from this value.
	 */
	private static final int MAX_PDF_BYTES = 10 * 1024 * 1024;

	private WebView web;
	private FrameLayout content;
	private ConnectivityManager connectivity;
	/**
	 * The page's waiting file-chooser answer; while it is set, onShowFileChooser refuses a second
	 * chooser, and it is cleared once a file, camera or error result answers it.
	 */
	private ValueCallback<Uri[]> fileCallback;
	/**
	 * Content URI handed to the camera app as its output; finishCameraPhoto consumes it, and
	 * releaseEvidencePhoto will not delete that file while it is set.
	 */
	private Uri pendingCameraPhoto;
	private AppUpdates appUpdates;
	private OfflineLoginVerifier offlineLogin;
	private SavedRangerAccounts savedAccounts;
	private SavedRangerLogin.Requests savedLogin;
	/**
	 * Web geolocation prompt waiting for the runtime permission result; at most one is held, and
	 * it is answered and cleared in onRequestPermissionsResult or dropped when the prompt hides.
	 */
	private GeolocationPermissions.Callback gpsCallback;
	private String gpsOrigin;
	private LocationManager gps;
	/**
	 * Decoded PDF bytes held between savePdf and the document picker's result; they are
	 * zero-filled once written, rejected or abandoned.
	 */
	private byte[] pendingPdf;
	/**
	 * Volatile because the JavaScript bridge and request interception read it off the UI thread;
	 * onDestroy sets it, after which trustedPage answers false.
	 */
	private volatile boolean closed;
	/**
	 * Set in onPageStarted from the URL being loaded, so bridge methods can check the page without
	 * calling the WebView off the UI thread.
	 */
	private volatile boolean workspacePage;
	/**
	 * gpsWanted follows the page's trackGps calls and resets on every page start;
	 * gpsSettingsReturned carries a settings-screen return from onActivityResult to onPostResume.
	 */
	private boolean gpsWanted;
	private boolean gpsListening;
	private boolean satelliteStatusListening;
	private boolean gpsSettingsReturned;
	private boolean clearWebHistory;
	/**
	 * Null means no satellite reading yet in this listening period, so the first reading is always
	 * emitted.
	 */
	private Boolean satellitesVisible;
	/**
	 * Elapsed-realtime nanoseconds when the current satellite check began; a live location stamped
	 * at or after it ends the check.
	 */
	private long satelliteCheckStartedAt;
	private boolean foreground;
	private final GnssStatus.Callback satelliteStatus = new GnssStatus.Callback() {
		@Override
		public void onSatelliteStatusChanged(GnssStatus status) {
			// A queued status callback can still arrive after unregistering, so it is ignored
			// unless listening.
			if (!satelliteStatusListening) return;
			boolean visible = status.getSatelliteCount() > 0;
			// Only changes are emitted: null then true emits "true", true then true is skipped,
			// and true then false emits "false".
			if (satellitesVisible != null && satellitesVisible == visible) return;
			satellitesVisible = visible;
			emitGps("satellites", Boolean.toString(visible));
		}
	};
	private final LocationListener nativeGps = new LocationListener() {
		@Override public void onLocationChanged(Location location) {
			// Live updates use the 15 second age limit of uncached readings.
			if (gpsListening) reportSatelliteLocation(location, false);
		}
		@Override public void onProviderDisabled(String provider) {
			if (LocationManager.GPS_PROVIDER.equals(provider)) stopSatelliteStatus();
			// Sends the same "4" error code that startNativeGps emits when the GPS provider is
			// off.
			if (!hasEnabledLocationProvider()) emitGps("error", "4");
		}
		@Override public void onProviderEnabled(String provider) {}
		@Override public void onStatusChanged(String provider, int status, Bundle extras) {}
	};
	/**
	 * Location and GNSS callbacks are delivered on the main looper, so they share UI-thread state
	 * without locking.
	 */
	private final Handler main = new Handler(Looper.getMainLooper());
	private final ConnectivityManager.NetworkCallback connectionChanges = new ConnectivityManager.NetworkCallback() {
		// Network callbacks arrive off the UI thread, and updateNetwork touches the WebView, so
		// each one is posted to the UI thread.
		@Override public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) { runOnUiThread(MainActivity.this::updateNetwork); }
		@Override public void onLost(Network network) { runOnUiThread(MainActivity.this::updateNetwork); }
	};

	@Override public void onCreate(Bundle state) {
		super.onCreate(state);
		// Expired evidence photos and receipt PDFs are removed before the workspace can create new
		// ones.
		EvidencePhotoProvider.removeExpired(this);
		ReceiptPdfProvider.removeExpired(this);
		// Keep the window out of screenshots and the Recents preview.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
		content = new FrameLayout(this);
		// Pad the content by the system window insets.
		content.setOnApplyWindowInsetsListener((view, insets) -> {
			view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
					insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
			return insets;
		});
		setContentView(content);
		connectivity = getSystemService(ConnectivityManager.class);
		gps = getSystemService(LocationManager.class);
		// Balanced by unregisterNetworkCallback in onDestroy.
		connectivity.registerDefaultNetworkCallback(connectionChanges);
		offlineLogin = new OfflineLoginVerifier(this);
		savedAccounts = new SavedRangerAccounts(this);
		// AppUpdates reports its progress back to the page through updateAppStatus.
		appUpdates = new AppUpdates(this, this::updateAppStatus);
		openWorkspace();
	}

	private void openWorkspace() {
		web = new WebView(this);
		// Saved sign-ins are bound to this WebView, and the index page check decides whether they
		// may report to it.
		savedLogin = new SavedRangerLogin.Requests(this, web, () -> trustedPage("/index.html"),
				savedAccounts, offlineLogin);
		// Keep the page and its fields out of Android autofill.
		web.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
		// Index 0 places the WebView beneath any other children of the content frame.
		content.addView(web, 0, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		WebSettings settings = web.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		settings.setGeolocationEnabled(true);
		// File and content URLs are refused; owned pages are served by shouldInterceptRequest from
		// packaged assets instead.
		settings.setAllowFileAccess(false);
		settings.setAllowContentAccess(false);
		settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
		CookieManager.getInstance().setAcceptCookie(true);
		CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);
		web.setWebViewClient(new LocalClient());
		web.setWebChromeClient(new Chrome());
		// Bridge methods are called on a WebView background thread, which is why the ones that use
		// the WebView post their work with runOnUiThread.
		web.addJavascriptInterface(new DocumentBridge(), "CuvarAndroid");
		updateNetwork();
		// The start URL is answered by LocalClient.shouldInterceptRequest, from packaged assets
		// when CuvarWebContent.owned accepts it.
		web.loadUrl(CuvarWebContent.ORIGIN + "/index.html");
	}


	private void updateNetwork() {
		// web is null after onDestroy, while a queued network callback may still run.
		if (web == null) return;
		// Online means a validated network, not merely a connected one.
		boolean online = hasInternet();
		web.setNetworkAvailable(online);
		checkAppUpdateAvailability();
	}


	private void checkAppUpdateAvailability() {
		// The update check needs the foreground index page, and any active network suffices here,
		// validated or not.
		if (!foreground || !trustedPage("/index.html")
				|| connectivity.getActiveNetwork() == null) return;
		appUpdates.checkAvailability(available -> {
			// The page may have navigated while the check ran, so it is checked again before
			// dispatching.
			if (!trustedPage("/index.html")) return;
			web.evaluateJavascript("window.dispatchEvent(new CustomEvent('cuvar-app-update-available',"
					+ "{detail:" + available + "}))", null);
		});
	}

	private boolean hasInternet() {
		NetworkCapabilities capabilities = connectivity.getNetworkCapabilities(connectivity.getActiveNetwork());
		return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
	}

	private void updateAppStatus(String message, boolean checking) {
		if (!trustedPage("/index.html")) return;
		// JSONObject.quote makes the message a JavaScript string literal, so the detail becomes
		// for example ["text",true].
		String quoted = JSONObject.quote(message);
		web.evaluateJavascript("window.dispatchEvent(new CustomEvent('cuvar-app-update',"
				+ "{detail:[" + quoted + "," + checking + "]}))", null);
	}

	@Override protected void onStart() {
		super.onStart();
		foreground = true;
		web.onResume();
		updateNetwork();
		// foreground is set above first, because emitGps drops events while it is false.
		if (gpsWanted) emitGps("resume", "null");
		// Passing false re-registers updates silently: no permission prompt, cached location,
		// satellite check or missing-provider error.
		startNativeGps(false);
		appUpdates.setForeground(true);
	}

	@Override protected void onStop() {
		// Cleared first so GPS and update events raised during teardown are dropped.
		foreground = false;
		appUpdates.setForeground(false);
		stopNativeGps();
		web.onPause();
		// Writes session cookies to storage while the process may be killed in the background.
		CookieManager.getInstance().flush();
		super.onStop();
	}

	@Override protected void onPostResume() {
		super.onPostResume();
		appUpdates.resumeInstallPermissionCheck();
		// The outcome is read after resume so the permission and provider state reflect what the
		// user changed in settings.
		if (!gpsSettingsReturned) return;
		gpsSettingsReturned = false;
		// Reports "true" only when fine location is granted and the GPS provider is on.
		emitGps("settings", Boolean.toString(preciseLocationGranted() && hasEnabledLocationProvider()));
	}

	/**
	 * Requires https, the exact host, the default port and no user info; a URL with ":8443" fails
	 * the port check.
	 */
	private static boolean publicHttps(Uri uri, String host) {
		return "https".equals(uri.getScheme()) && host.equals(uri.getHost())
				&& uri.getPort() == -1 && uri.getUserInfo() == null;
	}

	private static boolean isOfficialCadastre(Uri uri) {
		return publicHttps(uri, "oss.uredjenazemlja.hr") && "/map".equals(uri.getPath());
	}

	/**
	 * Only GET subresource requests may reach the map services; top-level navigations there are
	 * refused.
	 */
	private boolean allowsMapRequest(Uri uri, WebResourceRequest request) {
		if (closed || request.isForMainFrame() || !"GET".equals(request.getMethod())) return false;
		String path = uri.getPath();
		if (path == null) return false;
		// Tile paths have three numeric segments, such as /12/2200/1430.png; /a/1/2.png or a
		// missing extension fails.
		if (publicHttps(uri, "tile.openstreetmap.org")) return path.matches("/[0-9]+/[0-9]+/[0-9]+[.]png");
		return publicHttps(uri, "api.uredjenazemlja.hr")
				&& path.startsWith("/services/inspire/cp_wms/");
	}

	private boolean locationGranted() {
		return preciseLocationGranted() || checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
	}

	private boolean preciseLocationGranted() {
		return checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * detailJson is inserted as raw script, so callers pass literals such as 4, true or a numeric
	 * array; the event name becomes cuvar-gps-error and so on.
	 */
	private void emitGps(String type, String detailJson) {
		if (!foreground || !trustedPage("/index.html")) return;
		web.evaluateJavascript("window.dispatchEvent(new CustomEvent('cuvar-gps-" + type + "', {detail:" + detailJson + "}))", null);
	}

	private void reportSatelliteLocation(Location location, boolean cached) {
		// Only fresh GPS-provider fixes with a valid accuracy are reported.
		if (location == null || !preciseLocationGranted()
				|| !LocationManager.GPS_PROVIDER.equals(location.getProvider())
				|| !location.hasAccuracy() || !Float.isFinite(location.getAccuracy())
				|| location.getAccuracy() < 0) return;
		// Age in milliseconds from elapsed realtime, which wall-clock changes do not affect.
		long age = (SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos()) / 1_000_000L;
		// A cached reading may be up to 24 hours old, a live one up to 15 seconds.
		long limit = cached ? 24L * 60L * 60L * 1000L : 15_000L;
		// A negative age means the reading is stamped after now, so it is dropped.
		if (age < 0 || age > limit) return;
		// A live reading stamped after the satellite check began shows GPS works, so the status
		// listener is released.
		if (!cached && satelliteStatusListening
				&& location.getElapsedRealtimeNanos() >= satelliteCheckStartedAt)
			stopSatelliteStatus();
		// The detail is [latitude, longitude, accuracy, wall-clock ms]; with age 2,000 and a clock
		// of 1,000,000 the time is 998,000.
		emitGps(cached ? "cached" : "position",
				"[" + location.getLatitude() + "," + location.getLongitude()
				+ "," + location.getAccuracy() + "," + (System.currentTimeMillis() - age) + "]");
	}

	/**
	 * request marks a page-initiated start: it may prompt, reports the cached location and the
	 * missing-provider error, and starts the satellite check.
	 */
	private void startNativeGps(boolean request) {
		if (!foreground || !gpsWanted || !trustedPage("/index.html")) return;
		if (!preciseLocationGranted()) {
			if (request)
				requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
						Manifest.permission.ACCESS_COARSE_LOCATION}, NATIVE_GPS_REQUEST);
			return;
		}
		// Error 5 is reported only for page requests, so silent restarts from onStart stay quiet.
		if (!gps.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
			if (request) emitGps("error", "5");
			return;
		}
		// Error 4 is sent for both page requests and silent restarts.
		if (!hasEnabledLocationProvider()) {
			emitGps("error", "4");
			return;
		}
		// Report the last known GPS fix first; live updates follow.
		if (request) {
			try {
				reportSatelliteLocation(gps.getLastKnownLocation(LocationManager.GPS_PROVIDER), true);
			} catch (IllegalArgumentException | SecurityException e) {
				/* Ignore a stale or unavailable provider cache; live GPS follows. */
			}
		}
		// The flag prevents registering the same listener twice.
		if (!gpsListening) {
			gpsListening = listenForLocation(LocationManager.GPS_PROVIDER);
		}
		if (!gpsListening) { emitGps("error", "2"); return; }
		if (request) startSatelliteStatus();
	}

	/**
	 * Only the GPS provider counts; network location is not considered.
	 */
	private boolean hasEnabledLocationProvider() {
		return gps.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	private boolean listenForLocation(String provider) {
		try {
			// Updates every second, without a minimum distance.
			gps.requestLocationUpdates(provider, 1000L, 0f, nativeGps, main.getLooper());
			return true;
		} catch (IllegalArgumentException | SecurityException ignored) {
			return false;
		}
	}

	/**
	 * The satellite listener is released even when location updates were never registered.
	 */
	private void stopNativeGps() {
		stopSatelliteStatus();
		if (!gpsListening) return;
		gpsListening = false;
		gps.removeUpdates(nativeGps);
	}

	private void startSatelliteStatus() {
		// Renewed on every request, so only readings after this call end the check.
		satelliteCheckStartedAt = SystemClock.elapsedRealtimeNanos();
		if (satelliteStatusListening) {
			// Already listening: the last known visibility is sent again so this request still
			// gets an answer.
			if (satellitesVisible != null) emitGps("satellites", satellitesVisible.toString());
			return;
		}
		try {
			satelliteStatusListening = gps.registerGnssStatusCallback(satelliteStatus, main);
		} catch (IllegalArgumentException | SecurityException ignored) {
			satelliteStatusListening = false;
		}
	}

	private void stopSatelliteStatus() {
		// Cleared so the next listening period emits its first reading.
		satellitesVisible = null;
		if (!satelliteStatusListening) return;
		satelliteStatusListening = false;
		gps.unregisterGnssStatusCallback(satelliteStatus);
	}

	@Override public void onRequestPermissionsResult(int request, String[] permissions, int[] result) {
		super.onRequestPermissionsResult(request, permissions, result);
		if (request == NATIVE_GPS_REQUEST) {
			// Retried as a page request so the cached location and satellite check follow;
			// coarse-only permission reports error 1.
			if (preciseLocationGranted()) startNativeGps(true);
			else emitGps("error", "1");
			return;
		}
		if (request != GPS_REQUEST || gpsCallback == null) return;
		// The web prompt accepts coarse or fine permission; retain false keeps WebView from
		// remembering the answer.
		gpsCallback.invoke(gpsOrigin, locationGranted(), false);
		gpsCallback = null;
		gpsOrigin = null;
	}

	@Override protected void onActivityResult(int request, int result, Intent data) {
		super.onActivityResult(request, result, data);
		if (request == GPS_SETTINGS_REQUEST) {
			// The result is reported in onPostResume, after the activity is visible again.
			gpsSettingsReturned = true;
			return;
		}
		// Return from the install-permission screen opened by AppUpdates.
		if (request == AppUpdates.INSTALL_PERMISSION_REQUEST) {
			appUpdates.onInstallPermissionReturn();
			return;
		}
		if (request == PDF_REQUEST) { receivePdfDestination(result, data); return; }
		if (request == CAMERA_REQUEST) { finishCameraPhoto(result); return; }
		if (request != FILE_REQUEST || fileCallback == null) return;
		ValueCallback<Uri[]> callback = fileCallback;
		fileCallback = null;
		// parseResult returns null for a cancelled chooser.
		Uri[] files = WebChromeClient.FileChooserParams.parseResult(result, data);
		// Only content URIs are passed back to the page.
		if (files != null) for (Uri file : files) if (!"content".equals(file.getScheme())) {
			files = null;
			break;
		}
		callback.onReceiveValue(files);
	}

	/**
	 * Used for camera results and for error and destroy paths; it answers and clears the file
	 * callback itself.
	 */
	private void finishCameraPhoto(int result) {
		Uri pending = pendingCameraPhoto;
		pendingCameraPhoto = null;
		ValueCallback<Uri[]> callback = fileCallback;
		fileCallback = null;
		if (pending == null) {
			if (callback != null) callback.onReceiveValue(null);
			return;
		}
		// Removes the grants that were given to the camera app.
		revokeUriPermission(pending, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		// outputFile may return null, so each use below checks for it.
		File output = EvidencePhotoProvider.outputFile(this, pending.getLastPathSegment());
		// Kept only for an OK result with a non-empty file, a waiting callback and the index page
		// still loaded.
		boolean saved = result == Activity.RESULT_OK && output != null && output.length() > 0
				&& callback != null && trustedPage("/index.html");
		// Delete the photo file of a cancelled or failed capture.
		if (!saved && output != null) output.delete();
		if (callback != null) callback.onReceiveValue(saved ? new Uri[]{pending} : null);
		// A user cancel is silent; the toast appears only when the camera reported success but the
		// photo was discarded.
		if (result == Activity.RESULT_OK && !saved)
			Toast.makeText(this, "Fotografija nije spremljena. Pokušaj ponovno.", Toast.LENGTH_SHORT).show();
	}

	/**
	 * Reads web.getUrl, so it must run on the UI thread.
	 */
	private boolean trustedPage(String path) {
		if (closed || web == null || web.getUrl() == null) return false;
		Uri url = Uri.parse(web.getUrl());
		return CuvarWebContent.owned(url) && path.equals(url.getPath());
	}

	private static byte[] decodePdf(String base64) {
		// Reject a payload longer than the Base64 form of the largest allowed PDF
		// before decoding it. The padded maximum is about 13.3 MiB.
		int maxBase64 = ((MAX_PDF_BYTES + 2) / 3) * 4;
		if (base64 == null || base64.length() > maxBase64) return null;
		byte[] bytes;
		try {
			bytes = Base64.decode(base64, Base64.NO_WRAP);
		} catch (IllegalArgumentException e) {
			return null;
		}
		// Requires the five-byte header %PDF- and zero-fills rejected bytes before returning.
		if (bytes.length > MAX_PDF_BYTES || bytes.length < 5 || bytes[0] != '%' || bytes[1] != 'P'
				|| bytes[2] != 'D' || bytes[3] != 'F' || bytes[4] != '-') {
			Arrays.fill(bytes, (byte) 0);
			return null;
		}
		return bytes;
	}

	private void shareReceipt(Uri uri) {
		if (!trustedPage("/pdf-preview.html")) {
			// The page may have changed while the PDF was being prepared.
			ReceiptPdfProvider.discard(this, uri);
			return;
		}
		// The read grant plus ClipData lets the grant pass through the chooser to the chosen app.
		Intent share = new Intent(Intent.ACTION_SEND)
				.setType("application/pdf")
				.putExtra(Intent.EXTRA_STREAM, uri)
				.putExtra(Intent.EXTRA_SUBJECT, "Potvrda o naplaćenoj novčanoj kazni")
				.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		share.setClipData(ClipData.newRawUri("Potvrda o naplaćenoj novčanoj kazni", uri));
		try {
			startActivity(Intent.createChooser(share, "Pošalji potvrdu e-poštom"));
		} catch (ActivityNotFoundException e) {
			ReceiptPdfProvider.discard(this, uri);
			showReceiptShareError();
		}
	}

	private void showReceiptShareError() {
		Toast.makeText(this,
				"PDF se ne može podijeliti. Spremi ga na uređaj pa ga priloži u e-pošti.",
				Toast.LENGTH_LONG).show();
	}

	private final class LocalClient extends WebViewClient {
		@Override public void onPageStarted(WebView view, String url, Bitmap icon) {
			// Any navigation drops a waiting saved-account sign-in.
			savedLogin.clear();
			Uri uri = Uri.parse(url);
			// Set from the URL being loaded, before the page has finished.
			workspacePage = CuvarWebContent.owned(uri)
					&& "/index.html".equals(uri.getPath());
			// Stop GPS until the new page asks for it again.
			gpsWanted = false; stopNativeGps();
		}
		@Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			Uri uri = request.getUrl();
			// Owned non-API URLs load in place; any other navigation is blocked by returning true.
			if (CuvarWebContent.owned(uri) && !CuvarWebContent.apiPath(uri.getPath())) return false;
			// Only the official cadastre map opens externally, on a user gesture.
			if (foreground && request.isForMainFrame() && request.hasGesture()
					&& isOfficialCadastre(uri)) {
				try {
					startActivity(new Intent(Intent.ACTION_VIEW, uri));
				} catch (ActivityNotFoundException ignored) { /* No browser installed. */ }
			}
			return true;
		}

		@Override public void onPageFinished(WebView view, String url) {
			// The flag repeats the history clear once the index page has finished loading, then is
			// dropped.
			if (clearWebHistory && trustedPage("/index.html")) {
				clearWebHistory = false;
				view.clearHistory();
			}
			CookieManager.getInstance().flush();
		}

		/**
		 * Runs on a background thread, where closed is read through its volatile field.
		 */
		@Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
			Uri uri = request.getUrl();
			String path = uri.getPath();
			if (!CuvarWebContent.owned(uri)) {
				// Null lets the WebView fetch the map request normally; missing() answers any
				// other foreign request.
				return allowsMapRequest(uri, request) ? null : CuvarWebContent.missing();
			}
			if (CuvarWebContent.apiPath(path)) {
				// Owned API paths reach the network only as subresources and only before close.
				return closed || request.isForMainFrame() ? CuvarWebContent.missing() : null;
			}
			return CuvarWebContent.packagedAsset(getAssets(), request);
		}
	}

	/**
	 * Value-returning methods answer straight from workspacePage and closed; methods that use the
	 * WebView post to the UI thread first.
	 */
	public final class DocumentBridge {
		@JavascriptInterface public boolean hasOfflineAccount() {
			return workspacePage && !closed && offlineLogin.hasAccount();
		}
		@JavascriptInterface public boolean registerOfflinePassword(String username, String password, String accountId) {
			return workspacePage && !closed
					&& offlineLogin.register(username, password, accountId);
		}
		@JavascriptInterface public String verifyOfflinePassword(String username, String password) {
			if (!workspacePage || closed) return "unavailable";
			// Saved accounts are checked first; unknown ones fall back to the
			// offline login store.
			String saved = savedAccounts.verifyOffline(username, password);
			// "unknown" means the saved store has no such user, so the offline store decides.
			if (!"unknown".equals(saved)) return saved;
			return offlineLogin.verify(username, password);
		}
		@JavascriptInterface public void setOfflineAccountApproved(String accountId, boolean approved) {
			if (!workspacePage || closed) return;
			offlineLogin.setApproved(accountId, approved);
			if (accountId != null) savedAccounts.setApproved(accountId, approved);
		}
		@JavascriptInterface public void scheduleRecordSync() {
			runOnUiThread(() -> {
				// The sync job is scheduled only if the index page is still loaded on the UI
				// thread.
				if (trustedPage("/index.html")) RecordSyncJob.schedule(MainActivity.this);
			});
		}
		@JavascriptInterface public void cancelRecordSync() {
			runOnUiThread(() -> {
				if (trustedPage("/index.html")) RecordSyncJob.cancel(MainActivity.this);
			});
		}
		@JavascriptInterface public void clearHistoryOnLoginPage() {
			runOnUiThread(() -> {
				if (!trustedPage("/index.html")) return;
				// Marks a second clear for when the index page finishes loading.
				clearWebHistory = true;
				web.clearHistory();
			});
		}
		@JavascriptInterface public boolean rememberAccount(String accountId, String username,
				String password, String name) {
			return workspacePage && !closed && savedAccounts.remember(accountId, username,
					password, name);
		}
		@JavascriptInterface public String listSavedAccounts() {
			// An empty JSON array is returned when the workspace page is not loaded.
			return workspacePage && !closed ? savedAccounts.list() : "[]";
		}
		@JavascriptInterface public boolean forgetSavedAccount(String accountId) {
			return workspacePage && !closed && savedAccounts.forget(accountId);
		}
		@JavascriptInterface public boolean hasApprovedSavedAccount(String accountId) {
			return workspacePage && !closed && savedAccounts.approvedAccount(accountId) != null;
		}
		@JavascriptInterface public boolean hasApprovedOfflineAccount(String accountId) {
			return workspacePage && !closed
					&& (savedAccounts.approvedAccount(accountId) != null || offlineLogin.isApproved(accountId));
		}
		@JavascriptInterface public void signInSavedAccount(String accountId, String requestId) {
			runOnUiThread(() -> {
				if (foreground && trustedPage("/index.html")) savedLogin.start(accountId, requestId, false);
			});
		}
		@JavascriptInterface public void renewApprovedRangerSession(String accountId, String requestId) {
			savedLogin.start(accountId, requestId, true);
		}
		@JavascriptInterface public void cancelSavedLogin(String requestId) {
			savedLogin.cancel(requestId);
		}
		@JavascriptInterface public String getAppVersion() {
			return workspacePage && !closed ? appUpdates.versionName() : "";
		}
		@JavascriptInterface public void checkAppUpdate() {
			runOnUiThread(MainActivity.this::checkAppUpdateAvailability);
		}
		@JavascriptInterface public void updateApp() {
			runOnUiThread(() -> {
				if (!foreground || !trustedPage("/index.html")) return;
				// Any active network suffices; without one the page gets a status message with
				// checking false.
				if (connectivity.getActiveNetwork() != null) appUpdates.start();
				else updateAppStatus("Poveži se s internetom za ažuriranje. Zapisivanje i dalje radi bez mreže.", false);
			});
		}
		@JavascriptInterface public void releaseEvidencePhoto(String fileName) {
			if (!workspacePage || closed) return;
			runOnUiThread(() -> {
				if (!trustedPage("/index.html")) return;
				// A file that is still the target of an open camera capture is kept.
				if (pendingCameraPhoto != null
						&& pendingCameraPhoto.getLastPathSegment().equals(fileName)) return;
				File photo = EvidencePhotoProvider.outputFile(MainActivity.this, fileName);
				if (photo != null) photo.delete();
			});
		}
		@JavascriptInterface public boolean isVirtualDevice() {
			// ranchu and goldfish are the Android emulator board names.
			return "ranchu".equals(Build.HARDWARE) || "goldfish".equals(Build.HARDWARE);
		}
		@JavascriptInterface public void trackGps(boolean enabled, boolean request) {
			runOnUiThread(() -> {
				if (!trustedPage("/index.html")) return;
				gpsWanted = enabled;
				// Enabling with request true may prompt; disabling releases both listeners.
				if (enabled) startNativeGps(request);
				else stopNativeGps();
			});
		}
		@JavascriptInterface public void openGpsSettings(boolean appPermissions) {
			runOnUiThread(() -> {
				if (!foreground || !trustedPage("/index.html")) return;
				// appPermissions chooses the app's permission page over the system location
				// settings.
				Intent target = appPermissions
						? new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
								Uri.fromParts("package", getPackageName(), null))
						: new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				try { startActivityForResult(target, GPS_SETTINGS_REQUEST); }
				catch (ActivityNotFoundException e) { emitGps("settings", "false"); }
			});
		}
		@JavascriptInterface public void savePdf(String base64) {
			runOnUiThread(() -> {
				// A non-null pendingPdf means a picker is already open, so a second save is
				// ignored.
				if (!trustedPage("/pdf-preview.html") || pendingPdf != null) return;
				byte[] bytes = decodePdf(base64);
				if (bytes == null) return;
				pendingPdf = bytes;
				Intent create = new Intent(Intent.ACTION_CREATE_DOCUMENT)
						.addCategory(Intent.CATEGORY_OPENABLE)
						.setType("application/pdf")
						.putExtra(Intent.EXTRA_TITLE, "Cuvar.pdf");
				try { startActivityForResult(create, PDF_REQUEST); }
				catch (ActivityNotFoundException e) {
					// No document picker exists, so the held bytes are wiped and released.
					Arrays.fill(pendingPdf, (byte) 0);
					pendingPdf = null;
				}
			});
		}
		@JavascriptInterface public void shareReceiptPdf(String base64) {
			runOnUiThread(() -> {
				if (!trustedPage("/pdf-preview.html")) return;
				// Decoding and writing run off the UI thread; shareReceipt then checks the page
				// again.
				new Thread(() -> {
					byte[] bytes = decodePdf(base64);
					if (bytes == null) return;
					try {
						Uri uri = ReceiptPdfProvider.create(MainActivity.this, bytes);
						runOnUiThread(() -> shareReceipt(uri));
					} catch (IOException e) {
						runOnUiThread(MainActivity.this::showReceiptShareError);
					} finally {
						// The decoded bytes are wiped whether or not the file was created.
						Arrays.fill(bytes, (byte) 0);
					}
				}, "cuvar-receipt-share").start();
			});
		}
		@JavascriptInterface public void printPaymentSlip() {
			runOnUiThread(() -> {
				if (!trustedPage("/index.html")) return;
				// Print only when the page holds the payment slip copy, and remove
				// that copy once printing ends.
				web.evaluateJavascript("Boolean(document.getElementById('receiptPaymentPrint'))",
						result -> {
					if (!trustedPage("/index.html") || !"true".equals(result)) return;
					// The wrapper forwards every print callback to the WebView adapter and removes
					// the print copy when printing finishes.
					PrintDocumentAdapter delegate =
							web.createPrintDocumentAdapter("Čuvar – uplatnica");
					try {
						getSystemService(PrintManager.class).print("Čuvar – uplatnica",
								new PrintDocumentAdapter() {
							@Override public void onStart() { delegate.onStart(); }
							@Override public void onLayout(PrintAttributes oldAttributes,
									PrintAttributes newAttributes, CancellationSignal cancellation,
									LayoutResultCallback callback, Bundle metadata) {
								delegate.onLayout(oldAttributes, newAttributes, cancellation,
										callback, metadata);
							}
							@Override public void onWrite(PageRange[] pages,
									ParcelFileDescriptor destination,
									CancellationSignal cancellation, WriteResultCallback callback) {
								delegate.onWrite(pages, destination, cancellation, callback);
							}
							@Override public void onFinish() {
								try { delegate.onFinish(); }
								finally { removePaymentPrintCopy(); }
							}
						}, null);
					} catch (IllegalStateException ignored) {
						// Printing was refused; still remove the print copy.
						removePaymentPrintCopy();
						Toast.makeText(MainActivity.this,
								"Ispis trenutačno nije dostupan.",
								Toast.LENGTH_SHORT).show();
					}
				});
			});
		}
		@JavascriptInterface public void printDocument() {
			runOnUiThread(() -> {
				if (!trustedPage("/document.html")) return;
				// The record page is printed as shown, with no extra copy to remove.
				getSystemService(PrintManager.class)
						.print("Čuvar – zapis", web.createPrintDocumentAdapter("Čuvar – zapis"),
								null);
			});
		}
	}

	private final class Chrome extends WebChromeClient {
		@Override public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
			// Foreign origins, and a second prompt while one waits, are refused without
			// remembering.
			if (!CuvarWebContent.owned(Uri.parse(origin)) || gpsCallback != null) { callback.invoke(origin, false, false); return; }
			if (locationGranted()) { callback.invoke(origin, true, false); return; }
			gpsCallback = callback;
			gpsOrigin = origin;
			requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, GPS_REQUEST);
		}
		@Override public void onGeolocationPermissionsHidePrompt() {
			// Forget the cancelled request so a later one is not rejected.
			gpsCallback = null;
			gpsOrigin = null;
		}
		@Override public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
			// Returning true with a null answer cancels the chooser, so the page is never left
			// waiting.
			if (fileCallback != null || !trustedPage("/index.html")) { callback.onReceiveValue(null); return true; }
			fileCallback = callback;
			try {
				// Capture with image/jpeg accepted opens the camera; any other request opens the
				// system picker built from params.
				if (params.isCaptureEnabled()
						&& Arrays.asList(params.getAcceptTypes()).contains("image/jpeg")) {
					pendingCameraPhoto = EvidencePhotoProvider.createOutput(MainActivity.this);
					Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
							.putExtra(MediaStore.EXTRA_OUTPUT, pendingCameraPhoto)
							.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
									| Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
					camera.setClipData(ClipData.newRawUri("Fotografija", pendingCameraPhoto));
					startActivityForResult(camera, CAMERA_REQUEST);
					return true;
				}
				startActivityForResult(params.createIntent(), FILE_REQUEST);
			} catch (ActivityNotFoundException | IOException | SecurityException ignored) {
				boolean cameraRequested = params.isCaptureEnabled();
				// finishCameraPhoto deletes the empty output and answers the callback with null.
				if (pendingCameraPhoto != null) finishCameraPhoto(Activity.RESULT_CANCELED);
				else callback.onReceiveValue(null);
				fileCallback = null;
				if (cameraRequested) Toast.makeText(MainActivity.this,
						"Kameru nije moguće otvoriti. Možeš odabrati fotografiju iz galerije.",
						Toast.LENGTH_LONG).show();
			}
			return true;
		}
	}

	private void removePaymentPrintCopy() {
		if (!trustedPage("/index.html")) return;
		web.evaluateJavascript("document.getElementById('receiptPaymentPrint')?.remove()", null);
	}

	private void receivePdfDestination(int result, Intent data) {
		byte[] bytes = pendingPdf;
		pendingPdf = null;
		if (bytes == null) return;
		// A missing or non-content destination, or a changed page, discards the bytes.
		Uri destination = data == null ? null : data.getData();
		if (result != RESULT_OK || destination == null
				|| !"content".equals(destination.getScheme())
				|| !trustedPage("/pdf-preview.html")) {
			Arrays.fill(bytes, (byte) 0);
			return;
		}
		new Thread(() -> {
			String message;
			// Mode "w" writes into the chosen document on a background thread.
			try (OutputStream output = getContentResolver().openOutputStream(destination, "w")) {
				if (output == null) throw new IOException("Missing PDF destination");
				output.write(bytes);
				message = "PDF je spremljen.";
			} catch (IOException | SecurityException ignored) {
				message = "PDF nije spremljen. Provjeri odredište pa pokušaj ponovno.";
			} finally {
				Arrays.fill(bytes, (byte) 0);
			}
			String finalMessage = message;
			// The toast is shown on the UI thread.
			runOnUiThread(() -> Toast.makeText(MainActivity.this,
					finalMessage, Toast.LENGTH_SHORT).show());
		}, "cuvar-pdf-export").start();
	}

	@Override public void onBackPressed() {
		// Back moves through WebView history before leaving the activity.
		if (web != null && web.canGoBack()) web.goBack();
		else super.onBackPressed();
	}

	@Override protected void onDestroy() {
		// Drop any pending saved-account sign-in.
		savedLogin.clear();
		// Any open chooser is answered so the page is not left waiting.
		if (pendingCameraPhoto != null) finishCameraPhoto(Activity.RESULT_CANCELED);
		else if (fileCallback != null) fileCallback.onReceiveValue(null);
		connectivity.unregisterNetworkCallback(connectionChanges);
		if (pendingPdf != null) Arrays.fill(pendingPdf, (byte) 0);
		stopNativeGps();
		// Set before the WebView is destroyed, so late bridge calls and request interceptions
		// refuse.
		closed = true;
		if (web != null) {
			content.removeView(web);
			web.destroy();
			web = null;
		}
		super.onDestroy();
	}
}
