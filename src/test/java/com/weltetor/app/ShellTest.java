/*
 * Checks MainActivity as a shell around its WebView: which URL it loads at start and for deep
 * links, and how it routes links while running. It also covers the back button's order of actions,
 * SSL and network failures, and recovery when the renderer dies. Each test builds its own Page and
 * reaches the installed WebViewClient and WebChromeClient through the WebView's shadow to call
 * their callbacks directly.
 */
package com.weltetor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.view.View;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.lang.reflect.Proxy;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 1-4 and 18: open the app, open a link, navigate, safe connection, platform. */
@RunWith(RobolectricTestRunner.class)
public class ShellTest {
    static WebResourceRequest request(String url, boolean mainFrame) {
        // Answers only getUrl and isForMainFrame; any other method returns null, which throws if
        // its return type is primitive.
        return (WebResourceRequest) Proxy.newProxyInstance(ShellTest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (p, m, a) ->
                        m.getName().equals("getUrl") ? Uri.parse(url)
                                : m.getName().equals("isForMainFrame") ? mainFrame : null);
    }

    static Intent link(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    @Test
    public void opensTheStartPageWithTheBridgeAndRestoresItsState() {
        Page page = new Page();
        assertEquals(MainActivity.START, page.shadow().getLastLoadedUrl());
        assertTrue(page.web().getSettings().getJavaScriptEnabled());
        assertTrue(page.web().getSettings().getUserAgentString().endsWith(" WeltetorApp/1.0.26 (android)"));
        assertEquals("android", page.call("platform"));

        // The pushed entry must come back from the saved state when the activity is recreated.
        page.shadow().pushEntryToHistory("https://webapp.example/c/9");
        page.controller.recreate();
        assertEquals("https://webapp.example/c/9", page.web().getUrl());
    }

    @Test
    public void mapsLinksOnTheAppHostsAndSendsOthersToTheStart() {
        String[][] cases = {
                {"weltetor://chat/42?x=1", "https://webapp.example/chat/42?x=1"},
                {"weltetor://buscar?q=rock%20%26%20roll", "https://webapp.example/buscar?q=rock%20%26%20roll"},
                {"https://api.webapp.example/p", "https://api.webapp.example/p"},
                {"https://webapp.example.evil/p", MainActivity.START},
                {"http://webapp.example/p", MainActivity.START}};
        for (String[] c : cases) assertEquals(c[1], new Page(link(c[0])).shadow().getLastLoadedUrl());
    }

    @Test
    public void routesALinkInThePageWhileRunningAndLoadsItWhenThePageCannot() {
        Page page = new Page();
        // While the app is running, a link first goes to the page's router, with the path escaped
        // as a JSON string.
        page.controller.newIntent(link("weltetor://chat/7?m=2"));
        assertEquals("!!(window.__vzOpen&&window.__vzOpen(\"\\/chat\\/7?m=2\"))",
                page.shadow().getLastEvaluatedJavascript());
        // "true" means the page handled the route, so nothing new is loaded; "false" makes the
        // activity load the full URL.
        page.shadow().getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertEquals(MainActivity.START, page.shadow().getLastLoadedUrl());
        page.shadow().getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertEquals("https://webapp.example/chat/7?m=2", page.shadow().getLastLoadedUrl());
    }

    @Test
    public void keepsAppLinksInsideAndOpensOthersOutside() {
        Page page = new Page();
        // Returning false lets the WebView load the URL itself; returning true means the activity
        // sent it out as an ACTION_VIEW intent.
        assertFalse(page.shadow().getWebViewClient().shouldOverrideUrlLoading(page.web(),
                request("https://www.webapp.example/x", true)));
        assertTrue(page.shadow().getWebViewClient().shouldOverrideUrlLoading(page.web(),
                request("https://example.org/doc", true)));
        Intent out = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals("https://example.org/doc", out.getDataString());
    }

    @Test
    public void backLeavesFullscreenThenGoesBackThenMovesToTheBackground() {
        Page page = new Page();
        boolean[] hidden = {false};
        // The hide callback closes the custom view, so the first back press has to leave
        // fullscreen through it.
        page.shadow().getWebChromeClient().onShowCustomView(new View(page.activity),
                () -> { hidden[0] = true; page.shadow().getWebChromeClient().onHideCustomView(); });
        page.activity.onBackPressed();
        assertTrue(hidden[0]);

        page.call("setVideoMode", true, true, true);
        page.scripts();
        // With video mode on, back sends the page a vz-video-mode event with full:false before any
        // history step.
        page.activity.onBackPressed();
        assertTrue(page.shadow().getLastEvaluatedJavascript().contains("'vz-video-mode',{detail:{full:false}}"));

        page.shadow().setCanGoBack(true);
        page.activity.onBackPressed();
        assertEquals(1, page.shadow().getGoBackInvocations());
        assertFalse(shadowOf(page.activity).isTaskMovedToBack());

        page.shadow().setCanGoBack(false);
        page.activity.onBackPressed();
        assertTrue(shadowOf(page.activity).isTaskMovedToBack());
    }

    @Test
    public void cancelsSslErrorsAndBlocksPagesFromUntrustedIssuers() {
        Page page = new Page();
        boolean[] cancelled = {false};
        // proceed throws, so the test fails if the client ever lets a bad certificate through.
        page.shadow().getWebViewClient().onReceivedSslError(page.web(), new SslErrorHandler() {
            @Override public void cancel() { cancelled[0] = true; }
            @Override public void proceed() { throw new AssertionError("proceeded"); }
        }, null);
        assertTrue(cancelled[0]);

        for (String issuer : new String[]{"Let's Encrypt", "Intercepting Proxy"}) {
            SslCertificate cert = new SslCertificate("webapp.example", "O=" + issuer + ",CN=R3", new Date(), new Date());
            WebView signed = new WebView(page.activity) {
                @Override public SslCertificate getCertificate() { return cert; }
            };
            page.shadow().getWebViewClient().onPageFinished(signed, "https://webapp.example/app");
            boolean blocked = shadowOf(signed).getLastLoadDataWithBaseURL() != null;
            // Only issuers starting with "Let" may load; the failure message names the issuer that
            // broke the check.
            assertEquals(issuer, !issuer.startsWith("Let"), blocked);
            if (blocked) assertTrue(shadowOf(signed).getLastLoadDataWithBaseURL().data.contains("Insecure connection"));
        }
    }

    @Test
    public void showsTheOfflinePageOnAMainFrameError() {
        Page page = new Page();
        // An error on a subresource leaves the page alone; only a main-frame error replaces it
        // with the offline page.
        page.shadow().getWebViewClient().onReceivedError(page.web(), request("https://webapp.example/img.png", false), null);
        assertNull(page.shadow().getLastLoadDataWithBaseURL());
        page.shadow().getWebViewClient().onReceivedError(page.web(), request(MainActivity.START, true), null);
        String html = page.shadow().getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("Sin conexión") && html.contains("href='https://webapp.example/app'"));
    }

    @Test
    public void rebuildsTheWebViewAtTheLastUrlWhenTheRendererIsGone() {
        Page page = new Page();
        WebView old = page.web();
        old.loadUrl("https://webapp.example/c/3");
        // Returning true keeps the app alive. The old WebView is destroyed and a new one loads the
        // last URL, with the WeltetorAndroid bridge added again.
        assertTrue(page.shadow().getWebViewClient().onRenderProcessGone(old, new RenderProcessGoneDetail() {
            @Override public boolean didCrash() { return true; }
            @Override public int rendererPriorityAtExit() { return 0; }
        }));
        assertNotSame(old, page.web());
        assertTrue(shadowOf(old).wasDestroyCalled());
        assertEquals("https://webapp.example/c/3", page.shadow().getLastLoadedUrl());
        assertTrue(page.shadow().getJavascriptInterface("WeltetorAndroid") != null);
    }
}
