/*
 * Models the instruments of a potentiostat rig. The base class holds each module's settings: ID,
 * driver name, bus, serial communicator, channel count and state flags. The nested PowerSupply,
 * Voltmeter and Relay subclasses each pick a driver by matching DRIVER_STRING, initialize it
 * through a SynchronizeReader, and scan by calling that driver, then return the module's
 * RECENT_READINGS array. Requests travel as SerialData objects queued on a SynchronizeReader and
 * are run by the module's SerialThread. The static checkHardware sends an identification query to
 * every serial module through genericSend. Most unsupported-driver branches end the process with
 * System.exit.
 */
package backend;

import backend.CareUnit.ReaderVitals;
import backend.DataElements.SerialData;
import backend.ModuleDrivers.GwInstek2303S;
import backend.ModuleDrivers.Keithley2700;
import backend.ModuleDrivers.R8xDPDTCNrevA;
import backend.SerialInterface.SerialCommunicator.SerialThread;

import director.PotentiostatException.NoModuleResponseException;
import director.SynchronizeObj;
import director.SynchronizeObj.SynchronizeReader;

import frontend.CLI;

import java.util.ArrayList;
import java.util.Scanner;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.xml.bind.DatatypeConverter;

/**
 * Base record for one instrument; the nested subclasses add driver-specific state and operations,
 * and many paths here read MODULE_COMMUNICATOR without a null check.
 */
public class PotentiostatModule {
	private int MODULE_ID = 0;
	private String DRIVER_STRING; // Used to match a driver
	private ModuleDrivers DRIVER; // Interface for driver methods
	private Thread THREAD;
	private boolean POWER_SUPPLY = false;
	private boolean VOLTMETER = false;
	private boolean AMMETER = false;
	private boolean RELAY = false;
	private char MODULE_BUS; // 's' = serial, 'u' = usb
	private SerialThread MODULE_COMMUNICATOR = null;
	private char MODULE_TYPE;
	private int CHANNEL_COUNT;
	private int ACTIVE_CHANNEL = 0;
	private long SAMPLE_INTERVAL;
	private ReaderVitals READER_VITALS = null;
	private boolean NEW_READING = false;
	private boolean BUSY = false;
	/**
	 * When true, scan, setVoltage and the interrupt message in genericSend skip their console
	 * output; messages that precede System.exit still print.
	 */
	private boolean QUIET = false;
    /**
     * Seven, the same number of colon-terminated fields that buildModuleString writes.
     */
    public static int FIELDS = 7;

	public int getMODULE_ID() {
		return MODULE_ID;
	}
	public void setMODULE_ID(int MODULE_ID) {
		this.MODULE_ID = MODULE_ID;
	}

	public String getDRIVER_STRING() {
		return DRIVER_STRING;
	}
	public void setDRIVER_STRING(String DRIVER_STRING) {
		this.DRIVER_STRING = DRIVER_STRING;
	}
	
	ModuleDrivers getDRIVER() {
		return DRIVER;
	}
	public void setDRIVER(ModuleDrivers DRIVER) {
		this.DRIVER = DRIVER;
	}

	public Thread getTHREAD() {
		return THREAD;
	}
	public void setTHREAD(Thread THREAD) {
		this.THREAD = THREAD;
	}

	public boolean isPOWER_SUPPLY() {
		return POWER_SUPPLY;
	}
	public void setPOWER_SUPPLY(boolean POWER_SUPPLY) {
		this.POWER_SUPPLY = POWER_SUPPLY;
	}

	public boolean isVOLTMETER() {
		return VOLTMETER;
	}
	public void setVOLTMETER(boolean VOLTMETER) {
		this.VOLTMETER = VOLTMETER;
	}

	public boolean isAMMETER() {
		return AMMETER;
	}
	public void setAMMETER(boolean AMMETER) {
		this.AMMETER = AMMETER;
	}

	public boolean isRELAY() {
		return RELAY;
	}
	public void setRELAY(boolean RELAY) {
		this.RELAY = RELAY;
	}

	public char getMODULE_BUS() {
		return MODULE_BUS;
	}
	public void setMODULE_BUS(char MODULE_BUS) {
		this.MODULE_BUS = MODULE_BUS;
	}

