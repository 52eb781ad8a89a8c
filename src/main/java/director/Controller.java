package director;

import backend.CareUnit;
import backend.Cells;
import backend.PotentiostatModule;
import backend.Reader;

import frontend.FileHandler;
import frontend.SysOutCapturer;

import java.util.ArrayList;

/**
 * An object to track experiment data and perform a simple control scheme for
 * potentiostatic experiments.
 *
 */
public class Controller {

  /* General variables */
  private SynchronizeObj.SynchronizedCell CELL_MONITOR;
  /**
   * Target reference potential used by controlOutput, taken from the cell's SET_POTENTIAL in
   * runCA.
   */
  private float SETPOINT;
  /**
   * Times are in ms. Index 0 of every LAST_* array is the newest entry.
   */
  private long FIRST_TIME = 0, NOW = 0, LAST_TIME = 0, LAST_TIMES[]
    = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
      LAST_OUTLIER_TIMES[]
    = {0, 0, 0};
  private boolean DONE = false;
  /**
   * All LAST_* buffers hold 20 entries. remember and its print formats address indices 0 to 19,
   * and the logging check in run compares against LAST_TIMES.length.
   */
  private float[] LAST_REFERENCES
    = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
  private float[] LAST_CELL_POTENTIALS
    = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
  private float[] LAST_COUNTER_POTENTIALS
    = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
  private float[] LAST_RESISTOR_POTENTIALS
    = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
  private float[] LAST_POWER_SUPPLY_VOLTAGES
    = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
  private float[] LAST_POWER_SUPPLY_CURRENTS
    = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
  private float[] LAST_CONTROL_OUTPUTS
    = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
  /**
   * FIRST_LOOP_CURRENT and LAST_LOOP_CURRENT are written only by capacitorModel.
   */
  private float FIRST_LOOP_CURRENT = 0, LAST_LOOP_CURRENT = 0,
    HIGHEST_CURRENT = 0, MOVING_AVG = 0;
  private boolean NEW_DATA = false;
  /**
   * Default output limits in volts, applied in controlOutput.
   */
  private float CELL_MAX = 2.5f, CELL_MIN = -2.5f;
  private boolean CHECK_SETPOINT = false;
  /**
   * Counts out-of-limit outputs; it is only incremented.
   */
  private int EXCESS_COUNT = 0;
  private String LOGFILE;
  private UserValueInterface1 USER_VALUE1;
  private UserValueInterface2 USER_VALUE2;

  // Variable to manage cycler status and thread operation from the outside of
  // the cycler
  private boolean INTERRUPT = false, PAUSE = false;
  private long SAMPLE_INTERVAL;
  private boolean CLI = true, DEBUG = false;

  /**
   * The constructor.
   */
  Controller() {
  }

  private SynchronizeObj.SynchronizedCell getCELL_MONITOR() {
    return CELL_MONITOR;
  }

  private void setCELL_MONITOR(SynchronizeObj.SynchronizedCell CELL_MONITOR) {
    this.CELL_MONITOR = CELL_MONITOR;
  }

  private float getSETPOINT() {
    return SETPOINT;
  }

  private void setSETPOINT(float SETPOINT) {
    this.SETPOINT = SETPOINT;
  }

  public long getFIRST_TIME() {
    return FIRST_TIME;
  }

  private void setFIRST_TIME(long FIRST_TIME) {
    this.FIRST_TIME = FIRST_TIME;
  }

  public long getNOW() {
    return NOW;
  }

  private void setNOW(long NOW) {
    this.NOW = NOW;
  }

  private long getLAST_TIME() {
    return LAST_TIME;
  }

  void setLAST_TIME(long LAST_TIME) {
    this.LAST_TIME = LAST_TIME;
  }

  private long[] getLAST_OUTLIER_TIMES() {
    return LAST_OUTLIER_TIMES;
  }

  private long[] getLAST_TIMES() {
    return LAST_TIMES;
  }

  private boolean isDONE() {
    return DONE;
  }

  private void setDONE(boolean DONE) {
    this.DONE = DONE;
  }

  public float[] getLAST_REFERENCES() {
    return LAST_REFERENCES;
  }

  /**
   * A replacement array must hold at least 20 entries, because remember writes and prints indices
   * 0 to 19.
   */
  public void setLAST_REFERENCES(float[] LAST_REFERENCES) {
    this.LAST_REFERENCES = LAST_REFERENCES;
  }

  public void setLAST_CELL_POTENTIALS(float[] LAST_CELL_POTENTIALS) {
    this.LAST_CELL_POTENTIALS = LAST_CELL_POTENTIALS;
  }

  public float[] getLAST_CELL_POTENTIALS() {
    return LAST_CELL_POTENTIALS;
  }

  private float[] getLAST_COUNTER_POTENTIALS() {
    return LAST_COUNTER_POTENTIALS;
  }

  public void setLAST_COUNTER_POTENTIALS(float[] LAST_COUNTER_POTENTIALS) {
    this.LAST_COUNTER_POTENTIALS = LAST_COUNTER_POTENTIALS;
  }

  public float[] getLAST_RESISTOR_POTENTIALS() {
    return LAST_RESISTOR_POTENTIALS;
  }

  public void setLAST_RESISTOR_POTENTIALS(float[] LAST_RESISTOR_POTENTIALS) {
    this.LAST_RESISTOR_POTENTIALS = LAST_RESISTOR_POTENTIALS;
  }

  private float[] getLAST_POWER_SUPPLY_VOLTAGES() {
    return LAST_POWER_SUPPLY_VOLTAGES;
  }

  public void setLAST_POWER_SUPPLY_VOLTAGES(
    float[] LAST_POWER_SUPPLY_VOLTAGES) {
    this.LAST_POWER_SUPPLY_VOLTAGES = LAST_POWER_SUPPLY_VOLTAGES;
  }

  private float[] getLAST_POWER_SUPPLY_CURRENTS() {
    return LAST_POWER_SUPPLY_CURRENTS;
  }

  public void setLAST_POWER_SUPPLY_CURRENTS(
    float[] LAST_POWER_SUPPLY_CURRENTS) {
    this.LAST_POWER_SUPPLY_CURRENTS = LAST_POWER_SUPPLY_CURRENTS;
  }

  private float[] getLAST_CONTROL_OUTPUTS() {
    return LAST_CONTROL_OUTPUTS;
  }

  public void setLAST_CONTROL_OUTPUTS(float[] LAST_CONTROL_OUTPUTS) {
    this.LAST_CONTROL_OUTPUTS = LAST_CONTROL_OUTPUTS;
  }

  private float getFIRST_LOOP_CURRENT() {
    return FIRST_LOOP_CURRENT;
  }

  private void setFIRST_LOOP_CURRENT(float FIRST_LOOP_CURRENT) {
    this.FIRST_LOOP_CURRENT = FIRST_LOOP_CURRENT;
  }

  private float getLAST_LOOP_CURRENT() {
    return LAST_LOOP_CURRENT;
  }

  private void setLAST_LOOP_CURRENT(float LAST_LOOP_CURRENT) {
    this.LAST_LOOP_CURRENT = LAST_LOOP_CURRENT;
  }

  private float getHIGHEST_CURRENT() {
    return HIGHEST_CURRENT;
  }

  private void setHIGHEST_CURRENT(float HIGHEST_CURRENT) {
    this.HIGHEST_CURRENT = HIGHEST_CURRENT;
  }

  private float getMOVING_AVG() {
    return MOVING_AVG;
  }

  private void setMOVING_AVG(float MOVING_AVG) {
    this.MOVING_AVG = MOVING_AVG;
  }

  private boolean isNEW_DATA() {
    return NEW_DATA;
  }

  private void setNEW_DATA(boolean NEW_DATA) {
    this.NEW_DATA = NEW_DATA;
  }

  float getCELL_MAX() {
    return CELL_MAX;
  }

  private void setCELL_MAX(float CELL_MAX) {
    this.CELL_MAX = CELL_MAX;
  }

  float getCELL_MIN() {
    return CELL_MIN;
  }

  void setCELL_MIN(float CELL_MIN) {
    this.CELL_MIN = CELL_MIN;
  }

  public boolean isCHECK_SETPOINT() {
    return CHECK_SETPOINT;
  }

