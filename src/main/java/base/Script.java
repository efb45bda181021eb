package base;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import unnamed.GameData;

/**
 * A list of commands from /script/id that drives a scene. Each tick it runs commands until one
 * waits: that command sets busy, and GameScreen clears it when the popup, bubble, pan, transition
 * or timer is done. At its end the script is pending, and GameScreen closes it.
 */
public final class Script {
    public boolean busy;
    public boolean closed;
    public boolean pending;
    /**
     * Each command is its op byte and arguments; jumps name a command's index.
     */
    private byte[][] commands;
    private int next;

    /**
     * Reads a short count of commands, each a short length and that many bytes.
     */
    public Script(int id) {
        try {
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/script/" + id));
            commands = new byte[in.readShort()][];
            for (int i = 0; i < commands.length; i++) {
                in.readFully(commands[i] = new byte[in.readShort()]);
            }
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
            commands = new byte[0][];
        }
    }

    public void close() {
        closed = true;
    }

    /**
     * Drops the commands of a closed script.
     */
    public void release() {
        commands = null;
    }

    /**
     * Runs s on until it waits or ends; nothing while it waits, ends or is closed.
     */
    static void step(Script s) {
        if (s != null && !s.busy && !s.pending && !s.closed) {
            try {
                s.run(Flow.screen);
            } catch (IOException e) {
                e.printStackTrace();
                s.pending = true;
            }
        }
    }

    /**
     * Ops below 10 wait until GameScreen clears busy; the others run at once.
     */
    private void run(GameScreen screen) throws IOException {
        while (!busy && !pending && Flow.currentState == 20) {
            if (next >= commands.length) {
                pending = true;
                return;
            }
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(commands[next++]));
            int op = in.readByte();
            busy = op < 10;
            switch (op) {
            case 1: // bubble: who, param, param2, side, text
                screen.showTooltip(in.readShort(), in.readShort(), in.readShort(), in.readByte(), in.readUTF(), this);
                break;
            case 2: // popup: text, type; the script waits for it
                screen.openPopup(in.readUTF(), in.readByte(), 1, this);
                break;
            case 3: // camera pan: mode, x or id, y
                screen.setMoveTarget(in.readByte(), in.readShort(), in.readShort(), this);
                break;
            case 4: // close the screen to a letterbox: height, style
                screen.endTransition(in.readShort(), this, in.readByte());
                break;
            case 5: // open it again: height, style
                screen.startTransition(in.readShort(), this, in.readByte());
                break;
            case 6: // wait whole seconds
                screen.startPopupTimer(in.readShort(), this);
                break;
            case 7: // the ending, with a count of particles
                screen.loadMovie();
                GameScreen.particles = new Particle[in.readByte()];
                for (int i = 0; i < GameScreen.particles.length; i++) {
                    GameScreen.particles[i] = new Particle();
                }
                screen.callback = this;
                Flow.goTo(36);
                break;
            case 10: // shake: ticks
                screen.setShake(in.readShort());
                break;
            case 11: // flash: ticks
                screen.setFade(in.readShort());
                break;
            case 12: // banner: text
                screen.bannerText = in.readUTF();
                screen.background = GameData.getPanel(7);
                screen.backgroundTime = System.currentTimeMillis();
                break;
            case 13: // edge arrow: sprite id, x, y, map id
                screen.touch(in.readShort(), in.readShort(), in.readShort(), in.readShort());
                break;
            case 14: // goal: kind (2 skill item, 3 drop table), id, target count
                GameScreen.pendingItems.addElement(new int[] { 0, in.readByte(), in.readShort(), in.readShort(),
                        GameScreen.pendingItems.size() });
                break;
            case 15: // counter: index, value
                GameScreen.counters[in.readByte()] = in.readShort();
                break;
            case 16: { // branch: counter, value, the command to go on from when they match
                int counter = in.readByte();
                int value = in.readShort();
                int target = in.readShort();
                if (GameScreen.counters[counter] == value) {
                    next = target;
                }
                break;
            }
            case 17: // go on from a command
                next = in.readShort();
                break;
            case 20: // fight: its id; GameScreen starts it on the next tick
                screen.pendingFight = in.readShort();
                break;
            case 21: // shop: list (0 goods of kinds 1 and 8, 1 other goods, 2 skills)
                GameScreen.listType = in.readByte();
                screen.detailPanel = GameData.getPanel(103);
                break;
            case 22: // offer: goods id
                screen.selectedGoods = GameData.getGoods(in.readShort());
                screen.confirmPanel = GameData.getPanel(24);
                break;
            }
        }
    }
}
