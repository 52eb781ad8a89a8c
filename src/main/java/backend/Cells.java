/*
 * Holds the configuration of each electrochemical cell and the helpers that print it or drive its
 * voltage. Other code fills Cell objects through their setters: hardware module IDs and channels,
 * safety limits, intervals, readings and synchronization objects. The Chronoamperometry and
 * CyclicVoltametry subclasses add mode-specific parameters, and the separate CA and CV flags
 * decide which subclass the printers cast to. buildCellString turns one cell into a '|'-separated
 * record, dumpCellList prints every record, and dumpCellsAndModules prints each configuration and
 * matches its modules by ID. setCellVoltage checks the limits, sets relay polarity and then sets
 * the power supply voltage, using modules looked up by 1-based ID.
 */
package backend;

import director.Controller;
import director.SynchronizeObj;

import frontend.SysOutCapturer;

import java.util.ArrayList;

public class Cells {

    /**
     * Builds a '|'-separated description of the cell at the given index.
     */
    public static String buildCellString(ArrayList<Cell> cells, int cellId) {
        // cellId is a position in the list, not a CELL_ID, although the record starts with the
        // cell's CELL_ID; an out-of-range position makes get throw IndexOutOfBoundsException.
        String cellString = Integer.toString(cells.get(cellId).getCELL_ID()) + "|";

        // The branch is chosen by the CA flag and not by the runtime type, and CA is tested before
        // CV, so a cell with both flags set is written as CA. The object must really be a
        // Chronoamperometry or the cast on the next line throws ClassCastException.
        if (cells.get(cellId).isCA()) {
            Cell.Chronoamperometry caExperiment = (Cell.Chronoamperometry) cells.get(cellId);
            cellString += caExperiment.getUSER_ID() + "|";
            cellString += "CA|";
            cellString += Float.toString(caExperiment.getSET_POTENTIAL()) + "|";
            cellString += Float.toString(caExperiment.getOFFSET_POTENTIAL()) + "|";
            // The duration and log interval setters store milliseconds, so dividing by 1000 writes
            // whole seconds with truncation; for example 90500 ms is written as 90. The start and
            // end setters store their argument unscaled, so these two fields come out in seconds
            // only if callers pass milliseconds.
            cellString += Long.toString(caExperiment.getEXPERIMENT_DURATION() / 1000L) + "|";
            cellString += Long.toString(caExperiment.getEXPERIMENT_START() / 1000L) + "|";
            cellString += Long.toString(caExperiment.getEXPERIMENT_END() / 1000L) + "|";
            cellString += Long.toString(caExperiment.getLOG_INTERVAL() / 1000L) + "|";
            cellString += caExperiment.getMODULES_FILE() + "|";
            cellString += Integer.toString(caExperiment.getPOWER_SUPPLY_ID()) + "|";
            cellString += Integer.toString(caExperiment.getPOWER_SUPPLY_CHANNEL_ID()) + "|";
            cellString += Integer.toString(caExperiment.getRELAY_ID()) + "|";
            cellString += Integer.toString(caExperiment.getRELAY_CHANNEL_ID()) + "|";
            cellString += Integer.toString(caExperiment.getVOLTMETER_ID()) + "|";
            cellString += Integer.toString(caExperiment.getREFERENCE_CHANNEL_ID()) + "|";
            cellString += Integer.toString(caExperiment.getCELL_CHANNEL_ID()) + "|";
            cellString += Integer.toString(caExperiment.getRESISTOR_CHANNEL_ID()) + "|";
            cellString += Float.toString(caExperiment.getMEASUREMENT_RESISTOR()) + "|";
            // RESPONSIVENESS is written as stored, with no unit conversion.
            cellString += Long.toString(caExperiment.getRESPONSIVENESS()) + "|";
            cellString += caExperiment.getDATA_FILE() + "|";
            // Needs a capturer set through setOUTPUT_CAPTURER; the field starts as null.
            cellString += caExperiment.getOUTPUT_CAPTURER().getOUTPUT_FILE() + "|";

            // The 23rd and last field has no trailing '|'. Counting CELL_ID through this flag
            // gives exactly Cell.FIELDS fields.
            if (caExperiment.isQUIET()) {
                cellString += "quiet";
            }
            else {
                cellString += "loud";
            }

        } else if (cells.get(cellId).isCV()) {
            System.out.println("CV not implemented yet.");
            Cell.CyclicVoltametry cvExperiment = (Cell.CyclicVoltametry) cells.get(cellId);
            cellString += "CV|";
            cellString += Float.toString(cvExperiment.getSTART_POTENTIAL()) + "|";
            cellString += Float.toString(cvExperiment.getFINAL_POTENTIAL()) + "|";
            cellString += Integer.toString(cvExperiment.getCYCLE_NUMBER()) + "|";


        } else {
            // A cell with neither flag set ends the JVM with status 1. The return after exit only
            // satisfies the compiler.
            System.out.printf("Unknown cell type.");
            System.exit(1);
            return null;
        }
        return cellString;
    }

