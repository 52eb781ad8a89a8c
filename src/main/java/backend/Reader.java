/*
 * Runs recurrent scans of one module on a dedicated thread, with one subclass each for voltmeter,
 * power supply and relay. Each static run factory casts the scanner's module to its type, copies
 * the module's sample interval, clears INTERRUPT, sets RUNNING, starts the thread and registers it
 * as the scanner's reading stream. The thread loops until INTERRUPT is set. It pauses in
 * sample-interval steps while WAIT is set, scans when the module is not busy, publishes results
 * behind NEW_READING and notifies on the shared scanner each pass. On exit it clears RUNNING, the
 * flag the reader monitor in CareUnit polls through the reading stream.
 */
package backend;

import director.SynchronizeObj;

/**
 * This class initiates the recurrent reading of a module in its own thread.
 */
public class Reader extends Thread {
    private int READER_ID = 0;
    private SynchronizeObj.SynchronizeReader threadedSyncScanner;
    /**
     * Cleared before each scan and set after it. Being volatile, a thread that sees it true also
     * sees the recentReadings written just before.
     */
    private volatile boolean NEW_READING = false;
    /**
     * Starts true, so a reader started without a factory clearing it exits run at once.
     */
    private volatile boolean INTERRUPT = true;
    private volatile boolean RUNNING = false;
    /**
     * While true, run waits in steps of SAMPLE_INTERVAL and does not scan.
     */
    private boolean WAIT = false;
    /**
     * Copied from the module when the factory runs; later changes to the module's interval do not
     * reach a running reader.
     */
    private long SAMPLE_INTERVAL;

    public int getREADER_ID() {
        return READER_ID;
    }

    public void setREADER_ID(int READER_ID) {
        this.READER_ID = READER_ID;
    }

    public SynchronizeObj.SynchronizeReader getThreadedSyncScanner() {
        return threadedSyncScanner;
    }

    void setThreadedSyncScanner(SynchronizeObj.SynchronizeReader threadedSyncScanner) {
        this.threadedSyncScanner = threadedSyncScanner;
    }

    public boolean isNEW_READING() {
        return NEW_READING;
    }

    void setNEW_READING(boolean NEW_READING) {
        this.NEW_READING = NEW_READING;
    }

    boolean isINTERRUPT() {
        return INTERRUPT;
    }

    public void setINTERRUPT(boolean INTERRUPT) {
        this.INTERRUPT = INTERRUPT;
    }

    boolean isRUNNING() {
        return RUNNING;
    }

    void setRUNNING(boolean RUNNING) {
        this.RUNNING = RUNNING;
    }

    boolean isWAIT() {
        return WAIT;
    }

    void setWAIT(boolean WAIT) {
        this.WAIT = WAIT;
    }

    public long getSAMPLE_INTERVAL() {
        return SAMPLE_INTERVAL;
    }

    public void setSAMPLE_INTERVAL(long SAMPLE_INTERVAL) {
        this.SAMPLE_INTERVAL = SAMPLE_INTERVAL;
    }

    //Reading recurring scans --------------------------------------------------------------------------------
    public static class VoltmeterReader extends Reader {
        PotentiostatModule.Voltmeter threadedVoltmeter;
        PotentiostatModule.Voltmeter.Reading[] recentReadings;

        public PotentiostatModule.Voltmeter getThreadedVoltmeter() {
            return threadedVoltmeter;
        }

        void setThreadedVoltmeter(PotentiostatModule.Voltmeter threadedVoltmeter) {
            this.threadedVoltmeter = threadedVoltmeter;
        }

        public PotentiostatModule.Voltmeter.Reading[] getRecentReadings() {
            return recentReadings;
        }

        void setRecentReadings(PotentiostatModule.Voltmeter.Reading[] recentReadings) {
            this.recentReadings = recentReadings;
        }

        VoltmeterReader(SynchronizeObj.SynchronizeReader syncScanner) {
            setThreadedVoltmeter((PotentiostatModule.Voltmeter) syncScanner.getMODULE());
            setThreadedSyncScanner(syncScanner);
        }

