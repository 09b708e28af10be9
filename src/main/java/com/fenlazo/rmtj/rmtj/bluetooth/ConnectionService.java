/*
 * Keeps at most one RFCOMM serial link, either accepted by a listening thread or opened by a
 * connecting thread, and once linked hands the socket to a reader thread that posts every received
 * chunk to the Handler. The three thread fields and the state change only under this object's
 * monitor, and each state change is posted as MESSAGE_STATE_CHANGE. A failure or lost link from a
 * thread that is still current posts a toast and returns to listening through start(). stop()
 * cancels all three threads and sets the state to none.
 */
package com.fenlazo.rmtj.rmtj.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.fenlazo.rmtj.rmtj.R;
import com.fenlazo.rmtj.rmtj.util.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * 与蓝牙指纹仪的串口连接（RFCOMM）：监听接入、主动连接、收发数据，
 * 并把状态、数据与提示发给界面的 Handler。
 */
public class ConnectionService {

    private static final String TAG = ConnectionService.class.getSimpleName();
    private static final String NAME = "BluetoothReader";
    // 串口协议（SPP）的 UUID
    private static final UUID SERIAL_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    // 连接状态
    public static final int STATE_NONE = 0;
    /**
     * The state becomes LISTEN in start(), CONNECTING in connect(), CONNECTED in connected() and
     * NONE in stop().
     */
    public static final int STATE_LISTEN = 1;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_CONNECTED = 3;

    // 发给 Handler 的消息类型
    public static final int MESSAGE_STATE_CHANGE = 1;
    /**
     * The state goes in arg1; a read puts the byte count in arg1 and a copy of the bytes in obj;
     * the device name and the toast text travel in a Bundle under "device_name" and "toast".
     */
    public static final int MESSAGE_READ = 2;
    public static final int MESSAGE_DEVICE_NAME = 4;
    public static final int MESSAGE_TOAST = 5;

    private final Context context;
    private final Handler handler;
    private final BluetoothAdapter adapter;
    /**
     * A thread field is null when no such thread is current; cancelled threads are cleared too,
     * which is how fail() and ConnectThread.run() recognise stale threads.
     */
    private AcceptThread acceptThread;
    private ConnectThread connectThread;
    private ConnectedThread connectedThread;
    private int state = STATE_NONE;

    public ConnectionService(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
        this.adapter = BluetoothAdapter.getDefaultAdapter();
    }

