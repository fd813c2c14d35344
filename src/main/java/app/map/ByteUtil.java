package app.map;

import javax.microedition.lcdui.Image;

/**
 * Big-endian reads and writes on the save buffer, and image release.
 */
public final class ByteUtil {

    public static void writeInt(byte[] data, int offset, int value) {
        data[offset + 3] = (byte) value;
        data[offset + 2] = (byte) (value >> 8);
        data[offset + 1] = (byte) (value >> 16);
        data[offset] = (byte) (value >>> 24);
    }

    public static void writeShort(byte[] data, int offset, short value) {
        data[offset + 1] = (byte) value;
        data[offset] = (byte) (value >> 8);
    }

    /**
     * Always writes exactly size bytes: the string's bytes, cut at size or padded with zeros.
     */
    public static void writeString(byte[] data, int offset, String value, int size) {
        byte[] v = value.getBytes();
        for (int i = 0; i < size; i++) {
            data[i + offset] = i < v.length ? v[i] : 0;
        }
    }

    public static int readInt(byte[] data, int offset) {
        return readUnsigned(data, offset, 4);
    }

    public static short readShort(byte[] data, int offset) {
        return (short) readUnsigned(data, offset, 2);
    }

    private static int readUnsigned(byte[] data, int offset, int size) {
        int v = 0;
        for (int i = 0; i < size && i + offset < data.length; i++) {
            v |= (data[i + offset] & 0xFF) << 8 * (size - 1 - i);
        }
        return v;
    }

    /**
     * Takes size bytes from offset, each cast to a char; zero bytes stay in the string.
     */
    public static String readString(byte[] data, int offset, int size) {
        StringBuffer s = new StringBuffer();
        for (int i = offset; i < offset + size && i < data.length; i++) {
            s.append((char) data[i]);
        }
        return s.toString();
    }

    public static final void releaseImages(Image[] images) {
        if (images != null) {
            for (int i = images.length; --i >= 0;) {
                images[i] = null;
            }
        }
    }
}
