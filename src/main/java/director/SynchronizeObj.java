/*
 * Groups synchronization helpers as inner classes that all extend SynchronizeObj, so each instance
 * carries its own monitor, READY flag and wait/notify helpers. SynchronizedTextGUI starts a
 * Lanterna GUI on its own thread. SynchronizedCell and SynchronizeReader bundle a cell or a
 * PotentiostatModule with its thread and control objects. Serial data crosses threads through
 * QueueShuffler, where pushSerial and pullSerial meet at a SynchronousQueue and hand over an
 * element only when their one-second windows overlap. doWait and the notify helpers lock the
 * instance itself, so waiters and notifiers must use the same object.
 */
package director;

import backend.CareUnit.CellVitals;
import backend.Cells.Cell;
import backend.DataElements;
import backend.DataElements.SerialData;
import backend.PotentiostatModule;
import backend.Reader;

import director.Controller.ControlCycler;

import com.googlecode.lanterna.gui2.AsynchronousTextGUIThread;
import com.googlecode.lanterna.gui2.MultiWindowTextGUI;
import com.googlecode.lanterna.gui2.SeparateTextGUIThread;
import com.googlecode.lanterna.screen.Screen;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;

import junit.framework.TestCase;

/**
 * Class that holds synchronization setting and methods for various objects. Wait
 * is a reserved name. Classes with multiple simultaneous threads, that need
 * synchronization, are inside this one.
 */
public class SynchronizeObj {

//<editor-fold defaultstate="collapsed" desc="Standard">
    private boolean READY = true;

    public boolean isREADY() {
        return READY;
    }

    public void setREADY(boolean READY) {
        this.READY = READY;
    }

//</editor-fold>
//<editor-fold defaultstate="collapsed" desc="Sync TextGUI">
    public class SynchronizedTextGUI extends SynchronizeObj {

        /**
         * Null until runTextGUI is called.
         */
        private MultiWindowTextGUI TEXT_GUI;

        private MultiWindowTextGUI getTEXT_GUI() {
            return TEXT_GUI;
        }

        private void setTEXT_GUI(MultiWindowTextGUI TEXT_GUI) {
            this.TEXT_GUI = TEXT_GUI;
        }

        /**
         * Builds a GUI whose event loop runs on a thread made by SeparateTextGUIThread.Factory,
         * then starts that thread and returns the GUI. The cast is needed because getGUIThread
         * returns the general thread type, which has no start method. A second call replaces the
         * stored GUI and starts another thread.
         */
        public MultiWindowTextGUI runTextGUI(Screen screen) {
            setTEXT_GUI(new MultiWindowTextGUI(new SeparateTextGUIThread.Factory(), screen));
            synchronized (getTEXT_GUI()) {
                ((AsynchronousTextGUIThread) getTEXT_GUI().getGUIThread()).start();
            }

            return getTEXT_GUI();
        }

    }

//</editor-fold>
//<editor-fold defaultstate="collapsed" desc="SynchronizedCell">
    public class SynchronizedCell extends SynchronizeObj {

        private ArrayList<SynchronizedCell> SYNC_CELLS;  // allows access to parent of sub-elements.
        private Cell CELL;
        private ControlCycler CONTROL_CYCLER;
        private Thread THREAD;
        private CellVitals CELL_VITALS;

        public ArrayList<SynchronizedCell> getSYNC_CELLS() {
            return SYNC_CELLS;
        }

        public void setSYNC_CELLS(ArrayList<SynchronizedCell> SYNC_CELLS) {
            this.SYNC_CELLS = SYNC_CELLS;
        }

        public Cell getCELL() {
            return CELL;
        }

        public void setCELL(Cell CELL) {
            this.CELL = CELL;
        }

        public ControlCycler getCONTROL_CYCLER() {
            return CONTROL_CYCLER;
        }

        void setCONTROL_CYCLER(ControlCycler CONTROL_CYCLER) {
            this.CONTROL_CYCLER = CONTROL_CYCLER;
        }

        public Thread getTHREAD() {
            return THREAD;
        }

        void setTHREAD(Thread THREAD) {
            this.THREAD = THREAD;
        }

        CellVitals getCELL_VITALS() {
            return CELL_VITALS;
        }

        void setCELL_VITALS(CellVitals CELL_VITALS) {
            this.CELL_VITALS = CELL_VITALS;
        }

        /**
         * Starts the cells through CellManager.runCells, passing the CLI flag on, then briefly
         * locks the returned list; the result is true in every case.
         */
        boolean runSyncCells(ArrayList<Cell> cells, boolean CLI) {

            ArrayList<SynchronizedCell> synchronousCells = CellManager.runCells(cells, CLI);

            synchronized (synchronousCells) {
                // only acquires and releases the lock on the started cells.
            }
            return true;
        }
    }

//</editor-fold>
//<editor-fold defaultstate="collapsed" desc="SynchronizedReader">
    public class SynchronizeReader extends SynchronizeObj {

