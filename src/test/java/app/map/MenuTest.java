/*
 * Drives the emulated game through its menus, reading game fields such as currentState and
 * selectedIndex through Emu and the record store "gfrec" directly, then asserting each step. The
 * emulator starts once for the class, so all tests share one running game. Tests run in name order
 * because each expects the main menu (state 0) on entry and leaves it there, except z_, which
 * starts a game and so must come last. Settings changes are checked in both the game fields and
 * the stored bytes.
 */
package app.map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.microedition.rms.RecordStore;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

/** Menus, options, records, help, new game, pause and touch bar, from the main menu; each test starts and ends there (the new game last). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    /**
     * A single start for the whole class means the sound, vibration and language changes made in
     * b_ are still in force in the tests that follow.
     */
    @BeforeClass
    public static void toMainMenu() throws Exception {
        Emu.start();
        Emu.toMainMenu(0);
    }

    private static int state() throws Exception {
        return Emu.get("GameState2", "currentState");
    }

    /** The right soft key, once the panel has settled, leads back to the parent state. */
    private static void back(int parent) throws Exception {
        Emu.settle();
        // Waiting for the field, rather than asserting at once, lets the state change land
        // whenever the game processes the key.
        Emu.key(-7);
        Emu.waitField("GameState2", "currentState", parent);
    }

    /** The save record as stored. */
    private static byte[] saved() throws Exception {
        // Opening with createIfNecessary false requires the store to exist already; MIDP throws
        // RecordStoreNotFoundException otherwise. Record ids start at 1, so this is the first
        // record.
        RecordStore store = RecordStore.openRecordStore("gfrec", false);
        byte[] data = store.getRecord(1);
        store.closeRecordStore();
        return data;
    }

    @Test
    public void a_upAndDownWrapAndBackReturnsToTheParent() throws Exception {
        // From index 0, key -1 wraps to index 6 and key -2 wraps back to 0.
        Emu.key(-1);
        assertEquals(6, (int) Emu.get("GameState2", "selectedIndex"));
        Emu.key(-2);
        assertEquals(0, (int) Emu.get("GameState2", "selectedIndex"));
        Emu.choose(2);
        assertEquals(1, state());
        back(0);
    }

    @Test
    public void b_optionsToggleSoundAndVibrationAndLoadALanguage() throws Exception {
        Emu.choose(1);
        assertEquals(2, state());
        // The clip is taken before sound is toggled, so the same object can be watched losing its
        // player and getting one again.
        Object clip = ((Object[]) Emu.get("LevelLoader", "sounds"))[1];
        Emu.choose(0);
        assertEquals(false, Emu.get("GameState", "soundOn"));
        assertEquals(238, ((int[][]) Emu.get("GameState2", "itemTable"))[2][0]);
        assertNull("menu music stopped", Emu.get(clip, "player"));
        assertEquals(0, saved()[1]);
        Emu.choose(0);
        assertEquals(true, Emu.get("GameState", "soundOn"));
        Emu.waitFor("the menu music", 5000, () -> Emu.get(clip, "player") != null);
        assertEquals(1, saved()[1]);
        // a save into an emptied store writes the whole save
        RecordStore.deleteRecordStore("gfrec");
        Emu.choose(0);
        Emu.choose(0);
        assertEquals(1, saved()[1]);
        assertEquals('P', saved()[3]);

        Device device = DeviceFactory.getDevice();
        List<Object> vibrations = new ArrayList<>();
        // The spy records each vibrate argument, so the list ends up holding only the call made
        // when vibration is turned back on.
        DeviceFactory.setDevice(Emu.spy(Device.class, device, "vibrate", vibrations));
        try {
            Emu.choose(1);
            assertEquals(false, Emu.get("GameState", "vibrationOn"));
            assertEquals(0, saved()[2]);
            Emu.choose(1);
            assertEquals(true, Emu.get("GameState", "vibrationOn"));
            assertEquals(1, saved()[2]);
        } finally {
            // Restoring in finally keeps the spy from outliving a failed assertion.
            DeviceFactory.setDevice(device);
        }
        assertEquals("vibrates once, when turned on", Arrays.asList(400), vibrations);

        // Item 2 opens the language list (state 6). Picking entry 3 returns to options, stores 3
        // in byte 0 and swaps the loaded string table.
        Emu.choose(2);
        assertEquals(6, state());
        Emu.choose(3);
        assertEquals(2, state());
        assertEquals(3, saved()[0]);
        assertTrue(((String) Emu.call("StringTable", "get", 94)).startsWith("(French)"));
        back(0);
    }

    @Test
    public void c_recordsHelpAndCredits() throws Exception {
        Emu.choose(3);
        assertEquals(4, state());
        assertTrue(((String[]) Emu.get("GameState", "recordNames"))[0].startsWith("Pablo"));
        assertEquals(25000, ((short[]) Emu.get("GameState", "recordScores"))[0]);
        // Key -5 on the records screen returns straight to the main menu instead of going through
        // back().
        Emu.key(-5);
        Emu.waitField("GameState2", "currentState", 0);

        // Item 2 is the submenu (state 1) seen in a_. Its item 1 opens state 14 and its item 0
        // opens state 3, which shows string 131.
        Emu.choose(2);
        Emu.choose(1);
        assertEquals(14, state());
        back(1);
        Emu.choose(0);
        assertEquals(3, state());
        assertEquals((String) Emu.call("StringTable", "get", 131), Emu.get("ImageUtil", "source"));
        back(1);
        back(0);

        // a text laid out in one font is laid out anew in another
        Emu.freeze();
        String help = Emu.call("StringTable", "get", 131);
        Emu.call("BitmapFont", "selectFont", 1);
        Emu.call("BitmapFont", "reset");
        int lines = Emu.call("BitmapFont", "layoutLines", help, 100);
        Emu.call("BitmapFont", "reset");
        // The line count taken in font 1 must be the same after a measure in font 2, so that
        // measure must leave nothing that changes the next layout.
        Emu.call("BitmapFont", "measureIdHeightInFont", 131, 100, 2);
        assertEquals(lines, (int) Emu.call("BitmapFont", "layoutLines", help, 100));
        Emu.thaw();

        // the credits scroll up and leave by themselves at the end of the text
        Emu.choose(4);
        assertEquals(5, state());
        assertEquals((String) Emu.get("GameState", "credits"), Emu.get("ImageUtil", "source"));
        int offset = Emu.get("ImageUtil", "offset");
        Emu.waitFor("the credits to scroll", 5000, () -> (int) Emu.get("ImageUtil", "offset") > offset);
        // Jumping to 64 below the limit puts the scroll near the end of the text, so the return to
        // state 0 does not depend on the text's full length.
        Emu.set("ImageUtil", "offset", (int) Emu.get("ImageUtil", "limit") - 64);
        Emu.waitField("GameState2", "currentState", 0);
    }

    @Test
    public void d_hidingPausesUntilAKeyOrATouch() throws Exception {
        // Showing the game again leaves it paused; only the following key -5 or tap resumes it.
        Emu.hide();
        assertEquals(true, Emu.get("Camera", "paused"));
        Emu.show();
        assertEquals(true, Emu.get("Camera", "paused"));
        Emu.key(-5);
        assertEquals(false, Emu.get("Camera", "paused"));
        Emu.hide();
        Emu.show();
        Emu.tap(90, 100);
        assertEquals(false, Emu.get("Camera", "paused"));
        // The resuming tap does not act on the menu: the state stays 0.
        assertEquals(0, state());
    }

    @Test
    public void e_touchBarPressesKeysAndSwapsLayouts() throws Exception {
        Emu.settle();
        // Taps on the bar act like keys here: (51, 290) moves the selection down to 1 and (50,
        // 250) moves it back to 0.
        Emu.tap(51, 290);
        assertEquals(1, (int) Emu.get("GameState2", "selectedIndex"));
        Emu.tap(50, 250);
        assertEquals(0, (int) Emu.get("GameState2", "selectedIndex"));
        Emu.tap(100, 250);
        assertEquals(true, Emu.get("Camera", "digitLayout"));
        Emu.tap(170, 290);
        assertEquals(false, Emu.get("Camera", "digitLayout"));
        // the bar's bottom edge and the space right of its eight cells press nothing
        Emu.tap(10, 320);
        Emu.tap(400, 250);
        assertEquals(0, (int) Emu.get("GameState2", "selectedIndex"));
    }

    @Test
    public void z_newGameTakesANameAndADifficulty() throws Exception {
        Emu.choose(0);
        assertEquals(10, state());
        // Slot 1 has no name yet, so choosing it goes straight to name entry (state 8).
        assertNull(((String[]) Emu.get("GameState", "slotNames"))[1]);
        Emu.choose(1);
        assertEquals(8, state());
        Emu.key(-5);
        assertEquals("confirming needs a name", 8, state());
        // Two presses of one digit key cycle to its second letter, "b", and another key adds "g".
        // The direction keys then add the "B", which key -3 deletes.
        Emu.key(50);
        Emu.key(50);
        Emu.key(52);
        Emu.key(-4);
        Emu.key(-1);
        assertEquals("bgB", Emu.call("TextInput", "getText"));
        Emu.key(-3);
        assertEquals("bg", Emu.call("TextInput", "getText"));
        Emu.key(-5);
        Emu.waitField("GameState2", "currentState", 9);
        Emu.choose(1);
        Emu.waitField("Camera", "currentSceneId", 3);
        byte[] slot = new byte[10];
        // The ten bytes copied start at offset 99 of the record and hold the name padded with
        // zeros to eight bytes, then two more bytes.
        System.arraycopy(saved(), 53 + 46, slot, 0, 10);
        assertArrayEquals(new byte[] {'b', 'g', 0, 0, 0, 0, 0, 0, 2, 0}, slot);
        assertEquals(true, Emu.get("Camera2", "newGame"));
        assertNotNull(Emu.get("Camera", "currentScene"));
    }
}