	public SerialThread getMODULE_COMMUNICATOR() {
		return MODULE_COMMUNICATOR;
	}
	public void setMODULE_COMMUNICATOR(SerialThread MODULE_COMMUNICATOR) {
		this.MODULE_COMMUNICATOR = MODULE_COMMUNICATOR;
	}

	private char getMODULE_TYPE() {
		return MODULE_TYPE;
	}
	public void setMODULE_TYPE(char MODULE_TYPE) {
		this.MODULE_TYPE = MODULE_TYPE;
	}

	int getCHANNEL_COUNT() {
		return CHANNEL_COUNT;
	}
	public void setCHANNEL_COUNT(int CHANNEL_COUNT) {
		this.CHANNEL_COUNT = CHANNEL_COUNT;
	}

	public int getACTIVE_CHANNEL() {
		return ACTIVE_CHANNEL;
	}
	public void setACTIVE_CHANNEL(int ACTIVE_CHANNEL) {
		this.ACTIVE_CHANNEL = ACTIVE_CHANNEL;
	}

	public long getSAMPLE_INTERVAL() {
		return SAMPLE_INTERVAL;
	}
	public void setSAMPLE_INTERVAL(long SAMPLE_INTERVAL) {
		this.SAMPLE_INTERVAL = SAMPLE_INTERVAL;
	}

	public ReaderVitals getREADER_VITALS() {
		return READER_VITALS;
	}
	public void setREADER_VITALS(ReaderVitals READER_VITALS) {
		this.READER_VITALS = READER_VITALS;
	}
	
	public boolean isNEW_READING() {
		return NEW_READING;
	}
	void setNEW_READING(boolean NEW_READING) {
		this.NEW_READING = NEW_READING;
	}

	public boolean isBUSY() {
		return BUSY;
	}
	void setBUSY(boolean BUSY) {
		this.BUSY = BUSY;
	}

	public boolean isQUIET() {
		return QUIET;
	}
	public void setQUIET(boolean QUIET) {
		this.QUIET = QUIET;
	}

	/**
	 * instrumentId is an index into the list, not a MODULE_ID. Module 3 with driver Keithley2700,
	 * bus 's', baud 9600, type 'v', port COM1 and 20 channels gives
	 * "3:Keithley2700:s:9600:v:COM1:20:", with a trailing colon. Baud rate and port name come from
	 * the communicator, so it must be set.
	 */
	public static String buildModuleString(ArrayList<PotentiostatModule> instruments, int instrumentId) {
		String instrumentString = Integer.toString(instruments.get(instrumentId).getMODULE_ID()) + ":";
		instrumentString += instruments.get(instrumentId).getDRIVER_STRING() + ":";
		instrumentString += Character.toString(instruments.get(instrumentId).getMODULE_BUS()) + ":";
		instrumentString += Integer.toString(instruments.get(instrumentId).getMODULE_COMMUNICATOR().getBAUD_RATE()) + ":";
		instrumentString += Character.toString(instruments.get(instrumentId).getMODULE_TYPE()) + ":";
		instrumentString += instruments.get(instrumentId).getMODULE_COMMUNICATOR().getSERIAL_PORT().getPortName() + ":";
		instrumentString += Integer.toString(instruments.get(instrumentId).getCHANNEL_COUNT()) + ":";

		return instrumentString;
	}

	public String genericSend(String sendString, boolean quiet) {
		
		// A new SynchronizeReader is installed on each call, so the queue and last response of any
		// earlier reader are no longer used by this communicator.
		this.getMODULE_COMMUNICATOR().setSYNCHRONIZED_READER(new SynchronizeObj(). new SynchronizeReader());
		// The quiet argument controls the communicator, while the catch below checks this module's
		// own QUIET flag.
		this.getMODULE_COMMUNICATOR().setQUIET(quiet);
		SerialData serialData = new DataElements(). new SerialData();
		serialData.setSENT_STRING(sendString);
		serialData.setRESPONSE_EXPECTED(true);
		try {
			// offer waits at most one millisecond for queue space before giving up.
			this.getMODULE_COMMUNICATOR().getSYNCHRONIZED_READER().getDATA_QUEUE().offer(serialData, 1, TimeUnit.MILLISECONDS);
		}
		catch (InterruptedException ex) {
			if (!this.isQUIET())
				System.out.println("Offering element to queue expired, message: " + ex.getMessage());
		}

		// Run the serial thread on the queued request and return its response
		this.getMODULE_COMMUNICATOR().callSerialThread(this.getMODULE_COMMUNICATOR().getSYNCHRONIZED_READER());
		// The reply text is read from the reader installed above; checkHardware treats an empty
		// string as no response.
		return this.getMODULE_COMMUNICATOR().getSYNCHRONIZED_READER().getLAST_SERIAL_RESPONSE().getRECEIVED_STRING();
		
	}
	
