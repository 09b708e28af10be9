package com.fenlazo.rmtj.rmtj.view;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenlazo.rmtj.rmtj.R;
import com.fenlazo.rmtj.rmtj.bluetooth.ConnectionService;
import com.fenlazo.rmtj.rmtj.util.FileNames;
import com.fenlazo.rmtj.rmtj.util.Logger;
import com.fenlazo.rmtj.rmtj.util.BitmapUtils;
import com.fenlazo.rmtj.rmtj.widget.StepView;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Activity that reads a fingerprint image from a Bluetooth reader.
 */
public class BluetoothReaderActivity extends Activity implements
		View.OnClickListener {
	// Debugging
	private static final String TAG = BluetoothReaderActivity.class
			.getSimpleName();
	// Layout
	private ImageButton backButton;
	private TextView headerTitle, bluetoothView, fingerprintView, saveView;
	private TextView deviceStatus;
	private ImageView imageView;
	private byte command = 0x00;
	private boolean awaitingResponse = false;
	private Timer timer = null;
	private TimerTask timerTask = null;
	private Handler timeoutHandler;
	private String deviceName = null;
	private BluetoothAdapter bluetoothAdapter = null;
	private ConnectionService connection = null;
	private StepView stepView;
	/**
	 * Buffer for raw image bytes received with command 48; receiveData appends each chunk at
	 * receivedCount and reuses it for every capture.
	 */
	public byte[] imageData = new byte[73728]; // 指纹图片数据
	/**
	 * Write offset into imageData; reset to 0 once a full image has arrived or a capture times out.
	 */
	public int receivedCount = 0; // 已接收图片数据的数量
	private boolean connected = false;

	private Bitmap lastBitmap;// 上次生成的图片，用于文件保存

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set up the window layout
		setContentView(R.layout.main);
		bindViews();
		initBluetooth();
		setListeners();
	}

	/**
	 * 绑定所有界面元素
	 */
	private void bindViews() {
		headerTitle = findViewById(R.id.header_title);
		backButton = findViewById(R.id.back_img);
		imageView = findViewById(R.id.imageView1);
		bluetoothView = findViewById(R.id.bluetooth_tv);
		fingerprintView = findViewById(R.id.fingerprint_tv);
		saveView = findViewById(R.id.save_tv);
		deviceStatus = findViewById(R.id.device_statu);
		stepView = findViewById(R.id.step_view);

	}

	/**
	 * 初始化蓝牙相关操作
	 */
	private void initBluetooth() {
		this.headerTitle.setText(R.string.fingerprint);
		// Get local Bluetooth adapter
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		//步骤描述
		List<String> list = new ArrayList<>();
		list.add(getString(R.string.device_no_connect));
		list.add(getString(R.string.device_connecting));
		list.add(getString(R.string.device_connecte_success));
		list.add(getString(R.string.start_input));
		list.add(getString(R.string.input_success));
		stepView.setStep(1);
		stepView.setStepTitles(list);
		// If the adapter is null, then Bluetooth is not supported
		if (bluetoothAdapter == null) {

			Toast.makeText(this,getString(R.string.bluetooth_not_available),
					Toast.LENGTH_LONG).show();
			finish();
			return;
		}

		if(!bluetoothAdapter.isEnabled()){
			// If BT is not on, request that it be enabled.
			// createConnection() will then be called during onActivityResult
			Intent enableIntent = new Intent(
					BluetoothAdapter.ACTION_REQUEST_ENABLE);
			// Request code 2 is handled in onActivityResult by creating the connection or
			// finishing.
			startActivityForResult(enableIntent,
					2); // 请求开启蓝牙
		}else if (connection == null) {
			createConnection();
		}
		// 状态 0：未连接
		if(connection != null&& connection.getState() == ConnectionService.STATE_NONE){
			connection.start();
		}
	}

	/**
	 * 设置该页面所有点击事件监听器
	 */
	private void setListeners() {
		this.backButton.setOnClickListener(this);
		this.bluetoothView.setOnClickListener(this);
		this.fingerprintView.setOnClickListener(this);
		this.saveView.setOnClickListener(this);
	}

	/**
	 * 创建蓝牙连接
	 */
	private void createConnection() {
		// Initialize the ConnectionService to perform bluetooth connections
		connection = new ConnectionService(this, handler);
	}

	/**
	 * 发送数据
	 *
	 * @param command 命令
	 * @param src     数据
	 * @param len     数据长度
	 */
	private void sendPacket(byte command, byte[] src, int len) {
		// While a response is pending, further packets are silently dropped.
		if (!awaitingResponse) {
			// Frame layout: two header bytes, two zero bytes, command, 16-bit little-endian
			// length, payload, then a 16-bit checksum, so 9 bytes beyond the payload. For len 0
			// the frame is 9 bytes.
			byte[] data = new byte[len + 9];
			data[0] = 0x46;
			data[1] = 0x54;
			data[2] = 0;
			data[3] = 0;
			data[4] = command;
			// Length is split low byte first; lengths above 65535 lose their high bits.
			data[5] = (byte) (len);
			data[6] = (byte) (len >> 8);
			if (len > 0) {
				for (int i = 0; i < len; i++) {
					data[i + 7] = src[i];
				}
			}
			// The checksum covers every byte except the two checksum bytes themselves and is
			// stored low byte first.
			int crc = BitmapUtils.checksum(data, data.length - 2);
			data[data.length - 2] = (byte) crc;
			data[data.length - 1] = (byte) (crc >> 8);
			// Set before writing so a second click cannot send another frame until the response
			// completes or the timer clears the flag.
			awaitingResponse = true;
			startTimer();
			// Remembered so receiveData knows how to interpret incoming bytes.
			this.command = command;
			connection.write(data);
		}
	}

	public void startTimer() {
		if (timer == null) {
			timer = new Timer();
			// The TimerTask runs on the timer thread, so it posts a message to this handler to
			// clear the flag on the UI thread.
			timeoutHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					stopTimer();
					if (awaitingResponse) {
						awaitingResponse = false;
						receivedCount = 0;
						Logger.debug(TAG, "Time Out");
					}
					super.handleMessage(msg);
				}
			};
			timerTask = new TimerTask() {
				public void run() {
					// 生成一个Message并发送消息
					Message message = new Message();
					message.what = 1;
					BluetoothReaderActivity.this.timeoutHandler
							.sendMessage(message);
				}
			};
			// The first timeout fires 10 s after sending; the handler then stops the timer, so it
			// fires once per request.
			timer.schedule(timerTask, 10000, 10000);
		}
	}

	public void saveAndReturn(String fileName, Bitmap bitmap) {
		Uri uri = BitmapUtils.saveBitmap(fileName, bitmap);
		Intent intent = new Intent(BluetoothReaderActivity.this, MainActivity.class);
		intent.setData(uri);
		setResult(RESULT_OK, intent);
		finish();
	}

	public void stopTimer() {
		if (timer != null) {
			timer.cancel();
			timer = null;
			timerTask.cancel();
			timerTask = null;
		}
	}

	/**
	 * 处理数据并更新
	 *
	 * @param src 接收的数据
	 * @param len 数据长度
	 */
	private void receiveData(byte[] src, int len) {
		// 命令 48：获取指纹图片
		if (this.command == 48) {
			BitmapUtils.copyBytes(imageData, receivedCount, src, 0, len);

			receivedCount += len;
			// 200 * 152 / 2 = 15200 bytes marks a complete image; any chunk crossing this
			// threshold completes it, and extra bytes in that chunk stay in the buffer unused.
			if (receivedCount >= 200 * 152 / 2) {
				byte[] bmpBytes = BitmapUtils.cropBytes(imageData, 152, 200); // 生成152*200的数组
				Bitmap bitmap = BitmapUtils.prepareImage(BitmapFactory.decodeByteArray(bmpBytes, 0, bmpBytes.length)); // 生成临时位图
				imageView.setImageBitmap(bitmap);
				stepView.setStep(5);
				// Kept so the save button can write the most recent image.
				lastBitmap = bitmap;// 存储上次数据
				// Reset, stop the timer and clear the pending flag so the next capture starts at
				// offset 0 with a timer of its own and a new command may be sent.
				receivedCount = 0;
				stopTimer();
				awaitingResponse = false;
			}
		}
	}

	/**
	 * The Handler that gets information back from the ConnectionService
	 */
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case ConnectionService.MESSAGE_STATE_CHANGE: // 状态改变
					Logger.debug(TAG, "状态改变: " + msg.arg1);
					// arg1 states: 3 connected, 2 connecting, 1 and 0 not connected. Only state 3
					// enables fingerprint capture.
					switch (msg.arg1) {
						case ConnectionService.STATE_CONNECTED:
							deviceStatus.setText(R.string.device_connected);
							connected = true;
							stepView.setStep(3);
							break;
						case ConnectionService.STATE_CONNECTING:
							deviceStatus.setText(R.string.device_connecting);
							stepView.setStep(2);
							break;
						case ConnectionService.STATE_LISTEN:
						case ConnectionService.STATE_NONE:
							connected = false;
							deviceStatus.setText(R.string.device_no_connect);
							stepView.setStep(1);
							break;
					}
					break;
				case ConnectionService.MESSAGE_READ: // 收到数据
					// arg1 carries the number of valid bytes in readBuf, which may be larger.
					byte[] readBuf = (byte[]) msg.obj;
					receiveData(readBuf, msg.arg1);
					break;
				case ConnectionService.MESSAGE_DEVICE_NAME:
					// save the connected device's name
					deviceName = msg.getData().getString("device_name");
					if (null != stepView) {
						stepView.setStep(3);
					}
					Toast.makeText(
							BluetoothReaderActivity.this,
							"Connected to " + deviceName,
							Toast.LENGTH_SHORT).show();
					break;
				case ConnectionService.MESSAGE_TOAST:
					if (null != stepView) {
						stepView.setStep(1);
					}
					Toast.makeText(
							BluetoothReaderActivity.this,
							msg.getData().getString("toast"),
							Toast.LENGTH_SHORT).show();
					break;
			}
		}
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Logger.info(TAG, "onActivityResult " + resultCode);
		switch (requestCode) {
			case 1:
				// When DeviceListActivity returns with a device to connect
				if (resultCode == Activity.RESULT_OK) {
					// Get the device MAC address
					String address = data.getExtras().getString(
							DeviceListActivity.EXTRA_DEVICE_ADDRESS);
					// Get the BluetoothDevice object
					BluetoothDevice device = bluetoothAdapter
							.getRemoteDevice(address);
					// Attempt to connect to the device
					connection.connect(device);
				}
				break;
			case 2:
				// When the request to enable Bluetooth returns
				if (resultCode == Activity.RESULT_OK) {
					// Bluetooth is now enabled, so set up a session
					createConnection();
				} else {
					// User did not enable Bluetooth or an error occurred
					Logger.info(TAG, "BT not enabled");
					Toast.makeText(this, R.string.bt_not_enabled_leaving,
							Toast.LENGTH_SHORT).show();
					finish();
				}
				break;
		}
	}

	@Override
	public void onClick(View v) {
		Intent serverIntent;
		switch (v.getId()) {
			case R.id.back_img:
				finish();
				break;
			case R.id.bluetooth_tv:
				serverIntent = new Intent(this,
						DeviceListActivity.class);
				startActivityForResult(serverIntent,
						1); // 选择设备
				break;
			case R.id.fingerprint_tv:
				if (connected) {
					sendPacket((byte) 48, null, 0);
					stepView.setStep(4);
				} else {
					Toast.makeText(this, R.string.button_con, Toast.LENGTH_SHORT).show();
				}
				break;
			case R.id.save_tv:
				if (null == lastBitmap ) {
					Toast.makeText(this, R.string.button_fig, Toast.LENGTH_SHORT).show();
					return;
				}
				// saveAndReturn finishes the activity; the step reset afterwards only affects the
				// closing screen.
				saveAndReturn(FileNames.FINGERPRINT_FILE_NAME, lastBitmap);
				stepView.setStep(1);
				break;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stop the Bluetooth services
		if (connection != null)
			connection.stop();
	}

}
