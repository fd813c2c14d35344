/*
 * End-to-end stage tests on one game in MicroEmulator, run in name order, so each test starts
 * where the one before stopped: the score set in e, the stage cleared in f and the lives lost in g
 * carry forward. The helpers read live objects of the emulator's copy of the game (Walker.current,
 * Camera2.units) and move entities while the loop is frozen. CombatTest calls newGame, walker,
 * units, health and place as well. Music is checked through the name of the stage sound clip and
 * the loop count of its current Sound: 0 means looping (SoundClip.play(true) calls play(0)) and 1
 * means once.
 */
package app.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The stage: start from the slot, walking, cover, units, camera, stage flow, pause. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {

    @BeforeClass
    public static void newGame() throws Exception {
        // Emu.start launches the emulator only on its first call per JVM; later calls do nothing.
        Emu.start();
        // Sound item 0 turns sound on, so the music checks below can see Sound objects.
        Emu.toMainMenu(0);
        // Slot 0, player name "A", first difficulty. The record checked in test i starts with this
        // name.
        Emu.newGame();
    }

    static Object walker() throws Exception {
        return Emu.get("Walker", "current");
    }

    static Object[] units() throws Exception {
        // The array length follows the stage: 2 units on stage 0 and 3 on stage 1.
        return Emu.get("Camera2", "units");
    }

    static int health(Object actor) throws Exception {
        // The low 16 bits hold the current health: 300 << 16 | 123 gives 123.
        return (int) Emu.get(actor, "packedHealth") & 0xFFFF;
    }

    /** Moves an entity to a pixel position; call it frozen. */
    static void place(Object entity, int x, int y) throws Exception {
        // tileX and tileY are pixels. worldX and worldY are the same pixels shifted left by 10, so
        // 117 becomes 119808. All four are set together, since the loop must not see a half-moved
        // entity.
        Emu.set(entity, "tileX", x);
        Emu.set(entity, "tileY", y);
        Emu.set(entity, "worldX", x << 10);
        Emu.set(entity, "worldY", y << 10);
    }

    /** The stage music or jingle: its name and the loop count it plays with (-1 stopped). */
    static String music() throws Exception {
        // The clip in slot 1 of LevelLoader.sounds plays the stage music and the jingles.
        Object clip = ((Object[]) Emu.get("LevelLoader", "sounds"))[1];
        Object sound = Emu.get(clip, "sound");
        // A null Sound is shown as -1; test h expects that while the canvas is hidden.
        return Emu.get(clip, "name") + " " + (sound == null ? -1 : (int) Emu.get(sound, "loops"));
    }

    /** Every unit of the stage dies at once. */
    static void killAll() throws Exception {
        // The loop is frozen, so every unit takes the 1000 damage in the same step; 1000 is more
        // than any health used in these tests.
        Emu.freeze();
        for (Object unit : units()) {
            Emu.call(unit, "takeDamage", 1000, false);
        }
        Emu.thaw();
    }

    @Test
    public void a_theStageStartsFromTheSlot() throws Exception {
        // Stage 0 is 10 by 14 tiles. The tiles are 26 pixels wide, so worldW is 10 * 26 = 260
        // pixels, in world units 260 << 10 = 266240.
        assertEquals(10, (int) Emu.get("Camera2", "mapWidth"));
        assertEquals(14, (int) Emu.get("Camera2", "mapHeight"));
        assertEquals(10 * 26 << 10, (int) Emu.get("Camera2", "worldW"));
        assertEquals("a wall tile", (short) 0xFF02, ((short[][]) Emu.get("Camera2", "tileFlags"))[0][5]);
        assertEquals(0, (int) Emu.get("Camera2", "stage"));
        assertEquals(300 << 16 | 300, (int) Emu.get(walker(), "packedHealth"));
        assertEquals(3, (int) Emu.get(walker(), "lives"));
        assertEquals(2, units().length);
        Object[][] sheets = Emu.get((Object) Emu.get("GameState", "tileCache"), "tiles");
        // assertSame checks that the unit and the walker use the very sheet objects held in the
        // tile cache, not copies.
        assertSame(sheets[0][0], Emu.get(units()[0], "map"));
        assertSame(sheets[0][5], Emu.get(walker(), "map"));
        assertEquals("a cover object", 24, (int) Emu.get(((Object[]) Emu.get("Camera2", "mapUnits"))[1], "spriteWord"));
        // Stage 0 starts with JUN1, looping.
        assertEquals("JUN1 0", music());
    }

    @Test
    public void ab_paintDrawsTheMapTheWalkerTheHudAndMessages() throws Exception {
        Image image = Image.createImage(180, 240);
        Graphics g = image.getGraphics();
        Emu.freeze();
        Emu.call((Object) Emu.get("Camera2", "messageBox"), "show", 0, "MEDAL", 1, 1);
        // no rain (nor its lightning) in front of the pixels looked at
        Emu.set("ParticleSystem", "starVisible", 0);
        Emu.set("ParticleSystem", "starTarget", 0);
        Emu.set("Camera", "currentGraphics", g);
        Emu.call("SpriteAnimation", "setGraphics", g);
        Object scene = Emu.get("Camera", "currentScene");
        Emu.call(scene, "paint", g);
        // a hint page on a second picture, over the middle half of the view
        Image page = Image.createImage(180, 240);
        Object box = Emu.get("Camera2", "messageBox");
        Emu.call(box, "setPage", 1);
        Emu.set("Camera", "currentGraphics", page.getGraphics());
        Emu.call("SpriteAnimation", "setGraphics", page.getGraphics());
        Emu.call(scene, "paint", page.getGraphics());
        // The page, the box flags and currentGraphics are reset before the thaw, so the running
        // loop no longer draws the page or into the test image.
        Emu.set(box, "page", -1);
        Emu.set(box, "flags", 0);
        Emu.set("Camera", "currentGraphics", null);
        Emu.thaw();
        int[] pixel = new int[1];
        // the view starts at (27, 124): the walker's feet at (117, 325), a floor tile, the health bar
        image.getRGB(pixel, 0, 1, 117 - 27, 325 - 124 - 3, 1, 1);
        assertEquals("the walker", 0x3C6EC8, pixel[0] & 0xFFFFFF);
        image.getRGB(pixel, 0, 1, 150, 150, 1, 1);
        assertEquals("the floor", 0x325A2D, pixel[0] & 0xFFFFFF);
        image.getRGB(pixel, 0, 1, 10, 6, 1, 1);
        assertEquals("full health", 0xE00000, pixel[0] & 0xFFFFFF);
        image.getRGB(pixel, 0, 1, 30, 120, 1, 1);
        assertEquals("the message's panel", 0x4B4713, pixel[0] & 0xFFFFFF);
        image.getRGB(pixel, 0, 1, 90, 120, 1, 1);
        assertEquals("its text", 0xEBE6D2, pixel[0] & 0xFFFFFF);
        page.getRGB(pixel, 0, 1, 20, 140, 1, 1);
        assertEquals("the page's panel", 0x4B4713, pixel[0] & 0xFFFFFF);
    }

    @Test
    public void b_theWalkerMovesAndWallsStopIt() throws Exception {
        // Left (-3) is held until the walker reaches x 31. Holding another 300 ms checks that the
        // wall keeps it there.
        Emu.holdUntil(-3, "the wall", () -> (int) Emu.get(walker(), "tileX") <= 31);
        Emu.hold(-3, 300);
        assertEquals("the wall ends at 26, the walker is 12 wide", 31, (int) Emu.get(walker(), "tileX"));
        assertEquals(325, (int) Emu.get(walker(), "tileY"));
        // On the way left the walker picks up weapon 2 lying on its path, and it ends up in hand.
        assertEquals("the weapon on the way is picked up and taken in hand", 2, (int) Emu.get(walker(), "kind"));
        Emu.hold(-1, 300);
        assertTrue((int) Emu.get(walker(), "tileY") < 325);
    }

    @Test
    public void c_theWalkerTakesCoverAndDodges() throws Exception {
        Emu.freeze();
        place(walker(), 117, 325);
        Emu.thaw();
        // Up (-1) is held until contactSides is non-zero; the value 16 | 1 = 17 is expected there.
        Emu.holdUntil(-1, "the cover", () -> (int) Emu.get(walker(), "contactSides") != 0);
        assertEquals("up against the cover at 273", 16 | 1, (int) Emu.get(walker(), "contactSides"));
        assertTrue((int) Emu.get(walker(), "tileY") > 273);

        Emu.key(-2);
        assertEquals("down leaves the cover", 0, (int) Emu.get(walker(), "contactSides"));
        // Key 48, the 0 key, starts a roll, seen as sprite word 84. The roll goes the way of the
        // last move, down, so it ends with tileY past 300.
        Emu.key(48);
        assertEquals("a roll", 84, (int) Emu.get(walker(), "spriteWord") & 0xFFFF);
        Emu.waitFor("the roll to end", 3000, () -> ((int) Emu.get(walker(), "spriteWord") & 0xFFFF) != 84);
        assertTrue("rolled down", (int) Emu.get(walker(), "tileY") > 300);
    }

    @Test
    public void d_unitsSeeTheWalkerAndShootAndTheViewFollows() throws Exception {
        Emu.freeze();
        // The walker stands 80 pixels straight below both units, at the same x of 40.
        place(walker(), 40, 150);
        for (Object unit : units()) {
            place(unit, 40, 70);
            // units that have noticed the walker once look all around them
            Emu.set(unit, "flags", (int) Emu.get(unit, "flags") | 0x20000);
        }
        Emu.thaw();
        // each shot takes a round from the unit's clip (three to start with)
        Emu.waitFor("a shot at the walker", 15000, () -> (int) Emu.get(units()[0], "rounds") < 3 || (int) Emu.get(units()[1], "rounds") < 3);
        assertSame(walker(), Emu.get(units()[0], "target"));
        // in the odd half of the blink phase a unit keeps the walker it sees, also once the wait
        // after its shot is over
        Emu.freeze();
        // Setting tick to 2048 puts the blink phase in its odd half, so blinkTick reads 1 below.
        Emu.set("Camera2", "tick", 2048);
        Emu.thaw();
        // Bit 0x100000 of stateFlags is set while a unit waits after its shot; the test waits for
        // that to clear.
        Emu.waitFor("the wait after the shot", 2000, () -> ((int) Emu.get(units()[0], "stateFlags") & 0x100000) == 0);
        Emu.frames();
        assertEquals(1, (int) Emu.get("Camera2", "blinkTick"));
        assertSame(walker(), Emu.get(units()[0], "target"));
        // With the walker at x 40, centring would push the view past the left edge, so scrollX
        // stays 0. Vertically it is centred: 150 - 240 / 2 = 30.
        assertEquals("the view is kept on the map", 0, (int) Emu.get("Camera2", "scrollX"));
        assertEquals(150 - 120, (int) Emu.get("Camera2", "scrollY"));
        assertEquals(0, (int) Emu.get("Walker", "viewLeft"));
        // The view bounds are in world units. The expression 30 + 240 << 10 parses as (30 + 240)
        // << 10 = 276480, because + binds tighter than <<.
        assertEquals(180 << 10, (int) Emu.get("Walker", "viewRight"));
        assertEquals(30 << 10, (int) Emu.get("Walker", "viewTop"));
        assertEquals(30 + 240 << 10, (int) Emu.get("Walker", "viewBottom"));
    }

    @Test
    public void e_theRightSoftKeySavesAndContinueResumes() throws Exception {
        Emu.freeze();
        place(walker(), 117, 325);
        Emu.set("Camera2", "score", 120);
        Emu.set(walker(), "packedHealth", 300 << 16 | 123);
        Emu.thaw();
        // The right soft key (-7) saves and leaves for the menu scene, id 2. The three choose(0)
        // calls then continue from the saved slot back into the game, scene 3.
        Emu.key(-7);
        Emu.waitField("Camera", "currentSceneId", 2);
        Emu.waitField("GameState2", "currentState", 0);
        Emu.choose(0);
        Emu.choose(0);
        Emu.choose(0);
        Emu.waitField("Camera", "currentSceneId", 3);
        // newGame false shows the stage was resumed. The score 120 and health 123 set before
        // leaving both came back from the save.
        assertEquals(false, Emu.get("Camera2", "newGame"));
        assertEquals(120, (int) Emu.get("Camera2", "score"));
        assertEquals(123, health(walker()));
        assertEquals(0, (int) Emu.get("Camera2", "stage"));
    }

    @Test
    public void f_aClearedStageIsSavedAndTheNextOneStarts() throws Exception {
        killAll();
        Emu.waitField("Camera2", "stage", 1);
        // Clearing stage 0 writes 1 into slot 0's stage byte, at offset 53 + 16 = 69 of
        // SaveStore.data.
        assertEquals("stage byte of slot 0", 1, ((byte[]) Emu.get("SaveStore", "data"))[53 + 16]);
        assertEquals(3, units().length);
        assertEquals("JUN2 0", music());
        // The 120 from test e plus two kills at 100 each gives 320.
        assertEquals("a killed soldier scores 100 (Actor.pointValues)", 120 + 200, (int) Emu.get("Camera2", "score"));
    }

    @Test
    public void g_aDeathWithLivesLeftRevives() throws Exception {
        Emu.freeze();
        // 1000 damage takes health to 0; with lives left, the walker is revived to full health 300
        // and goes from 3 lives to 2.
        Emu.call(walker(), "takeDamage", 1000, false);
        Emu.thaw();
        assertEquals(0, health(walker()));
        Emu.waitFor("the revival", 5000, () -> health(walker()) == 300);
        assertEquals(2, (int) Emu.get(walker(), "lives"));
    }

    @Test
    public void h_pausingStopsTheStageMusic() throws Exception {
        // Covering the canvas runs hideNotify, which leaves the clip with no Sound. Fire (-5)
        // after show resumes, and JUN2 loops again.
        Emu.hide();
        assertEquals("JUN2 -1", music());
        Emu.show();
        Emu.key(-5);
        Emu.waitFor("the music", 2000, () -> music().equals("JUN2 0"));
    }

    @Test
    public void i_theLastStageWonShowsTheRecords() throws Exception {
        Emu.freeze();
        // With stage 4 set as the current stage, clearing it counts as winning the last stage:
        // YWIN plays once, then the menu opens on state 4.
        Emu.set("Camera2", "stage", 4);
        Emu.set("Camera2", "score", 30000);
        Emu.thaw();
        killAll();
        Emu.waitFor("the win jingle", 2000, () -> music().equals("YWIN 1"));
        Emu.waitField("Camera", "currentSceneId", 2);
        Emu.waitField("GameState2", "currentState", 4);
        assertTrue(((String[]) Emu.get("GameState", "recordNames"))[0].startsWith("A"));
        // 30000 plus three kills at 100 each gives 30300, which still fits in the short array.
        assertEquals("with three kills", 30300, ((short[]) Emu.get("GameState", "recordScores"))[0]);
    }

    @Test
    public void j_atTheHardestUnitsAreTougherUpIsDownAndOutOfLivesTheGameIsLost() throws Exception {
        Emu.settle();
        // Fire leaves the records screen for the main menu, state 0. newGame(2) starts the hardest
        // difficulty, which stores 4 in the slot and a shift of 2.
        Emu.key(-5);
        Emu.waitField("GameState2", "currentState", 0);
        Emu.newGame(2);
        assertEquals(4, (int) Emu.get("Camera2", "difficulty"));
        assertEquals(2, (int) Emu.get("Camera2", "difficultyShift"));
        // A unit's health is raised by itself shifted right by 2: 30 + (30 >> 2) = 30 + 7 = 37.
        assertEquals("30 and a quarter", 37, health(units()[0]));
        assertEquals(1, (int) Emu.get(walker(), "lives"));
        Emu.hold(-1, 300);
        assertTrue("up walks down", (int) Emu.get(walker(), "tileY") > 325);
        Emu.freeze();
        // With lives at 0, this death is the last: lives goes to -1 and hint page 6 opens.
        Emu.set(walker(), "lives", 0);
        Emu.call(walker(), "takeDamage", 1000, false);
        Emu.thaw();
        Object box = Emu.get("Camera2", "messageBox");
        Emu.waitFor("the hint page", 3000, () -> (int) Emu.get(box, "page") == 6);
        assertEquals(-1, (int) Emu.get(walker(), "lives"));
        // For 300 ms the lose jingle must not start while the page is open. Fire closes the page;
        // YLOS then plays once, and the records screen follows.
        Thread.sleep(300);
        assertNotEquals("held while the page shows", "YLOS 1", music());
        Emu.key(-5);
        Emu.waitFor("the lose jingle", 2000, () -> music().equals("YLOS 1"));
        Emu.waitField("GameState2", "currentState", 4);
        assertNotNull(Emu.get("GameState", "recordNames"));
    }
}