    public static String[] checkHardware(ArrayList<PotentiostatModule> modules, boolean quiet) {
		
    	// Entries follow the order of modules; USB modules leave their entry null.
    	String[] response = new String[modules.size()];
    	
    	if (!quiet) {
    		// The listing uses buildModuleString, so every module here needs a communicator even
    		// before any query is sent.
    		System.out.printf("%d modules selected: %n", modules.size());
    		for (int moduleCounter = 0; moduleCounter < modules.size(); moduleCounter++)
    			System.out.printf("%s%n", PotentiostatModule.buildModuleString(modules, moduleCounter));
    		
    		System.out.println("Checking hardware communication.");
    	}

    	// Request hardware ID
		String idnString = "*IDN?\n";
		for (int i = 0; i < modules.size(); i++) {
			
			// The bus letter is accepted in either case; any other letter is skipped and leaves a
			// null entry.
			if (modules.get(i).getMODULE_BUS() == 's' || modules.get(i).getMODULE_BUS() == 'S') {
				response[i] = modules.get(i).genericSend(idnString, quiet);
				
				// Only in non-quiet mode is the user asked what to do; in quiet mode an empty
				// reply is simply stored.
				if (response[i].isEmpty() && !quiet) {
					System.out.printf("Module %d did not respond. ", 
							modules.get(i).getMODULE_ID());
					// A true answer from CLI.askBoolean ends the whole program with status 0.
					if (CLI.askBoolean("[c]ontinue or [A]bort? ", 'a', 'c'))
						System.exit(0);
				}
			}
			else if (modules.get(i).getMODULE_BUS() == 'u' || modules.get(i).getMODULE_BUS() == 'U')
				System.out.printf("USB drivers not implemented yet. Cannot query identity.%n");
		}  // End for all modules
		
    	return response;
    }

    
    /**
     * Power supply module; driver work is done only for the exact DRIVER_STRING "GwInstek2303S".
     */
    public static class PowerSupply extends PotentiostatModule {

		private String RECENT_RESPONSE = "";
		private Reading[] RECENT_READINGS;
		private double MAX_OUT;
		private double MIN_OUT;
		private double MAX_POWER;
		private double REL_VOLT_NOISE;
		private double ABS_VOLT_NOISE;		

		String getRECENT_RESPONSE() {
			return RECENT_RESPONSE;
		}
		void setRECENT_RESPONSE(String RECENT_RESPONSE) {
			this.RECENT_RESPONSE = RECENT_RESPONSE;
		}

		public Reading[] getRECENT_READINGS() {
			return RECENT_READINGS;
		}
		void setRECENT_READINGS(Reading[] RECENT_READINGS) {
			this.RECENT_READINGS = RECENT_READINGS;
		}

		public double getMAX_OUT() {
			return MAX_OUT;
		}
		public void setMAX_OUT(double MAX_OUT) {
			this.MAX_OUT = MAX_OUT;
		}

		public double getMIN_OUT() {
			return MIN_OUT;
		}
		public void setMIN_OUT(double MIN_OUT) {
			this.MIN_OUT = MIN_OUT;
		}

		public double getMAX_POWER() {
			return MAX_POWER;
		}
		public void setMAX_POWER(double MAX_POWER) {
			this.MAX_POWER = MAX_POWER;
		}

		public double getREL_VOLT_NOISE() {
			return REL_VOLT_NOISE;
		}
		void setREL_VOLT_NOISE(double REL_VOLT_NOISE) {
			this.REL_VOLT_NOISE = REL_VOLT_NOISE;
		}

		public double getABS_VOLT_NOISE() {
			return ABS_VOLT_NOISE;
		}
		void setABS_VOLT_NOISE(double ABS_VOLT_NOISE) {
			this.ABS_VOLT_NOISE = ABS_VOLT_NOISE;
		}

