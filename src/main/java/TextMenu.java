import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// The help and about panel: lines of text that scroll a line at a time
public class TextMenu
{
	private String[] items;
	private int top = 0;
	private int lineHeight = GameUtil.font.getHeight() + 4;
	/**
	 * Whole lines in 290 pixels: a 16-pixel font gives 20-pixel lines, so 14 are shown.
	 */
	private int visibleLines = (320 - 30) / lineHeight;

	public void setItems(String[] lines)
	{
		items = lines;
		top = 0;
	}

	public void draw(Graphics graphics)
	{
		GameUtil.drawTextLines(graphics, items, top, visibleLines, 10, 16777215, lineHeight);
	}

	public void handleKey(int key)
	{
		if (key == Canvas.UP && top > 0)
		{
			--top;
		} else if (key == Canvas.DOWN && top + visibleLines < items.length)
		{
			++top;
		}
	}
}
