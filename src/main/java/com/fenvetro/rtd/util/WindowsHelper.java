/*
 * Wraps kernel32 and advapi32 calls for locale text and registry access, turning Win32 error codes
 * into NativeCallException. The constructor binds both native interfaces into protected final
 * fields that every method and subclass uses, and a failed bind becomes NativeApiNotAvailable.
 * Most registry methods open a key, work on the handle and close it in a finally block, so a close
 * failure can replace an earlier exception. Reads query a value twice, once for its type and size
 * and once for the data; writes either open an existing key or create it first.
 */
package com.fenvetro.rtd.util;

import com.fenvetro.rtd.NativeApiNotAvailable;
import com.fenvetro.rtd.NativeCallException;
import com.fenvetro.rtd.win32.ExtendedAdvapi32;
import com.fenvetro.rtd.win32.ExtendedKernel32;
import com.fenvetro.util.JnaUtils;
import com.sun.jna.Native;
import com.sun.jna.Platform;
import com.sun.jna.platform.win32.WinBase;
import com.sun.jna.platform.win32.WinError;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.platform.win32.WinReg;
import com.sun.jna.ptr.IntByReference;

/**
 * Usable directly through its own getInstance or as a base class, where subclasses reach the
 * native bindings through the protected fields.
 */
@SuppressWarnings("deprecation")
public class WindowsHelper {
    /**
     * Built lazily on the first successful getInstance call and reused afterwards.
     */
    private static WindowsHelper instance = null;

    /**
     * Assigned once in the constructor; loading the binding can throw UnsatisfiedLinkError, which
     * the constructor converts.
     */
    protected final ExtendedKernel32 KERNEL_32;
    protected final ExtendedAdvapi32 ADVAPI_32;

    public static WindowsHelper getInstance() throws NativeApiNotAvailable {
        if (instance == null) {
            if (!Platform.isWindows() || Platform.isWindowsCE()) {
                throw new NativeApiNotAvailable("Native api not available on non-Windows platform");
            }
            if (!JnaUtils.isJnaAvailable()) {
                throw new NativeApiNotAvailable("Native api initialization failed");
            }
            instance = new WindowsHelper();
        }
        return instance;
    }

    /**
     * Protected so subclasses run it through super(). Each binding loads in its own try so a link
     * failure surfaces as NativeApiNotAvailable with the cause attached; the final fields compile
     * because every catch throws.
     */
    protected WindowsHelper() throws NativeApiNotAvailable {
        try {
            KERNEL_32 = ExtendedKernel32.INSTANCE;
        } catch (UnsatisfiedLinkError e) {
            throw new NativeApiNotAvailable("Unable to load native library", e);
        }
        try {
            ADVAPI_32 = ExtendedAdvapi32.INSTANCE;
        } catch (UnsatisfiedLinkError e) {
            throw new NativeApiNotAvailable("Unable to load native library", e);
        }
    }

    public ExtendedKernel32 getKernel32() {
        return KERNEL_32;
    }

    public ExtendedAdvapi32 getAdvapi32() {
        return ADVAPI_32;
    }

    public String getLocaleListSeparator() throws NativeCallException {
        return getLocaleInfo(
                ExtendedKernel32.LOCALE_USER_DEFAULT, ExtendedKernel32.LOCALE_SLIST);
    }

    public String getLocaleDecimalSeparator() throws NativeCallException {
        return getLocaleInfo(
                ExtendedKernel32.LOCALE_USER_DEFAULT, ExtendedKernel32.LOCALE_SDECIMAL);
    }

    public String getLocaleInfo(int locale, int lcType) throws NativeCallException {
        // First call passes no buffer to learn the needed length in characters, including the
        // terminating NUL; a result of 0 is returned as null without reading the error code.
        int size = KERNEL_32.GetLocaleInfo(locale, lcType, null, 0);
        if (size == 0) {
            return null;
        } else if (size < 0) {
            throw new NativeCallException("GetLocaleInfo failed with " + Integer.toHexString(KERNEL_32.GetLastError()));
        } else {
            char[] buffer = new char[size];
            size = KERNEL_32.GetLocaleInfo(locale, lcType, buffer, buffer.length);
            if (size <= 0) {
                throw new NativeCallException("GetLocaleInfo failed with " + Integer.toHexString(KERNEL_32.GetLastError()));
            }
            // Native.toString drops the terminating NUL, so a reported length of 2 yields a
            // one-character string.
            return Native.toString(buffer);
        }
    }

