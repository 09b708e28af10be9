/*
 * Builds MainActivity from the launcher intent, runs it to resumed and prints the URL its WebView
 * last loaded; it asserts nothing, so it fails only if start-up throws.
 */
package com.fenlazo.rmtj.rmtj;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import com.fenlazo.rmtj.rmtj.view.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app as the launcher does and prints the URL that its WebView loaded:
 * mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // setup() takes the activity through creation to resume; try-with-resources closes the
        // controller at the end.
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup()) {
            Activity activity = controller.get();
            WebView webView = activity.findViewById(R.id.webview);
            System.out.println("Loaded: " + shadowOf(webView).getLastLoadedUrl());
        }
    }
}