  public void setCHECK_SETPOINT(boolean CHECK_SETPOINT) {
    this.CHECK_SETPOINT = CHECK_SETPOINT;
  }

  private int getEXCESS_COUNT() {
    return EXCESS_COUNT;
  }

  private void setEXCESS_COUNT(int EXCESS_COUNT) {
    this.EXCESS_COUNT = EXCESS_COUNT;
  }

  public String getLOGFILE() {
    return LOGFILE;
  }

  private void setLOGFILE(String LOGFILE) {
    this.LOGFILE = LOGFILE;
  }

  public UserValueInterface1 getUSER_VALUE1() {
    return USER_VALUE1;
  }

  private void setUSER_VALUE1(UserValueInterface1 USER_VALUE1) {
    this.USER_VALUE1 = USER_VALUE1;
  }

  public UserValueInterface2 getUSER_VALUE2() {
    return USER_VALUE2;
  }

  private void setUSER_VALUE2(UserValueInterface2 USER_VALUE2) {
    this.USER_VALUE2 = USER_VALUE2;
  }

  private boolean isINTERRUPT() {
    return INTERRUPT;
  }

  /**
   * The run loop checks this flag only at the top of each pass.
   */
  void setINTERRUPT(boolean INTERRUPT) {
    this.INTERRUPT = INTERRUPT;
  }

  public boolean isPAUSE() {
    return PAUSE;
  }

  void setPAUSE(boolean PAUSE) {
    this.PAUSE = PAUSE;
  }

  private long getSAMPLE_INTERVAL() {
    return this.SAMPLE_INTERVAL;
  }

  private void setSAMPLE_INTERVAL(long newSampleInterval) {
    this.SAMPLE_INTERVAL = newSampleInterval;
  }

  public boolean isCLI() {
    return this.CLI;
  }

  private void setCLI(boolean CLI) {
    this.CLI = CLI;
  }

  private boolean isDEBUG() {
    return this.DEBUG;
  }

  private void setDEBUG(boolean DEBUG) {
    this.DEBUG = DEBUG;
  }

