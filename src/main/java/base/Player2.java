package base;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import unnamed.GameData;
import unnamed.Goods;

/**
 * The player: walks with the arrow keys (or 2, 4, 6 and 8) and carries the bag, gold and stats.
 */
public final class Player2 extends Entity {
    public static Goods goods;
    /**
     * Homing orbs flying at the player; target is what sent them.
     */
    public Vector activeObjects = new Vector();
    public Object target;
    public int gold;
    public int gives;
    public int points;
    public int cursor;
    /**
     * Entries are short[] {kind (1 goods, 2 skill item), id, count}.
     */
    public Vector bag = new Vector();
    public Vector learnedList;
    public Vector equippedList;
    public Stats stats = new Stats();
    public Object emptyTask;

    public Player2() {
        cell = anchor = GameData.load((short) 300, 0);
    }

    /**
     * One step of 4 px in the direction held, kept inside the map; the camera follows.
     */
    protected void update() {
        int dx = 0;
        int dy = 0;
        switch (GameCanvas.pollKey(true)) {
        case 0:
        case 5:
            direction = 0;
            dy = -4;
            break;
        case 1:
        case 6:
            direction = 1;
            dy = 4;
            break;
        case 2:
        case 7:
            direction = 2;
            dx = -4;
            break;
        case 3:
        case 8:
            direction = 3;
            dx = 4;
            break;
        default:
            return;
        }
        Map map = GameScreen.map;
        int half = anchor.getOffset(0);
        posX = Math.max(half, Math.min(map.width - half, posX + dx));
        posY = Math.max(anchor.getOffset(2), Math.min(map.height, posY + dy));
        map.follow(this);
        Flow.screen.addRenderable(false, null);
    }

    public void release() {
        activeObjects.removeAllElements();
    }

    public void buildLearnedList() {
        learnedList = new Vector();
    }

    public void buildEquippedList() {
        equippedList = new Vector();
    }

    public short findItemSlot(short id) {
        return -1;
    }

    public void addItem(int kind, short id, int count) {
    }

    public void addStock(int kind, short id, int count) {
    }

    public int countStock(int kind, short id, int count) {
        return 0;
    }

    public void removeStock(short kind, short id, int count) {
    }

    public boolean useItem(short id) {
        return false;
    }

    public void setTask(int id, boolean now, int step, Object task) {
    }

    /**
     * Keeps gold, bag and stats in the record store "player" + slot.
     */
    public void saveGame(int slot) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeInt(gold);
            out.writeShort(bag.size());
            for (int i = 0; i < bag.size(); i++) {
                short[] entry = (short[]) bag.elementAt(i);
                for (int j = 0; j < 3; j++) {
                    out.writeShort(entry[j]);
                }
            }
            GameData.writeInts(out, stats.attributes);
            GameData.writeInts(out, stats.ratings);
        } catch (IOException e) {
        }
        GameData.writeRecord("player" + slot, bytes);
    }

    /**
     * Takes back what saveGame kept.
     */
    void load(int slot) {
        DataInputStream in = GameData.readRecord("player" + slot);
        try {
            gold = in.readInt();
            for (int n = in.readShort(); n > 0; n--) {
                bag.addElement(new short[] { in.readShort(), in.readShort(), in.readShort() });
            }
            stats.attributes = GameData.readInts(in);
            stats.ratings = GameData.readInts(in);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    protected void onCollide(int x, int y, int value, Player2 other, boolean first, boolean second) {
    }

    protected void onKey(int keyCode, boolean pressed) {
    }

    protected void onPointer(int x, int y, int width, int height) {
    }
}
