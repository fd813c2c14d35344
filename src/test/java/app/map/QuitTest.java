package app.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.microedition.rms.RecordStore;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

/** A saved game is continued after the phone closed the game; more games and exit quit. */
public class QuitTest {

    private static int state() throws Exception {
        return Emu.get("GameState2", "currentState");
    }

    /** The phone closes the game, then the player starts it again. */
    private static void closeAndStart() throws Exception {
        MIDletBridge.getMIDletAccess().destroyApp(true);
        Emu.restart();
    }

    @Test
    public void continueMoreGamesAndExit() throws Exception {
        Emu.start();
        Emu.toMainMenu(0);
        Emu.choose(0);
        Emu.choose(0);
        assertEquals(8, state());
        Emu.key(-4);
        Emu.key(-5);
        Emu.choose(0);
        Emu.waitField("Camera", "currentSceneId", 3);
        closeAndStart();

        // the used slot offers continue and new game; new game asks for a name again
        Emu.toMainMenu(0);
        Emu.choose(0);
        assertTrue(((String[]) Emu.get("GameState", "slotNames"))[0].startsWith("A"));
        Emu.choose(0);
        assertEquals(11, state());
        Emu.choose(1);
        assertEquals(8, state());
        assertEquals("", Emu.call("TextInput", "getText"));
        Emu.settle();
        Emu.key(-7);
        Emu.waitField("GameState2", "currentState", 10);
        Emu.choose(0);
        Emu.choose(0);
        Emu.waitField("Camera", "currentSceneId", 3);
        assertEquals(false, Emu.get("Camera2", "newGame"));
        assertEquals(0, (int) Emu.get("GameState", "saveSlot"));
        closeAndStart();

        // more games opens the catalogue and quits
        Emu.toMainMenu(0);
        MicroEmulator emulator = MIDletBridge.getMicroEmulator();
        List<Object> urls = new ArrayList<>();
        MIDletBridge.setMicroEmulator(Emu.spy(MicroEmulator.class, emulator, "platformRequest", urls));
        try {
            Emu.choose(5);
            Emu.waitFor("the game to quit", 5000, () -> !Emu.running());
        } finally {
            MIDletBridge.setMicroEmulator(emulator);
        }
        assertEquals(Arrays.asList("http://127.0.0.1:8080/games"), urls);

        // exit saves the settings (sound off, answered at the start) and quits
        Emu.restart();
        Emu.toMainMenu(1);
        Emu.choose(6);
        Emu.waitFor("the game to quit", 5000, () -> !Emu.running());
        RecordStore store = RecordStore.openRecordStore("gfrec", false);
        assertEquals(0, store.getRecord(1)[1]);
        store.closeRecordStore();
        assertFalse(Emu.running());
    }
}
