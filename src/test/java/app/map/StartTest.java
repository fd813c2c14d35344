package app.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;
import org.junit.Test;

/** The first start walks through loading and the first-run screens to the main menu. */
public class StartTest {

    @Test
    public void firstRunReachesTheMainMenu() throws Exception {
        Emu.start();
        // loading steps, then the language list, shown only on the first run
        Emu.waitField("GameStateScreen", "currentState", 2);
        assertNotNull("save store created", RecordStore.openRecordStore("gfrec", false));
        assertEquals(191, ((byte[]) Emu.get("SaveStore", "data")).length);

        // up from the first language wraps to the last one
        Emu.key(-1);
        Emu.key(-5);
        Emu.waitField("GameStateScreen", "currentState", 3);
        assertEquals((byte) 5, (byte) Emu.get("GameState", "language"));
        assertTrue(((String) Emu.call("StringTable", "get", 94)).startsWith("(German)"));

        // sound question: the first item is "sound on"; then the splash and the intro text
        Emu.key(-5);
        Emu.waitField("GameStateScreen", "currentState", 5);
        assertEquals(true, Emu.get("GameState", "soundOn"));
        Emu.waitField("GameStateScreen", "currentState", 6);

        // any key leaves the intro for the title (menu state 25), another opens the main menu
        Emu.key(-5);
        Emu.waitField("Camera", "currentSceneId", 2);
        Emu.waitField("GameState2", "currentState", 25);
        Emu.key(-5);
        Emu.waitField("GameState2", "currentState", 0);
        Emu.settle();
        Emu.key(-2);
        Emu.waitField("GameState2", "selectedIndex", 1);
    }
}
