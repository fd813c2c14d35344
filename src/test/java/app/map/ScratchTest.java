package app.map;

import org.junit.Test;

public class ScratchTest {
    static void dump(String tag) throws Exception {
        Object w = Emu.get("Walker", "current");
        StringBuilder b = new StringBuilder("XX " + tag + " walker " + Emu.get(w, "tileX") + "," + Emu.get(w, "tileY")
            + " hp=" + (((int) Emu.get(w, "packedSpeed")) & 0xffff) + " kind=" + Emu.get(w, "kind") + " ammo=" + Emu.get(w, "cooldown") + "/" + Emu.get(w, "lastIndex")
            + " sw=" + Integer.toHexString(Emu.get(w, "spriteWord")) + " st=" + Integer.toHexString(Emu.get(w, "stateFlags")) + " mode=" + Emu.get("Camera2", "mode") + " pos=" + ((int) Emu.get(w, "posX") >> 10) + "," + ((int) Emu.get(w, "posY") >> 10) + " score=" + Emu.get("Camera2", "score"));
        Object[] units = Emu.get("Camera2", "units");
        for (Object u : units) {
            b.append(" | " + Emu.get(u, "tileX") + "," + Emu.get(u, "tileY") + " hp=" + (((int) Emu.get(u, "packedSpeed")) & 0xffff) + " st=" + Integer.toHexString(Emu.get(u, "stateFlags")));
        }
        b.append(" P:");
        for (Object p : (Object[]) Emu.get("Camera2", "projectiles")) {
            if (p != null && ((int) Emu.get(p, "stateFlags") & 0xffff) != 0x2f07) b.append(" " + Integer.toHexString(Emu.get(p, "kindFlags")) + "/" + Integer.toHexString(Emu.get(p, "stateFlags")) + "/" + Integer.toHexString(Emu.get(p, "spriteWord")) + "@" + Emu.get(p, "tileX") + "," + Emu.get(p, "tileY"));
        }
        System.out.println(b);
    }

    @Test
    public void run() throws Exception {
        GameTest.newGame();
        Object w = Emu.get("Walker", "current");
        for (int kind = 1; kind <= 6; kind++) {
            Emu.freeze();
            Emu.set("Camera2", "rewardB", 600000);
            GameTest.place(w, 117, 250);
            Object[] units = GameTest.units();
            GameTest.place(units[0], 117, 180);
            Emu.set(units[0], "packedSpeed", 500 << 16 | 500);
            GameTest.place(units[1], 200, 60);
            Emu.set(w, "moveState", 0x7f);
            ((int[]) Emu.get(w, "savedSlots"))[kind] = 15;
            ((int[]) Emu.get(w, "savedFlags"))[kind] = 2;
            Emu.set("Camera2", "mode", 0);
            Emu.call(w, "selectSlot", kind);
            Emu.thaw();
            dump("k" + kind + " selected");
            if (kind == 5 || kind == 6) Emu.hold(-1, 400);
            dump("k" + kind + " moved");
            Emu.key(-5);
            for (int i = 0; i < 6; i++) { Thread.sleep(150); dump("k" + kind + " t" + i); }
            Thread.sleep(2000);
            dump("k" + kind + " end");
        }
    }
}
