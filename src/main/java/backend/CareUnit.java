/*
 * Watches cells and module reader threads, each watcher on its own thread. monitorCell wires a
 * CellVitals to a cell and a new synchronized cell object, adds that object to a shared list and
 * starts it. Its run then checks, attempt by attempt, whether the cell controller's clock has
 * moved on; once the clock stops, it removes the cell from the shared lists and notifies waiters.
 * monitorReader starts a ReaderVitals that polls whether its reader still runs and then drops the
 * reader's scanner from the shared list. findAndRescue restarts dead reader threads of a cell by
 * module type through CellManager.
 */
package backend;

import director.CellManager;
import director.SynchronizeObj;

import frontend.SysOutCapturer;

import java.util.ArrayList;

/**
 * A collection of monitors to keep track of affairs in a Cell.
 * Each monitor is derived from a Thread class.
 */
public class CareUnit extends Thread {

    public class CellVitals extends CareUnit {

        /**
         * Controller time seen at the last passing check. It starts at 0, so the first check
         * passes once the controller's NOW is above 0.
         */
        private long LAST_TIME_ALIVE = 0;
        private Cells.Cell CELL;
        private SynchronizeObj.SynchronizedCell CELL_MONITOR;
        private ArrayList<SynchronizeObj.SynchronizedCell> SYNC_CELLS;
        /**
         * Loop condition of run. Any passing attempt clears it again, so it stays true only after
         * a failed last attempt.
         */
        private boolean DEAD_CELL = false;
        private int DEAD_CELL_ID = 0;

        private long getLAST_TIME_ALIVE() {
            return LAST_TIME_ALIVE;
        }

        private void setLAST_TIME_ALIVE(long LAST_TIME_ALIVE) {
            this.LAST_TIME_ALIVE = LAST_TIME_ALIVE;
        }

        Cells.Cell getCELL() {
            return CELL;
        }

        void setCELL(Cells.Cell CELL) {
            this.CELL = CELL;
        }

        public SynchronizeObj.SynchronizedCell getCELL_MONITOR() {
            return CELL_MONITOR;
        }

        void setCELL_MONITOR(SynchronizeObj.SynchronizedCell CELL_MONITOR) {
            this.CELL_MONITOR = CELL_MONITOR;
        }

        public ArrayList<SynchronizeObj.SynchronizedCell> getSYNC_CELLS() {
            return SYNC_CELLS;
        }

        void setSYNC_CELLS(ArrayList<SynchronizeObj.SynchronizedCell> SYNC_CELLS) {
            this.SYNC_CELLS = SYNC_CELLS;
        }

        public boolean isDEAD_CELL() {
            return DEAD_CELL;
        }

        public void setDEAD_CELL(boolean DEAD_CELL) {
            this.DEAD_CELL = DEAD_CELL;
        }

        private int getDEAD_CELL_ID() {
            return DEAD_CELL_ID;
        }

        void setDEAD_CELL_ID(int DEAD_CELL_ID) {
            this.DEAD_CELL_ID = DEAD_CELL_ID;
        }

        /**
         * An attempt passes when the controller's NOW is above the last recorded time. It then
         * stores that time, sets the control cycler running and sets i to 3, which ends the for
         * loop and starts a fresh round of three. A failed attempt marks the cell dead, so the
         * while ends only after three counted failures in a row. With a sample interval of 500,
         * each attempt passes 1000 to doWait.
         */
        @Override
        public synchronized void run() {
            System.out.println("This is cell monitor " + getName() + " of cell " + getCELL().getCELL_ID() + ".");
            while (!isDEAD_CELL()) {
                for (int i = 0; i < 3; i++) //Try 3 times
                {
                    getCELL_MONITOR().doWait(getCELL().getSAMPLE_INTERVAL() * 2L);
                    // Strictly greater, so a clock that has not moved since the previous check
                    // counts as a failed attempt.
                    if (getCELL().getCONTROLLER().getNOW() > getLAST_TIME_ALIVE()) {
                        setLAST_TIME_ALIVE(getCELL().getCONTROLLER().getNOW());
                        getCELL().getOUTPUT_CAPTURER().printAndLog("Cell " + getCELL().getCELL_ID() + " is alive.");
                        getCELL_MONITOR().getCONTROL_CYCLER().setRUNNING(true);
                        setDEAD_CELL(false);
                        i = 3;
                    } else {
                        getCELL().getOUTPUT_CAPTURER().printLnAndLog("Care unit found cell " + getCELL().getCELL_ID() + " dead.");
                        setDEAD_CELL(true);
                        setDEAD_CELL_ID(getCELL().getCELL_ID());
                        // A paused cell is reported dead, which confirms the pause, but is not
                        // given up: attempts while its controller is paused do not count.
                        if (getCELL().getCONTROLLER().isPAUSE()) i--;
                    }
                }
            }

            System.out.println("Cell monitor " + getName() + " found cell " + getCELL().getCELL_ID() + " dead.");
            // The cell is dropped from the shared sync list, its own cell list and the vitals list
            // before waiters are notified, so they never see it in any of them. The cell list is
            // the lock, as monitors of other cells may drop theirs at the same time.
            synchronized (getCELL().getCELLS()) {
                getSYNC_CELLS().remove(getCELL().getSYNC_CELL());
                getCELL().getCELLS().remove(getCELL());
                getCELL().getCELL_VITALS_LIST().remove(this);
            }

            getCELL_MONITOR().doNotify();
        }

