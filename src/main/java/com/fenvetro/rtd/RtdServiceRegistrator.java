/*
 * Writes and checks the registry entries that register an RTD COM server: a ProgId key pointing at
 * a CLSID, a CLSID key with its InprocServer32 path, threading model, ProgId and TypeLib links,
 * and a TypeLib 1.0 entry. Instances hold the server description and a flag that picks the 64-bit
 * or 32-bit registry view. They use both for per-user or per-machine registration under
 * Software\Classes and for the full registration check. Static methods do the same kind of work
 * against HKEY_CLASSES_ROOT through the shared helper from getInstance(), and can read a
 * registration back into an RtdServerInfo. The keys written by registerComServerInternal and the
 * keys tested by isRegistered() mirror each other and must be changed together.
 */
package com.fenvetro.rtd;

import com.fenvetro.logging.Logging;
import com.fenvetro.rtd.util.WinUtils;
import com.fenvetro.rtd.util.WindowsHelper;
import com.fenvetro.util.JnaUtils;
import com.sun.jna.Platform;
import com.sun.jna.platform.win32.W32Errors;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.platform.win32.WinReg;

/**
 * Provides helper methods to register RTD COM server.
 */
@Deprecated 
public class RtdServiceRegistrator extends WindowsHelper {
    private static final Logging log = Logging.getLogging(RtdServiceRegistrator.class);

    private final RtdServerInfo serverInfo;
    /**
     * Set at construction; instance methods pass it to their registry calls, so reads and writes
     * use the same view (KEY_WOW64_64KEY when true, KEY_WOW64_32KEY when false).
     */
    private final boolean use_64bit_registry_view;

    /**
     * True only on desktop Windows (not CE) with JNA loadable; both factories require it.
     */
    public static boolean isCOMAvailable() {
        return Platform.isWindows() && !Platform.isWindowsCE() && JnaUtils.isJnaAvailable();
    }

    @Deprecated
    public static RtdServiceRegistrator getInstance(RtdServerInfo serverInfo) throws NativeApiNotAvailable {
        if (isCOMAvailable()) {
            return new RtdServiceRegistrator(serverInfo, false);
        } else {
            throw new NativeApiNotAvailable("Native API is not available");
        }
    }

    /**
     * Also requires XP or later according to WinUtils; the flag picks the registry view used by
     * every instance method.
     */
    public static RtdServiceRegistrator getInstance(RtdServerInfo serverInfo, boolean is_64bit_service)
            throws NativeApiNotAvailable
    {
        if (isCOMAvailable() && WinUtils.getInstance().isXPOrLater()) {
            return new RtdServiceRegistrator(serverInfo, is_64bit_service);
        } else {
            throw new NativeApiNotAvailable("Native API is not available");
        }
    }

    private RtdServiceRegistrator(RtdServerInfo serverInfo, boolean use_64bit_registry_view) throws NativeApiNotAvailable {
        this.serverInfo = serverInfo;
        this.use_64bit_registry_view = use_64bit_registry_view;
    }

