/*
 * Turns requests for three kinds of instrument module into serial commands and parses the replies
 * into per-channel readings: a two-channel power supply, an eight-relay board and a scanning
 * voltmeter. Each driver builds a DataElements.SerialData, adds it to the SynchronizeReader's
 * DATA_QUEUE and calls the shared callInstrumentCommThread. That method waits while the module is
 * busy, then drains the queue through the module's communicator, and the reply is read back from
 * getLAST_SERIAL_RESPONSE. Every send reaches the device through the reader's getMODULE(), so the
 * reader must hold the driver's module before any command method is called. Each initialize sets
 * the inherited TIMEOUT and DRIVER_NAME and takes a first reading before setting NEW_READING.
 */
package backend;

import director.PotentiostatException;
import director.SynchronizeObj;

import java.util.Locale;

import javax.xml.bind.DatatypeConverter;

/**
 * The constructor is private, so only the nested driver classes below can extend or create it.
 * Each instance keeps its own name and busy-wait timeout, which the subclasses' initialize methods
 * overwrite.
 */
public class ModuleDrivers {

    /**
     * Each subclass also declares a private static DRIVER_NAME constant with the same name.
     * getDRIVER_NAME still returns this instance field, which holds "generic" until initialize
     * copies the constant in through setDRIVER_NAME.
     */
    private String DRIVER_NAME = "generic";
    /**
     * Milliseconds between busy checks in callInstrumentCommThread. The drivers replace the
     * default 50 with their sample interval, so with a Keithley2700 each retry waits 7500 ms.
     */
    private long TIMEOUT = 50;

    private ModuleDrivers() {
    }

    String getDRIVER_NAME() {
        return DRIVER_NAME;
    }

    void setDRIVER_NAME(String DRIVER_NAME) {
        this.DRIVER_NAME = DRIVER_NAME;
    }

    long getTIMEOUT() {
        return TIMEOUT;
    }

    void setTIMEOUT(long TIMEOUT) {
        this.TIMEOUT = TIMEOUT;
    }

    /**
     * Synchronized on the driver instance, so threads sharing one driver send one batch at a time,
     * while separate driver instances do not block each other through this lock.
     */
    synchronized boolean callInstrumentCommThread(SynchronizeObj.SynchronizeReader syncReader) {

        // The busy flag is checked up to ten times, TIMEOUT apart. With TIMEOUT 50 the caller
        // gives up after about 500 ms and returns false, and the queued data stays in DATA_QUEUE
        // unsent.
        final int RETRYCOUNT = 10;
        PotentiostatModule module = syncReader.getMODULE();

        for (int i = 0; i < RETRYCOUNT; i++) {
            // A quiet module skips the busy test and sends even while BUSY is set.
            if ((!module.isBUSY()) || syncReader.getMODULE().isQUIET()) {
                /* Dump out all the data that's queued up. */
                while (!syncReader.getDATA_QUEUE().isEmpty()) {
                    // Nothing in this loop removes entries, so it ends only once callSerialThread
                    // has taken items off DATA_QUEUE. Every item in the queue goes out in this one
                    // call, including any queued earlier by other methods.
                    if (!syncReader.getMODULE().isQUIET()) {
                        System.out.println("Instrument " + syncReader.getMODULE_ID() + " communicator timeout: " + syncReader.getMODULE().getMODULE_COMMUNICATOR().getTIMEOUT());
                    }
                    // BUSY is held only around each single serial call. Other callers that find it
                    // set take the waiting branch below.
                    module.setBUSY(true);
                    module.getMODULE_COMMUNICATOR().callSerialThread(syncReader);
                    module.setBUSY(false);
                }
                // Returns true even when the queue was already empty, so true means the module was
                // not blocked, not that a reply arrived.
                return true;
            } else {
                // The wait notice prints only on the first pass and only when the reader has a
                // thread. It reports the whole budget, TIMEOUT × 10, for example 500 ms for a 50
                // ms timeout.
                if (syncReader.getTHREAD() != null) {
                    if (i == 0) {
                        System.out.println("Module " + module.getMODULE_ID() + " of Reader thread " + syncReader.getTHREAD().getId() + " Reading Stream " + syncReader.getREADING_STREAM().getId() + " is busy. Waiting " + this.getTIMEOUT() * RETRYCOUNT + " ms.");

                    }
                }
                // The reader waits one TIMEOUT before the busy flag is checked again.
                syncReader.doWait(this.getTIMEOUT());
            }
        }
        // Reached only after all ten checks found the module busy and not quiet.
        return false;
    }

    /**
     * Drives a two-channel power supply with text commands that each end in a newline. initialize
     * must run first, so that this driver is registered on the module and TIMEOUT is set to the 50
     * ms sample interval.
     */
    public static class GwInstek2303S extends ModuleDrivers {

        /* Parameters for the GW Instek 2303S power supply. */
        private static final String DRIVER_NAME = "GwInstek2303S";
        /**
         * Sets how many channels scanAllChannels queries. insertReadings instead loops to the
         * module's getCHANNEL_COUNT(), so the two counts must agree for the fixed-length parse to
         * succeed.
         */
        private static final byte CHANNEL_NUMBER = 2;
        /**
         * Used as the module's sample interval, as this driver's busy-wait TIMEOUT, and as the
         * single pause after a failed first parse in initialize.
         */
        private static final long SAMPLE_INTERVAL = 50L;
        /**
         * initialize writes this as MAX_OUT (+30) and, negated, as MIN_OUT (−30).
         */
        private static final double VOLT_LIMIT = 30D;
        private static final double AMP_LIMIT = 3D;
        private static final double REL_VOLT_NOISE = 0.0001D;
        private static final double ABS_VOLT_NOISE = 0.01D;
        /**
         * Four replies of this length (voltage and current for each of two channels) give the 24
         * characters that insertReadings requires.
         */
        private static final int RESPONSE_LENGTH = 6;
        /**
         * Every command string this driver sends ends with this newline.
         */
        private static final char LINE_TERMINATOR = '\n';
        private static final char CARRIAGE_RETURN = '\r';
        private static final String BAUD_9600 = "BAUD2";
        private static final String BAUD_57600 = "BAUD1";
        private static final String BAUD_115200 = "BAUD0";
        private static final String IDENTIFY = "*IDN?";
        private static final String STATUS = "STATUS?";
        private static final String BEEP_ON = "BEEP1";
        private static final String BEEP_OFF = "BEEP0";
        private static final String OUTPUT_ON = "OUT1";
        private static final String OUTPUT_OFF = "OUT0";
        private static final String RECALL_SETTING = "RCL";
        private static final String SAVE_SETTING = "SAV";
        private static final String HELP = "HELP?";
        private static final String ERROR_MESSAGE = "ERR?";
        private static final String LOCAL_MODE = "LOCAL";
        private static final String SET_OUT_CURR_1 = "ISET1:";
        private static final String SET_OUT_CURR_2 = "ISET2:";
        private static final String GET_OUT_CURR_1 = "ISET1?";
        private static final String GET_OUT_CURR_2 = "ISET2?";
        private static final String READ_OUT_CURR_1 = "IOUT1?";
        private static final String READ_OUT_CURR_2 = "IOUT2?";
        /**
         * A prefix only: scanAllChannels appends the channel number and '?', so channel 2 gives
         * "IOUT2?".
         */
        private static final String READ_OUT_CURR = "IOUT";
        private static final String SET_OUT_VOLT_1 = "VSET1:";
        private static final String SET_OUT_VOLT_2 = "VSET2:";
        private static final String GET_OUT_VOLT_1 = "VSET1?";
        private static final String GET_OUT_VOLT_2 = "VSET2?";
        private static final String READ_OUT_VOLT_1 = "VOUT1?";
        private static final String READ_OUT_VOLT_2 = "VOUT2?";
        /**
         * A prefix only, completed the same way, so channel 1 gives "VOUT1?".
         */
        private static final String READ_OUT_VOLT = "VOUT";
        private static final String SELECT_TRACK = "TRACK";

        @Override
        String getDRIVER_NAME() {
            return super.getDRIVER_NAME();
        }

        @Override
        void setDRIVER_NAME(String DRIVER_NAME) {
            super.setDRIVER_NAME(DRIVER_NAME);
        }

