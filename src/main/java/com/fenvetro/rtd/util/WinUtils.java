/*
 * Reads the running Windows version once, through GetVersionEx at construction, and answers
 * version, 64-bit and administrator questions from that stored copy or from fresh native calls.
 * The superclass constructor runs first and binds the kernel32 and advapi32 interfaces, so they
 * are ready when this constructor's body calls GetVersionEx. The version name logic reads the
 * stored structure and, for NT 4, also checks the registry through the inherited key lookup.
 * Callers obtain the object through getInstance, which rejects non-Windows and Windows CE
 * platforms and a failed JNA setup before building it.
 */
package com.fenvetro.rtd.util;

import com.fenvetro.rtd.NativeApiNotAvailable;
import com.fenvetro.rtd.NativeCallException;
import com.fenvetro.rtd.win32.ExtendedAdvapi32;
import com.fenvetro.util.JnaUtils;
import com.sun.jna.Native;
import com.sun.jna.Platform;
import com.sun.jna.platform.win32.User32;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.platform.win32.WinReg;
import com.sun.jna.ptr.IntByReference;

@SuppressWarnings("deprecation")
public class WinUtils extends WindowsHelper {

    /**
     * Kept apart from WindowsHelper's own static instance, so WinUtils.getInstance and
     * WindowsHelper.getInstance return different objects.
     */
    private static WinUtils instance = null;

    /**
     * Field initializers run after the superclass constructor and before the constructor body, so
     * this structure exists when GetVersionEx writes into it; every version getter reads this
     * stored copy.
     */
    private WinNT.OSVERSIONINFOEX versionInfo = new WinNT.OSVERSIONINFOEX();

    /**
     * Builds the object on the first call and returns the same one afterwards; when a platform
     * check fails nothing is stored, so each later call checks again and throws again.
     */
    public static WinUtils getInstance() throws NativeApiNotAvailable {
        if (instance == null) {
            if (!Platform.isWindows() || Platform.isWindowsCE()) {
                throw new NativeApiNotAvailable("Native api not available on non-Windows platform");
            }
            if (!JnaUtils.isJnaAvailable()) {
                throw new NativeApiNotAvailable("Native api initialization failed");
            }
            instance = new WinUtils();
        }
        return instance;
    }

    private WinUtils() throws NativeApiNotAvailable {
        // A false return means the structure was not filled, and the Win32 error code is reported
        // in hexadecimal.
        if (!KERNEL_32.GetVersionEx(versionInfo)) {
            throw new NativeApiNotAvailable("Unable to retrieve windows version with code " + Integer.toHexString(KERNEL_32.GetLastError()));
        }
    }

    public int getOsVersionMajor() {
        return versionInfo.dwMajorVersion.intValue();
    }

    public int getOsVersionMinor() {
        return versionInfo.dwMinorVersion.intValue();
    }

    public int getOsVersionBuild() {
        return versionInfo.dwBuildNumber.intValue();
    }

