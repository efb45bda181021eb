package base;

import java.io.DataInputStream;
import java.io.IOException;

import unnamed.GameData;

/**
 * The load that state 22 runs, chosen by Flow.loadMode; it ends by opening the field.
 */
public final class Task {
    /**
     * Where the player stood when the fight began; he is put back there after it.
     */
    static int returnX;
    static int returnY;

    public void run() {
        GameScreen screen = Flow.screen;
        if (Flow.loadMode == 1) {
            GameScreen.player = new Player2();
            screen.mapIndex = GameData.defaultMap;
        }
        if (Flow.loadMode == 4) {
            GameScreen.player = new Player2();
            GameScreen.player.load(Flow.slot);
            screen.mapIndex = GameData.saveMaps[Flow.slot - 1];
        }
        Player2 player = GameScreen.player;
        if (Flow.loadMode == 3) {
            returnX = player.posX;
            returnY = player.posY;
        }
        if (GameScreen.map != null) {
            GameScreen.map.release();
        }
        if (Flow.loadMode == 3) {
            loadFight(screen.popupIndex);
        } else {
            GameScreen.map = new Map(screen.mapIndex);
        }
        if (Flow.loadMode == 4) {
            GameScreen.map.load(Flow.slot);
        }
        if (Flow.loadMode == 5) {
            player.posX = returnX;
            player.posY = returnY;
            GameScreen.map.follow(player);
        }
        // A scene that closed the screen left the keys off.
        GameCanvas.keyEnabled = true;
        screen.firstLoad = true;
        screen.addRenderable(false, null);
        Flow.goTo(20);
        screen.startTransition(0, null, 0);
    }

    /**
     * Reads /fight/id: the short id of the map that is its ground, then a byte count of Mobs.
     */
    private static void loadFight(int id) {
        try {
            DataInputStream in = new DataInputStream(Task.class.getResourceAsStream("/fight/" + id));
            GameScreen.map = new Map(in.readShort());
            for (int n = in.readByte(), slot = 1; slot <= n; slot++) {
                GameScreen.monsters.addElement(new Mob(in, slot));
            }
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
