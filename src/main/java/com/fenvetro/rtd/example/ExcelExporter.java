/*
 * Puts the text of Book1.xml on the system clipboard twice. The first copy goes through AWT, using
 * a Transferable that offers one Excel MIME flavor, and the available flavors are printed before
 * and after it is set. The second copy goes straight to the native clipboard under the format
 * registered as "XML Spreadsheet". That second path uses a WClipboard subclass that calls the
 * private publishClipboardData method by reflection. It opens the clipboard, publishes each format
 * and byte-array pair, and closes the clipboard in a finally block. Both paths take the text from
 * ExcelTransferable.getTransferData, which reads the whole file.
 */
package com.fenvetro.rtd.example;

import com.fenvetro.rtd.win32.ExtendedUser32;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import sun.awt.windows.WClipboard;

public class ExcelExporter {

    public static void main(String[] args) throws InterruptedException, NoSuchMethodException, IOException, UnsupportedFlavorException, InvocationTargetException, IllegalAccessException {
        ExcelTransferable excelFile = new ExcelTransferable(new File("Book1.xml"));
        Clipboard cb = Toolkit.getDefaultToolkit().getSystemClipboard();
        DataFlavor[] flavors = cb.getAvailableDataFlavors();
        System.out.println("Before: ");
        for (DataFlavor flavor : flavors) {
            System.out.println(flavor);
        }
        // A null owner means no ClipboardOwner is told when other content later replaces this one.
        cb.setContents(excelFile, null);
        flavors = cb.getAvailableDataFlavors();
        System.out.println("After: ");
        for (DataFlavor flavor : flavors) {
            System.out.println(flavor);
        }

        PEBClip cl = new PEBClip();

        // Win32 RegisterClipboardFormat returns the same id for the same name in every process,
        // and 0 on failure, which the check below tests.
        int format = ExtendedUser32.INSTANCE.RegisterClipboardFormat("XML Spreadsheet").intValue();
        System.out.println("format = " + format);
        // getTransferData never reads its flavor argument, so null still gives the file text;
        // getBytes encodes that text with the platform default charset.
        if (format != 0)
            cl.setData(format, ((String)excelFile.getTransferData(null)).getBytes());
        else
            System.out.println("Error receiveing format");
    }

    private static class ExcelTransferable implements Transferable {
        /**
         * The file whose whole contents getTransferData returns on every call.
         */
        File file = null;

        public ExcelTransferable(File file) {
            try {
                this.file = file;
            } catch (Exception e) {
                System.out.println("Error in the constructor of the ExcelTransferable");
            }
        }

        @Override
        public DataFlavor[] getTransferDataFlavors() {
            System.out.println("ExcelExporter$ExcelTransferable.getTransferDataFlavors");
            DataFlavor[] df = new DataFlavor[1];
            try {
                // The representation class is String, which matches the object getTransferData
                // returns.
                df[0] = new DataFlavor("application/vnd.ms-excel; class=java.lang.String", null);
            } catch (Exception e) {
                System.out.println("Error in the getTransferDataFlavors");
            }
            return df;
        }

        @Override
        public boolean isDataFlavorSupported(DataFlavor flavor) {
            System.out.println("ExcelExporter$ExcelTransferable.isDataFlavorSupported");
            System.out.println("flavor = " + flavor);
            // Only the MIME type without its parameters is compared, so any representation class
            // with this type is accepted.
            if (flavor.isMimeTypeEqual("application/vnd.ms-excel")) {
                return true;
            } else {
                return false;
            }
        }

        @Override
        public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
            FileInputStream is = new FileInputStream(file);
            // The buffer is sized from file.length(), so the file must fit in an int-sized array.
            byte[] buf = new byte[(int) file.length()];
            int count = 0;
            // One read may return fewer bytes than asked, so each call asks only for the bytes
            // still missing; for a 10-byte file, a first read of 6 makes the next call ask for 4
            // at offset 6.
            while (count < file.length()) {
                count += is.read(buf, count, buf.length - count);
            }
            is.close();
            // The bytes are decoded with the platform default charset.
            return new String(buf) ;
        }
    }

    /**
     * Extends the JDK's Windows clipboard so that the inherited openClipboard and closeClipboard,
     * and the reflected private method, all act on this instance.
     */
    public static class PEBClip extends WClipboard {

        private Method m = null;

        public PEBClip() throws NoSuchMethodException {
            // Looks up publishClipboardData(long, byte[]) declared on WClipboard itself and turns
            // off its access check once; every later setData call reuses this Method.
            m = WClipboard.class.getDeclaredMethod("publishClipboardData", new Class[] { long.class, (new byte[0]).getClass() });
            m.setAccessible(true);
        }

        public synchronized void setData(long format, byte[] data)
                throws IllegalAccessException, InvocationTargetException
        {
            // Wraps one format and its data as one-element arrays.
            setData( new long[] { format }, new byte[][] { data } );
        }

        public synchronized void setData(long[] format, byte[][] data)
                throws IllegalAccessException, InvocationTargetException
        {
            // Passes this instance as the clipboard owner while the data is published.
            openClipboard(this);

            //BE SURE TO CALL CLOSE!!!! - OpenClipboard cannot be called by other windows
            try {
                // Pairs format[i] with data[i] and stops at the shorter array, so 3 formats with 2
                // byte arrays publish only 2 entries.
                for (int i = 0; i < format.length && i < data.length; i++) {
                    myPublishClipboardData(format[i], data[i]);
                }
            } finally {
                closeClipboard();
            }
        }

        /**
         * Method.invoke takes Object arguments, so the format is boxed as a Long; anything the
         * target throws comes back wrapped in InvocationTargetException.
         */
        protected void myPublishClipboardData(long format, byte[] bytes)
                throws IllegalAccessException, InvocationTargetException
        {
            //This is a hack to provide a way to access WClipboard's publishClipboardData method
            m.invoke(this, new Object[] { new Long(format), bytes } );
        }
    }

}
