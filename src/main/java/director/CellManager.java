/*
 * Builds and launches electrochemical cells by starting a reader thread per instrument module and
 * handing each chronoamperometry cell to a Controller. runCells walks the cell list in order, and
 * for each cell calls initializeModules before runCell, because runCell waits on the synchronized
 * readers that initializeModules creates. The startVoltmeter, startPowerSupply and startRelay
 * methods share one pattern: wrap the module in a SynchronizeReader, add it to the shared reader
 * list, load the driver, start the reader thread and attach ReaderVitals monitoring. pauseCell and
 * restartCell toggle a running cell's controller pause flag and poll its vitals until the cell
 * reports the wanted state.
 */
package director;

import backend.CareUnit;
import backend.CareUnit.CellVitals;
import backend.CareUnit.ReaderVitals;
import backend.Cells;
import backend.Cells.Cell;
import backend.Cells.Cell.Chronoamperometry;
import backend.PotentiostatModule;
import backend.PotentiostatModule.PowerSupply;
import backend.PotentiostatModule.Relay;
import backend.PotentiostatModule.Voltmeter;
import backend.Reader;
import backend.Reader.PowerSupplyReader;
import backend.Reader.RelayReader;
import backend.Reader.VoltmeterReader;

import director.SynchronizeObj.SynchronizeReader;
import director.SynchronizeObj.SynchronizedCell;

import java.util.ArrayList;

public class CellManager {

    /**
     * A private constructor means instances exist only inside this class; runCells creates one
     * because initializeModules is an instance method.
     */
    private CellManager() {
    }


    /**
     * Returns only once the cell's vitals report it dead, so it can block for as long as the
     * controller takes to honour the pause; it never returns false.
     */
    public static boolean pauseCell(final Cell CELL) {
        CELL.getOUTPUT_CAPTURER()
        .printLnAndLog("Closing cell " + CELL.getCELL_ID());
        while (!(CELL.getCELL_VITALS().isDEAD_CELL())) {
            // The pause flag is set again on every pass, so a flag cleared elsewhere between polls
            // is set once more before the next wait.
            CELL.getCONTROLLER().setPAUSE(true);
            // Polls at a tenth of the cell's sample interval; for example, an interval of 1000
            // gives waits of 100 on the cell's own synchronizer between checks.
            CELL.getSYNC_CELL().doWait(CELL.getSAMPLE_INTERVAL()/10);
        }
        return true;
    }

    /**
     * Mirror of pauseCell: it clears the pause flag and polls until the vitals no longer report a
     * dead cell, returning true only after that.
     */
    public static boolean restartCell(final Cell CELL) {
        while (CELL.getCELL_VITALS().isDEAD_CELL()) {
            CELL.getCONTROLLER().setPAUSE(false);
            CELL.getSYNC_CELL().doWait(CELL.getSAMPLE_INTERVAL()/10);
        }
        return true;
    }