    public String registryGetStringValue(WinReg.HKEY root, String key,
            String value, boolean use_64bit_registry_view) throws NativeCallException {
        WinReg.HKEYByReference phkKey = new WinReg.HKEYByReference();
        // The WOW64 flag picks the 64-bit or 32-bit registry view explicitly instead of the
        // process's default view.
        int rc = ADVAPI_32.RegOpenKeyEx(root, key, 0, WinNT.KEY_READ | (use_64bit_registry_view ? 
                WinNT.KEY_WOW64_64KEY : WinNT.KEY_WOW64_32KEY), phkKey);
        if (rc != WinError.ERROR_SUCCESS) {
            throw new NativeCallException(rc);
        }
        try {
            IntByReference lpcbData = new IntByReference();
            IntByReference lpType = new IntByReference();
            // Passing no buffer makes the API report only the value's type and its size in bytes;
            // that byte count becomes the char array length and is passed back unchanged as the
            // buffer size.
            rc = ADVAPI_32.RegQueryValueEx(phkKey.getValue(), value, 0, lpType, (char[]) null, lpcbData);
            if (rc != WinError.ERROR_SUCCESS && rc != WinError.ERROR_INSUFFICIENT_BUFFER) {
                throw new NativeCallException(rc);
            }
            if (lpType.getValue() != WinNT.REG_SZ && lpType.getValue() != WinNT.REG_EXPAND_SZ) {
                // A non-string type throws an unchecked RuntimeException, unlike the other
                // failures, which throw NativeCallException.
                throw new RuntimeException("Unexpected registry type " + lpType.getValue() + ", expected REG_SZ or REG_EXPAND_SZ");
            }
            char[] data = new char[lpcbData.getValue()];

            rc = ADVAPI_32.RegQueryValueEx(phkKey.getValue(), value, 0, lpType, data, lpcbData);
            if (rc != WinError.ERROR_SUCCESS && rc != WinError.ERROR_INSUFFICIENT_BUFFER) {
                throw new NativeCallException(rc);
            }
            // Native.toString stops at the first NUL, dropping the terminator and any unused array
            // slots.
            return Native.toString(data);
        } finally {
            // Runs after the result is computed or an exception is thrown; a close failure throws
            // and replaces whichever of these was in progress.
            rc = ADVAPI_32.RegCloseKey(phkKey.getValue());
            if (rc != WinError.ERROR_SUCCESS) {
                throw new NativeCallException(rc);
            }
        }
    }

    protected int registryGetIntValue(WinReg.HKEY root, String key,
            String value) throws NativeCallException {
        WinReg.HKEYByReference phkKey = new WinReg.HKEYByReference();
        // No WOW64 flag is given here, so the process's default registry view applies.
        int rc = ADVAPI_32.RegOpenKeyEx(root, key, 0, WinNT.KEY_READ, phkKey);
        if (rc != WinError.ERROR_SUCCESS) {
            throw new NativeCallException(rc);
        }
        try {
            IntByReference lpcbData = new IntByReference();
            IntByReference lpType = new IntByReference();
            rc = ADVAPI_32.RegQueryValueEx(phkKey.getValue(), value, 0, lpType, (char[]) null, lpcbData);
            if (rc != WinError.ERROR_SUCCESS && rc != WinError.ERROR_INSUFFICIENT_BUFFER) {
                throw new NativeCallException(rc);
            }
            if (lpType.getValue() != WinNT.REG_DWORD ) {
                throw new NativeCallException("Unexpected registry type " + lpType.getValue() + ", expected REG_DWORD");
            }
            // Only REG_DWORD passes the check above, so the second query writes the 4-byte value
            // straight into this reference.
            IntByReference data = new IntByReference();

            rc = ADVAPI_32.RegQueryValueEx(phkKey.getValue(), value, 0, lpType, data, lpcbData);
            if (rc != WinError.ERROR_SUCCESS && rc != WinError.ERROR_INSUFFICIENT_BUFFER) {
                throw new NativeCallException(rc);
            }
            return data.getValue();

        } finally {
            rc = ADVAPI_32.RegCloseKey(phkKey.getValue());
            if (rc != WinError.ERROR_SUCCESS) {
                throw new NativeCallException(rc);
            }
        }

    }

