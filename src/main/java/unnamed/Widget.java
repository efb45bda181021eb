package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import base.Flow;
import base.GameScreen;
import base.Mob;
import base.Player2;

/**
 * One part of a Panel: type 1 a fixed frame (style 0, filled with colour resourceId) or text (style
 * 1, texts[resourceId]), type 2 the sheet resourceId, type 3 the live value that value names.
 */
final class Widget {
    /**
     * The line pitch of the lists the menus and shops show.
     */
    private static final int ROW = 18;
    /**
     * Page 3's six numbers: attribute ids, the first three of the attributes, the rest ratings.
     */
    private static final byte[] STATS = { 0, 1, 2, 6, 4, 5 };
    int x;
    int y;
    int width;
    int height;
    byte type;
    byte style;
    int resourceId;
    int value;
    Sheet sprite;
    private String text;
    /**
     * Paints the oldest message has been shown.
     */
    private static int messageTicks;

    void init() {
        if (style == 1) {
            text = GameData.texts[resourceId];
        }
    }

    void paint(Graphics g, int panelX, int panelY) {
        int left = panelX + x;
        int top = panelY + y;
        switch (type) {
        case 1:
            if (style == 0) {
                g.setColor(resourceId);
                g.fillRect(left, top, width, height);
                g.setColor(0xFFFFFF);
                g.drawRect(left, top, width - 1, height - 1);
            } else {
                GraphicsUtil.drawString(g, text, left, top, 0);
            }
            break;
        case 2:
            sprite.draw(g, left + (width >> 1), top + (height >> 1));
            break;
        case 3:
            paintValue(g, left, top);
            break;
        }
    }

    private void paintValue(Graphics g, int left, int top) {
        switch (value) {
        case 1:
            GraphicsUtil.drawString(g, Flow.soundSetting > 0 ? "开启" : "关闭", left, top, 0);
            break;
        case 2: {
            // The help or about text, from line FontMetrics.scrollOffset, which stops at the last page.
            String[] lines = GraphicsUtil.wrap(FontMetrics.font, GameData.infoText, width);
            int shown = height / FontMetrics.fontHeight;
            if (FontMetrics.scrollOffset > lines.length - shown) {
                FontMetrics.scrollOffset = Math.max(0, lines.length - shown);
            }
            for (int i = 0; i < shown && FontMetrics.scrollOffset + i < lines.length; i++) {
                GraphicsUtil.drawString(g, lines[FontMetrics.scrollOffset + i], left, top + i * FontMetrics.fontHeight, 0);
            }
            break;
        }
        case 3:
            GraphicsUtil.drawString(g, String.valueOf(GameScreen.player.gold), left, top, 0);
            break;
        case 4:
            GraphicsUtil.drawString(g, String.valueOf(GameScreen.map.id), left, top, 0);
            break;
        case 5:
            // Each message shows for 25 paints, oldest first.
            GraphicsUtil.drawString(g, (String) GameScreen.messages.elementAt(0), left, top, 0);
            if (++messageTicks >= 25) {
                messageTicks = 0;
                GameScreen.messages.removeElementAt(0);
            }
            break;
        case 6:
            GameData.hudAnim.draw(g, left + (width >> 1), top + (height >> 1));
            break;
        case 20: { // the save slots: the map and time of each save, the cursor on Flow.slot
            String[] lines = new String[3];
            for (int i = 0; i < 3; i++) {
                lines[i] = "存档" + (i + 1) + "  " + (GameData.saveTimes[i] > 0L ? "场景" + GameData.saveMaps[i] + "  "
                        + GameData.saveTimeText[i] : "空");
            }
            down(g, left, top, lines, 0, Flow.slot - 1, true);
            break;
        }
        case 21: // the field's system panel
            down(g, left, top, labels(), 0, GameScreen.scrollOffset, true);
            break;
        case 60:
            GraphicsUtil.drawString(g, "生命 " + GameScreen.player.stats.attributes[GameData.indexOf(GameData.attributeIds, (byte) 0)], left, top, 0);
            break;
        case 61:
            GraphicsUtil.drawString(g, "生命 " + ((Mob) GameScreen.player.target).stats.attributes[GameData.indexOf(GameData.attributeIds, (byte) 0)], left, top, 0);
            break;
        case 62:
            GraphicsUtil.drawString(g, "攻击 " + GameScreen.player.stats.ratings[GameData.indexOf(GameData.attributeIds, (byte) 6)], left, top, 0);
            break;
        case 63:
            // The rewards of the last drops, a line each, until 3 s after the newest.
            for (int i = 0; i < GameScreen.rewards.size(); i++) {
                short[] r = (short[]) GameScreen.rewards.elementAt(i);
                String name = r[0] == 1 ? "金钱 " + r[1] : (r[0] == 2 ? GameData.getGoods(r[1]).name : GameData.getItemName(r[1])) + " x" + r[2];
                GraphicsUtil.drawString(g, "获得 " + name, left, top + i * FontMetrics.fontHeight, 0);
            }
            if (System.currentTimeMillis() - GameScreen.lastRewardTime > 3000L) {
                GameScreen.rewards.removeAllElements();
            }
            break;
        default:
            paintMenu(g, left, top);
            break;
        }
    }

