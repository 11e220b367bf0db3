/*
 * Loads a native library through JNA and forwards version and GUID queries to it. Loading is tried
 * only when the os.name property contains "Windows"; on other systems loadLibrary returns false
 * without logging. A SecurityException or UnsatisfiedLinkError during loading is logged and leaves
 * apiAvailable false.
 */
package com.fenvetro.rtd.experimental;

import com.fenvetro.logging.Logging;
import com.sun.jna.Native;
import com.sun.jna.win32.StdCallLibrary;
import com.sun.jna.win32.W32APIOptions;

public class RtdServiceLibrary {

    protected static final Logging log = Logging.getLogging(RtdServiceLibrary.class);

    private static final String OS_NAME_PROPERTY = "os.name";

    private String  libraryName;
    private boolean apiAvailable;
    private RtdService service;

    /**
     * JNA binds each method to the library function of the same name using the stdcall convention.
     */
    public interface RtdService extends StdCallLibrary {
        int getMajorVersion();

        int getMinorVersion();

        String getServiceGUID();

        String getTypeLibraryGUID();
    }

    public RtdServiceLibrary(String libraryName) {
        this.libraryName = libraryName;
        this.apiAvailable = false;
    }

    public boolean loadLibrary() {
        if (System.getProperty(OS_NAME_PROPERTY).contains("Windows")) {
            try {
                // UNICODE_OPTIONS makes JNA treat Strings as wide-character strings; a missing
                // library or symbol surfaces as UnsatisfiedLinkError.
                service = (RtdService) Native.loadLibrary(libraryName, RtdService.class, W32APIOptions.UNICODE_OPTIONS);
                apiAvailable = true;
            } catch (SecurityException ignored) {
                log.warn(libraryName + " could not be loaded due to security restrictions");
            } catch (UnsatisfiedLinkError e) {
                log.warn(libraryName + " could not be loaded:" + e);
            }
        }
        return apiAvailable;
    }

    // The getters call the library loaded by loadLibrary, which must have returned true.
    public int getMajorVersion() {
        // Without a successful load, service is null and each of these calls throws
        // NullPointerException.
        return service.getMajorVersion();
    }

    public int getMinorVersion() {
        return service.getMinorVersion();
    }

    public String getServiceGUID() {
        return service.getServiceGUID();
    }

    public String getTypeLibraryGUID() {
        return service.getTypeLibraryGUID();
    }
}
