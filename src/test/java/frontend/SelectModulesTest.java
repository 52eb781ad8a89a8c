/*
 * Tests the serial and USB questionnaires in SelectModules by passing each run's answers to
 * TestBench.typeLines, calling the questionnaire with true, and checking the devices it returns
 * through their getters. Device lists come either from a file that the helper writes into the
 * working directory, or from answers typed in one by one. USB vendor and product IDs are checked
 * as shorts, and the device type is checked as a number.
 */
package frontend;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import backend.SerialInterface;
import backend.UsbInstruments;
import bench.TestBench;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import org.junit.Test;

/**
 * The serial and USB questionnaires, answered as a user would.
 */
public class SelectModulesTest {

    /**
     * Creates or overwrites the named file in the working directory with one entry per line. It
     * returns the name, so a call can stand in place of the typed file-name answer.
     */
    private static String write(String name, String... lines) throws Exception {
        Files.write(new File(name).toPath(), List.of(lines));
        return name;
    }

    @Test
    public void readsSerialDevicesFromFile() throws Exception {
        // The file starts with a header line beginning with "#" and ends with a "none:0:" entry.
        // Only the first two parsed entries are asserted, and each keeps its port and type strings
        // as given.
        TestBench.typeLines("f", write("serial.txt", "# port:type:", "/dev/ttyUSB0:p:", "/dev/ttyUSB1:v:", "none:0:"), "3");
        SerialInterface serial = SelectModules.serialQuestionnaire(true);
        assertArrayEquals(new String[]{"/dev/ttyUSB0", "p"}, serial.getSERIAL_INSTRUMENTS()[0]);
        assertArrayEquals(new String[]{"/dev/ttyUSB1", "v"}, serial.getSERIAL_INSTRUMENTS()[1]);
    }

    @Test
    public void takesSerialDevicesByHand() throws Exception {
        // At the second device, the limit, no further device is offered.
        TestBench.typeLines("m", "y", "2", "/dev/ttyS4", "p", "y", "y", "/dev/ttyS5", "v", "y");
        // The answers before this call describe two devices. Each device takes a port, a type
        // letter and a "y".
        SerialInterface serial = SelectModules.serialQuestionnaire(true);
        assertArrayEquals(new String[]{"/dev/ttyS4", "p"}, serial.getSERIAL_INSTRUMENTS()[0]);
        assertArrayEquals(new String[]{"/dev/ttyS5", "v"}, serial.getSERIAL_INSTRUMENTS()[1]);
    }

    @Test
    public void readsUsbDevicesFromFile() throws Exception {
        // IDs are written in hexadecimal. For example, "1f3b" is read as the short 0x1f3b, and the
        // type field "0002" becomes 2.
        TestBench.typeLines("f", write("usb.txt", "# vendor:product:type:", "1f3b:04e5:0001:", "05e6:2700:0002:",
                "0000:0000:0000:"), "3");
        UsbInstruments usb = SelectModules.usbQuestionnaire(true);
        assertEquals(2, usb.getUSB_INSTRUMENT_COUNT());
        assertArrayEquals(new short[]{0x1f3b, 0x04e5, 1}, usb.getUSB_INSTRUMENTS()[0]);
        assertArrayEquals(new short[]{0x05e6, 0x2700, 2}, usb.getUSB_INSTRUMENTS()[1]);
    }

    @Test
    public void takesOneDeviceByHandWhenCountIsZero() throws Exception {
        // A device count of "0" still leads to one device being entered by hand.
        TestBench.typeLines("m", "y", "0", "/dev/ttyS4", "p", "y");
        SerialInterface serial = SelectModules.serialQuestionnaire(true);
        assertArrayEquals(new String[]{"/dev/ttyS4", "p"}, serial.getSERIAL_INSTRUMENTS()[0]);
        // For USB, the one hand-typed entry has the form "vendor:product". The type letter "p"
        // given here shows up as type 1 in the third slot.
        TestBench.typeLines("m", "y", "0", "1f3b:04e5", "p", "y");
        UsbInstruments usb = SelectModules.usbQuestionnaire(true);
        assertEquals(1, usb.getUSB_INSTRUMENT_COUNT());
        assertArrayEquals(new short[]{0x1f3b, 0x04e5, 1}, usb.getUSB_INSTRUMENTS()[0]);
    }
}
