/*
 * Runs a console questionnaire that gathers USB and serial instrument descriptors, typed in by
 * hand or read from a file, and hands them to UsbInstruments or SerialInterface objects. USB
 * devices become rows of three shorts (vendor ID, product ID, type code), and serial devices
 * become rows of two strings (port name, type). Each list is closed by a row whose type field is
 * 0, or "0" for serial. usbQuestionnaire and serialQuestionnaire pick the source, count the rows
 * before that terminator and copy that many rows into the new object. The input and list-building
 * helpers catch their own exceptions, print the message and end the process with System.exit(1).
 */
package frontend;

import backend.SerialInterface;
import backend.UsbInstruments;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Scanner;

/**
 * Holds only static methods and no fields, so every call starts fresh; each method that reads
 * System.in directly creates its own Scanner on it.
 */
public class SelectModules {
	public static byte[] hexStringToByteArray(String s) {
		// Null or odd-length input, or a character that is no hexadecimal digit, throws
		// IllegalArgumentException. Each pair of characters makes one byte: "1f3b" gives {0x1f,
		// 0x3b}.
		if (s != null && s.length() % 2 != 1) {
			char[] chars = s.toCharArray();
			int len = chars.length;
			byte[] data = new byte[len / 2];
			for (int i = 0; i < len; i += 2) {
				// Character.digit returns -1 for a character that is no digit in radix 16, so both
				// halves of the pair are checked before either is combined.
				if (Character.digit(chars[i], 16) < 0 || Character.digit(chars[i + 1], 16) < 0)
					throw new IllegalArgumentException("Not a hexadecimal ID: " + s);
				// The first character is the high nibble: "3b" gives (3 << 4) + 11 = 59 = 0x3b.
				// The cast to byte turns values above 127 negative, so "ff" is stored as -1.
				data[i / 2] = (byte) ((Character.digit(chars[i], 16) << 4) + Character.digit(chars[i + 1], 16));
			}
			return data;
		} else throw new IllegalArgumentException();
	}