        static long getSampleInterval() {
            return SAMPLE_INTERVAL;
        }

        public static String getBaud9600() {
            return BAUD_9600;
        }

        public static String getBaud57600() {
            return BAUD_57600;
        }

        public static String getBaud115200() {
            return BAUD_115200;
        }

        /**
         * Calls the private base constructor, which this class can reach because it is nested
         * inside ModuleDrivers.
         */
        public GwInstek2303S() {
            super();
        }

        /**
         * Returns the class constant, not the instance field that getDRIVER_NAME reads.
         */
        private static String getDriverName() {
            return GwInstek2303S.DRIVER_NAME;
        }

        /* Set the voltage and enable the output on one channel of the power supply. */
        synchronized boolean setOutVoltage(SynchronizeObj.SynchronizeReader syncReader, int channel, double voltage, boolean enabled) {
            // The reader's module must be a PotentiostatModule.PowerSupply for this cast. The
            // channel is chosen by the argument, and only 1 or 2 lead to a send.
            PotentiostatModule.PowerSupply powerSupply = (PotentiostatModule.PowerSupply) syncReader.getMODULE();
            // Stays false when the module does not report itself as a power supply, in which case
            // nothing is sent.
            boolean success = false;
            if (powerSupply.isPOWER_SUPPLY()) {

                // WAIT on the reading stream is raised for the whole exchange and lowered again on
                // every return path below, including the early failure return.
                if (syncReader.getREADING_STREAM() != null) {
                    syncReader.getREADING_STREAM().setWAIT(true);

                }

                // The quiet flag is copied from the module to the communicator before each
                // exchange, so the communicator's logging follows the module's setting.
                powerSupply.getMODULE_COMMUNICATOR().setQUIET(powerSupply.isQUIET());

                /* Build a SCPI command for the power supply. */
                DataElements.SerialData serialData = (new DataElements()).new SerialData();
                // Set commands read no reply. The same SerialData object is reused below for the
                // output command, so its SENT_STRING is overwritten after the first send.
                serialData.setRESPONSE_EXPECTED(false);

                String voltageString;
                // Nonzero voltages are formatted with three decimals and Locale.US, so the decimal
                // point stays a '.' whatever the default locale. For example, 12.5 on channel 1
                // becomes "VSET1:12.500\n". Exactly zero is sent as "0.0".
                if (voltage != 0.00) {
                    voltageString = String.format(Locale.US, "%.3f", voltage);
                } else {
                    voltageString = "0.0";
                }

                // Any channel other than 1 or 2 queues nothing and leaves success false, which
                // leads to the early return below.
                if (channel == 1) {
                    serialData.setSENT_STRING(SET_OUT_VOLT_1 + voltageString + LINE_TERMINATOR);
                    syncReader.getDATA_QUEUE().add(serialData);
                    success = callInstrumentCommThread(syncReader);
                } else if (channel == 2) {
                    serialData.setSENT_STRING(SET_OUT_VOLT_2 + voltageString + LINE_TERMINATOR);
                    syncReader.getDATA_QUEUE().add(serialData);
                    success = callInstrumentCommThread(syncReader);
                } else {
                    success = false;
                }

                // A failed voltage send returns before any output command goes out.
                if (!success) {

                    if (syncReader.getREADING_STREAM() != null) {
                        syncReader.getREADING_STREAM().setWAIT(false);
                    }

                    return false;
                } else {
                    if (!powerSupply.isQUIET()) {
                        System.out.printf("Channel %d set to %s volts.%n", channel, voltageString);
                    }
                }

                // The OUT1 and OUT0 strings carry no channel number. The ON or OFF message prints
                // whether or not this send succeeded, and the result of this send becomes the
                // method's return value.
                if (enabled) {
                    serialData.setSENT_STRING(OUTPUT_ON + LINE_TERMINATOR);
                    syncReader.getDATA_QUEUE().add(serialData);
                    success = callInstrumentCommThread(syncReader);
                    if (!powerSupply.isQUIET()) {
                        System.out.println("Output turned ON.");
                    }
                } else {
                    //Send out command to turn off output.
                    serialData.setSENT_STRING(OUTPUT_OFF + LINE_TERMINATOR);
                    syncReader.getDATA_QUEUE().add(serialData);
                    success = callInstrumentCommThread(syncReader);
                    if (!powerSupply.isQUIET()) {
                        System.out.println("Output turned OFF.");
                    }
                }
            }

            if (syncReader.getREADING_STREAM() != null) {
                syncReader.getREADING_STREAM().setWAIT(false);
            }

            return success;
        }

        /*  Install the power supply driver. */
        PotentiostatModule.PowerSupply initialize(PotentiostatModule instrument, SynchronizeObj.SynchronizeReader instrumentScanner) {

            // Returns null without any device traffic unless the module reports itself as a power
            // supply. The commands below go through instrumentScanner.getMODULE(), so the scanner
            // must already hold this same module.
            if (instrument.isPOWER_SUPPLY()) {
                PotentiostatModule.PowerSupply powerSupply = (PotentiostatModule.PowerSupply) instrument;
                // DRIVER_STRING is written here. The relay driver's initialize, by contrast,
                // requires it to be set beforehand.
                powerSupply.setDRIVER_STRING(getDriverName());

                if (!powerSupply.isQUIET()) {
                    System.out.println("Using power supply driver " + GwInstek2303S.DRIVER_NAME);
                }
                // TIMEOUT becomes 50 ms, so a busy module is retried for up to 500 ms per send.
                setTIMEOUT(SAMPLE_INTERVAL);

                setDRIVER_NAME(GwInstek2303S.getDriverName());
                // Registers this driver instance on the module.
                powerSupply.setDRIVER(this);

                powerSupply.setMAX_OUT(GwInstek2303S.VOLT_LIMIT);
                powerSupply.setMIN_OUT(-GwInstek2303S.VOLT_LIMIT);
                powerSupply.setREL_VOLT_NOISE(REL_VOLT_NOISE);
                powerSupply.setABS_VOLT_NOISE(ABS_VOLT_NOISE);
                powerSupply.setSAMPLE_INTERVAL(GwInstek2303S.SAMPLE_INTERVAL);

                /* Stop any stray voltage from appearing on the output. */
                setOutVoltage(instrumentScanner, 1, 0.00D, false);
                // Each call sends VSET with 0.0 and then OUT0, so the output is switched off
                // twice. Neither result is checked before the first reading is taken.
                setOutVoltage(instrumentScanner, 2, 0.00D, false);

                /* Make sure we're generating readings. */
                scanAllChannels(instrumentScanner, powerSupply);
                // NEW_READING is held false while the first reading is parsed. It is raised
                // afterwards, and doNotify then wakes any thread waiting on the scanner.
                powerSupply.setNEW_READING(false);

                // A failed parse only pauses one 50 ms sample interval; no second scan is made,
                // and NEW_READING is still set true below.
                if (!insertReadings(powerSupply)) {
                    instrumentScanner.doWait(GwInstek2303S.getSampleInterval());
                }

                powerSupply.setNEW_READING(true);
                instrumentScanner.doNotify();

                return powerSupply;
            }
            return null;
        }