    /**
     * Sets up and starts every cell in the given order and returns the syncCells list that each
     * cell and its SynchronizedCell share. The process exits with status 0 if the user declines at
     * the prompt, and with status 1 if any cell cannot start.
     */
    public static ArrayList<SynchronizedCell> runCells(
            final ArrayList<Cell> CELLS, final boolean CLI) {
        // perform checks, make sure things are ready
        if (CLI) {
            // The prompt and dump appear only in CLI mode; in non-CLI mode the cells start without
            // asking.
            if (frontend.CLI.askBoolean("Run the cells? [Y/n] ", 'y', 'n')) {
                Cells.dumpCellsAndModules(CELLS);
            } else {
                // no cells then...
                System.out.println("Aborting potentiostat.");
                // Exits the whole JVM rather than returning an empty list, so callers never see
                // the declined case.
                System.exit(0);
            }
        }
        final CellManager CELL_MAN = new CellManager();

        // Each cell and SynchronizedCell is given this same list instance, so any additions made
        // through one of them are seen by all the others.
        ArrayList<SynchronizedCell> syncCells = new ArrayList<SynchronizedCell>();
        // spawn SynchronizedCell network
        ArrayList<CellVitals> cellVitalsList = new ArrayList<CellVitals>();
        for (final Cell CELL : CELLS) {// init shared resources
            // Every cell first gets the full cell list and the shared sync-cell list before its
            // modules are set up.
            CELL.setCELLS(CELLS);
            CELL.setSYNC_CELLS(syncCells);
            // When the shared list already holds entries, this cell adopts the first cell's
            // readers, vitals and reader-vitals list, so modules already started are reused
            // instead of restarted.
            if (syncCells.size() > 0) {
                CELL.setCELLS(CELLS.get(0).getCELLS());
                CELL.setSYNC_READERS(CELLS.get(0).getSYNC_READERS());
                CELL.setCELL_VITALS(CELLS.get(0).getCELL_VITALS());
                CELL.setREADER_VITALS_LIST(CELLS.get(0).getREADER_VITALS_LIST());
            }
            // Must precede runCell: it fills the cell's SYNC_READERS and module references that
            // runCell waits on and casts.
            CELL.setREADER_VITALS_LIST(CELL_MAN.initializeModules(CELL, CLI));
            // run cells
            CELL.setSYNC_CELL(runCell(CELL, cellVitalsList, CLI));
            // runCell returns null for a cell that is not chronoamperometry, and that ends the
            // process with status 1 below.
            if (null != CELL.getSYNC_CELL()) {
                // The SynchronizedCell is linked to the shared list so it can reach the other
                // cells.
                CELL.getSYNC_CELL().setSYNC_CELLS(syncCells);
                // The config dump follows a successful start, so it reflects any sample interval
                // that runCell raised.
                CELL.dumpExperimentConfig();
            } else {
                System.out
                        .println("Could not start an experiment. Aborting.");
                System.exit(1);
            }
        }

        // return sync cells
        return syncCells;
    }

