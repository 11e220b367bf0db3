package com.fenvetro.rtd;

import com.fenvetro.rtd.util.WinUtils;
import com.fenvetro.rtd.util.WindowsHelper;
import com.fenvetro.util.JnaUtils;
import com.sun.jna.Platform;
import com.sun.jna.platform.win32.WinError;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.platform.win32.WinReg;

import java.io.File;
import java.io.IOException;

/**
 * RtdService registration helper.
 * Allows follow operations:
 *  - registering Rtd serivce;
 *  - checking validity of service registration.
 *
 * This class works with JNA library.
 *
 */
public class RtdServiceUtils extends WindowsHelper {
	/**
	 * Class Windows registry view. Used to specify target registry view.
	 */
	private enum REGISTRY_VIEW {
		/**
		 * WIN_32 selects the 32-bit registry view (KEY_WOW64_32KEY when opening keys) and WIN_64
		 * the 64-bit view (KEY_WOW64_64KEY).
		 */
		WIN_32,
		WIN_64
	}

	/**
	 * Class for collecting information about Rtd service.
	 * Usage of the fields are same as in RtdServiceRegistrator.RtdServerInfo so see javadoc
	 * for each field there.
	 */
	public static class RtdServiceInfo {
		/** Service COM server program ID. */
		private final String comServiceProgId;
		/**
		 * These strings are used verbatim as registry key names and expected default values, so
		 * they must match the form written at registration.
		 */
		private final String comServiceGUID;
		private final String comServiceTypeLibGUID;
		private final int majorVersion;
		private final int minorVersion;
		/**
		 * The x86 and type library paths are never null after construction; the x64 path may be
		 * null, which skips the 64-bit CLSID entries.
		 */
		private final String x86_library_path;
		private final String x64_library_path;
		private final String tlb_library_path;

		/**
		 * Construct RtdServiceInfo from RtdServerInfo and library files.
		 *
		 * @param service_info - RtdServerInfo to be used
		 * @param rtd_x86_library - x86 Rtd library file to be referenced in registration
		 * @param rtd_x64_library - x64 Rtd library file to be referenced in registration
		 * @param rtd_tlb_library - Rtd type library file that is added to service registration
		 */
		public RtdServiceInfo(RtdServiceRegistrator.RtdServerInfo service_info,
							  File rtd_x86_library, File rtd_x64_library, File rtd_tlb_library)
		{
			// Copies only the signature fields; the library files are resolved to canonical paths
			// by the delegated constructor.
			this(
					service_info.comServiceProgId, service_info.comServiceGUID, service_info.comServiceTypeLibGUID,
					service_info.majorVersion, service_info.minorVersion, rtd_x86_library, rtd_x64_library,
					rtd_tlb_library);
		}

		@Deprecated
		public RtdServiceInfo(String comServiceProgId, String comServiceGUID, String comServiceTypeLibGUID,
							  int majorVersion, int minorVersion, File rtd_x86_library, File rtd_x64_library,
							  File rtd_tlb_library)
		{
			this.comServiceProgId = comServiceProgId;
			this.comServiceGUID = comServiceGUID;
			this.comServiceTypeLibGUID = comServiceTypeLibGUID;
			this.majorVersion = majorVersion;
			this.minorVersion = minorVersion;

			// Only presence is checked here; an existing but unresolvable file still leaves the
			// path null after getLibraryPath.
			if (rtd_x86_library == null)
				throw new IllegalArgumentException("Existing x86 library should be provided");
			if (rtd_tlb_library == null)
				throw new IllegalArgumentException("Existing tlb library should be provided");

			// Paths are canonicalised so that registration and later validation compare the same
			// string; a failed lookup yields null rather than an exception.
			x86_library_path = getLibraryPath(rtd_x86_library);
			x64_library_path = getLibraryPath(rtd_x64_library);
			tlb_library_path = getLibraryPath(rtd_tlb_library);
		}

