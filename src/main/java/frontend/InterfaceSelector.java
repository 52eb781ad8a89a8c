/*
 * Asks up to four yes/no questions in a fixed order and returns the first one accepted as 0
 * command line, 1 terminal GUI, 2 windows GUI or 3 browser GUI.
 */
package frontend;

public class InterfaceSelector {

    public static byte selectInterface() {

        boolean useCLI = CLI.askBoolean("Use command line? [Y/n]: ", 'y', 'n');
        if (useCLI) {
            return 0; // CLI
        }
        boolean useLanterna = CLI.askBoolean("Use terminal GUI? [Y/n]: ", 'y', 'n');
        if (useLanterna) {
            return 1; // Lanterna
        }
        boolean useX
                = CLI.askBoolean("Use windows GUI? [Y/n]: ", 'y', 'n');
        if (useX) {
            return 2; // X
        }
        boolean useWeb
                = CLI.askBoolean("Use browser GUI? [Y/n]: ", 'y', 'n');
        if (useWeb) {
            return 3; // Web
        }

        // Declining all four falls back to 0.
        return 0;
    }
}
