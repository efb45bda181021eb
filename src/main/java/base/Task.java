package base;

import unnamed.GameData;

/**
 * The load that state 22 runs, chosen by Flow.loadMode; it ends by opening the field.
 */
public final class Task {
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
        if (GameScreen.map != null) {
            GameScreen.map.release();
        }
        GameScreen.map = new Map(screen.mapIndex);
        if (Flow.loadMode == 4) {
            GameScreen.map.load(Flow.slot);
        }
        screen.firstLoad = true;
        screen.addRenderable(false, null);
        Flow.goTo(20);
        screen.startTransition(0, null, 0);
    }
}
