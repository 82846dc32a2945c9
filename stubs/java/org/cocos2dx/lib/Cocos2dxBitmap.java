package org.cocos2dx.lib;

import android.content.Context;

/** Stand-in for the cocos2d-x Java helper: the game hands it a context, which nothing here needs. */
public class Cocos2dxBitmap {
	public static void setContext(Context context) {
	}
}
