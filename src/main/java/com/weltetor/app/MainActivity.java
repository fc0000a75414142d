package com.weltetor.app;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.app.PictureInPictureParams;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Insets;
import android.media.projection.MediaProjectionConfig;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;
import android.util.Base64;
import android.util.Log;
import android.util.Rational;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Hosts the web app in a WebView and bridges native features to it: calls, music, screen
 * sharing, narration, notifications, downloads and app updates.
 */
public class MainActivity extends Activity {
    /** What the app opens. */
    static final String START = "https://webapp.example/app";

    /** The only hosts the app keeps inside its own window. */
    static final Set<String> APP_HOSTS = new HashSet<>(Arrays.asList(
            "webapp.example", "www.webapp.example", "api.webapp.example"));

    /** The CAs allowed to sign the app hosts' certificates. */
    static final Set<String> TRUSTED_ISSUERS = new HashSet<>(Arrays.asList(
            "Google Trust Services",
            "Google Trust Services LLC",
            "Let's Encrypt",
            "DigiCert Inc",
            "Sectigo Limited",
            "SSL Corporation",
            "SSL Corp",
            "Cloudflare, Inc."));

    private KeepAliveWebView web;
    private FrameLayout root;

    // Fullscreen video (site fullscreen button, or the watch-video-mode layer).
    private View customView;
    private WebChromeClient.CustomViewCallback customCallback;
    // The site's watch video mode: orientation + hidden bars follow the video fullscreen state.
    private boolean videoMode, videoFull, videoWide = true, barsHidden;

    // File chooser bridge for <input type=file>.
    private ValueCallback<Uri[]> pendingFiles;
    private static final int REQ_MEDIA = 1;
    private static final int REQ_FILES = 2;
    private static final int REQ_NOTIFY = 3;
    private static final int REQ_SCREEN = 4;

    // Screen broadcast tuning, set from the web page before it asks for capture.
    private int screenMaxSide = 1280;
    private int screenFps = 12;
    private int screenBitrate = 2500000;
    /** "h264" = hardware-encoded stream to the page; anything else = JPEG frames. Decided by the web. */
    private String screenMode = "jpeg";
    private WebMessagePort screenPort;
    private final Handler main = new Handler(Looper.getMainLooper());

    /** PiP chosen by the web. Written from the JavaScript bridge thread, read on the UI thread. */
    private volatile boolean pipWanted;
    private boolean inCall, inMusic, inPip, resumed;
    private boolean callCamera;
    /** Call audio routing; started and stopped with the call. */
    private CallAudio callAudio;
    // Narration via TextToSpeech.
    private TextToSpeech tts;
    private boolean ttsReady;
    private String pendingSpeech;
    private final List<PermissionRequest> pendingMedia = new ArrayList<>();
    private boolean wantNotifyPrompt;
    private Gallery gallery;
    private long updateDownload = -1;
    private BroadcastReceiver updateReceiver;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        root = new FrameLayout(this);
        root.setBackgroundColor(Color.parseColor("#13151b"));
        callAudio = new CallAudio(this);

        // WebView debugging stays off.
        WebView.setWebContentsDebuggingEnabled(false);

        setContentView(root);

        // Pad the content so the WebView stays clear of the system bars, the display cutout
        // and the keyboard.
        root.setOnApplyWindowInsetsListener((v, insets) -> {
            int l, t, r, b;
            if (Build.VERSION.SDK_INT >= 30) {
                Insets i = insets.getInsets(
                        WindowInsets.Type.systemBars()
                                | WindowInsets.Type.displayCutout()
                                | WindowInsets.Type.ime());
                l = i.left; t = i.top; r = i.right; b = i.bottom;
            } else {
                l = insets.getSystemWindowInsetLeft();
                t = insets.getSystemWindowInsetTop();
                r = insets.getSystemWindowInsetRight();
                b = insets.getSystemWindowInsetBottom();
            }
            v.setPadding(l, t, r, b);
            return insets;
        });
        if (Build.VERSION.SDK_INT >= 30) getWindow().setDecorFitsSystemWindows(false);

