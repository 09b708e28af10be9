/*
 * Drives BluetoothReaderActivity and DeviceListActivity under Robolectric with shadow Bluetooth:
 * picking a bonded reader, connecting, capturing an image served by FingerprintReader over the
 * shadow socket's streams and saving it, recovering from a timed-out partial image, a refused
 * connection, the toasts shown without a link or image, declining to enable Bluetooth, and
 * scanning. Connection threads post to the main looper, so waits go through idleUntil, which keeps
 * running it.
 */
package com.fenlazo.rmtj.rmtj.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenlazo.rmtj.rmtj.R;
import com.fenlazo.rmtj.rmtj.util.FileNames;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.DataInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import standin.FingerprintReader;

@RunWith(RobolectricTestRunner.class)
public class BluetoothReaderActivityTest {

    /**
     * Same serial UUID as ConnectionService; the tests reach the app's link by asking the device
     * for a socket with it.
     */
    private static final UUID SERIAL_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static final String ADDRESS = "00:11:22:33:44:55";

    private BluetoothAdapter adapter;

    @Before
    public void setUp() {
        adapter = BluetoothAdapter.getDefaultAdapter();
        // With the adapter on, the activity does not ask to enable Bluetooth, which
        // refusingToTurnBluetoothOnCloses covers.
        shadowOf(adapter).setEnabled(true);
    }

    private static int grey(int x, int y) {
        // Bands 8 columns wide and 10 rows high step through 16 greys: x = 20, y = 35 gives (2 +
        // 3) % 16 * 16 = 80.
        return (x / 8 + y / 10) % 16 * 16;
    }

    private static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // Up to 200 passes of 25 ms, about 5 s, running queued main-looper work each time so
        // Handler messages from background threads reach the views.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void picksTheReaderConnectsCapturesAndSavesAFingerprint() throws Exception {
        BluetoothDevice reader = adapter.getRemoteDevice(ADDRESS);
        shadowOf(reader).setName("FP-Reader");
        // Bonded, so the device list shows it without a scan.
        shadowOf(adapter).setBondedDevices(Collections.singleton(reader));
        BluetoothReaderActivity activity = Robolectric.setupActivity(BluetoothReaderActivity.class);