    /**
     * This method check COM service registration info
     *
     * @return true if service registered in Registry.
     */
    public boolean isRegistered() {
        // Starts false, so an error before the first check reports not registered.
        boolean registered = false;
        try {
            // Each check is combined with &=, which does not short-circuit, so all keys are still
            // queried after one is missing; the result is true only if every key and the
            // ThreadingModel value exist.
            registered = registryKeyExists(WinReg.HKEY_CLASSES_ROOT, serverInfo.comServiceProgId, use_64bit_registry_view);
            registered &= registryKeyExists(WinReg.HKEY_CLASSES_ROOT, serverInfo.comServiceProgId + "\\" + "CLSID", use_64bit_registry_view);

            registered &= registryKeyExists(WinReg.HKEY_CLASSES_ROOT, "CLSID\\" + serverInfo.comServiceGUID, use_64bit_registry_view);
            registered &= registryKeyExists(WinReg.HKEY_CLASSES_ROOT, "CLSID\\" + serverInfo.comServiceGUID + "\\ProgId", use_64bit_registry_view);
            registered &= registryKeyExists(WinReg.HKEY_CLASSES_ROOT, "CLSID\\" + serverInfo.comServiceGUID + "\\TypeLib", use_64bit_registry_view);
            registered &= registryKeyExists(WinReg.HKEY_CLASSES_ROOT, "CLSID\\" + serverInfo.comServiceGUID + "\\InprocServer32", use_64bit_registry_view);
            // ThreadingModel is a named value rather than a subkey, so this check uses
            // registryValueExists.
            registered &= registryValueExists(WinReg.HKEY_CLASSES_ROOT, "CLSID\\" + serverInfo.comServiceGUID + "\\InprocServer32", "ThreadingModel", use_64bit_registry_view);

            registered &= registryKeyExists(WinReg.HKEY_CLASSES_ROOT, "TypeLib\\" + serverInfo.comServiceTypeLibGUID, use_64bit_registry_view);
            registered &= registryKeyExists(WinReg.HKEY_CLASSES_ROOT, "TypeLib\\" + serverInfo.comServiceTypeLibGUID + "\\1.0", use_64bit_registry_view);
            registered &= registryKeyExists(WinReg.HKEY_CLASSES_ROOT, "TypeLib\\" + serverInfo.comServiceTypeLibGUID + "\\1.0\\0", use_64bit_registry_view);
            registered &= registryKeyExists(WinReg.HKEY_CLASSES_ROOT, "TypeLib\\" + serverInfo.comServiceTypeLibGUID + "\\1.0\\0\\Win32", use_64bit_registry_view);
            registered &= registryKeyExists(WinReg.HKEY_CLASSES_ROOT, "TypeLib\\" + serverInfo.comServiceTypeLibGUID + "\\1.0\\0\\FLAGS", use_64bit_registry_view);
        } catch (NativeCallException e) {
            // Any registry error counts as not registered instead of propagating to the caller.
            log.warn("COM registration check failed due error", e);
            registered = false;
        }
        return registered;
    }

    /**
     * Writes under HKEY_LOCAL_MACHINE\Software\Classes for all users; if that key cannot be opened
     * for writing, a NativeCallException carries the Win32 code.
     */
    public void registerPerMachine() throws NativeCallException {
        registerComServer(WinReg.HKEY_LOCAL_MACHINE, serverInfo);
    }

    /**
     * Writes under HKEY_CURRENT_USER\Software\Classes, so the registration applies to the current
     * user only.
     */
    public void registerPerUser() throws NativeCallException {
        registerComServer(WinReg.HKEY_CURRENT_USER, serverInfo);
    }

    /**
     * Only tests whether the key named comServiceName opens under HKEY_CLASSES_ROOT in the chosen
     * view; unlike the instance method, it does not look at CLSID or TypeLib entries.
     */
    public static boolean isRegistered(String comServiceName, boolean use_64bit_registry_view)
            throws NativeApiNotAvailable
    {
        WindowsHelper windowsHelper = getInstance();
        WinReg.HKEYByReference phkKey = new WinReg.HKEYByReference();
        // The WOW64 flag picks the registry view explicitly, so a 32-bit and a 64-bit JVM see the
        // same keys for the same flag.
        int rc = windowsHelper.getAdvapi32().RegOpenKeyEx(WinReg.HKEY_CLASSES_ROOT, comServiceName, 0,
            WinNT.KEY_READ | (use_64bit_registry_view ? WinNT.KEY_WOW64_64KEY : WinNT.KEY_WOW64_32KEY), phkKey);
        // On ERROR_SUCCESS the handle just opened is closed and the answer is true; a missing key
        // answers false quietly; any other code, such as access denied, is logged and also answers
        // false.
        switch (rc) {
        case W32Errors.ERROR_SUCCESS:
            windowsHelper.getAdvapi32().RegCloseKey(phkKey.getValue());
            return true;
        case W32Errors.ERROR_FILE_NOT_FOUND:
            return false;
        default:
            log.warn("COM registration check failed due error " + rc);
            return false;
        }
    }