        buildWeb();
        if (saved != null) {
            web.restoreState(saved);
        } else {
            web.loadUrl(urlFor(getIntent()));
        }
    }

    private void buildWeb() {
        web = new KeepAliveWebView(this);
        web.setKeepVisible(inMusic || inCall);
        web.setBackgroundColor(Color.parseColor("#13151b"));
        root.addView(web, new FrameLayout.LayoutParams(-1, -1));
        // Keep the renderer at important priority, also when the app is not visible.
        web.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, false);

        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(true);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        s.setSupportMultipleWindows(false);
        s.setSupportZoom(false);
        s.setBuiltInZoomControls(false);
        s.setDisplayZoomControls(false);
        s.setTextZoom(100);
        // The page scrolls internally, so the overscroll glow never shows.
        web.setOverScrollMode(View.OVER_SCROLL_NEVER);
        s.setJavaScriptCanOpenWindowsAutomatically(true);
        // Identify the app to the server.
        s.setUserAgentString(s.getUserAgentString() + " WeltetorApp/" + BuildInfo.VERSION + " (android)");

        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, true);

        web.addJavascriptInterface(new Bridge(), "WeltetorAndroid");
        web.setWebViewClient(new Client());
        web.setWebChromeClient(new Chrome());
        web.setDownloadListener((url, ua, cd, mime, len) -> download(url, ua, cd, mime));
    }

    // ---------------------------------------------------------------- entry points ----

    private String urlFor(Intent i) {
        Uri d = i == null ? null : i.getData();
        if (d == null) return START;
        // weltetor:// links map onto the app host: weltetor://<host><path> -> https://<app host>/<host><path>.
        if ("weltetor".equals(d.getScheme())) {
            String raw = (d.getHost() == null ? "" : d.getHost()) + (d.getEncodedPath() == null ? "" : d.getEncodedPath());
            return "https://webapp.example/" + raw + (d.getEncodedQuery() != null ? "?" + d.getEncodedQuery() : "");
        }
        if ("https".equals(d.getScheme()) && APP_HOSTS.contains(d.getHost())) return d.toString();
        return START;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent == null || intent.getData() == null) return;
        openInPage(urlFor(intent));
    }

    /** Routes an app URL inside the running page when it can, loads it otherwise. */
    private void openInPage(String url) {
        Uri target = Uri.parse(url);
        String now = web.getUrl();
        Uri cur = now == null ? null : Uri.parse(now);
        if (APP_HOSTS.contains(target.getHost()) && cur != null && APP_HOSTS.contains(cur.getHost())) {
            String route = (target.getEncodedPath() == null ? "/" : target.getEncodedPath())
                    + (target.getEncodedQuery() == null ? "" : "?" + target.getEncodedQuery())
                    + (target.getEncodedFragment() == null ? "" : "#" + target.getEncodedFragment());
            String script = "!!(window.__vzOpen&&window.__vzOpen(" + JSONObject.quote(route) + "))";
            web.evaluateJavascript(script, ok -> {
                if (!"true".equals(ok)) web.loadUrl(url);
            });
            return;
        }
        web.loadUrl(url);
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        web.saveState(out);
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
        // Call, PiP and music keep the web running; everything else lets it pause.
        if (!inCall && !inPip && !inMusic) web.onPause();
        tellAway();
        CookieManager.getInstance().flush();
    }

    // The user is leaving the app: when the web asked for it, continue in picture-in-picture.
    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        if (!pipWanted || isInPictureInPictureMode()) return;
        try {
            enterPictureInPictureMode(new PictureInPictureParams.Builder()
                    .setAspectRatio(new Rational(16, 9)).build());
        } catch (Exception ignored) {}
    }

    @Override
    public void onPictureInPictureModeChanged(boolean on, Configuration newConfig) {
        super.onPictureInPictureModeChanged(on, newConfig);
        inPip = on;
        web.evaluateJavascript(
                "window.dispatchEvent(new CustomEvent('vz-pip',{detail:{on:" + on + "}}))", null);
        if (inPip) web.onResume();
        tellAway();
    }

    /** Tells the webapp whether the app is in the foreground. */
    private void tellAway() {
        if (web == null) return;
        boolean away = !resumed && !inPip;
        web.evaluateJavascript(
                "window.__vzAway=" + away
                        + ";window.dispatchEvent(new CustomEvent('vz-app-away',{detail:{away:" + away + "}}))",
                null);
    }

    @Override
    public void onConfigurationChanged(Configuration conf) {
        super.onConfigurationChanged(conf);
        if (videoMode || customView != null) applyVideoMode();
    }

    /**
     * Applies the watch video mode:
     *  - video fullscreen: orientation follows the video's shape; bars hidden.
     *  - a WebView <video> fullscreen: free rotation; bars hidden.
     *  - watch mode otherwise: free rotation; bars hidden only in landscape.
     */
    private void applyVideoMode() {
        boolean tall = videoFull || customView != null;
        setRequestedOrientation(videoFull
                ? (videoWide ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                             : ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT)
                : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        boolean landscape = getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;
        boolean hide = tall || (videoMode && landscape);
        systemBars(!hide);
    }

    private void systemBars(boolean show) {
        if (barsHidden == !show) return; // already in this state, skip the IPC
        barsHidden = !show;
        if (Build.VERSION.SDK_INT >= 30) {
            WindowInsetsController c = getWindow().getInsetsController();
            if (c == null) return;
            if (show) {
                c.show(WindowInsets.Type.systemBars());
            } else {
                c.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                c.hide(WindowInsets.Type.systemBars());
            }
        } else {
            getWindow().getDecorView().setSystemUiVisibility(show ? 0
                    : View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN
                      | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    }

    /** Leaves fullscreen video. Returns false when there is nothing to leave. */
    private boolean leaveFullVideo() {
        if (customView != null && customCallback != null) {
            customCallback.onCustomViewHidden();
            return true;
        }
        if (!videoFull) return false;
        videoFull = false;
        applyVideoMode(); // back to page mode (still watch mode)
        web.evaluateJavascript(
                "window.dispatchEvent(new CustomEvent('vz-video-mode',{detail:{full:false}}))", null);
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        web.onResume();
        tellAway();
    }

    @Override
    public void onBackPressed() {
        // Back first leaves fullscreen video, then goes back in the page history; at the
        // root, the app moves to the background.
        if (leaveFullVideo()) return;
        if (web.canGoBack()) web.goBack();
        else moveTaskToBack(true);
    }

    @Override
    protected void onDestroy() {
        callAudio.stop();
        stopService(new Intent(this, CallService.class));
        stopService(new Intent(this, MusicService.class));
        if (tts != null) tts.shutdown();
        // An update still downloading loses its install prompt with this screen.
        if (updateReceiver != null) try { unregisterReceiver(updateReceiver); } catch (Exception ignored) {}
        web.destroy();
        super.onDestroy();
    }

    /**
     * Downloads an update APK from an app host and opens the system installer once it is done.
     * Without the install permission, the settings page for it is opened instead.
     */
    private void installUpdateNow(String rawUrl) {
        Uri u = Uri.parse(rawUrl);
        if (!"https".equals(u.getScheme()) || !APP_HOSTS.contains(u.getHost())) return;
        if (!getPackageManager().canRequestPackageInstalls()) {
            try {
                startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + getPackageName())));
            } catch (Exception ignored) {}
            return;
        }
        if (updateDownload != -1) return; // one already in flight
        DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        DownloadManager.Request r = new DownloadManager.Request(u);
        r.setMimeType("application/vnd.android.package-archive");
        r.setTitle("Actualización de Weltetor");
        r.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        r.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,
                "Weltetor-update-" + System.currentTimeMillis() + ".apk");
        BroadcastReceiver done = new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) {
                long id = i.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -2);
                if (id != updateDownload) return;
                updateDownload = -1;
                try { unregisterReceiver(this); } catch (Exception ignored) {}
                Uri apk = dm.getUriForDownloadedFile(id);
                if (apk == null) return;
                Intent install = new Intent(Intent.ACTION_VIEW)
                        .setDataAndType(apk, "application/vnd.android.package-archive")
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                try { startActivity(install); } catch (Exception ignored) {}
            }
        };
        IntentFilter f = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        updateReceiver = done;
        if (Build.VERSION.SDK_INT >= 33) registerReceiver(done, f, RECEIVER_EXPORTED);
        else registerReceiver(done, f);
        updateDownload = dm.enqueue(r);
    }

    // ---------------------------------------------------------------- screen queue ----

    /** Posts one message to the page over the screen port, on the main thread. */
    private void send(final String msg) {
        main.post(() -> {
            if (screenPort == null) return;
            try { screenPort.postMessage(new WebMessage(msg)); } catch (Exception ignored) {}
        });
    }

    // ---------------------------------------------------------------- narrator ----

    private void speechDone(final int id) {
        runOnUiThread(() ->
                web.evaluateJavascript("window.__vzNarratorDone&&window.__vzNarratorDone(" + id + ")", null));
    }

    private void speakNow(final String json) {
        if (tts == null) {
            // First use: start the engine, speak as soon as it is ready.
            pendingSpeech = json;
            tts = new TextToSpeech(this, status -> runOnUiThread(() -> {
                ttsReady = status == TextToSpeech.SUCCESS;
                if (!ttsReady) {
                    // The engine failed: the parked request ends now, and the next one starts a new engine.
                    String failed = pendingSpeech; pendingSpeech = null;
                    main.post(() -> { tts.shutdown(); tts = null; });
                    try { speechDone(new JSONObject(failed).getInt("id")); } catch (Exception ignored) {}
                    return;
                }
                tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                    @Override public void onStart(String id) {}
                    @Override public void onDone(String id) {
                        if (id.endsWith(":last")) speechDone(Integer.parseInt(id.split(":")[0]));
                    }
                    @Override public void onError(String id) {
                        if (id.endsWith(":last")) speechDone(Integer.parseInt(id.split(":")[0]));
                    }
                });
                String p = pendingSpeech; pendingSpeech = null;
                if (p != null) speakNow(p);
            }));
            return;
        }
        if (!ttsReady) { pendingSpeech = json; return; }
        try {
            JSONObject o = new JSONObject(json);
            int id = o.getInt("id");
            JSONArray chunks = o.getJSONArray("chunks");
            Locale lang = Locale.forLanguageTag(o.optString("lang", "en"));
            Locale dev = Locale.getDefault();
            // The device locale when the narration is in its language, the page's otherwise.
            Locale want = dev.getLanguage().equals(lang.getLanguage()) ? dev : lang;
            if (tts.setLanguage(want) < 0) tts.setLanguage(lang);
            // Prefer an installed voice for the language: same country first, then offline, then quality.
            Voice best = null; int bestRank = -1;
            Set<Voice> voices = tts.getVoices();
            if (voices != null) for (Voice v : voices) {
                if (!v.getLocale().getLanguage().equals(want.getLanguage())) continue;
                if (v.getFeatures() != null && v.getFeatures().contains("notInstalled")) continue;
                int rank = v.getQuality() + (v.getLocale().getCountry().equals(want.getCountry()) ? 1000 : 0)
                        + (!v.isNetworkConnectionRequired() ? 500 : 0);
                if (rank > bestRank) { bestRank = rank; best = v; }
            }
            if (best != null) tts.setVoice(best);
            tts.setSpeechRate((float) o.optDouble("rate", 1.0));
            tts.setPitch(1.0f);
            int n = chunks.length();
            if (n == 0) { speechDone(id); return; }
            for (int i = 0; i < n; i++) {
                tts.speak(chunks.getString(i),
                        i == 0 ? TextToSpeech.QUEUE_FLUSH : TextToSpeech.QUEUE_ADD,
                        null, id + ":" + (i == n - 1 ? "last" : String.valueOf(i)));
            }
        } catch (Exception ignored) {}
    }

    // ---------------------------------------------------------------- links ----

    private void openOutside(Uri uri) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException ignored) {}
    }

    // ---------------------------------------------------------------- downloads ----

    private void download(String url, String ua, String cd, String mime) {
        if (!url.startsWith("https://")) return;
        try {
            DownloadManager.Request r = new DownloadManager.Request(Uri.parse(url));
            String name = URLUtil.guessFileName(url, cd, mime);
            r.setMimeType(mime);
            r.addRequestHeader("User-Agent", ua);
            String cookie = CookieManager.getInstance().getCookie(url);
            if (cookie != null) r.addRequestHeader("Cookie", cookie);
            r.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            r.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name);
            ((DownloadManager) getSystemService(DOWNLOAD_SERVICE)).enqueue(r);
        } catch (Exception e) {
            openOutside(Uri.parse(url));
        }
    }

    // ---------------------------------------------------------------- pages ----

    /** Shown when the certificate issuer check fails - the user sees something other than a blank window. */
    private String blockedPage() {
        return "<!doctype html><meta name=viewport content='width=device-width,initial-scale=1'>"
                + "<body style='margin:0;display:grid;place-items:center;min-height:100vh;"
                + "background:#0d0926;color:#fff;font:16px system-ui;text-align:center;padding:24px'>"
                + "<div><h2>Insecure connection</h2>"
                + "<p style='opacity:.75'>Something on this network is intercepting your connection "
                + "to Weltetor, so the app won't open here. Turn off any proxy or VPN that inspects "
                + "traffic and try again.</p></div>";
    }

    /** Reads the offline page from the app's assets (assets/offline.html). */
    private String offlinePage() {
        try (InputStream in = getAssets().open("offline.html")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0;) out.write(buf, 0, n);
            return out.toString("UTF-8");
        } catch (Exception e) {
            return "<p>Offline</p>"; // a missing asset must never throw inside an error handler
        }
    }

    /** True unless the page's certificate was issued by a CA outside the trusted list. */
    private boolean trustedCertificate(WebView view) {
        SslCertificate cert = view.getCertificate();
        return cert == null || cert.getIssuedBy() == null
                || TRUSTED_ISSUERS.contains(cert.getIssuedBy().getOName());
    }

    // ---------------------------------------------------------------- web clients ----

    private class Client extends WebViewClient {
        @Override public void onPageFinished(WebView view, String url) {
            // An app page signed by an unexpected CA (a proxy intercepting the connection) is
            // replaced by the blocked page.
            Uri u = Uri.parse(url);
            if (!"https".equals(u.getScheme()) || !APP_HOSTS.contains(u.getHost())) return;
            if (!trustedCertificate(view)) {
                view.stopLoading();
                view.loadDataWithBaseURL("https://webapp.example/offline", blockedPage(), "text/html", "UTF-8", null);
            }
        }

        @Override public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            handler.cancel(); // certificate errors are never bypassed
        }

        @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
            Uri u = req.getUrl();
            if ("https".equals(u.getScheme()) && APP_HOSTS.contains(u.getHost())) return false;
            openOutside(u);
            return true;
        }

        @Override public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            String keep = view.getUrl();
            root.removeView(view);
            view.destroy();
            if (view != web) return true; // not the current WebView: nothing more to rebuild
            // Drop any fullscreen video state and rebuild the WebView at the last URL.
            if (customView != null) ((FrameLayout) getWindow().getDecorView()).removeView(customView);
            customView = null;
            customCallback = null;
            videoMode = videoFull = false;
            applyVideoMode();
            buildWeb();
            web.loadUrl(keep != null && keep.startsWith("https://") ? keep : START);
            return true;
        }

        @Override public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError error) {
            if (req.isForMainFrame()) view.loadDataWithBaseURL("https://webapp.example/offline", offlinePage(), "text/html", "UTF-8", null);
        }
    }

    private class Chrome extends WebChromeClient {
        @Override public void onPermissionRequest(PermissionRequest req) {
            if (!APP_HOSTS.contains(req.getOrigin().getHost())) { req.deny(); return; }
            // The runtime permissions the requested capture still needs.
            List<String> needed = new ArrayList<>();
            for (String r : req.getResources()) {
                if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(r) && checkSelfPermission(
                        Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
                    needed.add(Manifest.permission.RECORD_AUDIO);
                if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(r) && checkSelfPermission(
                        Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
                    needed.add(Manifest.permission.CAMERA);
            }
            if (needed.isEmpty()) { req.grant(req.getResources()); return; }
            pendingMedia.add(req);
            if (pendingMedia.size() == 1) {
                requestPermissions(needed.toArray(new String[0]), REQ_MEDIA);
            }
        }

        @Override public void onShowCustomView(View view, CustomViewCallback cb) {
            if (customView != null) { cb.onCustomViewHidden(); return; }
            customView = view;
            customCallback = cb;
            view.setBackgroundColor(Color.BLACK);
            ((FrameLayout) getWindow().getDecorView()).addView(view, new FrameLayout.LayoutParams(-1, -1));
            applyVideoMode();
        }

        @Override public void onHideCustomView() {
            if (customView == null) return;
            ((FrameLayout) getWindow().getDecorView()).removeView(customView);
            customView = null;
            customCallback = null;
            applyVideoMode();
        }

        @Override public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> cb, FileChooserParams p) {
            if (pendingFiles != null) pendingFiles.onReceiveValue(null);
            pendingFiles = cb;
            try {
                Intent i = p.createIntent();
                if (p.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE)
                    i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                startActivityForResult(Intent.createChooser(i, null), REQ_FILES);
                return true;
            } catch (ActivityNotFoundException e) {
                pendingFiles = null;
                return false;
            }
        }
    }

    // ---------------------------------------------------------------- results ----

    @Override
    public void onRequestPermissionsResult(int code, String[] perms, int[] results) {
        if (code == Gallery.REQ_GALLERY && gallery != null) { gallery.permissionResult(); return; }
        if (code != REQ_MEDIA || pendingMedia.isEmpty()) return;
        List<PermissionRequest> waiting = new ArrayList<>(pendingMedia);
        pendingMedia.clear();
        for (PermissionRequest req : waiting) {
            List<String> ok = new ArrayList<>();
            for (String r : req.getResources()) {
                String perm = PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(r) ? Manifest.permission.RECORD_AUDIO
                        : PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(r) ? Manifest.permission.CAMERA : null;
                if (perm != null && checkSelfPermission(perm) == PackageManager.PERMISSION_GRANTED) ok.add(r);
            }
            if (ok.isEmpty()) req.deny();
            else req.grant(ok.toArray(new String[0]));
        }
        // The media prompt is done; ask for notifications if that was held back.
        if (wantNotifyPrompt) { wantNotifyPrompt = false; askNotifications(); }
    }

    /** Asks for notification permission on Android 13+, after any pending camera/mic prompt. */
    private void askNotifications() {
        if (Build.VERSION.SDK_INT < 33
                || checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
            return;
        }
        if (!pendingMedia.isEmpty()) { wantNotifyPrompt = true; return; }
        requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQ_NOTIFY);
    }

    @Override
    protected void onActivityResult(int code, int result, Intent data) {
        super.onActivityResult(code, result, data);
        if (code == REQ_SCREEN) {
            Log.i("weltetor-screen", "consent result=" + result + (data != null ? " (data ok)" : " (no data)"));
            if (result == RESULT_OK && data != null) {
                startForegroundService(new Intent(this, ScreenService.class)
                        .putExtra("resultCode", result).putExtra("data", data)
                        .putExtra("maxSide", screenMaxSide).putExtra("fps", screenFps)
                        .putExtra("bitrate", screenBitrate).putExtra("mode", screenMode));
                return;
            }
            web.evaluateJavascript("window.__vzScreenEnded&&window.__vzScreenEnded('denied')", null);
            send("edenied");
            return;
        }
        if (code != REQ_FILES || pendingFiles == null) return;
        Uri[] out = null;
        if (result == RESULT_OK && data != null) {
            ClipData clip = data.getClipData();
            if (clip != null) {
                out = new Uri[clip.getItemCount()];
                for (int i = 0; i < out.length; i++) out[i] = clip.getItemAt(i).getUri();
            } else if (data.getData() != null) {
                out = new Uri[]{ data.getData() };
            }
        }
        pendingFiles.onReceiveValue(out);
        pendingFiles = null;
    }

    /**
     * JavaScript bridge, exposed to the page as "WeltetorAndroid".
     * Methods marked "@JavascriptInterface" are callable from the page.
     */
    private class Bridge {
        /** Whether leaving the app should enter picture-in-picture. */
        @JavascriptInterface
        public void setPip(boolean wanted) {
            pipWanted = wanted;
        }

        /**
         * Starts or stops the call's native side: audio routing and the call foreground service.
         */
        @JavascriptInterface
        public void setInCall(final boolean in, final String title) {
            runOnUiThread(() -> {
                inCall = in;
                web.setKeepVisible(inCall || inMusic);
                Intent intent = new Intent(MainActivity.this, CallService.class)
                        .putExtra("title", title).putExtra("camera", callCamera);
                if (in) callAudio.start(); else callAudio.stop();
                if (in) {
                    askNotifications(); // no-op below 13
                    try { startForegroundService(intent); } catch (Exception ignored) {}
                } else {
                    stopService(intent);
                }
            });
        }

        /** Camera turned on or off during a call: updates the running call service. */
        @JavascriptInterface
        public void setCallCamera(final boolean on) {
            runOnUiThread(() -> {
                if (callCamera == on) return;
                callCamera = on;
                if (!inCall) return;
                try {
                    startForegroundService(new Intent(MainActivity.this, CallService.class)
                            .putExtra("title", "Weltetor").putExtra("camera", on).putExtra("update", true));
                } catch (Exception ignored) {}
            });
        }

        /** The device gallery. Replies arrive as "vz-gallery" events. */
        @JavascriptInterface
        public void gallery(final String id, final String argsJson) {
            runOnUiThread(() -> {
                if (gallery == null) gallery = new Gallery(MainActivity.this, (rid, result, error) ->
                        runOnUiThread(() -> {
                            try {
                                JSONObject ev = new JSONObject().put("id", rid);
                                if (error != null) ev.put("error", error); else ev.put("result", result);
                                web.evaluateJavascript("window.dispatchEvent(new CustomEvent('vz-gallery',"
                                        + "{detail:" + ev + "}))", null);
                            } catch (Exception ignored) {}
                        }));
                try { gallery.handle(id, new JSONObject(argsJson)); }
                catch (Exception e) {
                    web.evaluateJavascript("window.dispatchEvent(new CustomEvent('vz-gallery',"
                            + "{detail:{id:" + JSONObject.quote(id) + ",error:'bad request'}}))", null);
                }
            });
        }

        /**
         * Music playback: a foreground service with a notification runs while the page plays
         * music; a title change while playing only updates it.
         */
        @JavascriptInterface
        public void setMusic(final boolean on, final String title) {
            runOnUiThread(() -> {
                boolean alreadyOn = inMusic;
                inMusic = on;
                web.setKeepVisible(inMusic || inCall);
                Intent i = new Intent(MainActivity.this, MusicService.class).putExtra("title", title);
                if (on) {
                    if (alreadyOn) { MusicService.update(MainActivity.this, title); return; }
                    askNotifications();
                    try { startForegroundService(i); } catch (Exception ignored) {}
                } else {
                    stopService(i);
                    // The player went away while the page was already backgrounded: the deferred
                    // pause lands here, once there is no more audio to protect.
                    if (alreadyOn && !resumed && !inCall && !inPip) web.onPause();
                }
            });
        }

        /**
         * The page's watch video mode: whether it is on, the video's shape and whether the
         * video is fullscreen.
         */
        @JavascriptInterface
        public void setVideoMode(final boolean mode, final boolean wide, final boolean full) {
            main.post(() -> {
                videoMode = mode;
                videoWide = wide;
                videoFull = mode && full; // fullscreen only counts in video mode
                applyVideoMode();
            });
        }

        /** Call speaker toggle, routed through the native audio session. */
        @JavascriptInterface
        public void setSpeaker(final boolean on) {
            runOnUiThread(() -> callAudio.setSpeaker(on));
        }

        /** Downloads an app update from an app host and opens the installer. */
        @JavascriptInterface
        public void installUpdate(final String url) {
            runOnUiThread(() -> installUpdateNow(url));
        }

        /** Lets the page report its platform without using UA sniffing. */
        @JavascriptInterface
        public String platform() {
            return "android";
        }

        /**
         * Shows a notification; on Android 13+ without the permission, asks for it instead.
         */
        @JavascriptInterface
        public void notify(final String json) {
            if (Build.VERSION.SDK_INT >= 33
                    && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                runOnUiThread(MainActivity.this::askNotifications);
                return;
            }
            Notifier.show(MainActivity.this, json);
        }

        /**
         * JPEG screen share: frames and audio are handed to the page through its window
         * callbacks.
         */
        @JavascriptInterface
        public void startScreenShare(final int maxSide, final int fps) {
            Log.i("weltetor-screen", "web \u2192 startScreenShare maxSide=" + maxSide + " fps=" + fps);
            runOnUiThread(() -> {
                screenMaxSide = Math.max(480, Math.min(maxSide, 1920));
                screenFps = Math.max(1, Math.min(fps, 20));
                screenMode = "jpeg";
                screenPort = null;
                ScreenService.sink = new ScreenService.Sink() {
                    @Override public void frame(String b64, int w, int h) {
                        runOnUiThread(() -> web.evaluateJavascript("window.__vzScreenFrame&&window.__vzScreenFrame('"
                                + b64 + "'," + w + "," + h + ")", null));
                    }
                    @Override public void audio(byte[] pcm, int n) {
                        String b64 = Base64.encodeToString(pcm, 0, n, Base64.NO_WRAP);
                        runOnUiThread(() -> web.evaluateJavascript("window.__vzScreenAudio&&window.__vzScreenAudio('"
                                + b64 + "')", null));
                    }
                    @Override public void ended() {
                        runOnUiThread(() -> web.evaluateJavascript(
                                "window.__vzScreenEnded&&window.__vzScreenEnded('stopped')", null));
                    }
                    @Override public void config(byte[] b) {}
                    @Override public void info(String text) {}
                    @Override public void video(byte[] b, boolean key, long pts) {}
                };
                MediaProjectionManager mpm = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
                if (Build.VERSION.SDK_INT >= 35) startActivityForResult(mpm.createScreenCaptureIntent(MediaProjectionConfig.createConfigForUserChoice()), REQ_SCREEN);
                else startActivityForResult(mpm.createScreenCaptureIntent(), REQ_SCREEN);
            });
        }

        /**
         * Screen stream to the page over a MessagePort: H.264 or JPEG frames, each sent as one
         * string message. The settings arrive as one JSON object.
         */
        @JavascriptInterface
        public void startScreenStream(final String cfg) {
            runOnUiThread(() -> {
                try {
                    JSONObject o = new JSONObject(cfg);
                    screenMaxSide = Math.max(480, Math.min(o.optInt("maxSide", 1280), 1920));
                    screenFps = Math.max(1, Math.min(o.optInt("fps", 30), 30));
                    screenBitrate = Math.max(500_000, Math.min(o.optInt("bitrate", 2_500_000), 8_000_000));
                    screenMode = "h264".equals(o.optString("mode")) ? "h264" : "jpeg";
                } catch (Exception ignored) { screenMode = "jpeg"; }
                WebMessagePort[] ch = web.createWebMessageChannel();
                screenPort = ch[0];
                // Messages from the page: keyframe requests and its stop button.
                screenPort.setWebMessageCallback(new WebMessagePort.WebMessageCallback() {
                    @Override public void onMessage(WebMessagePort port, WebMessage msg) {
                        String m = msg.getData();
                        if ("key".equals(m)) ScreenService.keyRequested = true;
                        else if ("stop".equals(m))
                            stopService(new Intent(MainActivity.this, ScreenService.class));
                    }
                });
                web.postWebMessage(new WebMessage("vz-screen-port", new WebMessagePort[]{ch[1]}),
                        Uri.parse("https://webapp.example"));
                ScreenService.sink = new ScreenService.Sink() {
                    @Override public void config(byte[] b) {
                        send("c" + Base64.encodeToString(b, Base64.NO_WRAP));
                    }
                    @Override public void video(byte[] b, boolean key, long pts) {
                        send((key ? "k" : "d") + pts + "|" + Base64.encodeToString(b, Base64.NO_WRAP));
                    }
                    // JPEG fallback: the frame's size, then the frame as base64.
                    @Override public void frame(String b64, int w, int h) {
                        send("j" + w + "|" + h + "|" + b64);
                    }
                    @Override public void audio(byte[] pcm, int n) {
                        send("a" + Base64.encodeToString(pcm, 0, n, Base64.NO_WRAP));
                    }
                    @Override public void info(String text) {
                        send("i" + text);
                    }
                    // Capture ended: tell the page and close the port.
                    @Override public void ended() {
                        send("e");
                        main.post(() -> {
                            if (screenPort != null) screenPort.close();
                            screenPort = null;
                        });
                    }
                };
                MediaProjectionManager mpm = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
                if (Build.VERSION.SDK_INT >= 35) startActivityForResult(mpm.createScreenCaptureIntent(MediaProjectionConfig.createConfigForUserChoice()), REQ_SCREEN);
                else startActivityForResult(mpm.createScreenCaptureIntent(), REQ_SCREEN);
            });
        }

        @JavascriptInterface
        public void stopScreenShare() {
            runOnUiThread(() -> stopService(new Intent(MainActivity.this, ScreenService.class)));
        }

        /** Narration: speaks the message's chunks; a new message replaces what is playing. */
        @JavascriptInterface
        public void speak(final String json) {
            runOnUiThread(() -> speakNow(json));
        }

        @JavascriptInterface
        public void stopSpeech() {
            runOnUiThread(() -> {
                pendingSpeech = null;
                if (tts != null) tts.stop();
            });
        }

        /** Clears the page's notification with this tag. */
        @JavascriptInterface
        public void clearNotification(final String tag) {
            Notifier.clear(MainActivity.this, tag);
        }
    }
}
