package com.jalvinix.chesscollection;

/**
 * This class wraps an int of Java, stored as its complement masked with a
 * random key, so that changes made outside this class can be detected. PintRandom
 * generates the random keys, and the IntHash class calculates the hash value of the
 * stored int.
 *
 */
public class Pint {
    /*
     * Number of bytes in an object
     */
    protected static final int NUMBER_OF_BYTES = 16;

    /*
     * Number of bytes of an int (32-bit)
     */
    protected static final int SIZE_OF_INT = 4;

    /*
     * The key used in this Pint object
     */
    private IntHolder key;

    /*
     * The masked int value
     */
    private IntHolder masked;

    /*
     * The hashed value of the int value
     */
    long digest;

    /*
     * This variable is true when the hash value and the real value differ
     */
    private boolean tampered;

    /**
     * Creates a default (0) Pint.
     */
    public Pint() {
        init();
        setValue(0);
    }

    /**
     * Creates a Pint with a specified int value.
     *
     * @param value
     *            int value
     */
    public Pint(int value) {
        init();
        setValue(value);
    }

    /**
     * Initializes the Pint object.
     */
    private void init() {
        key = new IntHolder();
        masked = new IntHolder();
        tampered = false;
    }

    /**
     * Returns true when the int value is changed.
     *
     * @return true when the value is changed.
     */
    protected boolean isChanged() {
        return tampered;
    }

    /**
     * Clones this object.
     */
    @Override
    public Pint clone() {
        // The copy gets a new key and starts with tampered false, whatever this object's flag is.
        return new Pint(getValue());
    }

    // ===============================================================
    // Comparison operations
    // ===============================================================
    public int compareTo(int value) {
        return Integer.compare(getValue(), value);
    }

    public int compareTo(Pint pint) {
        return Integer.compare(getValue(), pint.getValue());
    }

    public boolean equals(int value) {
        return compareTo(value) == 0;
    }

    public boolean equals(Pint pint) {
        return compareTo(pint) == 0;
    }

    // ===============================================================
    // Setter
    // ===============================================================
    /**
     * Sets the int value.
     *
     * @param value
     *            int value to be set
     */
    public void setValue(int value) {
        // A fresh key on every set means the same value stored twice gives different masked bits.
        key.set(PintRandom.next());
        masked.set(~value ^ key.get());
        digest = IntHash.hash(value);
    }

    // ===============================================================
    // Getter
    // ===============================================================
    /**
     * Gets the int value. If the hash does not match, the value is reset to 0.
     *
     * @return int value
     */
    public int getValue() {
        // Undoes setValue: ~((~v ^ k) ^ k) = v.
        int temp = ~(masked.get() ^ key.get());
        // On a digest mismatch the value resets to 0 and the flag is set. Nothing clears the flag
        // again.
        if (IntHash.hash(temp) != digest) {
            setValue(0);
            temp = 0;
            tampered = true;
        }
        return temp;
    }

    // ===============================================================
    // Addition operations
    // ===============================================================
    public Pint add(int value) {
        setValue(getValue() + value);
        return this;
    }

    public Pint add(Pint pint) {
        setValue(getValue() + pint.getValue());
        return this;
    }

    // ===============================================================
    // Subtraction operations
    // ===============================================================
    public Pint subtract(int value) {
        setValue(getValue() - value);
        return this;
    }

    public Pint subtract(Pint pint) {
        setValue(getValue() - pint.getValue());
        return this;
    }

    // ===============================================================
    // Multiplication operations
    // ===============================================================
    public Pint multiply(int value) {
        setValue(getValue() * value);
        return this;
    }

    public Pint multiply(Pint pint) {
        setValue(getValue() * pint.getValue());
        return this;
    }

    // ===============================================================
    // Division operations
    // ===============================================================
    public Pint divide(int value) {
        // A zero divisor throws ArithmeticException before setValue, leaving the value unchanged.
        setValue(getValue() / value);
        return this;
    }

    public Pint divide(Pint pint) {
        setValue(getValue() / pint.getValue());
        return this;
    }

    // ==============================================================
    // Object to byte array
    // ==============================================================