    /**
     * Prints each cell as a formatted string
     */
    public static void dumpCellList(ArrayList<Cell> cells) {
        // The size is read once, so the list must not grow or shrink while it is being printed.
        // Each index goes to buildCellString, so one untyped cell stops the whole program partway
        // through the output.
        int listLength = cells.size();
        for (int cellCounter = 0; cellCounter < listLength; cellCounter++) {
            String cellString = buildCellString(cells, cellCounter);
            System.out.printf("%s%n", cellString);
        }
    }

    /**
     * For every cell, prints its configuration and then reports which of its modules fill the
     * power supply, relay and voltmeter roles.
     */
    public static void dumpCellsAndModules(ArrayList<Cell> cells) {
        for (Cell cell : cells) {
            // Dereferences the cell's power supply, relay and voltmeter objects, so all three must
            // be set first or a NullPointerException is thrown.
            cell.dumpExperimentConfig();

            /* Check configuration */
            ArrayList<PotentiostatModule> modules = cell.getMODULES();
            // MODULES starts as null, so setMODULES must have been called for every cell. Each
            // module is compared against the three role IDs in order, and only the first match is
            // reported: if the relay and the voltmeter share ID 2, only the relay line prints for
            // module 2.
            for (PotentiostatModule module : modules) {
                if (cell.getPOWER_SUPPLY_ID() == module.getMODULE_ID()) {
                    System.out.printf("Found power supply module #%d for cell %d.%n",
                            module.getMODULE_ID(), cell.getCELL_ID());
                } else if (cell.getRELAY_ID() == module.getMODULE_ID()) {
                    System.out.printf("Found relay module #%d for cell %d.%n",
                            module.getMODULE_ID(), cell.getCELL_ID());
                } else if (cell.getVOLTMETER_ID() == module.getMODULE_ID()) {
                    System.out.printf("Found voltmeter module #%d for cell %d.%n",
                            module.getMODULE_ID(), cell.getCELL_ID());
                } else {
                    // Printed once for each module that matches no role, and without a newline, so
                    // consecutive messages run together on one line.
                    System.out.printf("Module check complete for cell %d.",
                            cell.getCELL_ID());
                }
            }
        }
    }

    /**
     * A mutable holder for one cell's settings and runtime objects. Nearly every field has a plain
     * getter and setter, and nothing here checks that fields agree with each other, for example
     * that POWER_SUPPLY_ID matches the POWER_SUPPLY object.
     */
    public static class Cell {
        /**
         * Equals the number of '|'-separated fields buildCellString writes for a CA cell.
         */
        public static final int FIELDS = 23;

        private int CELL_ID;
        private String USER_ID;

