/*
 * The page's side of the app under test: starts MainActivity with an intent, calls the bridge as
 * the page's JavaScript would, and collects the scripts the app evaluates in the page.
 */
package com.weltetor.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

final class Page {
    final ActivityController<MainActivity> controller;
    final MainActivity activity;

    Page() {
        this(new Intent(Intent.ACTION_MAIN));
    }

    Page(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
    }

    /** The WebView the activity shows now. */
    WebView web() {
        ViewGroup content = controller.get().findViewById(android.R.id.content);
        return (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    ShadowWebView shadow() {
        return shadowOf(web());
    }

    /** Calls a bridge method by name, as the page does. */
    Object call(String name, Object... args) {
        Object bridge = shadow().getJavascriptInterface("WeltetorAndroid");
        for (Method m : bridge.getClass().getMethods()) {
            if (!m.getName().equals(name) || m.getParameterCount() != args.length) continue;
            try {
                m.setAccessible(true);
                return m.invoke(bridge, args);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no bridge method " + name);
    }

    /** Runs the main looper's ready tasks one at a time; returns each script evaluated meanwhile. */
    List<String> scripts() {
        List<String> out = new ArrayList<>();
        String last = shadow().getLastEvaluatedJavascript();
        while (!shadowOf(Looper.getMainLooper()).isIdle()) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            String now = shadow().getLastEvaluatedJavascript();
            if (now != null && !now.equals(last)) out.add(now);
            last = now;
        }
        return out;
    }

    /** Waits up to five seconds for work on other threads. */
    static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }
}