		/**
		 * Synchronized on this module so two voltage writes cannot interleave. Returns false only
		 * after three failed writes; any driver other than GwInstek2303S exits the process
		 * instead.
		 */
		public synchronized boolean setVoltage(SynchronizeReader powerSupplyReader, int powerSupplyChannel, double outputVoltage, boolean applyVoltage) {

			if (!this.isQUIET())
				System.out.printf("Instrument #%d address: %s channel %d.%n",
					this.getMODULE_ID(),
					this.getMODULE_COMMUNICATOR().getSERIAL_PORT().getPortName(),
					powerSupplyChannel);
			
			boolean success = false;
			if (this.getDRIVER_STRING().equals("GwInstek2303S")) {
				// A new driver object is built for this call, rather than reusing the one returned
				// by getDRIVER.
				GwInstek2303S gwInstek2303S = new GwInstek2303S();

				// Write to the power supply up to three times
				for (int i = 0; i < 3; i++) {
					success = gwInstek2303S.setOutVoltage(powerSupplyReader, powerSupplyChannel, outputVoltage, applyVoltage);
					// Setting i to 3 ends the loop after the first successful write.
					if (success)
						i = 3;
					else {
						// Between failed attempts the reader waits the driver's sample interval,
						// so three failures cost two waits.
						powerSupplyReader.doWait(GwInstek2303S.getSampleInterval());
					}
				}
			}
			else {
				System.out.println("Only GwInstek 2303S power supplies are supported. Aborting.");
				System.exit(1);
			}

			return success;
		}
		
		/**
		 * scanAllChannels failing ends the process with status 1. After a successful read, the
		 * returned array is whatever RECENT_READINGS holds once insertReadings has run.
		 */
		public synchronized Reading[] scan(SynchronizeReader syncReader) {
			
			if (this.getDRIVER_STRING().equals("GwInstek2303S")) {
				// Needs the stored driver to be a GwInstek2303S instance; another type throws
				// ClassCastException, and null fails on getTIMEOUT.
				GwInstek2303S gwInstek2303S = (GwInstek2303S) this.getDRIVER();
				// The timeout goes to the module held by syncReader, which need not be this
				// object.
				syncReader.getMODULE().getMODULE_COMMUNICATOR().setTIMEOUT(gwInstek2303S.getTIMEOUT());

				// Scan all channels of power supply
				if (!gwInstek2303S.scanAllChannels(syncReader, this)) {
					System.out.println("Could not read power supply " + 
				this.getDRIVER_STRING() + ". Aborting.");
					System.exit(1);
				}
				if (!this.isQUIET())
					System.out.println(this.getRECENT_RESPONSE());

				// Process instrument reading
				if (!gwInstek2303S.insertReadings(this) && !this.isQUIET()) {
					// Both this return and the final one give the same field, so a failed insert
					// hands back the readings from before it. In quiet mode the failure is silent.
					System.out.println("Could not process power supply " + this.getMODULE_ID() + " reading.");
					return this.getRECENT_READINGS();
				}
			}
			else {
				System.out.println("Only the GwInstek2303S power supply is implemented.");
				System.exit(1);
			}
			
			return this.getRECENT_READINGS();
		}

		/**
		 * One channel's voltage and current, with a TIME value recorded for it.
		 */
		public static class Reading {

			private int CHANNEL;
			private float VOLTAGE;
			private float CURRENT;
			private long TIME;

			int getCHANNEL() {
				return CHANNEL;
			}
			void setCHANNEL(int CHANNEL) {
				this.CHANNEL = CHANNEL;
			}

			public float getVOLTAGE() {
				return VOLTAGE;
			}
			void setVOLTAGE(float VOLTAGE) {
				this.VOLTAGE = VOLTAGE;
			}

			public float getCURRENT() {
				return CURRENT;
			}
			void setCURRENT(float CURRENT) {
				this.CURRENT = CURRENT;
			}

			public long getTIME() {
				return TIME;
			}
			void setTIME(long TIME) {
				this.TIME = TIME;
			}

			/**
			 * Indexes the readings array by position up to CHANNEL_COUNT, so the array must have
			 * at least that many entries. Only voltage is printed.
			 */
			static void dumpAllReadings(PowerSupply powerSupply) {
				System.out.println("Power supply readings:");
				for (int channelCounter = 0; channelCounter < powerSupply.getCHANNEL_COUNT(); channelCounter++) {
					System.out.printf("Channel %d reading: %s V%n", 
							powerSupply.getRECENT_READINGS()[channelCounter].getCHANNEL(), 
							powerSupply.getRECENT_READINGS()[channelCounter].getVOLTAGE());
				}		
			}
		} // End class Reading

