/*
 * Builds a map cell sprite from one record of a binary stream and draws it clipped to a 320 by 240
 * view offset by the map origin. Images are cached in the shared static table by resource id, so
 * cells that use the same id share one Image. The layer byte decides which list remove takes the
 * sprite out of.
 */
package base;

import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.GraphicsUtil;

public final class CellSprite extends Sprite
{
    
    private byte transform;
    public byte layer;
    
    protected Image image;
    private int width;
    private int height;
    private int screenX, screenY;
    /**
     * Reads 13 bytes in order: short image id, byte transform, byte layer, one skipped byte, short
     * x, short y, then two skipped shorts. The skipped fields are still read so the next record
     * starts at the right offset.
     */
    public CellSprite(DataInputStream inputStream) {
        try {
            // 读取图片资源ID（short 类型）
            short resId = inputStream.readShort();
            Integer intId = new Integer(resId);
            
         // 如果图片缓存中已经存在，就直接获取
            if (cellImages.containsKey(intId)) {
                image = (Image)cellImages.get(intId);
            }else
            {
                image = GraphicsUtil.loadImage("/cell/" + intId, false);
                cellImages.put(intId, image);
            }
            
            width = image.getWidth();
            height = image.getHeight();

            transform = inputStream.readByte();
            layer = inputStream.readByte();
            
            inputStream.readByte();

            posX = inputStream.readShort();
            // posY holds the bottom edge, the stored y plus the image height; with y 100 and a
            // 32-pixel image posY is 132, and draw subtracts the height again for a top edge of
            // 100.
            posY = inputStream.readShort() + height;

            inputStream.readShort();
            inputStream.readShort();
        }
    catch (Throwable exception) {
        // Rethrows any failure, including IOException from the stream, as unchecked, so the
        // constructor needs no throws clause.
        throw sneakyThrow(exception);
    }
    }

    public final void draw(final Graphics graphics) {
        if (image != null) {
            screenX = posX - GameScreen.map.originX;
            screenY = posY - GameScreen.map.originY - height;
            // Nothing is drawn when the image lies wholly outside the view: a 32-wide image at
            // screenX -32 is skipped, while at -31 one column shows.
            if (screenX + width <= 0 || screenY + height <= 0 || screenX >= 320 || screenY >= 240) {
                return;
            }
            GraphicsUtil.drawRegion(graphics, image, screenX, screenY + GameCanvas.frames, 0, 0, width, height, transform);
        }
    }
    
    public final void update() {
        
    }
    
    protected final void remove() {
        // Layer 0 cells live in GameScreen.objects; every other layer lives in Map.layers.
        if (layer == 0) {
            GameScreen.objects.removeElement(this);
        }
        else {
            Map.layers.removeElement(this);
        }
    }
    
    protected final void clear() {
        
    }
    
    public static Hashtable cellImages = new Hashtable();

    // 不声明受检异常而原样重新抛出
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
