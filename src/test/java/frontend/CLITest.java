/*
 * Each test feeds typed answers to CLI.configureModules against bench.moduleFile and captures what
 * it prints through TestBench.printedBy. It then compares the commands the bench logged after an
 * index taken at the start. The abort cases go through TestBench.exitingWith, which stops the
 * System.exit call and checks its status.
 */
package frontend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import bench.TestBench;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.ClassRule;
import org.junit.Test;

/**
 * The command line's module check and relay polarity check, answered as a user would.
 */
public class CLITest {
    @ClassRule
    public static final TestBench bench = new TestBench("cli");

    private static String configureModules(String... answers) {
        // Three modules must come back, and the printed text is returned for the caller's checks.
        return TestBench.printedBy(() -> assertEquals(3, CLI.configureModules(false).size()), answers);
    }

    @Test
    public void listsModulesAndTheirIdentities() throws Exception {
        int sent = bench.commands().size();
        String printed = configureModules("y", "y", bench.moduleFile().getPath(), "c", "n");
        assertTrue(printed.contains("3 modules selected:"));
        assertTrue(printed.contains("3:R8xDPDTCNrevA:s:9600:r:" + bench.dir + "/relay:8:"));
        assertTrue(printed.contains("Module 3 did not respond. [c]ontinue or [A]bort?"));
        // Only modules 1 and 2 appear among the responses, each identity on its own line in module
        // order.
        assertTrue(printed.contains("Modules responded: \nGW INSTEK,GPD-2303S,BENCH,V1.00\n"
                + "KEITHLEY INSTRUMENTS INC.,MODEL 2700,BENCH,A01\n"));
        List<String> got = bench.commands().subList(sent, bench.commands().size());
        assertTrue(got.contains("ps    <- *IDN?"));
        assertTrue(got.contains("vm    <- *IDN?"));
    }

    @Test
    public void checksRelayPolarity() throws Exception {
        int sent = bench.commands().size();
        String printed = configureModules("y", "y", bench.moduleFile().getPath(), "c", "y",
                "3", "1", "1", "1", "2", "2", "0.5", "-0.5", "y");
        assertTrue(printed.contains("All channels on."));
        assertTrue(printed.contains("Voltmeter channel 2 reading 0.455000 V."));
        assertTrue(printed.contains("Relay channel 1 switched correctly positive."));
        assertTrue(printed.contains("Voltmeter channel 2 reading -0.445000 V."));
        assertTrue(printed.contains("Relay channel 1 switched correctly negative."));
        List<String> got = bench.commands().subList(sent, bench.commands().size());
        // The thorough test switches channels 1 to 8 on, then 8 back to 1 off.
        List<String> switched = got.stream().filter(c -> c.startsWith("relay") && !c.endsWith("FE 18")).collect(Collectors.toList());
        int last = switched.indexOf("relay <- FE 0F");
        assertEquals(List.of("relay <- FE 0F", "relay <- FE 07"), switched.subList(last, last + 2));
        // Channel 1 on, supply channel 1 set, then channel 1 off and the supply set again.
        int on = got.lastIndexOf("relay <- FE 08"), off = got.lastIndexOf("relay <- FE 00");
        assertTrue(on >= 0 && off > on);
        assertEquals("ps    <- VSET1:0.500", got.subList(on, off).stream().filter(c -> c.startsWith("ps")).findFirst().get());
        assertTrue(got.subList(off, got.size()).contains("ps    <- VSET1:0.500"));
    }

    @Test
    public void abortsRelayCheckWhenChannelDoesNotSwitchOn() throws Exception {
        // Answering 9 where 1 was given makes the check try channel 9 of a relay listed with 8
        // channels, and the command line exits with status 1.
        String printed = TestBench.exitingWith(1, () -> CLI.configureModules(false), "y", "y", bench.moduleFile().getPath(), "c", "y",
                "3", "9", "1", "1", "2", "2", "0.5", "-0.5");
        assertTrue(printed.contains("Could not turn channel 9 on.\nThe relay is not working. Aborting."));
    }

    @Test
    public void abortsRelayCheckWhenRelayIsSilent() throws Exception {
        File modules = new File(bench.dir, "silent.cfg");
        // A copy of the module file swaps the relay's port for a link that nothing answers on;
        // silentLink needs socat on the path.
        Files.writeString(modules.toPath(), Files.readString(bench.moduleFile().toPath())
                .replace(bench.dir + "/relay", bench.silentLink().getPath()));
        String printed = TestBench.exitingWith(1, () -> CLI.configureModules(false), "y", "y", modules.getPath(), "c", "y", "3");
        assertTrue(printed.contains("No response from relay: no reply to 3 queries.\nCould not switch all channels on."));
        assertTrue(printed.contains("The relay is not working. Aborting."));
    }

    @Test
    public void retriesOnEnterAndAbortsOnA() {
        String printed = TestBench.exitingWith(0, () -> CLI.askBoolean("Continue? [Y/n]: ", 'y', 'n'), "x", "", "x", "a");
        // split with limit -1 keeps trailing empty parts, so 3 parts means the prompt text appears
        // exactly twice.
        assertEquals(3, printed.split("Continue\\?", -1).length);
        assertTrue(printed.endsWith("Answer is A.\nAborting.\n"));
    }
}