		// Implementations of power supply methods
	    public synchronized boolean loadDriver(SynchronizeReader syncScanner) {

			// Module busy, software not ready
	    	syncScanner.setREADY(false);
			
			// Select drivers, implemented as separate classes for polymorphism
			Scanner powerSupplyScanner = new Scanner(this.getDRIVER_STRING());
			// Scanner.next with a pattern returns the first whitespace-separated token only if it
			// equals the driver name, otherwise it throws InputMismatchException. "GwInstek2303S
			// extra" therefore matches, and a mismatch surfaces as that exception.
			String matchString = powerSupplyScanner.next("GwInstek2303S");
			powerSupplyScanner.close();

			// Initialize the respective power supply
			if (matchString.equals("GwInstek2303S")) {
				GwInstek2303S gwInstek2303S = new GwInstek2303S();
				gwInstek2303S.initialize(this, syncScanner);
				// READY was cleared at the start, so the reader is not marked ready until
				// initialize has returned.
				syncScanner.setREADY(true);
				return true;
			} else {
				System.out.println("Only GwInstek 2303S power supplies are supported. Aborting.");
				System.exit(1);
			}

			syncScanner.setREADY(true);
			return false;
		}
		
	} // End class PowerSupply
    
	
	/**
	 * Voltmeter module; scanning and driver loading are handled only for "Keithley2700".
	 */
	public static class Voltmeter extends PotentiostatModule {

		private String RECENT_RESPONSE;
		private Reading[] RECENT_READINGS;
		private boolean IS_DC;
		private boolean IS_AC;
		private boolean IS_AUTO_RANGE;
		/**
		 * Starting range value, used until setRANGE replaces it.
		 */
		private double RANGE = 0.00001;
		private int FREQUENCY;
		private boolean LOG_DATA = false;
		private String LOGFILE = "voltmeter_log.csv";
		private boolean LOGFILE_INUSE = false;
		private boolean LOG_TEMPERATURE;
		
		String getRECENT_RESPONSE() {
			return RECENT_RESPONSE;
		}
		void setRECENT_RESPONSE(String RECENT_RESPONSE) {
			this.RECENT_RESPONSE = RECENT_RESPONSE;
		}

		public Reading[] getRECENT_READINGS() {
			return RECENT_READINGS;
		}
		void setRECENT_READINGS(Reading[] RECENT_READINGS) {
			this.RECENT_READINGS = RECENT_READINGS;
		}

		public boolean IS_DC() {
			return IS_DC;
		}
		public void setIS_DC(boolean IS_DC) {
			this.IS_DC = IS_DC;
		}

		public boolean IS_AC() {
			return IS_AC;
		}
		public void setIS_AC(boolean IS_AC) {
			this.IS_AC = IS_AC;
		}

		public boolean IS_AUTO_RANGE() {
			return IS_AUTO_RANGE;
		}
		public void setIS_AUTO_RANGE(boolean IS_AUTO_RANGE) {
			this.IS_AUTO_RANGE = IS_AUTO_RANGE;
		}

		public double getRANGE() {
			return RANGE;
		}
		public void setRANGE(double RANGE) {
			this.RANGE = RANGE;
		}

		public int getFREQUENCY() {
			return FREQUENCY;
		}
		public void setFREQUENCY(int FREQUENCY) {
			this.FREQUENCY = FREQUENCY;
		}

		public boolean isLOG_DATA() {
			return LOG_DATA;
		}
		public void setLOG_DATA(boolean LOG_DATA) {
			this.LOG_DATA = LOG_DATA;
		}

		public String getLOGFILE() {
			return LOGFILE;
		}
		public void setLOGFILE(String LOGFILE) {
			this.LOGFILE = LOGFILE;
		}

		public boolean isLOGFILE_INUSE() {
			return LOGFILE_INUSE;
		}
		public void setLOGFILE_INUSE(boolean LOGFILE_INUSE) {
			this.LOGFILE_INUSE = LOGFILE_INUSE;
		}

		public boolean isLOG_TEMPERATURE() {
			return LOG_TEMPERATURE;
		}
		public void setLOG_TEMPERATURE(boolean LOG_TEMPERATURE) {
			this.LOG_TEMPERATURE = LOG_TEMPERATURE;
		}