  // Variables to track the current state of the experiment and keep them for a later
  // inspection or to calculate things like moving averages.
  private void remember(float reference, float currentCellPotential,
    float resistorPotential, float powerSupplyVoltage, float powerSupplyCurrent,
    float controlOutput, boolean quiet) {
    // Shift remember arrays from end to start
    for (int i = getLAST_TIMES().length - 1; i > 0; i--) {
      // Each copy moves one slot toward the end, starting from the back, so no value is
      // overwritten before it has been copied. The oldest entry at index 19 drops out, and index 0
      // is then free for the newest value. All seven buffers below follow the same pattern.
      System.arraycopy(getLAST_TIMES(), i - 1, LAST_TIMES, i, 1);
    }
    // Add new measurement time to remember
    LAST_TIMES[0] = getLAST_TIME();
    // The stored time is LAST_TIME, the moment the last control output was applied, not the
    // reading time NOW. Times print as whole seconds since FIRST_TIME.
    if (!quiet) {
      System.out.printf(
        "Last time points: %d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d"
        + ",%d,%d,%d%n",
        (getLAST_TIMES()[0] - getFIRST_TIME()) / 1000,
        (getLAST_TIMES()[1] - getFIRST_TIME()) / 1000,
        (getLAST_TIMES()[2] - getFIRST_TIME()) / 1000,
        (getLAST_TIMES()[3] - getFIRST_TIME()) / 1000,
        (getLAST_TIMES()[4] - getFIRST_TIME()) / 1000,
        (getLAST_TIMES()[5] - getFIRST_TIME()) / 1000,
        (getLAST_TIMES()[6] - getFIRST_TIME()) / 1000,
        (getLAST_TIMES()[7] - getFIRST_TIME()) / 1000,
        (getLAST_TIMES()[8] - getFIRST_TIME()) / 1000,
        (getLAST_TIMES()[9] - getFIRST_TIME()) / 1000,
        (getLAST_TIMES()[10] - getFIRST_TIME()) / 1000,
        (getLAST_TIMES()[11] - getFIRST_TIME()) / 1000,
        (getLAST_TIMES()[12] - getFIRST_TIME()) / 1000,
        (getLAST_TIMES()[13] - getFIRST_TIME()) / 1000,
        (getLAST_TIMES()[14] - getFIRST_TIME()) / 1000,
        (getLAST_TIMES()[15] - getFIRST_TIME()) / 1000,
        (getLAST_TIMES()[16] - getFIRST_TIME()) / 1000,
        (getLAST_TIMES()[17] - getFIRST_TIME()) / 1000,
        (getLAST_TIMES()[18] - getFIRST_TIME()) / 1000,
        (getLAST_TIMES()[19] - getFIRST_TIME()) / 1000);
    }
    // Shift remember arrays from end to start
    for (int i = getLAST_REFERENCES().length - 1; i > 0; i--) {
      System.arraycopy(getLAST_REFERENCES(), i - 1, LAST_REFERENCES, i, 1);
    }
    // Add new reference reading to remember
    LAST_REFERENCES[0] = reference;
    if (!quiet) {
      System.out.printf(
        "Last working: %.4f,%.4f,%.4f,%.4f,%.4f,%.4f,%.4f,%.4f,%.4f,%.4f,%.4f,"
        + "%.4f,%.4f,%.4f,%.4f,%.4f,%.4f,%.4f,%.4f,%.4f%n", getLAST_REFERENCES()[0],
        getLAST_REFERENCES()[1], getLAST_REFERENCES()[2],
        getLAST_REFERENCES()[3], getLAST_REFERENCES()[4],
        getLAST_REFERENCES()[5], getLAST_REFERENCES()[6],
        getLAST_REFERENCES()[7], getLAST_REFERENCES()[8],
        getLAST_REFERENCES()[9], getLAST_REFERENCES()[10],
        getLAST_REFERENCES()[11], getLAST_REFERENCES()[12],
        getLAST_REFERENCES()[13], getLAST_REFERENCES()[14],
        getLAST_REFERENCES()[15], getLAST_REFERENCES()[16],
        getLAST_REFERENCES()[17], getLAST_REFERENCES()[18],
        getLAST_REFERENCES()[19]);
    }
    // Shift remember arrays from end to start
    for (int i = getLAST_CELL_POTENTIALS().length - 1; i > 0; i--) {
      System.arraycopy(getLAST_CELL_POTENTIALS(), i - 1, LAST_CELL_POTENTIALS, i,
        1);
    }
    // Add new reading to remember
    LAST_CELL_POTENTIALS[0] = currentCellPotential;
    if (!quiet) {
      System.out.printf(
        "Last cell: %.4f,%.4f,%.4f,%.4f,%.4f,%.4f,%.4f,%.4f,%.4f,%.4f,%.4f,%.4f"
        + ",%.4f,%.4f,%.4f,%.4f,%.4f,%.4f,%.4f,%.4f%n", getLAST_CELL_POTENTIALS()[0],
        getLAST_CELL_POTENTIALS()[1], getLAST_CELL_POTENTIALS()[2],
        getLAST_CELL_POTENTIALS()[3], getLAST_CELL_POTENTIALS()[4],
        getLAST_CELL_POTENTIALS()[5], getLAST_CELL_POTENTIALS()[6],
        getLAST_CELL_POTENTIALS()[7], getLAST_CELL_POTENTIALS()[8],
        getLAST_CELL_POTENTIALS()[9], getLAST_CELL_POTENTIALS()[10],
        getLAST_CELL_POTENTIALS()[11], getLAST_CELL_POTENTIALS()[12],
        getLAST_CELL_POTENTIALS()[13], getLAST_CELL_POTENTIALS()[14],
        getLAST_CELL_POTENTIALS()[15], getLAST_CELL_POTENTIALS()[16],
        getLAST_CELL_POTENTIALS()[17], getLAST_CELL_POTENTIALS()[18],
        getLAST_CELL_POTENTIALS()[19]);
    }
    // Shift remember arrays from end to start
    for (int i = getLAST_COUNTER_POTENTIALS().length - 1; i > 0; i--) {
      // The counter value is derived from the entries just written at index 0, so the reference
      // and cell shifts must run before this one. Example: reference 0.8 V and cell 1.2 V give
      // -0.4 V.
      System.arraycopy(getLAST_COUNTER_POTENTIALS(), i - 1,
        LAST_COUNTER_POTENTIALS, i, 1);
    }
    // Add new reading to remember
    LAST_COUNTER_POTENTIALS[0] = getLAST_REFERENCES()[0]
      - getLAST_CELL_POTENTIALS()[0];
    if (!quiet) {
      System.out.printf(
        "Last counter: %.4f,%.4f,%.4f,%.4f,%.4f,%.4f,%.4f,%.4f,%.4f,%.4f,%.4f,"
        + "%.4f,%.4f,%.4f,%.4f,%.4f,%.4f,%.4f,%.4f,%.4f%n", getLAST_COUNTER_POTENTIALS()[0],
        getLAST_COUNTER_POTENTIALS()[1], getLAST_COUNTER_POTENTIALS()[2],
        getLAST_COUNTER_POTENTIALS()[3], getLAST_COUNTER_POTENTIALS()[4],
        getLAST_COUNTER_POTENTIALS()[5], getLAST_COUNTER_POTENTIALS()[6],
        getLAST_COUNTER_POTENTIALS()[7], getLAST_COUNTER_POTENTIALS()[8],
        getLAST_COUNTER_POTENTIALS()[9], getLAST_COUNTER_POTENTIALS()[10],
        getLAST_COUNTER_POTENTIALS()[11], getLAST_COUNTER_POTENTIALS()[12],
        getLAST_COUNTER_POTENTIALS()[13], getLAST_COUNTER_POTENTIALS()[14],
        getLAST_COUNTER_POTENTIALS()[15], getLAST_COUNTER_POTENTIALS()[16],
        getLAST_COUNTER_POTENTIALS()[17], getLAST_COUNTER_POTENTIALS()[18],
        getLAST_COUNTER_POTENTIALS()[19]);
    }
    // Shift remember arrays from end to start
    for (int i = getLAST_RESISTOR_POTENTIALS().length - 1; i > 0; i--) {
      System.arraycopy(getLAST_RESISTOR_POTENTIALS(), i - 1,
        LAST_RESISTOR_POTENTIALS, i, 1);
    }
    // Add new reading to remember
    LAST_RESISTOR_POTENTIALS[0] = resistorPotential;
    if (!quiet) {
      System.out.printf(
        "Last resistor: %.4f,%.4f,%.4f,%.4f,%.4f,%.4f,%.4f,%.4f,%.4f,%.4f,%.4f,"
        + "%.4f,%.4f,%.4f,%.4f,%.4f,%.4f,%.4f,%.4f,%.4f%n",
        getLAST_RESISTOR_POTENTIALS()[0], getLAST_RESISTOR_POTENTIALS()[1],
        getLAST_RESISTOR_POTENTIALS()[2], getLAST_RESISTOR_POTENTIALS()[3],
        getLAST_RESISTOR_POTENTIALS()[4], getLAST_RESISTOR_POTENTIALS()[5],
        getLAST_RESISTOR_POTENTIALS()[6], getLAST_RESISTOR_POTENTIALS()[7],
        getLAST_RESISTOR_POTENTIALS()[8], getLAST_RESISTOR_POTENTIALS()[9],
        getLAST_RESISTOR_POTENTIALS()[10], getLAST_RESISTOR_POTENTIALS()[11],
        getLAST_RESISTOR_POTENTIALS()[12], getLAST_RESISTOR_POTENTIALS()[13],
        getLAST_RESISTOR_POTENTIALS()[14], getLAST_RESISTOR_POTENTIALS()[15],
        getLAST_RESISTOR_POTENTIALS()[16], getLAST_RESISTOR_POTENTIALS()[17],
        getLAST_RESISTOR_POTENTIALS()[18], getLAST_RESISTOR_POTENTIALS()[19]);
    }
    // Shift remember arrays from end to start
    for (int i = getLAST_POWER_SUPPLY_VOLTAGES().length - 1; i > 0; i--) {
      System.arraycopy(getLAST_POWER_SUPPLY_VOLTAGES(), i - 1,
        LAST_POWER_SUPPLY_VOLTAGES, i, 1);
    }
    // Add new reading to remember
    LAST_POWER_SUPPLY_VOLTAGES[0] = powerSupplyVoltage;
    if (!quiet) {
      System.out.printf(
        "Last PS voltages: %.4f,%.4f,%.4f,%.4f,%.4f,%.4f,%.4f,%.4f,%.4f,%.4f,"
        + "%.4f,%.4f,%.4f,%.4f,%.4f,%.4f,%.4f,%.4f,%.4f,%.4f%n",
        getLAST_POWER_SUPPLY_VOLTAGES()[0], getLAST_POWER_SUPPLY_VOLTAGES()[1],
        getLAST_POWER_SUPPLY_VOLTAGES()[2], getLAST_POWER_SUPPLY_VOLTAGES()[3],
        getLAST_POWER_SUPPLY_VOLTAGES()[4], getLAST_POWER_SUPPLY_VOLTAGES()[5],
        getLAST_POWER_SUPPLY_VOLTAGES()[6], getLAST_POWER_SUPPLY_VOLTAGES()[7],
        getLAST_POWER_SUPPLY_VOLTAGES()[8], getLAST_POWER_SUPPLY_VOLTAGES()[9],
        getLAST_POWER_SUPPLY_VOLTAGES()[10], getLAST_POWER_SUPPLY_VOLTAGES()[11],
        getLAST_POWER_SUPPLY_VOLTAGES()[12], getLAST_POWER_SUPPLY_VOLTAGES()[13],
        getLAST_POWER_SUPPLY_VOLTAGES()[14], getLAST_POWER_SUPPLY_VOLTAGES()[15],
        getLAST_POWER_SUPPLY_VOLTAGES()[16], getLAST_POWER_SUPPLY_VOLTAGES()[17],
        getLAST_POWER_SUPPLY_VOLTAGES()[18], getLAST_POWER_SUPPLY_VOLTAGES()[19]);
    }
    // Shift remember arrays from end to start
    for (int i = getLAST_POWER_SUPPLY_CURRENTS().length - 1; i > 0; i--) {
      System.arraycopy(getLAST_POWER_SUPPLY_CURRENTS(), i - 1,
        LAST_POWER_SUPPLY_CURRENTS, i, 1);
    }
    // Add new reading to remember
    LAST_POWER_SUPPLY_CURRENTS[0] = powerSupplyCurrent;
    if (!quiet) {
      System.out.printf(
        "Last PS currents: %.4f,%.4f,%.4f,%.4f,%.4f,%.4f,%.4f,%.4f,%.4f,%.4f,"
        + "%.4f,%.4f,%.4f,%.4f,%.4f,%.4f,%.4f,%.4f,%.4f,%.4f%n",
        getLAST_POWER_SUPPLY_CURRENTS()[0], getLAST_POWER_SUPPLY_CURRENTS()[1],
        getLAST_POWER_SUPPLY_CURRENTS()[2], getLAST_POWER_SUPPLY_CURRENTS()[3],
        getLAST_POWER_SUPPLY_CURRENTS()[4], getLAST_POWER_SUPPLY_CURRENTS()[5],
        getLAST_POWER_SUPPLY_CURRENTS()[6], getLAST_POWER_SUPPLY_CURRENTS()[7],
        getLAST_POWER_SUPPLY_CURRENTS()[8], getLAST_POWER_SUPPLY_CURRENTS()[9],
        getLAST_POWER_SUPPLY_CURRENTS()[10], getLAST_POWER_SUPPLY_CURRENTS()[11],
        getLAST_POWER_SUPPLY_CURRENTS()[12], getLAST_POWER_SUPPLY_CURRENTS()[13],
        getLAST_POWER_SUPPLY_CURRENTS()[14], getLAST_POWER_SUPPLY_CURRENTS()[15],
        getLAST_POWER_SUPPLY_CURRENTS()[16], getLAST_POWER_SUPPLY_CURRENTS()[17],
        getLAST_POWER_SUPPLY_CURRENTS()[18], getLAST_POWER_SUPPLY_CURRENTS()[19]);
    }
    // Shift remember arrays from end to start
    for (int i = getLAST_POWER_SUPPLY_CURRENTS().length - 1; i > 0; i--) {
      System.arraycopy(getLAST_CONTROL_OUTPUTS(), i - 1, LAST_CONTROL_OUTPUTS, i,
        1);
    }
    // Add new reading to remember
    LAST_CONTROL_OUTPUTS[0] = controlOutput;
    if (!quiet) {
      System.out.printf(
        "Last control results: %.4f,%.4f,%.4f,%.4f,%.4f,%.4f,%.4f,%.4f,%.4f,%.4f,"
        + "%.4f,%.4f,%.4f,%.4f,%.4f,%.4f,%.4f,%.4f,%.4f,%.4f%n", getLAST_CONTROL_OUTPUTS()[0],
        getLAST_CONTROL_OUTPUTS()[1], getLAST_CONTROL_OUTPUTS()[2],
        getLAST_CONTROL_OUTPUTS()[3], getLAST_CONTROL_OUTPUTS()[4],
        getLAST_CONTROL_OUTPUTS()[5], getLAST_CONTROL_OUTPUTS()[6],
        getLAST_CONTROL_OUTPUTS()[7], getLAST_CONTROL_OUTPUTS()[8],
        getLAST_CONTROL_OUTPUTS()[9], getLAST_CONTROL_OUTPUTS()[10],
        getLAST_CONTROL_OUTPUTS()[11], getLAST_CONTROL_OUTPUTS()[12],
        getLAST_CONTROL_OUTPUTS()[13], getLAST_CONTROL_OUTPUTS()[14],
        getLAST_CONTROL_OUTPUTS()[15], getLAST_CONTROL_OUTPUTS()[16],
        getLAST_CONTROL_OUTPUTS()[17], getLAST_CONTROL_OUTPUTS()[18],
        getLAST_CONTROL_OUTPUTS()[19]);
    }
  }