    /**
     * Checks whether the specified registry key exists.
     * @param root - HKLM or HKCU
     * @param key - The path of the registry key
     * @param use_64bit_registry_view  - use 64bit or 32bit Windows registry view
     * @return true when key exists
     */    
    public boolean registryKeyExists(WinReg.HKEY root, String key, boolean use_64bit_registry_view) throws NativeCallException  {
        WinReg.HKEYByReference phkKey = new WinReg.HKEYByReference();
        // Only ERROR_FILE_NOT_FOUND counts as absent; any other open failure throws. On success
        // the handle is closed at once because only the open result matters.
        int rc = ADVAPI_32.RegOpenKeyEx(root, key, 0, WinNT.KEY_READ | (use_64bit_registry_view ? 
                WinNT.KEY_WOW64_64KEY : WinNT.KEY_WOW64_32KEY), phkKey);
        switch (rc) {
            case WinError.ERROR_SUCCESS:
                ADVAPI_32.RegCloseKey(phkKey.getValue());
                return true;
            case WinError.ERROR_FILE_NOT_FOUND:
                return false;   
            default: 
                throw new NativeCallException(rc);
        }

    }
    
    /**
     * Checks whether the specified value exists under the registry key.
     * @param root - HKLM or HKCU
     * @param key - The path of the registry key
     * @param value - The name of the value
     * @param use_64bit_registry_view  - use 64bit or 32bit Windows registry view
     * @return true when value exists
     */    
    public boolean registryValueExists(WinReg.HKEY root, String key, String value, boolean use_64bit_registry_view) throws NativeCallException  {
        WinReg.HKEYByReference phkKey = new WinReg.HKEYByReference();
        // The open and the value lookup follow one rule: ERROR_FILE_NOT_FOUND means absent, and
        // other errors throw.
        int rc = ADVAPI_32.RegOpenKeyEx(root, key, 0, WinNT.KEY_READ | (use_64bit_registry_view ? 
                WinNT.KEY_WOW64_64KEY : WinNT.KEY_WOW64_32KEY), phkKey);
        try {
            switch (rc) {
                case WinError.ERROR_SUCCESS:
                    IntByReference lpcbData = new IntByReference();
                    IntByReference lpType = new IntByReference();
                    // No buffer is passed, so ERROR_MORE_DATA or ERROR_INSUFFICIENT_BUFFER still
                    // proves that the value exists.
                    rc = ADVAPI_32.RegQueryValueEx(phkKey.getValue(), value, 0, lpType, (char[]) null, lpcbData);
                    switch (rc) {
                    case WinError.ERROR_SUCCESS:
                    case WinError.ERROR_INSUFFICIENT_BUFFER:
                    case WinError.ERROR_MORE_DATA:
                        return true;                       
                    case WinError.ERROR_FILE_NOT_FOUND:
                        return false;   
                    default: 
                        throw new NativeCallException(rc);
                    }
                // Reached only when the open itself failed, since every path in the ERROR_SUCCESS
                // case returns or throws.
                case WinError.ERROR_FILE_NOT_FOUND:
                    return false;   
                default: 
                    throw new NativeCallException(rc);
                }   
        } finally {
            // When the open failed the handle was never set, so nothing is closed and the open
            // error propagates.
            if (phkKey.getValue() != null && phkKey.getValue() != WinBase.INVALID_HANDLE_VALUE) {
                rc = ADVAPI_32.RegCloseKey(phkKey.getValue());
                if (rc != WinError.ERROR_SUCCESS) {
                    throw new NativeCallException(rc);
                }
            }
        }
    }

    protected void registrySetIntValue(WinReg.HKEY root, String keyPath, String name, int value) throws NativeCallException {
        WinReg.HKEYByReference phkKey = new WinReg.HKEYByReference();
        // Asks for write as well as read access; the key must already exist, because RegOpenKeyEx
        // does not create it.
        int rc = ADVAPI_32.RegOpenKeyEx(root, keyPath, 0, WinNT.KEY_READ | WinNT.KEY_WRITE, phkKey);
        if (rc != WinError.ERROR_SUCCESS) {
            throw new NativeCallException(rc);
        }
        try {
            registrySetIntValue(phkKey.getValue(), name, value);
        } finally {
            rc = ADVAPI_32.RegCloseKey(phkKey.getValue());
            if (rc != WinError.ERROR_SUCCESS) {
                throw new NativeCallException(rc);
            }
        }
    }

    /**
     * Packs the int little-endian, the byte order REG_DWORD uses: 0x12345678 becomes bytes 78 56
     * 34 12, and -1 is stored as FF FF FF FF.
     */
    protected void registrySetIntValue(WinReg.HKEY hKey, String name, int value) throws NativeCallException {
        byte[] data = new byte[4];
        data[0] = (byte) (value & 0xFF);
        data[1] = (byte) ((value >> 8) & 0xFF);
        data[2] = (byte) ((value >> 16) & 0xFF);
        data[3] = (byte) ((value >> 24) & 0xFF);
        int rc = ADVAPI_32.RegSetValueEx(hKey, name, 0, WinNT.REG_DWORD, data, 4);
        if (rc != WinError.ERROR_SUCCESS) {
            throw new NativeCallException(rc);
        }
    }

