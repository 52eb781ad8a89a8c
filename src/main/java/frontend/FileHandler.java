package frontend;

import backend.Cells;
import backend.ModuleDrivers;
import backend.PotentiostatModule;
import backend.SerialInterface;

import director.Controller;
import director.UserValueInterface1;
import director.UserValueInterface2;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatterBuilder;
import java.util.ArrayList;
import java.util.Scanner;
import java.util.stream.Stream;

import jssc.SerialPort;

public class FileHandler {

    /**
     * Returns a File whose name does not exist yet, built from the original name with a counter
     * and the given ending. If the original name is free, it comes back unchanged. Only the name
     * is kept, so the result is relative to the working directory. The name must have a '.', or
     * substring throws. Example: "cell1.msg" becomes "cell11.msg".
     */
    private static File fileExists(File file, String ending) {
        String filename = file.getName();
        String newFilename = filename;
        int copyIndex = 0;

        while (file.exists()) {
            copyIndex++;
            String trimmedFilename = filename.substring(0, filename.lastIndexOf('.'));
            newFilename = trimmedFilename + copyIndex + ending;
            file = new File(newFilename);
        }

        return new File(newFilename);
    }

    private static String readFile(String path, Charset encoding)
            throws IOException {
        byte[] encoded = Files.readAllBytes(Paths.get(path));

        return new String(encoded, encoding);
    }

    /**
     * Gives an upper bound for list sizes and loop counts. The count is one, plus the bytes equal
     * to the first character of the platform line separator, minus one for every line starting
     * with '#'. Example: three separator-ended lines, one of them a comment, count 1 + 3 - 1 = 3.
     */
    private static int countLines(File file, boolean quiet) {
        try (InputStream is = new FileInputStream(file)) {
            int count = 1;
            int previous = 0;
            // The loop starts from 0, which matches neither test, so counting begins with the
            // first byte read. A '#' counts only at the start of a line, where the previous byte is
            // that 0 or a line end.
            for (int aChar = 0; aChar != -1; previous = aChar, aChar = is.read())
                if (aChar == System.lineSeparator().charAt(0))
                    count++;
                else if (aChar == '#' && (previous == 0 || previous == '\n'))
                    count--;
            if (!quiet) System.out.println("Lines: " + count);
            return count;
        } catch (IOException ex) {
            System.out.println("Cannot count lines in file: " + ex.getMessage());
            // The process ends here; the return only satisfies the compiler.
            System.exit(1);
            return 0;
        }
    }

