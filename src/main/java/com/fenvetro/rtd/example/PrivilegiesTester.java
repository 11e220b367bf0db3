/*
 * Checks and changes the Windows COM registration of an RTD server. main prints the user name and
 * whether the process runs elevated, then builds the wanted server description. If the CLSID and
 * ProgID keys already exist, it compares the registered description with the wanted one; otherwise
 * it gets an RtdServiceRegistrator for the description and prints its isRegistered() result.
 * registerComServer and unregisterComServer write and remove the ProgID, CLSID and TypeLib key
 * trees directly under Software\Classes of a given root key. checkAlternativeMethod tests
 * Administrators membership by comparing the process token's groups with the built-in
 * Administrators SID.
 */
package com.fenvetro.rtd.example;

import com.fenvetro.rtd.NativeApiNotAvailable;
import com.fenvetro.rtd.NativeCallException;
import com.fenvetro.rtd.RtdServiceRegistrator;
import com.fenvetro.rtd.util.WinUtils;
import com.fenvetro.rtd.win32.ExtendedAdvapi32;
import com.sun.jna.Platform;
import com.sun.jna.platform.win32.Advapi32;
import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.W32Errors;
import com.sun.jna.platform.win32.Win32Exception;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.platform.win32.WinReg;
import com.sun.jna.ptr.IntByReference;

public class PrivilegiesTester {

    /**
     * The ProgID; it is both the key name checked in HKEY_CLASSES_ROOT and the default text
     * written into several keys.
     */
    public static final String RTD_COM_SERVER_NAME = "Pipes.RTD";
    public static final String RTD_COM_SERVER_GUID = "{CCB03EEE-1C68-4214-9FDB-83C607656DF2}";
    public static final String RTD_COM_TYPELIB_GUID = "{67005D54-590D-488c-BDD4-38F1547EBE7A}";
    /**
     * The DLL path written as the InprocServer32 value and the typelib Win32 value.
     */
    public static final String RTD_COM_SERVER_PATH = "D:\\Program Files\\thinkpipes QA\\jars17\\RTDService.dll";

    public static void main(String[] args) throws Exception {
        if (Platform.isWindows()) {
            System.out.println(Advapi32Util.getUserName());
            System.out.println("is = " + WinUtils.getInstance().isAppRunningAsAdminMode());
        }

        RtdServiceRegistrator.RtdServerInfo service_info = new RtdServiceRegistrator.RtdServerInfo(
                RTD_COM_SERVER_NAME,
                RTD_COM_SERVER_GUID,
                RTD_COM_TYPELIB_GUID,
                RTD_COM_SERVER_PATH,
                1, 0
        );

        // Off Windows, isCOMRegistered returns false, so the not-found branch runs.
        if (PrivilegiesTester.isCOMRegistered()) {

            System.out.println("Com Service found.");
            RtdServiceRegistrator.RtdServerInfo existing_info = RtdServiceRegistrator.getRegisteredServerInfo(RTD_COM_SERVER_NAME, false);
            System.out.println("info = " + existing_info);
            // A registrator is created only when the stored description differs from the wanted
            // one; an equal entry prints nothing more.
            if (!existing_info.equals(service_info)) {
                RtdServiceRegistrator registration = RtdServiceRegistrator.getInstance(service_info, false);
                boolean registered = registration.isRegistered();
                System.out.println("registration.isRegistered() = " + registered);
                System.out.println(registered ? "Service updated" : "Service update failed");
            }
        }
        else {
            System.out.println("Com Service NOT found.");
            RtdServiceRegistrator registration = RtdServiceRegistrator.getInstance(service_info, false);
            boolean registered = registration.isRegistered();
            System.out.println("registration.isRegistered() = " + registered);
            System.out.println(registered ? "Service registered" : "Service registration failed");
        }
        if (WinUtils.getInstance().isVistaOrLater() && (!WinUtils.getInstance().isAppRunningAsAdminMode())) {
        }
    }

    /**
     * Returns false off Windows before any registry call.
     */
    public static boolean isCOMRegistered() {

        if (!Platform.isWindows())
            return false;

        // Both the CLSID key and the ProgID key must exist; the &= makes the result false if
        // either one is missing.
        boolean result = Advapi32Util.registryKeyExists(WinReg.HKEY_CLASSES_ROOT, "CLSID\\" + RTD_COM_SERVER_GUID);
        result &= Advapi32Util.registryKeyExists(WinReg.HKEY_CLASSES_ROOT, RTD_COM_SERVER_NAME);
        return result;
    }

