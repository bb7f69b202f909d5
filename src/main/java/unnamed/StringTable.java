/*
 * Holds 32 public string constants that are unpacked once, when the class is first initialized,
 * from packed text. The static block fills one 32-slot array with two unpack calls, the second
 * continuing at the slot where the first stopped, and copies slot N into encodedStringN. unpack
 * cuts the packed text into runs, each after the first preceded by its length. e XORs each
 * character with a key that repeats every seven characters, and the results are interned.
 */
package unnamed;

public class StringTable {
    /**
     * Every constant is final and assigned only in the static block, so each one is fixed once
     * class initialization ends, and encodedStringN always holds table[N].
     */
    public static final String encodedString0;

    public static final String encodedString1;

    public static final String encodedString2;

    public static final String encodedString3;

    public static final String encodedString4;

    public static final String encodedString5;

    public static final String encodedString6;

    public static final String encodedString7;

    public static final String encodedString8;

    public static final String encodedString9;

    public static final String encodedString10;

    public static final String encodedString11;

    public static final String encodedString12;

    public static final String encodedString13;

    public static final String encodedString14;

    public static final String encodedString15;

    public static final String encodedString16;

    public static final String encodedString17;

    public static final String encodedString18;

    public static final String encodedString19;

    public static final String encodedString20;

    public static final String encodedString21;

    public static final String encodedString22;

    public static final String encodedString23;

    public static final String encodedString24;

    public static final String encodedString25;

    public static final String encodedString26;

    public static final String encodedString27;

    public static final String encodedString28;

    public static final String encodedString29;

    public static final String encodedString30;

    public static final String encodedString31;

    static {
        // The array size matches the 32 constants. If the payloads yield more runs than there are
        // free slots, the store throws ArrayIndexOutOfBoundsException during class initialization.
        String[] table = new String[32];
        int count = unpack("", 7, table, 0);
        // firstLength 5 applies only to the first run of this second payload; its later runs carry
        // their own length characters.
        unpack("", 5, table, count);
        encodedString0 = table[0];
        encodedString1 = table[1];
        encodedString2 = table[2];
        encodedString3 = table[3];
        encodedString4 = table[4];
        encodedString5 = table[5];
        encodedString6 = table[6];
        encodedString7 = table[7];
        encodedString8 = table[8];
        encodedString9 = table[9];
        encodedString10 = table[10];
        encodedString11 = table[11];
        encodedString12 = table[12];
        encodedString13 = table[13];
        encodedString14 = table[14];
        encodedString15 = table[15];
        encodedString16 = table[16];
        encodedString17 = table[17];
        encodedString18 = table[18];
        encodedString19 = table[19];
        encodedString20 = table[20];
        encodedString21 = table[21];
        encodedString22 = table[22];
        encodedString23 = table[23];
        encodedString24 = table[24];
        encodedString25 = table[25];
        encodedString26 = table[26];
        encodedString27 = table[27];
        encodedString28 = table[28];
        encodedString29 = table[29];
        encodedString30 = table[30];
        encodedString31 = table[31];
    }

    // The packed text holds scrambled runs: the first run has the given length,
    // every following run is preceded by a character holding its length.
    private static int unpack(String packed, int firstLength, String[] out, int count) {
        if (packed.isEmpty()) { // empty payload: the entries stay empty strings
            java.util.Arrays.fill(out, count, out.length, "");
            // Returning out.length marks the table as full, so any later unpack starting at that
            // count writes nothing.
            return out.length;
        }
        int start = 0;
        int length = firstLength;
        while (true) {
            // For example, with firstLength 7 the first run is characters 0 to 6. If character 7
            // has the value 3, the next run is characters 8 to 10, and the following length is
            // read at 11.
            out[count++] = e(packed.substring(start, start + length));
            int end = start + length;
            // A run that ends exactly at the end of the text stops the loop. A length that reaches
            // past the end makes substring throw StringIndexOutOfBoundsException.
            if (end >= packed.length()) {
                return count;
            }
            // The length is the char's numeric value, so a single run can be up to 65535
            // characters long.
            length = packed.charAt(end);
            start = end + 1;
        }
    }

    private static String e(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            // The key index restarts at 0 for every run. Because XOR is its own inverse, applying
            // the same key twice returns the input.
            chars[index] ^= keyAt(index);
        }
        // intern makes equal decoded strings share one instance, so == holds between constants
        // with equal text.
        return new String(chars).intern();
    }

    private static int keyAt(int index) {
        // Every remainder from 0 to 6 has its own value; for example, index 10 gives 10 % 7 = 3
        // and key 32.
        switch (index % 7) {
            case 0:
                return 50;
            case 1:
                return 21;
            case 2:
                return 35;
            case 3:
                return 32;
            case 4:
                return 125;
            case 5:
                return 75;
            default:
                return 101;
        }
    }
}
