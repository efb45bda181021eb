package base;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import unnamed.GameData;
import unnamed.Skill;

/**
 * The player: walks with the arrow keys (or 2, 4, 6 and 8) and carries the bag, gold and stats.
 */
public final class Player2 extends Entity {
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
    /**
     * The goods worn, by goods kind; 0 where none is.
     */
    public short[] equipment = new short[10];

    /**
     * Starts from /data/player: int gold, then per attribute of GameData.attributeIds its short
     * attribute and rating, then a byte count of bag entries (byte kind, short id, short count).
     */
    public Player2() {
        cell = anchor = GameData.load((short) 300, 0);
        stats.cooldowns = new Skill[] { Mob.copy((short) 13) };
        try {
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/data/player"));
            gold = in.readInt();
            stats.attributes = new int[GameData.attributeIds.length];
            stats.ratings = new int[stats.attributes.length];
            for (int i = 0; i < stats.attributes.length; i++) {
                stats.attributes[i] = in.readShort();
                stats.ratings[i] = in.readShort();
            }
            for (int n = in.readByte(); n > 0; n--) {
                addStock(in.readByte(), in.readShort(), in.readShort());
            }
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Moves the orbs flying at him; with every Mob of a fight down and their orbs in, goes back to
     * the map the fight began on. Then one step of 4 px in the direction held, kept inside the
     * map; the camera follows. Fire strikes in a fight and talks elsewhere; * uses 血怒石 in a fight.
     */
    protected void update() {
        for (int i = activeObjects.size() - 1; i >= 0; i--) {
            ((Homing) activeObjects.elementAt(i)).update();
        }
        int down = 0;
        for (int i = 0; i < GameScreen.monsters.size(); i++) {
            if (((Mob) GameScreen.monsters.elementAt(i)).dead) {
                down++;
            }
        }
        if (down > 0 && down == GameScreen.monsters.size() && activeObjects.isEmpty()) {
            Flow.loadMode = 5;
            Flow.goTo(22);
            return;
        }
        if (GameScreen.hasDialog) {
            return;
        }
        int dx = 0;
        int dy = 0;
        switch (GameCanvas.pollKey(true)) {
        case 4:
            if (GameScreen.monsters.isEmpty()) {
                talk();
            } else {
                strike();
            }
            return;
        case 20:
            if (!GameScreen.monsters.isEmpty() && find(2, (short) 5) != null && !useItem((short) 5)) {
                Flow.screen.openPopup("冷却时间没有到", 2, 2, null);
            }
            return;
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

    /**
     * Starts the script of the Npc faced, unless a scene runs already.
     */
    private void talk() {
        for (int i = 0; i < GameScreen.buildings.size() && Flow.screen.callback == null; i++) {
            Npc npc = (Npc) GameScreen.buildings.elementAt(i);
            if (npc.ids.length > 0 && faces(npc)) {
                Flow.screen.callback = new Script(npc.ids[0]);
            }
        }
    }

    /**
     * Once the cooldown of his strike has run out, hits the first standing Mob in reach in the
     * direction faced and starts it again: its hp falls by his attack, it becomes his target
     * (panel 2 shows it), and at 0 hp it falls.
     */
    private void strike() {
        Skill attack = stats.cooldowns[0];
        for (int i = 0; i < GameScreen.monsters.size() && attack.cooldown == 0; i++) {
            Mob mob = (Mob) GameScreen.monsters.elementAt(i);
            if (!mob.dead && faces(mob)) {
                attack.cooldown = attack.cooldownMax;
                int[] hp = mob.stats.attributes;
                int h = GameData.indexOf(GameData.attributeIds, (byte) 0);
                hp[h] = Math.max(0, hp[h] - stats.ratings[GameData.indexOf(GameData.attributeIds, (byte) 6)]);
                target = mob;
                if (hp[h] == 0) {
                    mob.fall();
                }
                return;
            }
        }
    }

    public void release() {
        activeObjects.removeAllElements();
    }

    /**
     * The goods in the bag, which can be worn.
     */
    public void buildLearnedList() {
        learnedList = select(1);
    }

    /**
     * The skill items in the bag that can be used (kinds 0, 1 and 3), but 血怒石, which the * key
     * uses in a fight.
     */
    public void buildEquippedList() {
        equippedList = select(2);
        equippedList.removeElement(find(2, (short) 5));
    }

    private Vector select(int kind) {
        Vector list = new Vector();
        for (int i = 0; i < bag.size(); i++) {
            short[] entry = (short[]) bag.elementAt(i);
            int k = entry[0] == 2 ? GameData.getSkill(entry[1]).kind : 0;
            if (entry[0] == kind && (k == 0 || k == 1 || k == 3)) {
                list.addElement(entry);
            }
        }
        return list;
    }

    /**
     * Wears goods id from the bag in the place of its kind: 0 when that place was free, else the
     * id of the goods taken off, which the caller puts back in the bag.
     */
    public short findItemSlot(short id) {
        int kind = GameData.getGoods(id).kind;
        short old = equipment[kind];
        equipment[kind] = id;
        removeStock((short) 1, id, 1);
        return old;
    }

    public void addItem(int kind, short id, int count) {
        addStock(kind, id, count);
    }

    /**
     * The bag entry of kind and id, or null.
     */
    private short[] find(int kind, short id) {
        for (int i = 0; i < bag.size(); i++) {
            short[] entry = (short[]) bag.elementAt(i);
            if (entry[0] == kind && entry[1] == id) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Adds to the stack of the same item, or as a new entry. Kind 2 is a skill item and any
     * other kind goods, as the shops pass their list type.
     */
    public void addStock(int kind, short id, int count) {
        kind = kind == 2 ? 2 : 1;
        short[] entry = find(kind, id);
        if (entry == null) {
            bag.addElement(new short[] { (short) kind, id, (short) count });
        } else {
            entry[2] += count;
        }
        buildLearnedList();
        buildEquippedList();
    }

    /**
     * The bag slots that count more of the item would take: none where its stack is.
     */
    public int countStock(int kind, short id, int count) {
        return find(kind == 2 ? 2 : 1, id) == null ? 1 : 0;
    }

    public void removeStock(short kind, short id, int count) {
        short[] entry = find(kind, id);
        entry[2] -= count;
        if (entry[2] <= 0) {
            bag.removeElement(entry);
        }
        buildLearnedList();
        buildEquippedList();
    }

    /**
     * Uses one skill item from the bag: raises its stat by its amount, up to 9999, and starts its
     * cooldown. False while the cooldown runs.
     */
    public boolean useItem(short id) {
        Skill skill = GameData.getSkill(id);
        if (skill.cooldown > 0) {
            return false;
        }
        skill.cooldown = skill.cooldownMax;
        int[] values = skill.table == 0 ? stats.attributes : stats.ratings;
        int i = GameData.indexOf(GameData.attributeIds, (byte) skill.stat);
        values[i] = Math.min(9999, values[i] + skill.amount);
        removeStock((short) 2, id, 1);
        return true;
    }

    /**
     * Called after goods are worn; nothing here shows a task, so there is nothing to set.
     */
    public void setTask(int id, boolean now, int step, Object task) {
    }

    /**
     * Keeps gold, bag, stats and the goods worn in the record store "player" + slot.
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
            for (int i = 0; i < equipment.length; i++) {
                out.writeShort(equipment[i]);
            }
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
            bag.removeAllElements();
            for (int n = in.readShort(); n > 0; n--) {
                addStock(in.readShort(), in.readShort(), in.readShort());
            }
            stats.attributes = GameData.readInts(in);
            stats.ratings = GameData.readInts(in);
            for (int i = 0; i < equipment.length; i++) {
                equipment[i] = in.readShort();
            }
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
