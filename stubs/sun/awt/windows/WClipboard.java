/*
 * Stand-in for the Windows JDK's own sun.awt.windows.WClipboard, which JDKs on other systems lack.
 * It has only what ExcelExporter.PEBClip uses, and keeps the data it is given by format in memory
 * instead of on the Windows clipboard.
 */
package sun.awt.windows;

import java.util.HashMap;
import java.util.Map;

public class WClipboard {

    private final Map<Long, byte[]> data = new HashMap<Long, byte[]>();

    // There is no system clipboard to lock, so opening and closing do nothing.
    public void openClipboard(Object newOwner) {
    }

    public void closeClipboard() {
    }

    private void publishClipboardData(long format, byte[] bytes) {
        data.put(format, bytes);
    }
}
