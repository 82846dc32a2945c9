/*
 * Hosts the native game's GL view and connects it to Android input, storage and the mobile billing
 * SDK. Touches go to the view as codes (1 down, 2 up, 3 move, 4 cancel), and accelerometer
 * readings are smoothed before being passed to GL2JNILib.SetAccel. While resumed, a timer polls
 * the native layer every 100 ms for a pending command and posts it to MyHandler. MyHandler opens
 * the exit dialog, starts a billing request or opens the exchange screen. Billing results go back
 * to the native layer under the command code that requested them. The native save string is loaded
 * into the view in onCreate and written to shared preferences on pause and on confirmed exit.
 */
package com.selrenia.CarDh;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;

import cn.cmgame.billing.api.GameInterface;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.cocos2dx.lib.Cocos2dxBitmap;

public class FullscreenActivity extends Activity implements
		SensorEventListener {

	private SensorManager m_sensorMgr;
	private List<Sensor> m_sensors;
	private Sensor m_sensor;
	/**
	 * True while this activity is registered as a sensor listener, so onPause and onResume
	 * register and unregister in pairs instead of twice.
	 */
	private boolean mRegisteredSensor;
	/**
	 * Smoothed unit vector of the accelerometer direction; it starts at zero and is blended toward
	 * each normalized sample.
	 */
	private float m_AccelX, m_AccelY, m_AccelZ;
	static AssetManager m_assetManager;
	GL2JNIView mView;
	long exitTime = 0;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		m_assetManager = getAssets();
		// The view must exist before ReadFile runs, because ReadFile stores the save string in the
		// view's m_SaveFileInfo field.
		mView = new GL2JNIView(getApplication());
		mView.init(m_assetManager, false, 16, 0);
		
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(mView);
		
		
		
		// Stores this instance in the static PubFunc.s_pActivity field.
		PubFunc.s_pActivity = FullscreenActivity.this;
		ReadFile();
		Cocos2dxBitmap.setContext(this);
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.screenBrightness = lp.buttonBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL;
		getWindow().setAttributes(lp);

		m_AccelX = 0;
		m_AccelY = 0;
		m_AccelZ = 0;
		// get SensorManager Object
		m_sensorMgr = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		// get all accelerometer sensors
		m_sensors = m_sensorMgr.getSensorList(Sensor.TYPE_ACCELEROMETER);
		// If the device has no accelerometer, no listener is registered and mRegisteredSensor
		// stays false.
		if (m_sensors.size() > 0) {
			// use first sensor in list
			m_sensor = m_sensors.get(0);
			m_sensorMgr.registerListener(this, m_sensor,
					SensorManager.SENSOR_DELAY_GAME);
			mRegisteredSensor = true;
		}
		GL2JNILib.SetAboutBtnVisible(0);
		GL2JNILib.SetIsQuDaoAPK(0);
		GameInterface.initializeApp(FullscreenActivity.this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		GL2JNILib.SetThreadPause();
		// unregister sensor listener
		if (mRegisteredSensor) {
			m_sensorMgr.unregisterListener(this);
			mRegisteredSensor = false;
		}
		// The timer is created in onResume, so it is cancelled here to stop polling while paused;
		// each resume builds a new one.
		if (m_timer != null){
			m_timer.cancel();
		}
		
		// Saves the native layer's current save string, so progress is persisted every time the
		// activity pauses.
		SaveFile();
		mView.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mView.onResume();
		// register sensor listener
		if (!mRegisteredSensor) {
			m_sensorMgr.registerListener(this, m_sensor,
					SensorManager.SENSOR_DELAY_FASTEST);
			mRegisteredSensor = true;
		}
		
		
		// Created on the main thread, so the handler binds to the main looper and handleMessage
		// runs on the UI thread; it must exist before the timer task below first runs.
		m_Handler = new MyHandler();
		// poll the native layer for pending commands and pass them to the UI thread
		m_task = new TimerTask() {
			@Override
			public void run() {
				// Zero means nothing is pending; the value is reset to 0 right after reading so
				// each command is dispatched only once.
				final int nCommandType = GL2JNILib.GetCommandType();
				if (nCommandType != 0) {
					GL2JNILib.SetCommandType(0);
					Message msg = m_Handler.obtainMessage();
					msg.what = nCommandType;
					msg.sendToTarget();
				}
			}
		};
		// Daemon timer: the first poll comes after 100 ms, then one every 100 ms.
		m_timer = new Timer(true);
		m_timer.schedule(m_task, 100, 100);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int x, y, x0, y0;
		// Only one- and two-finger events are forwarded; other pointer counts are ignored, but the
		// event is still consumed.
		switch (event.getPointerCount()) {
		case 2:
			// Pointer index 1 is the second finger and index 0 the first, so moves are reported at
			// the second finger's position.
			x = (int) event.getX(1);
			y = (int) event.getY(1);
			x0 = (int) event.getX(0);
			y0 = (int) event.getY(0);

			// The second finger's down and up are reported at the second finger, the first
			// finger's up at the first finger.
			if (event.getAction() == MotionEvent.ACTION_POINTER_2_DOWN)
				mView.ProcessEvent(x, y, 1);
			else if (event.getAction() == MotionEvent.ACTION_POINTER_2_UP)
				mView.ProcessEvent(x, y, 2);
			else if (event.getAction() == MotionEvent.ACTION_POINTER_1_UP)
				mView.ProcessEvent(x0, y0, 2);
			else if (event.getAction() == MotionEvent.ACTION_MOVE)
				mView.ProcessEvent(x, y, 3);
			else if (event.getAction() == MotionEvent.ACTION_CANCEL)
				mView.ProcessEvent(x0, y0, 4);
			break;
		case 1:
			x = (int) event.getX();
			y = (int) event.getY();
			if (event.getAction() == MotionEvent.ACTION_DOWN)
				mView.ProcessEvent(x, y, 1);
			else if (event.getAction() == MotionEvent.ACTION_UP)
				mView.ProcessEvent(x, y, 2);
			else if (event.getAction() == MotionEvent.ACTION_MOVE)
				mView.ProcessEvent(x, y, 3);
			else if (event.getAction() == MotionEvent.ACTION_CANCEL)
				mView.ProcessEvent(x, y, 4);
			break;
		}
		return true;
	}

	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() != Sensor.TYPE_ACCELEROMETER)
			return;
		if (event.values.length >= 3) {
			float x = event.values[0];
			float y = event.values[1];
			float z = event.values[2];
			// Each sample is divided by its length so only the direction counts; for example (0,
			// 0, 9.8) becomes (0, 0, 1).
			float dis = x * x + y * y + z * z;
			dis = (float) Math.sqrt(dis);
			x = x / dis;
			y = y / dis;
			z = z / dis;
			// The squared distance between the new direction and the smoothed one, times 100,
			// becomes the blend weight, so larger changes are followed faster.
			dis = ((x - m_AccelX) * (x - m_AccelX) + (y - m_AccelY)
					* (y - m_AccelY) + (z - m_AccelZ) * (z - m_AccelZ)) * 100;
			// 归一化处理时为了优化加速的轨迹
			if (dis > 0.2f)
				dis = 0.2f;
			// The weight is clamped to 0.02..0.2; for example a squared distance of 0.0001 gives
			// 0.01, which is raised to 0.02.
			if (dis < 0.02f)
				dis = 0.02f;
			// For example, from the initial (0, 0, 0) with sample (0, 0, 1): the weight is 100,
			// clamped to 0.2, so m_AccelZ = 0 * 0.8 + 1 * 0.2 = 0.2.
			m_AccelX = m_AccelX * (1 - dis) + x * dis;
			m_AccelY = m_AccelY * (1 - dis) + y * dis;
			m_AccelZ = m_AccelZ * (1 - dis) + z * dis;
			GL2JNILib.SetAccel(m_AccelX, m_AccelY, m_AccelZ);
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed and opens the SDK exit dialog instead of finishing the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				dlgExit();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	protected void onDestroy() {
		super.onDestroy();
		System.out.println("Demo1 onDestroy");
	}

	public void dlgExit() {
		GameInterface.exit(FullscreenActivity.this,
				new GameInterface.GameExitCallback() {
					@Override
					public void onConfirmExit() { // 用户选择不再游戏回调方法
						// The process is killed right after this line, so the save is written
						// first.
						SaveFile();
						android.os.Process.killProcess(android.os.Process
								.myPid()); // 结束应用进程的方法
					}

					@Override
					public void onCancelExit() { // 用户选择继续游戏回调方法

					}
				});
	}

	public void SaveFile() {
		String str = GL2JNILib.GetSaveString();
		// Written under the preference file "info" and key "info", the same pair ReadFile reads;
		// commit writes synchronously.
		SharedPreferences sp = getSharedPreferences("info", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("info", str);
		editor.commit();
	}

	public void ReadFile() {
		SharedPreferences sp = getSharedPreferences("info", Context.MODE_PRIVATE);
		// Gives an empty string when nothing has been saved yet.
		mView.m_SaveFileInfo = sp.getString("info", "");
		mView.m_SaveFileInfo.length();
	}

	/**
	 * MyHandler类
	 * 
	 */
	private final class MyHandler extends Handler {
		/**
		 * 构造函数
		 */
		public MyHandler() {
		}

		/**
		 * 处理本地层发来的命令(退出、计费、兑换)
		 * 
		 * @param msg
		 */
		@Override
		public void handleMessage(Message msg) {
			// Command 1 opens the exit dialog, commands 101 to 133 start billing for a fixed
			// billing index, and 70000 opens the exchange screen; any other code is ignored.
			switch (msg.what) {
			case 1:
				dlgExit();
				break;
			case 101:
				GameInterface.doBilling(FullscreenActivity.this, true, true, "004",
						null, ipayCallBack);
				break;
			case 102:
				GameInterface.doBilling(FullscreenActivity.this, true, true, "005",
						null, ipayCallBack);
				break;
			case 103:
				GameInterface.doBilling(FullscreenActivity.this, true, true, "006",
						null, ipayCallBack);
				break;
			case 104:
				GameInterface.doBilling(FullscreenActivity.this, true, true, "001",
						null, ipayCallBack);
				break;
			case 105:
				GameInterface.doBilling(FullscreenActivity.this, true, true, "002",
						null, ipayCallBack);
				break;
			case 106:
				GameInterface.doBilling(FullscreenActivity.this, true, true, "003",
						null, ipayCallBack);
				break;
			case 125:
				GameInterface.doBilling(FullscreenActivity.this, true, true, "007",
						null, ipayCallBack);
				break;
			case 133:
				GameInterface.doBilling(FullscreenActivity.this, true, true, "008",
						null, ipayCallBack);
				break;
			case 121:
				GameInterface.doBilling(FullscreenActivity.this, true, true, "009",
						null, ipayCallBack);
				break;
			case 126:
				GameInterface.doBilling(FullscreenActivity.this, true, true, "010",
						null, ipayCallBack);
				break;
			case 122:
				GameInterface.doBilling(FullscreenActivity.this, true, true, "011",
						null, ipayCallBack);
				break;
			case 132:
				GameInterface.doBilling(FullscreenActivity.this, true, true, "012",
						null, ipayCallBack);
				break;
			case 130:
				GameInterface.doBilling(FullscreenActivity.this, true, true, "013",
						null, ipayCallBack);
				break;
			case 70000:
				startActivity(new Intent(FullscreenActivity.this, ExchangeActivity.class));
				break;
			}
		}
	}

	// 计费点 -> 游戏命令码
	private static Map<String, Integer> payCodeMap = new HashMap<String, Integer>();
	MyHandler m_Handler;
	TimerTask m_task;
	Timer m_timer;
	static {
		// Reverse of the switch in MyHandler.handleMessage, mapping each billing index back to the
		// command that requested it (for example "004" maps back to 101); the two tables must be
		// changed together.
		payCodeMap.put("004", 101);
		payCodeMap.put("005", 102);
		payCodeMap.put("006", 103);
		payCodeMap.put("001", 104);
		payCodeMap.put("002", 105);
		payCodeMap.put("003", 106);
		payCodeMap.put("007", 125);
		payCodeMap.put("008", 133);
		payCodeMap.put("009", 121);
		payCodeMap.put("010", 126);
		payCodeMap.put("011", 122);
		payCodeMap.put("012", 132);
		payCodeMap.put("013", 130);
	}

	/**
	 * Shared by every doBilling call in MyHandler; it reports each result to the native layer
	 * through SetCommandTypeIn.
	 */
	private static GameInterface.IPayCallback ipayCallBack = new GameInterface.IPayCallback() {
		@Override
		public void onResult(int resultCode, String billingIndex, Object obj) {
			String result = "";
			// Looks up the command code for the billing index, so the native layer sees the result
			// under the code it sent.
			int payCode = payCodeMap.get(billingIndex);
			switch (resultCode) {
			case 1:

				result = "支付成功"; // 支付成功请以此为判断条件进行游戏道具发放
				Log.i(result, billingIndex);
				// On success the positive code is sent (for example "004" gives 101), on failure
				// the negated code (-101), and on cancel nothing is sent.
				GL2JNILib.SetCommandTypeIn(payCode);
				break;
			case 2:
				result = "支付失败";
				Log.i(result, billingIndex);
				GL2JNILib.SetCommandTypeIn(-payCode);
				break;
			default:
				result = "支付取消";
				Log.i(result, billingIndex);
				break;
			}
		}
	};
}
