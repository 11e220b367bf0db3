/*
 * Records once, at class load, whether the JNA native layer could initialise, so callers can check
 * before using the native bindings.
 */
package com.fenvetro.util;

import com.fenvetro.logging.Logging;
import com.sun.jna.Native;

public class JnaUtils {

	private static final Logging log = Logging.getLogging(JnaUtils.class);
	
	private static boolean jna_available = false;
	
	static {
		try {
			// Reading POINTER_SIZE forces the Native class to initialise, which loads its native
			// library; any failure surfaces as a Throwable here.
			jna_available = (Native.POINTER_SIZE != 0);
		} catch (Throwable any_error) {
			// A full stack trace is logged only when debugging is enabled.
			if (log.debugEnabled())
				log.error("JNA initialization error", any_error);
			else
				log.error("JNA initialization error: " + any_error.getMessage());
			jna_available = false;
		}
	}
	
	public static boolean isJnaAvailable() {
		return jna_available;
	}
}