        /* Query sensor, e.g., for voltage. */
        boolean scanAllChannels(SynchronizeObj.SynchronizeReader syncReader, PotentiostatModule.PowerSupply powerSupply) {
            String scpiCommand;
            boolean success;

            /* Get readings for all channels. */
            /* Create an object with the command and the expected response. */
            DataElements.SerialData serialData = (new DataElements()).new SerialData();
            // The reply text is taken from getLAST_SERIAL_RESPONSE, not from this object's
            // RECEIVED_STRING, which only starts out empty.
            serialData.setRECEIVED_STRING("");

            powerSupply.getMODULE_COMMUNICATOR().setQUIET(powerSupply.isQUIET());

            /* For this power supply, channels are numbered from 1 - n. */
            serialData.setRESPONSE_EXPECTED(true);
            // RECENT_RESPONSE is cleared here and then built by appending each reply in order:
            // voltage 1, current 1, voltage 2, current 2.
            powerSupply.setRECENT_RESPONSE("");
            // Channels are 1-based and the loop runs to CHANNEL_NUMBER (2), giving four queries in
            // turn: VOUT1?, IOUT1?, VOUT2?, IOUT2?.
            for (int i = 1; i <= CHANNEL_NUMBER; i++) {
                scpiCommand = GwInstek2303S.READ_OUT_VOLT + i + "?" + LINE_TERMINATOR;
                serialData.setSENT_STRING(scpiCommand);
                // The same SerialData object is queued for every query; only its SENT_STRING
                // changes between sends.
                syncReader.getDATA_QUEUE().add(serialData);

                /* Send out the voltage query and get the result back. */
                success = callInstrumentCommThread(syncReader);

                // A failed send returns false at once, leaving RECENT_RESPONSE holding only the
                // replies gathered so far. insertReadings would then reject it for its length.
                if (!success) {
                    return false;
                }

                /* Get the reading parameters back. */
                powerSupply.setRECENT_RESPONSE(powerSupply.getRECENT_RESPONSE() + syncReader.getLAST_SERIAL_RESPONSE().getRECEIVED_STRING());
                // RECEIVED_STRING on the shared object is cleared between the voltage and current
                // queries.
                serialData.setRECEIVED_STRING("");
                /* Add current query. */
                scpiCommand = GwInstek2303S.READ_OUT_CURR + i + "?" + LINE_TERMINATOR;
                serialData.setSENT_STRING(scpiCommand);
                syncReader.getDATA_QUEUE().add(serialData);

                /* Send out the current query and get the result back. */
                success = callInstrumentCommThread(syncReader);

                if (!success) {
                    return false;
                }

                /* Get the reading parameters back. */
                powerSupply.setRECENT_RESPONSE(powerSupply.getRECENT_RESPONSE() + syncReader.getLAST_SERIAL_RESPONSE().getRECEIVED_STRING());
            }

            if (!powerSupply.isQUIET()) {
                System.out.printf("Power supply reads: %s%n", powerSupply.getRECENT_RESPONSE());
            }

            return true;
        }

        /* Parse the recent response into readings for every channel. */
        boolean insertReadings(PotentiostatModule.PowerSupply powerSupply) {
            // One Reading per module channel. The array is sized by getCHANNEL_COUNT(), not by
            // CHANNEL_NUMBER.
            PotentiostatModule.PowerSupply.Reading[] readings = new PotentiostatModule.PowerSupply.Reading[powerSupply.getCHANNEL_COUNT()];
            PotentiostatModule.PowerSupply.Reading reading;
            String delimiter;
            String[] readingArray;
            int delimiterPos, nextDelimiterPos;

            /* Get all the voltage/current array values. */
            String powerSupplyReading = powerSupply.getRECENT_RESPONSE();
            /* Expected length of the combined voltage and current responses. */
            if (powerSupplyReading.length() == 24) {
                // Only a response of exactly 24 characters is parsed.
                if (!powerSupply.isQUIET()) {
                    System.out.printf("Power supply %d reads:%n", powerSupply.getMODULE_ID());
                }
                readingArray = new String[powerSupply.getCHANNEL_COUNT()];
                // Replies are split at each 'A'. For example, "12.00V1.000A05.00V0.500A" (24
                // characters) yields "12.00V1.000" and "05.00V0.500". Each part is later split at
                // 'V' into a voltage (12.00) and a current (1.000).
                delimiter = "A";

                /* Split each channel out. */
                String firstReading;
                try {
                    // With no 'A' in the text, indexOf returns −1, so substring(0, −1) throws and
                    // the catch turns this into false.
                    delimiterPos = powerSupplyReading.indexOf(delimiter, 0);
                    firstReading = powerSupplyReading.substring(0, delimiterPos);

                } catch (java.lang.StringIndexOutOfBoundsException ex) {
                    if (!powerSupply.isQUIET()) {
                        System.out.println("Power supply string processing exception 1: " + ex.getMessage() + " String: " + powerSupply.getRECENT_RESPONSE());
                    }
                    return false;
                }
                int readingCounter = 0;
                readingArray[readingCounter] = firstReading;
                // Moves past the delimiter so the next search finds the following 'A'.
                delimiterPos++;
                nextDelimiterPos = powerSupplyReading.indexOf(delimiter, delimiterPos);
                readingCounter++;
                // Each later field runs from just past one 'A' to the next. If fewer than
                // getCHANNEL_COUNT() 'A's exist, nextDelimiterPos is −1, substring throws, and
                // false is returned.
                for (; readingCounter < powerSupply.getCHANNEL_COUNT(); readingCounter++) {
                    String nextField;
                    try {

                        nextField = powerSupplyReading.substring(delimiterPos, nextDelimiterPos);

                        readingArray[readingCounter] = nextField;
                    } catch (java.lang.StringIndexOutOfBoundsException ex) {
                        if (!powerSupply.isQUIET()) {
                            System.out.println("Power supply string processing exception 2: " + ex.getMessage() + " String: " + powerSupply.getRECENT_RESPONSE());
                        }
                        return false;
                    }

                    delimiterPos = nextDelimiterPos;
                    delimiterPos++;
                    nextDelimiterPos = powerSupplyReading.indexOf(delimiter, delimiterPos);
                }

                /* Turn the individual channel readings into a reading. */
                for (int channelCounter = 0; channelCounter < powerSupply.getCHANNEL_COUNT(); channelCounter++) {
                    reading = new PotentiostatModule.PowerSupply.Reading();
                    reading.setCHANNEL(channelCounter + 1);
                    try {
                        // The field is split at its first 'V': the text before it is the voltage
                        // and the text after it is the current. A field with no 'V' gives −1 here
                        // and throws in substring.
                        delimiterPos = readingArray[channelCounter].indexOf("V", 0);
                        reading.setVOLTAGE(Float.valueOf(readingArray[channelCounter].substring(0, delimiterPos)));
                    } catch (java.lang.StringIndexOutOfBoundsException | java.lang.NumberFormatException ex) {
                        if (!powerSupply.isQUIET()) {
                            System.out.println("Power supply string processing exception 3: " + ex.getMessage() + " String: " + powerSupply.getRECENT_RESPONSE());
                        }
                        return false;
                    }
                    try {
                        // The current runs from just past 'V' to the end of the field. An empty or
                        // non-numeric part throws NumberFormatException, which is caught as a
                        // failure.
                        reading.setCURRENT(Float.valueOf(readingArray[channelCounter].substring(delimiterPos + 1, readingArray[channelCounter].length())));
                    } catch (java.lang.StringIndexOutOfBoundsException | java.lang.NumberFormatException ex) {
                        if (!powerSupply.isQUIET()) {
                            System.out.println("Power supply string processing exception 4: " + ex.getMessage() + " String: " + powerSupply.getRECENT_RESPONSE());
                        }
                        return false;
                    }
                    // Each reading in a pass gets its own currentTimeMillis call, so timestamps
                    // within one set can differ slightly.
                    reading.setTIME(System.currentTimeMillis());                    /* There is no extra time available on the power supply. */
                    readings[channelCounter] = reading;
                }

                /* We're done - put all the readings into this object. */
                powerSupply.setRECENT_READINGS(readings);

                // The full dump is printed only when the module is not quiet and ACTIVE_CHANNEL is
                // 0.
                if (!powerSupply.isQUIET() && powerSupply.getACTIVE_CHANNEL() == 0) {
                    PotentiostatModule.PowerSupply.Reading.dumpAllReadings(powerSupply);
                }

                return true;
            }
            // Reached for any length other than 24; RECENT_READINGS keeps its earlier value.
            return false;
        }
    }

    /**
     * Drives an eight-relay board with two-byte binary commands, each starting with COMMAND_MODE.
     * Relay states are decoded from the first reply byte, with channel n in bit n−1.
     */
    public static class R8xDPDTCNrevA extends ModuleDrivers {

