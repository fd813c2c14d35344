package app.map;

import java.io.DataInputStream;

/**
 * The strings of one language: those of the "f" file are kept in memory, the rest are read from
 * the "s" file when asked for.
 */
public final class StringTable {
    private static String[] strings;
    private static int stringCount;
    private static int[] stringOffsets;
    private static int cachedStringId;
    private static String cachedString;

    /**
     * The f file holds an unsigned 16-bit count, then for each string a 16-bit length and that
     * many ISO-8859-1 bytes; the s file a 16-bit count and 16-bit offsets from its start, each
     * pointing at a length-prefixed string.
     */
    public static final void load(byte lang) {
        try {
            DataInputStream stream = new DataInputStream(new StringBuffer().getClass().getResourceAsStream("/FLANG_" + lang + "f"));
            stringOffsets = null;
            strings = null;
            System.gc();
            strings = new String[stringCount = stream.readUnsignedShort()];
            for (int i = 0; i < stringCount; i++) {
                byte[] bytes = new byte[stream.readUnsignedShort()];
                stream.readFully(bytes);
                strings[i] = new String(bytes, "ISO-8859-1");
            }
            stream.close();
            stream = new DataInputStream(new StringBuffer().getClass().getResourceAsStream("/FLANG_" + lang + "s"));
            stringOffsets = new int[stream.readUnsignedShort()];
            for (int i = 0; i < stringOffsets.length; i++) {
                stringOffsets[i] = stream.readUnsignedShort();
            }
            stream.close();
            GameState.language = lang;
            cachedStringId = -1;
        } catch (Exception e) {
        }
    }

    public static final String get(int id) {
        if (id < stringCount) {
            return strings[id];
        }
        if (cachedStringId == id && cachedString != null) {
            return cachedString;
        }
        try {
            DataInputStream stream = new DataInputStream(new StringBuffer().getClass().getResourceAsStream("/FLANG_" + GameState.language + "s"));
            stream.skipBytes(stringOffsets[id - stringCount]);
            byte[] bytes = new byte[stream.readUnsignedShort()];
            stream.readFully(bytes);
            stream.close();
            cachedStringId = id;
            return cachedString = new String(bytes, "ISO-8859-1");
        } catch (Exception e) {
            return null;
        }
    }
}
