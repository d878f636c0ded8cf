/*
 * Starts a thread that does nothing: the constructor ignores both arguments, and run adds no work.
 */
package com.example.activity;

import com.trimps.eid.sdk.reader.CardReader;

/**
 * 读卡器线程（run 中不做任何操作）
 */

final class IdleCardReaderThread extends Thread {
	IdleCardReaderThread(EidVerifyActivity activity, CardReader cardReader) {
	}

	@Override
	public final void run() {
		super.run();
	}
}
