/*
 * The app's start under Robolectric, which plays Android here: resolves the launcher activity from
 * the manifest as the launcher does (or takes a VIEW intent for -Dlink=URL), runs MainActivity to
 * resumed, and prints what the WebView loaded and the bridge the page sees.
 */
package com.weltetor.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.weltetor.stubs.MediaStoreProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void start() {
        android.content.Context app = RuntimeEnvironment.getApplication();
        String link = System.getProperty("link");
        Intent intent;
        if (link == null || link.isEmpty()) {
            Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(app.getPackageName());
            ResolveInfo ri = app.getPackageManager().queryIntentActivities(main, 0).get(0);
            intent = main.setClassName(ri.activityInfo.packageName, ri.activityInfo.name);
        } else {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).setPackage(app.getPackageName());
        }
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        WebView web = (WebView) root.getChildAt(0);
        System.out.println("Weltetor started: " + activity.getComponentName().flattenToShortString());
        System.out.println("loaded: " + shadowOf(web).getLastLoadedUrl());
        System.out.println("bridge: WeltetorAndroid -> " + shadowOf(web).getJavascriptInterface("WeltetorAndroid"));
    }
}
