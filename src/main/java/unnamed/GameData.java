package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The game's data and shared art, read from the binary resources under /data, /panel and /sheet.
 */
public final class GameData {
    public static int defaultMap;
    public static boolean extendedMode;
    public static byte[] attributeIds;
    /**
     * The fixed texts of panel parts, by resource id.
     */
    public static String[] texts;
    public static String[] tips;
    public static String[] names;
    /**
     * The help or about text that panels 23 and 28 show.
     */
    public static String infoText;

    private static Hashtable panels = new Hashtable();
    // Goods, skills, their names and drop tables, by id.
    private static Hashtable goods = new Hashtable();
    private static Hashtable skills = new Hashtable();
    private static Hashtable itemNames = new Hashtable();
    private static Hashtable dropTables = new Hashtable();
    /**
     * Sheet id to {frames, x gap, y gap}.
     */
    private static Hashtable sheets = new Hashtable();

    public static Image menuBackground;
    public static Image pressKeyImage;
    public static Image backgroundImage;
    public static Image skyImage;
    public static Image cloudImage;
    public static Image digitSheet;
    public static Image moneyIcon;
    public static Sheet popupCursor;
    public static Sheet cursorAnim;
    public static Sheet hudAnim;
    public static Sheet[] arrows;
    public static Sheet[] icons;
    public static int iconIndex;

    public static Goods[] goodsList;
    public static short[] goodsIds;
    public static short[] skillIds;

    public static int[] saveMaps = new int[3];
    public static int[] saveXs = new int[3];
    public static long[] saveTimes = new long[3];
    public static String[] saveTimeText = new String[3];

    private static DataInputStream open(String path) {
        InputStream in = GameData.class.getResourceAsStream(path);
        return in == null ? null : new DataInputStream(in);
    }

    private static String[] readTexts(String path) throws IOException {
        DataInputStream in = open(path);
        String[] result = new String[in.readShort()];
        for (int i = 0; i < result.length; i++) {
            result[i] = in.readUTF();
        }
        in.close();
        return result;
    }

