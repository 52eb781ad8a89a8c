/*
 * Runs an experiment from text prompts: configureModules reads a module file, checks the hardware
 * and can test relay polarity; configureCells then reads the cell setup against those modules; cli
 * starts the cells and polls until cell 0 is dead. Every yes/no question goes through askBoolean,
 * where a bare Enter gives the true reply and [A] at its retry prompt exits. Several steps end the
 * program directly through System.exit instead of returning.
 */
package frontend;

import backend.Cells;
import backend.Cells.Cell;
import backend.PotentiostatModule;

import director.CellManager;
import director.Exit;
import director.SynchronizeObj;
import director.SynchronizeObj.SynchronizedCell;

import java.io.File;
import java.util.ArrayList;
import java.util.Scanner;

import org.apache.commons.lang3.StringUtils;

/**
 *
 * Command line interface for experiment setup and execution.
 */
public class CLI {

    /**
     * Configures modules and cells, starts the cells, then polls until the first cell reports
     * dead. Only cell 0's vitals end the loop; the potentiostat is then closed and the program
     * ends.
     */
    public void cli(boolean quiet) {

        // configureModules returns null when the module file is declined, and that null is passed
        // on to configureCells unchanged.
        ArrayList<PotentiostatModule> modules = configureModules(quiet);
        ArrayList<Cell> cells = configureCells(modules, quiet);

        // true is passed as the CLI flag to CellManager.runCells.
        ArrayList<SynchronizedCell> synchronousCells = CellManager.runCells(cells, true);

        // First waits on cell 0's monitor for its sample interval, taken as milliseconds, or until
        // notified; an interval of 0 would wait until notified.
        synchronousCells.get(0).doWait(synchronousCells.get(0).getCELL().getSAMPLE_INTERVAL());

        while (!synchronousCells.get(0).getCELL().getCELL_VITALS().isDEAD_CELL()) {
            for (SynchronizedCell synchronousCell : synchronousCells) {
                // Each pass waits up to 200 ms on every cell in turn, so with three cells cell 0
                // is rechecked at most about every 600 ms, sooner if a cell is notified.
                synchronousCell.doWait(200);
            }
        }
        // The readers and their monitors keep running, so the run is closed as the terminal GUI
        // does.
        Exit.closePotentiostat(cells);
        System.exit(0);
    }

    /**
     * Prints question on screen and reads response. Any other response moves
     * another iteration. An empty reply counts as the true reply. Single char
     * in and out converted to lower case. [A] at the retry prompt ends the
     * program with status 0.
     *
     * @param question text shown to the user.
     * @param trueReply char accepted to prompt true value.
     * @param falseReply char accepted to prompt false value.
     * @return true for the true reply or an empty reply, false for the false reply.
     */
    public static boolean askBoolean(String question, char trueReply, char falseReply) {

        char answer;

        boolean doneAsking = false;
        do {
            // Replies are lowered so that matching ignores case; the %C conversions print them in
            // upper case.
            trueReply = Character.toLowerCase(trueReply);
            falseReply = Character.toLowerCase(falseReply);

            Scanner keyboard = new Scanner(System.in);

            /**
             * <ul>
             * <li>Question part
             * <li>Reply entry
             * <li>True if nothing written
             * <li>Correct check and loop back if incorrect
             */
            System.out.printf(question);
            String lineRead = keyboard.nextLine();

            /**
             * True if nothing written
             */
            if (StringUtils.isEmpty(lineRead)) {
                System.out.printf("Answer is %C.%n", trueReply);
                return true;

            } else {
                // Only the first character counts: with 'y' and 'n', Yes gives true and nope gives
                // false.
                answer = lineRead.charAt(0);
                System.out.printf("Answer is %C.%n", answer);
                answer = Character.toLowerCase(answer);
            }

            if (answer == trueReply) {
                return true;

            } else if (answer == falseReply) {
                return false;

            } else {
                System.out.printf("The answer must be [%C] or [%C]. Enter to try again. Or [A]bort program? ",
                        trueReply, falseReply);
                // A whole line is read, so Enter alone tries again.
                lineRead = keyboard.nextLine();
                answer = lineRead.isEmpty() ? ' ' : lineRead.charAt(0);
                System.out.printf("Answer is %C.%n", answer);
                answer = Character.toLowerCase(answer);
            }

            // Only a or A leaves the loop, to exit; any other reply here, even the true or false
            // letter, shows the original question again.
            doneAsking = answer == 'a';
        } while (!doneAsking);

        System.out.println("Aborting.");
        System.exit(0);
        // Never reached, since System.exit does not return; the compiler still needs a return
        // value.
        return true;
    }