        /**
         * Scans whenever the voltmeter is not busy, with no wait between scans; only a busy
         * voltmeter makes it wait one sample interval, whereas the other readers wait after every
         * pass. Each pass ends with doNotify on the shared scanner, waking threads waiting on it.
         */
        @Override
        public synchronized void run() {
            System.out.println("Trying to read voltmeter " + threadedVoltmeter.getMODULE_ID() + ".");

            while (!isINTERRUPT()) {
                // Rechecked after each doWait, so clearing WAIT lets the next pass scan.
                while (isWAIT()) {
                    if (!threadedVoltmeter.isQUIET()) {
                        System.out.println(getName() + " of voltmeter " + threadedVoltmeter.getMODULE_ID() + " is waiting.");
                    }
                    getThreadedSyncScanner().doWait(getSAMPLE_INTERVAL());
                }

                if (!threadedVoltmeter.isBUSY()) {
                    if (!threadedVoltmeter.isQUIET()) {
                        System.out.println("Reading voltmeter, thread " + this.getId());
                    }

                    setNEW_READING(false);
                    // The scan is handed the shared scanner; recentReadings is replaced whole, not
                    // merged.
                    setRecentReadings(threadedVoltmeter.scan(getThreadedSyncScanner()));
                    setNEW_READING(true);
                } else {
                    if (!threadedVoltmeter.isQUIET()) {
                        System.out.println("VM is waiting: " + getSAMPLE_INTERVAL() + " ms.");
                    }
                    getThreadedSyncScanner().doWait(getSAMPLE_INTERVAL());
                }

                getThreadedSyncScanner().doNotify();
            }

            // Cleared only after the loop ends, so a monitor polling RUNNING sees the reader
            // stopped only once it no longer scans.
            setRUNNING(false);
            System.out.println("Stopped reading voltmeter " + threadedVoltmeter.getMODULE_ID() + ".");
        }
    }

    /**
     * The scanner's module must be a Voltmeter, or the cast throws ClassCastException. The
     * interval and flags are set before start so the new thread reads them. The thread is
     * registered as the scanner's reading stream only after start.
     */
    public static Thread runVoltmeterReader(SynchronizeObj.SynchronizeReader syncScanner) {
        PotentiostatModule.Voltmeter voltmeter = (PotentiostatModule.Voltmeter) syncScanner.getMODULE();

        VoltmeterReader voltmeterReader = new VoltmeterReader(syncScanner);
        voltmeterReader.setSAMPLE_INTERVAL(voltmeter.getSAMPLE_INTERVAL());
        voltmeterReader.setINTERRUPT(false);
        voltmeterReader.setRUNNING(true);
        voltmeterReader.start();

        if (!voltmeter.isQUIET()) {
            System.out.printf("Reading instrument %s%n", voltmeter.getMODULE_ID());
        }

        syncScanner.setREADING_STREAM(voltmeterReader);
        return voltmeterReader;
    }

    //=====================================================================================================================
    //Power supply reading
    public static class PowerSupplyReader extends Reader {
        PotentiostatModule.PowerSupply threadedPowerSupply;
        PotentiostatModule.PowerSupply.Reading[] recentReadings;

        public PotentiostatModule.PowerSupply getThreadedPowerSupply() {
            return threadedPowerSupply;
        }

        void setThreadedPowerSupply(PotentiostatModule.PowerSupply threadedPowerSupply) {
            this.threadedPowerSupply = threadedPowerSupply;
        }

        public PotentiostatModule.PowerSupply.Reading[] getRecentReadings() {
            return recentReadings;
        }

        private void setRecentReadings(PotentiostatModule.PowerSupply.Reading[] recentReadings) {
            this.recentReadings = recentReadings;
        }

        private PowerSupplyReader(SynchronizeObj.SynchronizeReader syncScanner) {
            setThreadedPowerSupply((PotentiostatModule.PowerSupply) syncScanner.getMODULE());
            setThreadedSyncScanner(syncScanner);
        }

        /**
         * Unlike the voltmeter reader, it waits one sample interval after every pass, busy or not;
         * a busy supply just skips the scan.
         */
        @Override
        public synchronized void run() {
            System.out.println("Trying to read power supply " + threadedPowerSupply.getMODULE_ID());

            while (!isINTERRUPT()) {
                while (isWAIT()) {
                    if (!threadedPowerSupply.isQUIET()) {
                        System.out.println(getName() + " of power supply " + threadedPowerSupply.getMODULE_ID() + " is waiting.");
                    }
                    getThreadedSyncScanner().doWait(getSAMPLE_INTERVAL());
                }

                if (!threadedPowerSupply.isBUSY()) {
                    if (!threadedPowerSupply.isQUIET()) {
                        System.out.println("Reading power supply, thread " + this.getId());
                    }

                    setNEW_READING(false);
                    setRecentReadings(threadedPowerSupply.scan(getThreadedSyncScanner()));
                    setNEW_READING(true);
                }
                if (!threadedPowerSupply.isQUIET()) {
                    System.out.println("PS is waiting: " + getSAMPLE_INTERVAL() + " ms.");
                }
                // Notify follows the wait, so threads waiting on the scanner are woken once per
                // pass, after the interval.
                getThreadedSyncScanner().doWait(getSAMPLE_INTERVAL());
                getThreadedSyncScanner().doNotify();
            }

            setRUNNING(false);
            System.out.println("Stopped reading power supply " + threadedPowerSupply.getMODULE_ID());
        }
    }