    /**
     * Opens root\Software\Classes with KEY_WRITE and throws Win32Exception before writing anything
     * if that open fails. It then creates the ProgID keys, the CLSID entry with its server path,
     * ProgId and TypeLib links, and typelib version 1.0, locale 0, with its Win32 path and flags.
     */
    public static void registerComServer(WinReg.HKEY root_hkey) throws NativeCallException, NativeApiNotAvailable {
        WinReg.HKEYByReference phkKey = new WinReg.HKEYByReference();
        int rc = ExtendedAdvapi32.INSTANCE.RegOpenKeyEx(root_hkey, "Software\\Classes", 0, WinNT.KEY_WRITE, phkKey);
        if (rc != W32Errors.ERROR_SUCCESS) {
            throw new Win32Exception(rc);
        }
        // The opened subkey handle replaces the parameter and is closed at the end.
        root_hkey = phkKey.getValue();

        // Read once and passed to every registryCreateSetKey call below.
        boolean win64 = WinUtils.getInstance().isWin64();

        // The ProgID key and its CLSID subkey, which names the class GUID.
        WinUtils.getInstance().registryCreateSetKey(root_hkey,
                RTD_COM_SERVER_NAME, RTD_COM_SERVER_NAME, win64);
        WinUtils.getInstance().registryCreateSetKey(root_hkey,
                RTD_COM_SERVER_NAME + "\\CLSID", RTD_COM_SERVER_GUID, win64);

        // The class entry, followed by its in-process server path, its ProgId link and its TypeLib
        // link.
        WinUtils.getInstance().registryCreateSetKey(root_hkey,
                "CLSID\\" + RTD_COM_SERVER_GUID, RTD_COM_SERVER_NAME, win64);
        WinUtils.getInstance().registryCreateSetKey(root_hkey,
                "CLSID\\" + RTD_COM_SERVER_GUID + "\\InprocServer32", RTD_COM_SERVER_PATH, win64);
        WinUtils.getInstance().registryCreateSetKey(root_hkey,
                "CLSID\\" + RTD_COM_SERVER_GUID + "\\ProgId", RTD_COM_SERVER_NAME, win64);
        WinUtils.getInstance().registryCreateSetKey(root_hkey,
                "CLSID\\" + RTD_COM_SERVER_GUID + "\\TypeLib", RTD_COM_TYPELIB_GUID, win64);

        WinUtils.getInstance().registryCreateSetKey(root_hkey,
                "TypeLib\\" + RTD_COM_TYPELIB_GUID, RTD_COM_SERVER_NAME, win64);

        WinUtils.getInstance().registryCreateSetKey(root_hkey,
                "TypeLib\\" + RTD_COM_TYPELIB_GUID + "\\1.0", RTD_COM_SERVER_NAME, win64);
        // The locale 0 key holds "win32", and its Win32 subkey holds the DLL path.
        WinUtils.getInstance().registryCreateSetKey(root_hkey,
                "TypeLib\\" + RTD_COM_TYPELIB_GUID + "\\1.0\\0", "win32", win64);
        WinUtils.getInstance().registryCreateSetKey(root_hkey,
                "TypeLib\\" + RTD_COM_TYPELIB_GUID + "\\1.0\\0\\Win32", RTD_COM_SERVER_PATH, win64);

        WinUtils.getInstance().registryCreateSetKey(root_hkey,
                "TypeLib\\" + RTD_COM_TYPELIB_GUID + "\\1.0\\0\\FLAGS", "0", win64);
        // Closes the Software\Classes handle opened above; the caller's root key stays open.
        ExtendedAdvapi32.INSTANCE.RegCloseKey(root_hkey);
    }

    /**
     * Opens the same Software\Classes subkey and deletes keys deepest first, because a key that
     * still has subkeys cannot be deleted. Advapi32Util.registryDeleteKey throws Win32Exception on
     * any failure, such as a key that is already gone, and the deletions after it are then
     * skipped.
     */
    public static void unregisterComServer(WinReg.HKEY root_hkey) {
        WinReg.HKEYByReference phkKey = new WinReg.HKEYByReference();
        int rc = ExtendedAdvapi32.INSTANCE.RegOpenKeyEx(root_hkey, "Software\\Classes", 0, WinNT.KEY_WRITE, phkKey);
        if (rc != W32Errors.ERROR_SUCCESS) {
            throw new Win32Exception(rc);
        }
        root_hkey = phkKey.getValue();

        // The ProgID's CLSID subkey goes before the ProgID key itself.
        Advapi32Util.registryDeleteKey(root_hkey, RTD_COM_SERVER_NAME+"\\CLSID");
        Advapi32Util.registryDeleteKey(root_hkey, RTD_COM_SERVER_NAME);

        // Each subkey of the CLSID entry is removed before the entry itself.
        Advapi32Util.registryDeleteKey(root_hkey, "CLSID\\"+RTD_COM_SERVER_GUID + "\\TypeLib");
        Advapi32Util.registryDeleteKey(root_hkey, "CLSID\\"+RTD_COM_SERVER_GUID + "\\ProgId");
        Advapi32Util.registryDeleteKey(root_hkey, "CLSID\\"+RTD_COM_SERVER_GUID + "\\InprocServer32");
        Advapi32Util.registryDeleteKey(root_hkey, "CLSID\\"+RTD_COM_SERVER_GUID);

        // The typelib tree is removed from the leaves up to the GUID key.
        Advapi32Util.registryDeleteKey(root_hkey, "TypeLib\\" + RTD_COM_TYPELIB_GUID + "\\1.0\\0\\FLAGS");
        Advapi32Util.registryDeleteKey(root_hkey, "TypeLib\\" + RTD_COM_TYPELIB_GUID + "\\1.0\\0\\Win32");
        Advapi32Util.registryDeleteKey(root_hkey, "TypeLib\\" + RTD_COM_TYPELIB_GUID + "\\1.0\\0");
        Advapi32Util.registryDeleteKey(root_hkey, "TypeLib\\" + RTD_COM_TYPELIB_GUID + "\\1.0");
        Advapi32Util.registryDeleteKey(root_hkey, "TypeLib\\" + RTD_COM_TYPELIB_GUID);
        ExtendedAdvapi32.INSTANCE.RegCloseKey(root_hkey);
    }

