package com.example.activity;

import com.trimps.eid.sdk.reader.CardReader;

/**
 * 读卡器线程（run 中不做任何操作）
 */

final class IdleCardReaderThread extends Thread {
	private IdleCardReaderThread(EidVerifyActivity activity, CardReader cardReader) {
	}

	@Override
	public final void run() {
		super.run();
	}

	// 供外部调用私有构造方法的入口
	IdleCardReaderThread(EidVerifyActivity activity, CardReader cardReader, byte unused) {
		// Both arguments are ignored, and the byte only tells this constructor apart from the
		// private one.
		this(activity, cardReader);
	}
}
