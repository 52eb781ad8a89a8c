package frontend;

/**
 * Prints a cell's messages to the console and logs them to the cell's message file (.msg). The
 * file is chosen by FileHandler.writeSysOut on the first logged message; ">NIL" means no log.
 */
public class SysOutCapturer {
    private String OUTPUT_FILE;
    private boolean OUTPUTFILE_INUSE = false;
    private String LAST_OUTPUT = "";

    public SysOutCapturer(String outputFile) {
        this.OUTPUT_FILE = outputFile;
    }

    public String getOUTPUT_FILE() {
        return OUTPUT_FILE;
    }

    public void setOUTPUT_FILE(String OUTPUT_FILE) {
        this.OUTPUT_FILE = OUTPUT_FILE;
    }

    public boolean isOUTPUTFILE_INUSE() {
        return OUTPUTFILE_INUSE;
    }

    public void setOUTPUTFILE_INUSE(boolean OUTPUTFILE_INUSE) {
        this.OUTPUTFILE_INUSE = OUTPUTFILE_INUSE;
    }

    /**
     * The last message printed, e.g. the controller's status line.
     */
    public String getLAST_OUTPUT() {
        return LAST_OUTPUT;
    }

    /**
     * Logs the message and prints it without a line end. Nothing is printed when nothing was
     * logged, so callers print the line themselves on a false result.
     */
    public synchronized boolean printAndLog(String message) {
        boolean logged = log(message);
        if (logged) print(message);
        return logged;
    }

    public synchronized boolean printLnAndLog(String message) {
        boolean logged = log(message);
        if (logged) printLn(message);
        return logged;
    }

    public synchronized void print(String message) {
        LAST_OUTPUT = message;
        System.out.print(message);
    }

    public synchronized void printLn(String message) {
        LAST_OUTPUT = message;
        System.out.println(message);
    }

    /**
     * Logs only; false when the target is ">NIL".
     */
    public synchronized boolean log(String message) {
        return FileHandler.writeSysOut(message, this);
    }
}