		/**
		 * Construct RtdServiceInfo from library paths and service signature data
		 *
		 * @param comServiceProgId - Rtd COM service program id (human readable text)
		 * @param comServiceGUID - Rtd COM service GUID.
		 * @param comServiceTypeLibGUID - Rtd library GUID
		 * @param majorVersion - Rtd library major version
		 * @param minorVersion - Rtd library minor version
		 * @param rtd_x86_library_path - x86 Rtd library file path to be referenced in registration
		 * @param rtd_x64_library_path - x64 Rtd library file path to be referenced in registration
		 * @param rtd_tlb_library_path - Rtd type library file path that is added to service registration
		 */
		public RtdServiceInfo(String comServiceProgId, String comServiceGUID, String comServiceTypeLibGUID,
							  int majorVersion, int minorVersion, String rtd_x86_library_path,
							  String rtd_x64_library_path, String rtd_tlb_library_path)
		{
			this.comServiceProgId = comServiceProgId;
			this.comServiceGUID = comServiceGUID;
			this.comServiceTypeLibGUID = comServiceTypeLibGUID;
			this.majorVersion = majorVersion;
			this.minorVersion = minorVersion;

			// Unlike the File constructor, these paths are stored as given, so validation compares
			// them character for character against the registry.
			if (rtd_x86_library_path == null)
				throw new IllegalArgumentException("Existing x86 library should be provided");
			if (rtd_tlb_library_path == null)
				throw new IllegalArgumentException("Existing tlb library should be provided");

			x86_library_path = rtd_x86_library_path;
			x64_library_path = rtd_x64_library_path;
			tlb_library_path = rtd_tlb_library_path;
		}

		/**
		 * Returns the canonical path name of library file.
		 * Returns NULL if the file is NULL or its file path can't be obtained.
		 *
		 * @param library - the file to get its path from
		 * @return Canonical path name of library file or null
		 */
		private String getLibraryPath(File library) {
			// An IOException is swallowed and the path stays null; callers treat a null type
			// library path as not registered.
			String path = null;
			try {
				path = library != null ? library.getCanonicalPath() : null;
			} catch (IOException e) {
			}
			return path;
		}

		public String getX86LibraryPath() {
			return x86_library_path;
		}

		public String getX64LibraryPath() {
			return x64_library_path;
		}

		public String getTypeLibraryPath() {
			return tlb_library_path;
		}
	}

	/**
	 * The availability check runs on every call, so a failure throws even after the singleton
	 * exists. Creation is not synchronized.
	 */
	public static RtdServiceUtils getInstance() throws NativeApiNotAvailable {
		WinUtils win_utils = WinUtils.getInstance();

		// COM registration needs Windows with JNA, and at least Windows XP.
		if (!isCOMAvailable() || !win_utils.isXPOrLater())
			throw new NativeApiNotAvailable("Native API is not available");
		else {
			if (instance == null)
				instance = new RtdServiceUtils();
			return instance;
		}
	}

	/**
	 * Private constructor; use {@link #getInstance()}.
	 *
	 * @throws NativeApiNotAvailable - if native Windows API is not available
	 */
	private RtdServiceUtils() throws NativeApiNotAvailable {
	}

	/**
	 * Is there a per-machine service registration?
	 *
	 * @param service_info - service information to check
	 * @return true if per-machine service registration exists
	 * @throws NativeCallException - on native call errors (inappropriate application rights)
	 */
	public boolean isServiceRegistrationPerMachineValid(RtdServiceInfo service_info) throws NativeCallException {
		return isServiceRegistrationValid(WinReg.HKEY_LOCAL_MACHINE, service_info);
	}

	/**
	 * Is there a per-user service registration?
	 *
	 * @param service_info - service information to check
	 * @return true if per-user service registration exists
	 * @throws NativeCallException - on native call errors (inappropriate user rights)
	 */
	public boolean isServiceRegistrationPerUserValid(RtdServiceInfo service_info) throws NativeCallException {
		return isServiceRegistrationValid(WinReg.HKEY_CURRENT_USER, service_info);
	}