    /**
     * Starts readers for the cell's modules that have none yet and attaches already-running
     * modules to the cell, returning the reader-vitals list to store on the cell. Only modules
     * whose id equals the cell's configured voltmeter, power supply or relay id are used.
     */
    private ArrayList<ReaderVitals> initializeModules(final Cell CELL,
            final boolean CLI) {
        if (CLI) {
            System.out.println("Loading modules and starting readers.");
        }
        final ArrayList<PotentiostatModule> MODULES = CELL.getMODULES();
        ArrayList<SynchronizeReader> SYNC_READERS = null;
        // A cell with no reader list gets a new one sized to its module count; otherwise the
        // existing list is extended in place.
        if (null == CELL.getSYNC_READERS()) {
            SYNC_READERS = new ArrayList<>(CELL.getMODULES().size());
        } else {
            SYNC_READERS = CELL.getSYNC_READERS();
        }
        ArrayList<ReaderVitals> readerVitals = null;
        // The choice depends on CELL_VITALS, not on the reader-vitals list: a cell that already
        // has vitals keeps appending to its current reader-vitals list.
        if (null == CELL.getCELL_VITALS()) {
            readerVitals = new ArrayList<>(CELL.getMODULES().size());
        } else {
            readerVitals = CELL.getREADER_VITALS_LIST();
        }
        for (PotentiostatModule module : MODULES) {
            // A null READER_VITALS marks a module with no reader thread yet; the start methods set
            // READER_VITALS and THREAD together.
            if (null == module.getREADER_VITALS()) {
                // initialize reader
                // load the driver based on module type
                if (module.isVOLTMETER() && (module.getMODULE_ID() == CELL.getVOLTMETER_ID())) {
                    Voltmeter voltmeter = (Voltmeter) module;
                    // The start method adds the new reader to the list it was given and returns
                    // that same list.
                    SYNC_READERS = startVoltmeter(SYNC_READERS, voltmeter, CELL, CLI);
                    // Only newly started modules add vitals here; already-running modules in the
                    // else branch add nothing.
                    readerVitals.add(voltmeter.getREADER_VITALS());
                } else if (module.isPOWER_SUPPLY() &&
                        (module.getMODULE_ID() == CELL.getPOWER_SUPPLY_ID())) {
                    PowerSupply powerSupply = (PowerSupply) module;
                    SYNC_READERS = startPowerSupply(SYNC_READERS, powerSupply, CELL, CLI);
                    readerVitals.add(powerSupply.getREADER_VITALS());
                } else if (module.isRELAY() && (module.getMODULE_ID() == CELL.getRELAY_ID())) {
                    Relay relay = (Relay) module;
                    SYNC_READERS = startRelay(SYNC_READERS, relay, CELL, CLI);
                    readerVitals.add(relay.getREADER_VITALS());
                } else {
                    System.out.println("Module " + module.getMODULE_ID() + " not used in cell "
                            + CELL.getCELL_ID() + ".");
                }
            } else {
                // Already-running module: no new thread is started, and the cell just records the
                // module, its id and its existing reader thread id.
                if (module.isVOLTMETER() && (module.getMODULE_ID() == CELL.getVOLTMETER_ID())) {
                    Voltmeter voltmeter = (Voltmeter) module;
                    CELL.setVOLTMETER(voltmeter);
                    CELL.setVOLTMETER_ID(voltmeter.getMODULE_ID());
                    // Assumes the module's THREAD is set, which holds for any module whose reader
                    // vitals came from one of the start methods.
                    CELL.setVOLTMETER_THREAD_ID(voltmeter.getTHREAD().getId());
                } else if (module.isPOWER_SUPPLY() &&
                        (module.getMODULE_ID() == CELL.getPOWER_SUPPLY_ID())) {
                    PowerSupply powerSupply = (PowerSupply) module;
                    CELL.setPOWER_SUPPLY(powerSupply);
                    CELL.setPOWER_SUPPLY_ID(powerSupply.getMODULE_ID());
                    CELL.setPOWER_SUPPLY_THREAD_ID(powerSupply.getTHREAD().getId());
                } else if (module.isRELAY() && (module.getMODULE_ID() == CELL.getRELAY_ID())) {
                    Relay relay = (Relay) module;
                    CELL.setRELAY(relay);
                    CELL.setRELAY_ID(relay.getMODULE_ID());
                    CELL.setRELAY_THREAD_ID(relay.getTHREAD().getId());
                }
            }
        }

        // Writes back the same module list and the possibly new reader list so later calls see the
        // readers.
        CELL.setMODULES(MODULES);
        CELL.setSYNC_READERS(SYNC_READERS);
        return readerVitals;
    }

    /**
     * Starts the reader thread for a voltmeter, registers it in SYNC_SCANNERS and returns that
     * same list. Unlike the other two start methods, it starts the thread whatever loadDriver
     * does.
     */
    public static ArrayList<SynchronizeReader> startVoltmeter(
            final ArrayList<SynchronizeReader> SYNC_SCANNERS, final Voltmeter VOLTMETER,
            final Cell CELL, final boolean CLI) {
        // Each reader gets its own outer SynchronizeObj instance, so readers do not share a lock
        // object through it.
        final SynchronizeReader SYNC_READER = (new SynchronizeObj())
                .new SynchronizeReader();
        SYNC_READER.setMODULE(VOLTMETER);
        SYNC_READER.setMODULE_ID(VOLTMETER.getMODULE_ID());
        // The reader joins the shared list before the driver loads, so the list includes it even
        // if later steps throw.
        SYNC_SCANNERS.add(SYNC_READER);
        if (CLI) {
            System.out.println("Loading driver for instrument " +
                    VOLTMETER.getMODULE_ID());
        }

        VOLTMETER.loadDriver(SYNC_READER);

        if (CLI) {
            System.out.println("Starting scanner for instrument " +
                    VOLTMETER.getMODULE_ID());
        }
        // The returned thread is later cast to VoltmeterReader in runCell, which works because
        // voltmeter.THREAD is set from this value.
        SYNC_READER.setTHREAD(Reader.runVoltmeterReader(SYNC_READER));
        SYNC_READER.getREADING_STREAM().setREADER_ID(VOLTMETER.getMODULE_ID());
        // The monitor gets the reading stream and the whole reader list, not just this reader.
        VOLTMETER.setREADER_VITALS((new CareUnit()).new ReaderVitals()
                .monitorReader(SYNC_READER.getREADING_STREAM(), SYNC_SCANNERS));
        VOLTMETER.setTHREAD(SYNC_READER.getTHREAD());
        // The cell's thread id is what the already-running branch of initializeModules copies for
        // later cells.
        CELL.setVOLTMETER_THREAD_ID(VOLTMETER.getTHREAD().getId());
        {
            if (CLI) {
                System.out.println("Using reader thread " +
                        SYNC_READER.getTHREAD().getId() +
                        " for module " + VOLTMETER.getMODULE_ID() + ".");
            }
            if (CLI) {
                System.out.println("Reader thread " +
                        SYNC_READER.getTHREAD().getId() +
                        " for module " + VOLTMETER.getMODULE_ID() +
                        " alive? " + SYNC_READER.getTHREAD().isAlive());
            }
            // Quiet mode is only switched on here, never off, so a module shared with a quiet cell
            // stays quiet.
            if (CELL.isQUIET()) {
                VOLTMETER.setQUIET(true);
            }
        }
        return SYNC_SCANNERS;
    }

