/*
 * End-to-end combat tests that drive the running game in MicroEmulator through Emu's reflection.
 * JUnit runs them in name order, and they share one game begun in newGame, so each test starts
 * from whatever the one before left. The usual pattern is Emu.freeze, then setting fields or
 * calling methods of the game's own objects, then Emu.thaw to let frames run, then polling with
 * waitFor. The helpers arm, fire, pickUp and shots set up the walker, press keys and count live
 * projectiles; ready keeps one shot's delay from swallowing the next key press.
 */
package app.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The fight: weapons, hits and deaths, explosions, particles, pickups, power-ups, hints. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CombatTest {

    /** The first unit is the target; the second stands still far away, so the stage goes on. */
    @BeforeClass
    public static void newGame() throws Exception {
        // Starts the emulator, reaches the main menu with sound on and begins a new game; the
        // stage then has two units.
        GameTest.newGame();
        // The game loop is paused so the placement and flag change below land between frames
        // rather than during one.
        Emu.freeze();
        Object spare = GameTest.units()[1];
        GameTest.place(spare, 200, 60);
        // OR-ing in 0x400 keeps the rest of the unit's state; test d relies on this bit keeping a
        // unit out of an explosion's reach.
        Emu.set(spare, "stateFlags", (int) Emu.get(spare, "stateFlags") | 0x400);
        Emu.thaw();
    }

    /**
     * Reads Walker.current on every call instead of keeping a reference.
     */
    static Object walker() throws Exception {
        return GameTest.walker();
    }

    /** Gives the walker every weapon and selects one, with rounds in its clip and spare clips. */
    static void arm(int kind, int rounds, int clips) throws Exception {
        Emu.freeze();
        // The walker goes to pixel (117, 250). Test a places its target straight above it at (117,
        // 180), 70 pixels away, and test d places its target beside it.
        GameTest.place(walker(), 117, 250);
        Emu.set(walker(), "ownedWeapons", 0x7F);
        // selectSlot runs before rounds and spareClips are set, so whatever the change of weapon
        // saves or restores is overwritten by the values asked for. Test b relies on selectSlot
        // keeping the previous weapon's clip: the pistol's 5 rounds come back at the end.
        Emu.call(walker(), "selectSlot", kind);
        Emu.set(walker(), "rounds", rounds);
        Emu.set(walker(), "spareClips", clips);
        Emu.thaw();
        // The thaw lets frames run, but a shot fired shortly before may still be delaying the next
        // one, so the helper also waits for that.
        ready();
    }

    /** Waits out the delay after the last shot. */
    static void ready() throws Exception {
        // A progress of 0 is taken as "no delay left after a shot"; this polls every 20 ms and
        // fails after 3 s.
        Emu.waitFor("the walker to be ready to fire", 3000, () -> (int) Emu.get(walker(), "progress") == 0);
    }

    /** Presses fire and counts the most projectiles of kindBits seen at once while it is held. */
    static int fire(int kindBits) throws Exception {
        // -5 is the fire key. It stays held for 300 ms while the count is sampled about every 5
        // ms, and the highest count is kept, because a projectile can be gone before the key is
        // let go.
        Emu.display().keyPressed(-5);
        int most = 0;
        for (long end = System.currentTimeMillis() + 300; System.currentTimeMillis() < end; Thread.sleep(5)) {
            most = Math.max(most, shots(kindBits));
        }
        Emu.display().keyReleased(-5);
        // Two frames pass after the release, so the next step sees the game after the key is up.
        Emu.frames();
        return most;
    }

    /** Lays an item (its spriteWord) in the walker's way and walks over it. */
    static void pickUp(int item) throws Exception {
        Emu.freeze();
        GameTest.place(walker(), 150, 300);
        // The item is laid 10 pixels to the left of the walker at (150, 300), in world units
        // (pixels << 10, as in GameTest.place): 140 << 10 = 143360.
        Emu.call("Actor", "spawnItem", item, 140 << 10, 300 << 10);
        Emu.thaw();
        // -3 is left. The walker goes from x 150 past the item at 140, and the key is let go once
        // tileX falls below 134.
        Emu.holdUntil(-3, "the walker past the item", () -> (int) Emu.get(walker(), "tileX") < 134);
    }

    /** The projectiles in flight or exploding, by kindFlags. */
    static int shots(int kindBits) throws Exception {
        int count = 0;
        for (Object unit : (Object[]) Emu.get("Camera2", "projectiles")) {
            // Null slots, and slots whose low 16 stateFlags bits are 0x2F07, are not counted.
            // kindFlags must contain every bit of kindBits, so 0x80000000 also counts the
            // 0xA0000000 shell, the 0xC0000000 grenade and the 0x98000000 explosion, since each
            // has bit 31.
            if (unit != null && ((int) Emu.get(unit, "stateFlags") & 0xFFFF) != 0x2F07 && ((int) Emu.get(unit, "kindFlags") & kindBits) == kindBits) {
                count++;
            }
        }
        return count;
    }

    static int ammo() throws Exception {
        return Emu.get(walker(), "rounds");
    }

    @Test
    public void a_shotsHurtAndKillAnEnemyWithSparksScoreAndDrops() throws Exception {
        // The pistol starts with 6 rounds and a spareClips of -1.
        arm(1, 6, -1);
        Object target = GameTest.units()[0];
        Emu.freeze();
        GameTest.place(target, 117, 180);
        Emu.set(target, "stateFlags", (int) Emu.get(target, "stateFlags") | 0x400);
        // The high 16 bits of packedHealth hold the maximum and the low 16 the current health
        // (GameTest.health masks 0xFFFF), so the target starts at 51 of 51.
        Emu.set(target, "packedHealth", 51 << 16 | 51);
        Emu.thaw();
        int sparks = Emu.get("ParticleSystem", "sparkIndex");
        // The loop runs for health 31 and then 11: each pistol hit takes 20, so 51 becomes 31 and
        // then 11, and the third shot after the loop kills. Two shots take the ammo from 6 to 4.
        for (int health = 31; health > 0; health -= 20) {
            int left = health;
            Emu.key(-5);
            Emu.waitFor("a hit", 2000, () -> GameTest.health(target) == left);
            ready();
        }
        assertEquals(4, ammo());
        Emu.key(-5);
        // Here the target's low stateFlags byte is 2 while it lives, so any other value is taken
        // as the kill.
        Emu.waitFor("the kill", 2000, () -> ((int) Emu.get(target, "stateFlags") & 0xFF) != 2);
        assertEquals(3, ammo());
        // a hit that lands dead centre has no direction to throw sparks; three cannot all do so
        assertNotEquals("sparks", sparks, (int) Emu.get("ParticleSystem", "sparkIndex"));
        // Starting from a fresh game, one soldier's kill adds 100 to the score.
        assertEquals(100, (int) Emu.get("Camera2", "score"));
        int drops = 0;
        for (Object item : (Object[]) Emu.get("Camera2", "pickups")) {
            // Free slots and nulls map to word 0, which sets no bit. Only words 3 and 15 set a
            // bit, so other drops are ignored, and the mask must equal 1<<3 | 1<<15 = 32776.
            int word = item == null || ((int) Emu.get(item, "stateFlags") & 0xFFFF) == 0x2F07 ? 0 : (int) Emu.get(item, "spriteWord") & 0xFFFF;
            drops |= word == 3 || word == 15 ? 1 << word : 0;
        }
        assertEquals("a pistol and a medal", 1 << 3 | 1 << 15, drops);
    }

    @Test
    public void b_eachWeaponFiresItsWayAndKeepsItsAmmo() throws Exception {
        // The first call leaves 5 rounds in weapon 1. The second switches to weapon 2, with 15
        // rounds and no spare clip, and weapon 1's clip is saved by that switch.
        arm(1, 5, -1);
        arm(2, 15, 0);
        Emu.key(-5);
        // A burst takes three rounds: 15 - 3 = 12.
        Emu.waitFor("the burst", 2000, () -> ammo() == 12);

        // The soft key -6 changes to the next weapon, kind 3. No clip was saved for it, so it
        // shows 0 rounds.
        Emu.key(-6);
        assertEquals(3, (int) Emu.get(walker(), "kind"));
        assertEquals("the clip saved by the last change", 0, ammo());
        arm(3, 8, 0);
        // Weapon 3 puts three beams in flight at once for one round, so 8 becomes 7.
        assertEquals("three beams for one round", 3, fire(0x80000000));
        assertEquals(7, ammo());

        arm(4, 1, 0);
        assertEquals("a shell in its arc", 1, fire(0xA0000000));
        int dust = Emu.get("ParticleSystem", "dustTail");
        // The shell is checked for leaving smoke by watching for any move of the dust ring's tail
        // index.
        Emu.waitFor("a smoke trail", 1000, () -> (int) Emu.get("ParticleSystem", "dustTail") != dust);
        Emu.waitFor("the shell to land", 3000, () -> shots(0xA0000000) == 0);

        arm(5, 1, 0);
        // With weapon 5 in hand, bit 0x8000000 of stateFlags is set. Holding up (-1) then moves
        // posY, the cursor, while tileY, the walker, stays at 250.
        assertTrue("the scope scrolls", ((int) Emu.get(walker(), "stateFlags") & 0x8000000) != 0);
        Emu.hold(-1, 300);
        assertTrue("the cursor moves, not the walker", (int) Emu.get(walker(), "posY") < 250 << 10);
        assertEquals(250, (int) Emu.get(walker(), "tileY"));
        Emu.key(-5);
        assertEquals(0, ammo());

        ((int[]) Emu.get(walker(), "savedAmmo"))[6] = 1;
        // The line above puts one grenade into savedAmmo slot 6 through the live array. -6 then
        // enters grenade aiming, Camera2.mode 2, and weapon 5 stays in hand.
        Emu.key(-6);
        assertEquals("the grenades aim", 2, (int) Emu.get("Camera2", "mode"));
        assertEquals("weapon 5 is still in hand", 5, (int) Emu.get(walker(), "kind"));
        ready();
        Emu.key(-5);
        Emu.waitFor("the grenade in flight", 2000, () -> shots(0xC0000000) == 1);
        // Firing spends the grenade, so slot 6 drops from 1 to 0.
        assertEquals("one grenade less", 0, ((int[]) Emu.get(walker(), "savedAmmo"))[6]);
        Emu.waitFor("the grenade to land", 3000, () -> shots(0xC0000000) == 0);

        Emu.key(-6);
        // With no grenades, -6 cycles to kind 0 and then to kind 1, and the pistol still has the 5
        // rounds saved at the start of the test.
        assertEquals("no grenades left: back to the first weapon", 0, (int) Emu.get(walker(), "kind"));
        Emu.key(-6);
        assertEquals(1, (int) Emu.get(walker(), "kind"));
        assertEquals("the pistol kept its clip", 5, ammo());
    }

    @Test
    public void c_anEmptyWeaponDoesNotFireAndASpareClipReloads() throws Exception {
        // An empty clip with no spare clip: firing changes neither the sprite nor the ammo.
        arm(2, 0, 0);
        Emu.key(-5);
        // This spriteWord is the walker's standing pose as observed; a shot would have changed it.
        assertEquals("still standing", -2145320955, (int) Emu.get(walker(), "spriteWord"));
        assertEquals(0, ammo());
        // One spare clip: the shot reloads to 15, the burst leaves 12, and the spare clip count
        // goes from 1 to 0.
        arm(2, 0, 1);
        Emu.key(-5);
        Emu.waitFor("the burst", 2000, () -> ammo() == 15 - 3);
        assertEquals(0, (int) Emu.get(walker(), "spareClips"));
    }

    @Test
    public void d_anExplosionHurtsWhatIsInReachOnceAndExplodingUnitsGoOff() throws Exception {
        Object target = GameTest.units()[1];
        Emu.freeze();
        GameTest.place(walker(), 117, 250);
        Emu.set(walker(), "packedHealth", 300 << 16 | 300);
        GameTest.place(target, 130, 250);
        Emu.set(target, "packedHealth", 500 << 16 | 500);
        // a frozen unit (state bit 0x400) is out of reach of explosions
        Emu.set(target, "stateFlags", 2);
        // The explosion is spawned on the walker's own pixel, (117, 250). The target, 13 pixels to
        // its right, is also in reach.
        Emu.call("Camera2", "spawnEffect", 117, 250, true);
        Emu.thaw();
        // Uses mask 0x80000000, which matches the explosion as well as any other projectile.
        Emu.waitFor("the explosion to end", 3000, () -> shots(0x80000000) == 0);
        // Each loses exactly 100 once, 300 to 200 and 500 to 400, even though the explosion lasts
        // over many frames.
        assertEquals(300 - 100, GameTest.health(walker()));
        assertEquals(500 - 100, GameTest.health(target));

        // back in its place, the unit fires a shot without spread: it hurts by its weapon's damage
        Emu.freeze();
        GameTest.place(target, 200, 60);
        Emu.set(target, "stateFlags", 2 | 0x400);
        // cooldownTicks is cleared so the walker, hit by the explosion moments ago, can be hurt
        // again by the shot.
        Emu.set(walker(), "cooldownTicks", 0);
        Emu.call(target, "fireAt", 117 << 10, 250 << 10);
        Emu.thaw();
        // The shot takes the weapon's 20 from the 200 left after the explosion.
        Emu.waitFor("the hit", 2000, () -> GameTest.health(walker()) == 200 - 20);

        // the first unit, revived, now goes off when it dies
        Object unit = GameTest.units()[0];
        Emu.freeze();
        Emu.call(unit, "restoreHealth");
        GameTest.place(unit, 200, 120);
        Emu.set(unit, "flags", (int) Emu.get(unit, "flags") | 0x40000);
        // 1000 is more than this unit's health, so it dies within this frozen step.
        Emu.call(unit, "takeDamage", 1000, false);
        // The count is taken before thaw, so the new explosion cannot finish first.
        assertEquals("an explosion where it fell", 1, shots(0x98000000));
        Emu.thaw();
    }

    @Test
    public void e_pickupsTakeEffectAndShowTheirMessages() throws Exception {
        Object box = Emu.get("Camera2", "messageBox");
        // The walker is set to 50 of a 300 maximum, so first aid is seen filling to the maximum.
        Emu.set(walker(), "packedHealth", 300 << 16 | 50);
        pickUp(0);
        assertEquals("first aid", 300, GameTest.health(walker()));
        // The message box text must equal string 134 of the loaded language, fetched through
        // StringTable.get.
        assertEquals((String) Emu.call("StringTable", "get", 134), Emu.get(box, "text"));

        int lives = Emu.get(walker(), "lives");
        pickUp(9);
        assertEquals(lives + 1, (int) Emu.get(walker(), "lives"));

        pickUp(10);
        // Item 10 adds a spare clip to weapon 2, the weapon in hand since test c, so spareClips
        // goes from 0 to 1. The message is string 144.
        assertEquals("a spare clip for weapon 2, in hand", 1, (int) Emu.get(walker(), "spareClips"));
        assertEquals((String) Emu.call("StringTable", "get", 144), Emu.get(box, "text"));

        int score = Emu.get("Camera2", "score");
        pickUp(15);
        // Item 15 adds 150 to the score, and its message ends in " (1/2)".
        assertEquals(score + 150, (int) Emu.get("Camera2", "score"));
        assertTrue((String) Emu.get(box, "text"), ((String) Emu.get(box, "text")).endsWith(" (1/2)"));

        pickUp(14);
        // The booby trap is counted as a 0x98000000 projectile right after the walk, while it
        // still burns.
        assertEquals("the booby trap goes off", 1, shots(0x98000000));

        pickUp(16);
        assertEquals(2, (int) Emu.get(box, "mode"));
        // Reward A sets power-up bit 8 and box mode 2; reward B adds bit 2, for 10, and mode 3.
        assertEquals("reward A quickens", 8, (int) Emu.get("Camera2", "powerUpFlags"));
        pickUp(17);
        assertEquals(3, (int) Emu.get(box, "mode"));
        assertEquals("reward B shields", 8 | 2, (int) Emu.get("Camera2", "powerUpFlags"));
        Emu.freeze();
        // cooldownTicks is zeroed so that health staying the same can only come from reward B's
        // shield.
        Emu.set(walker(), "cooldownTicks", 0);
        int health = GameTest.health(walker());
        Emu.call(walker(), "takeDamage", 50, false);
        assertEquals(health, GameTest.health(walker()));
        // each runs out when its time reaches 0 exactly, too: then the mode of the other is shown
        Emu.set("Camera2", "rewardA", 100);
        Emu.set("Camera2", "rewardB", 200);
        Emu.call(walker(), "advance", 100);
        assertEquals(3, (int) Emu.get(box, "mode"));
        Emu.call(walker(), "advance", 100);
        assertEquals(0, (int) Emu.get(box, "mode"));
        Emu.thaw();
        // After the thaw, both power-up bits are gone, so powerUpFlags reads 0.
        assertEquals(0, (int) Emu.get("Camera2", "powerUpFlags"));
    }

    @Test
    public void f_aHintPageHoldsTheWorldUntilAKey() throws Exception {
        Object box = Emu.get("Camera2", "messageBox");
        Emu.freeze();
        // The page is opened while frozen. The check below shows that the thaw's frames still
        // leave Camera2.tick unchanged.
        Emu.call(box, "setPage", 2);
        Emu.thaw();
        int tick = Emu.get("Camera2", "tick");
        // 300 ms of running without a key must not advance the tick.
        Thread.sleep(300);
        assertEquals(tick, (int) Emu.get("Camera2", "tick"));
        // Fire (-5) closes the page, setting it to -1, and the world moves on.
        Emu.key(-5);
        assertEquals(-1, (int) Emu.get(box, "page"));
        assertNotEquals(tick, (int) Emu.get("Camera2", "tick"));
    }
}
