/*
 * Shows a form with one text field. OK passes the typed text to the native game through
 * GL2JNILib.SetExchangeCode and closes; Cancel closes without passing anything on.
 */
package com.selrenia.CarDh;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.selrenia.HotRacer.R;

/** Lets the player type an exchange code and hands it to the native game. */
public class ExchangeActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_exchange);
		final EditText editText = findViewById(R.id.editTextMid);
		findViewById(R.id.buttonOK).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				GL2JNILib.SetExchangeCode(editText.getText().toString());
				finish();
			}
		});
		findViewById(R.id.buttonCancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}
}