    /**
     * Same steps as runVoltmeterReader for a PowerSupply module: cast, copy the interval, clear
     * INTERRUPT, set RUNNING, start, then register as the reading stream.
     */
    public static Thread runPowerSupplyReader(SynchronizeObj.SynchronizeReader syncScanner) {
        PotentiostatModule.PowerSupply powerSupply = (PotentiostatModule.PowerSupply) syncScanner.getMODULE();
        PowerSupplyReader powerSupplyReader = new PowerSupplyReader(syncScanner);
        powerSupplyReader.setSAMPLE_INTERVAL(powerSupply.getSAMPLE_INTERVAL());
        powerSupplyReader.setINTERRUPT(false);
        powerSupplyReader.setRUNNING(true);
        powerSupplyReader.start();

        if (!powerSupply.isQUIET()) {
            System.out.printf("Scanning on power supply %s%n", powerSupply.getMODULE_ID());
        }

        syncScanner.setREADING_STREAM(powerSupplyReader);
        return powerSupplyReader;
    }

    //=====================================================================================================================
    //Relay reading
    public static class RelayReader extends Reader {
        PotentiostatModule.Relay threadedRelay;
        PotentiostatModule.Relay.Reading[] recentReadings;

        PotentiostatModule.Relay getThreadedRelay() {
            return threadedRelay;
        }

        void setThreadedRelay(PotentiostatModule.Relay threadedRelay) {
            this.threadedRelay = threadedRelay;
        }

        public PotentiostatModule.Relay.Reading[] getRecentReadings() {
            return recentReadings;
        }

        private void setRecentReadings(PotentiostatModule.Relay.Reading[] recentReadings) {
            this.recentReadings = recentReadings;
        }

        RelayReader(SynchronizeObj.SynchronizeReader syncScanner) {
            setThreadedRelay((PotentiostatModule.Relay) syncScanner.getMODULE());
            setThreadedSyncScanner(syncScanner);
        }

        /**
         * Same loop as the power supply reader: wait while WAIT is set, scan when not busy, then
         * wait one interval and notify.
         */
        @Override
        public synchronized void run() {
            System.out.println("Trying to read relay " + threadedRelay.getMODULE_ID() + ".");

            while (!isINTERRUPT()) {
                while (isWAIT()) {
                    if (!threadedRelay.isQUIET()) {
                        System.out.println(getName() + " of relay " + threadedRelay.getMODULE_ID() + " is waiting.");
                    }
                    getThreadedSyncScanner().doWait(getSAMPLE_INTERVAL());
                }

                if (!threadedRelay.isBUSY()) {
                    if (!threadedRelay.isQUIET()) {
                        System.out.println("Reading relay, thread " + this.getId());
                    }

                    setNEW_READING(false);
                    // NEW_READING is false for the whole scan, so a consumer polling it can tell a
                    // scan is in progress.
                    setRecentReadings(threadedRelay.scan(getThreadedSyncScanner()));
                    setNEW_READING(true);
                }
                if (!threadedRelay.isQUIET()) {
                    System.out.println("Relay is waiting: " + getSAMPLE_INTERVAL() + " ms.");
                }
                getThreadedSyncScanner().doWait(getSAMPLE_INTERVAL());
                getThreadedSyncScanner().doNotify();
            }

            setRUNNING(false);
            System.out.println("Stopped reading relay " + threadedRelay.getMODULE_ID() + ".");
        }
    }

    /**
     * The scanner's module must be a Relay. The returned Thread is the same object stored as the
     * scanner's reading stream.
     */
    public static Thread runRelayReader(SynchronizeObj.SynchronizeReader syncScanner) {
        PotentiostatModule.Relay relay = (PotentiostatModule.Relay) syncScanner.getMODULE();
        RelayReader relayReader = new RelayReader(syncScanner);
        relayReader.setSAMPLE_INTERVAL(relay.getSAMPLE_INTERVAL());
        relayReader.setINTERRUPT(false);
        relayReader.setRUNNING(true);
        relayReader.start();

        if (!relay.isQUIET()) {
            System.out.printf("Scanning on relay %s%n", relay.getMODULE_ID());
        }

        syncScanner.setREADING_STREAM(relayReader);
        return relayReader;
    }
}