    /**
     * Returns the first non-comment, non-blank line at or after the requested 1-based row, and
     * stores that line's 1-based number in the result. Requests 0 and 1 both return the first
     * line. Example: a request for row 3 skips two lines, reads the third, and returns row number
     * 3. Returns null when the Scanner finds no token in the file.
     */
    static FileRow readRow(File file, FileRow requestedRow, boolean quiet) throws FileNotFoundException {

        // The file is the config file.
        // The row number of requestedRow contains the requested line number. The returned row number contains the
        // line number that answers the request.

        String fileName = file.getPath();
        // This string is "speculative" in the case of a request for 0 lines.
        // The calling function is expected to increment the row number value that getRowNumber returns.
        long lineNumber = requestedRow.getRowNumber();
        // Turns the 1-based request into the count of lines to skip. 0 is left alone so it also
        // maps to the first line.
        if (lineNumber != 0) lineNumber--;
        String outputText = requestedRow.getRowString(); // Make sure string is instantiated.

        // Create return values
        FileRow fileRow = new FileRow(outputText, lineNumber);

        // Read file
        Scanner fileIn = null;
        // System.exit ends the process on a missing file, so fileIn is set whenever the code below
        // runs.
        try {
            fileIn = new Scanner(new FileInputStream(fileName));
        } catch (FileNotFoundException ex) {
            System.out.println("File not found: " + ex.getMessage());
            System.exit(1);
        }

        if (fileIn.hasNext()) {
            try {
                // A stream can be consumed only once, so each further line reopens the file with
                // Files.lines and skips from the start.
                Stream<String> lines = Files.lines(Paths.get(fileName));
                // The post-increment leaves lineNumber one past the index read, which is the
                // 1-based number of that line. findFirst().get() throws NoSuchElementException
                // when the skip runs past the end of the file.
                outputText = lines.skip(lineNumber++).findFirst().get();  // Find the next line.
                // Check for a comment symbol or a blank line. There are no inline comments in the configuration files.
                while (outputText.isEmpty() || outputText.charAt(0) == '#') {   // This assumed that if there is a comment symbol at all, it is
                                                        // the first character in the line.
                    lines.close();
                    lines = Files.lines(Paths.get(fileName));
                    // A comment is recognised only when '#' is the first character. Blank lines
                    // are skipped like comment lines.
                    outputText = lines.skip(lineNumber++).findFirst().get(); // Find the line after the comment.
                    // Check for blank lines between comment lines.
                    while (outputText.isEmpty()) {
                        lines.close();
                        lines = Files.lines(Paths.get(fileName));
                        outputText = lines.skip(lineNumber++).findFirst().get();
                    }
                }
                lines.close();
            } catch (IOException ex) {
                System.out.println("Cannot read file: " + ex.getMessage());
                System.exit(1);
            }

            if (!quiet) System.out.printf("Line %d is '%s'.%n", lineNumber, outputText);

            // Set return values into the object.
            fileRow.setRowString(outputText);
            fileRow.setRowNumber(lineNumber);
            fileIn.close();
            return fileRow;
        } else {
            fileIn.close();
            return null;
        }
    }

    /**
     * Reads the config line at lineObj's row and splits it on '|' into at most fields strings. It
     * then advances lineObj past that line, so the next call reads the following one. Text after
     * the last '|' is never stored, so every field must be followed by a '|'. Example: "1|abc|2|"
     * with fields 3 gives ["1", "abc", "2"]. Slots with no field on the line stay null.
     */
    private static String[] configFileLineToArray(File file, FileRow lineObj, int fields, boolean quiet) {
        // Read line from file.
        String lineString = "\n";
        String [] lineArray = new String [fields];
        int lineNumber = (int) lineObj.getRowNumber();

        FileRow configLine;
        configLine = new FileRow(lineString, lineNumber);
        configLine.setRowNumber(lineNumber);
        configLine.setRowString(lineString);
        try {
            configLine = readRow(file, configLine, quiet);
        } catch (FileNotFoundException ex) {
            System.out.println("Exception: " + ex.getMessage());
            System.exit(1);
        }
        lineString = configLine.getRowString();

        // Parse fields
        int delimiterPos = lineString.indexOf("|", 0);
        // The line needs at least one '|', or indexOf returns -1 and substring throws. With more
        // than one field asked for, a second '|' is needed as well, for the same reason on the
        // first pass of the loop.
        String firstString = lineString.substring(0, delimiterPos);
        int fieldCounter = 0;
        lineArray[fieldCounter] = firstString;

        delimiterPos++;
        int nextDelimiterPos = lineString.indexOf("|", delimiterPos);

        boolean endOfLine = false;
        for (fieldCounter++; fieldCounter < fields && !endOfLine; fieldCounter++) {
            String nextField = lineString.substring(delimiterPos, nextDelimiterPos);
            lineArray[fieldCounter] = nextField;
            delimiterPos = nextDelimiterPos;
            delimiterPos++;
            nextDelimiterPos = lineString.indexOf("|", delimiterPos);
            // The loop stops at the last '|' or after fields entries, whichever comes first. Extra
            // fields on a line are ignored.
            if (nextDelimiterPos == -1) endOfLine = true;
        }

        // readRow returns the 1-based number of the line it read. One more makes the next call
        // start on the following line, past any comment lines just skipped.
        lineNumber = (int) configLine.getRowNumber();
        lineNumber++;
        lineObj.setRowNumber(lineNumber);
        return lineArray;
    }

