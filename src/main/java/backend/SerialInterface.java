package backend;

import director.SynchronizeObj.SynchronizeReader;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import jssc.SerialPort;
import jssc.SerialPortException;
import jssc.SerialPortList;

/**
 * Holds a table of serial instruments, one row per instrument, with the port name in column 0 and
 * the instrument type in column 1.
 */
public class SerialInterface {
    private String[][] SERIAL_INSTRUMENTS;
    private int SERIAL_INSTRUMENT_COUNT;

    public SerialInterface(String[][] initializerSerialInstruments, int initializerSerialInstrumentCount) {
        this.SERIAL_INSTRUMENTS = initializerSerialInstruments;
        this.SERIAL_INSTRUMENT_COUNT = initializerSerialInstrumentCount;
    }

    public String[][] getSERIAL_INSTRUMENTS() {
        return this.SERIAL_INSTRUMENTS;
    }

    public void setSERIAL_INSTRUMENT_COUNT(int SERIAL_INSTRUMENT_COUNT) {
        this.SERIAL_INSTRUMENT_COUNT = SERIAL_INSTRUMENT_COUNT;
    }

    public static class SerialCommunicator {

        /**
         * Number of ports found by the last serialScanner call.
         */
        private static int MAX_DEVICES = 0;

        /**
         * Returns the names of the serial ports present.
         */
        public static String[] serialScanner() {
            String[] portNames = SerialPortList.getPortNames();
            MAX_DEVICES = portNames.length;
            return portNames;
        }

        public static int getMaxDevices() {
            return MAX_DEVICES;
        }

        /**
         * The communicator of one module. Each call of callSerialThread sends one queued SerialData
         * and reads its reply; calls on one communicator run one at a time.
         */
        public static class SerialThread {
            private int BAUD_RATE;
            private SerialPort SERIAL_PORT;
            /**
             * Milliseconds to wait for a reply, plus EXTRA_TIME for slow instruments.
             */
            private long TIMEOUT = 500;
            private long EXTRA_TIME = 0;
            private boolean QUIET = false;
            private SynchronizeReader SYNCHRONIZED_READER;

            public int getBAUD_RATE() {
                return BAUD_RATE;
            }

            public void setBAUD_RATE(int BAUD_RATE) {
                this.BAUD_RATE = BAUD_RATE;
            }

            public SerialPort getSERIAL_PORT() {
                return SERIAL_PORT;
            }

            public void setSERIAL_PORT(SerialPort SERIAL_PORT) {
                this.SERIAL_PORT = SERIAL_PORT;
            }

            public long getTIMEOUT() {
                return TIMEOUT;
            }

            public void setTIMEOUT(long TIMEOUT) {
                this.TIMEOUT = TIMEOUT;
            }

            public void setEXTRA_TIME(long EXTRA_TIME) {
                this.EXTRA_TIME = EXTRA_TIME;
            }

            public void setQUIET(boolean QUIET) {
                this.QUIET = QUIET;
            }

            public SynchronizeReader getSYNCHRONIZED_READER() {
                return SYNCHRONIZED_READER;
            }

            public void setSYNCHRONIZED_READER(SynchronizeReader SYNCHRONIZED_READER) {
                this.SYNCHRONIZED_READER = SYNCHRONIZED_READER;
            }

            /**
             * Takes the next SerialData off the reader's queue, sends it and, when a response is
             * expected, stores the reply on it: text up to its line end, or for byte data the
             * bytes that came. An empty reply means the instrument stayed silent.
             */
            public synchronized void callSerialThread(SynchronizeReader syncReader) {
                DataElements.SerialData serialData = syncReader.getDATA_QUEUE().poll();
                if (serialData == null) return;
                // A text command is sent from its string, which a reused SerialData updates; a
                // byte command has an empty string.
                String sentString = serialData.getSENT_STRING();
                byte[] sentBytes = (sentString != null && !sentString.isEmpty())
                        ? sentString.getBytes(StandardCharsets.ISO_8859_1) : serialData.getSENT_BYTES();
                byte[] reply = new byte[0];
                try {
                    openPort();
                    // Drop what came after an earlier exchange ended, so this reply is the answer.
                    getSERIAL_PORT().readBytes();
                    getSERIAL_PORT().writeBytes(sentBytes);
                    if (serialData.isRESPONSE_EXPECTED()) reply = readReply(serialData.isBYTE_DATA());
                } catch (SerialPortException ex) {
                    if (!QUIET) System.out.println("Serial port exception: " + ex.getMessage());
                }
                serialData.setRECEIVED_BYTES(reply);
                String replyString = new String(reply, StandardCharsets.ISO_8859_1);
                serialData.setRECEIVED_STRING(serialData.isBYTE_DATA() ? replyString : replyString.trim());
                syncReader.setLAST_SERIAL_RESPONSE(serialData);
            }

            private void openPort() throws SerialPortException {
                if (getSERIAL_PORT().isOpened()) return;
                getSERIAL_PORT().openPort();
                try {
                    if (!getSERIAL_PORT().setParams(getBAUD_RATE(), SerialPort.DATABITS_8,
                            SerialPort.STOPBITS_1, SerialPort.PARITY_NONE) && !QUIET)
                        System.out.println("Could not set the parameters of port " + getSERIAL_PORT().getPortName() + ".");
                } catch (SerialPortException ex) {
                    if (!QUIET) System.out.println("Could not set the parameters of port "
                            + getSERIAL_PORT().getPortName() + ": " + ex.getMessage());
                }
            }

            private byte[] readReply(boolean byteData) throws SerialPortException {
                long deadline = System.currentTimeMillis() + TIMEOUT + EXTRA_TIME;
                ByteArrayOutputStream reply = new ByteArrayOutputStream();
                while (System.currentTimeMillis() < deadline) {
                    byte[] chunk = getSERIAL_PORT().readBytes();
                    if (chunk != null) {
                        reply.writeBytes(chunk);
                        // A text reply ends with its line end; a byte reply with what came.
                        if (byteData || chunk[chunk.length - 1] == '\n') break;
                    }
                    try {
                        Thread.sleep(2);
                    } catch (InterruptedException ex) {
                        break;
                    }
                }
                return reply.toByteArray();
            }
        }
    }
}
