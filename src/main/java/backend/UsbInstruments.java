package backend;

import frontend.SelectModules;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Iterator;

import javax.usb.UsbConfiguration;
import javax.usb.UsbConst;
import javax.usb.UsbControlIrp;
import javax.usb.UsbDevice;
import javax.usb.UsbDeviceDescriptor;
import javax.usb.UsbEndpoint;
import javax.usb.UsbException;
import javax.usb.UsbHostManager;
import javax.usb.UsbHub;
import javax.usb.UsbInterface;
import javax.usb.UsbInterfacePolicy;
import javax.usb.UsbPipe;
import javax.usb.UsbServices;

import org.usb4java.Context;
import org.usb4java.Device;
import org.usb4java.DeviceDescriptor;
import org.usb4java.DeviceList;
import org.usb4java.LibUsb;
import org.usb4java.LibUsbException;

/**
 * Holds a table of USB instruments, one row per instrument, with the vendor ID in column 0 and the
 * product ID in column 1, as identityPoll reads them.
 */
public class UsbInstruments {
    private short[][] USB_INSTRUMENTS;
    private int USB_INSTRUMENT_COUNT;

    public UsbInstruments(short[][] initializerUsbInstruments, int initializerUsbInstrumentCount) {
        this.USB_INSTRUMENTS = initializerUsbInstruments;
        this.USB_INSTRUMENT_COUNT = initializerUsbInstrumentCount;
    }

    /**
     * Returns the stored array itself, so changes made by the caller are seen here too.
     */
    public short[][] getUSB_INSTRUMENTS() {
        return this.USB_INSTRUMENTS;
    }

    public void setUSB_INSTRUMENTS(short[][] USB_INSTRUMENTS) {
        this.USB_INSTRUMENTS = USB_INSTRUMENTS;
    }

    public int getUSB_INSTRUMENT_COUNT() {
        return this.USB_INSTRUMENT_COUNT;
    }

    public void setUSB_INSTRUMENT_COUNT(int USB_INSTRUMENT_COUNT) {
        this.USB_INSTRUMENT_COUNT = USB_INSTRUMENT_COUNT;
    }

    /**
     * All IDs live in static fields, so every instance and every static call share one
     * vendor/product pair; whichever constructor or setter ran last decides what findInstrument
     * matches.
     */
    public static class UsbCommunicator {
        /**
         * Gets a reference to a USB device identified by its vendor and product ID.
         * <ul>
         *     <li>Invoke the <code>set</code> functions to assign the vendor and product ID.</li>
         *     <li>Invoke <code>findInstrument()</code> to locate the device.</li>
         * </ul>
         */

        private static short VENDOR_ID = 0x00;
        private static short PRODUCT_ID = 0x00;
        private static int INTERFACE_NUMBER = 3;
        private static final int TIMEOUT = 1000;
        private static int LIBUSB_RESULT = 0;

        /**
         * Writes the shared static fields, so creating a second communicator changes the IDs used
         * by the first.
         */
        public UsbCommunicator(short initialVendorId, short initialProductId) {
            VENDOR_ID = initialVendorId;
            PRODUCT_ID = initialProductId;
        }


        public static void setVendorId(short newVendorId) {
            VENDOR_ID = newVendorId;
        }

        public static void setProductId(short newProductId) {
            PRODUCT_ID = newProductId;
        }

        public static short getProductId() {
            return PRODUCT_ID;
        }

        public static short getVendorId() {
            return VENDOR_ID;
        }

        public static int getLibUsbResult() {
            return LIBUSB_RESULT;
        }

        /* *********************************************************************************************************************** */

        /**
         * Searches the USB tree below the given hub for the device matching VENDOR_ID and PRODUCT_ID.
         *
         * @param thisHub Hub to start the search from.
         * @return The matching device, or null if none is attached.
         */
        public static UsbDevice findInstrument(UsbHub thisHub) {
            // Loop through all USB devices available in the hub.
            for (@SuppressWarnings("unchecked")
            final Iterator<UsbDevice> deviceEnumerator = thisHub.getAttachedUsbDevices().iterator();
                 deviceEnumerator.hasNext(); ) {
                // Depth-first search: hubs are searched recursively and are never matched
                // themselves, and the first match in enumeration order wins when several devices
                // share the same IDs.
                final UsbDevice thisDevice = deviceEnumerator.next();
                if (thisDevice.isUsbHub()) {
                    final UsbDevice instrument = findInstrument((UsbHub) thisDevice);
                    if (instrument != null)
                        return instrument;
                    continue;
                }

                // Match the device in the hub by its VENDOR and PRODUCT ID.
                final UsbDeviceDescriptor thisDeviceDescriptor = thisDevice.getUsbDeviceDescriptor();
                // Both sides are shorts, so IDs above 0x7FFF still match even though they are
                // negative as shorts (0x9000 is stored as -28672).
                if (thisDeviceDescriptor.idVendor() == VENDOR_ID && thisDeviceDescriptor.idProduct() == PRODUCT_ID) {
                    return thisDevice;
                }
            }
            return null;
        }