    public String getOsVersionServicePack() {
        // szCSDVersion is a fixed char array, and Native.toString stops at its first NUL
        // character.
        return Native.toString(versionInfo.szCSDVersion);
    }
    
    
    /**
     * Maps platform id, major and minor version and product type to a short name through an
     * ordered chain, then appends the service pack for NT systems. For example, 6.1 on a
     * workstation with wServicePackMajor 1 gives "7 SP1", and 6.1 on any other product type gives
     * "Server 2008 R2 SP1". Names on the 9x platform come from the second character of
     * szCSDVersion, and platforms or 9x versions outside the chain throw NativeCallException.
     */
    public String getOsVersionVersionString() throws NativeCallException {
    	String version = null; 
        if (versionInfo.dwPlatformId.intValue() == WinNT.VER_PLATFORM_WIN32_NT ) {
            if (versionInfo.dwMajorVersion.intValue() == 6 && versionInfo.dwMinorVersion.intValue() == 1 && versionInfo.wProductType == WinNT.VER_NT_WORKSTATION){
            	version = "7";
            } else if (versionInfo.dwMajorVersion.intValue() == 6 && versionInfo.dwMinorVersion.intValue() == 1 && versionInfo.wProductType != WinNT.VER_NT_WORKSTATION) {
            	version = "Server 2008 R2";            	
            } else if (versionInfo.dwMajorVersion.intValue() == 6 && versionInfo.dwMinorVersion.intValue() == 0 && versionInfo.wProductType != WinNT.VER_NT_WORKSTATION) {
            	version = "Server 2008";
            } else if (versionInfo.dwMajorVersion.intValue() == 6 && versionInfo.dwMinorVersion.intValue() == 0 && versionInfo.wProductType == WinNT.VER_NT_WORKSTATION) {
            	version = "Vista";                   
            } else if (versionInfo.dwMajorVersion.intValue() == 5 && versionInfo.dwMinorVersion.intValue() == 2 && versionInfo.wProductType != WinNT.VER_NT_WORKSTATION && User32.INSTANCE.GetSystemMetrics(User32.SM_SERVERR2) == 0) {                    	
            	version = "Server 2003";
            } else if (versionInfo.dwMajorVersion.intValue() == 5 && versionInfo.dwMinorVersion.intValue() == 2 && versionInfo.wProductType != WinNT.VER_NT_WORKSTATION && User32.INSTANCE.GetSystemMetrics(User32.SM_SERVERR2) != 0) {                    	
            	version = "Server 2003 R2";                    	
            } else  if (versionInfo.dwMajorVersion.intValue() == 5 && versionInfo.dwMinorVersion.intValue() == 2 && versionInfo.wProductType == WinNT.VER_NT_WORKSTATION) {                    	
            	version = "XP";                    	
            } else if (versionInfo.dwMajorVersion.intValue() == 5 && versionInfo.dwMinorVersion.intValue() == 1) {                    	
            	version = "XP";
            } else if (versionInfo.dwMajorVersion.intValue() == 5 && versionInfo.dwMinorVersion.intValue() == 0) {
            	version = "2000";
            } else if (versionInfo.dwMajorVersion.intValue() == 4) {
            	version = "NT 4";
                // Returns at once so the service pack suffix below is not appended; NT 4 reporting
                // "Service Pack 6" without the hotfix key falls through and becomes "NT 4 SP6".
                // The registry view follows isWin64.
                if ("Service Pack 6".equals (Native.toString(versionInfo.szCSDVersion)) && this.registryKeyExists(WinReg.HKEY_LOCAL_MACHINE, "SOFTWARE\\Microsoft\\Windows NT\\CurrentVersion\\Hotfix\\Q246009", isWin64())) {
                	return "NT4 SP6a";
                }
            } else {
            	// An NT version the chain does not list, such as 6.2 or 10.0, is named by its
            	// numbers, e.g. "NT 10.0".
            	version = "NT " + versionInfo.dwMajorVersion.intValue() + "." + versionInfo.dwMinorVersion.intValue();
            }
            // A wServicePackMajor of 0 adds nothing, so 5.1 without a service pack stays "XP".
            if (versionInfo.wServicePackMajor.intValue() > 0) {
            	version += " SP" + versionInfo.wServicePackMajor.intValue();
            }
        } else if (versionInfo.dwPlatformId.intValue() == WinNT.VER_PLATFORM_WIN32_WINDOWS ) {
            if (versionInfo.dwMajorVersion.intValue() == 4 && versionInfo.dwMinorVersion.intValue() == 0) {
                // A 'B' or 'C' at index 1 of the CSD string selects the OSR2 name; any other
                // character gives the plain name.
                if (versionInfo.szCSDVersion[1] == 'C' ||versionInfo.szCSDVersion[1] == 'B' ) {
                  version = "95 OSR2";
                } else {
                	version =  "95";    
                }
            } else if (versionInfo.dwMajorVersion.intValue() == 4 && versionInfo.dwMinorVersion.intValue() == 10) { 
                if (versionInfo.szCSDVersion[1] == 'A') {
                	version = "98 SE";
                } else {
                    version = "98";
                }      
                
            } else if (versionInfo.dwMajorVersion.intValue() == 4 && versionInfo.dwMinorVersion.intValue() == 90) {
                version = "ME";
            } else {
            	throw new NativeCallException("Unsupported Windows 9x version: " + versionInfo.toString());
            }
        } else {
        	throw new NativeCallException("Unsupported Windows platform: " + versionInfo.toString());
        }
        
        
        return version;
    }

