package cn.cmgame.billing.api;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Stand-in for the China Mobile game billing SDK, with the members that the game calls. Billing
 * answers unpaid; only a test's own call may set another answer.
 */
public class GameInterface {

	public interface GameExitCallback {
		void onConfirmExit();

		void onCancelExit();
	}

	public interface IPayCallback {
		void onResult(int resultCode, String billingIndex, Object obj);
	}

	// 1 paid, 2 failed (unpaid), anything else cancelled.
	private static int s_result = 2;

	public static void setResultForTest(int resultCode) {
		s_result = resultCode;
	}

	public static void initializeApp(Activity activity) {
	}

	public static void exit(Context context, final GameExitCallback callback) {
		new AlertDialog.Builder(context).setMessage("Exit the game?")
				.setPositiveButton("Exit", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						callback.onConfirmExit();
					}
				})
				.setNegativeButton("Play on", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						callback.onCancelExit();
					}
				}).show();
	}

	public static void doBilling(Context context, boolean useSms, boolean repeated,
			String billingIndex, String cpParam, IPayCallback callback) {
		callback.onResult(s_result, billingIndex, null);
	}
}
