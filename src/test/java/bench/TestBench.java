package bench;

import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.security.Permission;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.junit.rules.ExternalResource;

/**
 * Runs stubs/InstrumentBench.java in a folder of its own for a test class (as its ClassRule),
 * keeps the commands it prints, and writes the module file that points at its links.
 */
public class TestBench extends ExternalResource {
    public static final File BASE = new File(System.getProperty("basedir", "."));

    private Process process, silent;
    public final File dir;
    private final List<String> commands = Collections.synchronizedList(new ArrayList<>());

    public TestBench(String name) {
        dir = new File("bench-" + name).getAbsoluteFile();
    }

    @Override
    protected void before() throws Exception {
        dir.mkdirs();
        process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                new File(BASE, "stubs/InstrumentBench.java").getPath(), dir.getPath())
                .redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
        String line = out.readLine();
        if (line == null || !line.startsWith("Instrument bench ready")) throw new IOException("bench: " + line);
        Thread reader = new Thread(() -> {
            try {
                for (String l = out.readLine(); l != null; l = out.readLine()) commands.add(l);
            } catch (IOException ignored) {
            }
        });
        reader.setDaemon(true);
        reader.start();
    }

    /** A module file with the supply (1), the voltmeter (2) and the relay (3) on this bench. */
    public File moduleFile() throws IOException {
        File file = new File(dir, "modules.cfg");
        try (PrintWriter w = new PrintWriter(file)) {
            w.println("# bench modules");
            w.println("1|GwInstek2303S|s|9600|p|" + dir + "/ps|2|");
            w.println("2|Keithley2700|s|9600|v|" + dir + "/vm|20|");
            w.println("3|R8xDPDTCNrevA|s|9600|r|" + dir + "/relay|8|");
            w.println("0|end|s|0|0|none|0|");
        }
        return file;
    }

    /** A serial link on which nothing answers, for an instrument that stays silent. */
    public File silentLink() throws Exception {
        File link = new File(dir, "silent");
        silent = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + link,
                "pty,raw,echo=0,link=" + new File(dir, ".silent")).start();
        while (!link.exists()) Thread.sleep(20);
        // Held open, so the link stays up when the program closes its port.
        new FileInputStream(link);
        return link;
    }

    /** A cells file holding the given lines and the 0 line. */
    public File cellsFile(String name, String... lines) throws IOException {
        File file = new File(dir, name);
        List<String> all = new ArrayList<>(List.of(lines));
        all.add("0|end|end|");
        Files.write(file.toPath(), all);
        return file;
    }

    /** The commands printed so far, read a moment after the last exchange. */
    public List<String> commands() throws InterruptedException {
        Thread.sleep(300);
        synchronized (commands) {
            return new ArrayList<>(commands);
        }
    }

    @Override
    protected void after() {
        process.destroy();
        if (silent != null) silent.destroy();
    }

    /** Runs the action and returns the status it passes to System.exit, or -1 if it returns. */
    public static int exitStatus(Runnable action) {
        int[] status = {-1};
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int code) {
                status[0] = code;
                throw new SecurityException("exit " + code);
            }
        });
        try {
            action.run();
        } catch (SecurityException ex) {
            if (status[0] == -1) throw ex;
        } finally {
            System.setSecurityManager(null);
        }
        return status[0];
    }

    /** What the action prints, with the given answers typed. */
    public static String printedBy(Runnable action, String... answers) {
        typeLines(answers);
        PrintStream console = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            action.run();
        } finally {
            System.setOut(console);
        }
        return printed.toString();
    }

    /** What the answers print up to the exit they lead to, which must have the given status. */
    public static String exitingWith(int status, Runnable action, String... answers) {
        return printedBy(() -> assertEquals(status, exitStatus(action)), answers);
    }

    /** Feeds System.in one line per read, as a terminal does. */
    public static void typeLines(String... lines) {
        ArrayDeque<byte[]> queue = new ArrayDeque<>();
        for (String line : lines) queue.add((line + "\n").getBytes(StandardCharsets.UTF_8));
        System.setIn(new InputStream() {
            @Override
            public synchronized int read() {
                byte[] b = new byte[1];
                return read(b, 0, 1) == -1 ? -1 : b[0];
            }

            @Override
            public synchronized int read(byte[] b, int off, int len) {
                byte[] line = queue.peek();
                if (line == null) return -1;
                int n = Math.min(len, line.length);
                System.arraycopy(line, 0, b, off, n);
                queue.remove();
                if (n < line.length) queue.addFirst(Arrays.copyOfRange(line, n, line.length));
                return n;
            }
        });
    }
}