        /* Parameters for the 8x double pole double throw relay board, revision A. */
        private static final String DRIVER_NAME = "R8xDPDTCNrevA";
        private static final long SAMPLE_INTERVAL = 50L;
        private static final int EXTRA_TIME = 0;
        static final char CHANNEL_NUMBER = 8;
        /**
         * Prefix of every command below. oneChannelOnOff pairs it with a second byte computed from
         * the channel number.
         */
        static final char COMMAND_MODE = 0xFE;
        private static final char[] QUERY_ALL_RELAYS = {COMMAND_MODE, 0x18};           /* Returns only 1 byte. */
        static final char[] REPORTING_ENABLE = {COMMAND_MODE, 0x1B};     /* Relays immediately return byte-query following switch change. */
        private static final char[] REPORTING_DISABLE = {COMMAND_MODE, 0x1C};    /* Relays don't return query following change. */
        private static final char[] TURN_ALL_RELAYS_OFF = {COMMAND_MODE, 0x1D};
        private static final char[] TURN_ALL_RELAYS_ON = {COMMAND_MODE, 0x1E};
        private static final char[] TEST_COMMUNICATION = {COMMAND_MODE, 0x21};
        /**
         * Whole-board states that allChannelsOnOff compares against the first reply byte.
         */
        private static final char ALL_RELAYS_OFF = 0x00;
        private static final char ALL_RELAYS_ON = 0xFF;
        /**
         * Bit masks where channel n is 1 << (n−1), so channel 1 is 0x01 and channel 8 is 0x80.
         * queryOneChannel and insertReadings test against these.
         */
        private static final char RELAY_1_ON = 0x01;   /* Short bus 1. */
        private static final char RELAY_2_ON = 0x02;   /* Short bus 2. */
        private static final char RELAY_3_ON = 0x04;   /* Switch bus 1 to 4 (normal). */
        private static final char RELAY_4_ON = 0x08;   /* Switch bus 2 to 3 (reversed). */
        private static final char RELAY_5_ON = 0x10;   /* Short bus 3. */
        private static final char RELAY_6_ON = 0x20;   /* Short bus 4. */
        private static final char RELAY_7_ON = 0x40;   /* Switch bus 3 to 6 (normal). */
        private static final char RELAY_8_ON = 0x80;   /* Switch bus 4 to 5 (reversed). */
        private static final char[] READ_DEVICE_NUMBER = {COMMAND_MODE, 0xF7};
        private static final char[] STORE_DEVICE_NUMBER = {COMMAND_MODE, 0xFF};
        private static final char[] ALL_DEVICES_ON = {COMMAND_MODE, 0xF8};
        private static final char[] ALL_DEVICES_OFF = {COMMAND_MODE, 0xF9};
        private static final char[] ENABLE_DEVICE = {COMMAND_MODE, 0xFA};
        private static final char[] DISABLE_DEVICE = {COMMAND_MODE, 0xFB};
        private static final char[] ENABLE_DEVICE_ONLY = {COMMAND_MODE, 0xFC};
        private static final char[] DISABLE_DEVICE_ONLY = {COMMAND_MODE, 0xFD};

        @Override
        String getDRIVER_NAME() {
            return super.getDRIVER_NAME();
        }

        @Override
        void setDRIVER_NAME(String DRIVER_NAME) {
            super.setDRIVER_NAME(DRIVER_NAME);
        }

        public R8xDPDTCNrevA() {
            super();
        }

        /* Send a command to the relay. */
        boolean sendCommand(SynchronizeObj.SynchronizeReader syncScanner, char[] command) {
            PotentiostatModule.Relay relay = (PotentiostatModule.Relay) syncScanner.getMODULE();
            // Every send resets the communicator's timeout to 50 ms and its extra time to 0,
            // replacing any earlier settings.
            relay.getMODULE_COMMUNICATOR().setTIMEOUT(R8xDPDTCNrevA.SAMPLE_INTERVAL);
            relay.getMODULE_COMMUNICATOR().setEXTRA_TIME(R8xDPDTCNrevA.EXTRA_TIME);
            relay.getMODULE_COMMUNICATOR().setQUIET(relay.isQUIET());

            DataElements.SerialData serialData = (new DataElements()).new SerialData();
            serialData.setSENT_STRING("");
            // The command goes out as raw chars in SENT_CHARS with BYTE_DATA set, and SENT_STRING
            // is left empty.
            serialData.setBYTE_DATA(true);
            serialData.setSENT_CHARS(command);
            // Compared by reference: only the REPORTING_ENABLE array itself is sent without
            // expecting a reply. A new array holding the same two values would still expect one.
            if (command == R8xDPDTCNrevA.REPORTING_ENABLE) {
                serialData.setRESPONSE_EXPECTED(false);
            } else {
                serialData.setRESPONSE_EXPECTED(true);
            }
            syncScanner.getDATA_QUEUE().add(serialData);
            return callInstrumentCommThread(syncScanner);
        }

        /*  Install the relay driver. */
        PotentiostatModule.Relay initialize(SynchronizeObj.SynchronizeReader syncReader) {

            /* Make sure we support this instrument. */
            PotentiostatModule.Relay relay = (PotentiostatModule.Relay) syncReader.getMODULE();
            // DRIVER_STRING must already equal "R8xDPDTCNrevA". Any other value returns null with
            // nothing sent.
            if (relay.getDRIVER_STRING().equals(R8xDPDTCNrevA.DRIVER_NAME)) {
                System.out.println("Using relay driver " + relay.getDRIVER_STRING());

                /* Initialize the driver communicator. */
                setTIMEOUT(SAMPLE_INTERVAL);
                // TIMEOUT is now 50 ms, so a busy module is retried for up to 500 ms per send.
                setDRIVER_NAME(R8xDPDTCNrevA.DRIVER_NAME);

                /* Enable reporting on the relay. */
                boolean success = sendCommand(syncReader, REPORTING_ENABLE);
                // If reporting cannot be enabled, the whole JVM exits with status 1 instead of
                // this method returning.
                if (!success) {
                    System.out.println("Could not enable reporting on relay. Aborting.");
                    System.exit(1);
                }

                /* Make sure we're generating readings. */
                relay.setSAMPLE_INTERVAL(SAMPLE_INTERVAL);

                // NEW_READING stays false through the self-test, the query and the parse. It is
                // raised only when insertReadings returns true.
                relay.setNEW_READING(false);
                relay.testRelay(syncReader, false);
                // A query that gets no reply is logged and skipped. insertReadings then decodes
                // whatever RECENT_RESPONSE already held.
                try {
                    queryAllChannels(syncReader);
                } catch (PotentiostatException.NoModuleResponseException ex) {
                    if (!relay.isQUIET()) {
                        System.out.println("No response from relay: " + ex.getMessage());
                    }
                }
                if (!insertReadings(relay)) {
                    return null;
                }
                relay.setNEW_READING(true);
                syncReader.setMODULE(relay);
                return relay;
            } else {
                return null;
            }
        }

        /* Switch all outputs on the relay on or off. */
        boolean allChannelsOnOff(SynchronizeObj.SynchronizeReader syncReader, boolean on) {

            PotentiostatModule.Relay relay = (PotentiostatModule.Relay) syncReader.getMODULE();
            try {
                if (on) {

                    /* Try multiple times to turn all relays on. */
                    boolean success;
                    // Up to three rounds of sending and checking. A failed send ends at once with
                    // false, while a wrong state read back starts another round.
                    for (int switchCounter = 0; switchCounter < 3; switchCounter++) {
                        success = sendCommand(syncReader, TURN_ALL_RELAYS_ON);
                        if (!success) {
                            return false;
                        }
                        queryAllChannels(syncReader);
                        // The cast matters: RECENT_RESPONSE holds bytes, and ALL_RELAYS_ON is the
                        // char 255, whereas the byte 0xFF reads as −1. Casting makes both sides −1
                        // so the test can match; without the cast it could never be true.
                        if (relay.getRECENT_RESPONSE()[0] == (byte) ALL_RELAYS_ON) {
                            return true;
                        }
                    }
                    /* Couldn't do it. */
                    return false;
                } else {
                    /* Try multiple times to turn all relays off. */
                    boolean success;
                    for (int switchCounter = 0; switchCounter < 3; switchCounter++) {
                        success = sendCommand(syncReader, TURN_ALL_RELAYS_OFF);
                        if (!success) {
                            return false;
                        }
                        queryAllChannels(syncReader);
                        // 0x00 has the same value as a char or a byte, so no cast is needed here.
                        if (relay.getRECENT_RESPONSE()[0] == ALL_RELAYS_OFF) {
                            return true;
                        }
                    }
                    /* Couldn't do it. */
                    return false;
                }
            } catch (PotentiostatException.NoModuleResponseException ex) {
                // A query with no reply in any round ends the whole method with false.
                if (!relay.isQUIET()) {
                    System.out.println("No response from relay: " + ex.getMessage());
                }
                return false;
            }
        }