        /**
         * Null until setREADING_STREAM is called; the constructor leaves it unset.
         */
        private Reader READING_STREAM = null;
        private int MODULE_ID;
        private PotentiostatModule MODULE;
        private Thread THREAD;
        /**
         * Unbounded queue that the constructor creates per reader, so each reader buffers its own
         * SerialData.
         */
        private LinkedBlockingQueue<SerialData> DATA_QUEUE;
        private QueueShuffler QUEUE_SHUFFLER;
        private SerialData LAST_SERIAL_RESPONSE;

        public Reader getREADING_STREAM() {
            return READING_STREAM;
        }

        public void setREADING_STREAM(Reader READING_STREAM) {
            this.READING_STREAM = READING_STREAM;
        }

        public int getMODULE_ID() {
            return MODULE_ID;
        }

        void setMODULE_ID(int MODULE_ID) {
            this.MODULE_ID = MODULE_ID;
        }

        public PotentiostatModule getMODULE() {
            return MODULE;
        }

        public void setMODULE(PotentiostatModule MODULE) {
            this.MODULE = MODULE;
        }

        public Thread getTHREAD() {
            return THREAD;
        }

        void setTHREAD(Thread THREAD) {
            this.THREAD = THREAD;
        }

        public LinkedBlockingQueue<SerialData> getDATA_QUEUE() {
            return DATA_QUEUE;
        }

        public void setDATA_QUEUE(LinkedBlockingQueue<SerialData> DATA_QUEUE) {
            this.DATA_QUEUE = DATA_QUEUE;
        }

        public QueueShuffler getQUEUE_SHUFFLER() {
            return QUEUE_SHUFFLER;
        }

        void setQUEUE_SHUFFLER(QueueShuffler QUEUE_SHUFFLER) {
            this.QUEUE_SHUFFLER = QUEUE_SHUFFLER;
        }

        public SerialData getLAST_SERIAL_RESPONSE() {
            return LAST_SERIAL_RESPONSE;
        }

        public void setLAST_SERIAL_RESPONSE(SerialData LAST_SERIAL_RESPONSE) {
            this.LAST_SERIAL_RESPONSE = LAST_SERIAL_RESPONSE;
        }

        /**
         * Gives each reader a fresh empty data queue and its own QueueShuffler; the shuffler's
         * enclosing instance is a new SynchronizeObj, not this reader.
         */
        public SynchronizeReader() {
            setDATA_QUEUE(new LinkedBlockingQueue<>());
            setQUEUE_SHUFFLER(new SynchronizeObj().new QueueShuffler());
        }
    }

//</editor-fold>
//<editor-fold defaultstate="collapsed" desc="QueueShuffler class">
    /**
     * Service to move data between two threads.
     */
    public class QueueShuffler extends SynchronizeObj {

        /**
         * Has no capacity: an element passes only when an offer and a poll meet, which is why push
         * and pull each run in a worker thread with a timeout.
         */
        private SynchronousQueue<DataElements> DATA_HUB;
        /**
         * Written by the pull worker and read by the caller of pullSerial; volatile makes the
         * worker's write visible to the caller.
         */
        private volatile DataElements RETURN_ELEMENT;
        private Integer TEST;

        QueueShuffler() {
            setDATA_HUB(new SynchronousQueue<>());
        }

        // <editor-fold defaultstate="collapsed" desc="Getter/setter">
        SynchronousQueue<DataElements> getDATA_HUB() {
            return DATA_HUB;
        }

        void setDATA_HUB(SynchronousQueue<DataElements> DATA_HUB) {
            this.DATA_HUB = DATA_HUB;
        }

        DataElements getRETURN_ELEMENT() {
            return RETURN_ELEMENT;
        }

        void setRETURN_ELEMENT(DataElements RETURN_ELEMENT) {
            this.RETURN_ELEMENT = RETURN_ELEMENT;
        }

        Integer getTEST() {
            return TEST;
        }