    /**
     * Starts the power-supply reader like startVoltmeter, but only after a successful driver load;
     * a failed load ends the process with status 1, so the null return is never seen by a caller.
     */
    public static ArrayList<SynchronizeReader> startPowerSupply(
            final ArrayList<SynchronizeReader> SYNC_READERS,
            final PowerSupply POWER_SUPPLY, final Cell CELL, final boolean CLI) {
        final SynchronizeReader SYNC_READER = (new SynchronizeObj())
                .new SynchronizeReader();
        SYNC_READER.setMODULE(POWER_SUPPLY);
        SYNC_READER.setMODULE_ID(POWER_SUPPLY.getMODULE_ID());
        SYNC_READERS.add(SYNC_READER);
        // The output limits of +2.2 and -2.2 are fixed here before the driver loads, replacing
        // whatever the module held.
        POWER_SUPPLY.setMAX_OUT(2.2);
        POWER_SUPPLY.setMIN_OUT(-2.2);
        if (CLI) {
            System.out.println("Loading driver for instrument " +
                    POWER_SUPPLY.getMODULE_ID());
        }
        // A thread is started only when the driver loads. Otherwise the process ends with status
        // 1, as no cell can run without it.
        if (POWER_SUPPLY.loadDriver(SYNC_READER)) {
            // Printed whether or not CLI mode is on, unlike the other progress messages.
            System.out.println("Starting scanner for instrument " +
                    POWER_SUPPLY.getMODULE_ID());
            SYNC_READER.setTHREAD(Reader.runPowerSupplyReader(SYNC_READER));
            SYNC_READER.getREADING_STREAM().setREADER_ID(POWER_SUPPLY.getMODULE_ID());
            POWER_SUPPLY.setREADER_VITALS((new CareUnit()).new ReaderVitals()
                    .monitorReader(SYNC_READER.getREADING_STREAM(), SYNC_READERS));
            POWER_SUPPLY.setTHREAD(SYNC_READER.getTHREAD());
            // Recorded for the cell so initializeModules can copy it for later cells that share
            // this module.
            CELL.setPOWER_SUPPLY_THREAD_ID(POWER_SUPPLY.getTHREAD().getId());
            if (CLI) {
                System.out.println("Using Reader thread " +
                        SYNC_READER.getTHREAD().getId() +
                        " for module " + POWER_SUPPLY.getMODULE_ID() + ".");
            }
            if (CLI) {
                System.out.println("Reader thread " +
                        SYNC_READER.getTHREAD().getId() +
                        " for module " + POWER_SUPPLY.getMODULE_ID() +
                        " alive? " + SYNC_READER.getTHREAD().isAlive());
            }
            if (CELL.isQUIET()) {
                POWER_SUPPLY.setQUIET(true);
            }
            // Returns the same list that was passed in, now holding the new reader.
            return SYNC_READERS;
        }
        // The message goes to stdout before the JVM exits with status 1.
        System.out.println("Could not load relay driver for power supply " +
                POWER_SUPPLY.getMODULE_ID() + " driver " +
                POWER_SUPPLY.getDRIVER_STRING() + ". Aborting.");
        System.exit(1);
        return null;
    }

