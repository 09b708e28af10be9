/*
 * Hosts the app's web pages in a WebView and connects them to the device. onCreate asks for
 * permissions and sets up the WebView with JavaScript, storage, geolocation and an "android"
 * bridge object. It loads the message page when the launching intent carries a "message" extra,
 * and the home page otherwise. When a userId is stored, it opens a WebSocket, and each text
 * message posts a notification whose tap reopens this activity with that "message" extra. A page's
 * file request opens a system chooser; the chosen Uri comes back through onActivityResult to the
 * callback stored by onShowFileChooser. The back key walks WebView history before asking to exit,
 * and onStart/onStop bracket app indexing.
 */
package com.fenlazo.rmtj.rmtj.view;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.handshake.ServerHandshake;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.telephony.CellInfo;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.view.KeyEvent;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.fenlazo.rmtj.rmtj.R;
import com.fenlazo.rmtj.rmtj.bridge.JsInterface;
import com.fenlazo.rmtj.rmtj.util.FileNames;
import com.fenlazo.rmtj.rmtj.util.Logger;
import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.appindexing.Thing;
import com.google.android.gms.common.api.GoogleApiClient;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.List;

public class MainActivity extends Activity {

    private static final String LOG_TAG = MainActivity.class.getSimpleName();

    /**
     * Shared by the chooser launch in onShowFileChooser and the checks in onActivityResult; any
     * other request code falls through to super.
     */
    private static final int REQUEST_SELECT_FILE = 999;

    private WebView webView;
    /**
     * Single-Uri callback, used only when filePathsCallback is null; cleared after one delivery.
     */
    private ValueCallback<Uri> uploadCallback;
    /**
     * At most one pending multi-Uri callback; set by onShowFileChooser and cleared in
     * onActivityResult after it receives a value.
     */
    private ValueCallback<Uri[]> filePathsCallback;
    private GoogleApiClient apiClient;
    private Uri pendingUri;
    /**
     * First set by createImageFile to a bare absolute path, then replaced in createCameraIntent by
     * the same path with a "file:" prefix, which onActivityResult parses.
     */
    private String cameraImagePath;
    private TaskSocketClient taskClient;
    private PhoneStateListener phoneStateListener;

    /**
     * Returns null when the photo file cannot be made, and returns the plain capture intent, with
     * no output file, when no camera activity resolves.
     */
    private Intent createCameraIntent() {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (cameraIntent.resolveActivity(getPackageManager()) != null) {
            File photoFile = null;
            try {
                photoFile = createImageFile();
                // At this point cameraImagePath still holds the bare path just set by
                // createImageFile, so the extra gets no "file:" prefix.
                cameraIntent.putExtra("PhotoPath", cameraImagePath);
            } catch (Exception e) {
                Logger.error(LOG_TAG, "Unable to create Image File" + e);
            }
            if (photoFile != null) {
                // With the prefix, Uri.parse in onActivityResult yields a file-scheme Uri; for
                // example, "/sdcard/1.png" becomes "file:/sdcard/1.png".
                cameraImagePath = "file:" + photoFile.getAbsolutePath();
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
            } else {
                cameraIntent = null;
            }
        }
        return cameraIntent;
    }

