/*
 * Runs the potentiostat's terminal interface with Lanterna: a start dialog, then a module file and
 * a cells file chosen in file dialogs, each shown in a window that Escape closes, and then a
 * second screen with live output for every cell. Modules are read and checked for hardware replies
 * before the cells file is read against them. On the output screen, a background task refreshes
 * one label per cell until the first cell's vitals list is empty. Each way out goes through
 * abortProgram, which closes the windows, hands the cells to Exit, restores the console stream
 * held in CONSOLE and exits the JVM.
 */
package frontend;

import backend.CareUnit;
import backend.Cells;
import backend.PotentiostatModule;

import com.googlecode.lanterna.TerminalSize;
import com.googlecode.lanterna.TextColor;
import com.googlecode.lanterna.gui2.AsynchronousTextGUIThread;
import com.googlecode.lanterna.gui2.BasicWindow;
import com.googlecode.lanterna.gui2.Button;
import com.googlecode.lanterna.gui2.DefaultWindowManager;
import com.googlecode.lanterna.gui2.Direction;
import com.googlecode.lanterna.gui2.EmptySpace;
import com.googlecode.lanterna.gui2.GridLayout;
import com.googlecode.lanterna.gui2.Label;
import com.googlecode.lanterna.gui2.LinearLayout;
import com.googlecode.lanterna.gui2.MultiWindowTextGUI;
import com.googlecode.lanterna.gui2.Panel;
import com.googlecode.lanterna.gui2.SeparateTextGUIThread;
import com.googlecode.lanterna.gui2.Window;
import com.googlecode.lanterna.gui2.dialogs.FileDialog;
import com.googlecode.lanterna.gui2.dialogs.MessageDialog;
import com.googlecode.lanterna.gui2.dialogs.MessageDialogButton;
import com.googlecode.lanterna.screen.Screen;
import com.googlecode.lanterna.screen.TerminalScreen;
import com.googlecode.lanterna.terminal.DefaultTerminalFactory;
import com.googlecode.lanterna.terminal.Terminal;

import director.CellManager;
import director.Exit;
import director.InterfaceManager;
import director.SynchronizeObj;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.io.output.NullOutputStream;

public class Lanterna {
    /**
     * The console stream, kept before output is discarded so that it can be restored.
     */
    private static final PrintStream CONSOLE = System.out;

    /**
     * Starts a terminal and a GUI with a blue background, then asks whether to configure. On Yes,
     * the nested call evaluates its arguments innermost first, so the module dialog and its window
     * come before the cells dialog, and both come before the run prompt. On Abort, abortProgram
     * ends the process with no cells to close. QUIET is only passed on to the file readers and the
     * hardware check.
     */
    public synchronized void lanterna(boolean QUIET) throws IOException {

        Terminal terminal = new DefaultTerminalFactory().createTerminal();
        Screen screen = new TerminalScreen(terminal);
        screen.startScreen();

        MultiWindowTextGUI gui = new MultiWindowTextGUI(screen,
                new DefaultWindowManager(), new EmptySpace(TextColor.ANSI.BLUE));

        // showMessageDialog blocks until a button is chosen, so nothing below runs while the
        // dialog is open.
        MessageDialogButton button = MessageDialog.showMessageDialog(gui,
                        "Frontcell\u00a9 potentiostat",
                                    "Frontcell\u00a9 potentiostat " + new InterfaceManager.VersionControl().getPotentiostatVersion() + ". Configure?",
                                     MessageDialogButton.Yes, MessageDialogButton.Abort);

        if (button == MessageDialogButton.Yes) {

            try {
                runCells(terminal, gui, configureCells(gui, configureModules(gui, QUIET), QUIET));
            } catch (IOException ex) {
                System.out.println("Could not create output screen: " + ex.getMessage());
            }

        } else {
            if (button == MessageDialogButton.Abort) {
                PotentiostatButtons.abortProgram(terminal, gui, new ArrayList<>());
            }
        }
    }

