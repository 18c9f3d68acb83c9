/*
 * Schedules the overlay's first show through the shared handler, three seconds after the call.
 */
package net.selvonex;

public class HackUtil {

	/**
	 * The overlay is shown once the game has had a few seconds to start.
	 */
	public static void sendDelayFloatMessage() {
		HackHandler.instance().sendEmptyMessageDelayed(HackHandler.MSG_FLOAT, 3000);
	}
}