    /**
     * Create registry key or set it`s default value.(if key exists just set it`s value)
     */
    public boolean registryCreateSetKey(final WinReg.HKEY hKey, final String keyName, final String value, boolean use_64bit_registry_view) throws NativeCallException {
        // RegCreateKeyEx opens the key if present or creates it, and the null value name below
        // writes the key's default value. The result is true only when the disposition is
        // REG_CREATED_NEW_KEY, so an existing key gives false even though its value was
        // overwritten.
        WinReg.HKEYByReference phkResult = new WinReg.HKEYByReference();
        com.sun.jna.ptr.IntByReference lpdwDisposition = new com.sun.jna.ptr.IntByReference();
        int rc;
        try {
            rc = ADVAPI_32.RegCreateKeyEx(hKey, keyName, 0, null, 0, WinNT.KEY_WRITE | (use_64bit_registry_view ? 
                    WinNT.KEY_WOW64_64KEY : WinNT.KEY_WOW64_32KEY ), null, phkResult, lpdwDisposition);
            if (rc != WinError.ERROR_SUCCESS) {
                throw new NativeCallException("RegCreateKeyEx failed with code " + Integer.toHexString(rc));
            }

            char[] data = Native.toCharArray(value);
            // Native.toCharArray adds a terminating NUL, so "abc" becomes 4 chars and, with
            // WCHAR_SIZE 2, a size of 8 bytes.
            rc = ADVAPI_32.RegSetValueEx(phkResult.getValue(), null, 0, WinNT.REG_SZ, data, data.length * Native.WCHAR_SIZE);
            if (rc != WinError.ERROR_SUCCESS) {
                throw new NativeCallException("RegSetValueEx failed with code " + Integer.toHexString(rc));
            }
        } finally {
            // If RegCreateKeyEx failed no handle was set, and its error is the one thrown.
            if (phkResult.getValue() != null) {
                rc = ADVAPI_32.RegCloseKey(phkResult.getValue());
                if (rc != WinError.ERROR_SUCCESS) {
                    throw new NativeCallException("RegCloseKey failed with code " + Integer.toHexString(rc));
                }
            }
        }

        return WinNT.REG_CREATED_NEW_KEY == lpdwDisposition.getValue();
    }

    /**
     * Create registry key or set it`s named value subKey.(if key exists just set the value)
     */
    public boolean registryCreateSetKey(WinReg.HKEY hKey, String keyName, String subKey, String value, boolean use_64bit_registry_view) throws NativeCallException {
        // Works like the overload above except that subKey goes to RegSetValueEx as the value
        // name, so it names a value under keyName rather than a nested key.
        WinReg.HKEYByReference phkResult = new WinReg.HKEYByReference();
        com.sun.jna.ptr.IntByReference lpdwDisposition = new com.sun.jna.ptr.IntByReference();
        int rc;
        try {
            rc = ADVAPI_32.RegCreateKeyEx(hKey, keyName, 0, null, 0, WinNT.KEY_WRITE | (use_64bit_registry_view ? 
                    WinNT.KEY_WOW64_64KEY : WinNT.KEY_WOW64_32KEY), null, phkResult, lpdwDisposition);
            if (rc != WinError.ERROR_SUCCESS) {
                throw new NativeCallException("RegCreateKeyEx failed with code " + Integer.toHexString(rc));
            }

            char[] data = Native.toCharArray(value);
            rc = ADVAPI_32.RegSetValueEx(phkResult.getValue(), subKey, 0, WinNT.REG_SZ, data, data.length * Native.WCHAR_SIZE);
            if (rc != WinError.ERROR_SUCCESS) {
                throw new NativeCallException("RegSetValueEx failed with code " + Integer.toHexString(rc));
            }
        } finally {
            // A close failure here throws even when the value was written, and it replaces any
            // exception from the try block.
            if (phkResult.getValue() != null) {
                rc = ADVAPI_32.RegCloseKey(phkResult.getValue());
                if (rc != WinError.ERROR_SUCCESS) {
                    throw new NativeCallException("RegCloseKey failed with code " + Integer.toHexString(rc));
                }
            }
        }

        // lpdwDisposition was set by RegCreateKeyEx, which must have succeeded for control to
        // reach this line.
        return WinNT.REG_CREATED_NEW_KEY == lpdwDisposition.getValue();
    }
}