	public static byte [] stringToASCIIBytes (String s) {
		char [] buffer = s.toCharArray();
		byte[] b = new byte[buffer.length];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) buffer[i];
		}
		return b;
	}

	public static short[] buildUsbInstrumentArray(String vendorDeviceId, String productDeviceId,
			String instrumentType) throws Exception {
		try {
			byte[] bytearray = hexStringToByteArray(vendorDeviceId);
			// getShort reads only the first two bytes, high byte first, so "1f3b" becomes 0x1f3b
			// and any bytes past the second are ignored. A two-character ID yields one byte and
			// makes getShort throw. "8086" is stored as the negative short -32634, which %04x
			// still prints as 8086.
			short vendorDeviceIdShort = ByteBuffer.wrap(bytearray).order(ByteOrder.BIG_ENDIAN).getShort();
			bytearray = hexStringToByteArray(productDeviceId);
			short productDeviceIdShort = ByteBuffer.wrap(bytearray).order(ByteOrder.BIG_ENDIAN).getShort();
			bytearray = hexStringToByteArray(instrumentType);
			// The type code goes through the same conversion, so "0001" and "0002" from
			// askUsbInstrumentType become 1 and 2. A file row may carry "0000", which becomes the
			// 0 that ends a list.
			short deviceTypeShort = ByteBuffer.wrap(bytearray).order(ByteOrder.BIG_ENDIAN).getShort();
			short[] deviceArray = { vendorDeviceIdShort, productDeviceIdShort, deviceTypeShort };
			return deviceArray;
		}
		catch (Exception ex) {
			// Any failure above, such as bad hex or too short an ID, ends the program here; the
			// return after this block is reached only if System.exit returns.
			System.out.println("Exception: " + ex.getMessage());
			System.exit(1);
		}
		return null;
	}

	/**
	 * Only the first character of each whitespace-separated token counts, so "power" is read as
	 * 'p'. The loop leaves only through one of the returns or the abort exception. That exception
	 * is caught by this method's own catch, so an abort prints "Exception: Questionnaire aborted."
	 * and exits instead of reaching the caller.
	 */
	public static String askUsbInstrumentType() throws Exception {
		try {
			char deviceCategory;
			Scanner keyboard = new Scanner(System.in);
			System.out.printf("Is this A power supply [p] or voltmeter [v]? [A]bort: ");
			deviceCategory = keyboard.next().charAt(0);
			System.out.printf("Answer is %C.%n", deviceCategory);
			boolean typeDone = false;
			while (!typeDone) {
				switch (deviceCategory) {
					case 'p':		case 'P':
						return "0001";		// "0001" is for PSU
					case 'v':		case 'V':
						return "0002";		// "0002" is for VOLTMETER
					case 'a':		case 'A':
						throw new Exception("Questionnaire aborted.");
					default:
						System.out.printf("The answer must be [p], [v], or [A]. Try again.%n");
						deviceCategory = keyboard.next().charAt(0);
						typeDone = false;
				}

			}
		}
		catch (Exception ex) {
			System.out.println("Exception: " + ex.getMessage());
			System.exit(1);
		}
		return "0";
	}

	public static short[][] manualAddUsbInstruments() throws Exception {
		boolean scanUSBRequest;
		short[] deviceArray;
		short[][] deviceArrayList;
		boolean deviceCorrect;
		boolean addUsbInstruments = true;
		int instrumentCounter = 0;
		String vendorDeviceId, productDeviceId, deviceType;
		int instrumentDescriptors = 3;			// Vendor ID, Product ID, Instrument type
		int maxInstruments;			// Returned by the bus scanner or entered by the user
		try {
			// USB SCANNER
			scanUSBRequest = !CLI.askBoolean("Enter USB device without bus scan? [Y/n]: ",'y','n');
			if (scanUSBRequest)
				scanUSBRequest = CLI.askBoolean("Scan for USB devices? [Y/n]: ",'y','n');
			if (scanUSBRequest) {
				maxInstruments = UsbInstruments.ScanUSB.invokeUSBScanner();
			} else {
				Scanner keyboard = new Scanner(System.in);
				System.out.printf("Enter number of devices to be added: ");
				maxInstruments = keyboard.nextInt();
			}
			System.out.printf("Number of possible devices: %d%n", maxInstruments);
			// The array gets two rows beyond the requested count: the first device is taken even
			// with a count of 0, and the terminator follows the last device.
			maxInstruments += 2;	// Leave room for the list terminator (DTYPE=0000)
			deviceArray = new short[instrumentDescriptors];	// Each USB device has 3 descriptors: Vendor, Product,
																// Device type
			deviceArrayList = new short[maxInstruments][instrumentDescriptors];
			// The restored value is the limit that the later checks compare with; the two extra
			// rows exist only in the array.
			maxInstruments -= 2;			// Lock list maxInstruments to user-defined value
			while (addUsbInstruments) {
				deviceCorrect = false;
				while (!deviceCorrect) {
					System.out.printf("Enter hexadecimal VENDOR:PRODUCT ID: (ex 1f3b:04e5) ");
					Scanner vendorProductKbd = new Scanner(System.in);
					// The ":" delimiter stops the first token at the colon but leaves the colon
					// unread. After the switch to "\n", the next token for the input 1f3b:04e5 is
					// therefore ":04e5", which is why the colon is stripped from productDeviceId.
					vendorProductKbd.useDelimiter(":");
					vendorDeviceId = vendorProductKbd.next();
					vendorProductKbd.useDelimiter("\n");
					productDeviceId = vendorProductKbd.next();
					productDeviceId = productDeviceId.replace(":", "");
					deviceType = askUsbInstrumentType();
					deviceArray = buildUsbInstrumentArray(vendorDeviceId, productDeviceId, deviceType);
					// Shows the parsed values for confirmation. While askBoolean returns false,
					// the entry loop runs again and deviceArray is overwritten, so a rejected
					// device never reaches the list.
					System.out.printf("Vendor ID is %04x. Product ID is %04x. Type is %d%n", deviceArray[0],
							deviceArray[1], deviceArray[2]);
					deviceCorrect = CLI.askBoolean("Correct? [Y/n]: ", 'y', 'n');
				}
				// The counter is raised before the copy, so the first device lands in row 0.
				// instrumentCounter then equals the number of filled rows, which is also the index
				// of the terminator row.
				System.out.printf("Devices added: %d (max: %d)%n", ++instrumentCounter, maxInstruments);
				for (int entryPos = 0; entryPos < instrumentDescriptors; entryPos++)
					deviceArrayList[instrumentCounter - 1][entryPos] = deviceArray[entryPos];
				// No further device is offered at the limit, so the next check finishes the list. A
				// limit of 0 ends it after the first device.
				if (instrumentCounter < maxInstruments) {
					addUsbInstruments = CLI.askBoolean("Select another USB device? [Y/n]: ", 'y', 'n');
				}
				// With a limit of 2, the question is skipped after the second device, rows 0 and 1
				// hold devices, and DTYPE 0 goes into row 2 of the four-row array.
				if (instrumentCounter >= maxInstruments || !addUsbInstruments) {
					System.out.printf("Adding USB devices done.%n");
					// New short rows are all zero, so row N (N = devices added) already reads as a
					// terminator; DTYPE 0 is written into it, which stays inside the two spare rows
					// even when the first device passed a limit of 0.
					deviceArrayList[instrumentCounter][2] = 0;		// Terminate the list with a DTYPE = 0000;
					return deviceArrayList;
				} else {
					if (instrumentCounter==0)
						throw new Exception("Missing USB device.");
				}
			}
		}
		catch (Exception ex) {
			System.out.println("Exception: " + ex.getMessage());
			System.exit(1);
		}
		return null;
	}

	/**
	 * Reads up to N+1 lines from a file, where N is the count typed in; the array has N+1 rows so
	 * that the last one can hold the terminator line. Each line has the form vendor:product:type:
	 * with a closing colon, for example "1f3b:04e5:0001:". A missing colon makes indexOf return -1
	 * and substring throw, and the catch then ends the program.
	 */
	private static short[][] addUsbInstrumentsFromFile(int instrumentDescriptors, boolean quiet) throws Exception {
		short[][] deviceArrayList;
		short[] deviceArray;
		int instrumentCounter;
		try {
			File file;
			String vendorDeviceId, productDeviceId, deviceType;
			int maxInstruments;
			int delimiterPos, nextDelimiterPos;
			boolean endOfList;
			Scanner keyboard = new Scanner(System.in);
			System.out.printf("Enter file name: ");
			// The file name is read as a whole line before nextInt reads the count, so the name
			// may contain spaces.
			file = new File(keyboard.nextLine());
			long lineNumber = 0;
			String instrumentString = "\n";
			FileHandler.FileRow instrumentStringRow = new FileHandler.FileRow(instrumentString, lineNumber);
			System.out.printf("Enter number of devices in file: ");
			maxInstruments = keyboard.nextInt();
			System.out.printf("Number of possible devices: %d%n", maxInstruments);
			maxInstruments++;			// Leave one entry for the list terminator (DTYPE=0000)
			deviceArrayList = new short[maxInstruments][instrumentDescriptors];
			maxInstruments--;			// Lock list maxInstruments to user-defined value
			endOfList = false;
			// The loop stops after the first line whose type is 0, or once N+1 lines are stored,
			// whichever comes first.
			for (instrumentCounter = 0; instrumentCounter <= maxInstruments && !endOfList; instrumentCounter++) {
				// The row number handed to readRow is one past the number it returned on the
				// previous pass, because lineNumber is raised at the end of each pass.
				instrumentStringRow.setRowNumber(lineNumber);
				instrumentStringRow.setRowString(instrumentString);
				instrumentStringRow = FileHandler.readRow(file, instrumentStringRow, quiet);
				instrumentString = instrumentStringRow.getRowString();
				lineNumber = instrumentStringRow.getRowNumber();
				// For "1f3b:04e5:0001:" the colons sit at 4, 9 and 14, so the vendor is characters
				// 0-3, the product 5-8 and the type 10-13.
				delimiterPos = instrumentString.indexOf(":", 0);
				vendorDeviceId = instrumentString.substring(0, delimiterPos);
				delimiterPos = delimiterPos + 1;
				nextDelimiterPos = instrumentString.indexOf(":", delimiterPos);
				productDeviceId = instrumentString.substring(delimiterPos, nextDelimiterPos);
				delimiterPos = nextDelimiterPos;
				delimiterPos = delimiterPos + 1;
				nextDelimiterPos = instrumentString.indexOf(":", delimiterPos);
				deviceType = instrumentString.substring(delimiterPos, nextDelimiterPos);
				deviceArray = buildUsbInstrumentArray(vendorDeviceId, productDeviceId, deviceType);
				for (int entryPos = 0; entryPos < instrumentDescriptors; entryPos++)
					deviceArrayList[instrumentCounter][entryPos] = deviceArray[entryPos];
				if (deviceArrayList[instrumentCounter][2] == 0)		// A DTYPE of 0000 ends the list
					endOfList = true;
				lineNumber = lineNumber + 1;
			}
			return deviceArrayList;
		}
		catch (Exception ex) {
			System.out.println("Exception: " + ex.getMessage());
			System.exit(1);
		}
		return null;
	}

	/**
	 * The first reply picks file or manual entry, and either path returns a list closed by a
	 * zero-type row. countUsbInstruments turns that row's index into the device count.
	 */
	public static UsbInstruments usbQuestionnaire(boolean quiet) throws Exception {
		int deviceDescriptors = 3;
		int instrumentTypePos = 2;
		short[][] usbInstrumentsSelected;
		boolean booleanReply;
		int maxInstruments;
		int listEntry;
		UsbInstruments usbInstrumentsObj;
		booleanReply = CLI.askBoolean("Read USB devices from [F]ile or select [m]anually? ", 'f', 'm');
		if (booleanReply)
			usbInstrumentsSelected = addUsbInstrumentsFromFile(deviceDescriptors, quiet);
		else
			usbInstrumentsSelected = manualAddUsbInstruments();
		maxInstruments = countUsbInstruments(usbInstrumentsSelected, instrumentTypePos);
		System.out.printf("%d devices selected:%n", maxInstruments);
		if (usbInstrumentsSelected != null) {
			listEntry = 0;
			for (int instrumentNumber = 0; instrumentNumber < maxInstruments; instrumentNumber++) {
				// Prints vendor and product as four hex digits and the type in decimal, for
				// example "1f3b:04e5 type 1".
				System.out.printf("%04x:%04x type %d%n", usbInstrumentsSelected[instrumentNumber][listEntry],
						usbInstrumentsSelected[instrumentNumber][listEntry + 1],
						usbInstrumentsSelected[instrumentNumber][listEntry + 2]);
			}
			// The constructor receives count + 1, the device count plus the terminator row.
			usbInstrumentsObj = new UsbInstruments(usbInstrumentsSelected, maxInstruments + 1);
			// arraycopy on a two-dimensional array copies row references, not the shorts inside
			// them, for the first count rows only.
			System.arraycopy(usbInstrumentsSelected, 0, usbInstrumentsObj.getUSB_INSTRUMENTS(), 0, maxInstruments);
			usbInstrumentsObj.setUSB_INSTRUMENT_COUNT(maxInstruments);
			return usbInstrumentsObj;
		}
		return null;		// Abort operation with no instruments connected
	}

	/**
	 * Returns the index of the first row whose column endOfList (2 for USB) is 0, which equals the
	 * number of devices before it: types 1, 2, 0 give 2. The list must contain such a row, or the
	 * scan runs past the array and throws ArrayIndexOutOfBoundsException.
	 */
	public static int countUsbInstruments(short[][] usbInstrumentsSelected, int endOfList) {
		int instrumentNumber;
		for (instrumentNumber = 0; usbInstrumentsSelected[instrumentNumber][endOfList] != 0; instrumentNumber++);
		return instrumentNumber;
	}

	/**
	 * Stores the port name and type exactly as given, in that order: "/dev/ttyS0" and "p" give
	 * {"/dev/ttyS0", "p"}. The type stays text, and only a type of exactly "0" has meaning later,
	 * as the list terminator.
	 */
	public static String[] buildSerialInstrumentArray(String portName, String instrumentType) throws Exception {
		try {
			// TODO: Validare input.
			String[] instrumentArray = {portName, instrumentType};
			return instrumentArray;
		}
		catch (Exception ex) {
			System.out.println("Exception: " + ex.getMessage());
			System.exit(1);
		}
		return null;
	}

	public static String[][] manualAddSerialInstruments() throws Exception {
		Scanner keyboard = new Scanner(System.in);
		int instrumentCounter = 0;
		String portName, instrumentType;
		String[] instrumentArray;
		String[][] instrumentArrayList;
		boolean deviceCorrect;
		int instrumentDescriptors = 2;			// Port Name, Instrument Type
		int maxInstruments;
		boolean addSerialInstrument = true;
		try {
			// The scan branch only lists the port names found and sets maxInstruments; the user
			// still types each port name below.
			boolean scanSerialRequest = !CLI.askBoolean("Enter serial device without scan? [Y/n]: ",'y','n');
			if (scanSerialRequest) {
				scanSerialRequest = CLI.askBoolean("Scan for serial devices? [Y/n]: ",'y','n');
				if (scanSerialRequest) {
					String [] portNameList = SerialInterface.SerialCommunicator.serialScanner();
					maxInstruments = SerialInterface.SerialCommunicator.getMaxDevices();
					// portNameList must hold at least getMaxDevices() entries. The counter is
					// borrowed as an index here and reset to 0 afterwards, so the added devices
					// are numbered from one.
					while (instrumentCounter < maxInstruments) {
						System.out.printf("Instrument found: %s%n", portNameList[instrumentCounter++]);
					}
					instrumentCounter = 0;
				} else {
					System.out.printf("Enter number of devices to be added: ");
					maxInstruments = keyboard.nextInt();
				}
			} else {
				System.out.printf("Enter number of devices to be added: ");
				maxInstruments = keyboard.nextInt();
			}
			System.out.printf("Number of possible devices: %d%n", maxInstruments);
			// This is the same two-row margin as the USB list, and here too the terminator goes in
			// row N itself.
			maxInstruments += 2;	// Leave room for the list terminator (DTYPE=0)
			instrumentArray = new String[instrumentDescriptors];	// Each serial device has 2 descriptors: Port name,
																	// Device type
			instrumentArrayList = new String[maxInstruments][instrumentDescriptors];
			maxInstruments -= 2;        // Lock list maxInstruments to user-defined value
			while (addSerialInstrument) {
				deviceCorrect = false;
				while (!deviceCorrect) {
					System.out.printf("Enter full port name (ex /dev/ttyS0): ");
					portName = keyboard.next();
					System.out.printf("Is this A power supply [p] or voltmeter [v]? ");
					// The type is taken as typed, without the p/v check that askUsbInstrumentType
					// applies, so any token is accepted. A type entered as "0" makes that row read
					// as the terminator when the list is counted.
					instrumentType = keyboard.next();
					instrumentArray = buildSerialInstrumentArray(portName, instrumentType);
				System.out.printf("Serial port is %s type %s%n", instrumentArray[0], instrumentArray[1]);
				deviceCorrect = CLI.askBoolean("Correct? [Y/n]: ", 'y', 'n');
				}
				System.out.printf("Devices added: %d (max: %d)%n", ++instrumentCounter, maxInstruments);
				for (int entryPos = 0; entryPos < instrumentDescriptors; entryPos++)
					instrumentArrayList[instrumentCounter - 1][entryPos] = instrumentArray[entryPos];
				// No further device is offered at the limit.
				if (instrumentCounter < maxInstruments) {
					addSerialInstrument = CLI.askBoolean("Select another serial device? [Y/n]: ", 'y', 'n');
				}
				// Reaching the maximum ends input, so the list never grows past maxInstruments
				// entries; a limit of 0 ends it after the first device.
				if (instrumentCounter >= maxInstruments || !addSerialInstrument) {
					System.out.printf("Adding serial instruments done.%n");
					// With a limit of 3 and a stop after the first device, row 0 holds the device
					// and row 1 gets type "0" while its port name stays null.
					instrumentArrayList[instrumentCounter][1] = "0";		// Terminate the list with a DTYPE = 0;
					return instrumentArrayList;
				} else {
					if (instrumentCounter == 0)
						throw new Exception("Missing serial instrument.");
				}
			}
		}
		catch (Exception ex) {
			System.out.println("Exception: " + ex.getMessage());
			System.exit(1);
		}
		return null;
	}

	/**
	 * Reads up to N+1 lines of the form port:type:, where "/dev/ttyS0:p:" gives port "/dev/ttyS0"
	 * and type "p". The first colon ends the port name, so a name containing a colon is split
	 * there. A line with type "0" ends the list, and a missing colon makes substring throw and the
	 * program exit.
	 */
	public static String [][] addSerialInstrumentsFromFile(int instrumentDescriptors, boolean quiet) throws Exception {
		String[][] deviceArrayList;
		String[] deviceArray;
		File file;
		String portName, deviceType;
		int maxInstruments;
		int delimiterPos, nextDelimiterPos;
		boolean endOfList;
		try {
			Scanner keyboard = new Scanner(System.in);
			System.out.printf("Enter file name: ");
			file = new File(keyboard.nextLine());
			long lineNumber = 0;
			String instrumentString = "\n";
			FileHandler.FileRow instrumentStringRow = new FileHandler.FileRow(instrumentString, lineNumber);
			System.out.printf("Enter number of devices in file: ");
			maxInstruments = keyboard.nextInt();
			System.out.printf("Number of possible devices: %d%n", maxInstruments);
			maxInstruments++;            // Leave one entry for the list terminator (DTYPE=0)
			deviceArrayList = new String[maxInstruments][instrumentDescriptors];
			maxInstruments--;            // Lock list maxInstruments to user-defined value
			endOfList = false;
			// At most N+1 lines are read. Rows after one with type "0" are never read, and their
			// entries stay null.
			for (int instrumentCounter = 0; instrumentCounter <= maxInstruments && !endOfList; instrumentCounter++) {
				instrumentStringRow.setRowNumber(lineNumber);
				instrumentStringRow.setRowString(instrumentString);
				instrumentStringRow = FileHandler.readRow(file, instrumentStringRow, quiet);
				instrumentString = instrumentStringRow.getRowString();
				lineNumber = instrumentStringRow.getRowNumber();
				delimiterPos = instrumentString.indexOf(":", 0);
				portName = instrumentString.substring(0, delimiterPos);
				delimiterPos = delimiterPos + 1;
				nextDelimiterPos = instrumentString.indexOf(":", delimiterPos);
				deviceType = instrumentString.substring(delimiterPos, nextDelimiterPos);
				deviceArray = buildSerialInstrumentArray(portName, deviceType);
				for (int entryPos = 0; entryPos < instrumentDescriptors; entryPos++)
					deviceArrayList[instrumentCounter][entryPos] = deviceArray[entryPos];
				if (deviceArrayList[instrumentCounter][1].equals("0"))
					endOfList = true;        // A DTYPE of 0 ends the list
				lineNumber = lineNumber + 1;
			}
			return deviceArrayList;
		}
		catch (Exception ex) {
			System.out.println("Exception: " + ex.getMessage());
			System.exit(1);
		}
		return null;
	}

	/**
	 * Follows the same flow as usbQuestionnaire with two string columns and the type in column 1.
	 * The object receives count + 1, and the first count rows are copied into the array that
	 * getSERIAL_INSTRUMENTS() returns.
	 */
	public static SerialInterface serialQuestionnaire(boolean quiet) throws Exception {
		int deviceDescriptors = 2;
		int instrumentTypePos = 1;
		String[][] serialInstrumentsSelected;
		boolean booleanReply;
		int maxInstruments;
		int listEntry;
		SerialInterface serialInterfaceObj;
		booleanReply = CLI.askBoolean("Read serial devices from [F]ile or select [m]anually? ", 'f', 'm');
		if (booleanReply)
			serialInstrumentsSelected = addSerialInstrumentsFromFile(deviceDescriptors, quiet);
		else
			serialInstrumentsSelected = manualAddSerialInstruments();
		maxInstruments = countSerialInstruments(serialInstrumentsSelected, instrumentTypePos);
		System.out.printf("%d devices selected:%n", maxInstruments);
		if (serialInstrumentsSelected != null) {
			listEntry = 0;
			for (int instrumentNumber = 0; instrumentNumber < maxInstruments; instrumentNumber++) {
				System.out.printf("%s type %s%n", serialInstrumentsSelected[instrumentNumber][listEntry],
						serialInstrumentsSelected[instrumentNumber][listEntry + 1]);
			}
			serialInterfaceObj = new SerialInterface(serialInstrumentsSelected, maxInstruments + 1);
			System.arraycopy(serialInstrumentsSelected, 0, serialInterfaceObj.getSERIAL_INSTRUMENTS(), 0, maxInstruments);
			serialInterfaceObj.setSERIAL_INSTRUMENT_COUNT(maxInstruments);
			return serialInterfaceObj;
		}
		return null;
	}

	/**
	 * Counts rows until the type column equals "0". Unfilled rows hold null strings, so a list
	 * without a "0" row throws NullPointerException at the first empty row, or
	 * ArrayIndexOutOfBoundsException if every row is filled.
	 */
	private static int countSerialInstruments(String[][] serialInstrumentsSelected, int endOfList) {
		int instrumentNumber;
		for (instrumentNumber = 0; !serialInstrumentsSelected[instrumentNumber][endOfList].equals("0"); instrumentNumber++);
		return instrumentNumber;
	}
}
