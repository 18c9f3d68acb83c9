/*
 * Turns three message codes into overlay changes on the main looper, so a copy running on another
 * thread can report progress while the TextView is only touched on the UI thread. HackUtil posts
 * the delayed show, and the copy posts its progress and its end.
 */
package net.selvonex;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * The overlay's handler on the main looper. It shows the overlay for the float message, writes the
 * asset copy progress (sent in per mille) into it as a percentage, and hides it when the copy ends.
 */
public class HackHandler extends Handler {

	public static final int MSG_FLOAT = 0x3045;
	public static final int MSG_COPY_PROGRESS = 0x3046;
	public static final int MSG_COPY_END = 0x3047;

	private static HackHandler hackHandler;

	private HackHandler() {
		super(Looper.getMainLooper());
	}

	public static synchronized HackHandler instance() {
		if (hackHandler == null)
			hackHandler = new HackHandler();
		return hackHandler;
	}

	@Override
	public void handleMessage(Message msg) {
		InjectActivity inject = InjectActivity.getInstance();
		switch (msg.what) {
		case MSG_FLOAT:
			inject.show();
			break;
		case MSG_COPY_PROGRESS:
			// Integer division turns per mille into percent, so 1000 gives 100% and 995 gives 99%.
			inject.setText(((Integer) msg.obj / 10) + "%");
			inject.show();
			break;
		case MSG_COPY_END:
			inject.hide();
			break;
		}
	}
}