        /**
         * These flags are independent of the object's class. Neither subclass constructor sets
         * them, so the caller must set the right flag or buildCellString exits and
         * dumpExperimentConfig reports "unknown".
         */
        private boolean CA = false;
        private boolean CV = false;

        private ArrayList<Cell> CELLS = null;

        private ArrayList<SynchronizeObj.SynchronizedCell> SYNC_CELLS = null;
        private Controller CONTROLLER;

        /* Reader list for synchronization */
        private ArrayList<SynchronizeObj.SynchronizeReader> SYNC_READERS = null;

        private ArrayList<CareUnit.ReaderVitals> READER_VITALS_LIST = null;
        private CareUnit.CellVitals CELL_VITALS = null;
        private ArrayList<CareUnit.CellVitals> CELL_VITALS_LIST = null;
        private SynchronizeObj.SynchronizedCell SYNC_CELL = null;

        /**
         * Written into the CA record but not used by setCellVoltage.
         */
        private float OFFSET_POTENTIAL;

        /* Module specifications */
        private ArrayList<PotentiostatModule> MODULES = null;
        private String MODULES_FILE;

        private PotentiostatModule.PowerSupply POWER_SUPPLY = null;
        private long POWER_SUPPLY_THREAD_ID;
        private int POWER_SUPPLY_ID;
        private int POWER_SUPPLY_CHANNEL_ID;

        /* Power supply specific safety limits */
        private float MAX_OUTPUT;
        /**
         * Together with MAX_OUTPUT, gives the inclusive range setCellVoltage accepts. Both start
         * at 0.0f, so until they are set only a request of exactly 0 passes the check.
         */
        private float MIN_OUTPUT;

        /* Power supply specific noise level */
        private float NOISE_LEVEL = 0.05f;

        private PotentiostatModule.Relay RELAY = null;
        private long RELAY_THREAD_ID;
        private int RELAY_ID;
        private int RELAY_CHANNEL_ID;

        private PotentiostatModule.Voltmeter VOLTMETER = null;
        private long VOLTMETER_THREAD_ID;
        private int VOLTMETER_ID;
        private int REFERENCE_CHANNEL_ID;
        private int CELL_CHANNEL_ID;
        private int RESISTOR_CHANNEL_ID;

        private float MEASUREMENT_RESISTOR;

        private PotentiostatModule.Voltmeter.Reading REFERENCE_READING = null;
        private PotentiostatModule.Voltmeter.Reading CELL_READING = null;
        private PotentiostatModule.Voltmeter.Reading RESISTOR_READING = null;
        private PotentiostatModule.PowerSupply.Reading POWER_SUPPLY_READING = null;
        private PotentiostatModule.Relay.Reading RELAY_READING;

        /**
         * Held in milliseconds, because setLOG_INTERVAL multiplies by 1000. LAST_LOG and
         * SAMPLE_INTERVAL are stored exactly as passed.
         */
        private long LOG_INTERVAL = 0;
        private long LAST_LOG = 0;
        private long SAMPLE_INTERVAL;
        /**
         * Stored as a long, although setRESPONSIVENESS accepts only an int.
         */
        private long RESPONSIVENESS = 1;

        /* Suppress status output */
        private boolean QUIET = true;

        private String DATA_FILE;
        private boolean DATAFILE_INUSE = false;
        private SysOutCapturer OUTPUT_CAPTURER = null;
        private boolean DEBUG = false;

        /**
         * Package-private, so code outside backend can create cells only through the public
         * subclass constructors.
         */
        Cell() {
        }

        public int getCELL_ID() {
            return CELL_ID;
        }

        public void setCELL_ID(int CELL_ID) {
            this.CELL_ID = CELL_ID;
        }

        String getUSER_ID() {
            return USER_ID;
        }

        public void setUSER_ID(String USER_ID) {
            this.USER_ID = USER_ID;
        }

        public boolean isCA() {
            return CA;
        }

        public void setCA(boolean CA) {
            this.CA = CA;
        }

