/*
 * Launches FullscreenActivity under Robolectric and checks what reaches the native game, read back
 * as log lines under the tag "megjb". It covers startup, rendering, touches, tilt, saving,
 * pausing, the exit prompt, billing answers and the exchange screen. Most tests call launch()
 * first, then told() to drop the startup lines, so later assertions see only what the test itself
 * caused. Command type and billing result are static and outlive a test, so end() resets them.
 */
package com.selrenia.CarDh;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;

import cn.cmgame.billing.api.GameInterface;

import com.selrenia.HotRacer.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

/** Runs the game from its launcher activity; the stand-in libmegjb logs what the game was told. */
@RunWith(RobolectricTestRunner.class)
public class FullscreenActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The same "info" preferences file that FullscreenActivity reads progress from and saves it to
	 * under the key "info".
	 */
	private final SharedPreferences prefs = app.getSharedPreferences("info", 0);
	private final SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
	private ActivityController<FullscreenActivity> controller;

	/** Launches the game as the launcher does: the manifest's MAIN/LAUNCHER activity. */
	private FullscreenActivity launch() {
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// Fails early if the manifest's launcher entry ever points at another activity.
		assertEquals(FullscreenActivity.class.getName(), intent.getComponent().getClassName());
		// setup() runs create, start, resume and makes the activity visible, so the sensor
		// listener and polling timer are already running.
		controller = Robolectric.buildActivity(FullscreenActivity.class, intent).setup();
		return controller.get();
	}

	private Sensor addAccelerometer() {
		// Robolectric has no accelerometer unless one is added before launch; without it, listener
		// registration has nothing to bind to.
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);
		return accelerometer;
	}

	/** What the native game was told since the last call. */
	private static List<String> told() {
		List<String> lines = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("megjb"))
			lines.add(item.msg);
		// Clearing makes the next call return only lines logged after this one.
		ShadowLog.clear();
		return lines;
	}

	/** Waits until the GL thread has run what was queued on it. */
	private static void drainGlThread(GL2JNIView view) throws InterruptedException {
		final CountDownLatch done = new CountDownLatch(1);
		// The GL thread runs queued events in order, so once this latch counts down, every event
		// queued before it has also run.
		view.queueEvent(done::countDown);
		// The 5-second bound makes the test fail rather than hang if the GL thread is stuck.
		assertTrue(done.await(5, TimeUnit.SECONDS));
	}

	/** Lets the 100 ms polling timer run, then the UI thread handle what it posted. */
	private static void poll() throws InterruptedException {
		// 350 ms spans more than three timer periods, so at least one tick fires even with
		// scheduling jitter.
		Thread.sleep(350);
		idle();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static GLSurfaceView.Renderer renderer(FullscreenActivity activity) {
		// Reads GLSurfaceView's private renderer so tests can call its callbacks directly on the
		// test thread, without a real GL surface.
		return ReflectionHelpers.getField(activity.mView, "mRenderer");
	}

	private static void handle(FullscreenActivity activity, int command) {
		((Handler) activity.m_Handler).sendEmptyMessage(command);
		idle();
	}

	private static MotionEvent touch(int action, float... xy) {
		// Coordinates come in x, y pairs, one pair per pointer, and each pointer's id equals its
		// index.
		int count = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		// Down time, event time, meta and button state, device, edge flags, source and flags are
		// all 0, and both precisions are 1.
		return MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@After
	public void end() {
		// The back-key test ends the activity itself, so only one still alive is taken down here.
		if (controller != null && !controller.get().isDestroyed())
			controller.pause().stop().destroy();
		GL2JNILib.SetCommandType(0);
		GameInterface.setResultForTest(2);
	}

	@Test
	public void start() {
		Sensor accelerometer = addAccelerometer();
		FullscreenActivity activity = launch();
		assertTrue(activity.getApplication() instanceof CmgameApplication);
		assertSame(activity.mView, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
		WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
		assertTrue((lp.flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		assertEquals(1.0f, lp.screenBrightness, 0);
		assertSame(activity, PubFunc.s_pActivity);
		assertTrue(shadowOf(sensors).hasListener(activity, accelerometer));
		// Order matters: the About button is hidden before the channel flag is set, both with 0.
		assertEquals(List.of("SetAboutBtnVisible 0", "SetIsQuDaoAPK 0"), told());
	}

	@Test
	public void rendererStartsTheGameWithSizeAssetsAndProgressThenDrawsFrames() {
		// Saved before launch, so the activity reads it into the view before the surface exists.
		prefs.edit().putString("info", "lap3").commit();
		FullscreenActivity activity = launch();
		told();
		GLSurfaceView.Renderer renderer = renderer(activity);
		// onSurfaceCreated passes nothing on; Init waits for onSurfaceChanged, which supplies the
		// size.
		renderer.onSurfaceCreated(null, null);
		renderer.onSurfaceChanged(null, 800, 480);
		renderer.onDrawFrame(null);
		renderer.onDrawFrame(null);
		assertEquals(List.of("Init 800 480 assets lap3", "Step", "Step"), told());
	}

	@Test
	public void oneAndTwoFingerTouchesReachTheGameAtTheFingerNamed() throws Exception {
		FullscreenActivity activity = launch();
		told();
		// Actions 0 to 3 are down, up, move and cancel, and each reaches the game as type action +
		// 1.
		for (int action : new int[] { 0, 1, 2, 3 })
			activity.dispatchTouchEvent(touch(action, 10, 20));
		// 261 is pointer-down (5) plus index 1 shifted into the second byte (256), so it reports
		// the second finger (30, 40) as type 1. 262 is pointer-up for index 1 (type 2), and 6 is
		// pointer-up for index 0, at (10, 20).
		for (int action : new int[] { 261, 262, 6, 2, 3 })
			activity.dispatchTouchEvent(touch(action, 10, 20, 30, 40));
		// Three fingers send nothing, which is why nine lines are expected: four from the first
		// loop and five from the second.
		activity.dispatchTouchEvent(touch(2, 1, 2, 3, 4, 5, 6));
		drainGlThread(activity.mView);
		assertEquals(List.of("ProcessEvent 10 20 1", "ProcessEvent 10 20 2", "ProcessEvent 10 20 3",
				"ProcessEvent 10 20 4", "ProcessEvent 30 40 1", "ProcessEvent 30 40 2", "ProcessEvent 10 20 2",
				"ProcessEvent 30 40 3", "ProcessEvent 10 20 4"), told());
	}

	@Test
	public void tiltIsNormalisedAndSmoothedWithTheBlendWeightClamped() {
		Sensor accelerometer = addAccelerometer();
		FullscreenActivity activity = launch();
		told();
		// A gyroscope event goes straight into onSensorChanged; it adds no line, so all 40 lines
		// below come from the accelerometer.
		activity.onSensorChanged(SensorEventBuilder.newBuilder(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE),
				new float[] { 1, 2, 3 }).build());
		for (int i = 0; i < 40; i++)
			shadowOf(sensors).sendSensorEventToListeners(
					SensorEventBuilder.newBuilder(accelerometer, new float[] { 0, 0, 9.8f }).build());
		List<String> accel = told();
		assertEquals(40, accel.size());
		// The first reading is far from the filter's (0, 0, 0): the weight is held at 0.2.
		assertEquals("SetAccel 0 0 0.2", accel.get(0));
		// Near the reading the weight is the scaled squared change, then it is held at 0.02.
		assertEquals(0.964527, Float.parseFloat(accel.get(14).split(" ")[3]), 1e-5);
		assertEquals(0.987329, Float.parseFloat(accel.get(39).split(" ")[3]), 1e-5);
	}

	@Test
	public void aFirstRunStartsEmptyAndEveryPauseSavesWhatTheGameReturns() {
		FullscreenActivity activity = launch();
		told();
		renderer(activity).onSurfaceChanged(null, 800, 480);
		// Without saved progress, the field after the assets is empty.
		assertEquals(List.of("Init 800 480 assets "), told());
		// Sets the progress the game reports back, so the pause below has "lap4" to save.
		GL2JNILib.Init(1, 1, null, "lap4");
		controller.pause();
		assertEquals("lap4", prefs.getString("info", null));
	}

	@Test
	public void pauseStopsThreadSensorAndPollingAndResumeRestartsThem() throws Exception {
		Sensor accelerometer = addAccelerometer();
		FullscreenActivity activity = launch();
		told();
		controller.pause();
		// Pausing pauses the game thread once and removes the activity's sensor listener.
		assertEquals(List.of("SetThreadPause"), told());
		assertFalse(shadowOf(sensors).hasListener(activity));
		GL2JNILib.SetCommandType(1);
		poll();
		// Still 1, because no timer took the command while paused.
		assertEquals(1, GL2JNILib.GetCommandType());
		controller.resume();
		assertTrue(shadowOf(sensors).hasListener(activity, accelerometer));
		poll();
		// After resume, polling takes the command, and command 1 shows the exit prompt.
		assertEquals(0, GL2JNILib.GetCommandType());
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void backKeyPromptsAndOnlyAConfirmedExitSavesAndEndsTheProcess() {
		FullscreenActivity activity = launch();
		// Seeds the progress that a confirmed exit should save.
		GL2JNILib.Init(1, 1, null, "lap5");
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(prompt.isShowing());
		assertFalse(activity.isFinishing() || ShadowProcess.wasKilled(Process.myPid()));
		// Cancelling the prompt saves nothing and leaves the activity and process running.
		assertNull(prefs.getString("info", null));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// Confirming kills the process and saves what the game returns first.
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		assertEquals("lap5", prefs.getString("info", null));
	}

	@Test
	public void aPostedCommandIsTakenOnceAndCommandOneOpensTheExitPrompt() throws Exception {
		launch();
		poll();
		// With the command slot at 0, polling shows nothing.
		assertTrue(ShadowDialog.getShownDialogs().isEmpty());
		GL2JNILib.SetCommandType(1);
		poll();
		assertEquals(0, GL2JNILib.GetCommandType());
		poll();
		// Exactly one dialog after two polls shows that the command was cleared once and not acted
		// on again.
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void eachBillingCommandIsAnsweredUnderItsOwnCodeAndUnpaidIsNegated() {
		FullscreenActivity activity = launch();
		told();
		List<String> expected = new ArrayList<String>();
		// The default billing result, 2, means unpaid, so each command is echoed back negated,
		// -101 for 101.
		for (int command : new int[] { 101, 102, 103, 104, 105, 106, 121, 122, 125, 126, 130, 132, 133 }) {
			handle(activity, command);
			expected.add("SetCommandTypeIn -" + command);
		}
		assertEquals(expected, told());
	}

	@Test
	public void paidBillingTellsTheCommandAndACancelTellsNothing() {
		FullscreenActivity activity = launch();
		told();
		// Result 1 means paid and echoes the command unchanged; any other value, such as 3, echoes
		// nothing.
		GameInterface.setResultForTest(1);
		handle(activity, 125);
		assertEquals(List.of("SetCommandTypeIn 125"), told());
		GameInterface.setResultForTest(3);
		handle(activity, 125);
		assertEquals(List.of(), told());
	}

	@Test
	public void command70000OpensTheExchangeScreenWhereOkHandsTheCodeOnAndCancelDoesNot() {
		FullscreenActivity activity = launch();
		told();
		handle(activity, 70000);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(ExchangeActivity.class.getName(), intent.getComponent().getClassName());
		// Also checks that the manifest declares the exchange screen, or the start would fail on a
		// device.
		assertNotNull(app.getPackageManager().resolveActivity(intent, 0));
		for (int button : new int[] { R.id.buttonCancel, R.id.buttonOK }) {
			// A finished activity can't be reused, so each button gets a fresh screen with the
			// same text typed in.
			ExchangeActivity exchange = Robolectric.buildActivity(ExchangeActivity.class, intent).setup().get();
			assertEquals(app.getString(R.string.title_activity_exchange), exchange.getTitle());
			((EditText) exchange.findViewById(R.id.editTextMid)).setText("GIFT2026");
			exchange.findViewById(button).performClick();
			assertTrue(exchange.isFinishing());
		}
		// Only one line, because Cancel runs first and passes nothing, then OK passes the code.
		assertEquals(List.of("SetExchangeCode GIFT2026"), told());
	}
}