    public boolean isVistaOrLater() {
        if (Platform.isWindows() && !Platform.isWindowsCE()) {
            // Any major version of 6 or higher counts, so 6.0 gives true and 5.2 gives false.
            return getOsVersionMajor() >= 6;
        }
        return false;
    }

    public boolean isXPOrLater() {
        if (Platform.isWindows() && !Platform.isWindowsCE()) {
            // A major version above 5 passes the first clause, 5.1 and 5.2 pass the second, and
            // 5.0 fails both.
            return getOsVersionMajor() > 5 || (getOsVersionMajor() == 5 && getOsVersionMinor() >= 1);
        }
        return false;
    }

    /**
     * Checks whether the administrators group is enabled in the access token of the process.
     * 
     * @return true when application run as Administrator
     * @throws NativeCallException
     */
    public boolean isAppRunningAsAdminMode() throws NativeCallException {
        // Starts at 0, and CheckTokenMembership writes non-zero when the group SID is enabled; it
        // is read only after the finally block, when no exception was thrown.
        IntByReference fIsRunAsAdmin = new IntByReference();
        WinNT.PSIDByReference pAdministratorsGroup = new WinNT.PSIDByReference();
        try {
            // Allocate and initialize a SID of the administrators group.
            ExtendedAdvapi32.PSID_IDENTIFIER_AUTHORITY NtAuthority = new ExtendedAdvapi32.PSID_IDENTIFIER_AUTHORITY(ExtendedAdvapi32.SECURITY_NT_AUTHORITY);
            // The count 2 means only the built-in domain and administrators alias sub-authorities
            // are used; the six zeros fill the unused slots.
            if (!ADVAPI_32.AllocateAndInitializeSid(NtAuthority, (byte) 2, ExtendedAdvapi32.SECURITY_BUILTIN_DOMAIN_RID, ExtendedAdvapi32.DOMAIN_ALIAS_RID_ADMINS, 0, 0, 0, 0, 0, 0, pAdministratorsGroup)) {
                // AllocateAndInitializeSid failed
                throw new NativeCallException("AllocateAndInitializeSid failed with code " + Integer.toHexString(KERNEL_32.GetLastError()));
            } else {
                // Determine whether the SID of administrators group is enabled in
                // the primary access token of the process.

                if (!ADVAPI_32.CheckTokenMembership(null, pAdministratorsGroup.getValue(), fIsRunAsAdmin)) {
                    throw new NativeCallException("CheckTokenMembership failed with code " + Integer.toHexString(KERNEL_32.GetLastError()));
                }
            }

        } finally {
            // Centralized cleanup for all allocated resources.
            if (pAdministratorsGroup.getValue() != null) {
                // The SID was allocated by AllocateAndInitializeSid and must be freed here whether
                // the membership check succeeded or threw.
                ADVAPI_32.FreeSid(pAdministratorsGroup.getValue());
                pAdministratorsGroup.setValue(null);
            }
        }
        return fIsRunAsAdmin.getValue() != 0;

    }

    public boolean isWin64() {
        // With no buffer, GetSystemWow64Directory returns the needed length when a WOW64 system
        // directory exists and 0 otherwise, so a positive result is read as a 64-bit system.
        return KERNEL_32.GetSystemWow64Directory(null, 0) > 0;
    }

}
