/*
 * Static helpers used by the game: a small system font, a credits text array, a sleep that ignores
 * interruption, centred text drawing, image loading that returns null on failure, clipped
 * sprite-region drawing and bounded random integers. The 240x320 screen size is fixed in the text
 * centring and the clip reset.
 */
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameUtil {
    public static final Font font = Font.getFont(Font.FACE_SYSTEM,
            Font.STYLE_PLAIN, Font.SIZE_SMALL);

    public static final String[] credits = { "开发商：示例公司", "游戏团队",
            "QQ:00000000" };

    private static final Random random = new Random();

    /**
     * An interrupt simply ends the sleep early.
     */
    public static void sleep(long time) {
        try {
            Thread.sleep(time);
        } catch (InterruptedException ex) {

        }
    }

    /**
     * Draws at most line entries of lines, starting at index start, one every space pixels from y.
     * Entries beginning with T or t are titles: their first character is dropped and each is
     * centred alone. The other entries share one left edge, which centres the widest line not
     * starting with T on the 240-pixel width.
     */
    public static void drawTextLines(Graphics g, String[] lines, int start,
            int line, int y, int color, int space) {
        Font curFont = g.getFont();
        // maxLineWidth measures with the Graphics object's current font, not with the static font
        // field.
        int x = (240 - maxLineWidth(lines, curFont)) / 2;
        for (int i = start, index = 0; i < line + start && i < lines.length; i++, index++) {
            if (lines[i].startsWith("T") || lines[i].startsWith("t")) {
                String title = lines[i].substring(1, lines[i].length());
                g.setColor(color);
                g.drawString(title,
                        (240 - curFont.stringWidth(title)) / 2,
                        y + index * space, 0);
                continue;
            }
            g.setColor(color);
            g.drawString(lines[i], x, y + index * space, 0);
        }
    }

    public static Image loadImage(String imageName) {
        Image image = null;

        // If the name contains /images anywhere, its first seven characters are dropped, so
        // /images/ball.png becomes /ball.png.
        if (imageName.indexOf("/images") != -1) {
            imageName = imageName.substring("/images".length());
        }
        
        try {
            // A failed load is printed and null is returned, leaving the caller to handle it.
            image = Image.createImage(imageName);
        } catch (Exception e) {
            System.out.println("path" + imageName);
            e.printStackTrace();
        }
    
        return image;
    }

    public static final void drawRegion(Graphics graphics, Image image,
            int x, int y, int regionx, int regiony, int width, int height) {
        graphics.setClip(x, y, width, height);
        int dx = x - regionx;
        int dy = y - regiony;
        graphics.drawImage(image, dx, dy, 0);
        graphics
                .setClip(0, 0, 240, 320);
    }

    public static final int randomInt(int min, int max) {
        // nextInt() % n lies in -(n-1)..n-1, so its absolute value plus min falls in min..max-1;
        // randomInt(0, 2) gives 0 or 1, and max == min divides by zero.
        return Math.abs(random.nextInt() % ((max - min))) + min;
    }

    private static final int maxLineWidth(String[] lines, Font font) {
        int w = 0;
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].startsWith("T")) {
                continue;
            }
            if (w < font.stringWidth(lines[i])) {
                w = font.stringWidth(lines[i]);
            }
        }
        return w;
    }
}
