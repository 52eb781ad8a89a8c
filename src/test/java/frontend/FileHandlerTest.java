/*
 * Writes small module and cells files into the working folder, reads them back through
 * FileHandler, and judges the result by the strings PotentiostatModule.buildModuleString and
 * Cells.buildCellString rebuild from it. The rebuilt module string uses ':' where the file has
 * '|', so each field can be compared one to one.
 */
package frontend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import backend.Cells;
import backend.PotentiostatModule;
import bench.TestBench;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

public class FileHandlerTest {

    /**
     * Each string becomes one line; an existing file of that name is overwritten.
     */
    private static File write(String name, String... lines) throws Exception {
        File file = new File(name);
        Files.write(file.toPath(), List.of(lines));
        return file;
    }

    private static ArrayList<PotentiostatModule> modules() throws Exception {
        return FileHandler.readModuleFile(write("fh-modules.cfg",
                "# ID|driver|bus|baud|type|port|channels|",
                "1|GwInstek2303S|s|9600|p|/dev/ttyS0|2|",
                "2|Keithley2700|s|19200|v|/dev/ttyS1|20|",
                "3|R8xDPDTCNrevA|s|9600|r|/dev/ttyS2|8|",
                "0|end|s|0|0|none|0|"), PotentiostatModule.FIELDS, true);
    }

    @Test
    public void readsModuleFile() throws Exception {
        ArrayList<PotentiostatModule> modules = modules();
        // The header comment is skipped and the 0|end line ends the list without being a module,
        // so three entries remain.
        assertEquals(3, modules.size());
        assertTrue(modules.get(0).isPOWER_SUPPLY());
        assertTrue(modules.get(1).isVOLTMETER());
        assertTrue(modules.get(2).isRELAY());
        assertEquals("1:GwInstek2303S:s:9600:p:/dev/ttyS0:2:", PotentiostatModule.buildModuleString(modules, 0));
        assertEquals("2:Keithley2700:s:19200:v:/dev/ttyS1:20:", PotentiostatModule.buildModuleString(modules, 1));
        assertEquals("3:R8xDPDTCNrevA:s:9600:r:/dev/ttyS2:8:", PotentiostatModule.buildModuleString(modules, 2));
    }

    @Test
    public void readsCellsFile() throws Exception {
        ArrayList<Cells.Cell> cells = FileHandler.readCellsFile(write("fh-cells.cel",
                "# cells",
                "1|user1|CA|0.5|0.1|20|0|0|5|modules.cfg|1|2|3|4|2|1|2|3|10|2|fh1.tsv|fh1.msg|Q|",
                "2|user2|CV|0.1|0.9|1|1|3|4|2|4|5|6|10|1|fh2.tsv|>NIL|",
                "0|end|end|"), modules(), true);
        assertEquals(2, cells.size());
        // The rebuilt string shows fh-cells.cel where the line has modules.cfg, 10 read back as
        // 10.0, and Q as quiet.
        assertEquals("1|user1|CA|0.5|0.1|20|0|0|5|fh-cells.cel|1|2|3|4|2|1|2|3|10.0|2|fh1.tsv|fh1.msg|quiet",
                Cells.buildCellString(cells, 0));
        assertTrue(cells.get(0).isDEBUG());
        // The CV line is shorter and rebuilds to far fewer fields; its message field is >NIL, the
        // target SysOutCapturer.log reports as not logged.
        assertEquals("2|CV|0.1|0.9|0|", Cells.buildCellString(cells, 1));
        assertEquals(4, cells.get(1).getRELAY_CHANNEL_ID());
        assertEquals("fh2.tsv", cells.get(1).getDATA_FILE());
        assertFalse(cells.get(1).isDEBUG());
        // A second modules() call builds new objects, so the supply is compared by driver string
        // and not by identity.
        assertEquals(modules().get(0).getDRIVER_STRING(), cells.get(1).getPOWER_SUPPLY().getDRIVER_STRING());
    }

    @Test
    public void skipsCommentsBlankLinesAndUnknownTypes() throws Exception {
        ArrayList<PotentiostatModule> modules = FileHandler.readModuleFile(write("fh-skips.cfg",
                "### modules ### of # the bench #",
                "1|GwInstek2303S|s|9600|p|/dev/ttyS0|2|",
                "",
                "2|Keithley2700|s|19200|v|/dev/ttyS1|20|",
                "3|Other|s|9600|x|/dev/ttyS2|1|",
                "4|R8xDPDTCNrevA|s|9600|r|/dev/ttyS3|8|",
                "0|end|s|0|0|none|0|"), PotentiostatModule.FIELDS, true);
        // The comment line, the blank line and the module of type x are dropped, which leaves
        // module 4 at index 2.
        assertEquals(3, modules.size());
        assertEquals("2:Keithley2700:s:19200:v:/dev/ttyS1:20:", PotentiostatModule.buildModuleString(modules, 1));
        assertEquals("4:R8xDPDTCNrevA:s:9600:r:/dev/ttyS3:8:", PotentiostatModule.buildModuleString(modules, 2));
    }

    @Test
    public void abortsOnUnsupportedDriver() throws Exception {
        File file = write("fh-driver.cfg", "1|GwInstek2303|s|9600|p|/dev/ttyS0|2|", "0|end|s|0|0|none|0|");
        // The driver name lacks the trailing S of the supported one, and readModuleFile exits with
        // status 1 after printing only this line.
        assertEquals("Only GwInstek power supplies are supported. Aborting.\n",
                TestBench.exitingWith(1, () -> FileHandler.readModuleFile(file, PotentiostatModule.FIELDS, true)));
    }
}