    /**
     * Fields per line are 0 module ID, 1 driver string, 2 bus, 3 baud rate, 4 type letter (P, V, A
     * or R in either case), 5 serial port name and 6 channel count. instrumentDescriptors must
     * therefore be at least 7. Cells later fetch modules with get(ID - 1), so each ID must match
     * the module's 1-based position in this list. A line with another type letter is skipped.
     */
    static ArrayList<PotentiostatModule> readModuleFile(File file, int instrumentDescriptors, boolean quiet) {
        int maxInstruments = countLines(file, quiet);
        if (!quiet) System.out.println("Max modules: " + maxInstruments);
        ArrayList<PotentiostatModule> instruments = new ArrayList<>(maxInstruments);
        int lineNumber = 0;
        FileRow instrumentLineObj = new FileRow(System.lineSeparator(), lineNumber);
        String[] instrumentLine;
        boolean endOfList = false;

        for (int arrayListCounter = 0; arrayListCounter < maxInstruments && !endOfList; arrayListCounter++) {
            // Create an empty serial thread object per module.
            SerialInterface.SerialCommunicator.SerialThread serialThread = new SerialInterface.SerialCommunicator.SerialThread();

            // Read data from modules file.
            instrumentLine = configFileLineToArray(file, instrumentLineObj, instrumentDescriptors, quiet);

            // Create module objects by device type.
            switch (instrumentLine[4]) {
                case "P":
                case "p":
                    PotentiostatModule.PowerSupply powerSupply = new PotentiostatModule.PowerSupply();
                    powerSupply.setMODULE_COMMUNICATOR(serialThread);
                    powerSupply.setPOWER_SUPPLY(true);
                    powerSupply.setMODULE_ID(Integer.parseInt(instrumentLine[0]));
                    powerSupply.setDRIVER_STRING(instrumentLine[1]);
                    powerSupply.setMODULE_BUS(instrumentLine[2].charAt(0));
                    powerSupply.getMODULE_COMMUNICATOR().setBAUD_RATE(Integer.parseInt(instrumentLine[3]));
                    powerSupply.setMODULE_TYPE(instrumentLine[4].charAt(0));
                    powerSupply.getMODULE_COMMUNICATOR().setSERIAL_PORT(new SerialPort(instrumentLine[5]));
                    powerSupply.setCHANNEL_COUNT(Integer.parseInt(instrumentLine[6]));
                    // Create an appropriate GwInstek2303S for the power supply.
                    String matchString;
                    Scanner powerSupplyScanner = new Scanner(powerSupply.getDRIVER_STRING());
                    // Scanner.next() takes the first whitespace-separated token, which must be
                    // exactly this driver name.
                    matchString = powerSupplyScanner.next();
                    powerSupplyScanner.close();
                    if (matchString.equals("GwInstek2303S")) {
                        ModuleDrivers.GwInstek2303S gwInstek2303S = new ModuleDrivers.GwInstek2303S();
                        powerSupply.setDRIVER(gwInstek2303S);
                    } else {
                        System.out.println("Only GwInstek power supplies are supported. Aborting.");
                        System.exit(1);
                    }

                    // Insert power supply into array of modules.
                    instruments.add(powerSupply);
                    break;

                case "V":
                case "v":
                    PotentiostatModule.Voltmeter voltmeter = new PotentiostatModule.Voltmeter();
                    voltmeter.setMODULE_COMMUNICATOR(serialThread);
                    voltmeter.setVOLTMETER(true);
                    voltmeter.setMODULE_ID(Integer.parseInt(instrumentLine[0]));
                    voltmeter.setDRIVER_STRING(instrumentLine[1]);
                    // Check for Keithley driver. Make sure there is a legible driver named, then check for a match to compatible hardware.
                    Scanner voltmeterScanner = new Scanner(voltmeter.getDRIVER_STRING());
                    matchString = voltmeterScanner.next();
                    voltmeterScanner.close();
                    if (matchString.equals("Keithley2700")) {
                        ModuleDrivers.Keithley2700 keithley2700 = new ModuleDrivers.Keithley2700();
                        voltmeter.setDRIVER(keithley2700);
                    } else {
                        System.out.println("Only Keithley voltmeters are supported. Aborting.");
                        System.exit(1);
                    }
                    voltmeter.setMODULE_BUS(instrumentLine[2].charAt(0));
                    voltmeter.getMODULE_COMMUNICATOR().setBAUD_RATE(Integer.parseInt(instrumentLine[3]));
                    voltmeter.setMODULE_TYPE(instrumentLine[4].charAt(0));
                    voltmeter.getMODULE_COMMUNICATOR().setSERIAL_PORT(new SerialPort(instrumentLine[5]));
                    voltmeter.setCHANNEL_COUNT(Integer.parseInt(instrumentLine[6]));

                    // Insert voltmeter into array of modules.
                    instruments.add(voltmeter);
                    break;

                case "A":
                case "a":
                    // Ammeters use the base class, so a cell cannot take one as its power supply,
                    // relay or voltmeter.
                    PotentiostatModule ammeter = new PotentiostatModule();
                    ammeter.setMODULE_COMMUNICATOR(serialThread);
                    ammeter.setAMMETER(true);
                    ammeter.setMODULE_ID(Integer.parseInt(instrumentLine[0]));
                    ammeter.setDRIVER_STRING(instrumentLine[1]);
                    ammeter.setMODULE_BUS(instrumentLine[2].charAt(0));
                    ammeter.getMODULE_COMMUNICATOR().setBAUD_RATE(Integer.parseInt(instrumentLine[3]));
                    ammeter.setMODULE_TYPE(instrumentLine[4].charAt(0));
                    ammeter.getMODULE_COMMUNICATOR().setSERIAL_PORT(new SerialPort(instrumentLine[5]));
                    ammeter.setCHANNEL_COUNT(Integer.parseInt(instrumentLine[6]));

                    // Insert ammeter into array of modules.
                    instruments.add(ammeter);
                    break;

                case "R":
                case "r":
                    PotentiostatModule relay = new PotentiostatModule.Relay();
                    relay.setMODULE_COMMUNICATOR(serialThread);
                    relay.setRELAY(true);
                    relay.setMODULE_ID(Integer.parseInt(instrumentLine[0]));
                    relay.setDRIVER_STRING(instrumentLine[1]);
                    // Check for National Control Devices module driver. Make sure
                    // there is a legible driver named, and then check for a match to
                    // compatible hardware.
                    Scanner relayScanner = new Scanner(relay.getDRIVER_STRING());
                    matchString = relayScanner.next();
                    relayScanner.close();
                    if (matchString.equals("R8xDPDTCNrevA")) {
                        ModuleDrivers.R8xDPDTCNrevA r8xDPDTCNrevA = new ModuleDrivers.R8xDPDTCNrevA();
                        relay.setDRIVER(r8xDPDTCNrevA);
                    } else {
                        System.out.println("Only National Control Devices relays are supported. Aborting.");
                        System.exit(1);
                    }
                    relay.setMODULE_BUS(instrumentLine[2].charAt(0));
                    relay.getMODULE_COMMUNICATOR().setBAUD_RATE(Integer.parseInt(instrumentLine[3]));
                    relay.setMODULE_TYPE(instrumentLine[4].charAt(0));
                    relay.getMODULE_COMMUNICATOR().setSERIAL_PORT(new SerialPort(instrumentLine[5]));
                    relay.setCHANNEL_COUNT(Integer.parseInt(instrumentLine[6]));

                    // Insert relay into array of modules.
                    instruments.add(relay);
                    break;

                default:
                    break;
            }
            // An ID of 0 ends the list, but the check comes after the switch, so that line is
            // still added if its type letter matches.
            if (instrumentLine[0].equals("0")) endOfList = true;
        }
        return instruments;
    }