        public boolean isCV() {
            return CV;
        }

        public void setCV(boolean CV) {
            this.CV = CV;
        }

        public ArrayList<Cell> getCELLS() {
            return CELLS;
        }

        public void setCELLS(ArrayList<Cell> CELLS) {
            this.CELLS = CELLS;
        }

        public ArrayList<SynchronizeObj.SynchronizedCell> getSYNC_CELLS() {
            return SYNC_CELLS;
        }

        public void setSYNC_CELLS(ArrayList<SynchronizeObj.SynchronizedCell> SYNC_CELLS) {
            this.SYNC_CELLS = SYNC_CELLS;
        }

        public Controller getCONTROLLER() {
            return CONTROLLER;
        }

        public void setCONTROLLER(Controller CONTROLLER) {
            this.CONTROLLER = CONTROLLER;
        }

        public ArrayList<SynchronizeObj.SynchronizeReader> getSYNC_READERS() {
            return SYNC_READERS;
        }

        public void setSYNC_READERS(ArrayList<SynchronizeObj.SynchronizeReader> SYNC_READERS) {
            this.SYNC_READERS = SYNC_READERS;
        }

        public ArrayList<CareUnit.ReaderVitals> getREADER_VITALS_LIST() {
            return READER_VITALS_LIST;
        }

        public void setREADER_VITALS_LIST(ArrayList<CareUnit.ReaderVitals> READER_VITALS_LIST) {
            this.READER_VITALS_LIST = READER_VITALS_LIST;
        }

        public CareUnit.CellVitals getCELL_VITALS() {
            return CELL_VITALS;
        }

        public void setCELL_VITALS(CareUnit.CellVitals CELL_VITALS) {
            this.CELL_VITALS = CELL_VITALS;
        }

        public ArrayList<CareUnit.CellVitals> getCELL_VITALS_LIST() {
            return CELL_VITALS_LIST;
        }

        public void setCELL_VITALS_LIST(ArrayList<CareUnit.CellVitals> CELL_VITALS_LIST) {
            this.CELL_VITALS_LIST = CELL_VITALS_LIST;
        }

        public SynchronizeObj.SynchronizedCell getSYNC_CELL() {
            return SYNC_CELL;
        }

        public void setSYNC_CELL(SynchronizeObj.SynchronizedCell SYNC_CELL) {
            this.SYNC_CELL = SYNC_CELL;
        }

        public float getOFFSET_POTENTIAL() {
            return OFFSET_POTENTIAL;
        }

        public void setOFFSET_POTENTIAL(float OFFSET_POTENTIAL) {
            this.OFFSET_POTENTIAL = OFFSET_POTENTIAL;
        }

        public ArrayList<PotentiostatModule> getMODULES() {
            return MODULES;
        }

        public void setMODULES(ArrayList<PotentiostatModule> MODULES) {
            this.MODULES = MODULES;
        }

        String getMODULES_FILE() {
            return MODULES_FILE;
        }

        public void setMODULES_FILE(String MODULES_FILE) {
            this.MODULES_FILE = MODULES_FILE;
        }

        public PotentiostatModule.PowerSupply getPOWER_SUPPLY() {
            return POWER_SUPPLY;
        }

        public void setPOWER_SUPPLY(PotentiostatModule.PowerSupply POWER_SUPPLY) {
            this.POWER_SUPPLY = POWER_SUPPLY;
        }

        public long getPOWER_SUPPLY_THREAD_ID() {
            return POWER_SUPPLY_THREAD_ID;
        }

        public void setPOWER_SUPPLY_THREAD_ID(long POWER_SUPPLY_THREAD_ID) {
            this.POWER_SUPPLY_THREAD_ID = POWER_SUPPLY_THREAD_ID;
        }

        public int getPOWER_SUPPLY_ID() {
            return POWER_SUPPLY_ID;
        }