    private synchronized void setState(int state) {
        this.state = state;
        handler.obtainMessage(MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
    }

    public synchronized int getState() {
        return state;
    }

    /**
     * 取消正在进行的连接，开始监听接入的连接
     */
    public synchronized void start() {
        // Drops any outgoing attempt and live link but keeps an existing accept thread, so calling
        // start() twice leaves one listener.
        cancelConnect();
        cancelConnected();
        if (acceptThread == null) {
            acceptThread = new AcceptThread();
            acceptThread.start();
        }
        setState(STATE_LISTEN);
    }

    /**
     * 主动连接设备
     */
    public synchronized void connect(BluetoothDevice device) {
        // The accept thread keeps running, so an incoming client can still win while this attempt
        // is in progress.
        cancelConnect();
        cancelConnected();
        connectThread = new ConnectThread(device);
        connectThread.start();
        // The lock is held until this returns, so the new thread cannot reach connected() and set
        // CONNECTED before this line.
        setState(STATE_CONNECTING);
    }

    private synchronized void connected(BluetoothSocket socket, BluetoothDevice device) {
        // Also closes the listener's server socket, so no second client is accepted while a link
        // is up.
        cancelAll();
        connectedThread = new ConnectedThread(socket);
        connectedThread.start();

        // Posted before the CONNECTED state, so the Handler sees the device name first.
        send(MESSAGE_DEVICE_NAME, "device_name", device.getName());
        setState(STATE_CONNECTED);
    }

    public synchronized void stop() {
        cancelAll();
        setState(STATE_NONE);
    }

    /**
     * Takes the thread under the lock but writes outside it, so a blocking write does not hold up
     * other calls; when not connected the bytes are dropped without notice.
     */
    public void write(byte[] out) {
        ConnectedThread thread;
        synchronized (this) {
            if (state != STATE_CONNECTED) {
                return;
            }
            thread = connectedThread;
        }
        thread.write(out);
    }

    private void cancelAll() {
        cancelConnect();
        cancelConnected();
        if (acceptThread != null) {
            acceptThread.cancel();
            acceptThread = null;
        }
    }

    private void send(int what, String key, String value) {
        Message msg = handler.obtainMessage(what);
        Bundle bundle = new Bundle();
        bundle.putString(key, value);
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    /**
     * Closing the thread's socket makes its blocking call throw; clearing the field makes that
     * thread's later fail() a no-op.
     */
    private void cancelConnect() {
        if (connectThread != null) {
            connectThread.cancel();
            connectThread = null;
        }
    }

    private void cancelConnected() {
        if (connectedThread != null) {
            connectedThread.cancel();
            connectedThread = null;
        }
    }

    /**
     * 连接失败或断开：提示后重新监听。已被取消的线程不再报告。
     */
    private synchronized void fail(Thread thread, int message) {
        // A cancelled or replaced thread matches neither field, so its error is dropped: a second
        // connect() closes the first socket, the first thread's connect() throws, and no toast
        // appears.
        if (thread != connectThread && thread != connectedThread) {
            return;
        }
        send(MESSAGE_TOAST, "toast", context.getString(message));
        start();
    }

    private static void close(java.io.Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException e) {
            Logger.error(TAG, "close() failed " + e);
        }
    }

    private class AcceptThread extends Thread {
        private BluetoothServerSocket serverSocket;

        AcceptThread() {
            try {
                serverSocket = adapter.listenUsingRfcommWithServiceRecord(NAME, SERIAL_UUID);
            } catch (IOException e) {
                Logger.error(TAG, "listen() failed " + e);
            }
        }

        public void run() {
            // Once connected the loop ends, since connected() also closed this server socket.
            while (serverSocket != null && ConnectionService.this.getState() != STATE_CONNECTED) {
                BluetoothSocket socket;
                try {
                    // Blocks until a client arrives; cancel() closing the server socket makes it
                    // throw and ends the thread.
                    socket = serverSocket.accept();
                } catch (IOException e) {
                    Logger.info(TAG, "accept() ended " + e);
                    return;
                }
                synchronized (ConnectionService.this) {
                    // While connecting, an incoming client is still taken and connected() cancels
                    // the outgoing attempt; in NONE or CONNECTED the socket is closed.
                    if (state == STATE_LISTEN || state == STATE_CONNECTING) {
                        connected(socket, socket.getRemoteDevice());
                    } else {
                        close(socket);
                    }
                }
            }
        }

        void cancel() {
            close(serverSocket);
        }
    }

    private class ConnectThread extends Thread {
        private final BluetoothDevice device;
        private BluetoothSocket socket;

        ConnectThread(BluetoothDevice device) {
            this.device = device;
            try {
                socket = device.createRfcommSocketToServiceRecord(SERIAL_UUID);
            } catch (IOException e) {
                Logger.error(TAG, "create() failed " + e);
            }
        }

        public void run() {
            adapter.cancelDiscovery();
            try {
                // Blocks until the link is up or fails; cancel() closes the socket so this throws.
                socket.connect();
            } catch (IOException e) {
                close(socket);
                fail(this, R.string.unable_connect);
                return;
            }
            synchronized (ConnectionService.this) {
                // A later connect(), start() or stop() replaced this attempt while it blocked and
                // cancel() closed its socket.
                if (connectThread != this) {
                    return;
                }
                // Cleared first so cancelAll() inside connected() does not close the socket just
                // opened.
                connectThread = null;
                connected(socket, device);
            }
        }

        void cancel() {
            close(socket);
        }
    }

    private class ConnectedThread extends Thread {
        private final BluetoothSocket socket;
        private InputStream in;
        private OutputStream out;

        ConnectedThread(BluetoothSocket socket) {
            this.socket = socket;
            try {
                in = socket.getInputStream();
                out = socket.getOutputStream();
            } catch (IOException e) {
                Logger.error(TAG, "streams not created " + e);
            }
        }

        public void run() {
            // A single read yields at most 1024 bytes, so a longer reply arrives over several
            // MESSAGE_READ messages.
            byte[] buffer = new byte[1024];
            try {
                int bytes;
                while ((bytes = in.read(buffer)) != -1) {
                    // 每次读取都交出一份新数组：Handler 稍后才在界面线程处理它
                    handler.obtainMessage(MESSAGE_READ, bytes, -1, Arrays.copyOf(buffer, bytes)).sendToTarget();
                }
            } catch (IOException e) {
                Logger.info(TAG, "disconnected " + e);
            }
            // Reached on end of stream and on error alike; fail() ignores it when cancel() caused
            // it.
            fail(this, R.string.connection_lost);
        }

        /**
         * Runs on the caller's thread; errors are logged, not reported to the Handler.
         */
        void write(byte[] buffer) {
            try {
                out.write(buffer);
                out.flush();
            } catch (IOException e) {
                Logger.error(TAG, "write() failed " + e);
            }
        }

        void cancel() {
            close(socket);
        }
    }
}