    /**
     * Asks whether to run the configured cells. On Yes, it starts them, builds the output view on
     * a second screen and then blocks the calling thread until the first cell reports itself dead.
     * Shutdown is left to the refresh task, which calls abortProgram and so exits the JVM. On any
     * other answer, nothing has been started and the program ends at once.
     */
    private static void runCells(Terminal terminal, MultiWindowTextGUI gui, ArrayList<Cells.Cell> cells) throws IOException {
        MessageDialogButton button = MessageDialog.showMessageDialog(gui,
                "Run potentiostat",
                "The potentiostat is now configured. Do you want to run it?",
                MessageDialogButton.Yes, MessageDialogButton.Abort);

        if (button == MessageDialogButton.Yes) {
            // The first screen is cleared and stopped before a second terminal and screen are
            // created for the output view.
            // The dialog has closed itself, so a window is left only when one is still open.
            if (gui.getActiveWindow() != null) gui.getActiveWindow().close();
            gui.getBackgroundPane().setComponent(new EmptySpace(TextColor.ANSI.BLACK));
            gui.updateScreen();
            gui.getScreen().stopScreen();
            Terminal outputTerminal = new DefaultTerminalFactory().createTerminal();
            Screen screen = new TerminalScreen(outputTerminal);
            screen.startScreen();

            // Starts the cells and returns the synchronized wrappers that every later loop waits
            // on and reads.
            ArrayList<SynchronizeObj.SynchronizedCell> syncCells = CellManager.runCells(cells, false);

            // Discard console output while the output GUI is running.
            System.setOut(new PrintStream(new NullOutputStream()));

            // With the SeparateTextGUIThread factory, drawing and input run on the GUI's own
            // thread once it is started. This lets this thread keep waiting on cells while buttons
            // stay usable.
            MultiWindowTextGUI outputGui = new MultiWindowTextGUI(
                    new SeparateTextGUIThread.Factory(), screen);

            outputGui.setBlockingIO(false);
            // The GUI thread stops once no windows remain, which is what abortProgram brings about
            // by closing every window.
            outputGui.setEOFWhenNoWindows(true);

            BasicWindow outputWindow = new BasicWindow();
            outputWindow.setTitle("Frontcell\u00a9 Potentiostat v1 " + new InterfaceManager.VersionControl().getPotentiostatVersion());
            outputGui.addWindow(outputWindow);

            ((AsynchronousTextGUIThread) outputGui.getGUIThread()).start();
            ArrayList<Label> outputLabels = new ArrayList<>();

            Panel firstPanel = new Panel();
            firstPanel.setLayoutManager(new LinearLayout(Direction.VERTICAL));
            // The column panel is 6 columns and 5 rows smaller than the terminal, for example 74
            // by 19 on an 80 by 24 terminal, leaving room for the window frame.
            firstPanel.setPreferredSize(new TerminalSize(outputTerminal.getTerminalSize().getColumns() - 6,
                    outputTerminal.getTerminalSize().getRows() - 5));
            outputWindow.setComponent(firstPanel);
            outputGui.updateScreen();

            // Milliseconds between progress dots while a cell has not yet produced data.
            long waitForProgressTime = 200;

            // Cells are set up one after another, and each loop pass blocks until its cell moves
            // past its first time. A second cell's panel therefore appears only after the first
            // cell has shown progress.
            for (SynchronizeObj.SynchronizedCell syncCell : syncCells) {
                Panel outputPanel = new Panel();
                outputPanel.setLayoutManager(new LinearLayout(Direction.VERTICAL));
                Panel buttonPanel = new Panel();
                buttonPanel.setLayoutManager(new LinearLayout(Direction.HORIZONTAL));

                String labelText = "Waiting for new data .";
                Label outputLabel = new Label(labelText);
                outputLabels.add(outputLabel);

                outputPanel.addComponent(new EmptySpace());
                outputPanel.addComponent(outputLabel);
                outputPanel.addComponent(new EmptySpace());

                firstPanel.addComponent(outputPanel);
                outputGui.updateScreen();

                // The same capturer receives the button presses logged below, so they appear with
                // the cell's own output.
                SysOutCapturer capturer = syncCell.getCELL().getOUTPUT_CAPTURER();

                // A new PotentiostatButtons is made for each cell; its Stop, Configure and Plot
                // buttons go into buttonPanel, which is then added under this cell's output panel.
                PotentiostatButtons potentiostatButtons = new PotentiostatButtons(firstPanel);
                potentiostatButtons.populateStopPanel(outputGui, outputWindow, buttonPanel, capturer, syncCell);
                potentiostatButtons.getMOTHER_PANEL().addComponent(potentiostatButtons.getCELL_PANEL_STOP());

                updateScreen(outputGui);

                // Adds one dot per wait, so after one second at 200 ms the label reads "Waiting
                // for new data ......" with five extra dots.
                while(syncCell.getCELL().getCONTROLLER().getNOW() == syncCell.getCELL().getCONTROLLER().getFIRST_TIME()) {
                    syncCell.doWait(waitForProgressTime);
                    labelText = labelText + ".";
                    outputLabel.setText(labelText);
                    outputGui.updateScreen();
                }

                assert syncCell.getCELL().getOUTPUT_CAPTURER() != null;
                // The label becomes "[id] " plus the cell's trimmed last output line, for example
                // "[2] 0.51 V".
                outputLabel.setText("[" + syncCell.getCELL().getCELL_ID() + "] " +
                        syncCell.getCELL().getOUTPUT_CAPTURER().getLAST_OUTPUT().trim());
                outputGui.updateScreen();

            }

            // Keeps the smallest sample interval among the cells, for example 500 when the cells
            // use 1000 and 500. The refresh below starts only after the fastest cell could have
            // taken a sample.
            long shortestSampleInterval = Long.MAX_VALUE;
            for (SynchronizeObj.SynchronizedCell syncCell : syncCells) {
                if (syncCell.getCELL().getSAMPLE_INTERVAL() < shortestSampleInterval) {
                    shortestSampleInterval = syncCell.getCELL().getSAMPLE_INTERVAL();
                }
            }

            // A fresh SynchronizeObj is used here only as a timed wait, since no other thread
            // shares it.
            SynchronizeObj synchronizeMe = new SynchronizeObj();
            synchronizeMe.doWait(shortestSampleInterval);

            // Only the first cell's vitals list is captured, so only that list decides how long
            // the refresh loop below runs.
            ArrayList<CareUnit.CellVitals> cellVitalsList = syncCells.get(0).getCELL().getCELL_VITALS_LIST();

            // Label i is only ever written by the cell whose CELL_ID is i+1, so the IDs are
            // expected to run 1..n in label order; a cell with any other ID never updates a label.
            // The loop runs while the first cell's vitals list is non-empty, and then the program
            // is ended. It walks a copy of syncCells, since a cell's monitor drops a dead cell.
            Runnable refreshCellOutput = () -> {
                while(cellVitalsList.size() > 0) {
                    for (int i = 0; i < outputLabels.size(); i++) {
                        for (SynchronizeObj.SynchronizedCell syncCell : new ArrayList<>(syncCells)) {
                            if (syncCell.getCELL().getCELL_ID() == (i+1)) {
                                Cells.Cell cell = syncCell.getCELL();
                                if (!syncCell.getCELL().getCELL_VITALS().isDEAD_CELL()) {
                                    cell.getOUTPUT_CAPTURER().printLnAndLog("Lanterna is waiting for new data.");
                                    // Waits one tenth of the cell's sample interval before reading
                                    // its output, for example 100 ms for a 1000 ms interval. One
                                    // pass over all labels therefore takes about the sum of these
                                    // waits.
                                    syncCell.doWait(cell.getSAMPLE_INTERVAL() / 10);
                                    outputLabels.get(i).setText(cell.getOUTPUT_CAPTURER().getLAST_OUTPUT().trim());
                                    updateScreen(outputGui);
                                } else {
                                    cell.getOUTPUT_CAPTURER().printLnAndLog("Cell " +
                                            cell.getCELL_ID() + " is dead.");
                                    // Waits here as well, or the dead cell's log fills at once.
                                    syncCell.doWait(cell.getSAMPLE_INTERVAL() / 10);
                                }
                            }
                        }
                    }
                }
                // After the loop, the screen is drawn once more and abortProgram is given the real
                // cells so that Exit can close them.
                updateScreen(outputGui);
                PotentiostatButtons.abortProgram(outputTerminal, outputGui, cells);

            };

            // One worker thread runs the refresh loop. The executor is not shut down here; the
            // process ends through System.exit inside abortProgram.
            ExecutorService executor = Executors.newFixedThreadPool(1);
            executor.execute(refreshCellOutput);

            // Waits 200 ms per cell on each pass, so with three cells the first cell's state is
            // checked about every 600 ms. Once it is dead this method returns, while the refresh
            // task goes on until the vitals list is empty.
            while (!syncCells.get(0).getCELL().getCELL_VITALS().isDEAD_CELL()) {
                for (SynchronizeObj.SynchronizedCell syncCell : syncCells) {
                    syncCell.doWait(200);
                }
            }
        } else {
            // The cells were never started, so there are none to shut down.
            PotentiostatButtons.abortProgram(terminal, gui, new ArrayList<>());
        }
    }