	/**
	 * For administrative mode is there a per-machine service registration?
	 * For non-administrative mode is there a per-user service registration?
	 *
	 * @param service_info - service information to check
	 * @return true if service with current signature is registered
	 * @throws NativeCallException - on native call errors (inappropriate app or user rights)
	 */
	public boolean isServiceRegistrationValid(RtdServiceInfo service_info) throws NativeCallException {
		// Chooses the registry root the same way registerService does, so a check looks where the
		// matching registration wrote.
		if (win_utils.isAppRunningAsAdminMode()) {
			return isServiceRegistrationPerMachineValid(service_info);
		} else {
			return isServiceRegistrationPerUserValid(service_info);
		}
	}

	/**
	 * Checks run in registration order and stop at the first missing part; a null type library
	 * path means not registered.
	 */
	private boolean isServiceRegistrationValid(WinReg.HKEY root_hkey, RtdServiceInfo service_info)
			throws NativeCallException
	{
		if (!checkAppIdRegistration(root_hkey, service_info.comServiceProgId, service_info.comServiceGUID))
			return false;
		if (service_info.getTypeLibraryPath() == null)
			return false;
		if (!checkTypeLibraryRegistration(root_hkey, service_info.comServiceProgId, service_info.comServiceTypeLibGUID,
				service_info.getTypeLibraryPath()))
			return false;
		// A missing x86 path skips the 32-bit check instead of failing it.
		if (service_info.getX86LibraryPath() != null)
			if (!checkLibraryRegistration(root_hkey, service_info.comServiceProgId, service_info.comServiceGUID,
					service_info.comServiceTypeLibGUID, service_info.getX86LibraryPath(), REGISTRY_VIEW.WIN_32))
				return false;
		// The x64 entries are checked only on 64-bit Windows, matching registerService, which
		// writes them only there.
		if (win_utils.isWin64() && service_info.getX64LibraryPath() != null)
			if (!checkLibraryRegistration(root_hkey, service_info.comServiceProgId, service_info.comServiceGUID,
					service_info.comServiceTypeLibGUID, service_info.getX64LibraryPath(), REGISTRY_VIEW.WIN_64))
				return false;
		return true;
	}

	/**
	 * Checks that all necessary keys and values are id TypeLib section for specified service signature.
	 * Return true if all expected values exists and has appropriate data. If one of fields has
	 * another value service is treated as non-registered.
	 *
	 * @param root_hkey - root of checking registry branch
	 * @param progId - program ID of checking service to find
	 * @param typeLibGUID - type library GUID of checking service to find
	 * @param tlb_library_path - path to type library file
	 * @return true if all fields has appropriate values
	 */
	private boolean checkTypeLibraryRegistration(WinReg.HKEY root_hkey, String progId, String typeLibGUID,
												 String tlb_library_path) throws NativeCallException
	{
		// The TypeLib section is read from the native view of the OS: 64-bit on Win64, 32-bit
		// otherwise.
		boolean use_64bit_registry_view = win_utils.isWin64();
		WinReg.HKEYByReference phkKey = new WinReg.HKEYByReference();

		try {
			int rc = ADVAPI_32.RegOpenKeyEx(root_hkey, "Software\\Classes", 0,
					WinNT.KEY_WRITE | (use_64bit_registry_view ? WinNT.KEY_WOW64_64KEY : WinNT.KEY_WOW64_32KEY), phkKey);
			// A nonzero return code, for example when the key is absent or access is denied, is
			// reported as an exception rather than false.
			if (rc != WinError.ERROR_SUCCESS)
				throw new NativeCallException(rc);

			boolean registered = checkAndCompare(phkKey.getValue(),
					"TypeLib\\" + typeLibGUID, null, progId,
					use_64bit_registry_view ? REGISTRY_VIEW.WIN_64 : REGISTRY_VIEW.WIN_32);
			// Uses the non-short-circuit &=, so every key is read even after a mismatch; the
			// result is true only if all five match.
			registered &= checkAndCompare(phkKey.getValue(),
					"TypeLib\\" + typeLibGUID + '\\' + "1.0", null, progId,
					use_64bit_registry_view ? REGISTRY_VIEW.WIN_64 : REGISTRY_VIEW.WIN_32);
			// The version "1.0", locale "0" and platform "win32" are fixed here and must match
			// registerTypeLibrary exactly.
			registered &= checkAndCompare(phkKey.getValue(),
					"TypeLib\\" + typeLibGUID + '\\' + "1.0\\0", null, "win32",
					use_64bit_registry_view ? REGISTRY_VIEW.WIN_64 : REGISTRY_VIEW.WIN_32);
			registered &= checkAndCompare(phkKey.getValue(),
					"TypeLib\\" + typeLibGUID + '\\' + "1.0\\0\\Win32", null, tlb_library_path,
					use_64bit_registry_view ? REGISTRY_VIEW.WIN_64 : REGISTRY_VIEW.WIN_32);
			registered &= checkAndCompare(phkKey.getValue(),
					"TypeLib\\" + typeLibGUID + '\\' + "1.0\\0\\FLAGS", null, "0",
					use_64bit_registry_view ? REGISTRY_VIEW.WIN_64 : REGISTRY_VIEW.WIN_32);
			return registered;
		} finally {
			// The opened handle is closed even when a check throws; a failed open leaves no handle
			// to close.
			if (phkKey.getValue() != null)
				ADVAPI_32.RegCloseKey(phkKey.getValue());
		}
	}

