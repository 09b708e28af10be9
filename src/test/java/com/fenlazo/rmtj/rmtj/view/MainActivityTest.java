/*
 * Tests MainActivity under Robolectric: which page the WebView loads, where links open, the back
 * key and exit dialog, the file chooser that hands a camera, gallery, handwriting or fingerprint
 * Uri to the page, and the task notification that a TaskServer on port 9000 triggers through a
 * per-user connection.
 */
package com.fenlazo.rmtj.rmtj.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.fenlazo.rmtj.rmtj.R;
import com.fenlazo.rmtj.rmtj.util.FileNames;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.TaskServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static WebView webView(MainActivity activity) {
        return activity.findViewById(R.id.webview);
    }

    @Test
    public void startLoadsHomePageOrTaskPage() {
        MainActivity home = Robolectric.setupActivity(MainActivity.class);
        // Without extras the home page loads, JavaScript is on and the camera permission is
        // requested.
        assertEquals(FileNames.HOME_URL, shadowOf(webView(home)).getLastLoadedUrl());
        assertTrue(webView(home).getSettings().getJavaScriptEnabled());
        assertTrue(Arrays.asList(shadowOf(home).getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.CAMERA));

        // links within the web app stay in the WebView; others open outside it
        WebViewClient links = shadowOf(webView(home)).getWebViewClient();
        // The message page stays in the WebView; the outside address goes to a started activity
        // whose data is that address.
        links.shouldOverrideUrlLoading(webView(home), FileNames.MESSAGE_URL);
        links.shouldOverrideUrlLoading(webView(home), "http://elsewhere.example/");
        assertEquals(FileNames.MESSAGE_URL, shadowOf(webView(home)).getLastLoadedUrl());
        assertEquals("http://elsewhere.example/", shadowOf(home).getNextStartedActivity().getDataString());

        // A "message" extra, as the notification carries, makes the activity load the message page
        // instead.
        Intent fromNotification = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("message", "task");
        MainActivity task = Robolectric.buildActivity(MainActivity.class, fromNotification).setup().get();
        assertEquals(FileNames.MESSAGE_URL, shadowOf(webView(task)).getLastLoadedUrl());
    }

    @Test
    public void backKeyGoesBackThenAsksBeforeClosing() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // Two history entries let the first back press go back in the WebView without a dialog.
        shadowOf(webView(activity)).pushEntryToHistory(FileNames.HOME_URL);
        shadowOf(webView(activity)).pushEntryToHistory(FileNames.MESSAGE_URL);

        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadowOf(webView(activity)).getGoBackInvocations());
        assertNull(ShadowDialog.getLatestDialog());

        // With no page left to go back to, back opens the exit confirmation.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("确认", shadowOf(dialog).getTitle().toString());
        assertEquals("您确认要退出吗？", shadowOf(dialog).getMessage().toString());
        assertEquals("否", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // The negative button dismisses and keeps the activity; the positive one at 941 finishes
        // it.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());

        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("是", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void fileChooserHandsTheChosenScreensUriToThePage() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // A resolvable camera activity, so the chooser offers a camera intent first.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera";
        camera.activityInfo.name = "Camera";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        // no media provider here to turn the camera's file Uri into a content Uri, as targets below R get
        activity.getApplicationInfo().targetSdkVersion = Build.VERSION_CODES.R;
        List<Uri[]> received = new ArrayList<>();
        // Collects each value passed to the page's callback, null included.
        ValueCallback<Uri[]> callback = received::add;

        shadowOf(webView(activity)).getWebChromeClient().onShowFileChooser(webView(activity), callback, null);
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        // The chooser wraps a gallery GET_CONTENT intent and offers three more: camera,
        // handwriting, then the fingerprint reader.
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        Intent gallery = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        Parcelable[] initial = chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        assertEquals(3, initial.length);
        assertEquals(HandWriteActivity.class.getName(), ((Intent) initial[1]).getComponent().getClassName());
        assertEquals(BluetoothReaderActivity.class.getName(), ((Intent) initial[2]).getComponent().getClassName());

        Uri signature = Uri.parse("file:///sdcard/signature.png");
        // A picked Uri reaches the page as a one-element array.
        shadowOf(activity).receiveResult(chooser.intent, android.app.Activity.RESULT_OK, new Intent().setData(signature));
        assertArrayEquals(new Uri[]{signature}, received.get(0));

        shadowOf(webView(activity)).getWebChromeClient().onShowFileChooser(webView(activity), callback, null);
        chooser = shadowOf(activity).getNextStartedActivityForResult();
        // Cancelling still answers the callback, with null.
        shadowOf(activity).receiveResult(chooser.intent, android.app.Activity.RESULT_CANCELED, null);
        assertEquals(2, received.size());
        assertNull(received.get(1));

        // the camera writes to the file it was given and returns an intent without data
        shadowOf(webView(activity)).getWebChromeClient().onShowFileChooser(webView(activity), callback, null);
        chooser = shadowOf(activity).getNextStartedActivityForResult();
        Intent cameraIntent = (Intent) chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        // The file the camera was told to write.
        Uri photo = cameraIntent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        shadowOf(activity).receiveResult(chooser.intent, android.app.Activity.RESULT_OK, new Intent());
        // A result without data makes the page receive that output file's Uri.
        assertEquals(photo.getPath(), received.get(2)[0].getPath());
    }

    @Test
    public void taskMessageFromTheServerPostsANotificationThatOpensTheTaskPage() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        TaskServer server = new TaskServer(9000);
        server.start();
        try {
            // commit() writes synchronously, so the activity finds userId at start-up.
            context.getSharedPreferences("config", Context.MODE_PRIVATE).edit().putString("userId", "u7").commit();
            ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
            // Waits until the activity's background connection for user u7 is open.
            waitUntil(() -> server.isConnected("u7"));

            // A pushed message is expected to post notification 1023 with a fixed title and text.
            server.push("u7", "task 42");
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            waitUntil(() -> shadowOf(manager).getNotification(1023) != null);
            Notification notification = shadowOf(manager).getNotification(1023);
            assertEquals("任务提醒", shadowOf(notification).getContentTitle().toString());
            assertEquals("您有一个新任务需要处理！", shadowOf(notification).getContentText().toString());

            // The notification opens MainActivity with the pushed text in "message", which loads
            // the message page.
            Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
            assertEquals("task 42", opened.getStringExtra("message"));
            ActivityController<MainActivity> task = Robolectric.buildActivity(MainActivity.class, opened).setup();
            assertEquals(FileNames.MESSAGE_URL, shadowOf(webView(task.get())).getLastLoadedUrl());

            // each screen closes its own connection when it goes
            home.destroy();
            task.destroy();
            waitUntil(() -> !server.isConnected("u7"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void noUserIdMakesNoConnection() throws Exception {
        TaskServer server = new TaskServer(9000);
        server.start();
        try {
            Robolectric.setupActivity(MainActivity.class);
            Thread.sleep(1000);
            assertTrue(server.getConnections().isEmpty());
        } finally {
            server.stop();
        }
    }

    /**
     * Polls up to 100 × 50 ms, about 5 s, without running the main looper.
     */
    private static void waitUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }
}