        /* *********************************************************************************************************************** */
        // Send data to USB device.

        /**
         * Sends a message to the output endpoint of the device.
         *
         * @param device
         * @param message
         * @throws UsbException
         */
        public static void sendData(UsbDevice device, byte[] message) throws UsbException {
            // Request the active configuration through a control IRP.
            final UsbControlIrp irp = device.createUsbControlIrp((byte) (UsbConst.REQUESTTYPE_DIRECTION_IN
                            | UsbConst.REQUESTTYPE_TYPE_STANDARD | UsbConst.REQUESTTYPE_RECIPIENT_DEVICE),
                    UsbConst.REQUEST_GET_CONFIGURATION, (short) 0, (short) 0);

            // GET_CONFIGURATION returns a single byte, the active configuration value, so a
            // one-byte buffer is enough.
            irp.setData(new byte[1]);
            device.syncSubmit(irp);
            System.out.println("Using configuration " + irp.getData()[0] + " on " + device);

            // Claim Interface
            UsbConfiguration configuration = device.getActiveUsbConfiguration();
            final UsbInterface iface = configuration.getUsbInterface((byte) 0);
            // Returning true asks the implementation to take interface 0 even if another driver
            // already holds it.
            iface.claim(new UsbInterfacePolicy() {

                @Override
                public boolean forceClaim(UsbInterface usbInterface) {
                    return true;
                }
            });

            // The interface is released in finally, so it is freed even when the endpoint lookup,
            // opening the pipe or the transfer fails.
            try {
                // Get output endpoint with the address of 0x02
                UsbEndpoint endpoint = iface.getUsbEndpoint((byte) 0x02);

                // Open pipe
                UsbPipe pipe = endpoint.getUsbPipe();
                pipe.open();
                try {
                    int sent = pipe.syncSubmit(message);
                    System.out.println(sent + " bytes sent to " + device);
                } finally {
                    // The pipe is closed before the interface is released because the pipe belongs
                    // to the claimed interface.
                    pipe.close();
                }
            } finally {
                iface.release();

            }
        }


        /**
         * Returns false only when no attached device matches the row; USB errors during the send
         * or read are thrown to the caller.
         */
        public static boolean identityPoll(short[][] usbInstruments, int usbInstrument, String nextScpiCmd) throws Exception {
            System.out.printf("Sending message to next USB devices.%n");
            short vendorId = usbInstruments[usbInstrument][0];
            short productId = usbInstruments[usbInstrument][1];
            // Overwrites the shared static IDs, so later findInstrument calls also search for this
            // instrument.
            setVendorId(vendorId);
            setProductId(productId);
            final UsbServices services = UsbHostManager.getUsbServices();
            UsbDevice device = findInstrument(services.getRootUsbHub());
            if (device == null) {
                System.err.println("USB instrument not found.");
                return false;
            }
            // The command is trimmed before it is converted, so leading and trailing whitespace
            // and line endings are never sent.
            byte[] messageBytes = SelectModules.stringToASCIIBytes(nextScpiCmd.trim());
            sendData(device, messageBytes);
            final byte[] dataBytes = readData(device); // Container to store the bytes coming from the instrument.
            String dataString = new String(dataBytes, "UTF-8");

            System.out.printf("Instrument reply: %s%n", dataString);
            return true;
        }


        /**
         * Reads up to 8 bytes from the input endpoint of the device.
         *
         * @param device
         * @return The received bytes.
         * @throws UsbException
         */

        static byte[] readData(UsbDevice device) throws UsbException {

            // The reply is limited to this 8-byte buffer; bytes past the received count stay zero
            // and are returned and decoded along with the reply.
            final byte[] data = new byte[8]; // Container to store data received from instrument.
            // Request the active configuration through a control IRP.
            final UsbControlIrp irp = device.createUsbControlIrp((byte) (UsbConst.REQUESTTYPE_DIRECTION_IN
                            | UsbConst.REQUESTTYPE_TYPE_STANDARD | UsbConst.REQUESTTYPE_RECIPIENT_DEVICE),
                    UsbConst.REQUEST_GET_CONFIGURATION, (short) 0, (short) 0);

            irp.setData(new byte[1]);

            device.syncSubmit(irp);
            System.out.println("Using configuration " + irp.getData()[0] + " on " + device);

            // Claim Interface
            UsbConfiguration configuration = device.getActiveUsbConfiguration();
            final UsbInterface iface = configuration.getUsbInterface((byte) 0);
            iface.claim(new UsbInterfacePolicy() {
                @Override
                public boolean forceClaim(UsbInterface usbInterface) {
                    return true;
                }
            });

            try {
                // Get input endpoint with the address of 0x81
                UsbEndpoint endpoint = iface.getUsbEndpoint((byte) 0x81);

                // Open pipe
                UsbPipe pipe = endpoint.getUsbPipe();
                pipe.open();
                try {
                    int received = pipe.syncSubmit(data);
                    System.out.println(received + " bytes received");
                } finally {
                    pipe.close();
                }
            } finally {
                iface.release();
            }
            return data;
        }