	/**
	 * Checks that all necessary AppId keys and values are registered for specified service.
	 * Return true if all expected values exists and has appropriate data. If one of fields has
	 * another value service is treated as non-registered.
	 *
	 * @param root_hkey - root of checking registry branch
	 * @param progId - program ID of checking service to find
	 * @param serviceGUID - GUID of checking service to find
	 * @return true if all fields has appropriate values
	 */
	private boolean checkAppIdRegistration(WinReg.HKEY root_hkey, String progId,
										   String serviceGUID) throws NativeCallException
	{
		// The ProgId entries use the native view of the OS, like the TypeLib section.
		boolean use_64bit_registry_view = win_utils.isWin64();
		WinReg.HKEYByReference phkKey = new WinReg.HKEYByReference();

		try {
			int rc = ADVAPI_32.RegOpenKeyEx(root_hkey, "Software\\Classes", 0,
					WinNT.KEY_WRITE | (use_64bit_registry_view ? WinNT.KEY_WOW64_64KEY : WinNT.KEY_WOW64_32KEY), phkKey);
			if (rc != WinError.ERROR_SUCCESS)
				throw new NativeCallException(rc);
			// Expects the ProgId key's default value to equal the ProgId itself, and its CLSID
			// subkey to hold the service GUID.
			boolean registered = checkAndCompare(phkKey.getValue(), progId, null, progId,
					use_64bit_registry_view ? REGISTRY_VIEW.WIN_64 : REGISTRY_VIEW.WIN_32);
			registered &= checkAndCompare(phkKey.getValue(), progId + "\\CLSID", null, serviceGUID,
					use_64bit_registry_view ? REGISTRY_VIEW.WIN_64 : REGISTRY_VIEW.WIN_32);
			return registered;
		} finally {
			if (phkKey.getValue() != null)
				ADVAPI_32.RegCloseKey(phkKey.getValue());
		}
	}