        /* Turn a single relay channel on or off. */
        boolean oneChannelOnOff(SynchronizeObj.SynchronizeReader syncReader, int channel, boolean on) {
            // With a reading stream, WAIT is set here and cleared on every return path.
            int channelOn;
            char[] command;

            if (syncReader.getREADING_STREAM() != null) syncReader.getREADING_STREAM().setWAIT(true);

            if (on) {
                // The "on" command byte is 7 + channel, so channel 1 sends 0x08 and channel 8
                // sends 0x0F.
                channelOn = 7 + channel;
                command = new char[]{COMMAND_MODE, (char) channelOn};
                for (int i = 0; i < 3; i++) {

                    // The send result is ignored. Success is judged only by reading the channel
                    // state back, at most three times.
                    sendCommand(syncReader, command);
                    if (queryOneChannel(syncReader, channel)) {
                        if (syncReader.getREADING_STREAM() != null) syncReader.getREADING_STREAM().setWAIT(false);
                        return true;
                    }
                }
                // After three misses, the last raw reply is printed in hex before the method falls
                // through to return false.
                System.out.println("Relay channel " + channel + " responded " + DatatypeConverter.printHexBinary(syncReader.getLAST_SERIAL_RESPONSE().getRECEIVED_BYTES()));
                System.out.println("Could not turn channel " + channel + " on.");
            } else {
                // The "off" command byte is channel − 1, so channel 1 sends 0x00 and channel 8
                // sends 0x07.
                channelOn = channel - 1;
                command = new char[]{COMMAND_MODE, (char) channelOn};
                for (int i = 0; i < 3; i++) {

                    sendCommand(syncReader, command);
                    // An unanswered query leaves the state byte at 0x00, which reads as off, so
                    // this branch also returns true when the relay does not reply.
                    if (!(queryOneChannel(syncReader, channel))) {
                        if (syncReader.getREADING_STREAM() != null) syncReader.getREADING_STREAM().setWAIT(false);
                        return true;
                    }
                }
                System.out.println("Relay channel " + channel + " responded " + DatatypeConverter.printHexBinary(syncReader.getLAST_SERIAL_RESPONSE().getRECEIVED_BYTES()));
                System.out.println("Could not turn channel " + channel + " off.");
            }

            if (syncReader.getREADING_STREAM() != null) syncReader.getREADING_STREAM().setWAIT(false);
            return false;
        }

        /* Determine which relay channels are on or off. */
        byte[] queryAllChannels(SynchronizeObj.SynchronizeReader syncReader) throws PotentiostatException.NoModuleResponseException {
            // Makes up to 3 query attempts and throws when all fail. An empty reply counts as a failed
            // attempt.
            boolean success;
            PotentiostatModule.Relay relay = (PotentiostatModule.Relay) syncReader.getMODULE();
            /* Make multiple attempts to read bytes. */
            for (int i = 0; i < 3; i++) {

                // A failed send also moves straight on to the next attempt.
                success = sendCommand(syncReader, QUERY_ALL_RELAYS);
                if (success) {
                    if (syncReader.getLAST_SERIAL_RESPONSE().getRECEIVED_BYTES().length == 0) {
                        continue;
                    }
                    // Only a non-empty reply is stored and returned, so callers can read index 0
                    // of the array this method returns.
                    relay.setRECENT_RESPONSE(syncReader.getLAST_SERIAL_RESPONSE().getRECEIVED_BYTES());
                    if (!relay.isQUIET()) {
                        System.out.println("Query all relays: 0x" + DatatypeConverter.printHexBinary(relay.getRECENT_RESPONSE()));
                    }
                    return relay.getRECENT_RESPONSE();
                }
            }
            if (!relay.isQUIET()) {
                System.out.println("Relay " + relay.getMODULE_ID() + " did not respond to query.");
            }
            /* Didn't get a valid answer. */
            throw new PotentiostatException().new NoModuleResponseException("no reply to 3 queries.");
        }

        /* Determine if a single channel is on or off. */
        boolean queryOneChannel(SynchronizeObj.SynchronizeReader syncScanner, int channel) {
            // Starts at 0x00, so an unanswered query reads as every relay being off.
            byte queryResult = ALL_RELAYS_OFF;
            PotentiostatModule.Relay relay = (PotentiostatModule.Relay) syncScanner.getMODULE();
            /* Get a single-byte result (8 bits, high or low). */
            try {
                // Only the first reply byte is used.
                queryResult = queryAllChannels(syncScanner)[0];
            } catch (PotentiostatException.NoModuleResponseException ex) {
                if (!relay.isQUIET()) {
                    System.out.println("No response from relay: " + ex.getMessage());
                }
            }
            // Each case masks one bit. The byte is sign-extended when promoted to int, but the
            // mask keeps only the low bits. For example, state 0x80 becomes −128 (0xFFFFFF80), and
            // & 0x80 still gives 0x80, so channel 8 reads as on.
            switch (channel) {
                case 1:
                    return ((queryResult & RELAY_1_ON) == RELAY_1_ON);
                case 2:
                    return ((queryResult & RELAY_2_ON) == RELAY_2_ON);
                case 3:
                    return ((queryResult & RELAY_3_ON) == RELAY_3_ON);
                case 4:
                    return ((queryResult & RELAY_4_ON) == RELAY_4_ON);
                case 5:
                    return ((queryResult & RELAY_5_ON) == RELAY_5_ON);
                case 6:
                    return ((queryResult & RELAY_6_ON) == RELAY_6_ON);
                case 7:
                    return ((queryResult & RELAY_7_ON) == RELAY_7_ON);
                case 8:
                    return ((queryResult & RELAY_8_ON) == RELAY_8_ON);
            }
            // Channels outside 1 to 8 read as off.
            return false;
        }

        /* Turn the recent relay response into readings for every channel. */
        boolean insertReadings(PotentiostatModule.Relay relay) {
            PotentiostatModule.Relay.Reading reading;
            // Sized by the module's getCHANNEL_COUNT(). Channels numbered above 8 get a Reading
            // whose NEGATIVE is never set by the tests below.
            PotentiostatModule.Relay.Reading[] readings = new PotentiostatModule.Relay.Reading[relay.getCHANNEL_COUNT()];

            if (!relay.isQUIET()) {
                System.out.println("Insert relay readings: 0x" + DatatypeConverter.printHexBinary(relay.getRECENT_RESPONSE()));
            }
            // RECENT_RESPONSE must hold at least one byte, or this index throws. Only that first
            // byte is decoded.
            byte queryResult = relay.getRECENT_RESPONSE()[0];
            if (!relay.isQUIET()) {
                System.out.println("Relay " + relay.getMODULE_ID() + " reads: " + String.format("0x%02X ", queryResult));
            }
            // For each channel, a set bit gives NEGATIVE false and a clear bit gives NEGATIVE
            // true. For example, state 0x05 makes channels 1 and 3 non-negative and the other six
            // negative.
            for (int readingCounter = 1; readingCounter <= relay.getCHANNEL_COUNT(); readingCounter++) {
                reading = new PotentiostatModule.Relay.Reading();
                reading.setCHANNEL(readingCounter);
                reading.setTIME(System.currentTimeMillis());

                if (readingCounter == 1) {
                    if ((queryResult & RELAY_1_ON) == RELAY_1_ON) {
                        reading.setNEGATIVE(false);
                    } else {
                        reading.setNEGATIVE(true);
                    }
                }
                if (readingCounter == 2) {
                    if ((queryResult & RELAY_2_ON) == RELAY_2_ON) {
                        reading.setNEGATIVE(false);
                    } else {
                        reading.setNEGATIVE(true);
                    }
                }
                if (readingCounter == 3) {
                    if ((queryResult & RELAY_3_ON) == RELAY_3_ON) {
                        reading.setNEGATIVE(false);
                    } else {
                        reading.setNEGATIVE(true);
                    }
                }
                if (readingCounter == 4) {
                    if ((queryResult & RELAY_4_ON) == RELAY_4_ON) {
                        reading.setNEGATIVE(false);
                    } else {
                        reading.setNEGATIVE(true);
                    }
                }

                if (readingCounter == 5) {
                    if ((queryResult & RELAY_5_ON) == RELAY_5_ON) {
                        reading.setNEGATIVE(false);
                    } else {
                        reading.setNEGATIVE(true);
                    }
                }
                if (readingCounter == 6) {
                    if ((queryResult & RELAY_6_ON) == RELAY_6_ON) {
                        reading.setNEGATIVE(false);
                    } else {
                        reading.setNEGATIVE(true);
                    }
                }
                if (readingCounter == 7) {
                    if ((queryResult & RELAY_7_ON) == RELAY_7_ON) {
                        reading.setNEGATIVE(false);
                    } else {
                        reading.setNEGATIVE(true);
                    }
                }
                if (readingCounter == 8) {
                    if ((queryResult & RELAY_8_ON) == RELAY_8_ON) {
                        reading.setNEGATIVE(false);
                    } else {
                        reading.setNEGATIVE(true);
                    }
                }
                readings[readingCounter - 1] = reading;
            }

            /* We're done - put all the readings into this object. */
            relay.setRECENT_READINGS(readings);
            // The full dump is printed only when the module is not quiet and ACTIVE_CHANNEL is 0.
            if (!relay.isQUIET() && relay.getACTIVE_CHANNEL() == 0) {
                PotentiostatModule.Relay.Reading.dumpAllReadings(relay);
            }
            return true;
        }
    }