    /**
     * Reads the cells file chosen in the dialog, matching it against the already read modules. It
     * then lists one label per cell, built by Cells.buildCellString, in a window and blocks until
     * Escape closes it. Failed screen updates are printed and skipped, so the listing carries on.
     */
    private static ArrayList<Cells.Cell> configureCells(MultiWindowTextGUI gui, ArrayList<PotentiostatModule> modules, boolean QUIET) {
        ArrayList<Cells.Cell> cells = FileHandler.readCellsFile(openCellsFile(gui), modules, QUIET);

        Panel cellsPanel = new Panel().setLayoutManager(new GridLayout(1));
        BasicWindow cellsWindow = new BasicWindow();
        cellsWindow.setCloseWindowWithEscape(true);
        cellsWindow.setComponent(cellsPanel);
        gui.addWindow(cellsWindow);

        cellsPanel.addComponent(new Label("Cells configured:"));
        try {
            gui.updateScreen();
        } catch (IOException ex) {
            System.out.println("Could not update screen: " + ex.getMessage());
        }

        for (int i = 0; i < cells.size(); i++) {
            String cellString = Cells.buildCellString(cells, i);
            cellsPanel.addComponent(new Label(cellString));
            try {
                gui.updateScreen();
            } catch (IOException ex) {
                System.out.println("Could not update screen: " + ex.getMessage());
            }
        }

        cellsPanel.addComponent(new Label("ESC to continue."));

        try {
            gui.updateScreen();
        } catch (IOException ex) {
            System.out.println("Could not update screen: " + ex.getMessage());
        }

        // Blocks until Escape closes the window, because setCloseWindowWithEscape was enabled; the
        // cells are returned only then.
        cellsWindow.waitUntilClosed();
        return cells;
    }

