package app.map;

import java.io.DataInputStream;

/**
 * Base of the menu screen: the menu tables read from a .mnu file and the moves between their
 * states. labelTable[state] holds the title string id and the parent state; itemTable[state] the
 * items (string id in the low 16 bits, bit 0x40000000 hides the item) and actionTable[state] the
 * state each item leads to.
 */
public abstract class GameState2 implements Updatable {
    public static int[][] labelTable;
    public static int[][] itemTable;
    public static int[][] actionTable;
    public static int currentState;
    public static int selectedIndex;
    /**
     * The scene id update returns: 2 stays in the menu, 3 starts the game, 0 quits.
     */
    public static int nextScene;

    public abstract int initScreen();

    public abstract int pollInput();

    protected abstract boolean handleAction(int state, int index, int action);

    protected abstract boolean updateLayout(int state, int target);

    public abstract void clearSound();

    public abstract void restartSound();

    public abstract void destroy();

    /**
     * A u8 state count, then per state a s16 title, a s16 parent and a u8 item count, each item a
     * s32 item and a s16 target. Items leading to state 23 (more games) are hidden when there is no
     * catalogue.
     */
    public static void loadMenu(String path) {
        try {
            DataInputStream in = new DataInputStream(new StringBuffer().getClass().getResourceAsStream(path));
            int count = in.readUnsignedByte();
            labelTable = new int[count][2];
            itemTable = new int[count][];
            actionTable = new int[count][];
            for (int state = 0; state < count; state++) {
                labelTable[state][0] = in.readShort();
                labelTable[state][1] = in.readShort();
                int items = in.readUnsignedByte();
                itemTable[state] = new int[items];
                actionTable[state] = new int[items];
                for (int i = 0; i < items; i++) {
                    itemTable[state][i] = in.readInt();
                    actionTable[state][i] = in.readShort();
                    if (actionTable[state][i] == 23 && !Camera.catalogAvailable) {
                        itemTable[state][i] |= 0x40000000;
                    }
                }
            }
            in.close();
        } catch (Exception e) {
        }
    }

    public static void clearTables() {
        labelTable = null;
        itemTable = null;
        actionTable = null;
    }

    /**
     * Code 1 goes back to the state's parent, 2 confirms the item, 3 and 4 move the selection
     * down and up over the visible items, wrapping at the ends.
     */
    public final void updateItem(int code, int state, int index) {
        if (code == 1) {
            updateLayout(state, labelTable[state][1]);
            currentState = labelTable[state][1];
            selectedIndex = 0;
        } else if (code == 2) {
            handleAction(state, index, itemTable[state][index] & 0xFFFF);
            int target = actionTable[state][index];
            // Targets above 25 are actions that handleAction has carried out, not states.
            if (target >= 0 && target <= 25) {
                currentState = target;
                selectedIndex = 0;
            }
        } else if (code == 3 || code == 4) {
            int count = itemTable[state].length;
            do {
                index = (index + (code == 3 ? 1 : count - 1)) % count;
            } while ((itemTable[state][index] & 0x40000000) != 0);
            selectedIndex = index;
        }
    }

    public void start() {
        nextScene = 2;
        initScreen();
    }

    public int update(int dt) {
        int code = pollInput();
        if (code != 0) {
            updateItem(code, currentState, selectedIndex);
        }
        return nextScene;
    }

    public void pause() {
        clearSound();
    }

    public void resume() {
        restartSound();
    }

    public void release() {
        destroy();
    }
}