        public void setPOWER_SUPPLY_ID(int POWER_SUPPLY_ID) {
            this.POWER_SUPPLY_ID = POWER_SUPPLY_ID;
        }

        public int getPOWER_SUPPLY_CHANNEL_ID() {
            return POWER_SUPPLY_CHANNEL_ID;
        }

        public void setPOWER_SUPPLY_CHANNEL_ID(int POWER_SUPPLY_CHANNEL_ID) {
            this.POWER_SUPPLY_CHANNEL_ID = POWER_SUPPLY_CHANNEL_ID;
        }

        float getMAX_OUTPUT() {
            return MAX_OUTPUT;
        }

        public void setMAX_OUTPUT(float MAX_OUTPUT) {
            this.MAX_OUTPUT = MAX_OUTPUT;
        }

        float getMIN_OUTPUT() {
            return MIN_OUTPUT;
        }

        public void setMIN_OUTPUT(float MIN_OUTPUT) {
            this.MIN_OUTPUT = MIN_OUTPUT;
        }

        public float getNOISE_LEVEL() {
            return NOISE_LEVEL;
        }

        public void setNOISE_LEVEL(float NOISE_LEVEL) {
            this.NOISE_LEVEL = NOISE_LEVEL;
        }

        public PotentiostatModule.Relay getRELAY() {
            return RELAY;
        }

        public void setRELAY(PotentiostatModule.Relay RELAY) {
            this.RELAY = RELAY;
        }

        public long getRELAY_THREAD_ID() {
            return RELAY_THREAD_ID;
        }

        public void setRELAY_THREAD_ID(long RELAY_THREAD_ID) {
            this.RELAY_THREAD_ID = RELAY_THREAD_ID;
        }

        public int getRELAY_ID() {
            return RELAY_ID;
        }

        public void setRELAY_ID(int RELAY_ID) {
            this.RELAY_ID = RELAY_ID;
        }

        public int getRELAY_CHANNEL_ID() {
            return RELAY_CHANNEL_ID;
        }

        public void setRELAY_CHANNEL_ID(int RELAY_CHANNEL_ID) {
            this.RELAY_CHANNEL_ID = RELAY_CHANNEL_ID;
        }

        public PotentiostatModule.Voltmeter getVOLTMETER() {
            return VOLTMETER;
        }

        public void setVOLTMETER(PotentiostatModule.Voltmeter VOLTMETER) {
            this.VOLTMETER = VOLTMETER;
        }

        public long getVOLTMETER_THREAD_ID() {
            return VOLTMETER_THREAD_ID;
        }

        public void setVOLTMETER_THREAD_ID(long VOLTMETER_THREAD_ID) {
            this.VOLTMETER_THREAD_ID = VOLTMETER_THREAD_ID;
        }

        public int getVOLTMETER_ID() {
            return VOLTMETER_ID;
        }

        public void setVOLTMETER_ID(int VOLTMETER_ID) {
            this.VOLTMETER_ID = VOLTMETER_ID;
        }

        public int getREFERENCE_CHANNEL_ID() {
            return REFERENCE_CHANNEL_ID;
        }

        public void setREFERENCE_CHANNEL_ID(int REFERENCE_CHANNEL_ID) {
            this.REFERENCE_CHANNEL_ID = REFERENCE_CHANNEL_ID;
        }

        public int getCELL_CHANNEL_ID() {
            return CELL_CHANNEL_ID;
        }

        public void setCELL_CHANNEL_ID(int CELL_CHANNEL_ID) {
            this.CELL_CHANNEL_ID = CELL_CHANNEL_ID;
        }

        public int getRESISTOR_CHANNEL_ID() {
            return RESISTOR_CHANNEL_ID;
        }

        public void setRESISTOR_CHANNEL_ID(int RESISTOR_CHANNEL_ID) {
            this.RESISTOR_CHANNEL_ID = RESISTOR_CHANNEL_ID;
        }

        public float getMEASUREMENT_RESISTOR() {
            return MEASUREMENT_RESISTOR;
        }

