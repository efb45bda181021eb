package unnamed;

import javax.microedition.lcdui.Graphics;

import base.Flow;
import base.GameScreen;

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
    /**
     * The entries of the field's system panel 32.
     */
    private static final String[] SYSTEM = { "更多游戏", "返回游戏", "保存进度", "读取进度", "声音设置", "游戏帮助", "返回主菜单" };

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
        case 20:
            // The save slots: the map and time of each save, the cursor on Flow.slot.
            for (int i = 0; i < 3; i++) {
                paintLine(g, "存档" + (i + 1) + "  " + (GameData.saveTimes[i] > 0L ? "场景" + GameData.saveMaps[i] + "  "
                        + GameData.saveTimeText[i] : "空"), left, top, i, i + 1 == Flow.slot);
            }
            break;
        case 21:
            for (int i = 0; i < SYSTEM.length; i++) {
                paintLine(g, SYSTEM[i], left, top, i, i == GameScreen.scrollOffset);
            }
            break;
        }
    }

    /**
     * Row row of a list, on a lighter bar under the cursor.
     */
    private void paintLine(Graphics g, String line, int left, int top, int row, boolean marked) {
        top += row * (FontMetrics.fontHeight + 4);
        if (marked) {
            g.setColor(0x5070B0);
            g.fillRect(left, top, width, FontMetrics.fontHeight + 2);
        }
        GraphicsUtil.drawString(g, line, left + 4, top + 1, 0);
    }
}