    /**
     * Reads the module file chosen in the dialog with PotentiostatModule.FIELDS and asks each
     * module's hardware for a reply. It then shows module names and replies as pairs in a
     * two-column grid and blocks until Escape closes the window.
     */
    private static ArrayList<PotentiostatModule> configureModules(MultiWindowTextGUI gui, boolean QUIET) {
        ArrayList<PotentiostatModule> modules = FileHandler.readModuleFile(openModulesFile(gui), PotentiostatModule.FIELDS, QUIET);

        // The replies are read by module index below, so the array needs at least one entry per
        // module.
        String[] hardwareResponses = PotentiostatModule.checkHardware(modules, QUIET);

        Panel responsePanel = new Panel().setLayoutManager(new GridLayout(2));
        BasicWindow responseWindow = new BasicWindow();
        responseWindow.setCloseWindowWithEscape(true);
        responseWindow.setComponent(responsePanel);
        gui.addWindow(responseWindow);

        responsePanel.addComponent(new Label("Modules responded:"));
        // The empty space fills the header's second column so that every later name label lines up
        // with its reply.
        responsePanel.addComponent(new EmptySpace());

        try {
            gui.updateScreen();
        } catch (IOException ex) {
            System.out.println("Could not update screen: " + ex.getMessage());
        }


        for (int i = 0; i < modules.size(); i++) {
            String moduleLabelString = "";

            // The checks run in order and a later match overwrites an earlier one, so a module
            // flagged as both power supply and relay shows "Relay ". A module with no flag shows
            // only its ID.
            if (modules.get(i).isPOWER_SUPPLY()) {
                moduleLabelString = "Power supply ";
            }
            if (modules.get(i).isVOLTMETER()) {
                moduleLabelString = "Voltmeter ";
            }
            if (modules.get(i).isRELAY()) {
                moduleLabelString = "Relay ";
            }
            responsePanel.addComponent(new Label(moduleLabelString +
                    modules.get(i).getMODULE_ID() +
                    ":"));
            responsePanel.addComponent(new Label(hardwareResponses[i]));
            try {
                gui.updateScreen();
            } catch (IOException ex) {
                System.out.println("Could not update screen: " + ex.getMessage());
            }
        }

        responsePanel.addComponent(new Label("ESC to continue."));

        try {
            gui.updateScreen();
        } catch (IOException ex) {
            System.out.println("Could not update screen: " + ex.getMessage());
        }

        responseWindow.waitUntilClosed();

        return modules;

    }