        public void setMEASUREMENT_RESISTOR(float MEASUREMENT_RESISTOR) {
            this.MEASUREMENT_RESISTOR = MEASUREMENT_RESISTOR;
        }

        public PotentiostatModule.Voltmeter.Reading getREFERENCE_READING() {
            return REFERENCE_READING;
        }

        public void setREFERENCE_READING(PotentiostatModule.Voltmeter.Reading REFERENCE_READING) {
            this.REFERENCE_READING = REFERENCE_READING;
        }

        public PotentiostatModule.Voltmeter.Reading getCELL_READING() {
            return CELL_READING;
        }

        public void setCELL_READING(PotentiostatModule.Voltmeter.Reading CELL_READING) {
            this.CELL_READING = CELL_READING;
        }

        public PotentiostatModule.Voltmeter.Reading getRESISTOR_READING() {
            return RESISTOR_READING;
        }

        public void setRESISTOR_READING(PotentiostatModule.Voltmeter.Reading RESISTOR_READING) {
            this.RESISTOR_READING = RESISTOR_READING;
        }

        public PotentiostatModule.PowerSupply.Reading getPOWER_SUPPLY_READING() {
            return POWER_SUPPLY_READING;
        }

        public void setPOWER_SUPPLY_READING(PotentiostatModule.PowerSupply.Reading POWER_SUPPLY_READING) {
            this.POWER_SUPPLY_READING = POWER_SUPPLY_READING;
        }

        public PotentiostatModule.Relay.Reading getRELAY_READING() {
            return RELAY_READING;
        }

        public void setRELAY_READING(PotentiostatModule.Relay.Reading RELAY_READING) {
            this.RELAY_READING = RELAY_READING;
        }

        public long getLOG_INTERVAL() {
            return LOG_INTERVAL;
        }

        public void setLOG_INTERVAL(long LOG_INTERVAL) {
            // The setter takes seconds but the getter returns milliseconds: setLOG_INTERVAL(5)
            // stores 5000. Passing a getter value back into the setter multiplies it by 1000
            // again.
            this.LOG_INTERVAL = LOG_INTERVAL * 1000;    //sec to milliseconds
        }

        public long getLAST_LOG() {
            return LAST_LOG;
        }

        public void setLAST_LOG(long LAST_LOG) {
            this.LAST_LOG = LAST_LOG;
        }

        public long getSAMPLE_INTERVAL() {
            return SAMPLE_INTERVAL;
        }

        public void setSAMPLE_INTERVAL(long SAMPLE_INTERVAL) {
            this.SAMPLE_INTERVAL = SAMPLE_INTERVAL;
        }

        public long getRESPONSIVENESS() {
            return RESPONSIVENESS;
        }

        /**
         * The int argument is widened to the long field.
         */
        public void setRESPONSIVENESS(int RESPONSIVENESS) {
            this.RESPONSIVENESS = RESPONSIVENESS;
        }

        public boolean isQUIET() {
            return QUIET;
        }

        public void setQUIET(boolean QUIET) {
            this.QUIET = QUIET;
        }

        public String getDATA_FILE() {
            return DATA_FILE;
        }

        public void setDATA_FILE(String DATA_FILE) {
            this.DATA_FILE = DATA_FILE;
        }

        public boolean isDATAFILE_INUSE() {
            return DATAFILE_INUSE;
        }

        public void setDATAFILE_INUSE(boolean DATAFILE_INUSE) {
            this.DATAFILE_INUSE = DATAFILE_INUSE;
        }

        public SysOutCapturer getOUTPUT_CAPTURER() {
            return OUTPUT_CAPTURER;
        }

        public void setOUTPUT_CAPTURER(SysOutCapturer OUTPUT_CAPTURER) {
            this.OUTPUT_CAPTURER = OUTPUT_CAPTURER;
        }