        /**
         * A new synchronized cell object is made on each call, linked to the cell both ways and
         * appended to syncCells, which other monitors share. All fields are set and DEAD_CELL is
         * cleared before start, so the new thread sees them and enters its loop. Calling this
         * twice on one instance makes start throw IllegalThreadStateException.
         */
        public synchronized CellVitals monitorCell(Cells.Cell cell, ArrayList<SynchronizeObj.SynchronizedCell> syncCells) {
            setCELL_MONITOR(new SynchronizeObj().new SynchronizedCell());
            getCELL_MONITOR().setCELL(cell);
            setCELL(cell);
            setSYNC_CELLS(syncCells);
            getSYNC_CELLS().add(getCELL_MONITOR());
            setDEAD_CELL(false);
            cell.setCELL_VITALS(this);
            cell.setSYNC_CELL(getCELL_MONITOR());
            this.start();

            return this;
        }

    }

    public class ReaderVitals extends CareUnit {
        private Reader READER;
        private SynchronizeObj.SynchronizeReader SCANNER_MONITOR;
        private ArrayList<SynchronizeObj.SynchronizeReader> SYNCHRONIZED_SCANNERS;
        /**
         * Starts true, so run leaves at once unless monitorReader cleared it before start.
         */
        private boolean DEAD_READING_STREAM = true;

        public Reader getREADER() {
            return READER;
        }

        void setREADER(Reader READER) {
            this.READER = READER;
        }

        SynchronizeObj.SynchronizeReader getSCANNER_MONITOR() {
            return SCANNER_MONITOR;
        }

        void setSCANNER_MONITOR(SynchronizeObj.SynchronizeReader SCANNER_MONITOR) {
            this.SCANNER_MONITOR = SCANNER_MONITOR;
        }

        private ArrayList<SynchronizeObj.SynchronizeReader> getSYNCHRONIZED_SCANNERS() {
            return SYNCHRONIZED_SCANNERS;
        }

        private void setSYNCHRONIZED_SCANNERS(ArrayList<SynchronizeObj.SynchronizeReader> SYNCHRONIZED_SCANNERS) {
            this.SYNCHRONIZED_SCANNERS = SYNCHRONIZED_SCANNERS;
        }

        public boolean isDEAD_READING_STREAM() {
            return DEAD_READING_STREAM;
        }

        public void setDEAD_READING_STREAM(boolean DEAD_READING_STREAM) {
            this.DEAD_READING_STREAM = DEAD_READING_STREAM;
        }


