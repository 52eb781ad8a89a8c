package director;

import backend.Cells;

import java.util.ArrayList;

public class Exit {
    /**
     * Nothing is removed from a collection here. The method blocks until another party marks the
     * cell dead, raising the interrupt flag again every sample interval, and always returns true.
     */
    public static boolean closeCellAndRemove(Cells.Cell cell) {
        cell.getOUTPUT_CAPTURER().printLnAndLog("Closing cell " + cell.getCELL_ID());
        while(!cell.getCELL_VITALS().isDEAD_CELL()) {
            cell.getCONTROLLER().setINTERRUPT(true);
            cell.getSYNC_CELL().doWait(cell.getSAMPLE_INTERVAL());
        } return true;
    }

    /**
     * The method never removes cells from the list. The outer loop ends only once other threads
     * have emptied it; each pass walks a copy, as they remove cells meanwhile.
     */
    public static boolean closePotentiostat(ArrayList<Cells.Cell> cells) {
        System.out.println("Closing potentiostat ...");
        while(!cells.isEmpty()) { // Terminate each cell one by one.
            // A copy is walked, since cell monitors drop their cells from the list meanwhile.
            ArrayList<Cells.Cell> cellsLeft;
            synchronized (cells) {
                cellsLeft = new ArrayList<>(cells);
            }
            for(Cells.Cell cell: cellsLeft) {
                // Stop CONTROLLER from issuing modules, waiting one sample interval per check.
                cell.getOUTPUT_CAPTURER().printLnAndLog("Closing cell " + cell.getCELL_ID() + " ...");
                while(!cell.getCELL_VITALS().isDEAD_CELL()) {
                    cell.getCONTROLLER().setINTERRUPT(true);
                    cell.getSYNC_CELL().doWait(cell.getSAMPLE_INTERVAL());
                }
                // Interrupt the cell's reading streams.
                while (!cell.getSYNC_READERS().isEmpty()) {
                    // Each pass notifies every reader and then waits one sample interval, until
                    // the readers themselves empty the list. A copy is walked, since a reader's
                    // monitor drops it from the list once notified.
                    ArrayList<SynchronizeObj.SynchronizeReader> readers;
                    synchronized (cell.getSYNC_READERS()) {
                        readers = new ArrayList<>(cell.getSYNC_READERS());
                    }
                    for (SynchronizeObj.SynchronizeReader reader : readers) {
                        if (reader.getREADING_STREAM().isAlive()) {
                            cell.getOUTPUT_CAPTURER().printLnAndLog("Interrupting module " + reader.getMODULE_ID() + " ...");
                            reader.getREADING_STREAM().setINTERRUPT(true);
                            // Shut down the potential difference here.
                            if (reader.getMODULE_ID() == cell.getPOWER_SUPPLY_ID()) {
                                cell.getOUTPUT_CAPTURER().printLnAndLog("Turning off power supply " + cell.getPOWER_SUPPLY_ID() + ".");
                                cell.getPOWER_SUPPLY().setVoltage(reader, cell.getPOWER_SUPPLY_CHANNEL_ID(), 0.0, false);
                            }
                        }
                        reader.doNotify();
                        reader.doWait(cell.getSAMPLE_INTERVAL()); // sample interval
                    }
                }
                System.out.println("All scanners are closed.");
                cell.getCELL_VITALS().setDEAD_CELL(true);
                if(!cells.isEmpty()) {
                    System.out.println("Waiting for cells to close.");
                    // Waits on the cell monitor with no timeout until another thread notifies it.
                    cell.getCELL_VITALS().getCELL_MONITOR().doWait();
                }
                if(cells.isEmpty()) {
                    System.out.println("No more active cells.");
                    return true; }
                } }
        return true;
    }
}