    /**
     * Each line has up to 23 fields, with the experiment type in field 2. For CA: 0 cell ID, 1
     * user ID, 3 set potential, 4 offset, 5 duration, 8 log interval, 10-19 module IDs, channels,
     * resistor and responsiveness, 20 data file, 21 output target, 22 "Q" for quiet. Fields 6, 7
     * and 9 are not read. CV uses fields 0 and 3-16, and sets neither user ID nor quiet.
     */
    static ArrayList<Cells.Cell> readCellsFile(File file, ArrayList<PotentiostatModule> modules, boolean quiet) {
        int maxExperiments = countLines(file, quiet);
        if (!quiet) System.out.println("Max cells: " + maxExperiments);
        ArrayList<Cells.Cell> cells = new ArrayList<>(maxExperiments);
        int lineNumber = 0;
        FileRow experimentLineObj = new FileRow("\n", lineNumber);
        boolean endOfList = false;

        for (int arrayCounter = 0; arrayCounter < maxExperiments && !endOfList; arrayCounter++) {
            // Read data from experiments file.
            String[] experimentConfigString = configFileLineToArray(file, experimentLineObj, Cells.Cell.FIELDS, quiet);

            // Determine type of experiment.
            if (experimentConfigString[2].equals("CA")) {
                // Chronoamperometric experiment
                Cells.Cell.Chronoamperometry newCaCell = new Cells.Cell.Chronoamperometry();
                newCaCell.setCELL_ID(Integer.valueOf(experimentConfigString[0]));
                newCaCell.setUSER_ID(experimentConfigString[1]);
                newCaCell.setCA(true);
                newCaCell.setCV(false);
                newCaCell.setSET_POTENTIAL(Float.valueOf(experimentConfigString[3]));
                newCaCell.setOFFSET_POTENTIAL(Float.valueOf(experimentConfigString[4]));
                newCaCell.setEXPERIMENT_DURATION(Long.valueOf(experimentConfigString[5]));
                newCaCell.setLOG_INTERVAL(Long.valueOf(experimentConfigString[8]));
                newCaCell.setMODULES(modules);
                newCaCell.setMODULES_FILE(file.getName());
                newCaCell.setPOWER_SUPPLY_ID(Integer.valueOf(experimentConfigString[10]));
                newCaCell.setPOWER_SUPPLY_CHANNEL_ID(Integer.valueOf(experimentConfigString[11]));
                newCaCell.setRELAY_ID(Integer.valueOf(experimentConfigString[12]));
                newCaCell.setRELAY_CHANNEL_ID(Integer.valueOf(experimentConfigString[13]));
                newCaCell.setVOLTMETER_ID(Integer.valueOf(experimentConfigString[14]));
                newCaCell.setREFERENCE_CHANNEL_ID(Integer.valueOf(experimentConfigString[15]));
                newCaCell.setCELL_CHANNEL_ID(Integer.valueOf(experimentConfigString[16]));
                newCaCell.setRESISTOR_CHANNEL_ID(Integer.valueOf(experimentConfigString[17]));
                newCaCell.setMEASUREMENT_RESISTOR(Float.valueOf(experimentConfigString[18]));
                newCaCell.setRESPONSIVENESS(Integer.valueOf(experimentConfigString[19]));
                newCaCell.setDATA_FILE(experimentConfigString[20]);
                newCaCell.setOUTPUT_CAPTURER(new SysOutCapturer(experimentConfigString[21]));
                // An output target of ">NIL" turns debug output off; any other value is a file
                // name for SysOutCapturer.
                if (newCaCell.getOUTPUT_CAPTURER().getOUTPUT_FILE().equals(">NIL")) newCaCell.setDEBUG(false);
                else newCaCell.setDEBUG(true);
                if (experimentConfigString[22].equals("Q")) newCaCell.setQUIET(true);
                else newCaCell.setQUIET(false);

                // Update like-named objects
                newCaCell.setPOWER_SUPPLY((PotentiostatModule.PowerSupply) modules.get(newCaCell.getPOWER_SUPPLY_ID() - 1));
                // Module IDs are 1-based positions in modules. get throws for an ID of 0 or one
                // past the end, and the cast throws ClassCastException when the module at that
                // position is of another kind.
                newCaCell.setRELAY((PotentiostatModule.Relay) modules.get(newCaCell.getRELAY_ID() - 1));
                newCaCell.setVOLTMETER((PotentiostatModule.Voltmeter) modules.get(newCaCell.getVOLTMETER_ID() - 1));

                cells.add(newCaCell);

            } else if (experimentConfigString[2].equals("CV")) {
                Cells.Cell.CyclicVoltametry newCvCell = new Cells.Cell.CyclicVoltametry();
                newCvCell.setCELL_ID(Integer.valueOf(experimentConfigString[0]));
                newCvCell.setCA(false);
                newCvCell.setCV(true);
                newCvCell.setSTART_POTENTIAL(Float.valueOf(experimentConfigString[3]));
                newCvCell.setFINAL_POTENTIAL(Float.valueOf(experimentConfigString[4]));
                newCvCell.setMODULES(modules);
                newCvCell.setMODULES_FILE(file.getName());
                newCvCell.setPOWER_SUPPLY_ID(Integer.valueOf(experimentConfigString[5]));
                newCvCell.setPOWER_SUPPLY_CHANNEL_ID(Integer.valueOf(experimentConfigString[6]));
                newCvCell.setRELAY_ID(Integer.valueOf(experimentConfigString[7]));
                newCvCell.setRELAY_CHANNEL_ID(Integer.valueOf(experimentConfigString[8]));
                newCvCell.setVOLTMETER_ID(Integer.valueOf(experimentConfigString[9]));
                newCvCell.setREFERENCE_CHANNEL_ID(Integer.valueOf(experimentConfigString[10]));
                newCvCell.setCELL_CHANNEL_ID(Integer.valueOf(experimentConfigString[11]));
                newCvCell.setRESISTOR_CHANNEL_ID(Integer.valueOf(experimentConfigString[12]));
                newCvCell.setMEASUREMENT_RESISTOR(Float.valueOf(experimentConfigString[13]));
                newCvCell.setRESPONSIVENESS(Integer.valueOf(experimentConfigString[14]));
                newCvCell.setDATA_FILE(experimentConfigString[15]);
                newCvCell.setOUTPUT_CAPTURER(new SysOutCapturer(experimentConfigString[16]));
                if (newCvCell.getOUTPUT_CAPTURER().getOUTPUT_FILE().equals(">NIL")) newCvCell.setDEBUG(false);
                else newCvCell.setDEBUG(true);

                // Update like-named objects
                newCvCell.setPOWER_SUPPLY((PotentiostatModule.PowerSupply) modules.get(newCvCell.getPOWER_SUPPLY_ID() - 1));
                newCvCell.setRELAY((PotentiostatModule.Relay) modules.get(newCvCell.getRELAY_ID() - 1));
                newCvCell.setVOLTMETER((PotentiostatModule.Voltmeter) modules.get(newCvCell.getVOLTMETER_ID() - 1));

                cells.add(newCvCell);


            } else if (experimentConfigString[0].equals("0")) {
                // The end marker is checked only when field 2 is neither CA nor CV. Field 2 is
                // read first, so the final line needs at least three fields, as in "0|x|x|".
                endOfList = true;
            }

        }
        return cells;
    }