		// Implementation of voltmeter methods
		public Reading[] scan(SynchronizeReader syncScanner) {
			
			// Exact comparison here, unlike loadDriver, which checks only the first token.
			if (this.getDRIVER_STRING().equals("Keithley2700")) {
				Keithley2700 keithley2700 = (Keithley2700) this.getDRIVER();
				// Scan multiple channels
				for (int i = 0; i < 3; i++) {
					// The driver timeout is stored as the sample interval of the module held by
					// the reader, not as a communicator timeout as in the power supply scan.
					syncScanner.getMODULE().setSAMPLE_INTERVAL(keithley2700.getTIMEOUT());
					// Up to three scan attempts; after three empty strings the code still goes on
					// to insertReadings.
					String result = keithley2700.scanAllChannels(syncScanner);
					
					try {
						// isEmpty on a null result throws NullPointerException, which the catch
						// turns into a null return.
						if (!result.isEmpty())
							i = 3;
					}
					catch (NullPointerException ex) {
						// The concatenated result prints as "null" here, because this branch is
						// reached only with a null result.
						System.out.println("Empty voltmeter response " + result + ", message: " + ex.getMessage());
						return null;
					}
				}
				if (!this.isQUIET())
					System.out.println(this.getRECENT_RESPONSE());

				// Process instrument reading
				if (!keithley2700.insertReadings(this)) {
					// On a processing failure the instrument is reset and cleared, and the caller
					// gets null rather than older readings.
					keithley2700.resetClear(syncScanner);
					return null;
				}
			}
			else {
				System.out.println("Only the Keithley 2700 voltmeter is implemented.");
				System.exit(1);
			}
			
			return this.getRECENT_READINGS();
		}

		public static class Reading {

			private int CHANNEL;
			private float VOLTAGE;
			private long TIME;
			/**
			 * Polarity starts positive and must be changed explicitly with setPOSITIVE.
			 */
			private boolean POSITIVE = true;

			public int getCHANNEL() {
				return CHANNEL;
			}
			void setCHANNEL(int CHANNEL) {
				this.CHANNEL = CHANNEL;
			}

			public float getVOLTAGE() {
				return VOLTAGE;
			}
			void setVOLTAGE(float VOLTAGE) {
				this.VOLTAGE = VOLTAGE;
			}

			public long getTIME() {
				return TIME;
			}
			void setTIME(long TIME) {
				this.TIME = TIME;
			}

			public boolean isPOSITIVE() {
				return POSITIVE;
			}
			public void setPOSITIVE(boolean POSITIVE) {
				this.POSITIVE = POSITIVE;
			}

			static void dumpAllReadings(Voltmeter voltmeter) {
				System.out.println("Voltmeter readings:");
				for (int channelCounter = 0; channelCounter < voltmeter.getCHANNEL_COUNT(); channelCounter++) {
					System.out.printf("Channel %d reading: %s V%n", 
							voltmeter.getRECENT_READINGS()[channelCounter].getCHANNEL(), 
							voltmeter.getRECENT_READINGS()[channelCounter].getVOLTAGE());
				}		
			}
		} // End Reading class
		
		/**
		 * Same sequence as the power supply: clear READY, match the first token of DRIVER_STRING,
		 * initialize a new driver with this module, then set READY. A non-matching token throws
		 * from Scanner.next.
		 */
		public boolean loadDriver(SynchronizeReader syncScanner) {
			
			// Module busy, software not ready
			syncScanner.setREADY(false);

			// Select drivers, implemented as separate classes for polymorphism
			Scanner scanner = new Scanner(this.getDRIVER_STRING());
			String matchString = scanner.next("Keithley2700");
			scanner.close();

			// Initialize the voltmeter
			if (matchString.equals("Keithley2700")) {
				Keithley2700 keithley2700 = new Keithley2700();
				keithley2700.initialize(this, syncScanner);
				syncScanner.setREADY(true);
				return true;
			} else {
				System.out.println("Only Keithley 2700 voltmeters supported. Aborting");
				System.exit(1);	
			}

			// Module not busy, software ready
			syncScanner.setREADY(true);
			return false;
		}

	} // End class Voltmeter

	
	/**
	 * Relay board module; queries and switching go through a new or stored R8xDPDTCNrevA driver
	 * object.
	 */
	public static class Relay extends PotentiostatModule {