    /**
     * Rebuilds an RtdServerInfo from an existing registration. Only a failure to open the ProgId
     * key throws; a missing CLSID, TypeLib or InprocServer32 entry leaves the matching field null.
     */
    public static RtdServerInfo getRegisteredServerInfo(String comServiceName, boolean use_64bit_registry_view)
            throws NativeCallException, NativeApiNotAvailable
    {
        WindowsHelper windowsHelper = getInstance();
        WinReg.HKEYByReference phkKey = new WinReg.HKEYByReference();
        WinReg.HKEYByReference clsidKey = new WinReg.HKEYByReference();
        try {
            int rc = windowsHelper.getAdvapi32().RegOpenKeyEx(WinReg.HKEY_CLASSES_ROOT, comServiceName, 0,
                    WinNT.KEY_READ | (use_64bit_registry_view ? WinNT.KEY_WOW64_64KEY : WinNT.KEY_WOW64_32KEY), phkKey);
            if (rc != W32Errors.ERROR_SUCCESS) {
                // The int constructor turns the Win32 code into an HRESULT, so the message is the
                // system text for that code.
                throw new NativeCallException(rc);
            }
            String comServerGUID = null;
            String typeLibGUID = null;
            String comServerPath = null;
            try {
                // A null value name reads the default value of the CLSID subkey under the ProgId
                // key, where registration stores the server GUID.
                comServerGUID = windowsHelper.registryGetStringValue(phkKey.getValue(), "CLSID", null, use_64bit_registry_view);
            } catch (NativeCallException ignored) {
            }
            // The TypeLib and path lookups need the GUID, so without it both stay null.
            if (comServerGUID != null) {
                try {
                    typeLibGUID = windowsHelper.registryGetStringValue(WinReg.HKEY_CLASSES_ROOT, "CLSID\\" + comServerGUID + "\\TypeLib", null, use_64bit_registry_view);
                } catch (NativeCallException ignored) {
                }

                try {
                    comServerPath = windowsHelper.registryGetStringValue(WinReg.HKEY_CLASSES_ROOT, "CLSID\\" + comServerGUID + "\\InprocServer32", null, use_64bit_registry_view);
                } catch (NativeCallException ignored) {
                }
            }
            // The version is fixed at 1.0 to match the TypeLib 1.0 key that registration writes;
            // it is not read from the registry.
            return new RtdServerInfo(comServiceName, comServerGUID, typeLibGUID, comServerPath, 1, 0);
        } finally {
            // Handles are closed only when set, so a failed open never passes null to RegCloseKey.
            if (clsidKey.getValue() != null) {
                windowsHelper.getAdvapi32().RegCloseKey(clsidKey.getValue());
            }
            if (phkKey.getValue() != null) {
                windowsHelper.getAdvapi32().RegCloseKey(phkKey.getValue());
            }
        }
    }

    /**
     * This method registers COM service under "Software\\Classes" of the given registry root.
     *
     * @param root_hkey registry root to register in.
     * @param service COM service registration info.
     * @throws NativeCallException if specified by Win32 API exception occured.
     */
    protected void registerComServer(WinReg.HKEY root_hkey, RtdServerInfo service) throws NativeCallException {
        // Opens Software\Classes under the given root with write access in this instance's view,
        // then writes every entry relative to that handle.
        WinReg.HKEYByReference phkKey = new WinReg.HKEYByReference();
        try {
            int rc = ADVAPI_32.RegOpenKeyEx(root_hkey, "Software\\Classes", 0,
                     WinNT.KEY_WRITE |
                             (use_64bit_registry_view ? WinNT.KEY_WOW64_64KEY : WinNT.KEY_WOW64_32KEY), phkKey);
            // Stops before writing anything if Software\Classes cannot be opened, for example when
            // HKEY_LOCAL_MACHINE is not writable by the process.
            if (rc != W32Errors.ERROR_SUCCESS) {
                throw new NativeCallException(rc);
            }
            registerComServerInternal(this, phkKey.getValue(), service, use_64bit_registry_view);
        } catch (NativeApiNotAvailable native_api_not_available) {
            // NativeApiNotAvailable from the WinUtils lookup in registerRtdProgId is wrapped, so
            // callers of this method only handle NativeCallException.
            throw new NativeCallException("API call failed", native_api_not_available);
        } finally {
            // Runs on success and on failure; the null check skips the close when the open failed.
            if (phkKey.getValue() != null) {
                ADVAPI_32.RegCloseKey(phkKey.getValue());
            }
        }
    }

