/*
 * Tests SysOutCapturer for its two kinds of target. The ">NIL" target prints nothing, creates no
 * file, and both logging calls return false. A file target gets a start line and then a
 * timestamped line for each message, and both calls return true. A second capturer given a name
 * that is already taken writes to a new file.
 */
package frontend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.List;
import org.junit.Test;

public class SysOutCapturerTest {

    @Test
    public void nilTargetLogsAndPrintsNothing() {
        // System.out is swapped for a buffer so the test can check that nothing was printed. The
        // finally block puts the console back even if an assertion fails.
        PrintStream console = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed));
        SysOutCapturer capturer = new SysOutCapturer(">NIL");
        try {
            assertFalse(capturer.printAndLog("status"));
            assertFalse(capturer.printLnAndLog("message"));
        } finally {
            System.setOut(console);
        }
        assertEquals("", printed.toString());
        assertFalse(new File(">NIL").exists());
    }

    @Test
    public void fileTargetGetsStartAndTimestampedLinesAndSecondCapturerANewFile() throws Exception {
        // Files left over from earlier runs are deleted. Otherwise an existing captest1.msg could
        // change which file name each capturer gets.
        for (File old : new File(".").listFiles((dir, name) -> name.matches("captest\\d+\\.msg"))) old.delete();
        SysOutCapturer first = new SysOutCapturer("captest1.msg");
        assertTrue(first.printLnAndLog("first message"));
        assertTrue(first.printAndLog("second message"));
        // getLAST_OUTPUT returns the latest message as it was passed in, without the timestamp
        // that the file line carries.
        assertEquals("second message", first.getLAST_OUTPUT());

        List<String> lines = Files.readAllLines(new File(first.getOUTPUT_FILE()).toPath());
        // There are three lines: the start line plus one per message. This shows printAndLog also
        // writes a complete line to the file.
        assertEquals(3, lines.size());
        assertTrue(lines.get(0).startsWith("Potentiostat started: "));
        // Each line has the form month/day/year, a 12-hour time with AM or PM, a colon, a tab, and
        // then the message.
        assertTrue(lines.get(1).matches("\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d:\\d\\d [AP]M: \tfirst message"));

        SysOutCapturer second = new SysOutCapturer("captest1.msg");
        assertTrue(second.printLnAndLog("other cell"));
        // The name is already taken, so a "1" is added before the extension. The first file still
        // has its three lines.
        assertEquals("captest11.msg", second.getOUTPUT_FILE());
        assertEquals(2, Files.readAllLines(new File(second.getOUTPUT_FILE()).toPath()).size());
        assertEquals(3, Files.readAllLines(new File(first.getOUTPUT_FILE()).toPath()).size());
    }
}
