/*
 * Drives SerialThread.callSerialThread against the stub instrument links of the bench. Each
 * exchange queues one SerialData on a fresh reader and expects that same object back as the
 * reader's last response, with the reply stored on it. The test covers a text query, a byte
 * command, and a query the relay never answers.
 */
package backend;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import bench.TestBench;
import director.SynchronizeObj;
import director.SynchronizeObj.SynchronizeReader;
import jssc.SerialPort;
import org.junit.ClassRule;
import org.junit.Test;

public class SerialInterfaceTest {
    @ClassRule
    public static final TestBench bench = new TestBench("serial");

    /**
     * callSerialThread polls one element and records it as the reader's last response. So the
     * queue must be empty afterwards, and the response must be this very object, which the caller
     * then reads the reply from.
     */
    private static DataElements.SerialData exchange(SerialInterface.SerialCommunicator.SerialThread thread,
                                                    DataElements.SerialData data) {
        SynchronizeReader reader = new SynchronizeObj().new SynchronizeReader();
        reader.getDATA_QUEUE().add(data);
        thread.callSerialThread(reader);
        assertTrue("the exchange takes its SerialData off the queue", reader.getDATA_QUEUE().isEmpty());
        assertSame(data, reader.getLAST_SERIAL_RESPONSE());
        return data;
    }

    private static SerialInterface.SerialCommunicator.SerialThread communicator(String link) {
        SerialInterface.SerialCommunicator.SerialThread thread = new SerialInterface.SerialCommunicator.SerialThread();
        thread.setBAUD_RATE(9600);
        thread.setSERIAL_PORT(new SerialPort(bench.dir + "/" + link));
        // Quiet keeps port errors off the console; a failed exchange still stores an empty reply.
        thread.setQUIET(true);
        return thread;
    }

    @Test
    public void exchangesTextAndBytesAndReportsSilence() {
        DataElements.SerialData idn = new DataElements().new SerialData();
        idn.setSENT_STRING("*IDN?\n");
        assertEquals("GW INSTEK,GPD-2303S,BENCH,V1.00", exchange(communicator("ps"), idn).getRECEIVED_STRING());

        SerialInterface.SerialCommunicator.SerialThread relay = communicator("relay");
        DataElements.SerialData allOn = new DataElements().new SerialData();
        // The empty string makes callSerialThread send getSENT_BYTES instead of text. BYTE_DATA
        // makes readReply stop at the first chunk and keeps the reply untrimmed.
        allOn.setSENT_STRING("");
        allOn.setBYTE_DATA(true);
        allOn.setSENT_CHARS(new char[]{0xFE, 0x1E});
        assertArrayEquals(new byte[]{(byte) 0xFF}, exchange(relay, allOn).getRECEIVED_BYTES());
        assertArrayEquals(new char[]{0xFF}, allOn.getRECEIVED_CHARS());

        // The relay board gives no identity, so the reply stays empty once the timeout passes.
        DataElements.SerialData unanswered = new DataElements().new SerialData();
        // The relay communicator is reused, so its port is already open and the draining read
        // clears what is left from the byte exchange; the wait lasts TIMEOUT 500 ms plus
        // EXTRA_TIME 0.
        unanswered.setSENT_STRING("*IDN?\n");
        assertEquals("", exchange(relay, unanswered).getRECEIVED_STRING());
    }
}