    /**
     * Writes directly under HKEY_CLASSES_ROOT through the shared helper, instead of under a chosen
     * root's Software\Classes.
     */
    public static void registerComServer(RtdServerInfo service, boolean use_64bit_registry_view)
            throws NativeApiNotAvailable, NativeCallException
    {
        WindowsHelper windowsHelper = getInstance();
        WinReg.HKEYByReference phkKey = new WinReg.HKEYByReference();
        try {
            // A null subkey makes RegOpenKeyEx return a handle to HKEY_CLASSES_ROOT itself, opened
            // with write access in the chosen view.
            int rc = windowsHelper.getAdvapi32().RegOpenKeyEx(WinReg.HKEY_CLASSES_ROOT, null, 0,
                    WinNT.KEY_WRITE |
                            (use_64bit_registry_view ? WinNT.KEY_WOW64_64KEY : WinNT.KEY_WOW64_32KEY), phkKey);
            if (rc != W32Errors.ERROR_SUCCESS) {
                throw new NativeCallException(rc);
            }
            registerComServerInternal(windowsHelper, phkKey.getValue(), service, use_64bit_registry_view);
        } finally {
            if (phkKey.getValue() != null) {
                windowsHelper.getAdvapi32().RegCloseKey(phkKey.getValue());
            }
        }
    }

    /**
     * Writes the ProgId key with the ProgId as its data and its CLSID subkey holding the server
     * GUID; the view for these two keys comes from whether Windows is 64-bit, not from the
     * caller's flag.
     */
    private static void registerRtdProgId(WindowsHelper windowsHelper, WinReg.HKEY root_hkey, RtdServerInfo service)
            throws NativeCallException, NativeApiNotAvailable
    {
        windowsHelper.registryCreateSetKey(root_hkey, service.comServiceProgId, service.comServiceProgId, WinUtils.getInstance().isWin64());
        windowsHelper.registryCreateSetKey(root_hkey, service.comServiceProgId + '\\' + "CLSID", service.comServiceGUID, WinUtils.getInstance().isWin64());
    }

    /**
     * Writes in the order ProgId, CLSID, TypeLib. An exception part way through leaves the keys
     * already written in place, with nothing rolled back.
     */
    private static void registerComServerInternal(WindowsHelper windowsHelper, WinReg.HKEY root_hkey, RtdServerInfo service, boolean use_64bit_registry_view)
            throws NativeCallException, NativeApiNotAvailable
    {
        registerRtdProgId(windowsHelper, root_hkey, service);
        windowsHelper.registryCreateSetKey(root_hkey, "CLSID\\" + service.comServiceGUID, service.comServiceProgId, use_64bit_registry_view);
        windowsHelper.registryCreateSetKey(root_hkey, "CLSID\\" + service.comServiceGUID + '\\' + "InprocServer32", service.comServicePath, use_64bit_registry_view);
        // The five-argument call writes the named value ThreadingModel with data Both on
        // InprocServer32, the value that isRegistered() checks for.
        windowsHelper.registryCreateSetKey(root_hkey, "CLSID\\" + service.comServiceGUID + '\\' + "InprocServer32", "ThreadingModel", "Both", use_64bit_registry_view);
        windowsHelper.registryCreateSetKey(root_hkey, "CLSID\\" + service.comServiceGUID + '\\' + "ProgId", service.comServiceProgId, use_64bit_registry_view);
        windowsHelper.registryCreateSetKey(root_hkey, "CLSID\\" + service.comServiceGUID + '\\' + "TypeLib", service.comServiceTypeLibGUID, use_64bit_registry_view);
        // The TypeLib entries use version 1.0 and locale 0, with the server path under Win32 and
        // FLAGS set to 0.
        windowsHelper.registryCreateSetKey(root_hkey, "TypeLib\\" + service.comServiceTypeLibGUID, service.comServiceProgId, use_64bit_registry_view);
        windowsHelper.registryCreateSetKey(root_hkey, "TypeLib\\" + service.comServiceTypeLibGUID + '\\' + "1.0", service.comServiceProgId, use_64bit_registry_view);
        windowsHelper.registryCreateSetKey(root_hkey, "TypeLib\\" + service.comServiceTypeLibGUID + '\\' + "1.0\\0", "win32", use_64bit_registry_view);
        windowsHelper.registryCreateSetKey(root_hkey, "TypeLib\\" + service.comServiceTypeLibGUID + '\\' + "1.0\\0\\Win32", service.comServicePath, use_64bit_registry_view);
        windowsHelper.registryCreateSetKey(root_hkey, "TypeLib\\" + service.comServiceTypeLibGUID + '\\' + "1.0\\0\\FLAGS", "0", use_64bit_registry_view);
    }
    