  /**
   * Applies the control scheme on an experiment.
   *
   * @param cycleLock The synchronization object for signaling between cycler
   * and main thread.
   * @param cell The cell object to control.
   * @return The new cell voltage calculated by the controller.
   */
  private synchronized float controlOutput(SynchronizeObj cycleLock,
    Cells.Cell cell) {

    float controlResult = 0; // The output of the control process
    float workingPotential, cellPotential, resistorPotential,
      powerSupplyVoltage,
      newCellPotential, newPowerSupplyVoltage,
      current; // Values read and calculated in the control process
    SysOutCapturer sysOutCapturer = cell.getOUTPUT_CAPTURER();
    String sysOut = "";
    if (cell.isCA()) {
      Cells.Cell.Chronoamperometry experiment
        = (Cells.Cell.Chronoamperometry) cell;
      // Only chronoamperometric experiments are supported by the controller
      if (this.isDEBUG()) {
        sysOutCapturer.printLnAndLog("Control start, PS reading "
          + experiment.getPOWER_SUPPLY_READING().getVOLTAGE() + " V negative "
          + experiment.getRELAY_READING().isNEGATIVE() + " final PS voltage "
          + String.format("%.3f", controlResult) + " V");
      }
      // Read the measured value from analog-digital converter
      workingPotential = experiment.getREFERENCE_READING().getVOLTAGE();
      cellPotential = experiment.getCELL_READING().getVOLTAGE();
      resistorPotential = experiment.getRESISTOR_READING().getVOLTAGE();
      powerSupplyVoltage = experiment.getPOWER_SUPPLY_READING().getVOLTAGE();
      /*
       * Compare new cell voltage and last cell voltage and see how big the
       * differential is.
       */
      float newOffsetDiff = cellPotential - this.getLAST_CONTROL_OUTPUTS()[0];
      // remember runs only after controlOutput returns, so during this call index 0 still holds
      // the output of the preceding cycle.
      if (this.isDEBUG()) {
        sysOutCapturer.printLnAndLog("Cell " + this.getCELL_MONITOR().
          getCELL().getCELL_ID()
          + " difference to last control result ("
          + String.format("%.3f", this.getLAST_CONTROL_OUTPUTS()[0])
          + " V): " + String.
          format("%.3f", newOffsetDiff) + " V.");
      }
      // Get the sign of the relay
      if (experiment.getRELAY_READING().isNEGATIVE()) {
        // The polarity comes from the relay, so the power supply reading is negated when the relay
        // reports negative. From here on powerSupplyVoltage carries a sign.
        powerSupplyVoltage *= -1;
      }
      // Determine the sign for output strings
      char sign = '\u00B1';
      if (experiment.getRELAY_READING().isNEGATIVE()) {
        sign = '-';
      } else if (!experiment.getRELAY_READING().isNEGATIVE()) {
        sign = '+';
      }
      // A zero reading shows '±' whatever the relay reports.
      if (powerSupplyVoltage == 0) {
        sign = '\u00B1';
      }
      // controlCycle is how long one output is held, in ms. Example: 1000 ms sample interval times
      // responsiveness 5 gives 5000 ms. lastInterval is the time since the last output was
      // applied.
      long controlCycle = // The controller cycle is the sampling interval
        // multiplied by the responsiveness.
        this.getSAMPLE_INTERVAL() * experiment.getRESPONSIVENESS();
      // The time expired since last control calculations.
      long lastInterval = this.getNOW() - this.getLAST_TIME();
      // Check if there is a measurement resistor or not.
      if (experiment.getMEASUREMENT_RESISTOR() != 0) {
        /*
         * If there is a measurement resistor, the current through the cell
         * can be measured.
         */
        if (this.isDEBUG()) {
          sysOutCapturer.printLnAndLog(
            "Using measurement resistor for current in cell: "
            + cell.getCELL_ID());
        }
        // Scale the cell potential by the offset corrected setpoint ratio
        newCellPotential = (this.getSETPOINT() - experiment.getOFFSET_POTENTIAL())
          * cellPotential / (workingPotential - experiment.getOFFSET_POTENTIAL());
        /*
         * The current calculated by the the voltage drop over the measurement
         * resistor.
         */
        current = resistorPotential / experiment.getMEASUREMENT_RESISTOR();
        // The new cell potential above scales the measured cell potential by the ratio of the
        // offset-corrected setpoint to the offset-corrected reference. Example: setpoint 0.5 V,
        // offset 0.1 V, reference 0.3 V and cell 1.0 V give 0.4 / 0.2 * 1.0 = 2.0 V. When the
        // reference equals the offset, the float division yields infinity or NaN. The resistor
        // drop is then added away from zero, so the magnitude grows by |resistorPotential| and the
        // sign is kept.
        if (newCellPotential < 0) {
          newCellPotential -= Math.abs(resistorPotential);
        } else if (newCellPotential > 0) {
          newCellPotential += Math.abs(resistorPotential);
        }
     
        if (this.isCLI()) {
          System.out.print("\033[2K"); // Erase line content
        }
        // NXT is the remaining part of the control cycle in whole seconds.
        sysOut = "\r[" + cell.getCELL_ID()
          + "] SP: " + String.format("%.3f", this.getSETPOINT()) + " V "
          + "| REF: " + String.format("%.3f", workingPotential)
          + " V "
          + "| CEL: " + String.format("%.3f", cellPotential)
          + " V "
          + "| CUR: "
          + String.format("%.3f", current * 1000)
          + " mA "
          + "| PS: "
          + String.format(
            "%.3f", Math.abs(powerSupplyVoltage))
          + " V (" + sign + ")"
          + " | NXT " + ((controlCycle - lastInterval) / 1000) + " SEC ";
        // Calculate the control result
        controlResult = newCellPotential;
      } else {
        /*
         * Apply CA cell model with power supply
         */
        if (this.isDEBUG()) {
          sysOutCapturer.printLnAndLog(
            "Using power supply for current in cell: "
            + cell.getCELL_ID());
        }
        // Scale the power supply voltage by the offset corrected setpoint ratio.
        newPowerSupplyVoltage = (this.getSETPOINT() - experiment.getOFFSET_POTENTIAL())
          * powerSupplyVoltage / (workingPotential - experiment.getOFFSET_POTENTIAL());
        char newSign = '\u00B1';
        if (newPowerSupplyVoltage < 0) {
          newSign = '-';
        } else if (newPowerSupplyVoltage > 0) {
          newSign = '+';
        }
        // Read the current from the power supply.
        current = cell.getPOWER_SUPPLY_READING().getCURRENT();
        // The scaled power supply voltage is computed above the same way as in the resistor
        // branch, and capacitorModel may enlarge it further.
        controlResult = capacitorModel(controlCycle, lastInterval,
          workingPotential, current, cellPotential, powerSupplyVoltage, sign,
          newPowerSupplyVoltage, newSign);
      }
      // Care for very low controlResults - smallest possible output
      if (Math.abs(controlResult) < cell.getPOWER_SUPPLY().
        getABS_VOLT_NOISE()) {
        if (this.isDEBUG()) {
          sysOutCapturer.printLnAndLog("Calculated cell voltage below "
            + "power supply minimum.");
        }
        if (this.isCLI() && cell.isQUIET()) {
          System.out.println();
        }
        if (this.isCLI()) {
          System.out.print("\033[2K"); // Erase line content
        }
        if (this.isDEBUG()) {
          sysOutCapturer.printAndLog("New cell voltage < "
            + cell.getPOWER_SUPPLY().getABS_VOLT_NOISE() + " V");
        }
        // Outputs smaller than the supply's noise floor are replaced by twice that floor, keeping
        // the sign. Zero counts as negative here. Example: floor 0.005 V turns 0.003 V into 0.010
        // V, and 0 into -0.010 V.
        if (controlResult > 0) {
          controlResult = (float) cell.getPOWER_SUPPLY().
            getABS_VOLT_NOISE() * 2;
        } else {
          controlResult = (float) cell.getPOWER_SUPPLY().
            getABS_VOLT_NOISE() * -2;
        }
        sysOut = "Setting new cell voltage to "
          + String.format("%.3f", controlResult) + " V.";
      }
      // Check if control values are inside the experiment boundaries
      if (controlResult > this.getCELL_MAX()
        || controlResult < this.getCELL_MIN()) {
        // The limits are applied only once a full control cycle has passed. The count is never
        // reset in this class.
        if (lastInterval >= controlCycle) {
          // Count the number of times new values were too high or too low
          this.setEXCESS_COUNT(this.getEXCESS_COUNT()
            + 1);
          if (this.isCLI()) {
            System.out.print("\033[2K"); // Erase line content
          }
          sysOut = "\r" + this.getEXCESS_COUNT()
            + " x new cell voltage out of boundaries ("
            + String.format("%.1f", controlResult) + " V)";
          // Positive out of boundaries
          if (controlResult > 0) {
            // Positive values go to CELL_MAX and negative values to CELL_MIN, chosen by sign.
            controlResult = this.getCELL_MAX();
          }
          // Negative out of boundaries
          if (controlResult < 0) {
            controlResult = this.getCELL_MIN();
          }
        }
      }
      // Only send a new cell voltage to the hardware if the set time interval
      // has expired since the last new set voltage.
      if (lastInterval >= controlCycle
        || this.getFIRST_TIME() == this.getLAST_TIME()) {
        // Hardware is written at most once per control cycle. The other case is the first call,
        // while LAST_TIME still equals FIRST_TIME. LAST_TIME moves to NOW after the attempt,
        // whether setCellVoltage succeeded or failed.
        if (this.isDEBUG()) {
          sysOutCapturer.printLnAndLog("Trying to set new cell voltage of "
            + String.format("%.3f", controlResult)
            + " V on power supply "
            + experiment.getPOWER_SUPPLY_ID() + " channel " + experiment.
              getPOWER_SUPPLY_CHANNEL_ID() + ".");
        }
        // Apply the calculated cell voltage.
        if (!experiment.
          setCellVoltage(((Reader.PowerSupplyReader) experiment.getPOWER_SUPPLY().
            getTHREAD()).getThreadedSyncScanner(), ((Reader.RelayReader) experiment.
            getRELAY().getTHREAD()).getThreadedSyncScanner(), controlResult)) {
          sysOutCapturer.printLnAndLog(
            "Could not set the cell voltage of "
            + String.format("%.3f", controlResult) + " V on cell "
            + cell.getCELL_ID());
        } else {
          if (this.isDEBUG()) {
            sysOutCapturer.printLnAndLog("Setting new cell voltage of "
              + String.format("%.3f", controlResult)
              + " V succeeded.");
          } else if (!experiment.isQUIET()) {
            sysOutCapturer.printAndLog("Power supply voltage is zero.");
          }
          if (this.isCLI()) {
            System.out.print("\r\033[2K"); // Erase line content
          }
          // Without a measurement resistor the current comes from the power supply and is shown as
          // whole mA.
          if (experiment.getMEASUREMENT_RESISTOR() == 0) {
            sysOut = "\r[" + cell.getCELL_ID()
              + "] SP: " + String.format("%.3f", this.getSETPOINT()) + " V "
              + "| REF: " + String.format("%.3f", workingPotential)
              + " V "
              + "| CEL: " + String.format("%.3f", cellPotential)
              + " V "
              + "| CUR: " + String.format("%d", (int) (current * 1000))
              + " mA "
              + "| PS: " + String.format("%.3f", Math.abs(powerSupplyVoltage))
              + " V (" + sign + ")"
              + " | NEW: " + String.format("%.3f", controlResult) + " V ";
          } else {
            sysOut = "\r[" + cell.getCELL_ID()
              + "] SP: " + String.format("%.3f", this.getSETPOINT()) + " V "
              + "| REF: " + String.format("%.3f", workingPotential)
              + " V "
              + "| CEL: " + String.format("%.3f", cellPotential)
              + " V "
              + "| CUR: " + String.format("%.3f", current * 1000)
              + " mA "
              + "| PS: " + String.format("%.3f", Math.abs(powerSupplyVoltage))
              + " V (" + sign + ")"
              + " | NEW: " + String.format("%.3f", controlResult) + " V ";
          }
        }// Remember this point in time to be able to calculate the next
        // control cycle.
        this.setLAST_TIME(this.getNOW());
      }
      // The doNotify that follows wakes any thread waiting on the experiment's sync object,
      // including the 400 ms polling waits in run.
      if (this.isDEBUG()) {
        sysOutCapturer.printLnAndLog("Done calculating and applying new "
          + "cell voltage.");
      }
      /*
       * Wake up the control cycle to evaluate the latest set() action
       * immediately.
       */
      cycleLock.doNotify();
    } else if (cell.isCV()) {
      // Cyclic voltammograms would be controlled here.
      sysOut = "Voltage sweep not implemented yet.";
    }
    /*
     * Print the new control information to the output buffer of the cell and
     * to the
     * output buffer of the experiment.
     */
    if (!sysOutCapturer.printAndLog(sysOut)) {
      // If printAndLog reports failure, the line is still printed without logging.
      sysOutCapturer.print(sysOut);
    }
    // For cells that are neither CA nor CV, an empty line is printed and 0 is returned.
    return controlResult;
  }
  