    private static String readText(String path) {
        try {
            DataInputStream in = open(path);
            String text = in.readUTF();
            in.close();
            return text;
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Part 0 the tables, part 1 the shared sheets and images of the field, part 2 the menu images.
     */
    public static void load(int part) {
        try {
            switch (part) {
            case 0: {
                DataInputStream in = open("/data/config");
                defaultMap = in.readShort();
                extendedMode = in.readBoolean();
                attributeIds = new byte[in.readByte()];
                in.readFully(attributeIds);
                in.close();
                texts = readTexts("/data/text");
                tips = readTexts("/data/tips");
                names = readTexts("/data/names");
                readItems();
                in = open("/data/sheet");
                for (int n = in.readShort(); n > 0; n--) {
                    Integer id = new Integer(in.readShort());
                    byte[] layout = new byte[3];
                    in.readFully(layout);
                    sheets.put(id, layout);
                }
                in.close();
                break;
            }
            case 1:
                popupCursor = load((short) FontMetrics.cursorIds[0], 0);
                cursorAnim = load((short) FontMetrics.cursorIds[1], 0);
                hudAnim = load((short) 340, 0);
                arrows = new Sheet[4];
                for (int i = 0; i < 4; i++) {
                    arrows[i] = load((short) (330 + i), 0);
                }
                icons = new Sheet[] { load((short) 350, 0) };
                digitSheet = GraphicsUtil.loadImage("/other/digits");
                moneyIcon = GraphicsUtil.loadImage("/other/money");
                break;
            case 2:
                menuBackground = GraphicsUtil.loadImage("/other/fm.png");
                pressKeyImage = GraphicsUtil.loadImage("/other/fm1.png");
                break;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The sheet of resource id, tagged with layer.
     */
    public static Sheet load(short id, int layer) {
        byte[] layout = (byte[]) sheets.get(new Integer(id));
        Image image = GraphicsUtil.loadImage("/sheet/" + id);
        if (layout == null) {
            return new Sheet(image, 1, 0, 0, layer);
        }
        return new Sheet(image, layout[0], layout[1], layout[2], layer);
    }

    /**
     * Reads panel id once and keeps it, so its hidden flag lasts; null when there is no such panel.
     */
    public static Panel getPanel(int id) {
        Integer key = new Integer(id);
        Panel panel = (Panel) panels.get(key);
        if (panel == null) {
            DataInputStream in = open("/panel/" + id);
            if (in == null) {
                return null;
            }
            panel = new Panel(in);
            panels.put(key, panel);
        }
        return panel;
    }

    /**
     * The help text, from its first line.
     */
    public static void prepareLoad() {
        infoText = readText("/data/help");
        FontMetrics.scrollOffset = 0;
    }

    public static void loadAbout() {
        infoText = readText("/data/about");
        FontMetrics.scrollOffset = 0;
    }

    /**
     * Reads the slot summaries back for panel 21; a slot never saved keeps time 0.
     */
    public static void prepareOverwrite() {
        DataInputStream in = readRecord("slots");
        try {
            for (int i = 0; in != null && i < 3; i++) {
                saveMaps[i] = in.readInt();
                saveXs[i] = in.readInt();
                saveTimes[i] = in.readLong();
                saveTimeText[i] = in.readUTF();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static int indexOf(byte[] list, byte value) {
        for (int i = 0; i < list.length; i++) {
            if (list[i] == value) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Drops the intro's images.
     */
    public static void resetMovie() {
        skyImage = null;
        backgroundImage = null;
        cloudImage = null;
    }

    /**
     * Ends the cooldowns a game left running, so the next game's items are ready.
     */
    public static void releaseAll() {
        for (int i = 0; i < skillIds.length; i++) {
            getSkill(skillIds[i]).cooldown = 0;
        }
    }

    /**
     * Reads /data/goods (short id, name, byte kind, byte category, int price, int value, byte
     * locked), /data/skills (short id, name, byte kind, int price, int sell price, short cooldown,
     * byte table (0 attributes, 1 ratings), byte attribute id, short amount) and /data/drops
     * (short id, name, then a byte count of byte kind, short id, byte chance, short amount).
     */
    private static void readItems() throws IOException {
        DataInputStream in = open("/data/goods");
        goodsList = new Goods[in.readShort()];
        goodsIds = new short[goodsList.length];
        for (int i = 0; i < goodsList.length; i++) {
            Goods g = goodsList[i] = new Goods();
            g.id = goodsIds[i] = in.readShort();
            g.name = in.readUTF();
            g.kind = in.readByte();
            g.category = in.readByte();
            g.price = in.readInt();
            g.value = in.readInt();
            g.locked = in.readByte();
            goods.put(new Integer(g.id), g);
        }
        in.close();
        in = open("/data/skills");
        skillIds = new short[in.readShort()];
        for (int i = 0; i < skillIds.length; i++) {
            Skill s = new Skill();
            s.id = skillIds[i] = in.readShort();
            itemNames.put(new Integer(s.id), in.readUTF());
            s.kind = in.readByte();
            s.price = in.readInt();
            s.sellPrice = in.readInt();
            s.cooldownMax = in.readShort();
            s.table = in.readByte();
            s.stat = in.readByte();
            s.amount = in.readShort();
            skills.put(new Integer(s.id), s);
        }
        in.close();
        in = open("/data/drops");
        for (int n = in.readShort(); n > 0; n--) {
            DropTable d = new DropTable();
            Integer id = new Integer(in.readShort());
            d.name = in.readUTF();
            int count = in.readByte();
            d.kinds = new int[count];
            d.ids = new short[count];
            d.chances = new int[count];
            d.amounts = new short[count];
            for (int i = 0; i < count; i++) {
                d.kinds[i] = in.readByte();
                d.ids[i] = in.readShort();
                d.chances[i] = in.readByte();
                d.amounts[i] = in.readShort();
            }
            dropTables.put(id, d);
        }
        in.close();
    }

    public static Goods getGoods(short id) {
        return (Goods) goods.get(new Integer(id));
    }

    /**
     * One Skill object per id, so its cooldown is shared by every stack of it; null for no such id.
     */
    public static Skill getSkill(short id) {
        return (Skill) skills.get(new Integer(id));
    }

    public static String getItemName(short id) {
        return (String) itemNames.get(new Integer(id));
    }

    public static DropTable getDropTable(short id, boolean keep) {
        return (DropTable) dropTables.get(new Integer(id));
    }

    /**
     * The figure of look id (sheet 390 + id) that page 0 of the menu shows.
     */
    public static Sheet createSheet(int id, Object owner, int frame, boolean loop, int x, int y, boolean visible) {
        return load((short) (390 + id), 0);
    }

    /**
     * Keeps the three slot summaries in the record store "slots".
     */
    public static void saveGame() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            for (int i = 0; i < 3; i++) {
                out.writeInt(saveMaps[i]);
                out.writeInt(saveXs[i]);
                out.writeLong(saveTimes[i]);
                out.writeUTF(saveTimeText[i] == null ? "" : saveTimeText[i]);
            }
        } catch (IOException e) {
        }
        writeRecord("slots", bytes);
    }

    /**
     * Keeps what bytes holds as the one record of the record store name.
     */
    public static void writeRecord(String name, ByteArrayOutputStream bytes) {
        byte[] data = bytes.toByteArray();
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
    }

    /**
     * The one record of the record store name, or null when it was never written.
     */
    public static DataInputStream readRecord(String name) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            byte[] data = store.getRecord(1);
            store.closeRecordStore();
            return new DataInputStream(new ByteArrayInputStream(data));
        } catch (RecordStoreException e) {
            return null;
        }
    }

    /**
     * Writes the length of values (-1 for null), then the values.
     */
    public static void writeInts(DataOutputStream out, int[] values) throws IOException {
        out.writeShort(values == null ? -1 : values.length);
        for (int i = 0; values != null && i < values.length; i++) {
            out.writeInt(values[i]);
        }
    }

    public static int[] readInts(DataInputStream in) throws IOException {
        int n = in.readShort();
        int[] values = n < 0 ? null : new int[n];
        for (int i = 0; i < n; i++) {
            values[i] = in.readInt();
        }
        return values;
    }
}