    /**
     * Immutable description of one registration; string fields may be null when read back by
     * getRegisteredServerInfo.
     */
    public static class RtdServerInfo {
        public final String comServiceProgId;
        public final String comServiceGUID;
        public final String comServiceTypeLibGUID;
        public final String comServicePath;
        public final int majorVersion;
        public final int minorVersion;

        public RtdServerInfo(String comServiceProgId, String comServiceGUID, String comServiceTypeLibGUID, String comServicePath, int majorVersion, int minorVersion) {
            this.comServiceProgId = comServiceProgId;
            this.comServiceGUID = comServiceGUID;
            this.comServiceTypeLibGUID = comServiceTypeLibGUID;
            this.comServicePath = comServicePath;
            this.majorVersion = majorVersion;
            this.minorVersion = minorVersion;
        }

        public String getComServiceProgId() {
            return comServiceProgId;
        }

        public String getComServiceGUID() {
            return comServiceGUID;
        }

        public String getComServiceTypeLibGUID() {
            return comServiceTypeLibGUID;
        }

        public String getComServicePath() {
            return comServicePath;
        }

        public int getMajorVersion() {
            return majorVersion;
        }

        public int getMinorVersion() {
            return minorVersion;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o)
                return true;
            if (o == null || getClass() != o.getClass())
                return false;

            RtdServerInfo that = (RtdServerInfo) o;

            if (majorVersion != that.majorVersion)
                return false;
            if (minorVersion != that.minorVersion)
                return false;
            if (comServiceGUID != null ? !comServiceGUID.equals(that.comServiceGUID) : that.comServiceGUID != null)
                return false;
            if (comServicePath != null ? !comServicePath.equals(that.comServicePath) : that.comServicePath != null)
                return false;
            if (comServiceProgId != null ? !comServiceProgId.equals(that.comServiceProgId) : that.comServiceProgId != null)
                return false;
            if (comServiceTypeLibGUID != null ? !comServiceTypeLibGUID.equals(that.comServiceTypeLibGUID) : that.comServiceTypeLibGUID != null)
                return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result = comServiceProgId != null ? comServiceProgId.hashCode() : 0;
            result = 31 * result + (comServiceGUID != null ? comServiceGUID.hashCode() : 0);
            result = 31 * result + (comServiceTypeLibGUID != null ? comServiceTypeLibGUID.hashCode() : 0);
            result = 31 * result + (comServicePath != null ? comServicePath.hashCode() : 0);
            result = 31 * result + majorVersion;
            result = 31 * result + minorVersion;
            return result;
        }

        @Override
        public String toString() {
            // Null fields print as the text null inside the quotes.
            return "RtdServerInfo{" +
                    "progId='" + comServiceProgId + '\'' +
                    ", serviceGUID='" + comServiceGUID + '\'' +
                    ", typeLibGUID='" + comServiceTypeLibGUID + '\'' +
                    ", path='" + comServicePath + '\'' +
                    ", major=" + majorVersion +
                    ", minor=" + minorVersion +
                    '}';
        }
    }

}
