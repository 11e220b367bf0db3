/*
 * Extends the JNA Kernel32 binding with locale-information and WOW64-directory calls, plus the
 * Winnls.h constants that select the locale and the item to read.
 */
package com.fenvetro.rtd.win32;

import com.sun.jna.Native;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.win32.W32APIOptions;

public interface ExtendedKernel32 extends Kernel32 {

	public static ExtendedKernel32 INSTANCE =
        (ExtendedKernel32) Native.loadLibrary("kernel32", ExtendedKernel32.class, W32APIOptions.UNICODE_OPTIONS);

	//from Winnls.h
	public static final int LOCALE_USER_DEFAULT = 0x0400;
    public static final int LOCALE_SYSTEM_DEFAULT = 0x0800;
    
    public static final int LOCALE_SLIST = 0x0C;
    public static final int LOCALE_SDECIMAL = 0x0E;

	 /**
	  * Writes into lpLCData, whose length cchData is counted in chars, and returns the chars
	  * written, including the terminating null, or zero on failure.
	  */
	 int GetLocaleInfo(int lcid, int lcType, char[] lpLCData, int cchData);

	 int GetSystemWow64Directory(char[] lpBuffer, int uSize);
}
