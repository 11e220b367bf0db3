/*
 * Extends the JNA User32 binding with RegisterClipboardFormat, loaded with wide-character options.
 */
package com.fenvetro.rtd.win32;

import com.sun.jna.Native;
import com.sun.jna.platform.win32.User32;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.win32.W32APIOptions;

public interface ExtendedUser32 extends User32 {
	public static ExtendedUser32 INSTANCE =
	        (ExtendedUser32) Native.loadLibrary("user32", ExtendedUser32.class,W32APIOptions.UNICODE_OPTIONS);
	
	 /**
	  * Registering the same name again returns the same format identifier; zero signals failure.
	  */
	 public WinDef.DWORD RegisterClipboardFormat(String format);
}