	/**
	 * Checks that all necessary keys and values are registered for specified service.
	 * Return true if all expected values exists and has appropriate data. If one of fields has
	 * another value service is treated as non-registered.
	 *
	 * @param root_hkey - root of checking registry branch
	 * @param progId - program ID of checking service to find
	 * @param serviceGUID - GUID of checking service to find
	 * @param typeLibGUID - type library GUID of checking service to find
	 * @param library_path - path to library file
	 * @param registry_mode - specifies which view of registry to use
	 * @return true if all fields has appropriate values
	 */
	private boolean checkLibraryRegistration(WinReg.HKEY root_hkey, String progId, String serviceGUID, String typeLibGUID,
											 String library_path, REGISTRY_VIEW registry_mode)
			throws NativeCallException
	{
		// Unlike the AppId and TypeLib checks, the view comes from registry_mode, so the x86 and
		// x64 CLSID entries are checked separately.
		WinReg.HKEYByReference phkKey = new WinReg.HKEYByReference();

		try {
			int rc = ADVAPI_32.RegOpenKeyEx(root_hkey, "Software\\Classes", 0,
					WinNT.KEY_WRITE | (registry_mode == REGISTRY_VIEW.WIN_64 ? WinNT.KEY_WOW64_64KEY : WinNT.KEY_WOW64_32KEY), phkKey);
			if (rc != WinError.ERROR_SUCCESS)
				throw new NativeCallException(rc);
			boolean registered = checkAndCompare(phkKey.getValue(), "CLSID\\" + serviceGUID,
					null, progId, registry_mode);
			registered &= checkAndCompare(phkKey.getValue(),
					"CLSID\\" + serviceGUID + '\\' + "InprocServer32", null, library_path, registry_mode);
			// ThreadingModel is the only named value checked; the other entries compare the key's
			// default value.
			registered &= checkAndCompare(phkKey.getValue(),
					"CLSID\\" + serviceGUID + '\\' + "InprocServer32", "ThreadingModel",
					"Both", registry_mode);
			registered &= checkAndCompare(phkKey.getValue(),
					"CLSID\\" + serviceGUID + '\\' + "ProgId", null, progId, registry_mode);
			registered &= checkAndCompare(phkKey.getValue(),
					"CLSID\\" + serviceGUID + '\\' + "TypeLib", null, typeLibGUID, registry_mode);
			return registered;
		} finally {
			if (phkKey.getValue() != null)
				ADVAPI_32.RegCloseKey(phkKey.getValue());
		}
	}

	/**
	 * Checks that checking registry key exists and its value has expected value.
	 * Value can be empty string but can't be null.
	 *
	 * @param root_hkey - root of checking registry branch
	 * @param key - checking subkey
	 * @param valueName - checking value name
	 * @param compare_to - expected value of checking key
	 * @param registry_mode - specifies 32/64 view of registry to use
	 * @return true if checking key has expected value
	 */
	private boolean checkAndCompare(WinReg.HKEY root_hkey, String key, String valueName, String compare_to,
									REGISTRY_VIEW registry_mode)
			throws NativeCallException
	{
		// A null expected value is a programming error; an empty string is allowed and matches an
		// empty registry value.
		assert compare_to != null;

		boolean use_64bit_registry_view = (registry_mode == REGISTRY_VIEW.WIN_64);

		// With a value name, the value must exist; with a null or empty name, only the key must
		// exist and its default value is compared.
		if (valueName != null && !valueName.isEmpty()) {
			if (registryValueExists(root_hkey, key, valueName, use_64bit_registry_view)) {
				String registry_value = registryGetStringValue(root_hkey, key, valueName, use_64bit_registry_view);
				return compare_to.equals(registry_value);
			} else
				return false;
		} else {
			if (registryKeyExists(root_hkey, key, use_64bit_registry_view)) {
				// valueName is null or empty here, so the key's default value is read.
				String registry_value = registryGetStringValue(root_hkey, key, valueName, use_64bit_registry_view);
				return compare_to.equals(registry_value);
			} else
				return false;
		}
	}

	/**
	 * Register per-user Rtd server with specified signature and library/tlb library files.
	 * It uses specified 32/64 registry view for writing depending on specified library
	 * presence: x86 library writes to x32 registry view, x64 - to x64 registry view or
	 * both if specified.
	 *
	 * @param service_info - RtdServiceInfo object that contains service information
	 */
	public void registerServicePerUser(RtdServiceInfo service_info)
			throws NativeCallException
	{
		registerService(WinReg.HKEY_CURRENT_USER, service_info);
	}

	/**
	 * Register per-machine Rtd server with specified signature and library/tlb library files.
	 * It uses specified 32/64 registry view for writing depending on specified library
	 * presence: x86 library writes to x32 registry view, x64 - to x64 registry view or
	 * both if specified.
	 *
	 * @param service_info - RtdServiceInfo object that contains service information
	 */
	public void registerServicePerMachine(RtdServiceInfo service_info)
			throws NativeCallException
	{
		registerService(WinReg.HKEY_LOCAL_MACHINE, service_info);
	}

	/**
	 * Register per-machine/user Rtd server with specified signature and library/tlb library files
	 * depending on current app rights state.
	 *
	 * @see #registerServicePerMachine(RtdServiceInfo)
	 * @see #registerServicePerUser(RtdServiceInfo)
	 */
	public void registerService(RtdServiceInfo service_info)
			throws NativeCallException
	{
		if (win_utils.isAppRunningAsAdminMode())
			registerServicePerMachine(service_info);
		else
			registerServicePerUser(service_info);
	}