    /**
     * Starts the relay reader once its driver loads, and ends the process with status 1 otherwise;
     * the active channel is set both before and after the thread starts.
     */
    public static ArrayList<SynchronizeReader> startRelay(
            final ArrayList<SynchronizeReader> SYNC_SCANNERS, final Relay RELAY, final Cell CELL,
            final boolean CLI) {
        final SynchronizeReader SYNC_READER = (new SynchronizeObj())
                .new SynchronizeReader();
        SYNC_READER.setMODULE(RELAY);
        SYNC_READER.setMODULE_ID(RELAY.getMODULE_ID());
        // Added to the shared list before the driver loads, so the reader stays listed even when
        // loading fails just before the exit.
        SYNC_SCANNERS.add(SYNC_READER);
        if (CLI) {
            System.out.println("Loading driver for instrument " +
                    RELAY.getMODULE_ID());
        }
        // A relay whose driver fails to load never gets a reader thread; the process ends with
        // status 1.
        if (RELAY.loadDriver(SYNC_READER)) {
            // The channel is chosen before the reader thread exists, so the first relay reading
            // comes from the cell's channel.
            RELAY.setACTIVE_CHANNEL(CELL.getRELAY_CHANNEL_ID());
            if (CELL.isQUIET()) {
                RELAY.setQUIET(true);
            }
        } else {
            System.out
                    .println("Could not load relay driver for relay " +
                            RELAY.getMODULE_ID() + " driver " +
                            RELAY.getDRIVER_STRING() + ". Aborting.");
            System.exit(1);
            return null;
        }
        if (CLI) {
            System.out.println("Starting scanner for instrument " +
                    RELAY.getMODULE_ID());
        }
        // Relay threads start only on the success path, because the failure branch above has
        // already exited.
        SYNC_READER.setTHREAD(Reader.runRelayReader(SYNC_READER));
        SYNC_READER.getREADING_STREAM().setREADER_ID(RELAY.getMODULE_ID());
        RELAY.setREADER_VITALS((new CareUnit()).new ReaderVitals()
                .monitorReader(SYNC_READER.getREADING_STREAM(), SYNC_SCANNERS));
        RELAY.setTHREAD(SYNC_READER.getTHREAD());
        CELL.setRELAY_THREAD_ID(RELAY.getTHREAD().getId());
        {
            if (CLI) {
                System.out.println("Using reader thread " +
                        SYNC_READER.getTHREAD().getId() +
                        " for module " + RELAY.getMODULE_ID() + ".");
            }
            if (CLI) {
                System.out.println("Reader thread " +
                        SYNC_READER.getTHREAD().getId() +
                        " for module " + RELAY.getMODULE_ID() +
                        " alive? " + SYNC_READER.getTHREAD().isAlive());
            }
            // The channel is set again after the thread starts; a later cell sharing this relay
            // takes the relay module in initializeModules without reaching this line.
            RELAY.setACTIVE_CHANNEL(CELL.getRELAY_CHANNEL_ID());
            if (CELL.isQUIET()) {
                RELAY.setQUIET(true);
            }
        }
        return SYNC_SCANNERS;
    }

