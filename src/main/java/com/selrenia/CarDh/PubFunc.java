package com.selrenia.CarDh;

import android.app.Activity;

public class PubFunc {
	// The running activity, for the native layer.
	public static Activity s_pActivity;
}
