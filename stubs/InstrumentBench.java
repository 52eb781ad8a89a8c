/*
 * Stand-in for the three instruments, which cannot be had here: a two-channel power supply, a
 * scanning voltmeter and an eight-channel polarity relay board, wired to two model cells. It makes
 * the serial links DIR/ps, DIR/vm and DIR/relay with socat (pseudo-terminal pairs) and answers on
 * their other ends as the drivers in backend/ModuleDrivers.java expect. It prints each command it
 * receives.
 *
 * Start: java stubs/InstrumentBench.java DIR
 *
 * Wiring: supply channel k (k = 1, 2), signed by relay channel k (bit set: positive, clear:
 * negative) and 0 V while the output is off, drives cell k through its 10 ohm measurement resistor
 * in series. The cell is its 0.05 V rest potential in series with 90 ohm, so the current is
 * (V - 0.05) / 100 while the output is on and 0 while it is off. Voltmeter channels 3k-2, 3k-1 and
 * 3k read the cell's reference (half the cell voltage), the cell voltage (V less the resistor's
 * drop; 0.05 V with no current) and the drop over the resistor (10 ohm times the current). The
 * supply answers the current's magnitude.
 */

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class InstrumentBench {

    static final double REST_POTENTIAL = 0.05;
    static final double[] VSET = {0, 0};
    static boolean OUTPUT_ON = false;
    static int RELAY_STATUS = 0;

    public static void main(String[] args) throws Exception {
        File dir = new File(args.length > 0 ? args[0] : "bench");
        dir.mkdirs();
        List<Process> links = new ArrayList<>();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> links.forEach(Process::destroy)));
        String[] names = {"ps", "vm", "relay"};
        for (String name : names) {
            File program = new File(dir, name), bench = new File(dir, "." + name);
            program.delete();
            bench.delete();
            links.add(new ProcessBuilder("socat", "pty,raw,echo=0,link=" + program.getAbsolutePath(),
                    "pty,raw,echo=0,link=" + bench.getAbsolutePath()).inheritIO().start());
        }
        for (String name : names) {
            while (!new File(dir, name).exists() || !new File(dir, "." + name).exists()) Thread.sleep(20);
            // Holding the program's end open keeps the link up when the program closes its port.
            new FileInputStream(new File(dir, name));
        }
        start(dir, "ps", InstrumentBench::powerSupply);
        start(dir, "vm", InstrumentBench::voltmeter);
        start(dir, "relay", InstrumentBench::relay);
        System.out.println("Instrument bench ready: " + dir.getPath() + "/ps, " + dir.getPath() + "/vm, "
                + dir.getPath() + "/relay");
        for (Process link : links) link.waitFor();
    }

    interface Instrument {
        void serve(InputStream in, OutputStream out) throws IOException, InterruptedException;
    }

    static void start(File dir, String name, Instrument instrument) throws IOException {
        InputStream in = new FileInputStream(new File(dir, "." + name));
        OutputStream out = new FileOutputStream(new File(dir, "." + name));
        new Thread(() -> {
            try {
                instrument.serve(in, out);
            } catch (IOException | InterruptedException ex) {
                System.out.println(name + " stopped: " + ex.getMessage());
            }
        }).start();
    }

    static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c == -1) throw new IOException("link closed");
            if (c != '\r') line.append((char) c);
        }
        return line.toString();
    }

    static void answer(OutputStream out, String reply) throws IOException {
        out.write((reply + "\n").getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
    }

    /** Supply channel k's output while on, signed by the relay. */
    static synchronized double output(int k) {
        return (RELAY_STATUS >> (k - 1) & 1) == 1 ? VSET[k - 1] : -VSET[k - 1];
    }

    /** The current through cell k and its measurement resistor: none while the output is off. */
    static synchronized double current(int k) {
        return OUTPUT_ON ? (output(k) - REST_POTENTIAL) / 100 : 0;
    }

    /** Cell k's voltage: the output less the resistor's drop, or its rest potential with no current. */
    static synchronized double cellVoltage(int k) {
        return OUTPUT_ON ? output(k) - 10 * current(k) : REST_POTENTIAL;
    }

    static void powerSupply(InputStream in, OutputStream out) throws IOException {
        while (true) {
            String command = readLine(in).trim();
            System.out.println("ps    <- " + command);
            synchronized (InstrumentBench.class) {
                if (command.equals("*IDN?")) answer(out, "GW INSTEK,GPD-2303S,BENCH,V1.00");
                else if (command.matches("VSET[12]:.*"))
                    VSET[command.charAt(4) - '1'] = Double.parseDouble(command.substring(6));
                else if (command.equals("OUT1")) OUTPUT_ON = true;
                else if (command.equals("OUT0")) OUTPUT_ON = false;
                else if (command.matches("VOUT[12]\\?"))
                    answer(out, String.format(Locale.US, "%.3fV", OUTPUT_ON ? VSET[command.charAt(4) - '1'] : 0));
                else if (command.matches("IOUT[12]\\?"))
                    answer(out, String.format(Locale.US, "%.3fA", Math.abs(current(command.charAt(4) - '0'))));
            }
        }
    }

    static void voltmeter(InputStream in, OutputStream out) throws IOException, InterruptedException {
        while (true) {
            String command = readLine(in).trim();
            System.out.println("vm    <- " + command);
            if (command.equals("*IDN?")) answer(out, "KEITHLEY INSTRUMENTS INC.,MODEL 2700,BENCH,A01");
            else if (command.equals("READ?")) {
                Thread.sleep(1000); // scan time
                StringBuilder reply = new StringBuilder();
                for (int channel = 1; channel <= 20; channel++) {
                    int k = (channel + 2) / 3;
                    double volts = 0;
                    if (k <= 2) {
                        double cell = cellVoltage(k);
                        volts = channel % 3 == 1 ? cell / 2 : channel % 3 == 2 ? cell : 10 * current(k);
                    }
                    if (channel > 1) reply.append(',');
                    reply.append(String.format(Locale.US, "%+.8EVDC,%+.3fSECS,%+06dRDNG#", volts, channel * 0.01, channel));
                }
                answer(out, reply.toString());
            }
        }
    }

    static void relay(InputStream in, OutputStream out) throws IOException {
        while (true) {
            int first = in.read(), code = first == 0xFE ? in.read() : 0;
            if (first == -1 || code == -1) throw new IOException("link closed");
            if (first != 0xFE) continue;
            System.out.println(String.format("relay <- FE %02X", code));
            synchronized (InstrumentBench.class) {
                if (code == 0x1B) continue; // reporting on: no reply
                if (code == 0x1E) RELAY_STATUS = 0xFF;
                else if (code == 0x1D) RELAY_STATUS = 0;
                else if (code >= 0x08 && code <= 0x0F) RELAY_STATUS |= 1 << (code - 0x08);
                else if (code <= 0x07) RELAY_STATUS &= ~(1 << code);
                else if (code != 0x18) continue;
                out.write(RELAY_STATUS);
                out.flush();
            }
        }
    }
}