  /**
   * Handles the controller in a thread. This is the central thread for most
   * data I/O operations.
   *
   */
  public class ControlCycler extends Thread {

    private Cells.Cell.Chronoamperometry threadedCell;
    private Controller threadedController;
    private SynchronizeObj threadedSyncExperiment;
    private ArrayList<SynchronizeObj.SynchronizeReader> threadedSyncScanners;
    private boolean RUNNING = false;

    /**
     * Constructor of ControlCycler.
     *
     * @param threadedCell
     * @param threadedController
     * @param threadedSyncExperiment
     * @param threadedSyncScanners
     */
    ControlCycler(Cells.Cell.Chronoamperometry threadedCell,
      Controller threadedController,
      SynchronizeObj threadedSyncExperiment,
      ArrayList<SynchronizeObj.SynchronizeReader> threadedSyncScanners) {
      this.threadedCell = threadedCell;
      this.threadedController = threadedController;
      this.threadedSyncExperiment = threadedSyncExperiment;
      this.threadedSyncScanners = threadedSyncScanners;
    }

    /**
     * Status of cycler.
     *
     * @return True if the cycler is running.
     */
    public boolean isRUNNING() {
      return RUNNING;
    }

    /**
     * Start and stop cycler.
     *
     * @param RUNNING
     */
    public void setRUNNING(boolean RUNNING) {
      // run sets RUNNING to true on every pass and never clears it.
      this.RUNNING = RUNNING;
    }

