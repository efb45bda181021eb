package unnamed;

import javax.microedition.lcdui.Graphics;

import base.Flow;
import base.GameScreen;
import base.Mob;

/**
 * One part of a Panel: type 1 a fixed frame (style 0, filled with colour resourceId) or text (style
 * 1, texts[resourceId]), type 2 the sheet resourceId, type 3 the live value that value names.
 */
final class Widget {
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
            GraphicsUtil.drawString(g, Flow.savedElapsed > 0 ? "开启" : "关闭", left, top, 0);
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
        }
    }
}
