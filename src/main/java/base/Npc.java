package base;

import java.io.DataInputStream;
import java.io.IOException;

import unnamed.GameData;

/**
 * A character or thing on the map; depth is its id. Kind 99 is a special Npc, kind 6 a way to the
 * maps its ids name; the first id of any other kind is the script that talking to it starts.
 */
public final class Npc extends Entity {
    public int kind;
    public int[] ids;
    public boolean active;

    /**
     * Reads short id, byte kind, short x, short y, short sheet, then a byte count of short ids.
     */
    Npc(DataInputStream in) throws IOException {
        depth = in.readShort();
        kind = in.readByte();
        posX = in.readShort();
        posY = in.readShort();
        cell = anchor = GameData.load(in.readShort(), 0);
        ids = new int[in.readByte()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = in.readShort();
        }
    }

    /**
     * A way out that the player walks into loads the map it leads to.
     */
    protected void update() {
        if (kind == 6 && touches(GameScreen.player)) {
            Flow.screen.mapIndex = ids[0];
            Flow.loadMode = 2;
            Flow.goTo(22);
        }
    }

    protected void onCollide(int x, int y, int value, Player2 other, boolean first, boolean second) {
    }

    protected void onKey(int keyCode, boolean pressed) {
    }

    protected void onPointer(int x, int y, int width, int height) {
    }
}
