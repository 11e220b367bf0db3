/*
 * Carries a failed native call's error, keeping its HRESULT when one is given so that callers can
 * read it back through getHR.
 */
package com.fenvetro.rtd;

import com.sun.jna.platform.win32.Kernel32Util;
import com.sun.jna.platform.win32.W32Errors;
import com.sun.jna.platform.win32.WinNT;

/**
 * Exception thrown by native call with both message and HRESULT.
 */
public class NativeCallException extends Exception {

    private WinNT.HRESULT _hr;

    public WinNT.HRESULT getHR() {
        return _hr;
    }

    public NativeCallException(WinNT.HRESULT hr) {
        super(Kernel32Util.formatMessageFromHR(hr));
        _hr = hr;
    }

    public NativeCallException(int code) {
        this(W32Errors.HRESULT_FROM_WIN32(code));
    }

    /**
     * The message-only constructors leave the HRESULT null, so getHR returns null for these.
     */
    public NativeCallException(String message) {
        super(message);
    }

    public NativeCallException(String message, Throwable cause) {
        super(message, cause);
    }
}