    /**
     * The cycler method to control an experiment.
     *
     */
    @Override
    public synchronized void run() {
      // Set log file here.
      threadedController.setLOGFILE(threadedCell.getDATA_FILE());
      final SysOutCapturer sysOutCapturer = threadedCell.getOUTPUT_CAPTURER();
      // Initalize the buffers with the first values.
      threadedController.LAST_REFERENCES[0] = threadedCell.
        getREFERENCE_READING().getVOLTAGE();
      final ArrayList<PotentiostatModule> instruments = threadedCell.
        getMODULES();
      // Module and channel IDs are 1-based, hence the -1 on every lookup.
      final PotentiostatModule.Voltmeter voltmeter
        = (PotentiostatModule.Voltmeter) instruments.get(threadedCell.
            getVOLTMETER_ID() - 1);
      final PotentiostatModule.PowerSupply powerSupply
        = (PotentiostatModule.PowerSupply) instruments.get(threadedCell.
            getPOWER_SUPPLY_ID() - 1);
      final PotentiostatModule.Relay relay
        = (PotentiostatModule.Relay) instruments.get(threadedCell.
            getRELAY_ID() - 1);
      // Initialize the time stamps
      NOW = threadedCell.getREFERENCE_READING().getTIME();
      // Inside ControlCycler, NOW, LAST_TIME and FIRST_TIME are the enclosing controller's fields.
      // runCA passes that same controller as threadedController, so both names refer to one state.
      // Setting all three equal marks the first cycle, which controlOutput tests with FIRST_TIME
      // == LAST_TIME.
      LAST_TIME = threadedController.getNOW();
      FIRST_TIME
        = threadedController.getNOW();
      // Make the initial reading
      threadedCell.setREFERENCE_READING(voltmeter.getRECENT_READINGS()[threadedCell.
        getREFERENCE_CHANNEL_ID() - 1]); // Set the refence voltage
      threadedCell.setCELL_READING(voltmeter.getRECENT_READINGS()[threadedCell.
        getCELL_CHANNEL_ID() - 1]); // Cell voltage
      threadedCell.setRESISTOR_READING(voltmeter.getRECENT_READINGS()[threadedCell.
        getRESISTOR_CHANNEL_ID() - 1]); // The difference between
      // reference voltage and actual cell voltage
      threadedCell.setPOWER_SUPPLY_READING(powerSupply.getRECENT_READINGS()[threadedCell.
        getPOWER_SUPPLY_CHANNEL_ID() - 1]); // Cell current
      threadedCell.setRELAY_READING(relay.getRECENT_READINGS()[threadedCell.
        getRELAY_CHANNEL_ID() - 1]); // The controller setting read from relay
      threadedCell.setLAST_LOG(NOW);
      // The buffers are seeded with the first readings and a control output of 0 before any
      // control runs.
      float output = 0;
      // Fill the "back of memory"
      remember(threadedCell.getREFERENCE_READING().getVOLTAGE(),
        threadedCell.getCELL_READING().getVOLTAGE(),
        threadedCell.getRESISTOR_READING().getVOLTAGE(),
        threadedCell.getPOWER_SUPPLY_READING().getVOLTAGE(),
        threadedCell.getPOWER_SUPPLY_READING().getCURRENT(), output,
        threadedCell.isQUIET());
      // The first writeData call passes false and its return value becomes LOGFILE. The periodic
      // calls in the loop pass true.
      FileHandler fileHandler = new FileHandler();
      /*
       * Pass the controller to writeData to provide values from the buffers (arrays)
       * to be logged.
       */
      LOGFILE = fileHandler.writeData(threadedCell, threadedController, false);
      String sysOut = "Starting controller " + this.getName()
        + " of cell " + threadedCell.getCELL_ID() + ".";
      sysOutCapturer.printLnAndLog(sysOut);
      // Run the control cycle
      while (!threadedController.isINTERRUPT() && !threadedController.isDONE()) {
        // While paused, the channel is driven to 0 V and the loop stays here until
        // setPAUSE(false). Afterwards it waits a tenth of the sample interval and notifies the
        // cell monitor before the next pass.
        if (threadedController.isPAUSE()) {
          threadedCell.getPOWER_SUPPLY().setVoltage(threadedCell.getPOWER_SUPPLY().
            getREADER_VITALS().getREADER().getThreadedSyncScanner(), threadedCell.
              getPOWER_SUPPLY_CHANNEL_ID(), 0.0, true);
          // Switch the power supply channel off while paused
          while (threadedController.isPAUSE()) {
            // Just wait for the pause to be revoked.
            sysOutCapturer.printLn("Cell " + threadedCell.getCELL_ID()
              + " is off.");
          }
          threadedCell.getSYNC_CELL().doWait(
            threadedCell.getSAMPLE_INTERVAL() / 10);
          threadedCell.getSYNC_CELL().doNotify();
        } else {
          /*
           * Only do stuff if it is not paused.
           */
          if (isDEBUG()) {
            sysOutCapturer.printAndLog("New control cycle started: "
              + threadedController.getLAST_TIME());
          }
          // Monitor reading streams
          for (CareUnit.ReaderVitals readerVitals
            : threadedCell.getREADER_VITALS_LIST()) {
            if (isDEBUG()) {
              sysOutCapturer.printAndLog("Checking reader vitals: "
                + readerVitals.getREADER().getREADER_ID());
            }
            if (readerVitals.isDEAD_READING_STREAM()) {
              // The corresponding reading stream is not available
              sysOutCapturer.printLnAndLog("Module reader "
                + readerVitals.getREADER().getREADER_ID()
                + " died.");
              try {
                // Only when findAndRescue fails is the cell marked dead and its monitor notified.
                // The exception is caught right here; its message is printed and the cycler ends,
                // as no readings will come.
                if (!readerVitals.findAndRescue(threadedCell)) {
                  /*
                   * Give up and confess if all attempts to restart died
                   * reading streams are unsuccessful.
                   */
                  sysOutCapturer.printLnAndLog("Could not revive a reading"
                    + " stream in cell " + threadedCell.getCELL_ID());
                  threadedCell.getSYNC_CELL().getCELL_VITALS().
                    setDEAD_CELL(true);
                  threadedCell.getSYNC_CELL().doNotify();
                  throw new PotentiostatException().new ReadingStreamRevivalException(
                    sysOutCapturer.getLAST_OUTPUT());
                }
              } catch (PotentiostatException.ReadingStreamRevivalException ex) {
                System.out.println(ex.getMessage());
                return;
              }
            }
          }
          // Is there a new reading? If so make it dominant.
          boolean newReading = NOW < voltmeter.getRECENT_READINGS()[threadedCell.
            getREFERENCE_CHANNEL_ID() - 1].getTIME();
          // A reading counts as new only when the reference channel's timestamp is newer than NOW.
          // The other channels are taken as they are. Polling repeats every 400 ms, and the
          // waiting dots appear only before the first new reading.
          if (!newReading) {
            if (NOW == FIRST_TIME && this.threadedController.isCLI()) {
              System.out.print("\r\033[2K"); // Erase line content
              System.out.print("\rWaiting for new data.");
            }
            this.threadedSyncExperiment.doWait(400);
            // An incomplete reading or no new reading was obtained
            while (!newReading) {
              if (NOW == FIRST_TIME) {
                System.out.print(".");
              }
              this.threadedSyncExperiment.doWait(400);
              newReading = NOW
                < voltmeter.getRECENT_READINGS()[threadedCell.
                  getREFERENCE_CHANNEL_ID() - 1].getTIME();
            }
          }
          /*
           * If there is a new reading, mark the time.
           */
          if (isDEBUG()) {
            sysOutCapturer.printLnAndLog("New reading.");
          }
          // Set the refence voltage
          threadedCell.setREFERENCE_READING(voltmeter.getRECENT_READINGS()[threadedCell.
            getREFERENCE_CHANNEL_ID() - 1]);
          // Cell voltage
          threadedCell.setCELL_READING(voltmeter.getRECENT_READINGS()[threadedCell.
            getCELL_CHANNEL_ID() - 1]);
          // The difference between
          // reference voltage and actual cell voltage
          threadedCell.setRESISTOR_READING(voltmeter.getRECENT_READINGS()[threadedCell.
            getRESISTOR_CHANNEL_ID() - 1]);
          // Cell current
          threadedCell.setPOWER_SUPPLY_READING(powerSupply.getRECENT_READINGS()[threadedCell.
            getPOWER_SUPPLY_CHANNEL_ID() - 1]);
          // The controller setting read from relay
          threadedCell.setRELAY_READING(relay.getRECENT_READINGS()[threadedCell.
            getRELAY_CHANNEL_ID() - 1]);
          /*
           * Get the time of the reading for not flooding the power supply with work
           * by considering time differences between the readings as well when
           * setting new voltages (time is in ms).
           */
          NOW = threadedCell.getREFERENCE_READING().getTIME();
          /*
           * Get a new control result when the time intervall has expired.
           */
          if (NOW - LAST_TIME
            >= Controller.this.getSAMPLE_INTERVAL()) {
            // ----- Let the controller calculate and apply the control -----
            if (isDEBUG()) {
              sysOutCapturer.printLnAndLog(
                "Calculating new cell potential.");
            }
            // controlOutput runs once at least one sample interval has passed since LAST_TIME.
            // LAST_TIME only advances when an output is applied, so between applications this runs
            // on every new reading.
            output = controlOutput(threadedSyncExperiment, threadedCell);
            if (isDEBUG()) {
              sysOutCapturer.printLnAndLog("Done calculating new cell "
                + threadedCell.getCELL_ID() + " potential: "
                + String.format("%.3f", output) + " V.");
            }
            if (!threadedCell.isQUIET() || isDEBUG()) {
              sysOutCapturer.printLnAndLog("Time difference: "
                + ((NOW - LAST_TIME) / 1000) + " sec");
              sysOutCapturer.printLnAndLog("Interval: "
                + (Controller.this.getSAMPLE_INTERVAL() / 1000) + " sec");
              sysOutCapturer.printLnAndLog("Control result: "
                + String.format("%.3f", output) + " V");
            }
          }
          /*
           * Remember the recently recorded values to be able to look into the recent
           * past of the control.
           */
          if (isDEBUG()) {
            sysOutCapturer.printLnAndLog("Remembering.");
          }
          // Every new reading is remembered. output repeats the last computed value when no
          // control ran in this pass.
          remember(threadedCell.getREFERENCE_READING().getVOLTAGE(),
            threadedCell.getCELL_READING().getVOLTAGE(),
            threadedCell.getRESISTOR_READING().getVOLTAGE(), threadedCell.
              getPOWER_SUPPLY_READING().getVOLTAGE(), threadedCell.
              getPOWER_SUPPLY_READING().getCURRENT(), output,
            threadedCell.isQUIET());
          /*
           * Call threadedController to write data and threadedCell to update
           * LAST_LOG to
           * reset the logging interval.
           */
          if (NOW - threadedCell.getLAST_LOG() >= threadedCell.getLOG_INTERVAL()
            // Check if reading and writing balance
            && LAST_TIMES.length <= (NOW - FIRST_TIME) / threadedCell.
              getSAMPLE_INTERVAL()) {
            // Logging needs the log interval to have elapsed. It also needs enough time since
            // FIRST_TIME to fill all 20 buffer slots. Example: with a 1000 ms sample interval,
            // (NOW - FIRST_TIME) / 1000 must be at least 20, so nothing is logged before 20 s.
            if (isDEBUG()) {
              sysOutCapturer.printLnAndLog("Trying to log.");
            }
            fileHandler.writeData(threadedCell, threadedController, true);
            threadedCell.setLAST_LOG(threadedController.getNOW());
            if (!threadedCell.isQUIET() || isDEBUG()) {
              System.out.println("Logged at "
                + ((threadedController.getNOW() - threadedController.
                  getFIRST_TIME()) / 1000) + " sec.");
            } else {
              sysOut = "\rLogged.";
              if (!sysOutCapturer.printAndLog(sysOut)) {
                sysOutCapturer.print(sysOut);
              }
            }
          }
          // Each pass flags new data, sets RUNNING and wakes the cell monitor.
          this.threadedController.setNEW_DATA(true);
          RUNNING = true;
          if (isDEBUG()) {
            sysOutCapturer.printLnAndLog("Cycler still running.");
          }
          this.threadedController.getCELL_MONITOR().doNotify();
          /*
           * Shutdown if the experiment duration is expired.
           */
          if (threadedCell.getEXPERIMENT_DURATION()
            <= (threadedController.getNOW() - threadedController.getFIRST_TIME())) {
            // The duration is compared against elapsed ms since FIRST_TIME. Setting DONE ends the
            // loop after this pass, and the cell is driven to 0 V first.
            this.threadedController.setDONE(true);
            if (threadedCell.isQUIET()) {
              System.out.println();
            }
            sysOut = "Cell " + threadedCell.getCELL_ID()
              + " done after "
              + ((threadedController.getNOW() - threadedController.getFIRST_TIME())
              / 1000) + " secs.";
            if (!sysOutCapturer.printLnAndLog(sysOut)) {
              sysOutCapturer.printLn(sysOut);
            }
            threadedCell.setCellVoltage(((Reader.PowerSupplyReader) threadedCell.
              getPOWER_SUPPLY().getTHREAD()).getThreadedSyncScanner(),
              ((Reader.RelayReader) threadedCell.
              getRELAY().getTHREAD()).getThreadedSyncScanner(), 0.0);
            if (this.threadedController.isDEBUG()) {
              sysOutCapturer.printLnAndLog("Cell voltage set to zero.");
            }
            threadedCell.getSYNC_CELL().getCELL_VITALS().setDEAD_CELL(true);
            this.threadedSyncExperiment.doNotify();
          }
          // Signal that the control cycle ended.
          threadedCell.getSYNC_CELL().getCELL_VITALS().setDEAD_CELL(false);
          if (isDEBUG()) {
            sysOutCapturer.printAndLog("End of control cycle: "
              + threadedController.getLAST_TIME());
          }
        }
      } // End of the main while loop of the Controller.class
      sysOutCapturer.printLnAndLog("Cycler of cell "
        + threadedCell.getCELL_ID() + " has stopped.");
      // After the loop exits, the cell stays marked dead and its monitor is woken.
      threadedCell.getSYNC_CELL().getCELL_VITALS().setDEAD_CELL(true);
      threadedCell.getSYNC_CELL().doNotify();
    } // End of run() of ControlCycler

  }

