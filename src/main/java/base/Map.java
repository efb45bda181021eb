package base;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import unnamed.GameData;

/**
 * The current map: its ground, its cells and who stands on it, and the camera. originX and originY
 * are the map point at the screen's top-left.
 */
public final class Map {
    /**
     * Cells of the layers other than 0, drawn over the ground and under the sprites.
     */
    public static Vector layers = new Vector();
    public int id;
    public int tileSize;
    public int originX;
    public int originY;
    public int lastY;
    /**
     * The map's own script.
     */
    public Script npc;
    int width;
    int height;
    private int color;
    /**
     * Set while a camera pan holds the view.
     */
    private boolean moving;

    /**
     * Reads /map/id: short width, height and tile size, the int ground colour, the player's start
     * (two shorts), a short count of cells (CellSprite records), a byte count of Npcs.
     */
    public Map(int id) {
        this.id = id;
        try {
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/map/" + id));
            width = in.readShort();
            height = in.readShort();
            tileSize = in.readShort();
            color = in.readInt();
            GameScreen.player.posX = in.readShort();
            GameScreen.player.posY = in.readShort();
            for (int n = in.readShort(); n > 0; n--) {
                CellSprite cell = new CellSprite(in);
                if (cell.layer == 0) {
                    GameScreen.objects.addElement(cell);
                } else {
                    layers.addElement(cell);
                }
            }
            for (int n = in.readByte(); n > 0; n--) {
                Npc npc = new Npc(in);
                // Ways out stand with the map's objects, where touch looks for them.
                if (npc.kind == 6) {
                    GameScreen.objects.addElement(npc);
                } else {
                    GameScreen.buildings.addElement(npc);
                }
            }
            int script = in.readShort();
            if (script > 0) {
                npc = new Script(script);
            }
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        follow(GameScreen.player);
    }

    public void render(Graphics g) {
        g.setColor(color);
        g.fillRect(0, 0, 320, 240);
    }

    private void centre(int x, int y) {
        originX = Math.max(0, Math.min(width - 320, x - 160));
        originY = Math.max(0, Math.min(height - 240, y - 120));
    }

    /**
     * A pan step: centres the view on (x, y) and holds it there.
     */
    public void moveTo(int x, int y) {
        moving = true;
        centre(x, y);
    }

    public void stopMoving() {
        moving = false;
    }

    /**
     * Centres the view on s unless a pan holds it.
     */
    void follow(Sprite s) {
        if (!moving) {
            centre(s.posX, s.posY);
        }
    }

    public boolean contains(int x, int y) {
        return x >= originX && x < originX + 320 && y >= originY && y < originY + 240;
    }

    /**
     * Keeps the player's place on this map (in a fight, where he stood when it began), the counters
     * and the goals in the record store "map" + slot.
     */
    public void save(int slot) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        boolean fight = !GameScreen.monsters.isEmpty();
        try {
            out.writeShort(fight ? Task.returnX : GameScreen.player.posX);
            out.writeShort(fight ? Task.returnY : GameScreen.player.posY);
            GameData.writeInts(out, GameScreen.counters);
            GameData.writeInts(out, GameScreen.counters2);
            out.writeShort(GameScreen.pendingItems.size());
            for (int i = 0; i < GameScreen.pendingItems.size(); i++) {
                GameData.writeInts(out, (int[]) GameScreen.pendingItems.elementAt(i));
            }
        } catch (IOException e) {
        }
        GameData.writeRecord("map" + slot, bytes);
    }

    /**
     * Takes back what save kept and puts the camera on the player.
     */
    void load(int slot) {
        DataInputStream in = GameData.readRecord("map" + slot);
        try {
            GameScreen.player.posX = in.readShort();
            GameScreen.player.posY = in.readShort();
            GameScreen.counters = GameData.readInts(in);
            GameScreen.counters2 = GameData.readInts(in);
            GameScreen.pendingItems.removeAllElements();
            for (int n = in.readShort(); n > 0; n--) {
                GameScreen.pendingItems.addElement(GameData.readInts(in));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        follow(GameScreen.player);
    }

    /**
     * Empties every list the map filled.
     */
    public void release() {
        GameScreen.objects.removeAllElements();
        GameScreen.buildings.removeAllElements();
        GameScreen.monsters.removeAllElements();
        GameScreen.effects.removeAllElements();
        GameScreen.overlays.removeAllElements();
        GameScreen.sortedObjects.removeAllElements();
        layers.removeAllElements();
        npc = null;
    }
}
