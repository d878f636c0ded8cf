/*
 * Shows a check's outcome as a short toast on EidFindEidActivity, choosing a fixed result code
 * text from the message's what value.
 */
package com.example.activity;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

final class ResultHandler extends Handler {

	private EidFindEidActivity activity;

	/**
	 * The implicit super() is Handler's no-arg constructor, so messages are handled on the looper
	 * of the thread that creates this object.
	 */
	ResultHandler(EidFindEidActivity activity) {

		this.activity = activity;
	}

	@Override
	public final void handleMessage(Message msg) {

		super.handleMessage(msg);

		// Each of the eight what values maps to one code string; any other value shows nothing,
		// and msg.obj is never read.
		switch (msg.what) {
		case 888:

			Toast.makeText(this.activity, "结果码：" + "02005", Toast.LENGTH_SHORT)
					.show();
			break;

		case 777:
			Toast.makeText(this.activity, "结果码：" + "02004", Toast.LENGTH_SHORT)
					.show();
			break;

		case 666:
			Toast.makeText(this.activity, "结果码：" + "02003", Toast.LENGTH_SHORT)
					.show();
			break;

		case 555:
			Toast.makeText(this.activity, "结果码：" + "02002", Toast.LENGTH_SHORT)
					.show();
			break;

		case 444:
			Toast.makeText(this.activity, "结果码：" + "01009", Toast.LENGTH_SHORT)
					.show();
			break;

		case 333:
			Toast.makeText(this.activity, "结果码：" + "01008", Toast.LENGTH_SHORT)
					.show();
			break;

		case 222:
			Toast.makeText(this.activity, "结果码：" + "01007", Toast.LENGTH_SHORT)
					.show();
			break;

		case 111:
			Toast.makeText(this.activity, "结果码：" + "01006", Toast.LENGTH_SHORT)
					.show();
			break;
		}
	}
}