    /**
     * Drives a scanning voltmeter over the serial bus with newline-separated SCPI text. Each scan
     * sends the setup and read commands as one batch and parses a fixed-length reply into one
     * Reading per channel.
     */
    public static class Keithley2700 extends ModuleDrivers {

        /* Driver information. */
        private static final String DRIVER_NAME = "Keithley2700";
        /**
         * This 7.5 s value serves as the sample interval, as the busy-wait TIMEOUT (so a busy
         * module is retried for up to 75 s) and as the communicator's EXTRA_TIME for scans and
         * resets.
         */
        private static final long SAMPLE_INTERVAL = 7500L;

        /* Parameters for the Keithley 2700. */
        /* This number is determined by the length of the string returned from read/scan. */
        private static final int DEFAULT_SCAN_LENGTH = 839;
        private static final byte CHANNEL_NUMBER = 40;

        /* Delimiters. */
        private static final char COLON = ':';
        private static final char SPACE = ' ';
        private static final char COMMA = ',';
        private static final char BRACKET_IN = '(';
        private static final char BRACKET_OUT = ')';
        private static final char AT = '@';
        private static final char LINE_TERMINATOR = '\n';

        /* General SCPI commands. */
        private static final String BEEP_ON = "SYST:BEEP:STAT ON";
        private static final String BEEP_OFF = "SYST:BEEP:STAT OFF";
        private static final String IDENTIFY = "*IDN?";
        private static final String FACTORY_RESET = "SYST:PRES";
        private static final String RESET = "*RST";
        private static final String CLEAR = "*CLS";
        private static final String ON = "ON";
        private static final String OFF = "OFF";
        private static final String STATE = "STAT";

        /**
         * Constants ending in a space are prefixes followed by an argument where they are used, as
         * SCAN_CHANNEL_LIST is in scanAllChannels.
         */
        private static final String CLOSE_CHANNEL = "ROUT:CLOS ";
        private static final String CLOSE_MULTIPLE_CHANNELS = "ROUT:MULT:CLOS ";
        private static final String CLOSE_ALL_CHANNELS = "ROUT:CLOS:ALL";

        private static final String QUERY_OPEN_CHANNELS = "ROUT:MULT:OPEN?";
        private static final String QUERY_OPEN_CHANNELS_LIST = "ROUT:MULT:OPEN:STAT? ";
        private static final String QUERY_OPEN_CHANNELS_LIST_ALT = "ROUT:OPEN:STAT? ";
        private static final String OPEN_CHANNEL = "ROUT:OPEN ";
        private static final String OPEN_MULTIPLE_CHANNELS = "ROUT:MULT:OPEN ";
        private static final String OPEN_ALL_CHANNELS = "ROUT:OPEN:ALL";

        private static final String QUERY_CLOSED_CHANNELS = "ROUT:MULT:CLOS?";
        private static final String QUERY_CLOSED_CHANNELS_LIST = "ROUT:MULT:CLOS:STAT? ";
        private static final String QUERY_CLOSED_CHANNELS_LIST_ALT = "ROUT:CLOS:STAT? ";

        private static final String SCAN_CHANNEL_LIST = "ROUT:SCAN ";
        private static final String SCAN_CHANNEL_LIST_DUMP = "ROUT:SCAN?";
        private static final String SCAN_TRIGGER_SELECT = "ROUT:SCAN:TSO ";
        private static final String ENABLE_AUTO_SCAN = "ROUT:SCAN:NVOL ";
        /* This is the command that starts the scanning process. */
        private static final String ENABLE_SCAN = "ROUT:SCAN:LSEL INT";
        /**
         * Sent after READ? in scanAllChannels to stop the internal scan again.
         */
        private static final String HALT_SCAN = "ROUT:SCAN:LSEL NONE";

        private static final String MONITOR_CHANNEL = "ROUT:MON ";
        private static final String SCAN_CHANNEL_NUMBER = "ROUT:MON:POIN ";
        private static final String ENABLE_MONITOR = "ROUT:MON:STAT ";
        private static final String MONITOR_READING = "ROUT:MON:DATA?";

        private static final String ENABLE_CHANNEL_CONFIG = "ROUT:CLOS:ACON";
        private static final String MONITOR_LIMIT_HIGH_1 = "CALC3:LIM:UPP ";
        private static final String MONITOR_LIMIT_LOW_1 = "CALC3:LIM:LOW ";
        private static final String MONITOR_LIMIT_HIGH_2 = "CALC3:LIM:UPP ";
        private static final String MONITOR_LIMIT_LOW_2 = "CALC3:LIM:LOW ";
        private static final String ENABLE_LIMIT_1 = "CALC3:LIM1:STAT ";
        private static final String ENABLE_LIMIT_2 = "CALC3:LIM2:STAT ";
        private static final String CONTROL_SOURCE = "TRIG:SOUR ";
        private static final String TIMER_INTERVAL = "TRIG:TIM ";
        private static final String TRIGGER_COUNT = "TRIG:COUN ";
        private static final String TRIGGER_DELAY = "TRIG:DEL ";
        private static final String ENABLE_AUTO_DELAY = "TRIG:DEL:AUTO ";
        private static final String SAMPLE_COUNT = "SAMP:COUN ";
        private static final String QUERY_SAMPLE_COUNT = "SAMP:COUN?";
        private static final String ENABLE_INIT = "INIT:CONT ";

        /* This is the command that can be issued to start the scanning process. */
        private static final String TRIGGER_SCAN = "INIT";
        /**
         * The only string ending in '?' in the scan batch, so the single expected reply comes from
         * this query.
         */
        private static final String INIT_READ = "READ?";

        private static final String READ_BUFFER = "TRAC:DATA?";
        private static final String CLEAR_BUFFER = "TRAC:CLE";
        private static final String RECALL_SAMPLES = "CALC1:DATA?";

        /* Reformats responses. */
        private static final String FORMAT_READ_ONLY = "FORM:ELEM READ";

        /* Limits for scanning channels. */
        private static final String LIMIT_1_HIGH = "CALC3:LIM1:UPP ";
        private static final String LIMIT_1_LOW = "CALC3:LIM1:LOW ";
        private static final String TEST_ENABLE_LIMIT_1 = "CALC3:LIM1:STAT ";
        private static final String QUERY_LIMIT_TEST = "CALC3:LIM1:FAIL?";
        private static final String CLEAR_TEST_FAIL = "CALC3:LIM1:CLE";
        private static final String ENABLE_AUTO_CLEAR = "CALC3:LIM1:CLE:AUTO ";

