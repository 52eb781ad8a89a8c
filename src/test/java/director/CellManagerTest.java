/*
 * Each bench test types the command line's answers through TestBench.typeLines, lets
 * CLI.configureModules and CLI.configureCells build the cells, and starts them with
 * CellManager.runCells. Results are judged from the supply commands the bench logs and from the
 * files the cells write in the working folder. Tests that start cells close the potentiostat in a
 * finally block, so the readers stop even when an assertion fails.
 */
package director;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import backend.Cells;
import backend.PotentiostatModule;
import bench.TestBench;
import frontend.CLI;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import org.junit.ClassRule;
import org.junit.Test;

/**
 * Chronoamperometric cells run against the bench, configured and started as the command line does.
 */
public class CellManagerTest {
    @ClassRule
    public static final TestBench bench = new TestBench("cells");

    private static ArrayList<Cells.Cell> runCells(File cellsFile) throws Exception {
        // The first five answers match those CLITest gives to the module check with
        // bench.moduleFile, continuing past the relay that gives no identity and answering n to
        // the next question. The last three go to configureCells with the cells file.
        TestBench.typeLines("y", "y", bench.moduleFile().getPath(), "c", "n", "y", cellsFile.getPath(), "y");
        ArrayList<Cells.Cell> cells = CLI.configureCells(CLI.configureModules(true), true);
        CellManager.runCells(cells, true);
        return cells;
    }

    private static String caLine(int id, String setPotential, int duration, String files) {
        // Each cell gets three voltmeter channels of its own: id 1 gives 1, 2, 3 and id 2 gives 4,
        // 5, 6. The id also follows the supply module 1 and the relay module 3 in the line, and
        // cell 2's settings are expected on VSET2.
        int first = 3 * id - 2;
        return id + "|user|CA|" + setPotential + "|0|" + duration + "|0|0|1|modules.cfg|1|" + id + "|3|" + id
                + "|2|" + first + "|" + (first + 1) + "|" + (first + 2) + "|10|1|" + files + ".tsv|" + files + ".msg|Q|";
    }

    private static List<String> supplyCommands(int from) throws InterruptedException {
        // Only lines logged after the index from count, so commands from earlier tests on the same
        // bench do not leak in; commands() itself waits 300 ms first.
        List<String> got = bench.commands();
        return got.subList(from, got.size()).stream().filter(c -> c.startsWith("ps")).collect(Collectors.toList());
    }