    public static ArrayList<PotentiostatModule> configureModules(boolean quiet) {

        // Declining ends the program with status 0.
        boolean booleanReply = askBoolean("You are now in CLI. Continue? [Y/n]: ", 'y', 'n');

        if (!booleanReply) {
            System.out.println("CLI is the only interface right now. Aborting.");
            System.exit(0);
        }

        booleanReply = askBoolean("Do you want to use a module file? [Y/n]: ", 'y', 'n');

        // The caller gets null instead of a module list.
        if (!booleanReply) {
            System.out.println("Manual selection not implemented yet.");
            return null;
        }

        Scanner keyboard = new Scanner(System.in);
        System.out.printf("Enter module file name: ");
        // next reads one whitespace-delimited token, so a file name is cut at its first space.
        File moduleFile = new File(keyboard.next());

        System.out.printf("Reading module file %s.%n", moduleFile.getPath());
        ArrayList<PotentiostatModule> modules = FileHandler.readModuleFile(moduleFile, PotentiostatModule.FIELDS, quiet);

        // Each returned string is printed on its own line below.
        String[] modulesStrings = PotentiostatModule.checkHardware(modules, false);
        System.out.printf("Modules responded: %n");

        for (String moduleString : modulesStrings) {
            System.out.println(moduleString);
        }

        // Here the true reply is n, so Enter or n skips the relay test, and y, which returns
        // false, runs it.
        booleanReply = askBoolean("Check relay for correct polarity switching? [N/y] ", 'n', 'y');

        if (!booleanReply) {

            PotentiostatModule.Relay relay;
            System.out.printf("Enter relay ID: ");
            int relayId = keyboard.nextInt();
            // IDs are 1-based: ID 1 selects modules.get(0), and a module there that is not a Relay
            // throws ClassCastException.
            relay = (PotentiostatModule.Relay) modules.get(relayId - 1);
            relay.setSAMPLE_INTERVAL(30L);
            // Each module gets its own reader object, which carries the module it talks to.
            SynchronizeObj.SynchronizeReader relayScanner = new SynchronizeObj().new SynchronizeReader();
            relayScanner.setMODULE(relay);

            if (relay.testRelay(relayScanner, true)) {

                // Select working channel
                // Select pwr supply.
                System.out.printf("Enter active relay channel: ");
                int relayChannel = keyboard.nextInt();

                System.out.printf("Enter power supply ID: ");
                PotentiostatModule.PowerSupply powerSupply
                        = (PotentiostatModule.PowerSupply) modules.get(keyboard.nextInt() - 1);

                System.out.printf("Enter active power supply channel: ");
                powerSupply.setACTIVE_CHANNEL(keyboard.nextInt());

                System.out.printf("Enter voltmeter ID: ");
                PotentiostatModule.Voltmeter voltmeter
                        = (PotentiostatModule.Voltmeter) modules.get(keyboard.nextInt() - 1);

                System.out.printf("Enter cell voltage channel: ");
                int cellVoltageChannel = keyboard.nextInt();

                System.out.printf("Enter positive voltage, e.g. '0.5': ");
                float positiveVoltage = keyboard.nextFloat();

                System.out.printf("Enter negative voltage, e.g. '-0.5': ");
                float negativeVoltage = keyboard.nextFloat();

                SynchronizeObj.SynchronizeReader powerSupplyScanner = new SynchronizeObj().new SynchronizeReader();
                powerSupplyScanner.setMODULE(powerSupply);

                SynchronizeObj.SynchronizeReader voltmeterScanner = new SynchronizeObj().new SynchronizeReader();
                voltmeterScanner.setMODULE(voltmeter);

                // The cast turns the number into the char with that code, so channel 1 is passed
                // as the char with code 1, not the digit '1'.
                if (relay.channelOnOff(relayScanner, (char) relayChannel, true)) {

                    powerSupply.setVoltage(powerSupplyScanner, powerSupply.getACTIVE_CHANNEL(), positiveVoltage, true);

                    PotentiostatModule.Voltmeter.Reading[] reading = voltmeter.scan(voltmeterScanner);

                    System.out.printf(
                            "Voltmeter channel %d reading %f V.%n",
                            cellVoltageChannel, reading[cellVoltageChannel - 1].getVOLTAGE());

                    // The check is strict, so a reading of exactly 0 V counts as a failed switch
                    // and exits with status 1; channel 1 is read from reading[0].
                    if (reading[cellVoltageChannel - 1].getVOLTAGE() > 0) {
                        System.out.printf(
                                "Relay channel %d switched correctly positive.%n",
                                relayChannel);
                    } else {
                        System.out.printf(
                                "Relay channel %d did not switch positive.%n"
                                + "Please correct wiring. Aborting.%n",
                                relayChannel);
                        System.exit(1);
                    }
                } else {
                    System.out.println("The relay is not working. Aborting.");
                    System.exit(1);
                }

                // With the channel off, the magnitude of the negative voltage is applied, so -0.5
                // becomes 0.5, and the test passes only on a negative reading; the off state must
                // therefore reverse the polarity at the voltmeter.
                if (relay.channelOnOff(relayScanner, (char) relayChannel, false)) {

                    powerSupply.setVoltage(powerSupplyScanner, powerSupply.getACTIVE_CHANNEL(), Math.abs(negativeVoltage), true);
                    PotentiostatModule.Voltmeter.Reading[] reading = voltmeter.scan(voltmeterScanner);

                    System.out.printf(
                            "Voltmeter channel %d reading %f V.%n",
                            cellVoltageChannel, reading[cellVoltageChannel - 1].getVOLTAGE());

                    if (reading[cellVoltageChannel - 1].getVOLTAGE() < 0) {
                        System.out.printf(
                                "Relay channel %d switched correctly negative.%n",
                                relayChannel);
                    } else {
                        System.out.printf(
                                "Relay channel %d did not switch negative.%n"
                                + "Please correct wiring. Aborting.%n",
                                relayChannel);
                        System.exit(1);
                    }
                } else {
                    System.out.println("The relay is not working. Aborting.");
                    System.exit(1);
                }
            } else {
                System.out.println("The relay is not working. Aborting.");
                System.exit(1);
            }

            // Declining ends the program with status 0.
            booleanReply = askBoolean("Did all hardware components respond as expected? [Y/n] ", 'y', 'n');

            if (!booleanReply) {
                System.out.println("Some components are not functioning correctly. Exiting.");
                System.exit(0);
            }
        }

        // Returns the same list whether or not the relay test ran.
        return modules;
    }

    public static ArrayList<Cell> configureCells(ArrayList<PotentiostatModule> modules, boolean quiet) {
        Scanner keyboard = new Scanner(System.in);

        boolean booleanReply = askBoolean("Read cell setup from file? [Y/n] ", 'y', 'n');

        if (booleanReply) {

            System.out.printf("Enter cells file: ");
            // nextLine reads the whole line, so unlike the module file name this one may contain
            // spaces.
            File cellsFile = new File(keyboard.nextLine());
            System.out.printf("Reading cells file %s.%n", cellsFile.getName());
            ArrayList<Cell> cells = FileHandler.readCellsFile(cellsFile, modules, quiet);
            System.out.printf("%d experiments selected:%n", cells.size());
            Cells.dumpCellList(cells);

            return cells;
        } else {
            System.out.printf("Manual configuration not implemented yet.%n");
            // Declining ends the program with status 1.
            System.exit(1);
        }

        // Only satisfies the compiler, since System.exit does not return.
        return null;
    }
}