		private char BOARD_NUMBER;
		private Reading[] RECENT_READINGS;
		/**
		 * Raw bytes of the last board reply; scan prints them in hex.
		 */
		private byte[] RECENT_RESPONSE;

		public char getBOARD_NUMBER() {
			return BOARD_NUMBER;
		}
		public void setBOARD_NUMBER(char BOARD_NUMBER) {
			this.BOARD_NUMBER = BOARD_NUMBER;
		}

		public Reading[] getRECENT_READINGS() {
			return RECENT_READINGS;
		}
		void setRECENT_READINGS(Reading[] RECENT_READINGS) {
			this.RECENT_READINGS = RECENT_READINGS;
		}

		byte[] getRECENT_RESPONSE() {
			return RECENT_RESPONSE;
		}
		void setRECENT_RESPONSE(byte[] RECENT_RESPONSE) {
			this.RECENT_RESPONSE = RECENT_RESPONSE;
		}
	
		// Implementation of relay methods
		public boolean testRelay(SynchronizeReader syncScanner, boolean thoroughTest) {

			// Start with an empty data queue
			syncScanner.setDATA_QUEUE(new LinkedBlockingQueue<SerialData>());

			// Test turn on and off; each loop ends after its first successful pass
			for (int i = 0; i < 3; i++) {
				// A failure on the one pass returns false at once, with no retry.
				if (!this.switchAllChannels(syncScanner, true)) {
					System.out.println("Could not switch all channels on.");
					return false;
				}
				i = 3;
			}
			System.out.println("All channels on.");
			for (int i = 0; i < 3; i++) {
				if (!this.switchAllChannels(syncScanner, false)) {
					System.out.println("Could not switch all channels off.");
					return false;
				}
				i = 3;
			}
			System.out.println("All channels off.");

			// Test individual channels
			if (thoroughTest) {
				// A failed channel returns false immediately, leaving channels already switched on
				// in that state.
				int channel;
				// channelOnOff sets CHANNEL_COUNT to 8, and the bound is re-read on each pass, so
				// from the second channel on the loop runs to 8. The off loop starts at the last
				// channel switched on.
				for (channel = 1; channel <= this.getCHANNEL_COUNT(); channel++) {
					// The cast gives character codes 1, 2, ... 8, not the digit characters '1' to
					// '8'.
					if (!this.channelOnOff(syncScanner, (char) channel, true))
						return false;
				}
				for (channel--; channel > 0; channel--) {
					if (!this.channelOnOff(syncScanner, (char) channel, false))
						return false;
				}
			}
			return true;
		}


		public boolean channelOnOff(SynchronizeReader syncScanner, char channel, boolean onOff) {

			if (this.getDRIVER_STRING().equals("R8xDPDTCNrevA")) {
				R8xDPDTCNrevA relayBoard = new R8xDPDTCNrevA();
				// CHANNEL_COUNT is overwritten on every call, whatever it held before.
				this.setCHANNEL_COUNT(R8xDPDTCNrevA.CHANNEL_NUMBER);
				if (!relayBoard.oneChannelOnOff(syncScanner, channel, onOff))
					return false;
			}
			else {
				// Unlike most driver checks in this file, an unknown relay returns false instead
				// of exiting.
				System.out.println("Unknown relay type");
				return false;
			}
			return true;
		}

		boolean switchAllChannels(SynchronizeReader syncScanner, boolean onOff) {

			if (this.getDRIVER_STRING().equals("R8xDPDTCNrevA")) {
				R8xDPDTCNrevA relayBoard = new R8xDPDTCNrevA();
				// Returns the driver's result directly; any other driver name gives false with no
				// message.
				return relayBoard.allChannelsOnOff(syncScanner, onOff);
			} else
				return false;
		}

		public boolean loadDriver(SynchronizeReader syncScanner) {

			// Module busy, software not ready
			syncScanner.setREADY(false);

			// Select drivers, implemented as separate classes for polymorphism
			Scanner relayStringScanner = new Scanner(this.getDRIVER_STRING());
			// Only the first token of DRIVER_STRING is checked, and Scanner.next throws if it is
			// not R8xDPDTCNrevA.
			String matchString = relayStringScanner.next("R8xDPDTCNrevA");
			relayStringScanner.close();

			// Initialize the relays
			if (matchString.equals("R8xDPDTCNrevA")) {
				R8xDPDTCNrevA nciRelays = new R8xDPDTCNrevA();
				// The reader's module is replaced by whatever initialize returns, so later calls
				// through this reader use that object.
				syncScanner.setMODULE(nciRelays.initialize(syncScanner));
				syncScanner.setREADY(true);
				return true;
			}  else {
				System.out.println("Only National Control Instruments relays are supported. Aborting");
				System.exit(1);
			}

			syncScanner.setREADY(true);
			return false;
		}
		