    private Intent createGalleryIntent() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        return intent;
    }

    private Intent createHandWriteIntent() {
        return new Intent(MainActivity.this, HandWriteActivity.class);
    }

    private Intent createBluetoothIntent() {
        return new Intent(MainActivity.this, BluetoothReaderActivity.class);
    }

    private File createImageFile() {
        // The name comes from the current time in milliseconds. If createNewFile fails, the error
        // is only printed and the File is still returned.
        File imageFile = new File(Environment.getExternalStorageDirectory() + "/", System.currentTimeMillis() + ".png");
        cameraImagePath = imageFile.getAbsolutePath();
        if (!imageFile.exists()) {
            try {
                imageFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return imageFile;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == REQUEST_SELECT_FILE && filePathsCallback == null) {
            if (uploadCallback != null) {
                // A cancel or a missing result intent delivers pendingUri in place of picked data.
                Uri result = intent == null || resultCode != RESULT_OK ? pendingUri : intent.getData();
                uploadCallback.onReceiveValue(result);
                uploadCallback = null;
            }
        } else if (requestCode == REQUEST_SELECT_FILE && filePathsCallback != null) {
            // It stays null on cancel; a null delivery tells the WebView that the choice was
            // cancelled.
            Uri[] results = null;
            if (resultCode == Activity.RESULT_OK) {
                // No returned data means the camera wrote to the prepared file
                if (intent == null || intent.getData() == null) {
                    if (cameraImagePath != null) {
                        results = new Uri[]{Uri.parse(cameraImagePath)};
                    }
                } else {
                    results = new Uri[]{intent.getData()};
                }
            }
            filePathsCallback.onReceiveValue(results);
            filePathsCallback = null;
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only fine location is checked, and the request is not awaited, so on a first run the
        // flag stays false for the rest of this onCreate.
        boolean locationGranted = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        if (!locationGranted) {
            ActivityCompat.requestPermissions(this, new String[]{
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_PHONE_STATE,
                            Manifest.permission.ACCESS_LOCATION_EXTRA_COMMANDS,
                            Manifest.permission.BLUETOOTH_ADMIN,
                            Manifest.permission.CAMERA,
                            Manifest.permission.MODIFY_AUDIO_SETTINGS,
                            Manifest.permission.MOUNT_UNMOUNT_FILESYSTEMS,
                            Manifest.permission.WRITE_SETTINGS
                    }, 1);
        }

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        String networkOperator = telephonyManager.getNetworkOperator();
        CellLocation cellLocation = locationGranted ? telephonyManager.getCellLocation() : null;
        // The listener is kept in a field so that onDestroy can unregister it. Cell-info events
        // are asked for only with location granted, while signal strength is always included.
        telephonyManager.listen(phoneStateListener = new PhoneStateListener() {
            @Override
            public void onSignalStrengthsChanged(SignalStrength signalStrength) {

            }

            @Override
            public void onCellLocationChanged(CellLocation location) {

            }

            @Override
            public void onCellInfoChanged(List<CellInfo> cellInfo) {

            }
        }, (locationGranted ? PhoneStateListener.LISTEN_CELL_INFO : PhoneStateListener.LISTEN_NONE) | PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
        if (cellLocation instanceof GsmCellLocation) {
            GsmCellLocation gsmCellLocation = (GsmCellLocation) cellLocation;

            gsmCellLocation.toString();
        }
        List<CellInfo> cellInfos = locationGranted ? telephonyManager.getAllCellInfo() : null;

        setContentView(R.layout.activity_main_active);
        webView = findViewById(R.id.webview);

        String cacheDirPath = getApplicationContext().getCacheDir().getAbsolutePath();
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        webSettings.setDatabaseEnabled(true);
        // The app-private "database" directory also serves as the geolocation database path.
        String databasePath = getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath();

        webSettings.setGeolocationEnabled(true);
        webSettings.setGeolocationDatabasePath(databasePath);

        webSettings.setDomStorageEnabled(true);
        // 1024 * 1024 * 8 = 8,388,608 bytes.
        webSettings.setAppCacheMaxSize(1024 * 1024 * 8);
        webSettings.setAllowFileAccess(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setAppCachePath(cacheDirPath);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        // Page scripts reach JsInterface through the global name "android".
        webView.addJavascriptInterface(new JsInterface(this, this, webView), "android");
        webView.setWebChromeClient(new PageChromeClient());
        webView.setWebViewClient(new PageWebViewClient());
        Bundle extras = getIntent().getExtras();
        // The "message" extra is put there by the notification intent built in
        // TaskSocketClient.onMessage.
        if (extras != null && extras.get("message") != null) {
            webView.loadUrl(FileNames.MESSAGE_URL);
        } else {
            webView.loadUrl(FileNames.HOME_URL);
        }

        SharedPreferences prefs = getSharedPreferences("config", Context.MODE_PRIVATE);
        // An empty default means no socket is opened. The stored id is appended to the query
        // unchanged. taskClient stays null when URI.create throws.
        String userId = prefs.getString("userId", "");
        if (!"".equals(userId)) {
            try {
                URI url = URI.create("ws://server.example:9000/ws?userId=" + userId);
                taskClient = new TaskSocketClient(url, new Draft_6455());
                taskClient.connect();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Built here so that onStart can connect it; onStart and onStop both assume it is
        // non-null.
        apiClient = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // taskClient is null when no userId was stored or when creating the URI failed.
        if (taskClient != null) {
            taskClient.close();
        }
        ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back first steps through page history. It returns true in both branches, so the key
            // never reaches the default handling that would close the activity.
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                new AlertDialog.Builder(this, R.style.AlertDialogCustom)
                        .setTitle("确认")
                        .setMessage("您确认要退出吗？")
                        .setPositiveButton("是", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                MainActivity.this.finish();
                                // Kills the whole app process after finish, not just this
                                // activity.
                                Process.killProcess(Process.myPid());
                            }
                        })
                        .setNegativeButton("否", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .show();
            }
        } else {
            return super.onKeyDown(keyCode, event);
        }

        return true;
    }

    /**
     * An inner class, so its callbacks use the enclosing activity as their Context.
     */
    private class TaskSocketClient extends WebSocketClient {

        public TaskSocketClient(URI uri, Draft draft) {
            super(uri, draft);
        }

        @Override
        public void onOpen(ServerHandshake serverHandshake) {

        }

        @Override
        public void onMessage(String message) {
            NotificationManager manager = (NotificationManager) getBaseContext().getSystemService(Context.NOTIFICATION_SERVICE);
            // Each text frame builds the same reminder whatever its content; the frame text only
            // travels in the tap intent.
            Notification.Builder builder = new Notification.Builder(MainActivity.this);

            builder.setContentTitle("任务提醒")
                    .setContentText("您有一个新任务需要处理！")
                    .setSmallIcon(R.mipmap.ic_launcher);

            builder.setWhen(System.currentTimeMillis()) // 该通知发生的时间
                    .setTicker("您有一条新任务待处理!") // 通知首次出现在通知栏，带上升动画效果
                    .setDefaults(Notification.DEFAULT_ALL);

            Intent intent = new Intent(MainActivity.this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            Bundle bundle = new Bundle();
            bundle.putString("message", message);
            intent.putExtras(bundle);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
            // extras with the newest message. The fixed id 1023 makes each notify replace the
            // earlier notification.
            PendingIntent mainPendingIntent = PendingIntent.getActivity(MainActivity.this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT, bundle);

            builder.setContentIntent(mainPendingIntent);
            manager.notify(1023, builder.build());
        }

        @Override
        public void onMessage(ByteBuffer bytes) {
            // Binary frames get only the library's default handling.
            super.onMessage(bytes);
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {

        }

        @Override
        public void onError(Exception e) {

        }
    }


    public class PageWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Only the web app's own pages get the bridge; other sites open outside the app
            Uri target = Uri.parse(url);
            Uri home = Uri.parse(FileNames.HOME_URL);
            // Same scheme, host and port as HOME_URL loads in place. For example, with a home port
            // of 8080, a link on the same host with no port has port -1 and opens through
            // ACTION_VIEW. Returning true keeps the WebView from loading anything by itself.
            if (home.getScheme().equals(target.getScheme()) && home.getHost().equals(target.getHost()) && home.getPort() == target.getPort()) {
                view.loadUrl(url);
            } else {
                startActivity(new Intent(Intent.ACTION_VIEW, target));
            }
            return true;
        }
    }

    public class PageChromeClient extends WebChromeClient {

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // Always grants. Below API 23 the grant is not retained; from 23 on it is retained.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                callback.invoke(origin, true, false);
            } else {
                callback.invoke(origin, true, true);
            }
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            return super.onJsAlert(view, url, message, result);
        }

        @Override
        public void onPermissionRequest(PermissionRequest request) {
            System.out.println(request);
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
            // Cancels an earlier request that never got a result before storing the new callback.
            if (filePathsCallback != null) {
                filePathsCallback.onReceiveValue(null);
            }
            filePathsCallback = filePathCallback;
            // The gallery intent is the chooser's main target, and these are added as extra
            // entries. The result returns to onActivityResult under REQUEST_SELECT_FILE.
            Intent[] intentArray = new Intent[]{
                    createCameraIntent(), createHandWriteIntent(), createBluetoothIntent()
            };
            Intent extraIntent = new Intent(Intent.ACTION_CHOOSER);
            extraIntent.putExtra(Intent.EXTRA_INTENT, createGalleryIntent());
            extraIntent.putExtra(Intent.EXTRA_TITLE, "功能列表");
            extraIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);
            startActivityForResult(extraIntent, REQUEST_SELECT_FILE);
            return true;
        }

    }

    /**
     * Builds a new Action on each call; onStart and onStop each pass their own instance.
     */
    public Action buildAction() {
        Thing thing = new Thing.Builder()
                .setName("MainActivity Page") // 这个界面的名称
                .setUrl(Uri.parse("http://[ENTER-YOUR-URL-HERE]")) // 链接
                .build();

        return new Action.Builder("http://schema.org/ViewAction")
                .setObject(thing)
                .setActionStatus("http://schema.org/CompletedActionStatus") // 该操作完成状态
                .build();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Connects before start; onStop ends the action before disconnecting.
        apiClient.connect();
        AppIndex.AppIndexApi.start(apiClient, buildAction());
    }

    @Override
    public void onStop() {
        super.onStop();

        AppIndex.AppIndexApi.end(apiClient, buildAction());
        apiClient.disconnect();
    }
}
