package eventlog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EventLoggerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void closeLogsOfEarlierTests() {
        EventLogger.cloose();
    }

    /** The export, unzipped, as ISO-8859-1 text so that each byte stays one char. */
    private String export(byte[] status) throws Exception {
        String path = EventLogger.exportZip(context, status);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = new GZIPInputStream(new FileInputStream(path))) {
            in.transferTo(out);
        }
        return new String(out.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    private static String le(int n) {
        return new String(EventLogger.intToByte(n), StandardCharsets.ISO_8859_1);
    }

    @Test
    public void loggedEventsComeBackInTheExport() throws Exception {
        EventLogger.init(context);
        EventLogger.print(EventLogger.EVENT_LAUNCH);
        EventLogger.printValue(1100, "web");
        String text = export(new byte[]{7});

        assertTrue(text.startsWith("StatusBin,Length=1\r\n\u0007\r\nStatusBinEnd\r\nEventBin,Length=8\r\n" + le(101)));
        int bin = text.indexOf("EventBin,Length=8\r\n") + 19;
        assertEquals("\r\nEventBinEnd\r\n", text.substring(bin + 8, bin + 23));
        int value = text.indexOf("EventWithValue,Length=15\r\n") + 26;
        assertEquals(le(1100) + "\tweb\t", text.substring(value, value + 9));
        assertTrue(text.endsWith("\r\nEventWithValueEnd\r\n"));
        // the export starts new, empty logs
        assertTrue(export(new byte[0]).contains("EventBin,Length=0\r\n"));
    }

    @Test
    public void eventsAreDroppedWhileNoLogIsOpen() throws Exception {
        EventLogger.print(EventLogger.EVENT_LAUNCH);
        EventLogger.printValue(1100, "web");
        String text = export(new byte[0]);
        assertTrue(text.contains("EventBin,Length=0\r\n\r\nEventBinEnd\r\n"));
        assertFalse(text.contains("EventWithValue"));
    }
}