		boolean queryOneRelay(SynchronizeReader syncScanner, char channelNumber) {
			boolean queryResult = false;
			if (this.getDRIVER_STRING().equals("R8xDPDTCNrevA")) {
				R8xDPDTCNrevA nciRelays = new R8xDPDTCNrevA();
				// Query result comes straight from the driver; an unknown board ends the process.
				queryResult = nciRelays.queryOneChannel(syncScanner, channelNumber);
			} else {
				System.out.println("Unknown relay board");
				System.exit(1);
			}
			return queryResult;
		}
		

		/**
		 * Synchronized like the power supply scan. The timeout is applied to the reader's module
		 * communicator before querying all channels.
		 */
		public synchronized Reading[] scan(SynchronizeReader syncScanner) {
			
			if (this.getDRIVER_STRING().equals("R8xDPDTCNrevA")) {
				// Needs the stored driver to be an R8xDPDTCNrevA instance, otherwise the cast
				// throws.
				R8xDPDTCNrevA nciRelays = (R8xDPDTCNrevA) this.getDRIVER();
				syncScanner.getMODULE().getMODULE_COMMUNICATOR().setTIMEOUT(nciRelays.getTIMEOUT());
				
				// Get all relays
				try {
					// A missing response is logged and gives null, as a failed voltmeter scan does;
					// the readings the module already holds are not returned as new ones.
					nciRelays.queryAllChannels(syncScanner);
				}
				catch (NoModuleResponseException ex) {
					System.out.println("No response from relay: " + ex.getMessage());
					return null;
				}

				// For example, reply bytes 0x0F and 0xA0 print as "0FA0".
				if (!this.isQUIET())
					System.out.println("Relay " + this.getMODULE_ID() + " returned: " + 
							DatatypeConverter.printHexBinary(this.getRECENT_RESPONSE()));

				// Process instrument reading
				if (!nciRelays.insertReadings(this) && !this.isQUIET())
					System.out.println("Could not process relay " + this.getMODULE_ID() + " reading.");
			}
			else {
				System.out.println("Only the R8xDPDTCNrevA relay is implemented.");
				System.exit(1);
			}
			
			// Returned even when insertReadings fails, in which case the array is the one held
			// from before.
			return this.getRECENT_READINGS();
		}
		

		public static class Reading {

			private int CHANNEL;
			private long TIME;
			/**
			 * Defaults to false, so a reading that insertReadings never updates reports positive.
			 */
			private boolean NEGATIVE = false;

			int getCHANNEL() {
				return CHANNEL;
			}
			void setCHANNEL(int CHANNEL) {
				this.CHANNEL = CHANNEL;
			}

			long getTIME() {
				return TIME;
			}
			void setTIME(long TIME) {
				this.TIME = TIME;
			}

			public boolean isNEGATIVE() {
				return NEGATIVE;
			}
			void setNEGATIVE(boolean NEGATIVE) {
				this.NEGATIVE = NEGATIVE;
			}

			/**
			 * Reads positions 0 to CHANNEL_COUNT-1, so the readings array must be at least that
			 * long.
			 */
			static void dumpAllReadings(Relay relay) {
				System.out.println("Relay readings:");
				for (int channelCounter = 0; channelCounter < relay.getCHANNEL_COUNT(); channelCounter++) {
					if (relay.getRECENT_READINGS()[channelCounter].isNEGATIVE())
						System.out.print("Channel" +  relay.getRECENT_READINGS()[channelCounter].getCHANNEL() + " reading negative.");
					else
						System.out.print("Channel" + relay.getRECENT_READINGS()[channelCounter].getCHANNEL() + " reading positive.");
					// Integer division drops the remainder: a TIME of 12345 prints as 12.
					System.out.println(" Time: " + (relay.getRECENT_READINGS()[channelCounter].getTIME() / 1000));
				}		
			}
		} // End Reading class


	} // End class Relay

	
} // End PotentiostatModule class
