/*
 * Builds a short name string from key presses, kept in static fields shared by all callers. Keys
 * 1, 2 and 4 add an 'A' and then step the last letter through A to Z. The power-of-two keys 256 to
 * 131072 use phone-style multitap over keyTable[0], where a second press of the same key within
 * one second cycles the last character. resetMultitapIfExpired is polled so that a pause ends a
 * cycle. text starts null, so setText must run before the other methods.
 */
package app.map;

public final class TextInput {
    private static int pressCount;
    /**
     * Each string lists, in order, the characters one key cycles through, ending with its digit;
     * the key's bit position minus 8 picks the string.
     */
    private static final String[][] keyTable = {
        {" 0", ".?!,()1", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9"},
        {" 0", ".?!,()1", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9"},
        {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9"}
    };
    private static String text;
    /**
     * Time of the last key that started or extended a run; 0 means no run is in progress.
     */
    private static long lastKeyTime;
    /**
     * 1 means the next press appends a character; 2 means it changes the last one.
     */
    private static int multitapIndex = 1;

    public static void setText(String s) {
        text = s;
        lastKeyTime = pressCount = 0;
    }

    public static String getText() {
        return text;
    }

    public static void deleteLast() {
        if (text.length() > 0) {
            text = text.substring(0, text.length() - 1);
        }
        // Also ends any multitap run, so the next key appends.
        lastKeyTime = 0L;
    }

    public static synchronized void resetMultitapIfExpired(long time) {
        // A last key at 5000 ms polled at 6001 ends the run.
        if (lastKeyTime == 0L || lastKeyTime + 1000L < time) {
            multitapIndex = 1;
        }
    }

    /**
     * Returns true only when the text actually changed.
     */
    private static synchronized boolean applyKeyPress(int keyCode, int maxLength) {
        String previousText = text;

        switch (keyCode) {
            // Direction keys: 2 appends a letter, 1 and 4 step the last letter through A-Z
            case 1:
            case 2:
            case 4:
                long currentTime = System.currentTimeMillis();
                // Keys 1 and 4 modify the last letter when a run is in progress or the text is
                // full; otherwise they append, as key 2 does. Key 2 on a full text changes nothing.
                if ((lastKeyTime != 0L && keyCode != 2) || text.length() >= maxLength) {
                    multitapIndex = 2;
                } else {
                    multitapIndex = 1;
                }
                lastKeyTime = currentTime;

                if (multitapIndex == 1) {
                    text = (new StringBuffer()).append(text).append('A').toString();
                    multitapIndex = 2;
                } else if (multitapIndex == 2 && keyCode != 2) {
                    // Key 1 steps forward and key 4 backward, wrapping: 'Z' + 1 gives 'A' and 'A'
                    // - 1 gives 'Z'.
                    char lastChar = text.charAt(text.length() - 1);
                    char nextLetterIndex;

                    if (keyCode == 1) {
                        nextLetterIndex = (char) (lastChar + 1);
                    } else {
                        nextLetterIndex = (char) (lastChar - 1);
                    }

                    if (nextLetterIndex < 'A') {
                        nextLetterIndex = 'Z';
                    } else if (nextLetterIndex > 'Z') {
                        nextLetterIndex = 'A';
                    }

                    text = (new StringBuffer()).append(text.substring(0, text.length() - 1))
                            .append(nextLetterIndex).toString();
                }

                // Text of only whitespace collapses to empty.
                if (text.trim().length() == 0) {
                    text = "";
                }
                break;

            default:
                // Handle multitap for keys 8-17 (digit keys)
                if (keyCode >= 256 && keyCode <= 131072) {
                    // The bit position gives the group: 1024 is 1<<10, so index 2 selects "abc2".
                    int keyIndex = -1;
                    int multitapType = 1;

                    // Find which key was pressed (keys are bitwise flags)
                    for (int i = 8; i <= 17; i++) {
                        if (keyCode == (1 << i)) {
                            keyIndex = i - 8;
                            break;
                        }
                    }

                    String[] availableChars = keyTable[0];
                    char lastChar = '\0';
                    int prevGroupIndex = -1;
                    long now = System.currentTimeMillis();

                    // Check if this is a repeat press of the same key
                    if (lastKeyTime != 0L && lastKeyTime + 1000L >= now) {
                        if (availableChars[keyIndex].length() != 1) {
                            lastChar = text.charAt(text.length() - 1);
                            
                            // Find the group containing the last character
                            for (int g = 0; g < availableChars.length; g++) {
                                if (availableChars[g].indexOf(lastChar) != -1) {
                                    prevGroupIndex = g;
                                    break;
                                }
                            }
                            
                            if (keyIndex == prevGroupIndex) {
                                multitapType = 2;
                            }
                        }
                    }

                    multitapIndex = multitapType;
                    lastKeyTime = now;

                    if (multitapIndex == 1 && text.length() < maxLength) {
                        // On empty text, key 256 gives "0" instead of a space, and multitapIndex
                        // stays 1 so the next press appends.
                        if (text.length() == 0 && keyCode == 256) {
                            // Special: first key 8 (index 0) gives '0'
                            text = "0";
                        } else {
                            // Add first character of the group
                            text = (new StringBuffer()).append(text)
                                    .append(availableChars[keyIndex].charAt(0)).toString();
                            multitapIndex = 2;
                        }
                    } else if (multitapIndex == 2) {
                        if (text.length() == 1 && keyCode == 256) {
                            // Special: first key 8 (index 0) gives '0'
                            text = "0";
                        } else {
                            // Cycle through characters in the group
                            int charPos = availableChars[prevGroupIndex].indexOf(lastChar);
                            if (charPos != -1) {
                                // The cycle wraps within the group: in "abc2", 'c' becomes '2' and
                                // then 'a'.
                                charPos = (charPos + 1) % availableChars[prevGroupIndex].length();
                                char nextChar = availableChars[prevGroupIndex].charAt(charPos);
                                text = (new StringBuffer()).append(text.substring(0, text.length() - 1))
                                        .append(nextChar).toString();
                            }
                        }
                    }

                    if (text.trim().length() == 0) {
                        text = "";
                    }
                } else {
                    // Any other code, such as the 0 sent by GameScreen, only ends the run.
                    lastKeyTime = 0L;
                    multitapIndex = 1;
                }
        }

        if (!text.equals(previousText)) {
            return true;
        }
        return false;
    }

    /**
     * Always applies a maximum length of 8 when delegating.
     */
    public static synchronized boolean pressKey(int keyCode, int maxLength) {
        return applyKeyPress(keyCode, 8);
    }
}