	/**
	 * Register per-machine/user Rtd server with specified signature and library/tlb library files.
	 * It uses specified 32/64 registry view for writing depending on library presence: x86 library
	 * to x32 registry view, x64 - to x64 registry view or both if specified.
	 */
	private void registerService(WinReg.HKEY root_hkey, RtdServiceInfo service_info)
			throws NativeCallException
	{
		// Order matters for partial failure: an exception from a later step leaves earlier entries
		// written, and validation then reports not registered.
		registerAppId(root_hkey, service_info.comServiceProgId, service_info.comServiceGUID);
		registerTypeLibrary(root_hkey, service_info.comServiceProgId, service_info.comServiceTypeLibGUID,
				service_info.getTypeLibraryPath());
		if (service_info.getX86LibraryPath() != null)
			registerLibrary(root_hkey, service_info.comServiceProgId, service_info.comServiceGUID,
					service_info.comServiceTypeLibGUID, service_info.getX86LibraryPath(), REGISTRY_VIEW.WIN_32);
		// On 32-bit Windows the x64 library is ignored even if given, matching the validation
		// check.
		if (win_utils.isWin64() && service_info.getX64LibraryPath() != null)
			registerLibrary(root_hkey, service_info.comServiceProgId, service_info.comServiceGUID,
					service_info.comServiceTypeLibGUID, service_info.getX64LibraryPath(), REGISTRY_VIEW.WIN_64);
	}

	/**
	 * Create or set TypeLib section in Software\Classes.
	 *
	 * @param root_hkey - root of writing registry branch
	 * @param progId - program ID of checking service to find
	 * @param typeLibGUID - type library GUID of checking service
	 * @param tlb_library_path - path to library file
	 *
	 */
	private void registerTypeLibrary(WinReg.HKEY root_hkey, String progId, String typeLibGUID, String tlb_library_path)
			throws NativeCallException
	{
		// The TypeLib section is written to the native view of the OS, like the matching check.
		boolean use_64bit_registry_view = win_utils.isWin64();
		WinReg.HKEYByReference phkKey = new WinReg.HKEYByReference();

		try {
			int rc = ADVAPI_32.RegOpenKeyEx(root_hkey, "Software\\Classes", 0,
					WinNT.KEY_WRITE | (use_64bit_registry_view ? WinNT.KEY_WOW64_64KEY : WinNT.KEY_WOW64_32KEY), phkKey);
			if (rc != WinError.ERROR_SUCCESS)
				throw new NativeCallException(rc);
			// Each call creates the key if it is missing or overwrites its default value, so
			// registering again is idempotent.
			win_utils.registryCreateSetKey(phkKey.getValue(),
					"TypeLib\\" + typeLibGUID, progId, use_64bit_registry_view);
			win_utils.registryCreateSetKey(phkKey.getValue(),
					"TypeLib\\" + typeLibGUID + '\\' + "1.0", progId, use_64bit_registry_view);
			win_utils.registryCreateSetKey(phkKey.getValue(),
					"TypeLib\\" + typeLibGUID + '\\' + "1.0\\0", "win32", use_64bit_registry_view);
			// The type library path is stored as given and must equal what
			// checkTypeLibraryRegistration compares later.
			win_utils.registryCreateSetKey(phkKey.getValue(),
					"TypeLib\\" + typeLibGUID + '\\' + "1.0\\0\\Win32", tlb_library_path, use_64bit_registry_view);
			win_utils.registryCreateSetKey(phkKey.getValue(),
					"TypeLib\\" + typeLibGUID + '\\' + "1.0\\0\\FLAGS", "0", use_64bit_registry_view);
		} finally {
			if (phkKey.getValue() != null)
				ADVAPI_32.RegCloseKey(phkKey.getValue());
		}
	}

