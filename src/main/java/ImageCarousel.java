/*
 * Draws a full-screen selector that shows one image per entry plus a final text-only slot, with
 * info panels and two arrow tabs beneath. scrollNext and scrollPrevious move the selected index
 * with wrap-around and start a slide by setting direction and putting animOffset at four times
 * direction. animate must then be called once per frame to step that offset until it passes a
 * limit. paint redraws the screen only while dirty is set, using the strings and dot counts last
 * given to setContent plus the shared static bottomLeft.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageCarousel {
    private Image[] images;
    private int width;
    private int height;
    private int frameWidth;
    private int baseX;
    private int frameHeight;
    private int gap;
    private boolean dirty;
    private BitmapFont font;

    /**
     * Index into images, or itemCount - 1 for the text slot; stored as a byte, so indexes above
     * 127 would turn negative.
     */
    public byte selected;
    /**
     * itemCount rounded down to even, e.g. 3 images give itemCount 4 and evenCount 4, while 4
     * images give 5 and then 4.
     */
    public int evenCount;
    public int itemCount;
    public int speedFactor;
    public int origin;
    public int animOffset;
    /**
     * Set to -1 by scrollNext and to 1 by scrollPrevious; animate multiplies it by 4 for each
     * step.
     */
    public int direction;
    public int dotCount;
    public int activeDots;

    public static final String upArrow = new String(new char[]{'\u25B2'});
    public static final String downArrow = new String(new char[]{'\u25BC'});

    public String title;
    public String subtitle;
    public String labelLeft;
    public String labelRight;
    public String bottomRight;
    /**
     * Static, so every instance draws the same bottom-left text, and setContent does not set it.
     */
    public static String bottomLeft;
    public int lineHeight;
    public boolean flashing;

    public boolean moved;
    public int tick = 0;

    /**
     * images must hold at least one image, because the frame size is read from images[0].
     */
    public ImageCarousel(Image[] images, int width, int height, BitmapFont font) {

        // one extra slot for the text page after the images
        itemCount = images.length + 1;

        this.images = images;
        this.font = font;

        lineHeight = this.font.height;

        evenCount = itemCount;
        if (evenCount % 2 != 0) {
            evenCount--;
        }

        this.width = width;
        this.height = height;

        gap = 2;
        frameWidth = images[0].getWidth() + 1;
        // origin is still 0 here, so baseX is always 5 when built.
        baseX = origin + 5;
        frameHeight = images[0].getHeight() + 2;

        dirty = true;

    }

    /**
     * The tick parameter hides the tick field and controls only the flashing label.
     */
    public void paint(Graphics g, int tick) {
        if (dirty) {
            int img = selected;

            if (animOffset != 0) {
                if (direction == 1) {
                    img = (selected + 1) % itemCount;
                } else {
                    // Adding itemCount before subtracting keeps the value non-negative, e.g.
                    // selected 0 with itemCount 4 gives (0 + 4 - 1) % 4 = 3.
                    img = ((selected + itemCount) - 1) % itemCount;
                }
            }
            g.setClip(0, 0, width, height);
            g.setColor(0xff000000);
            g.fillRect(0, 0, width, height);

            // the last slot shows the title text instead of an image
            if (selected == (itemCount - 1)) {
                // Centres the title box, e.g. width 128 and title width 40 give 64 - 20 - 5 = 39.
                // The three rectangles below form a two-pixel border around a white field.
                int x = (width >> 1) - (font.getStringWidth(title) >> 1) - 5;
                g.setColor(0xbd5801);
                g.fillRect(x - 2, 31, font.getStringWidth(title) + 14, 22);
                g.setColor(0xffcc00);
                g.fillRect(x - 1, 31, font.getStringWidth(title) + 12, 22);
                g.setColor(0xffffff);
                g.fillRect(x, 33, font.getStringWidth(title) + 10, 18);
                font.drawString(g, title, x + 5, 38, g.TOP | g.LEFT);
            } else {
                // The vertical position adds Game.arrowOffsets at index 2 * selected + 3, e.g.
                // index 5 for selected 1.
                g.drawImage(images[selected], (width >> 1) - (images[selected].getWidth() >> 1), 28 + (Game.arrowOffsets[(selected << 1) + 3]) - 3, g.TOP | g.LEFT);
            }

            int y = 74;
            g.setColor(0xff9900);
            // The panel is two text lines tall plus a 3-pixel border.
            g.fillRect(2, y - 1, width - frameWidth - 14, (lineHeight << 1) + 3);
            g.setColor(0xff9900);
            g.fillRect(3, y, width - frameWidth - 16, (lineHeight << 1) + 1);
            font.drawString(g, title, 5, y, g.TOP | g.LEFT);

            for (int i = 0; i < dotCount; i++) {
                if (i < activeDots) {
                    g.setColor(0xe30000);
                } else {
                    g.setColor(0x8c1000);
                }
                // Dots sit 4 pixels apart, ending left of width - 51, e.g. width 128 and dotCount
                // 3 put them at x 65, 69 and 73. The first activeDots are drawn bright red.
                g.fillRect((width - ((dotCount - i) << 2)) - 51, y + 2, 3, 4);
            }

            g.setColor(0xff9900);
            g.fillRect(81, y - 1, 45, (lineHeight << 1) + 3);
            g.fillRect(82, y, 43, (lineHeight << 1) + 1);
            font.drawString(g, labelLeft, 84, y, g.TOP | g.LEFT);
            Game.drawCornerTab(g, 2, y - 5, 53);
            Game.drawCornerTab(g, 81, y - 5, 21);

            y = y + lineHeight;
            g.setColor(0xffffff);
            g.fillRect(4, y, width - frameWidth - 18, lineHeight);
            font.drawString(g, subtitle, 5, y, g.TOP | g.LEFT);
            g.setColor(0xffffff);
            g.fillRect(83, y, 41, lineHeight);

            // When flashing, labelRight shows only on frames where tick is below 4.
            if (flashing) {
                if (tick < 4) {
                    font.drawString(g, labelRight, 84, y, g.TOP | g.LEFT);
                }
            } else {
                font.drawString(g, labelRight, 84, y, g.TOP | g.LEFT);
            }

            y = y + lineHeight + 5;
            g.setColor(0xffffff);
            g.fillRect(2, y, width - 4, lineHeight + 4);


            g.setColor(0xffcc00);
            g.fillRect(3, y + 1, width - 4 - 2, lineHeight + 2);
            g.setColor(0x838383);
            g.fillRect(width - 4 + 1, y + 0, 1, lineHeight + 4);
            g.fillRect(2, y + lineHeight + 3, width - 4, 1);
            font.drawString(g, bottomLeft, 5, y + 2, g.TOP | g.LEFT);

            g.setColor(0xffffff);
            g.fillRect(83, y + 2, 41, lineHeight);
            font.drawString(g, bottomRight, 84, y + 2, g.TOP | g.LEFT);

            drawArrow(g, 32, 36, 6, 0);
            drawArrow(g, width - 34, 36, 6, 1);

        }
    }

    /**
     * Ignored while a slide is running. The index wraps, so selected 3 of 4 becomes 0.
     */
    public void scrollNext() {
        if (animOffset == 0) {
            dirty = true;
            direction = -1;
            animOffset += (direction * 4);
            selected = (byte) ((selected + 1) % itemCount);
            moved = true;
        }
    }

    public void scrollPrevious() {
        if (animOffset == 0) {
            dirty = true;
            direction = 1;
            animOffset += (direction * 4);
            selected = (byte) (((selected + itemCount) - 1) % itemCount);
            moved = true;
        }
    }

    public void onEnter() {

    }

    public void onExit() {

    }

    public void setContent(String title, String subtitle, String labelLeft, String labelRight, int activeDots, int dotCount, String bottomRight, boolean flashing) {
        this.title = title;
        this.subtitle = subtitle;
        this.labelLeft = labelLeft;
        this.labelRight = labelRight;
        this.activeDots = activeDots;
        this.dotCount = dotCount;
        this.bottomRight = bottomRight;
        this.flashing = flashing;
    }

    /**
     * The limit is gap + 2 * speedFactor. With speedFactor 3 the limit is 8, so the offset goes
     * -4, then -8, then back to 0. With speedFactor 0 the limit is 2, so the starting ±4 resets on
     * the first call.
     */
    public void animate() {
        if (((animOffset >= gap + (speedFactor << 1)) || (animOffset <= -(gap + (speedFactor << 1))))) {
            animOffset = 0;
        } else {
            if (animOffset != 0) {
                animOffset = animOffset + (direction * 4);
            }
        }
    }

    /**
     * dir 0 draws a left-pointing tab ending at x, labelled "4". Any other value draws a
     * right-pointing one labelled "6".
     */
    public void drawArrow(Graphics g, int x, int y, int size, int dir) {
        if (dir == 0) {
            int color1 = 0xff9900;
            int color2 = 0xffcc00;
            // Same black as the 0xff000000 background fill, which clears the area behind the tip.
            g.setColor(-16777216);
            g.fillRect(x - size, y, size, (size * 2) + 1);
            g.setColor(color2);
            g.fillRect(x, y - 1, 7, ((lineHeight - 1) << 1) + 1);
            g.drawLine(x, (y - 1), x - (size + 1), (y - 1) + (size + 1));
            g.drawLine(x - (size + 1), (y - 1) + (size + 1), x, ((y - 1) + ((size + 1) << 1)));
            g.setColor(color1);

            // Each column x - i starts at y + i and is 2(size - i) + 1 tall, since - binds before
            // <<. With size 6, the tip column at x - 6 is 1 pixel and the column at x is 13
            // pixels.
            for (int i = size; i >= 0; i--) {
                g.fillRect(x - i, (y + i), 1, (size - i << 1) + 1);
            }
            g.fillRect(x, y, 6, ((lineHeight - 1) << 1) - 1);
            font.drawString(g, "4", x - 1, y + 2, g.TOP | g.LEFT);
        } else {
            int color1 = 0xff9900;
            int color2 = 0xffcc00;
            g.setColor(-16777216);
            g.fillRect(x, y, size, (size * 2) + 1);
            g.setColor(color2);
            g.fillRect(x - size, (y - 1), 6, ((lineHeight - 1) << 1) + 1);
            g.drawLine((x - size) + 6, (y - 1), (x + 7), (y - 1) + (size + 1));
            g.drawLine(x + 7, (y - 1) + (size + 1), (x - size) + 6, (y - 1) + (size + 1 << 1));
            g.setColor(color1);

            // Mirror of the left case: columns grow leftward from the tip at x + size.
            for (int i = size; i >= 0; i--) {
                g.fillRect(x + i, (y + i), 1, (size - i << 1) + 1);
            }
            g.fillRect((x - size) + 1, y, 5, ((lineHeight - 1) << 1) - 1);
            font.drawString(g, "6", x - 3, y + 2, g.TOP | g.LEFT);
        }
    }
}
