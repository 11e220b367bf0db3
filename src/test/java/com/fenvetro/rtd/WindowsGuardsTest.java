/*
 * Checks the guards on Windows-only helpers: JNA loads, yet every getInstance throws
 * NativeApiNotAvailable, and the COM probes and library loading report false. It also checks that
 * RtdServiceInfo rejects a missing sixth argument or missing File arguments.
 */
package com.fenvetro.rtd;

import com.fenvetro.excel.ExcelHelper;
import com.fenvetro.rtd.example.PrivilegiesTester;
import com.fenvetro.rtd.experimental.RtdServiceLibrary;
import com.fenvetro.rtd.util.WinUtils;
import com.fenvetro.rtd.util.WindowsHelper;
import com.fenvetro.util.JnaUtils;
import org.junit.Test;

import java.io.File;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Off Windows, the Windows helpers stop at their own guards.
 */
@SuppressWarnings("deprecation")
public class WindowsGuardsTest {

    /**
     * A Runnable cannot throw the checked NativeApiNotAvailable, so this interface lets the
     * getInstance method references be passed in.
     */
    private interface NativeCall {
        void run() throws NativeApiNotAvailable;
    }

    private static void assertNotAvailable(NativeCall call) {
        try {
            call.run();
            // fail throws an AssertionError, which the catch below does not take, so a call that
            // returns normally fails the test.
            fail("expected NativeApiNotAvailable");
        } catch (NativeApiNotAvailable expected) {
        }
    }

    @Test
    public void helpersRefuseOffWindows() {
        // With JNA present, each refusal below comes from the platform guard and not from a
        // missing JNA.
        assertTrue(JnaUtils.isJnaAvailable());
        final RtdServiceRegistrator.RtdServerInfo info =
                new RtdServiceRegistrator.RtdServerInfo("Test.RTD", "{guid}", "{tlb}", "rtd.dll", 1, 0);
        assertNotAvailable(ExcelHelper::getInstance);
        assertNotAvailable(WindowsHelper::getInstance);
        assertNotAvailable(WinUtils::getInstance);
        assertNotAvailable(RtdServiceUtils::getInstance);
        assertNotAvailable(() -> RtdServiceRegistrator.getInstance(info));
        assertNotAvailable(() -> RtdServiceRegistrator.getInstance(info, false));
        assertFalse(RtdServiceUtils.isCOMAvailable());
        assertFalse(RtdServiceRegistrator.isCOMAvailable());
        assertFalse(PrivilegiesTester.isCOMRegistered());
        assertFalse(new RtdServiceLibrary("RTDService").loadLibrary());
    }

    @Test
    public void serviceInfoNeedsX86AndTypeLibrary() {
        File library = new File("rtd.dll");
        try {
            // A null sixth argument must be rejected, and the case below rejects the two File
            // arguments as null.
            new RtdServiceUtils.RtdServiceInfo("Test.RTD", "{guid}", "{tlb}", 1, 0, null, library, library);
            fail("expected IllegalArgumentException");
        } catch (IllegalArgumentException expected) {
        }
        try {
            new RtdServiceUtils.RtdServiceInfo("Test.RTD", "{guid}", "{tlb}", 1, 0, "rtd.dll", null, null);
            fail("expected IllegalArgumentException");
        } catch (IllegalArgumentException expected) {
        }
    }
}