        public boolean isDEBUG() {
            return DEBUG;
        }

        public void setDEBUG(boolean DEBUG) {
            this.DEBUG = DEBUG;
        }

        /**
         * Prints some general stats about this experiment's configuration
         */
        public void dumpExperimentConfig() {
            // Unlike buildCellString, a cell with neither flag set is reported as "unknown" here
            // instead of ending the program.
            String cell = "unknown";
            if (isCA()) {
                cell = "CA";
            }
            else if (isCV()) {
                cell = "CV";
            }

            // Calls getDRIVER_STRING on the power supply, relay and voltmeter fields, so all three
            // must be non-null. The module IDs shown come from the separate ID fields, which may
            // differ from those objects.
            System.out.printf(
                "Configured %s, cell number %d on%n" +
                        "power supply '%s'%n" +
                        "   module #%d, ch %d%n" +
                        "relay '%s'%n" +
                        "   module #%d, ch %d%n" +
                        "voltmeter '%s'%n" +
                        "   module #%d%n" +
                        "       reference ch %d%n" +
                        "       cell voltage ch %d%n" +
                        "       counter resistor ch %d%n",
                cell, this.getCELL_ID(),
                this.getPOWER_SUPPLY().getDRIVER_STRING(),
                this.getPOWER_SUPPLY_ID(),
                this.getPOWER_SUPPLY_CHANNEL_ID(),
                this.getRELAY().getDRIVER_STRING(),
                this.getRELAY_ID(),
                this.getRELAY_CHANNEL_ID(),
                this.getVOLTMETER().getDRIVER_STRING(),
                this.getVOLTMETER_ID(),
                this.getREFERENCE_CHANNEL_ID(),
                this.getCELL_CHANNEL_ID(),
                this.getRESISTOR_CHANNEL_ID());
        }

        /**
         * @param newCellVoltage the desired cell voltage; its sign selects the relay polarity.
         * @return false if newCellVoltage is beyond MAX_OUTPUT/MIN_OUTPUT or a relay or
         * power supply call fails.
         */
        public synchronized boolean setCellVoltage(SynchronizeObj.SynchronizeReader powerSupplyReader,
                                                   SynchronizeObj.SynchronizeReader relayReader,
                                                   double newCellVoltage) {
            // The method is synchronized on this cell, so overlapping calls for the same cell run
            // one at a time, while calls for different cells do not block each other. The modules
            // are taken from MODULES and not from the POWER_SUPPLY and RELAY fields.
            ArrayList<PotentiostatModule> modules = this.getMODULES();
            // The lookup is by position ID - 1, so the list must hold module n at index n-1 and
            // that entry must be of the cast type. ID 0 gives index -1 and throws
            // IndexOutOfBoundsException, and a wrong type throws ClassCastException.
            PotentiostatModule.PowerSupply powerSupply =
                    (PotentiostatModule.PowerSupply) modules.get(this.getPOWER_SUPPLY_ID() - 1);
            PotentiostatModule.Relay relay = (PotentiostatModule.Relay) modules.get(this.getRELAY_ID() - 1);

            // The limits are checked before any hardware call, so a rejected request leaves both
            // relay and supply untouched. With MIN -5.0 and MAX 5.0, a request of 6.2 returns
            // false here, while 5.0 itself is accepted.
            if (newCellVoltage > this.getMAX_OUTPUT() || newCellVoltage < this.getMIN_OUTPUT()) {
                System.out.println("Voltage set beyond safety limits. Skipping.");
                return false;
            }

            /* Set the relay polarity first, then the voltage */

            if (newCellVoltage > 0) {
                if (!this.isQUIET()) System.out.println("Non-inverting voltage.");
                if (!relay.channelOnOff(relayReader, (char) this.getRELAY_CHANNEL_ID(), true))
                    return false;
            } else if (newCellVoltage < 0) {
                if (!this.isQUIET()) System.out.println("Inverting voltage.");
                if (!relay.channelOnOff(relayReader, (char) this.getRELAY_CHANNEL_ID(), false))
                    return false;
            } else if (newCellVoltage == 0) {
                if (!this.isQUIET()) System.out.println("Cell voltage zero. Relay is doing nothing.");
            }

            // The supply always receives the magnitude, and the final flag is false only for zero.
            // For example, -2.5 switches the relay off and then calls setVoltage with 2.5 and
            // true; the supply call's result becomes this method's result.
            if (newCellVoltage == 0) {
                return powerSupply.setVoltage(powerSupplyReader, this.getPOWER_SUPPLY_CHANNEL_ID(),
                        Math.abs(newCellVoltage), false);
            } else {
                return powerSupply.setVoltage(powerSupplyReader, this.getPOWER_SUPPLY_CHANNEL_ID(),
                        Math.abs(newCellVoltage), true);
            }
        }