    /**
     * Appends one timestamped line to the capturer's file and returns true. Returns false without
     * writing when the target is ">NIL". The first call picks a free name and marks the file in
     * use, so later calls append to that same file. An IOException is printed and the method still
     * returns true.
     */
    static boolean writeSysOut(String message, SysOutCapturer capturer) {
        // Write to file
        if (!capturer.getOUTPUT_FILE().equals(">NIL")) {
            File file = new File(capturer.getOUTPUT_FILE());
            if (!capturer.isOUTPUTFILE_INUSE()) file = fileExists(file, ".msg");
            capturer.setOUTPUT_FILE(file.getName()); // Keep same file for the rest of the experiment
            capturer.setOUTPUTFILE_INUSE(true);
            // Write data
            int limit = 128; // Arbitrary byte limit to detect a new file.
            try {
                // The append-mode FileWriter creates a missing file, so on the first write the
                // check below sees an empty file and adds the start header once.
                FileWriter fileWriter = new FileWriter(file.getPath(), true);
                // The length test runs first and short-circuits, so the whole file is read only
                // when it is under 128 bytes.
                if (file.length() < limit && readFile(file.getPath(), Charset.defaultCharset()).isEmpty()) {
                    fileWriter.write("Potentiostat started: " +
                            LocalDateTime.now().format(new DateTimeFormatterBuilder()
                                    .appendPattern("MM").appendLiteral("/")
                                    .appendPattern("dd").appendLiteral("/")
                                    .appendPattern("yyyy").appendLiteral(" ")
                                    .appendPattern("hh").appendLiteral(":")
                                    .appendPattern("mm").appendLiteral(":")
                                    .appendPattern("ss").appendLiteral(" ")
                                    .appendPattern("a")
                                    .toFormatter()) +
                            System.lineSeparator());
                }
                // Timestamps use the pattern MM/dd/yyyy hh:mm:ss a, a 12-hour clock with an AM/PM
                // marker, followed by a tab and the trimmed message.
                fileWriter.write(LocalDateTime.now().format(new DateTimeFormatterBuilder()
                                .appendPattern("MM").appendLiteral("/")
                                .appendPattern("dd").appendLiteral("/")
                                .appendPattern("yyyy").appendLiteral(" ")
                                .appendPattern("hh").appendLiteral(":")
                                .appendPattern("mm").appendLiteral(":")
                                .appendPattern("ss").appendLiteral(" ")
                                .appendPattern("a").toFormatter()) +
                        ": \t" + message.trim() + System.lineSeparator());
                fileWriter.close();
            } catch (IOException ex) {
                System.out.println("Exception: " + ex.getMessage());
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Appends one line per scan holding channel, time and voltage for each recent reading, all
     * tab-separated with a trailing tab. A fresh file name is chosen only when the log file is
     * already in use and the voltmeter is not busy. Returns the path written, or null after
     * printing an IOException.
     */
    public static String writeVoltmeterScan(PotentiostatModule.Voltmeter voltmeter) {
        String filename = voltmeter.getLOGFILE();
        File file = new File(filename);
        File newFile = file;
        if (voltmeter.isLOGFILE_INUSE() && !voltmeter.isBUSY()) newFile = fileExists(file, ".tsv");
        if (voltmeter.getLOGFILE().equals(filename)) {
           voltmeter.setLOGFILE(newFile.getPath());
           voltmeter.setLOGFILE_INUSE(true);
        }
        PotentiostatModule.Voltmeter.Reading[] readings = voltmeter.getRECENT_READINGS();
        try {
            FileWriter fileWriter = new FileWriter(newFile.getPath(), true);
            for (PotentiostatModule.Voltmeter.Reading reading: readings) {
                fileWriter.write(String.valueOf(reading.getCHANNEL()) + "\t" + reading.getTIME() + "\t" + reading.getVOLTAGE() + "\t");
            }
            fileWriter.write(System.lineSeparator());
            fileWriter.close();
        } catch (IOException ex) {
            System.out.println("Exception: " + ex.getMessage());
            return null;
        }
        return newFile.getPath();
    }

    /**
     * Appends one row to the controller's log file and returns the path written, or null after
     * printing an IOException. A fresh name is chosen only when the cell's data file has that same
     * name and is not yet in use. The chosen name, without its directory, is then kept on the
     * cell.
     */
    public String writeData(Cells.Cell cell, Controller controller, boolean avg) {
        String fileName = controller.getLOGFILE();
        SysOutCapturer capturer = cell.getOUTPUT_CAPTURER();

        // Create a file, then check if it exists
        File file = new File(fileName);
        File newFile = file;
        if (cell.getDATA_FILE().equals(fileName) && !cell.isDATAFILE_INUSE()) newFile = fileExists(file, ".tsv");
        if (cell.getDATA_FILE().equals(fileName)) {
            cell.setDATA_FILE(newFile.getName()); // Keep same file for the rest of the experiment
            cell.setDATAFILE_INUSE(true);
        }

        UserValueInterface1 userValueInterface1 = controller.getUSER_VALUE1();
        UserValueInterface2 userValueInterface2 = controller.getUSER_VALUE2();

        // Write data
        int limit = 63; // Arbitrary byte limit to detect a file is new or nearly so.
        try {
            // Check if file is non-empty
            FileWriter fileWriter = new FileWriter(newFile.getPath(), true);
            // As in writeSysOut, the writer has already created the file. Only a file under 63
            // bytes is read to decide whether to write the start time and the column header.
            if (newFile.length() < limit && readFile(newFile.getPath(), Charset.defaultCharset()).isEmpty()) {
               capturer.printLnAndLog("Data file " + file.getName() + " is empty.");
               fileWriter.write("Cell started: " +
                       LocalDateTime.now().format(new DateTimeFormatterBuilder()
                               .appendPattern("MM").appendLiteral("/")
                               .appendPattern("dd").appendLiteral("/")
                               .appendPattern("yyyy").appendLiteral(" ")
                               .appendPattern("hh").appendLiteral(":")
                               .appendPattern("mm").appendLiteral(":")
                               .appendPattern("ss").appendLiteral(" ")
                               .appendPattern("a")
                               .toFormatter()) +
                       System.lineSeparator() +
                       "Time in sec" + "\t" +
                       "Ref in V" + "\t" +
                       "Cell in V" + "\t" +
                       "Res in V" + "\t" +
                       "User value 1" + "\t" +
                       "User value 2" + "\t" +
                       System.lineSeparator());
            } else {
               capturer.log("Data file " + file.getName() + " is not empty.");
            }


            if (avg) {
                // Elapsed time is whole seconds, truncated from the difference taken as
                // milliseconds: 12345 gives 12. The five value columns are moving averages of
                // their arrays, in the header's order.
                fileWriter.write((controller.getNOW() - controller.getFIRST_TIME()) / 1000L + "\t" +
                        controller.movingAvg(controller.getLAST_REFERENCES()) + "\t" +
                        controller.movingAvg(controller.getLAST_CELL_POTENTIALS()) + "\t" +
                        controller.movingAvg(controller.getLAST_RESISTOR_POTENTIALS()) + "\t" +
                        controller.movingAvg(userValueInterface1.getUserValue1()) + "\t" +
                        controller.movingAvg(userValueInterface2.getUserValue2())
                        + "\t" + System.lineSeparator());
            } else {
                // Only element 0 of each array is written, so every array must hold at least one
                // value.
                fileWriter.write((controller.getNOW() - controller.getFIRST_TIME()) / 1000L + "\t" +
                        controller.getLAST_REFERENCES()[0] + "\t" +
                        controller.getLAST_CELL_POTENTIALS()[0] + "\t" +
                        controller.getLAST_RESISTOR_POTENTIALS()[0] + "\t" +
                        userValueInterface1.getUserValue1()[0] + "\t" +
                        userValueInterface2.getUserValue2()[0] + "\t" +
                        System.lineSeparator());
            }
            fileWriter.close();
        } catch (IOException ex) {
            System.out.println("Exception: " + ex.getMessage());
            return null;
        }
        return newFile.getPath();
    }

    /**
     * A mutable pair of line text and line number passed in and out of readRow. Going in, the
     * number is the requested row; coming out, it is the 1-based number of the line found.
     */
    static class FileRow {
        private String ROW_STRING;
        private long ROW_NUMBER;

        FileRow(String initialRowString, long initialLineNumber) {
            ROW_STRING = initialRowString;
            ROW_NUMBER = initialLineNumber;
        }

        void setRowString(String newRowString) {
            ROW_STRING = newRowString;
        }

        void setRowNumber(long newLineNumber) {
            ROW_NUMBER = newLineNumber;
        }

        String getRowString() {
            return ROW_STRING;
        }

        long getRowNumber() {
            return ROW_NUMBER;
        }
    }
}