    private static void waitUntil(BooleanSupplier done, long seconds) throws InterruptedException {
        // Polls every 200 ms; the assertion fails the test once a check finds the deadline passed,
        // e.g. 60 s after the call for seconds = 60.
        long end = System.currentTimeMillis() + seconds * 1000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(200);
        }
    }

    @Test
    public void runsCaCellToItsEnd() throws Exception {
        // Earlier run1 files are removed first, so the reads of run1.tsv and run1.msg below can
        // only see this run's output.
        for (File old : new File(".").listFiles((dir, name) -> name.startsWith("run1"))) old.delete();
        int from = bench.commands().size();
        ArrayList<Cells.Cell> cells = runCells(bench.cellsFile("run.cel", caLine(1, "0.5", 10, "run1")));
        Cells.Cell cell = cells.get(0);
        List<String> supply;
        try {
            waitUntil(() -> cell.getCELL_VITALS().isDEAD_CELL(), 60);
            supply = supplyCommands(from);
        } finally {
            // Closes the readers, as the command line does once its cells are done.
            assertTrue(Exit.closePotentiostat(cells));
        }

        // The first control output from the rest readings: 0.5 V * 0.05 V / 0.025 V + 0 V.
        assertTrue(supply.contains("ps    <- VSET1:1.000"));
        // The supply keeps being read; the last setting is 0 V with the output off.
        List<String> settings = supply.stream().filter(c -> c.matches("ps    <- (VSET1:.*|OUT.)")).collect(Collectors.toList());
        assertEquals(List.of("ps    <- VSET1:0.0", "ps    <- OUT0"), settings.subList(settings.size() - 2, settings.size()));
        List<String> data = Files.readAllLines(new File("run1.tsv").toPath());
        assertTrue(data.get(0).startsWith("Cell started: "));
        assertEquals("Time in sec\tRef in V\tCell in V\tRes in V\tUser value 1\tUser value 2\t", data.get(1));
        // The first data row is at time 0, with the reference at 0.025 V and the cell at 0.05 V:
        // the two rest readings the control output above is computed from.
        assertTrue(data.get(2).startsWith("0\t0.025\t0.05\t0.0\t"));
        assertTrue(new String(Files.readAllBytes(new File("run1.msg").toPath())).contains("Starting controller"));

        // The cell's monitor gives the finished cell up and leaves its vitals list empty, which
        // ends the terminal GUI's refresh loop.
        assertTrue(cell.getCELL_VITALS_LIST().isEmpty());
        // The test also expects the finished cell to be taken out of the list runCells was given.
        assertTrue(cells.isEmpty());
    }

    @Test
    public void controlOutputKeepsToNoiseFloorAndLimits() throws Exception {
        int from = bench.commands().size();
        // Cell 1 asks for 4.000 V, beyond the 2.5 V limit; cell 2 for 0.002 V, below the supply's
        // 0.01 V noise floor.
        ArrayList<Cells.Cell> cells = runCells(bench.cellsFile("rules.cel",
                caLine(1, "2.0", 17, "rules1"), caLine(2, "0.001", 17, "rules2")));
        try {
            // Only cell 1 is awaited; both cells run 17 s.
            waitUntil(() -> cells.get(0).getCELL_VITALS().isDEAD_CELL(), 90);
        } finally {
            Exit.closePotentiostat(cells);
        }
        List<String> supply = supplyCommands(from);
        // The first output is refused whole; once a control cycle has passed it is held at the limit.
        assertFalse(supply.contains("ps    <- VSET1:4.000"));
        assertTrue(supply.contains("ps    <- VSET1:2.500"));
        assertTrue(supply.contains("ps    <- VSET2:0.020"));
    }

    @Test
    public void setCellVoltageRefusesVoltageBeyondLimitsWithoutTouchingInstruments() {
        Cells.Cell.Chronoamperometry cell = new Cells.Cell.Chronoamperometry();
        // Modules with no communicator: any call to them would throw.
        ArrayList<PotentiostatModule> modules = new ArrayList<>(List.of(
                new PotentiostatModule.PowerSupply(), new PotentiostatModule.Relay()));
        cell.setMODULES(modules);
        cell.setPOWER_SUPPLY_ID(1);
        cell.setRELAY_ID(2);
        cell.setMAX_OUTPUT(2.5f);
        cell.setMIN_OUTPUT(-2.5f);
        // 2.6 lies above MAX_OUTPUT 2.5 and -2.6 below MIN_OUTPUT -2.5. So false must come back
        // before any module or either null argument is used.
        assertFalse(cell.setCellVoltage(null, null, 2.6));
        assertFalse(cell.setCellVoltage(null, null, -2.6));
    }

    @Test
    public void pausesAndContinuesRunningCell() throws Exception {
        // A 300 s duration keeps the cell running through the whole pause and continue.
        ArrayList<Cells.Cell> cells = runCells(bench.cellsFile("pause.cel", caLine(1, "0.5", 300, "pause1")));
        Cells.Cell cell = cells.get(0);
        try {
            pauseAndContinue(cell);
        } finally {
            Exit.closePotentiostat(cells);
        }
    }

    private static void pauseAndContinue(Cells.Cell cell) throws Exception {
        int from = bench.commands().size();
        // Reading the command log can be interrupted, but BooleanSupplier allows no checked
        // exception, so an interruption counts as not yet done.
        waitUntil(() -> {
            try {
                return supplyCommands(from).contains("ps    <- VSET1:1.000");
            } catch (InterruptedException ex) {
                return false;
            }
        }, 60);

        int paused = bench.commands().size();
        // The zero setting must already be in the log when pauseCell returns, apart from the 300
        // ms that commands() waits.
        assertTrue(CellManager.pauseCell(cell));
        assertTrue(supplyCommands(paused).contains("ps    <- VSET1:0.0"));

        int continued = bench.commands().size();
        assertTrue(CellManager.restartCell(cell));
        waitUntil(() -> {
            try {
                // Any 1.x value counts, since the first output after continuing need not be
                // exactly 1.000.
                return supplyCommands(continued).stream().anyMatch(c -> c.matches("ps    <- VSET1:1\\.\\d+"));
            } catch (InterruptedException ex) {
                return false;
            }
        }, 30);
    }
}