        /**
         * Adds the chronoamperometry parameters. Building one does not set the CA flag;
         * setCA(true) is still needed before buildCellString will treat it as CA.
         */
        public static class Chronoamperometry extends Cell {
            /* Chronoamperometry (CA) */
            private float SET_POTENTIAL;
            private long EXPERIMENT_DURATION = 0;
            private long EXPERIMENT_START = 0;
            private long EXPERIMENT_END = 0;

            public Chronoamperometry() {
                SET_POTENTIAL = 0;
                EXPERIMENT_DURATION = 0;
                EXPERIMENT_START = 0;
                EXPERIMENT_END = 0;
            }

            public float getSET_POTENTIAL() {
                return SET_POTENTIAL;
            }

            public void setSET_POTENTIAL(float SET_POTENTIAL) {
                this.SET_POTENTIAL = SET_POTENTIAL;
            }

            public long getEXPERIMENT_DURATION() {
                return EXPERIMENT_DURATION;
            }

            public void setEXPERIMENT_DURATION(long EXPERIMENT_DURATION) {
                // Takes seconds and stores milliseconds: 60 becomes 60000, and buildCellString
                // divides it back to 60. The start and end setters below do no such conversion.
                this.EXPERIMENT_DURATION = EXPERIMENT_DURATION * 1000; //sec to milli
            }

            public long getEXPERIMENT_START() {
                return EXPERIMENT_START;
            }

            public void setEXPERIMENT_START(long EXPERIMENT_START) {
                this.EXPERIMENT_START = EXPERIMENT_START;
            }

            public long getEXPERIMENT_END() {
                return EXPERIMENT_END;
            }

            public void setEXPERIMENT_END(long EXPERIMENT_END) {
                this.EXPERIMENT_END = EXPERIMENT_END;
            }
        }

        /**
         * Adds the cyclic voltammetry parameters, with defaults of 1.0 for the start potential, 0
         * for the final potential and 0 cycles. As with Chronoamperometry, the CV flag must be set
         * separately.
         */
        public static class CyclicVoltametry extends Cell {

            // CYCLIC VOLTAMMETRY
            private int CYCLE_NUMBER = 0;
            private float START_POTENTIAL = 1.0f;
            private float FINAL_POTENTIAL = 0;

            int getCYCLE_NUMBER() {
                return CYCLE_NUMBER;
            }

            public void setCYCLE_NUMBER(int CYCLE_NUMBER) {
                this.CYCLE_NUMBER = CYCLE_NUMBER;
            }

            float getSTART_POTENTIAL() {
                return START_POTENTIAL;
            }

            public void setSTART_POTENTIAL(float START_POTENTIAL) {
                this.START_POTENTIAL = START_POTENTIAL;
            }

            float getFINAL_POTENTIAL() {
                return FINAL_POTENTIAL;
            }

            public void setFINAL_POTENTIAL(float FINAL_POTENTIAL) {
                this.FINAL_POTENTIAL = FINAL_POTENTIAL;
            }
        }
    }
}