    /**
     * To convert 32-bit integer to byte array
     *
     * @param intValue
     *            The value to be converted
     * @return Converted byte array
     */
    protected static byte[] convertIntToByteArray(int intValue) {
        // Big-endian order: 0x01020304 becomes {1, 2, 3, 4}.
        byte[] byteArray = new byte[SIZE_OF_INT];

        for (int i = 0; i < byteArray.length; i++) {
            int offset = (byteArray.length - 1 - i) * 8;
            byteArray[i] = (byte) ((intValue >>> offset) & 0xFF);
        }

        return byteArray;
    }

    /**
     * To convert a byte array to 32-bit integer
     *
     * @param byteArray
     *            The value to be converted
     * @param offset
     *            The starting position in the given byte array
     * @return Converted int value
     */
    protected static int convertByteArrayToInt(byte[] byteArray, int offset) {
        // The first byte needs no 0xFF mask because its sign-extension bits are shifted out by <<
        // 24.
        return byteArray[offset + 0] << 24 | (byteArray[offset + 1] & 0xFF) << 16
                | (byteArray[offset + 2] & 0xFF) << 8 | (byteArray[offset + 3] & 0xFF);
    }

    /**
     * To convert 64-bit integer to byte array
     *
     * @param longValue
     *            The value to be converted
     * @return Converted byte array
     */
    protected static byte[] convertLongToByteArray(long longValue) {
        // Big-endian: the lowest byte goes to index 7.
        byte[] byteArray = new byte[8];

        for (int index = byteArray.length - 1; index >= 0; index--) {
            byteArray[index] = (byte) longValue;
            longValue >>>= 8;
        }

        return byteArray;
    }

    /**
     * To convert a byte array to 64-bit integer
     *
     * @param byteArray
     *            The value to be converted
     * @param offset
     *            The starting position in the given byte array
     * @return Converted long value
     */
    protected static long convertByteArrayToLong(byte[] byteArray, int offset) {
        return (byteArray[offset + 7] & 0xFFL) + ((byteArray[offset + 6] & 0xFFL) << 8)
                + ((byteArray[offset + 5] & 0xFFL) << 16) + ((byteArray[offset + 4] & 0xFFL) << 24)
                + ((byteArray[offset + 3] & 0xFFL) << 32) + ((byteArray[offset + 2] & 0xFFL) << 40)
                + ((byteArray[offset + 1] & 0xFFL) << 48) + ((byteArray[offset + 0] & 0xFFL) << 56);
    }

    /**
     * Converts the Pint object to 16-byte array
     *
     * @return byte[], 16 bytes, byte array
     */
    public byte[] getByteArray() {
        // Layout: bytes 0-3 masked value, 4-7 key, 8-15 digest. createObject reads them back in
        // this order.
        byte[] s = new byte[NUMBER_OF_BYTES];

        int index = 0;
        byte[] byteArray = Pint.convertIntToByteArray(masked.get());
        System.arraycopy(byteArray, 0, s, index, byteArray.length);

        index += Pint.SIZE_OF_INT;

        byteArray = Pint.convertIntToByteArray(key.get());
        System.arraycopy(byteArray, 0, s, index, byteArray.length);

        index += Pint.SIZE_OF_INT;

        byteArray = Pint.convertLongToByteArray(digest);
        System.arraycopy(byteArray, 0, s, index, byteArray.length);

        return s;
    }

    /**
     * Creates a Pint object from the given byte array with offset 0. If the
     * given array is smaller than 16 bytes, this method can cause out-of-bound
     * exception.
     *
     * @param array
     *            The byte array
     * @return Pint
     */
    public static Pint createObject(byte[] array) {
        return createObject(array, 0);
    }

    /**
     * Creates a Pint object from the given byte array with an offset
     *
     * @param array
     *            a byte array containing bytes of an object
     * @param offset
     *            the starting position of the object
     * @return a Pint object with the values in the array
     */
    public static Pint createObject(byte[] array, int offset) {
        // The fields are overwritten with no hash check; a mismatch surfaces only on the next
        // getValue. A negative offset is clamped to 0.
        Pint object = new Pint();

        int index = Math.max(offset, 0);
        object.masked.set(Pint.convertByteArrayToInt(array, index));

        index += Pint.SIZE_OF_INT;

        object.key.set(Pint.convertByteArrayToInt(array, index));

        index += Pint.SIZE_OF_INT;

        object.digest = Pint.convertByteArrayToLong(array, index);

        return object;
    }
}