        private static final String LIMIT_2_HIGH = "CALC3:LIM2:UPP ";
        private static final String LIMIT_2_LOW = "CALC3:LIM2:LOW ";
        private static final String TEST_ENABLE_LIMIT_2 = "CALC3:LIM2:STAT ";
        private static final String QUERY_LIMIT_TEST_LIMIT_2 = "CALC3:LIM2:FAIL?";
        private static final String CLEAR_TEST_FAIL_LIMIT_2 = "CALC3:LIM2:CLE";
        private static final String ENABLE_AUTO_CLEAR_LIMIT_2 = "CALC3:LIM2:CLE:AUTO ";

        private static final String LOGIC_SENSE = "CALC3:OUTP:LSEN ";
        private static final String ENABLE_DIGITAL_OUT = "CALC3:OUTP";
        private static final String PULSE_OUT_TIME = "CALC3:OUTP:PULS:TIM ";
        private static final String ENABLE_PULSE_OUT = "CALC3:OUTP:PULS";
        private static final String ENABLE_MASTER_LIMIT = "CALC3:MLIM:LATC";

        /* Individual channel names - the first digit = the card number, the last two = the channel number. */
        private static final String CHANNEL_01 = "101";
        private static final String CHANNEL_02 = "102";
        private static final String CHANNEL_03 = "103";
        private static final String CHANNEL_04 = "104";
        private static final String CHANNEL_05 = "105";
        private static final String CHANNEL_06 = "106";
        private static final String CHANNEL_07 = "107";
        private static final String CHANNEL_08 = "108";
        private static final String CHANNEL_09 = "109";
        private static final String CHANNEL_10 = "110";
        private static final String CHANNEL_11 = "111";
        private static final String CHANNEL_12 = "112";
        private static final String CHANNEL_13 = "113";
        private static final String CHANNEL_14 = "114";
        private static final String CHANNEL_15 = "115";
        private static final String CHANNEL_16 = "116";
        private static final String CHANNEL_17 = "117";
        private static final String CHANNEL_18 = "118";
        private static final String CHANNEL_19 = "119";
        private static final String CHANNEL_20 = "120";
        /**
         * From here the channels are on card 2 and the two-digit part restarts at 01, so
         * CHANNEL_21 is "201" and CHANNEL_40 is "220".
         */
        private static final String CHANNEL_21 = "201";
        private static final String CHANNEL_22 = "202";
        private static final String CHANNEL_23 = "203";
        private static final String CHANNEL_24 = "204";
        private static final String CHANNEL_25 = "205";
        private static final String CHANNEL_26 = "206";
        private static final String CHANNEL_27 = "207";
        private static final String CHANNEL_28 = "208";
        private static final String CHANNEL_29 = "209";
        private static final String CHANNEL_30 = "210";
        private static final String CHANNEL_31 = "211";
        private static final String CHANNEL_32 = "212";
        private static final String CHANNEL_33 = "213";
        private static final String CHANNEL_34 = "214";
        private static final String CHANNEL_35 = "215";
        private static final String CHANNEL_36 = "216";
        private static final String CHANNEL_37 = "217";
        private static final String CHANNEL_38 = "218";
        private static final String CHANNEL_39 = "219";
        private static final String CHANNEL_40 = "220";

        private static final int BAUDRATE_300 = 300;
        private static final int BAUDRATE_600 = 600;
        private static final int BAUDRATE_1200 = 1200;
        private static final int BAUDRATE_2400 = 2400;
        private static final int BAUDRATE_4800 = 4800;
        private static final int BAUDRATE_9600 = 9600;
        private static final int BAUDRATE_14400 = 14400;
        private static final int BAUDRATE_19200 = 19200;

        public Keithley2700() {
            super();
        }

        @Override
        String getDRIVER_NAME() {
            return super.getDRIVER_NAME();
        }

        @Override
        void setDRIVER_NAME(String DRIVER_NAME) {
            super.setDRIVER_NAME(DRIVER_NAME);
        }

        /**
         * Combines *RST, *CLS and TRAC:CLE into one queued item, so all three go out in a single
         * serial call with no reply expected. EXTRA_TIME is set to the 7.5 s sample interval
         * first.
         */
        boolean resetClear(SynchronizeObj.SynchronizeReader syncScanner) {
            PotentiostatModule.Voltmeter voltmeter = (PotentiostatModule.Voltmeter) syncScanner.getMODULE();
            voltmeter.getMODULE_COMMUNICATOR().setEXTRA_TIME(Keithley2700.SAMPLE_INTERVAL);
            voltmeter.getMODULE_COMMUNICATOR().setQUIET(voltmeter.isQUIET());
            /* Reset the instrument and clear its buffer. */
            String scpiCommand
                    = RESET + LINE_TERMINATOR
                    + CLEAR + LINE_TERMINATOR
                    + CLEAR_BUFFER + LINE_TERMINATOR;

            DataElements.SerialData serialData = (new DataElements()).new SerialData();
            serialData.setSENT_STRING(scpiCommand);
            serialData.setRESPONSE_EXPECTED(false);
            /* Add the command to the current thread. */
            syncScanner.getDATA_QUEUE().add(serialData);

            boolean success = callInstrumentCommThread(syncScanner);
            if (!success) {
                return false;
            }
            // The message prints in both modes; in quiet mode it has no line break.
            if (!voltmeter.isQUIET()) {
                System.out.println("Voltmeter reset.");
            } else {
                System.out.print("Voltmeter reset.");
            }
            return true;
        }

        /**
         * Returns nothing. Failure shows only through NEW_READING, and an unsupported bus ends the
         * JVM.
         */
        void initialize(PotentiostatModule.Voltmeter voltmeter, SynchronizeObj.SynchronizeReader syncScanner) {

            System.out.println("Using voltmeter driver Keithley2700");

            /* Only the serial bus is supported. */
            if ((voltmeter.getMODULE_BUS() != 'S') && (voltmeter.getMODULE_BUS() != 's')) {
                // Any bus letter other than 'S' or 's' prints this message and exits with status
                // 1.
                System.out.print("Only serial bus is supported. Aborting.");
                System.exit(1);
            } else {
                voltmeter.setDRIVER_STRING(Keithley2700.DRIVER_NAME);
                setTIMEOUT(SAMPLE_INTERVAL);
                setDRIVER_NAME(Keithley2700.DRIVER_NAME);

                voltmeter.setSAMPLE_INTERVAL(Keithley2700.SAMPLE_INTERVAL);

                voltmeter.setDRIVER(this);
                // The reader must hold this voltmeter before the first scan, because
                // scanAllChannels and callInstrumentCommThread take the module from the reader.
                syncScanner.setMODULE(voltmeter);

                /* Take a first reading. */
                scanAllChannels(syncScanner);

                // The scan's return value is not checked; the parse result decides. On failure the
                // meter is reset and its buffer cleared, and NEW_READING is set false.
                if (!insertReadings(voltmeter)) {
                    resetClear(syncScanner);
                    voltmeter.setNEW_READING(false);
                } else {
                    voltmeter.setNEW_READING(true);
                }
            }
        }