    /**
     * Values 30-59: the in-game menu, the bag, the shops and the offer. Labels come from
     * texts[resourceId], split at |.
     */
    private void paintMenu(Graphics g, int left, int top) {
        Player2 player = GameScreen.player;
        int[] cursor = GameScreen.menuCursor;
        int tab = GameScreen.selectedTab;
        switch (value) {
        case 30: // the page names, with the page chosen
            across(g, left, top, labels(), cursor[0], tab == 0);
            break;
        case 31: { // the goods worn
            Vector worn = new Vector();
            for (int i = 0; i < player.equipment.length; i++) {
                if (player.equipment[i] != 0) {
                    worn.addElement(GameData.getGoods(player.equipment[i]).name);
                }
            }
            String[] lines = new String[worn.size()];
            worn.copyInto(lines);
            down(g, left, top, lines, 0, -1, false);
            break;
        }
        case 32: // the player's figure
            GameScreen.shopPanel.draw(g, left + (width >> 1), top + (height >> 1));
            break;
        case 33: // page 1's two lists
            across(g, left, top, labels(), cursor[1], tab == 1);
            break;
        case 34: // the entries of the list chosen, in a seven-row window
            down(g, left, top, entries(cursor[1] == 0 ? player.learnedList : player.equippedList),
                    GameScreen.scrollOffset, tab == 2 ? cursor[2] : -1, true);
            break;
        case 35: { // the bag grid
            String[] names = new String[player.bag.size()];
            String[] counts = new String[names.length];
            for (int i = 0; i < names.length; i++) {
                short[] entry = (short[]) player.bag.elementAt(i);
                names[i] = name(entry);
                counts[i] = "x" + entry[2];
            }
            grid(g, left, top, names, counts, cursor[1], tab == 1);
            break;
        }
        case 36: // the bag entry under the cursor
            if (cursor[1] < player.bag.size()) {
                short[] entry = (short[]) player.bag.elementAt(cursor[1]);
                GraphicsUtil.drawString(g, name(entry) + "  数量 " + entry[2] + "  售价 "
                        + (entry[0] == 1 ? GameData.getGoods(entry[1]).value : GameData.getSkill(entry[1]).sellPrice),
                        left, top, 0);
            }
            break;
        case 37: { // page 3: attributes in the left column, ratings in the right
            String[] names = labels();
            for (int i = 0; i < 6; i++) {
                int x = left + i / 3 * (width >> 1);
                int y = top + i % 3 * ROW;
                int at = GameData.indexOf(GameData.attributeIds, STATS[i]);
                GraphicsUtil.drawString(g, names[i] + "  " + (i < 3 ? player.stats.attributes[at] : player.stats.ratings[at]), x + 4, y + 2, 0);
                if (i == cursor[1]) {
                    mark(g, x, y, (width >> 1) - 4, ROW, tab == 1);
                }
            }
            break;
        }
        case 38: { // page 4: the goods list, in a four-row window
            String[] lines = new String[GameData.goodsList.length];
            for (int i = 0; i < lines.length; i++) {
                lines[i] = name(GameData.goodsList[i]) + "  " + price(GameData.goodsList[i]);
            }
            down(g, left, top, lines, GameScreen.scrollOffset, cursor[1], tab == 1);
            break;
        }
        case 39: // page 5's entries
            down(g, left, top, labels(), 0, cursor[1], tab == 1);
            break;
        case 40: // the choices of panels 17 to 20
            down(g, left, top, labels(), 0, GameScreen.itemIndex, true);
            break;
        case 41: // what the panel is about: a bag entry, or what is being bought
            GraphicsUtil.drawString(g, GameScreen.selectedEntry != null ? name(GameScreen.selectedEntry)
                    : name(Flow.screen.selectedItem), left, top, 0);
            break;
        case 42:
            GraphicsUtil.drawString(g, "< " + GameScreen.quantity + " >", left, top, 0);
            break;
        case 43:
            GraphicsUtil.drawString(g, String.valueOf(GameScreen.totalPrice), left, top, 0);
            break;
        case 44: // the shop item panel 101 counts
            GraphicsUtil.drawString(g, name(GameScreen.shopItems.elementAt(GameScreen.itemIndex)), left, top, 0);
            break;
        case 45: { // the shop grid, with prices
            String[] names = new String[GameScreen.shopItems.size()];
            String[] prices = new String[names.length];
            for (int i = 0; i < names.length; i++) {
                Object item = GameScreen.shopItems.elementAt(i);
                names[i] = name(item);
                prices[i] = String.valueOf(price(item));
            }
            grid(g, left, top, names, prices, GameScreen.itemIndex, true);
            break;
        }
        case 46: // the shop's name, by its list
            GraphicsUtil.drawString(g, GameData.texts[resourceId + GameScreen.listType], left, top, 0);
            break;
        case 47: // the shop item under the cursor
            if (GameScreen.itemIndex < GameScreen.shopItems.size()) {
                Object item = GameScreen.shopItems.elementAt(GameScreen.itemIndex);
                GraphicsUtil.drawString(g, name(item) + "  价格 " + price(item), left, top, 0);
            }
            break;
        case 48: // the offer
            if (Flow.screen.selectedGoods != null) {
                GraphicsUtil.drawString(g, name(Flow.screen.selectedGoods) + "  价格 " + price(Flow.screen.selectedGoods), left, top, 0);
            }
            break;
        }
    }