        /**
         * Reads the first character of a line from the keyboard input.
         *
         * @return The first character, or 0 for an empty line.
         */
        public static char readKey() {
            try {
                // A new reader is wrapped around System.in on every call.
                String line = new BufferedReader(new InputStreamReader(System.in)).readLine();
                // Returns the char 0 for an empty line or at the end of input.
                return line != null && line.length() > 0
                        ? line.charAt(0)
                        : 0;
            } catch (IOException e) {
                throw new RuntimeException("Unable to read key", e);
            }
        }
    }

    public static class ScanUSB { // Scan the USB.
        /**
         * Passing null uses the default libusb context, which must already be initialised with
         * LibUsb.init(null).
         */
        public Device findDevice(short vendorId, short productId) {
            // Read the USB device list
            final DeviceList list = new DeviceList();
            int result = LibUsb.getDeviceList(null, list);
            if (result < 0) {
                throw new LibUsbException("Unable to get device list", result);
            }

            try {
                for (Device device : list) {
                    final DeviceDescriptor descriptor = new DeviceDescriptor();
                    result = LibUsb.getDeviceDescriptor(device, descriptor);
                    // The search stops with an exception at the first descriptor that cannot be
                    // read, and later devices are not checked.
                    if (result != LibUsb.SUCCESS) {
                        throw new LibUsbException("Unable to read device descriptor", result);
                    }
                    // The device found is referenced once more, so it outlives the list.
                    if (descriptor.idVendor() == vendorId && descriptor.idProduct() == productId)
                        return LibUsb.refDevice(device);
                }
            } finally {
                // Free the list and unreference its devices.
                LibUsb.freeDeviceList(list, true);
            }
            return null;
        }

        /**
         * Dumps a USB tree structure.
         *
         * @param device The USB device, can be a device or hub.
         * @param level  The hierarchy level of the USB device.
         * @return
         */
        public static int dump(UsbDevice device, int level) {
            // The returned count is the level plus the number of direct children; the counts from
            // the recursive calls are discarded. A root at level 0 with three children returns 3.
            int deviceCounter = 0;
            for (int i = 0; i < level; i += 1) {
                deviceCounter++; // Print device with two-space indentation.
                // Two spaces of indentation per level of the tree.
                System.out.print("  ");
            }
            System.out.println(device);
            if (device.isUsbHub()) {
                final UsbHub thisHub = (UsbHub) device;
                @SuppressWarnings("unchecked") // Loop through attached devices.
                final
                Iterator<UsbDevice> deviceEnumerator = thisHub.getAttachedUsbDevices().iterator();
                while (deviceEnumerator.hasNext()) {
                    final UsbDevice child = deviceEnumerator.next();
                    deviceCounter++;
                    dump(child, level + 1);
                }
            }
            return deviceCounter;
        }

        public static int invokeUSBScanner() throws Exception {
            try {
                int result = 0;
                // A separate context is used only to check that libusb loads, and it is closed
                // again right away.
                Context contextScanUSB = new Context();
                result = LibUsb.init(contextScanUSB); // Returns 0 if successful.
                if (result != LibUsb.SUCCESS)
                    throw new LibUsbException("Unable to loadDriver libusb.", result);
                System.out.println("LibUSB initialized with exit code " + result);
                LibUsb.exit(contextScanUSB);
                short venId = 0, prodId = 0;
                // Initialises the default context that findDevice uses; the result of this call is
                // not checked. The context is exited again once findDevice is done.
                LibUsb.init(null);
                ScanUSB scannerObj = new ScanUSB();
                // The device found for IDs 0/0 is released; only the tree dump below decides the
                // return value.
                Device device = scannerObj.findDevice(venId, prodId);
                if (device != null) LibUsb.unrefDevice(device);
                LibUsb.exit(null);
                System.out.println(scannerObj);
                // Finds out the spanned USB tree.
                int dumpLevel = 0;
                final UsbServices services = UsbHostManager.getUsbServices();
                return dump(services.getRootUsbHub(), dumpLevel);
            } catch (Exception ex) {
                System.out.println("Exception: " + ex.getMessage());
                // Any failure ends the whole process with status 1, so the value below is not
                // returned to the caller.
                System.exit(1);
            }
            return 0;
        }
    }
}