    /**
     * Opens a 70 by 12 file dialog that starts at ./cells.cel and returns what the dialog returns.
     */
    private static File openCellsFile(MultiWindowTextGUI gui) {
        File cellsFile = new File("./cells.cel");
        FileDialog selectCellsFile = new FileDialog(
                "Potentiostat configuration files.",
               "Select cells.cel",
                "Open",
                new TerminalSize(70, 12),
                false,
                cellsFile);

        cellsFile = selectCellsFile.showDialog(gui);

        try {
            gui.updateScreen();
        } catch (IOException ex) {
            System.out.println("Could not update screen: " + ex.getMessage());
        }
        return cellsFile;
    }

    /**
     * Opens the same kind of dialog, starting at ./modules.cfg, for the module file.
     */
    private static File openModulesFile(MultiWindowTextGUI gui) {
        File modulesFile = new File("./modules.cfg");
        FileDialog selectModulesFile = new FileDialog(
                "Potentiostat configuration files.",
                "Select modules.cfg",
                "Open",
                new TerminalSize(70, 12),
                false,
                modulesFile);

        modulesFile = selectModulesFile.showDialog(gui);

        try {
            gui.updateScreen();
        } catch (IOException ex) {
            System.out.println("Could not update screen: " + ex.getMessage());
        }
        return modulesFile;
    }

    /**
     * Redraws only when the GUI has pending changes. On an IOException, the console stream is
     * restored first so that the message can be printed while output is being discarded, and false
     * is returned; otherwise it returns true.
     */
    private static boolean updateScreen(MultiWindowTextGUI gui) {
        if (gui.isPendingUpdate()) {
            try {
                gui.updateScreen();
            } catch (IOException ex) {
                System.setOut(CONSOLE);
                System.out.println("Could not update screen: " + ex.getMessage());
                return false;
            }
        }
        return true;
    }

    /**
     * Holds one cell's button set and swaps it in place. Stop pauses the cell, clears the panel
     * and fills it with the Continue set, and Continue restarts the cell and swaps back. Because
     * the same Panel object is refilled each time, the stop and continue panel fields end up
     * referring to one panel.
     */
    private static class PotentiostatButtons {

        /**
         * The shared column panel of the output window; runCells adds this cell's button panel to
         * it.
         */
        private Panel MOTHER_PANEL;
        private ArrayList<Button> CELL_BUTTONS_CONTINUE;
        private ArrayList<Button> CELL_BUTTONS_STOP;
        private Panel CELL_PANEL_CONTINUE;
        private Panel CELL_PANEL_STOP;

        Panel getMOTHER_PANEL() {
            return MOTHER_PANEL;
        }

        public ArrayList<Button> getCELL_BUTTONS_CONTINUE() {
            return CELL_BUTTONS_CONTINUE;
        }

        void setCELL_BUTTONS_CONTINUE(ArrayList<Button> CELL_BUTTONS_CONTINUE) {
            this.CELL_BUTTONS_CONTINUE = CELL_BUTTONS_CONTINUE;
        }

        public ArrayList<Button> getCELL_BUTTONS_STOP() {
            return CELL_BUTTONS_STOP;
        }

        void setCELL_BUTTONS_STOP(ArrayList<Button> CELL_BUTTONS_STOP) {
            this.CELL_BUTTONS_STOP = CELL_BUTTONS_STOP;
        }

        @SuppressWarnings("unused")
        public Panel getCELL_PANEL_CONTINUE() {
            return CELL_PANEL_CONTINUE;
        }

        void setCELL_PANEL_CONTINUE(Panel CELL_PANEL_CONTINUE) {
            this.CELL_PANEL_CONTINUE = CELL_PANEL_CONTINUE;
        }

        Panel getCELL_PANEL_STOP() {
            return CELL_PANEL_STOP;
        }

        void setCELL_PANEL_STOP(Panel CELL_PANEL_STOP) {
            this.CELL_PANEL_STOP = CELL_PANEL_STOP;
        }

       PotentiostatButtons(Panel MOTHER_PANEL) {
            this.MOTHER_PANEL = MOTHER_PANEL;
        }

