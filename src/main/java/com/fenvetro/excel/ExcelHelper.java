package com.fenvetro.excel;

import com.fenvetro.logging.Logging;
import com.fenvetro.rtd.NativeApiNotAvailable;
import com.fenvetro.rtd.NativeCallException;
import com.fenvetro.rtd.util.WinUtils;
import com.fenvetro.rtd.util.WindowsHelper;
import com.fenvetro.util.JnaUtils;
import com.sun.jna.Platform;
import com.sun.jna.platform.win32.W32Errors;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.platform.win32.WinReg;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;

/**
 * Helper class to get application info from specified Excel version in Windows environment.
 * <p>
 * Please check getExcelVersion() and isExcelAvailable() to verify Excel presence on host machine.
 */
public class ExcelHelper extends WindowsHelper {
    public static final Logging log = Logging.getLogging( ExcelHelper.class );

    /**
     * Returned by the version lookups when no CLSID CurVer value is found or its suffix cannot be
     * parsed.
     */
    public static final int EXCEL_NOT_FOUND = -1;

    public static final int EXCEL_1995_VERSION = 7;
    public static final int EXCEL_1997_VERSION = 8;
    public static final int EXCEL_2000_VERSION = 9;
    public static final int EXCEL_2002_VERSION = 10;
    public static final int EXCEL_2003_VERSION = 11;

    /**
     * There is no constant for 13; the list goes straight from 12 to 14.
     */
    public static final int EXCEL_2007_VERSION = 12;
    public static final int EXCEL_2010_VERSION = 14;
    public static final int EXCEL_2013_VERSION = 15;

    /**
     * Sentinel values for RTDThrottleInterval: -1 for manual, 0 to update at every chance.
     */
    public static final int EXCEL_THROTTLE_MANUAL = -1;
    public static final int EXCEL_THROTTLE_EVERY_CHANCE = 0;

    public static final String EXCEL_COM_PROGID = "Excel.Application";
    
    private static ExcelHelper instance;
    /**
     * Shared by parsing and formatting, so the decimal separator is pinned to '.' whatever the
     * locale: 12 formats as "12.0", and "12" or "12.0" both parse back to 12.
     */
    private static DecimalFormat excelVersionFormatter;
    static {
        DecimalFormatSymbols dfs = new DecimalFormatSymbols();
        dfs.setDecimalSeparator('.');
        excelVersionFormatter = new DecimalFormat("0.0", dfs);
    }

    /**
     * Lazily creates one shared instance; the check and the assignment are not synchronized, so
     * racing first calls can each build one.
     */
    public static ExcelHelper getInstance() throws NativeApiNotAvailable {
        if (instance == null) {
            // Throws before construction, so a non-null instance means Windows, not CE, with JNA
            // loaded.
            if (!Platform.isWindows() || Platform.isWindowsCE()) {
                throw new NativeApiNotAvailable("Not available on non-Windows platforms");
            }
            if (!JnaUtils.isJnaAvailable()) {
                throw new NativeApiNotAvailable("Native api initialization failed");
            }
            instance = new ExcelHelper();
        }
        return instance;
    }

    private ExcelHelper() throws NativeApiNotAvailable {
    }

    /**
     * This method returns installed excel version. Method scans HKEY_LOCAL_MACHINE
     * for "Software\\Classes\\Excel.Application\\CurVer" value with content like
     * "Excel.Application.12" and decodes it to the major version 12.
     * The 32-bit registry view is checked first, then the 64-bit one on 64-bit Windows.
     * <p>
     * If Excel not installed or the value can't be decoded into excel version
     * this method returns EXCEL_NOT_FOUND constant.
     *
     * @return EXCEL_NOT_FOUND or excel major version
     */
    public int getExcelVersion() {
        int excel_version = getExcelVersion(false);
        try {
            // The 64-bit view is tried only after the 32-bit view yields nothing; if the Windows
            // check throws, the 32-bit result is returned as it is.
            if (excel_version == EXCEL_NOT_FOUND && WinUtils.getInstance().isWin64()) {
                excel_version = getExcelVersion(true);
            }
        } catch (NativeApiNotAvailable ignored) {}
        return excel_version;
    }

