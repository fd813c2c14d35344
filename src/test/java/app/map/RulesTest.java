/*
 * Tests the game's rule code by calling its static methods and setting its static tables and
 * fields directly, with no emulator running. Each test first sets every static it reads, such as
 * SaveStore.data or the menu tables, so tests do not depend on one another's state. Menu
 * subclasses GameState2 with empty screen and sound methods so updateItem can run, and it records
 * the action handed to handleAction.
 */
package app.map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;
import org.junit.Test;

/** The rules the game rests on, without the phone: menu moves, text input, records, save slots, routes. */
public class RulesTest {

    /** A menu that records the actions it is handed. */
    static class Menu extends GameState2 {
        /**
         * Stays -1 until handleAction is called.
         */
        int action = -1;

        public int initScreen() { return 0; }
        public int pollInput() { return 0; }
        protected boolean handleAction(int state, int index, int action) { this.action = action; return true; }
        protected boolean updateLayout(int state, int target) { return true; }
        public void clearSound() { }
        public void restartSound() { }
        public void destroy() { }
        public void paint(Graphics g) { }
    }

    @Test
    public void menuMovesSkipHiddenItemsWrapAndFollowTargets() {
        Menu menu = new Menu();
        // Item 1 of state 0 has flag bit 0x40000000 set, and the test expects that item to be
        // skipped. labelTable[s][1] is the state reached by a back move (operation 1).
        GameState2.labelTable = new int[][] {{1, 25}, {2, 0}};
        GameState2.itemTable = new int[][] {{12, 11 | 0x40000000, 13}, {4}};
        GameState2.actionTable = new int[][] {{1, 23, 26}, {-1}};
        // The first argument is the operation and the last is the current index. Operation 3 from
        // index 0 wraps upward and skips item 1 to land on 2. From 2 it steps over item 1 to reach
        // 0. Operation 4 from 0 moves down to 2.
        menu.updateItem(3, 0, 0);
        assertEquals(2, GameState2.selectedIndex);
        menu.updateItem(3, 0, 2);
        assertEquals(0, GameState2.selectedIndex);
        menu.updateItem(4, 0, 0);
        assertEquals(2, GameState2.selectedIndex);

        GameState2.currentState = 0;
        // Selecting item 2, whose actionTable entry is 26, leaves the state at 0 and hands the
        // item's value 13 to handleAction. Item 0, whose entry is 1, moves to state 1 and hands
        // over 12.
        menu.updateItem(2, 0, 2);
        assertEquals("an action, not a state", 0, GameState2.currentState);
        assertEquals(13, menu.action);
        menu.updateItem(2, 0, 0);
        assertEquals(1, GameState2.currentState);
        assertEquals(12, menu.action);
        menu.updateItem(1, 1, 0);
        assertEquals(0, GameState2.currentState);
        menu.updateItem(1, 0, 0);
        assertEquals(25, GameState2.currentState);
    }

    @Test
    public void multitapCyclesAGroupAndDirectionKeysStepLetters() {
        TextInput.setText("");
        for (String expected : new String[] {"a", "b", "c", "2", "a"}) {
            TextInput.pressKey(1024, 8);
            assertEquals(expected, TextInput.getText());
        }
        // A different key mask starts a new letter. Mask 0 ends the current run, so the same key
        // then appends instead of cycling.
        TextInput.pressKey(4096, 8);
        assertEquals("ag", TextInput.getText());
        TextInput.pressKey(0, 8);
        TextInput.pressKey(4096, 8);
        assertEquals("another press after the run ended appends", "agg", TextInput.getText());

        TextInput.setText("");
        // Mask 2 then mask 4 on empty text give "Z", and mask 1 turns that Z into "A".
        TextInput.pressKey(2, 8);
        TextInput.pressKey(4, 8);
        assertEquals("Z", TextInput.getText());
        TextInput.pressKey(1, 8);
        assertEquals("A", TextInput.getText());
        TextInput.deleteLast();
        assertEquals("", TextInput.getText());

        TextInput.setText("abcdefgh");
        TextInput.pressKey(1024, 8);
        assertEquals("at most eight characters", "abcdefgh", TextInput.getText());
        TextInput.pressKey(2, 8);
        assertEquals("the letter key neither", "abcdefgh", TextInput.getText());
    }

    @Test
    public void aRecordIsInsertedInOrderAndSaved() {
        SaveStore.data = new byte[191];
        GameState.recordNames = new String[] {"A", "B", "C", "D", "E"};
        GameState.recordScores = new short[] {500, 400, 300, 200, 100};
        // A score equal to the last entry, 100, does not place and returns -1. The new 300 goes
        // after the existing 300 at index 3, and the last entry drops out.
        assertEquals(-1, GameState.addRecord("LOW", (short) 100));
        assertEquals(3, GameState.addRecord("NEW", (short) 300));
        assertArrayEquals(new String[] {"A", "B", "C", "NEW", "D"}, GameState.recordNames);
        assertArrayEquals(new short[] {500, 400, 300, 300, 200}, GameState.recordScores);

        // Reading back shows addRecord also wrote the table into SaveStore.data, with names padded
        // to eight characters by NUL bytes.
        GameState.readRecords();
        assertEquals("NEW\0\0\0\0\0", GameState.recordNames[3]);
        assertEquals(300, GameState.recordScores[3]);
        assertEquals(200, GameState.recordScores[4]);
    }

    @Test
    public void aNewSlotIsReadAndWrittenBackInTheSameLayout() {
        SaveStore.data = new byte[191];
        Camera2.playerName = "KIWI";
        Camera2.difficulty = 2;
        GameState.resetSlot(1);
        byte[] fresh = SaveStore.data.clone();

        Walker.current = new Walker();
        GameState.readSlot(1);
        assertEquals("KIWI\0\0\0\0", Camera2.playerName);
        assertEquals(250 << 16 | 250, Walker.current.packedHealth);
        assertEquals("lives", 2, Walker.current.lives);
        assertEquals("stage", 0, Camera2.stage);
        assertEquals("no weapon", -1, Walker.current.kind);
        assertEquals(true, Camera2.showHints);
        assertEquals(false, Camera2.invertAxes);
        // Writing an untouched freshly read slot reproduces the exact bytes of resetSlot's output.
        GameState.writeSlot(1);
        assertArrayEquals(fresh, SaveStore.data);

        Walker.current.kind = 5;
        GameState.writeSlot(1);
        GameState.readSlot(1);
        assertEquals("weapon 5 is saved as 1", 1, Walker.current.kind);
    }

    @Test
    public void aRouteStopsAtTheFirstBlockedPoint() {
        Camera2.mapWidth = 4;
        Camera2.mapHeight = 6;
        Camera2.tileFlags = new short[4][6];
        assertEquals("clear", 0, Camera2.traceRoute(20, 60, 100, 60));
        // the upper left sub-cell of tile (2, 2): pixels 52..64 both ways
        Camera2.tileFlags[2][2] = 0x100;
        // The result packs a set high bit with the blocked point, x in bits 16 and up and y in the
        // low bits; 0 means the route is clear.
        assertEquals(0x80000000 | 60 << 16 | 60, Camera2.traceRoute(20, 60, 100, 60));
        assertEquals("the rows above 39 count as blocked", 0x80000000 | 20 << 16 | 35, Camera2.traceRoute(20, 100, 20, 9));
    }
}