        /**
         * For each scanner whose thread is not alive, the cell's modules with the same MODULE_ID
         * are restarted through CellManager by their type. The returned list is stored on the
         * cell, and this monitor then takes the cell's list. A dead scanner with no matching
         * module, or a match of no known type, ends the process with status 1. The second loop
         * returns false if any thread in the list, as it stands after the restarts, is still dead;
         * an empty list gives true.
         */
        public boolean findAndRescue(Cells.Cell cell) {
            SysOutCapturer capturer = cell.getOUTPUT_CAPTURER();

            for (SynchronizeObj.SynchronizeReader syncScanner : getSYNCHRONIZED_SCANNERS()) {
                if (!syncScanner.getTHREAD().isAlive()) {
                    capturer.printLnAndLog("Found dead thread " + syncScanner.getTHREAD().getId() + ". Trying to re-start ...");
                    boolean identified = false;
                    for (int i = 0; i < cell.getMODULES().size(); i++) {
                        // The loop does not stop at the first match, so every module with the
                        // same id is handled.
                        if (syncScanner.getMODULE_ID() == cell.getMODULES().get(i).getMODULE_ID()) {
                            identified = true;
                            if (cell.getMODULES().get(i).isPOWER_SUPPLY()) {
                                cell.setSYNC_READERS(CellManager.startPowerSupply(cell.getSYNC_READERS(), cell.getPOWER_SUPPLY(), cell, false));
                                setSYNCHRONIZED_SCANNERS(cell.getSYNC_READERS());
                                capturer.printLnAndLog("Restarted power supply " + cell.getMODULES().get(i).getMODULE_ID()
                                        + " thread " + syncScanner.getTHREAD().getId());
                            } else if (cell.getMODULES().get(i).isVOLTMETER()) {
                                cell.setSYNC_READERS(CellManager.startVoltmeter(cell.getSYNC_READERS(), cell.getVOLTMETER(), cell, false));
                                setSYNCHRONIZED_SCANNERS(cell.getSYNC_READERS());
                                capturer.printLnAndLog("Restarted voltmeter " + cell.getMODULES().get(i).getMODULE_ID()
                                        + " thread " + syncScanner.getTHREAD().getId());
                            } else if (cell.getMODULES().get(i).isRELAY()) {
                                cell.setSYNC_READERS(CellManager.startRelay(cell.getSYNC_READERS(), cell.getRELAY(), cell, false));
                                setSYNCHRONIZED_SCANNERS(cell.getSYNC_READERS());
                                capturer.printLnAndLog("Restarted relay " + cell.getMODULES().get(i).getMODULE_ID()
                                        + " thread " + syncScanner.getTHREAD().getId());
                            } else {
                                capturer.printLnAndLog("Could not identify dead module. Aborting.");
                                System.exit(1);
                            }
                        }
                    }
                    // identified stays false only when no module of the cell has this scanner's
                    // MODULE_ID.
                    if (!identified) {
                        capturer.printLnAndLog("Could not identify dead scanner. Aborting.");
                        System.exit(1);
                    }
                }
            }

            for (SynchronizeObj.SynchronizeReader syncScanner : getSYNCHRONIZED_SCANNERS()) {
                if (!syncScanner.getTHREAD().isAlive()) {
                    return false;
                }
            }

            return true;
        }

        /**
         * Each pass stores whether the reader's stream has stopped running, then waits one module
         * sample interval. The loop therefore ends right after the wait that follows the first
         * stop seen. Only if the shared scanner list is non-empty does it call the no-argument
         * doWait and then remove the reader's scanner under the list's lock, which other monitors
         * share; the notify runs either way.
         */
        @Override
        public synchronized void run() {
            while (!isDEAD_READING_STREAM()) {
                setDEAD_READING_STREAM(!getSCANNER_MONITOR().getREADING_STREAM().isRUNNING());
                getSCANNER_MONITOR().doWait(getSCANNER_MONITOR().getMODULE().getSAMPLE_INTERVAL());
            }

            System.out.println("Scanner monitor " + getName() + " found reader " + getREADER().getREADER_ID() + " dead.");
            if (!getSYNCHRONIZED_SCANNERS().isEmpty()) {
                getSCANNER_MONITOR().doWait();
                synchronized (getSYNCHRONIZED_SCANNERS()) {
                    getSYNCHRONIZED_SCANNERS().remove(getREADER().getThreadedSyncScanner());
                }
            }
            getSCANNER_MONITOR().doNotify();

        }

        /**
         * Fields are set and DEAD_READING_STREAM is cleared before start, since run reads them at
         * once and would leave on the default true.
         */
        public synchronized ReaderVitals monitorReader(Reader reader, ArrayList<SynchronizeObj.SynchronizeReader> syncScanners) {
            // The monitor is the reader's own scanner, wherever it stands in the shared list.
            setSCANNER_MONITOR(reader.getThreadedSyncScanner());
            setREADER(reader);
            setSYNCHRONIZED_SCANNERS(syncScanners);
            setDEAD_READING_STREAM(false);
            this.start();

            return this;
        }
    }
}