    private String[] labels() {
        return GraphicsUtil.split(GameData.texts[resourceId], "|");
    }

    private static String name(short[] entry) {
        return entry[0] == 1 ? GameData.getGoods(entry[1]).name : GameData.getItemName(entry[1]);
    }

    /**
     * The name of goods or a skill.
     */
    private static String name(Object item) {
        return item instanceof Goods ? ((Goods) item).name : GameData.getItemName(((Skill) item).id);
    }

    /**
     * What goods or a skill cost to buy.
     */
    private static int price(Object item) {
        return item instanceof Goods ? ((Goods) item).price : ((Skill) item).price;
    }

    /**
     * "name xcount" per bag entry of list.
     */
    private static String[] entries(Vector list) {
        String[] lines = new String[list.size()];
        for (int i = 0; i < lines.length; i++) {
            short[] entry = (short[]) list.elementAt(i);
            lines[i] = name(entry) + "  x" + entry[2];
        }
        return lines;
    }

    /**
     * The cursor's frame: yellow while the cursor is in use, grey otherwise.
     */
    private static void mark(Graphics g, int x, int y, int w, int h, boolean active) {
        g.setColor(active ? 0xFFD040 : 0x808080);
        g.drawRect(x, y, w - 1, h - 1);
    }

    /**
     * Labels side by side in equal columns, the cursor on one; a negative cursor marks none.
     */
    private void across(Graphics g, int left, int top, String[] names, int at, boolean active) {
        int w = width / names.length;
        for (int i = 0; i < names.length; i++) {
            GraphicsUtil.drawString(g, names[i], left + i * w + (w - FontMetrics.font.stringWidth(names[i]) >> 1), top + 2, 0);
        }
        if (at >= 0) {
            mark(g, left + at * w, top, w, height, active);
        }
    }

    /**
     * Lines from first, one per row, as many as the height holds, the cursor on line at.
     */
    private void down(Graphics g, int left, int top, String[] lines, int first, int at, boolean active) {
        for (int i = first; i < lines.length && i < first + height / ROW; i++) {
            GraphicsUtil.drawString(g, lines[i], left + 4, top + (i - first) * ROW + 2, 0);
        }
        if (at >= first && at < first + height / ROW) {
            mark(g, left, top + (at - first) * ROW, width, ROW, active);
        }
    }

    /**
     * Cells 7 across and 3 down, from GameScreen.scrollOffset: the name and under it a second
     * line, the cursor on cell at.
     */
    private void grid(Graphics g, int left, int top, String[] names, String[] seconds, int at, boolean active) {
        int w = width / 7;
        int h = height / 3;
        int first = GameScreen.scrollOffset;
        for (int i = first; i < first + 21; i++) {
            int x = left + (i - first) % 7 * w;
            int y = top + (i - first) / 7 * h;
            g.setColor(0x506070);
            g.drawRect(x, y, w - 2, h - 2);
            if (i < names.length) {
                GraphicsUtil.drawString(g, names[i], x + 2, y + 2, 0);
                GraphicsUtil.drawString(g, seconds[i], x + 2, y + 2 + FontMetrics.fontHeight, 0);
            }
            if (i == at) {
                mark(g, x, y, w - 1, h - 1, active);
                mark(g, x + 1, y + 1, w - 3, h - 3, active);
            }
        }
    }
}
