package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An animation: the frames of one image, cut into equal cells laid left to right. A new sheet
 * loops through its frames, one per update.
 */
public final class Sheet {
    private Image image;
    private int frames;
    private int frame;
    /**
     * Passes still to play; a negative count loops for ever.
     */
    private int loops = -1;
    private boolean finished;
    /**
     * The overlay id of an effect's sheet, see GameScreen.removeOverlay.
     */
    public int layer;
    // The rectangle of the panel part that shows the sheet.
    public int x;
    public int y;
    public int width;
    public int height;
    /**
     * Cell width, cell height, and the x and y gaps between cells where the sheet lays out a grid.
     */
    public int[] cellMetrics;

    Sheet(Image image, int frames, int gapX, int gapY, int layer) {
        this.image = image;
        this.frames = frames;
        this.layer = layer;
        cellMetrics = new int[] { image.getWidth() / frames, image.getHeight(), gapX, gapY };
    }

    /**
     * Draws the current frame centred on (x, y), clipped to the frame alone, whatever clip a
     * panel left; the clip is put back after.
     */
    public void draw(Graphics g, int x, int y) {
        if (image != null) {
            int w = cellMetrics[0];
            int h = cellMetrics[1];
            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipW = g.getClipWidth();
            int clipH = g.getClipHeight();
            g.setClip(x - (w >> 1), y - (h >> 1), w, h);
            GraphicsUtil.drawRegion(g, image, x - (w >> 1), y - (h >> 1), frame * w, 0, w, h, 0);
            g.setClip(clipX, clipY, clipW, clipH);
        }
    }

    /**
     * Plays loops passes (negative: for ever) and steps one frame, so play(-1) each tick animates.
     */
    public void play(int loops) {
        this.loops = loops;
        update();
    }

    /**
     * One frame on. The last pass of a play ends on its last frame.
     */
    public void update() {
        if (finished || ++frame < frames) {
            return;
        }
        if (loops > 0 && --loops == 0) {
            frame = frames - 1;
            finished = true;
        } else {
            frame = 0;
        }
    }

    public void reset() {
        frame = 0;
        finished = false;
    }

    public boolean isFinished() {
        return finished;
    }

    /**
     * Shows one frame; a negative frame picks one at random.
     */
    public void select(int frame) {
        this.frame = frame >= 0 ? frame % frames : GraphicsUtil.randomInt(0, frames - 1);
    }

    public void release() {
        image = null;
    }

    /**
     * Clears the end of a finished play, so the sheet animates again.
     */
    public void clear() {
        finished = false;
    }

    /**
     * How far an edge of a frame lies from the sprite's foot point: 0 and 1 the sides, 2 the top.
     */
    public short getOffset(int edge) {
        return (short) (edge == 2 ? cellMetrics[1] : cellMetrics[0] >> 1);
    }
}
