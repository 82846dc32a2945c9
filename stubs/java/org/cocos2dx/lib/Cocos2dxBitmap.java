package org.cocos2dx.lib;

import android.content.Context;

/** Stand-in for the cocos2d-x Java helper: it only keeps the context that the game hands it. */
public class Cocos2dxBitmap {
	private static Context s_context;

	public static void setContext(Context context) {
		s_context = context;
	}
}