	/**
	 * Create or set ProgId/CLSID sections in Software\Classes.
	 *
	 * @param root_hkey - root of writing registry branch
	 * @param progId - program ID of checking service to find
	 * @param serviceGUID - GUID of checking service
	 *
	 */
	private void registerAppId(WinReg.HKEY root_hkey, String progId, String serviceGUID)
			throws NativeCallException
	{
		boolean use_64bit_registry_view = win_utils.isWin64();
		WinReg.HKEYByReference phkKey = new WinReg.HKEYByReference();

		try {
			int rc = ADVAPI_32.RegOpenKeyEx(root_hkey, "Software\\Classes", 0,
					WinNT.KEY_WRITE | (use_64bit_registry_view ? WinNT.KEY_WOW64_64KEY : WinNT.KEY_WOW64_32KEY), phkKey);
			if (rc != WinError.ERROR_SUCCESS)
				throw new NativeCallException(rc);
			// The ProgId key's default value is the ProgId itself; checkAppIdRegistration expects
			// exactly that.
			win_utils.registryCreateSetKey(phkKey.getValue(), progId, progId, use_64bit_registry_view);
			win_utils.registryCreateSetKey(phkKey.getValue(), progId + '\\' + "CLSID", serviceGUID, use_64bit_registry_view);
		} finally {
			if (phkKey.getValue() != null)
				ADVAPI_32.RegCloseKey(phkKey.getValue());
		}
	}

	/**
	 * Create or set CLSID section in Software\Classes.
	 *
	 * @param root_hkey - root of writing registry branch
	 * @param progId - program ID of checking service to find
	 * @param serviceGUID - GUID of checking service
	 * @param typeLibGUID - type library GUID of checking service
	 * @param library_path - path to library file
	 * @param registry_mode - specifies which view of registry to use
	 */
	private void registerLibrary(WinReg.HKEY root_hkey, String progId, String serviceGUID, String typeLibGUID,
								 String library_path, REGISTRY_VIEW registry_mode)
			throws NativeCallException
	{
		// The view follows registry_mode, so calls for the x86 and x64 libraries write separate
		// CLSID trees.
		boolean use_64bit_registry_view = (registry_mode == REGISTRY_VIEW.WIN_64);
		WinReg.HKEYByReference phkKey = new WinReg.HKEYByReference();

		try {
			int rc = ADVAPI_32.RegOpenKeyEx(root_hkey, "Software\\Classes", 0,
					WinNT.KEY_WRITE | (use_64bit_registry_view ? WinNT.KEY_WOW64_64KEY : WinNT.KEY_WOW64_32KEY), phkKey);
			if (rc != WinError.ERROR_SUCCESS)
				throw new NativeCallException(rc);
			win_utils.registryCreateSetKey(phkKey.getValue(), "CLSID\\" + serviceGUID,
					progId, use_64bit_registry_view);
			win_utils.registryCreateSetKey(phkKey.getValue(), "CLSID\\" + serviceGUID + '\\' + "InprocServer32",
					library_path, use_64bit_registry_view);
			// This overload sets the named ThreadingModel value rather than the key's default
			// value.
			win_utils.registryCreateSetKey(phkKey.getValue(), "CLSID\\" + serviceGUID + '\\' + "InprocServer32",
					"ThreadingModel", "Both", use_64bit_registry_view);
			win_utils.registryCreateSetKey(phkKey.getValue(), "CLSID\\" + serviceGUID + '\\' + "ProgId",
					progId, use_64bit_registry_view);
			win_utils.registryCreateSetKey(phkKey.getValue(), "CLSID\\" + serviceGUID + '\\' + "TypeLib",
					typeLibGUID, use_64bit_registry_view);
		} finally {
			if (phkKey.getValue() != null)
				ADVAPI_32.RegCloseKey(phkKey.getValue());
		}
	}

	/**
	 * Windows CE is excluded along with non-Windows platforms and missing JNA.
	 */
	public static boolean isCOMAvailable() {
		if (!Platform.isWindows() || Platform.isWindowsCE() || !JnaUtils.isJnaAvailable())
			return false;
		return true;
	}

	/**
	 * Shared by all getInstance callers; set only after the platform checks pass.
	 */
	private static RtdServiceUtils instance; // lazily created singleton
	private final WinUtils win_utils = WinUtils.getInstance();
}