    /**
     * Only chronoamperometry cells are run: it waits for a fresh reading from each of the cell's
     * three modules, prints them, matches reader sample intervals with the cell's, and hands the
     * cell to a new Controller. Any other cell type yields null.
     */
    private static SynchronizedCell runCell(
    		final Cell CELL, ArrayList<CellVitals> cellVitalsList, 
    		final boolean CLI) {
    	// set up the experiment controller
	    	ArrayList<SynchronizedCell> syncCells = CELL.getSYNC_CELLS();
        // A cell that is not chronoamperometry skips everything and gets null, which makes
        // runCells exit.
        if (CELL.isCA()) {
            ArrayList<PotentiostatModule> modules = CELL.getMODULES();
            // gotta be a voltmeter and a power supply defined at this point
            if (CLI) {
                // Module ids are 1-based and index the module list at id-1; a power-supply id of 2
                // reads modules.get(1).
                System.out.printf("Module %d is power supply? %b.%n",
                        modules.get(CELL.getPOWER_SUPPLY_ID() -1).getMODULE_ID(),
                        modules.get(CELL.getPOWER_SUPPLY_ID() -1).isPOWER_SUPPLY());
                System.out.printf("Module %d is relay? %b.%n",
                        modules.get(CELL.getRELAY_ID() -1).getMODULE_ID(),
                        modules.get(CELL.getRELAY_ID() -1).isRELAY());
                System.out.printf("Module %d is voltmeter? %b.%n",
                        modules.get(CELL.getVOLTMETER_ID() -1).getMODULE_ID(),
                        modules.get(CELL.getVOLTMETER_ID() -1).isVOLTMETER());
            }
            // The isCA check above is what allows this cast.
            Chronoamperometry ca = (Chronoamperometry) CELL;
            Voltmeter voltmeter = (Voltmeter) modules.get(ca.getVOLTMETER_ID() -1);
            // Waits on the reader whose module id matches the voltmeter id, one sample interval
            // per pass, until the voltmeter flags a new reading.
            while (! voltmeter.isNEW_READING()) {
                for (int i = 0; i < CELL.getSYNC_READERS().size(); i++) {
                    if (CELL.getSYNC_READERS().get(i).getMODULE_ID() == ca.getVOLTMETER_ID()) {
                        SynchronizeReader SYNC_READER = ca.getSYNC_READERS().get(i);
                        if (! voltmeter.isQUIET()) {
                            System.out.println("Waiting " + voltmeter.getSAMPLE_INTERVAL() +
                                    " ms for voltmeter reading.");
                        }
                        SYNC_READER.doWait(voltmeter.getSAMPLE_INTERVAL());
                    }
                }
            }
            // Channel ids are 1-based into the recent readings array; a reference channel of 3
            // reads index 2.
            ca.setREFERENCE_READING(voltmeter.getRECENT_READINGS()[(ca.getREFERENCE_CHANNEL_ID() - 1)]);
            ca.setCELL_READING(voltmeter.getRECENT_READINGS()[(ca.getCELL_CHANNEL_ID() - 1)]);
            ca.setRESISTOR_READING(voltmeter.getRECENT_READINGS()[(ca.getRESISTOR_CHANNEL_ID() - 1)]);
            // Same wait pattern as for the voltmeter, keyed on the power-supply id, so the supply
            // has a fresh reading before the controller starts.
            PowerSupply powerSupply = (PowerSupply) modules.get(ca.getPOWER_SUPPLY_ID() -1);
            while (! powerSupply.isNEW_READING()) {
                for (int i = 0; i < CELL.getSYNC_READERS().size(); i++) {
                    if (CELL.getSYNC_READERS().get(i).getMODULE_ID() == ca.getPOWER_SUPPLY_ID()) {
                        SynchronizeReader SYNC_READER = ca.getSYNC_READERS().get(i);
                        if (! powerSupply.isQUIET()) {
                            System.out.println("Waiting " + powerSupply.getSAMPLE_INTERVAL() +
                                    " ms for power supply reading.");
                        }
                        SYNC_READER.doWait(powerSupply.getSAMPLE_INTERVAL());
                    }
                }
            }
            // One channel's entry gives both the voltage and the current printed below.
            ca.setPOWER_SUPPLY_READING(powerSupply.getRECENT_READINGS()[(ca.getPOWER_SUPPLY_CHANNEL_ID() - 1)]);
            // Relay waiting matches the other two; the relay reading supplies the polarity flag
            // shown in verbose output.
            Relay relay = (Relay) modules.get(ca.getRELAY_ID() -1 );
            while (! relay.isNEW_READING()) {
                for (int i = 0; i < CELL.getSYNC_READERS().size(); i++) {
                    if (CELL.getSYNC_READERS().get(i).getMODULE_ID() == ca.getRELAY_ID()) {
                        SynchronizeReader SYNC_READER = ca.getSYNC_READERS().get(i);
                        if (! relay.isQUIET()) {
                            System.out.println("Waiting " + relay.getSAMPLE_INTERVAL() +
                                    " ms for relay reading.");
                        }
                        SYNC_READER.doWait(relay.getSAMPLE_INTERVAL());
                    }
                }
            }
            ca.setRELAY_READING(relay.getRECENT_READINGS()[(ca.getRELAY_CHANNEL_ID() - 1)]);
            // Verbose mode prints one line per channel and includes the relay; quiet mode prints a
            // single summary line without the relay.
            if (! ca.isQUIET()) {
                System.out.printf("Reference channel %d reading %f volts.%n",
                        ca.getREFERENCE_CHANNEL_ID(), ca.getREFERENCE_READING().getVOLTAGE());
                System.out.printf("Whole cell channel %d reading %f volts.%n",
                        ca.getCELL_CHANNEL_ID(), ca.getCELL_READING().getVOLTAGE());
                System.out.printf("Counter electrode channel %d reading %f volts.%n",
                        ca.getRESISTOR_CHANNEL_ID(), ca.getRESISTOR_READING().getVOLTAGE());
                System.out.printf("Power supply %d channel %d reading %f volts.%n",
                        ca.getPOWER_SUPPLY_ID(), ca.getPOWER_SUPPLY_CHANNEL_ID(), ca.getPOWER_SUPPLY_READING().getVOLTAGE());
                System.out.printf("Power supply %d channel %d reading %f ampere.%n",
                        ca.getPOWER_SUPPLY_ID(), ca.getPOWER_SUPPLY_CHANNEL_ID(), ca.getPOWER_SUPPLY_READING().getCURRENT());
                System.out.printf("Relay %d channel %d reading negative? %b.%n",
                        ca.getRELAY_ID(), ca.getRELAY_CHANNEL_ID(), ca.getRELAY_READING().isNEGATIVE());
            } else {
                System.out.println("CA " + ca.getCELL_ID() +
                        " reads REF: " + ca.getREFERENCE_READING().getVOLTAGE()
                        + " V (ch " + ca.getREFERENCE_CHANNEL_ID()
                        + ") | CEL: " + ca.getCELL_READING().getVOLTAGE()
                        + " V (ch " + ca.getCELL_CHANNEL_ID()
                        + ") | RES: " + ca.getRESISTOR_READING().getVOLTAGE()
                        + " V (ch " + ca.getRESISTOR_CHANNEL_ID()
                        + ") | PS: " + ca.getPOWER_SUPPLY_READING().getVOLTAGE()
                        + " V, " + ca.getPOWER_SUPPLY_READING().getCURRENT() + " A (PS "
                        + ca.getPOWER_SUPPLY_ID() + ", ch " + ca.getPOWER_SUPPLY_CHANNEL_ID()
                        + ").");
            }
            ////////////////////////////
            //experiment run manager
            Controller controller = new Controller();
            //coordinate timings
            ArrayList<SynchronizeReader> synchronizeReaders = CELL.getSYNC_READERS();
            // Each reader is identified by comparing thread ids with the cell's voltmeter, power
            // supply and relay threads; readers matching none of them are left as they are.
            for (SynchronizeReader synchronizeReader : synchronizeReaders) {
                if (CLI) {
                    System.out.println("Module thread " +
                        synchronizeReader.getTHREAD().getId() +
                        " alive? " + synchronizeReader.getTHREAD().isAlive());
                }
                // The reader interval is raised to at least the module's and the cell's interval,
                // and the cell is then raised to the reader's. For example, with reader 100,
                // module 200 and cell 500, the reader ends at 500 and the cell stays at 500.
                if (voltmeter.getTHREAD().getId() == synchronizeReader.getTHREAD().getId()) {
                    VoltmeterReader voltmeterReader = (VoltmeterReader) voltmeter.getTHREAD();
                    if (voltmeterReader.getSAMPLE_INTERVAL() < 
                    		synchronizeReader.getMODULE().getSAMPLE_INTERVAL()) {
                        voltmeterReader.setSAMPLE_INTERVAL(
                        		synchronizeReader.getMODULE().getSAMPLE_INTERVAL());
                    }
                    if ( voltmeterReader.getSAMPLE_INTERVAL() < CELL.getSAMPLE_INTERVAL()) {
                        voltmeterReader.setSAMPLE_INTERVAL(CELL.getSAMPLE_INTERVAL());
                    }
                    // The cell interval only grows here, so after the loop it is at least as large
                    // as every interval it was compared with; a reader matched earlier keeps the
                    // value it had at that point.
                    if (CELL.getSAMPLE_INTERVAL() < voltmeterReader.getSAMPLE_INTERVAL()) {
                        CELL.setSAMPLE_INTERVAL(voltmeterReader.getSAMPLE_INTERVAL());
                    }
                } else if (powerSupply.getTHREAD().getId() == synchronizeReader.getTHREAD().getId()) {
                    PowerSupplyReader powerSupplyReader = (PowerSupplyReader) powerSupply.getTHREAD();
                    if (powerSupplyReader.getSAMPLE_INTERVAL() < 
                    		synchronizeReader.getMODULE().getSAMPLE_INTERVAL()) {
                        powerSupplyReader.setSAMPLE_INTERVAL(
                        		synchronizeReader.getMODULE().getSAMPLE_INTERVAL());
                    }
                    if (powerSupplyReader.getSAMPLE_INTERVAL() < CELL.getSAMPLE_INTERVAL()) {
                        powerSupplyReader.setSAMPLE_INTERVAL(CELL.getSAMPLE_INTERVAL());
                    }
                    if (CELL.getSAMPLE_INTERVAL() < powerSupplyReader.getSAMPLE_INTERVAL()) {
                        CELL.setSAMPLE_INTERVAL(powerSupplyReader.getSAMPLE_INTERVAL());
                    }
                } else if (relay.getTHREAD().getId() == synchronizeReader.getTHREAD().getId()) {
                    RelayReader relayReader = (RelayReader) relay.getTHREAD();
                    if (relayReader.getSAMPLE_INTERVAL() < 
                    		synchronizeReader.getMODULE().getSAMPLE_INTERVAL()) {
                        relayReader.setSAMPLE_INTERVAL(
                        		synchronizeReader.getMODULE().getSAMPLE_INTERVAL());
                    }
                    if (relayReader.getSAMPLE_INTERVAL() < CELL.getSAMPLE_INTERVAL()) {
                        relayReader.setSAMPLE_INTERVAL(CELL.getSAMPLE_INTERVAL());
                    }
                    if (CELL.getSAMPLE_INTERVAL() < relayReader.getSAMPLE_INTERVAL()) {
                        CELL.setSAMPLE_INTERVAL(relayReader.getSAMPLE_INTERVAL());
                    }
                }
            }
            // The controller's time baseline is set just before the run, after the blocking waits
            // above.
            controller.setLAST_TIME(System.currentTimeMillis());
            //attach controller
           
            ca.setMAX_OUTPUT(controller.getCELL_MAX());
            // The cell's output range comes from the controller's limits, not from the power
            // supply's +2.2 and -2.2.
            ca.setMIN_OUTPUT(controller.getCELL_MIN());
            
            // This cell's vitals go into the list shared by all cells, and the whole list is
            // stored on the cell.
            CellVitals cellVitals = (new CareUnit()).new CellVitals();
            cellVitalsList.add(cellVitals);
            ca.setCELL_VITALS_LIST(cellVitalsList);
            // Returns whatever SynchronizedCell the controller produces; runCells treats a null
            // here as a failed start.
            return controller.runCA(cellVitals, syncCells, ca, 
            		synchronizeReaders, CLI);
        }
        // Reached only for cells that are not chronoamperometry.
        return null;
    }
}