        /**
         * Fills cellPanel with Continue, Configure and Plot. Configure and Plot only log their
         * press. If the restart fails, the Continue set stays in place so the user can try again.
         */
        Panel populateContinuePanel(MultiWindowTextGUI outputGui, Window outputWindow, Panel cellPanel, SysOutCapturer capturer, SynchronizeObj.SynchronizedCell syncCell) {
            ArrayList<Button> buttonsWithContinue = new ArrayList<>();
            Button continueButton = new Button("Continue",  () -> {
                        capturer.printAndLog("Continue hit.");
                        if (CellManager.restartCell(syncCell.getCELL())) {
                            capturer.printLnAndLog("Cell " + syncCell.getCELL().getCELL_ID() + " started.");
                            cellPanel.removeAllComponents();
                            setCELL_PANEL_STOP(populateStopPanel(outputGui, outputWindow, cellPanel, capturer, syncCell));
                        } else {
                            capturer.printLnAndLog("Could not start cell " + syncCell.getCELL().getCELL_ID() + ".");
                        }
                    }
            ).addTo(cellPanel);
            // Keyboard focus moves to the new primary button, since the button that had focus was
            // removed with the old set.
            outputWindow.setFocusedInteractable(continueButton);
            buttonsWithContinue.add(continueButton);

            Button configButton = new Button("Configure", () -> capturer.printAndLog("Config hit.")).addTo(cellPanel);
            buttonsWithContinue.add(configButton);

            Button plotButton = new Button("Plot",() -> capturer.printAndLog("Plot hit.")).addTo(cellPanel);
            buttonsWithContinue.add(plotButton);

            setCELL_BUTTONS_CONTINUE(buttonsWithContinue);
            setCELL_PANEL_CONTINUE(cellPanel);

            return cellPanel;
        }

        /**
         * Mirrors populateContinuePanel with Stop in place of Continue. If CellManager cannot
         * pause the cell, the Stop set stays in place and the failure is logged.
         */
        Panel populateStopPanel(MultiWindowTextGUI outputGui, Window outputWindow, Panel cellPanel, SysOutCapturer capturer, SynchronizeObj.SynchronizedCell syncCell) {

            ArrayList<Button> buttonsWithStop = new ArrayList<>();
            Button stopButton = new Button("Stop",  () -> {
                capturer.printAndLog("Stop hit.");
                if (CellManager.pauseCell(syncCell.getCELL())) {
                    capturer.printLnAndLog("Cell " + syncCell.getCELL().getCELL_ID() + " stopped.");
                    cellPanel.removeAllComponents();
                    setCELL_PANEL_CONTINUE(populateContinuePanel(outputGui, outputWindow, cellPanel, capturer, syncCell));
                } else {
                    capturer.printLnAndLog("Could not stop cell " + syncCell.getCELL().getCELL_ID() + ".");
                }
            }).addTo(cellPanel);
            outputWindow.setFocusedInteractable(stopButton);
            buttonsWithStop.add(stopButton);

            Button configButton = new Button("Configure", () -> capturer.printAndLog("Config hit.")).addTo(cellPanel);
            buttonsWithStop.add(configButton);

            Button plotButton = new Button("Plot",() -> capturer.printAndLog("Plot hit.")).addTo(cellPanel);
            buttonsWithStop.add(plotButton);

            setCELL_BUTTONS_STOP(buttonsWithStop);
            setCELL_PANEL_STOP(cellPanel);

            return cellPanel;
        }

        /**
         * Ends the program and never returns. It shows a closing notice, then closes windows until
         * none remain; each close removes a window from the list, so the loop ends. It then clears
         * the screen, restores the console stream, lets Exit close the given cells, resets the
         * terminal to white on black with the cursor at the top left, and exits with status 0.
         */
        static void abortProgram(Terminal terminal, MultiWindowTextGUI gui, ArrayList<Cells.Cell> cells) {
            BasicWindow closingWindow = new BasicWindow();
            closingWindow.setComponent(new Panel().addComponent(new Label("Closing potentiostat. Please wait.")));
            gui.addWindow(closingWindow);
            try {
                gui.updateScreen();
            } catch (IOException ex) {
                System.setOut(CONSOLE);
                System.out.println("Could not update screen: " + ex.getMessage());
            }
            while (!gui.getWindows().isEmpty()) {
                gui.getActiveWindow().close();
            }
            gui.getScreen().clear();

            // The console stream is restored before Exit runs so that anything printed while
            // closing reaches the console instead of the discarding stream.
            System.setOut(CONSOLE);
            Exit.closePotentiostat(cells);

            try {
                terminal.resetColorAndSGR();
                terminal.setForegroundColor(TextColor.ANSI.WHITE);
                terminal.setBackgroundColor(TextColor.ANSI.BLACK);
                terminal.setCursorPosition(0,0);
                terminal.clearScreen();
            } catch (IOException ex) {
                System.setOut(CONSOLE);
                System.out.println("Could not reset terminal: " + ex.getMessage());
            }

            // Ends the JVM, including the GUI thread and the refresh worker, so no caller code
            // after abortProgram runs.
            System.exit(0);
        }
    }
}