        /* Query sensor, e.g., for voltage. */
        String scanAllChannels(SynchronizeObj.SynchronizeReader syncScanner) {
            PotentiostatModule.Voltmeter voltmeter = (PotentiostatModule.Voltmeter) syncScanner.getMODULE();

            /* Set up the scan for all the channels. */
            String scpiCommand
                    = OPEN_ALL_CHANNELS + LINE_TERMINATOR
                    + CLEAR_BUFFER + LINE_TERMINATOR
                    + RESET + LINE_TERMINATOR
                    + SCAN_CHANNEL_LIST
                    + BRACKET_IN
                    + AT
                    + CHANNEL_01
                    + COLON
                    + CHANNEL_20
                    + BRACKET_OUT
                    + LINE_TERMINATOR
                    + SAMPLE_COUNT
                    + 20
                    + LINE_TERMINATOR
                    + ENABLE_SCAN
                    + LINE_TERMINATOR
                    + INIT_READ
                    + LINE_TERMINATOR
                    + HALT_SCAN
                    + LINE_TERMINATOR;

            // One queued item carries the whole batch: open all channels, clear the buffer, reset,
            // scan 101 to 120 with SAMP:COUN 20, select the internal scan, read, and halt. Its
            // single reply is the READ? result.
            DataElements.SerialData scanCommand = (new DataElements()).new SerialData();
            scanCommand.setRESPONSE_EXPECTED(true);
            scanCommand.setSENT_STRING(scpiCommand);

            // EXTRA_TIME is raised to 7500 ms before the batch is sent.
            voltmeter.getMODULE_COMMUNICATOR().setEXTRA_TIME(Keithley2700.SAMPLE_INTERVAL);
            voltmeter.getMODULE_COMMUNICATOR().setQUIET(voltmeter.isQUIET());

            /* Add the command. */
            syncScanner.getDATA_QUEUE().add(scanCommand);

            /* Send the scan command. */
            boolean success = callInstrumentCommThread(syncScanner);
            // A failed send returns null before RECENT_RESPONSE is touched, so the previous
            // response stays in place.
            if (!success) {
                return null;
            }

            /* Keep the scan response. */
            voltmeter.setRECENT_RESPONSE(syncScanner.getLAST_SERIAL_RESPONSE().getRECEIVED_STRING());
            if (!voltmeter.isQUIET()) {
                System.out.printf("Scan results: %s%n", voltmeter.getRECENT_RESPONSE());
            }

            /* Now open up everything. */
            DataElements.SerialData openCommand = (new DataElements()).new SerialData();
            // A second command, with no reply expected, opens all channels after the reading. If
            // it fails, null is returned even though RECENT_RESPONSE has already been updated.
            openCommand.setSENT_STRING(OPEN_ALL_CHANNELS + LINE_TERMINATOR);
            openCommand.setRESPONSE_EXPECTED(false);
            syncScanner.getDATA_QUEUE().add(openCommand);
            success = callInstrumentCommThread(syncScanner);
            if (!success) {
                return null;
            }

            return voltmeter.getRECENT_RESPONSE();
        }

        /* Parse the recent scan response into readings for every channel. */
        boolean insertReadings(PotentiostatModule.Voltmeter voltmeter) {
            PotentiostatModule.Voltmeter.Reading reading;
            PotentiostatModule.Voltmeter.Reading[] readings = new PotentiostatModule.Voltmeter.Reading[voltmeter.getCHANNEL_COUNT()];
            String voltmeterReading = voltmeter.getRECENT_RESPONSE();
            String delimiter;
            String[] readingArray = new String[voltmeter.getCHANNEL_COUNT()];
            int delimiterPos, nextDelimiterPos;
            // The reply must be exactly 839 characters long.
            if (voltmeterReading.length() == Keithley2700.DEFAULT_SCAN_LENGTH) {
                // ACTIVE_CHANNEL only decides whether a notice is printed; every channel is parsed
                // either way.
                int readingChannel = voltmeter.getACTIVE_CHANNEL();
                if (!voltmeter.isQUIET() && readingChannel != 0) {
                    // '%' + "n" builds the %n line separator inside the format string.
                    System.out.printf("Voltmeter reading channel: %d." + '%' + "n", readingChannel);
                }

                /* Parse out the individual readings. */
                delimiter = "#";
                // Fields are separated by '#'. This first split is outside any try block, so a
                // reply with no '#' throws StringIndexOutOfBoundsException to the caller instead
                // of returning false.
                delimiterPos = voltmeterReading.indexOf(delimiter, 0);
                String firstReading = voltmeterReading.substring(0, delimiterPos);

                int readingCounter = 0;
                String nextField;
                /* Put the first reading into the array. */
                readingArray[readingCounter] = firstReading;

                /* Get the rest of the readings. */
                delimiterPos++;
                nextDelimiterPos = voltmeterReading.indexOf(delimiter, delimiterPos);
                readingCounter++;
                // Each later field runs from just past one '#' to the next. The reply therefore
                // needs a '#' after every channel's field, getCHANNEL_COUNT() of them in all, or
                // the last substring throws and false is returned.
                for (; readingCounter < voltmeter.getCHANNEL_COUNT(); readingCounter++) {
                    try {
                        nextField = voltmeterReading.substring(delimiterPos, nextDelimiterPos);

                        /* Remove the leading comma. */
                        if (nextField.charAt(0) == COMMA) {
                            // Only a comma at the very start of the field is removed. An empty
                            // field makes charAt(0) throw, and that is caught below as a failure.
                            nextField = nextField.replaceFirst(",", "");
                        }
                        readingArray[readingCounter] = nextField;
                    } catch (java.lang.StringIndexOutOfBoundsException ex) {
                        if (!voltmeter.isQUIET()) {
                            System.out.println("Voltmeter string processing exception 1: " + ex.getMessage() + " String: " + voltmeter.getRECENT_RESPONSE());
                        }
                        return false;
                    }

                    delimiterPos = nextDelimiterPos;
                    delimiterPos++;
                    nextDelimiterPos = voltmeterReading.indexOf(delimiter, delimiterPos);
                }

                /* Turn the individual channel readings into a reading. */
                for (int channelCounter = 0; channelCounter < voltmeter.getCHANNEL_COUNT(); channelCounter++) {
                    reading = new PotentiostatModule.Voltmeter.Reading();
                    reading.setCHANNEL(channelCounter + 1);
                    delimiter = "VDC";
                    // The voltage is the text before "VDC". With no "VDC", indexOf gives −1 and
                    // the substring throws, which is caught as a failure.
                    delimiterPos = readingArray[channelCounter].indexOf(delimiter, 0);
                    try {
                        reading.setVOLTAGE(Float.valueOf(readingArray[channelCounter].substring(0, delimiterPos)));

                        delimiter = "SECS";
                        nextDelimiterPos = readingArray[channelCounter].indexOf(delimiter, delimiterPos);
                        // The seconds value starts 4 characters after "VDC" begins, skipping the 3
                        // letters and one separator, and ends at "SECS". For a field
                        // "1.5VDC,2.25SECS" this gives voltage 1.5 and 2.25 s, which becomes 2250
                        // ms.
                        long timestamp = (long) (1000 * Float.valueOf(readingArray[channelCounter].substring(delimiterPos + 4, nextDelimiterPos)));
                        // TIME is the host clock at parse time plus the meter's reported seconds,
                        // converted to milliseconds.
                        reading.setTIME(timestamp + System.currentTimeMillis());
                    } catch (java.lang.StringIndexOutOfBoundsException | java.lang.NumberFormatException ex) {
                        if (!voltmeter.isQUIET()) {
                            System.out.println("Voltmeter string processing exception 2: " + ex.getMessage() + " String: " + voltmeter.getRECENT_RESPONSE());
                        }
                        return false;
                    }
                    readings[channelCounter] = reading;
                }
            } else if (voltmeterReading.length() == Keithley2700.DEFAULT_SCAN_LENGTH) {
                for (int channelCounter = 0; channelCounter < voltmeter.getCHANNEL_COUNT(); channelCounter++) {
                    reading = new PotentiostatModule.Voltmeter.Reading();
                    reading.setCHANNEL(channelCounter + 1);
                    try {
                        reading.setVOLTAGE(Float.valueOf(readingArray[channelCounter]));
                    } catch (java.lang.NumberFormatException ex) {
                        if (!voltmeter.isQUIET()) {
                            System.out.println("Voltmeter string processing exception 4: " + ex.getMessage() + " String: " + voltmeter.getRECENT_RESPONSE());
                        }
                        return false;
                    }
                    readings[channelCounter] = reading;
                }
            } else {
                // Replies of any other length are rejected, and RECENT_READINGS keeps its earlier
                // value.
                if (!voltmeter.isQUIET()) {
                    System.out.println("Voltmeter string processing error 3 with string: " + voltmeter.getRECENT_RESPONSE());
                }
                return false;
            }

            /* We're done - put all the readings into this object. */
            voltmeter.setRECENT_READINGS(readings);
            // The full dump is printed only when the module is not quiet and ACTIVE_CHANNEL is 0.
            if (!voltmeter.isQUIET() && voltmeter.getACTIVE_CHANNEL() == 0) {
                PotentiostatModule.Voltmeter.Reading.dumpAllReadings(voltmeter);
            }
            return true;
        }
    }

}
