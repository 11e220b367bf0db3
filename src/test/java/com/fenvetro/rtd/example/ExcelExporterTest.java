/*
 * Builds the nested ExcelTransferable for a file through reflection and puts it on a private
 * Clipboard rather than the system one. The test then checks that the first flavor offered is the
 * application/vnd.ms-excel MIME type.
 */
package com.fenvetro.rtd.example;

import org.junit.Test;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.io.File;
import java.lang.reflect.Constructor;

import static org.junit.Assert.assertTrue;

public class ExcelExporterTest {

    @Test
    public void clipboardSeesTheExcelFlavor() throws Exception {
        Constructor<?> constructor = Class.forName(ExcelExporter.class.getName() + "$ExcelTransferable")
                .getDeclaredConstructor(File.class);
        // getDeclaredConstructor finds the constructor whatever its access, and setAccessible lets
        // the test call it.
        constructor.setAccessible(true);
        Clipboard clipboard = new Clipboard("test");
        clipboard.setContents((Transferable) constructor.newInstance(new File("Book1.xml")), null);
        DataFlavor excel = new DataFlavor("application/vnd.ms-excel; class=java.lang.String");
        assertTrue(clipboard.getAvailableDataFlavors()[0].isMimeTypeEqual(excel));
        assertTrue(clipboard.isDataFlavorAvailable(excel));
    }
}
