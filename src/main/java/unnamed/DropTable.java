package unnamed;

import java.util.Vector;

import base.Sprite;

/**
 * What a beaten enemy may drop: entry i gives amounts[i] of ids[i], of kinds[i] (1 gold, 2 goods, 3
 * skill item), with chances[i] in 100.
 */
public final class DropTable {
    public String name;
    public short[] ids;
    public int[] chances;
    public int[] kinds;
    public short[] amounts;

    /**
     * Sorts sprites by posY, lowest first, keeping the order of equal ones.
     */
    public static void sort(Vector sprites) {
        for (int i = 1; i < sprites.size(); i++) {
            Sprite sprite = (Sprite) sprites.elementAt(i);
            int j = i;
            while (j > 0 && ((Sprite) sprites.elementAt(j - 1)).posY > sprite.posY) {
                j--;
            }
            if (j < i) {
                sprites.removeElementAt(i);
                sprites.insertElementAt(sprite, j);
            }
        }
    }
}