    /**
     * Prints whether the current process token lists the built-in Administrators group and, on a
     * match, that SID's string form and account name. Each Win32 failure is turned into an
     * exception.
     */
    private static void checkAlternativeMethod() {
        WinNT.HANDLEByReference hAccessToken = new WinNT.HANDLEByReference();
        WinNT.PSIDByReference pAdministratorsGroup = new WinNT.PSIDByReference();
        try {
            // Open the access token associated with the current process for read permission.
            if (!ExtendedAdvapi32.INSTANCE.OpenProcessToken(Kernel32.INSTANCE.GetCurrentProcess(), WinNT.TOKEN_READ | WinNT.TOKEN_QUERY, hAccessToken)) {
                throw new Win32Exception(Kernel32.INSTANCE.GetLastError());
            }

            // The first GetTokenInformation call passes a null buffer and must fail with
            // ERROR_INSUFFICIENT_BUFFER while storing the needed size; a success or any other
            // error code is thrown.
            IntByReference tokenInformationLength = new IntByReference();
            // First call to get length required
            if (Advapi32.INSTANCE.GetTokenInformation(hAccessToken.getValue(), ExtendedAdvapi32.TOKEN_INFORMATION_TokenGroups, null, 0, tokenInformationLength)) {
                throw new RuntimeException("Expected GetTokenInformation to fail with ERROR_INSUFFICIENT_BUFFER");
            }
            int rc = Kernel32.INSTANCE.GetLastError();
            if (rc != W32Errors.ERROR_INSUFFICIENT_BUFFER) {
                throw new Win32Exception(rc);
            }

            // Allocated at exactly the reported byte size, so the second call can fill it.
            WinNT.TOKEN_GROUPS groups = new WinNT.TOKEN_GROUPS(tokenInformationLength.getValue());
            // call again to populate TOKEN_GROUPS structure
            if (!Advapi32.INSTANCE.GetTokenInformation(hAccessToken.getValue(), ExtendedAdvapi32.TOKEN_INFORMATION_TokenGroups, groups, tokenInformationLength.getValue(), tokenInformationLength)) {
                throw new Win32Exception(Kernel32.INSTANCE.GetLastError());
            }

            // Builds the built-in Administrators SID from the NT authority and two subauthorities,
            // the built-in domain and the admins alias; the six unused subauthority slots are 0.
            ExtendedAdvapi32.PSID_IDENTIFIER_AUTHORITY NtAuthority = new ExtendedAdvapi32.PSID_IDENTIFIER_AUTHORITY(ExtendedAdvapi32.SECURITY_NT_AUTHORITY);

            // this call should not fail
            if (!ExtendedAdvapi32.INSTANCE.AllocateAndInitializeSid(NtAuthority, (byte) 2,
                    ExtendedAdvapi32.SECURITY_BUILTIN_DOMAIN_RID,
                    ExtendedAdvapi32.DOMAIN_ALIAS_RID_ADMINS,
                    0, 0, 0, 0, 0, 0, pAdministratorsGroup)) {
                throw new Win32Exception(Kernel32.INSTANCE.GetLastError());
            }
            // EqualSid compares SID contents; the method returns on the first match, so at most
            // one group is printed.
            for (WinNT.SID_AND_ATTRIBUTES sidAndAttribute : groups.getGroups()) {
                if (ExtendedAdvapi32.INSTANCE.EqualSid(pAdministratorsGroup.getValue(), sidAndAttribute.Sid)) {
                    System.out.println("Matched against Admin!");

                    String name = Advapi32Util.convertSidToStringSid(sidAndAttribute.Sid);
                    System.out.println("name = " + name);
                    Advapi32Util.Account account = Advapi32Util.getAccountBySid(sidAndAttribute.Sid);
                    System.out.println("account = " + account.name);
                    return;
                }
            }
                // Reached only when no group matched.
                System.out.println("No Admin credentials!");
        }
        finally
        {
            // Runs on success and on every throw above; each resource is released only if it was
            // obtained, and the SID reference is cleared after FreeSid.
            if (hAccessToken.getValue() != null)
                Kernel32.INSTANCE.CloseHandle(hAccessToken.getValue());
            if (pAdministratorsGroup.getValue() != null) {
                ExtendedAdvapi32.INSTANCE.FreeSid(pAdministratorsGroup.getValue());
                pAdministratorsGroup.setValue(null);
            }
        }
    }
}