    /**
     * Reads CurVer under HKLM\Software\Classes in the 32-bit view, or the 64-bit view when
     * excel_x64 is true. For "Excel.Application.15" the suffix "15" gives 15.
     */
    public int getExcelVersion(boolean excel_x64) {
        WinReg.HKEYByReference phkKey = new WinReg.HKEYByReference();
        try {
            if (!registryKeyExists(WinReg.HKEY_LOCAL_MACHINE, "Software\\Classes", excel_x64)) {
                return EXCEL_NOT_FOUND;
            }
            int rc = ADVAPI_32.RegOpenKeyEx(WinReg.HKEY_LOCAL_MACHINE, "Software\\Classes", 0,
                    WinNT.KEY_READ | (excel_x64 ?
                            WinNT.KEY_WOW64_64KEY :
                            WinNT.KEY_WOW64_32KEY), phkKey);
            if (rc != W32Errors.ERROR_SUCCESS) {
                throw new NativeCallException("RegOpenKeyEx failed with code " + Integer.toHexString(rc));
            }
            // A missing value is an ordinary "not installed" case and is not logged.
            if (!registryValueExists(phkKey.getValue(),"Excel.Application\\CurVer", null, excel_x64)) {
                return EXCEL_NOT_FOUND;
            }
            String currentVersion = registryGetStringValue(phkKey.getValue(), "Excel.Application\\CurVer", null, excel_x64);
            if (!currentVersion.startsWith("Excel.Application.")) {
                log.error("Unable to determine Excel version from value:" + currentVersion);
                return EXCEL_NOT_FOUND;
            }
            // Skips the prefix plus its trailing dot, leaving only the version suffix.
            String version = currentVersion.substring("Excel.Application".length() + 1);
            try {
                // DecimalFormat.parse stops at the first character it cannot parse, so "14.x"
                // still gives 14; only text with no leading number throws.
                return excelVersionFormatter.parse(version).intValue();
            } catch (ParseException e) {
                log.error("Unable to determine Excel version from value:" + version);
                return EXCEL_NOT_FOUND;
            }
        } catch (NativeCallException e) {
            log.warn("Unable to determine Excel version due error",e);
        } finally {
            // Runs on every path, including the early returns taken before the key was opened.
            ADVAPI_32.RegCloseKey(phkKey.getValue());
        }
        return EXCEL_NOT_FOUND;
    }

    public boolean isExcelAvailable() {
        return getExcelVersion() != EXCEL_NOT_FOUND;
    }

    private String getExcelOptionsRegistryKey(int excelVersion) {
        // For version 12 this gives "Software\Microsoft\Office\12.0\Excel\Options".
        return "Software\\Microsoft\\Office\\" + excelVersionFormatter.format(excelVersion) + "\\Excel\\Options";
    }

    /**
     * Sets Excel RTDThrottleInterval registry parameter
     * @param interval_ms RTDThrottleInterval value in milliseconds
     * @return successful flag
     */
    public boolean setExcelThrottleInterval(int interval_ms) {
        try {
            // Only the 32-bit registry view is used to find the version here, unlike
            // getExcelVersion().
            int excelVersion = getExcelVersion(false);
            if (excelVersion == EXCEL_NOT_FOUND) {
                return false;
            }
            String excelOptionsRegistryKey = getExcelOptionsRegistryKey(excelVersion);
            // The value is written only under an existing Options key; the key is never created
            // here.
            if (!registryKeyExists(WinReg.HKEY_CURRENT_USER, excelOptionsRegistryKey, false)) {
                log.warn("Unable to set Excel RTD throttle interval due absent registry key HKEY_CURRENT_USER\\" + excelOptionsRegistryKey);
                return false;
            }
            registrySetIntValue(WinReg.HKEY_CURRENT_USER, excelOptionsRegistryKey, "RTDThrottleInterval", interval_ms);
			return true;
        } catch (NativeCallException e) {
            log.error("Unable to set Excel RTD throttle interval due error", e);
            return false;
        }
    }

    /**
     * Gets Excel RTD throttle interval
     * @return RTDThrottleInterval value in milliseconds
     */
    public int getExcelThrottleInterval() throws ExcelNotFoundException {
        try {
            // EXCEL_NOT_FOUND is not checked, so the -1 goes into the key path as "-1.0", and the
            // read is expected to fail and surface as ExcelNotFoundException.
            int excelVersion = getExcelVersion(false);
            return registryGetIntValue(WinReg.HKEY_CURRENT_USER, getExcelOptionsRegistryKey(excelVersion), "RTDThrottleInterval");
        } catch (NativeCallException e) {
            log.warn("Unable to get Excel RTD throttle interval due error", e);
            throw new ExcelNotFoundException("Unable to get Excel RTD throttle interval due error", e);
        }
    }

    /*
     * Excel uses list separator to separate symbols in formula.
     * This method return field separator that should be used in Excel on current machine.
     * In normal cases is should be ',' or ';' depending on the localization.
     */
    public String getListSeparator() {
        String separator;
        if (isExcelAvailable()) {
            try {
                String decimal_separator = super.getLocaleDecimalSeparator();
                String list_separator = super.getLocaleListSeparator();
                // ';' is used whenever the list separator is missing or equals the decimal
                // separator, because formula arguments could not be told apart from decimals
                // otherwise.
                if (list_separator == null || list_separator.equals(decimal_separator)) {
                    separator = ";";
                } else {
                    separator = list_separator;
                }
            } catch (NativeCallException ignore) {
                // ',' is the fallback when the locale cannot be read or Excel is absent.
                separator = ",";
            }
        } else {
            separator = ",";
        }
        return separator;
    }


}