  /**
   * Method to run a chronoamperometric experiment.
   *
   * @param cellMonitor The cell monitor associated with the samle batch.
   * @param syncCells The synchronized cells.
   * @param cell The chronoamperometric cell.
   * @param syncScanners The synchronized scanners.
   * @param CLI CLI or GUI.
   * @return The synchonized cell.
   */
  SynchronizeObj.SynchronizedCell runCA(CareUnit.CellVitals cellMonitor,
    ArrayList<SynchronizeObj.SynchronizedCell> syncCells,
    Cells.Cell.Chronoamperometry cell,
    ArrayList<SynchronizeObj.SynchronizeReader> syncScanners,
    boolean CLI) {
    /*
       * Set the values for the controller so it knows what to calculate upon.
       */
    this.setSETPOINT(cell.getSET_POTENTIAL());
    // Method references read the current arrays on every call, so these see each in-place update
    // made by remember.
    this.setUSER_VALUE1(this::getLAST_POWER_SUPPLY_VOLTAGES);
    this.setUSER_VALUE2(this::getLAST_POWER_SUPPLY_CURRENTS);
    this.setSAMPLE_INTERVAL(cell.getSAMPLE_INTERVAL());
    this.setCLI(CLI);
    this.setDEBUG(cell.isDEBUG());
    // Give the cell its monitor and add the controller to the cell.
    cell.setSYNC_CELL(cellMonitor.getCELL_MONITOR());
    cell.setCONTROLLER(this);
    /* 
         * Start the control cycler to get things rolling.
     */
    ControlCycler controlCycler
      = new ControlCycler(cell, this, new SynchronizeObj(), syncScanners);
    // Get the CellVitals from CellMonitor to deal with the new cell.
    cellMonitor = cellMonitor.monitorCell(cell, syncCells);
    this.setCELL_MONITOR(cellMonitor.getCELL_MONITOR());
    // The cycler thread starts once CELL_MONITOR is set, as run reads it after each cycle.
    controlCycler.start();
    controlCycler.setRUNNING(true);
    cellMonitor.getCELL_MONITOR().setTHREAD(controlCycler);
    for (int i = 0; i < syncCells.size(); i++) {
      // Synchronized cells are matched by position: cell ID n belongs to index n-1.
      if (i + 1 == cell.getCELL_ID()) {
        syncCells.get(i).setCONTROL_CYCLER(controlCycler);
        syncCells.get(i).setCELL_VITALS(cellMonitor);
      }
    }
    System.out.println("Chronoamperometric cell " + cell.getCELL_ID()
      + " is running.");
    for (SynchronizeObj.SynchronizedCell syncCell : cellMonitor.getSYNC_CELLS()) {
      if (cell.getSYNC_CELL().equals(syncCell)) {
        // This is the synchronized cell equal to the cell's SYNC_CELL.
        return syncCell;
      }
    }
    // Returned when no synchronized cell equals the cell's SYNC_CELL.
    return null;
  }

