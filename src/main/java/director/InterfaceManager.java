/*
 * Starts the program: it prints a greeting with the build version and the current time, asks
 * InterfaceSelector for an interface code and hands control to the matching front end.
 * VersionControl supplies the version text by reading a properties resource from the class path.
 */
package director;

import frontend.CLI;
import frontend.InterfaceSelector;
import frontend.Lanterna;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatterBuilder;
import java.util.Properties;

public class InterfaceManager {
    public static void main(String args[]) throws Exception {
        // The hh pattern is the 12-hour clock, so the trailing a pattern adds the AM/PM marker to
        // tell morning from afternoon.
        System.out.println("Welcome to the Frontcell© potentiostat V " + new VersionControl().getPotentiostatVersion() + ". Today is " + LocalDateTime.now().format(new DateTimeFormatterBuilder()
                .appendPattern("MM").appendLiteral("/")
                .appendPattern("dd").appendLiteral("/")
                .appendPattern("yyyy").appendLiteral(" ")
                .appendPattern("hh").appendLiteral(":")
                .appendPattern("mm").appendLiteral(":")
                .appendPattern("ss").appendLiteral(" ")
                .appendPattern("a")
                .toFormatter()));
        byte interfaceSelected = InterfaceSelector.selectInterface();
        // Call the appropriate interface based on the selection.
        switch(interfaceSelected) {
            // Code 0 is the only one that starts the plain CLI. Codes 1, 2 and 3 all open Lanterna
            // and differ only in the message printed.
            case 0:
                System.out.printf("Using command line interface.%n");
                new CLI().cli(false);
                break;
            case 1:
                System.out.printf("Using Lanterna.%n");
                new Lanterna().lanterna(true);
                break;
            case 2:
                System.out.printf("No window gui implemented yet. Using Lanterna.%n");
                new Lanterna().lanterna(true);
                break;
            case 3:
                System.out.printf("Your operation system does not support this function. Using Lanterna.%n");
                new Lanterna().lanterna(true);
                break;
            // Any other code skips both front ends. It builds the modules and then the cells
            // through CLI's static helpers, and passes them straight to CellManager.
            default:
                System.out.printf("Default mode. Using command line.%n");
                CellManager.runCells(CLI.configureCells(CLI.configureModules(false), false),true);
        }
    }

    //    VERSIONING POTENTIOSTAT
    public static class VersionControl {
        public String getPotentiostatVersion() {
            Properties properties = new Properties();

            try {
                // The resource is looked up through the class loader, so version.txt must be
                // packaged with the classes.
                properties.load(getClass().getClassLoader().getResourceAsStream("version.txt"));

                // getProperty returns null for a missing key, and concatenation then prints it as
                // the text null.
                return properties.getProperty("version") + ", " + properties.getProperty("build.date");
            } catch(IOException ex) {
                System.out.println("IO Exception: " + ex.getMessage());
            }
            // Reached only after an IOException, in which case the greeting shows null in place of
            // a version.
            return null;
        }
    }

}
