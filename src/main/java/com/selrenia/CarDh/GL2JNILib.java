/*
 * Declares static native entry points for driving the game from Java. They cover startup with
 * surface size, assets and saved progress, a per-frame step, touch and tilt input, a command slot
 * read and written from both sides, and reading back the save string.
 */
package com.selrenia.CarDh;

import android.content.res.AssetManager;

/** The JNI bridge into the native game libmegjb, which CmgameApplication loads. */
public class GL2JNILib {
	public static native void Init(int width, int height, AssetManager assetManager, String saveString);

	public static native void Step();

	public static native void ProcessEvent(int x, int y, int type);

	public static native void SetExchangeCode(String code);

	public static native void SetAboutBtnVisible(int visible);

	public static native void SetIsQuDaoAPK(int isQuDao);

	public static native void SetThreadPause();

	public static native int GetCommandType();

	public static native void SetCommandType(int commandType);

	public static native void SetCommandTypeIn(int commandType);

	public static native void SetAccel(float x, float y, float z);

	public static native String GetSaveString();
}