  /**
   * Simple moving average for an array.
   *
   * @param lastOut The lastOut readings to measure the potential of the
   * counter/auxiliary electrode VS soce
   * @return The moving average.
   */
  public double movingAvg(float[] lastOut) {
    float lastOutSum = 0;
    // All 20 slots are summed, including unfilled zeros. Early averages are therefore pulled
    // toward zero. Example: five readings of 1.0 give 0.25.
    for (float lastValue : lastOut) {
      lastOutSum += lastValue;
    }
    // For an empty array this is 0 / 0, which gives NaN.
    this.setMOVING_AVG(lastOutSum / lastOut.length);
    return this.getMOVING_AVG();
  }

  /**
   * Cell model for scaling small capacitances on the electrodes.
   *
   * @param controlCycle The time until the next recording of data and control
   * calculations.
   * @param lastInterval The time that passed since last performing control
   * calculations.
   * @param workingPotential The eelctrode potential vs SOC
   * @param current The current flowing through the electrodes.
   * @param cellPotential The current cell potential as measured between
   * electrodes.
   * @param powerSupplyVoltage The voltage the power supply is currently
   * applying (ideally the same as the cell voltage)
   * @param sign The sign of the power supply voltage as a character
   * @param newPowerSupplyVoltage The new voltage to apply with the power supply.
   * @param newSign The sign of newPowerSupplyVoltage.
   * @return The new voltage the power supply will apply.
   */
  private float capacitorModel(long controlCycle, long lastInterval,
    float workingPotential, float current, float cellPotential,
    float powerSupplyVoltage, char sign, float newPowerSupplyVoltage,
    char newSign) {
    /*
       * Take the current that is measured at the beginning of the control cycle
       * to determine the current to check for changes against.
     */
    if (controlCycle - lastInterval >= controlCycle - 2
      * this.getSAMPLE_INTERVAL()) {
      // The first-loop current is captured only while no more than two sample intervals have
      // passed since the last applied output. In other words, this tests lastInterval <= 2 *
      // SAMPLE_INTERVAL. Example: 1000 ms interval, 5000 ms cycle, 1500 ms elapsed gives 3500 >=
      // 3000, so it is captured.
      this.setFIRST_LOOP_CURRENT(current);
    }
    // The last loop current is compared before it takes the current one.
    float lastLoopCurrent = this.getLAST_LOOP_CURRENT();
    this.setLAST_LOOP_CURRENT(current);
    // Current is not zero and differs from the last loop current by more than
    // 1.01 times the last loop current.
    if (current != 0 && Math.abs(current
      - lastLoopCurrent) > Math.abs(lastLoopCurrent
        * 1.01)) {
      /*
       * The current difference between the start of the control cycle and
       * now times the sample interval is the charge stored in the capacitor.
       */
      float Q = Math.abs(this.getLAST_LOOP_CURRENT()
        - this.getFIRST_LOOP_CURRENT())
        * this.getSAMPLE_INTERVAL() / 1000.0F;
      // Get current capacitance from above charge Q and the measured cell
      // potential as capacitance is measured in farad (F: C/V)
      float C = Q / cellPotential;
      /*
         * Calculate the resistance and multiply resistance and capacitance to
         * get RC time constant in seconds
       */
      float R = cellPotential / current;
      // Calculate the initial charging voltage from RC time constant and
      // charged voltage
      float V0 = (float) (cellPotential
        / (1.0 - Math.exp(1.0F / (R * C))));
      // Apply the calculated loading voltage V0 to the applied power supply voltage
      if (V0 != 0.0) {
        // Q is the current change times the sample interval, converted from ms to seconds.
        // Example: 2 mA over 1000 ms gives 0.002 C. C = Q / V and R = V / I, so R * C = Q / I.
        // Example: 0.002 C at 10 mA gives RC 0.2 s and exp(5) ≈ 148.4. A 1 V cell then gives V0 =
        // 1 / (1 - 148.4) ≈ -0.0068 V. Because exp(1/RC) > 1 for positive RC, V0 is negative, so
        // only its magnitude is added, away from zero. A zero newPowerSupplyVoltage stays zero.
        if (newPowerSupplyVoltage > 0) {
          newPowerSupplyVoltage += Math.abs(V0);
        } else if (newPowerSupplyVoltage < 0) {
          newPowerSupplyVoltage -= Math.abs(V0);
        }
        /*
             * Display the current status to the user and give new power supply voltage
             * based on calculated capacitor's loading voltage.
         */
        System.out.print("\033[2K");
        System.out.print("\rRef: "
          + (String.format("%.3f", workingPotential)) + " V "
          + "| cel: " + (String.format("%.3f", cellPotential))
          + " V "
          + "| cur: " + (String.format("%d", (int) (current * 1000)))
          + " mA | " + "diff: "
          + String.format("%.3f", Math.abs(this.getLAST_LOOP_CURRENT()
            - this.getFIRST_LOOP_CURRENT()) * 1000) + " mA "
          + "| tol " + String.format("%.3f",
            Math.abs((this.getFIRST_LOOP_CURRENT() * 0.01) * 1000))
          + " mA "
          + "| cap: " + String.format("%.3f", C * 1000) + " mF "
          + "| load: " + String.format("%.3f", V0) + " V "
          + "| new: " + String.format("%.3f", newPowerSupplyVoltage)
          + " V (" + newSign + ") "
          + "| next: " + ((controlCycle - lastInterval) / 1000) + " sec ");
      }
    } else {
      System.out.print("\033[2K");
      System.out.print("\rRef: "
        + (String.format("%.3f", workingPotential)) + " V "
        + "| cel: " + (String.format("%.3f", cellPotential)) + " V "
        + "| cur: " + (String.format("%d", (int) (current * 1000)))
        + " mA | " + "PS: "
        + String.format("%.3f", Math.abs(powerSupplyVoltage))
        + " V (" + sign + ")"
        + " | next: " + ((controlCycle - lastInterval) / 1000) + " sec ");
    }
    // The result is the scaled supply voltage, possibly enlarged by |V0|. It is not clamped here;
    // controlOutput applies the noise floor and limits.
    return newPowerSupplyVoltage;
  }

  /**
   * Checks whether the latest value lies inside the noise band around the
   * moving average of the given readings.
   *
   * @param lastValues The lasOut readings to measure the potential of the
   * counter/auxiliary electrode VS soce
   * @param cell The cell object
   * @return TRUE if stable
   */
  private boolean stable(float[] lastValues, Cells.Cell cell) {
    double movingAvg;

    movingAvg = movingAvg(lastValues);
    System.out.printf("Mov avg: %.4f%n", movingAvg);

    // The band is ±NOISE_LEVEL as a fraction of the average. Example: average 2.0 with noise 0.05
    // gives (1.9, 2.1).
    final double high = movingAvg
      + (movingAvg * cell.getNOISE_LEVEL());
    final double low = movingAvg
      - (movingAvg * cell.getNOISE_LEVEL());

    if (movingAvg > 0) {
      if (lastValues[0] < high && lastValues[0] > low) {
        System.out.println("Stable.");
        this.setDONE(true);
      } else {
        System.out.println("Not stable.");
        this.setDONE(false);
      }
    } else if (movingAvg < 0) {
      // For a negative average, high lies below low, so the comparisons are reversed. Example:
      // -2.0 gives the band (-2.1, -1.9).
      if (lastValues[0] > high && lastValues[0] < low) {
        System.out.println("Stable.");
        this.setDONE(true);
      } else {
        System.out.println("Not stable.");
        this.setDONE(false);
      }
    }
    // With an average of exactly zero, DONE is left as it was. DONE set to true also ends the
    // cycler loop.
    return this.isDONE();
  }

}
