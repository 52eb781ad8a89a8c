/*
 * Holds data exchanged over a serial link, with each direction kept as a char array, a byte array
 * and a string. Setters keep the forms in step: setting a string fills empty chars, and setting
 * chars or bytes fills the other array when that one is empty, so whichever form is set first
 * decides the others.
 */
package backend;

public class DataElements {
    DataElements() {
    }


    public class SerialData extends DataElements {
        private boolean RECEIVING;
        private boolean BYTE_DATA = false;
        private char[] RECEIVED_CHARS;
        private byte[] RECEIVED_BYTES;
        private String RECEIVED_STRING;
        private char[] SENT_CHARS;
        private byte[] SENT_BYTES;
        private String SENT_STRING;
        private boolean RESPONSE_EXPECTED = true;

        /**
         * Arrays start empty rather than null, which the setters' length checks rely on; strings
         * start null.
         */
        SerialData() {
            this.RECEIVED_CHARS = new char[0];
            this.RECEIVED_BYTES = new byte[0];
            this.RECEIVED_STRING = null;
            this.SENT_CHARS = new char[0];
            this.SENT_BYTES = new byte[0];
            this.SENT_STRING = null;
        }

        boolean isRECEIVING() {
            return RECEIVING;
        }

        void setRECEIVING(boolean RECEIVING) {
            this.RECEIVING = RECEIVING;
        }

        boolean isBYTE_DATA() {
            return BYTE_DATA;
        }

        void setBYTE_DATA(boolean BYTE_DATA) {
            this.BYTE_DATA = BYTE_DATA;
        }

        char[] getRECEIVED_CHARS() {
            return RECEIVED_CHARS;
        }

        /**
         * The field is assigned before the check, so the cascade stops. For example,
         * setRECEIVED_STRING("AB") with empty chars sets chars to ['A','B'], which fills bytes
         * with [65,66]; setRECEIVED_BYTES then finds chars non-empty and returns. A null argument
         * throws NullPointerException at the length check.
         */
        void setRECEIVED_CHARS(char[] RECEIVED_CHARS) {
            this.RECEIVED_CHARS = RECEIVED_CHARS;//Chars
            if (RECEIVED_CHARS.length != 0 && getRECEIVED_BYTES().length == 0) {
                setRECEIVED_BYTES(charsToBytes(RECEIVED_CHARS));
            }
        }

        byte[] getRECEIVED_BYTES() {
            return RECEIVED_BYTES;
        }

        void setRECEIVED_BYTES(byte[] RECEIVED_BYTES) {
            this.RECEIVED_BYTES = RECEIVED_BYTES;//Bytes
            // Bytes fill chars but never the string, so RECEIVED_STRING stays null unless it is
            // set directly.
            if (RECEIVED_BYTES.length != 0 && getRECEIVED_CHARS().length == 0) {
                setRECEIVED_CHARS(bytesToChars(RECEIVED_BYTES));
            }
        }

        String getRECEIVED_STRING() {
            return RECEIVED_STRING;
        }

        void setRECEIVED_STRING(String RECEIVED_STRING) {
            this.RECEIVED_STRING = RECEIVED_STRING;//String
            // Chars are filled only when empty; once chars are set, later strings leave chars and
            // bytes unchanged.
            if (RECEIVED_STRING != null && getRECEIVED_CHARS().length == 0) {
                setRECEIVED_CHARS(RECEIVED_STRING.toCharArray());
            }
        }

        public char[] getSENT_CHARS() {
            return SENT_CHARS;
        }

        /**
         * Same cascade as the received side. Setting chars here after bytes are already filled
         * leaves the old bytes in place.
         */
        void setSENT_CHARS(char[] SENT_CHARS) {
            this.SENT_CHARS = SENT_CHARS;
            if (SENT_CHARS.length != 0 && getSENT_BYTES().length == 0) {
                setSENT_BYTES(charsToBytes(SENT_CHARS));
            }
        }

        public byte[] getSENT_BYTES() {
            return SENT_BYTES;
        }

        public void setSENT_BYTES(byte[] SENT_BYTES) {
            this.SENT_BYTES = SENT_BYTES;
            if (SENT_BYTES.length != 0 && getSENT_CHARS().length == 0) {
                setSENT_CHARS(bytesToChars(SENT_BYTES));
            }
        }

        public String getSENT_STRING() {
            return SENT_STRING;
        }

        void setSENT_STRING(String SENT_STRING) {
            this.SENT_STRING = SENT_STRING;
            if (SENT_STRING != null && getSENT_CHARS().length == 0) {
                setSENT_CHARS(SENT_STRING.toCharArray());
            }
        }

        boolean isRESPONSE_EXPECTED() {
            return RESPONSE_EXPECTED;
        }

        void setRESPONSE_EXPECTED(boolean RESPONSE_EXPECTED) {
            this.RESPONSE_EXPECTED = RESPONSE_EXPECTED;
        }

        // Plain narrowing/widening per element, no charset involved
        private byte[] charsToBytes(char[] chars) {
            // The cast keeps only the low 8 bits, so char 0x20AC becomes byte 0xAC; only chars up
            // to 0xFF round-trip through bytesToChars.
            byte[] bytes = new byte[chars.length];
            for (int i = 0; i < chars.length; i++) {
                bytes[i] = (byte) chars[i];
            }
            return bytes;
        }

        private char[] bytesToChars(byte[] bytes) {
            char[] chars = new char[bytes.length];
            for (int i = 0; i < bytes.length; i++) {
                // Masked to the unsigned value: byte -23 (0xE9) becomes char 0xE9.
                chars[i] = (char) (bytes[i] & 0xFF);
            }
            return chars;
        }

    }
}
