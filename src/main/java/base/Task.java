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
        if (GameScreen.map != null) {
            GameScreen.map.release();
        }
        GameScreen.map = new Map(screen.mapIndex);
        screen.firstLoad = true;
        screen.addRenderable(false, null);
        Flow.goTo(20);
        screen.startTransition(0, null, 0);
    }
}