        void setTEST(Integer TEST) {
            this.TEST = TEST;
        }

// </editor-fold>
//<editor-fold defaultstate="collapsed" desc="Push SerialData element">
        public void pushSerial(SerialData serialData) {

            // A new one-thread pool per call, so the blocking offer runs off the caller's thread.
            // An offer with no taker gives up after a second, so the worker then ends.
            ExecutorService executor = Executors.newFixedThreadPool(1);

            // A null element is skipped, so nothing is offered and the worker ends at once.
            Runnable push = () -> {
                if (serialData != null) {
                    try {
                        // The boolean result of offer is ignored, so an element that no puller
                        // takes within the second is dropped without notice.
                        getDATA_HUB().offer(serialData, 1, TimeUnit.SECONDS);
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                }
            };

            executor.execute(push);

            try {
                // The pool is not shut down yet, so this can only time out; it just pauses the
                // caller for about 1 ms.
                executor.awaitTermination(1, TimeUnit.MILLISECONDS);
            } catch (InterruptedException ex) {
                System.out.println("Waiting for serial queue interrupted by: " + ex.getMessage());
            }

            // Shutdown lets the pending offer finish but accepts no new tasks, so the pool thread
            // ends once the offer is taken or times out.
            executor.shutdown();

            // A SynchronousQueue never holds elements, so its size is 0 here.
            TestCase.assertEquals(getDATA_HUB().size(), 0);

        }

//</editor-fold>
//<editor-fold defaultstate="collapsed" desc="Pull SerialData element">
        public SerialData pullSerial() {

            ExecutorService executor = Executors.newFixedThreadPool(1);

            Runnable pull = () -> {
                try {
                    // The cast runs in the worker thread. A non-SerialData element put through
                    // setDATA_HUB would fail there, not in the caller. With no push within a
                    // second, poll gives null and the worker ends.
                    SerialData pullElement = (SerialData) getDATA_HUB().poll(1, TimeUnit.SECONDS);
                    // A timed-out poll stores null; after an interrupt the field keeps the element
                    // from the previous pull.
                    setRETURN_ELEMENT(pullElement);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            };

            executor.execute(pull);
            // Shut down first, so the wait below sees the worker end with or without data.
            executor.shutdown();

            try {
                // Waits up to 2 s, longer than the 1 s poll, so the field is written before it is
                // read below. Example: a push 0.3 s after this call is taken then and the method
                // returns at about 0.3 s; with no push it returns null after about 1 s.
                executor.awaitTermination(2, TimeUnit.SECONDS);
            } catch (InterruptedException ex) {
                System.out.println("Waiting for serial queue interrupted by: " + ex.getMessage());
            }

            executor.shutdown();

            TestCase.assertEquals(getDATA_HUB().size(), 0);
            return (SerialData) getRETURN_ELEMENT();
        }

//</editor-fold>
//<editor-fold defaultstate="collapsed" desc="test1 with Integers">
        public void testSyncQ() {
            // Fixed thread pool allow only 2 threads running at the time.

            ExecutorService executor = Executors.newFixedThreadPool(2);
            // put and take each block until the other arrives, so the pool needs two threads: with
            // one, the put would hold the only thread and the take would never run.
            SynchronousQueue<Integer> queue = new SynchronousQueue<>();

            Runnable push = () -> {
                Integer pushElement = ThreadLocalRandom.current().nextInt();
                try {
                    queue.put(pushElement);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
                System.out.println("Pushed: " + pushElement);
            };

            Runnable pull = () -> {
                try {
                    Integer pullElement = queue.take();
                    setTEST(pullElement);
                    System.out.println("Test integer 1: " + getTEST());
                    System.out.println("Pulled: " + pullElement);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            };

            executor.execute(push);
            executor.execute(pull);

            // Printed before the pull has necessarily run, so it can show null or a value from an
            // earlier call.
            System.out.println("Test integer 2: " + getTEST());

            // wait for 1 millisecond for thread to finish.
            try {
                // With no shutdown before it, this always waits the full 1 ms, so both tasks may
                // still be running when the lines below execute.
                executor.awaitTermination(1, TimeUnit.MILLISECONDS);
            } catch (InterruptedException ex) {
                System.out.println("Waiting for queue interrupted by: " + ex.getMessage());
            }

            executor.shutdown();

            TestCase.assertEquals(queue.size(), 0);
            // Shows the pulled value only if the pull thread finished within that pause.
            System.out.println("Test integer 3: " + getTEST());
        }

//</editor-fold>
    }

//</editor-fold>
//<editor-fold defaultstate="collapsed" desc="Helpers">
    public String getCurrentClassAndMethodNames() {
        // Index 0 is getStackTrace and 1 is this method, so 2 is the caller. Example: a call from
        // frontend.CLI.cli returns CLI.cli; an inner class keeps its $ part, as in
        // SynchronizeObj$QueueShuffler.pullSerial.
        final StackTraceElement e = Thread.currentThread().getStackTrace()[2];
        final String s = e.getClassName();
        return s.substring(s.lastIndexOf('.') + 1, s.length()) + "." + e.getMethodName();
    }

    /**
     * Wakes one thread blocked in doWait on this same object; notify needs the monitor held, or it
     * throws IllegalMonitorStateException. With no waiter the notification is lost.
     */
    public void doNotify() {
        synchronized (this) {
            notify();
        }
    }

    public void doNotifyAll() {
        synchronized (this) {
            notifyAll();
        }
    }

    /**
     * Returns after timeout milliseconds, a notify on this object, an interrupt or a spurious
     * wakeup, so callers recheck their condition, as CLI.cli does in its loop. A timeout of 0
     * waits until notified, and an interrupt is printed and swallowed.
     */
    public void doWait(long timeout) {
        synchronized (this) {
            try {
                wait(timeout);
            } catch (InterruptedException ex) {
                System.out.println("Exception: " + ex.getMessage());
            }
        }
    }

    /**
     * Waits with no time limit until notified; unlike the timed version, an interrupt ends the
     * whole process with status 1.
     */
    public void doWait() {
        synchronized (this) {
            try {
                wait();
            } catch (InterruptedException ex) {
                System.out.println("Exception: " + ex.getMessage());
                System.exit(1);
            }
        }
    }
//</editor-fold>
}