        activity.findViewById(R.id.bluetooth_tv).performClick();
        // The click starts DeviceListActivity for a result, and that intent is used to build a
        // real list activity.
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class, pick.intent).setup().get();
        ListView devices = list.findViewById(R.id.device_list_view);
        // Each row is the name, a newline, then the address.
        assertEquals("FP-Reader\n" + ADDRESS, devices.getAdapter().getItem(0));
        shadowOf(devices).performItemClick(0);
        assertEquals(ADDRESS, shadowOf(list).getResultIntent().getStringExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS));
        // Hands the list's result back to the reader activity as the system would, which starts
        // the connection.
        shadowOf(activity).receiveResult(pick.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());

        TextView status = activity.findViewById(R.id.device_statu);
        String connected = activity.getString(R.string.device_connected);
        // Waits for the connected status text driven by the state messages.
        idleUntil(() -> connected.contentEquals(status.getText()));

        // A socket for the same device and UUID gives access to the streams of the app's link.
        captureFrom(reader.createRfcommSocketToServiceRecord(SERIAL_UUID), activity);

        activity.findViewById(R.id.save_tv).performClick();
        // Saving finishes the activity with RESULT_OK and the saved file's Uri.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Uri uri = shadowOf(activity).getResultIntent().getData();
        assertEquals(FileNames.FINGERPRINT_FILE_NAME, uri.getPath());
        byte[] png = Files.readAllBytes(Paths.get(uri.getPath()));
        assertEquals(200, BitmapFactory.decodeByteArray(png, 0, png.length).getHeight());
        assertTrue(activity.isFinishing());
    }

    private static void captureFrom(BluetoothSocket socket, BluetoothReaderActivity activity) throws Exception {
        // One byte per pixel, each a multiple of 16 taken from grey().
        byte[] image = new byte[FingerprintReader.WIDTH * FingerprintReader.HEIGHT];
        for (int i = 0; i < image.length; i++) {
            image[i] = (byte) grey(i % FingerprintReader.WIDTH, i / FingerprintReader.WIDTH);
        }
        // FingerprintReader gets the sink of the app's outgoing bytes and the feeder for its
        // incoming bytes.
        new FingerprintReader(shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder(), image).start();

        // The capture click sends the request; the decoded image reaches the ImageView later, on
        // the main looper.
        activity.findViewById(R.id.fingerprint_tv).performClick();
        ImageView imageView = activity.findViewById(R.id.imageView1);
        idleUntil(() -> imageView.getDrawable() instanceof BitmapDrawable);
        Bitmap shown = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
        assertEquals(152, shown.getWidth());
        assertEquals(200, shown.getHeight());
        for (int y = 0; y < 200; y++) {
            for (int x = 0; x < 152; x++) {
                // Only the top 4 bits of each grey survive, stretched by 17: grey 80 gives 5,
                // shown as 85, and red equals the grey level.
                assertEquals(grey(x, y) / 16 * 17, Color.red(shown.getPixel(x, y)));
            }
        }
    }

    /**
     * Skips the list activity by returning an OK result that carries the address directly.
     */
    private static void pickReader(Activity activity) {
        activity.findViewById(R.id.bluetooth_tv).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
                new Intent().putExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS, ADDRESS));
    }

    @Test
    public void aCaptureAfterATimedOutPartialImageStartsAfresh() throws Exception {
        BluetoothReaderActivity activity = Robolectric.setupActivity(BluetoothReaderActivity.class);
        pickReader(activity);
        TextView status = activity.findViewById(R.id.device_statu);
        idleUntil(() -> activity.getString(R.string.device_connected).contentEquals(status.getText()));

        BluetoothSocket socket = adapter.getRemoteDevice(ADDRESS).createRfcommSocketToServiceRecord(SERIAL_UUID);
        activity.findViewById(R.id.fingerprint_tv).performClick();
        // Consumes the 9-byte request the capture click sends before feeding any reply.
        new DataInputStream(shadowOf(socket).getOutputStreamSink()).readFully(new byte[9]);
        shadowOf(socket).getInputStreamFeeder().write(new byte[5000]); // part of an image, then silence
        // Long enough for the app to stop waiting for the rest of the image; the next capture must
        // still decode a full, correct image.
        Thread.sleep(10500);
        shadowOf(Looper.getMainLooper()).idle();

        captureFrom(socket, activity);
    }

    @Test
    public void failedConnectionIsShownAndFallsBack() throws Exception {
        BluetoothReaderActivity activity = Robolectric.setupActivity(BluetoothReaderActivity.class);
        BluetoothDevice reader = adapter.getRemoteDevice(ADDRESS);
        reader.createRfcommSocketToServiceRecord(SERIAL_UUID).close(); // the reader refuses: connect() fails

        pickReader(activity);
        // The failed connect shows the unable_connect toast, and the status falls back to not
        // connected.
        idleUntil(() -> activity.getString(R.string.unable_connect).equals(ShadowToast.getTextOfLatestToast()));
        TextView status = activity.findViewById(R.id.device_statu);
        assertEquals(activity.getString(R.string.device_no_connect), status.getText().toString());
    }

    @Test
    public void captureAndSaveNeedAConnectionAndAnImage() {
        Activity activity = Robolectric.setupActivity(BluetoothReaderActivity.class);

        activity.findViewById(R.id.fingerprint_tv).performClick();
        // Capture without a link shows button_con, save without an image shows button_fig, and the
        // activity stays open.
        assertEquals(activity.getString(R.string.button_con), ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.save_tv).performClick();
        assertEquals(activity.getString(R.string.button_fig), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void refusingToTurnBluetoothOnCloses() {
        shadowOf(adapter).setEnabled(false);
        Activity activity = Robolectric.setupActivity(BluetoothReaderActivity.class);

        // With Bluetooth off, start-up asks the user to enable it.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
        // Declining shows bt_not_enabled_leaving and finishes the activity.
        shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
        assertEquals(activity.getString(R.string.bt_not_enabled_leaving), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void scanListsFoundReadersAndSaysWhenThereAreNone() {
        Activity list = Robolectric.setupActivity(DeviceListActivity.class);

        list.findViewById(R.id.button_scan).performClick();
        // The scan button starts discovery on the adapter.
        assertTrue(adapter.isDiscovering());
        // Discovery ending with no device found shows none_found.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(list.getString(R.string.none_found), ShadowToast.getTextOfLatestToast());

        BluetoothDevice found = adapter.getRemoteDevice(ADDRESS);
        shadowOf(found).setName("FP-Reader");
        // Each found-device broadcast adds a name-and-address row.
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
        shadowOf(Looper.getMainLooper()).idle();
        ListView devices = list.findViewById(R.id.device_list_view);
        assertEquals("FP-Reader\n" + ADDRESS, devices.getAdapter().getItem(0));
    }
}
