import javax.microedition.lcdui.Graphics;

// Levels and their stages: each stage asks for a number of clears that grows with the level
public class LevelManager
{
	public static int level = 1;
	public static int stage = 1;
	private static final int STAGES = 3;
	private int clears = 0;
	private int ticks = 0;

	public void reset()
	{
		level = 1;
		stage = 1;
		prepare();
	}

	public void prepare()
	{
		clears = 0;
		ticks = 0;
	}

	public void advance()
	{
		if (stage < STAGES)
		{
			++stage;
		} else
		{
			stage = 1;
			++level;
		}
	}

	public int getLevelNumber()
	{
		return (level - 1) * STAGES + stage;
	}

	public void recordClear()
	{
		++clears;
	}

	private int getGoal()
	{
		return level + 2;
	}

	public boolean isComplete()
	{
		return clears >= getGoal();
	}

	public void tick()
	{
		++ticks;
	}

	public void draw(Graphics graphics)
	{
		int lineHeight = GameUtil.font.getHeight() + 4;
		graphics.setColor(16777215);
		graphics.drawString("关卡 " + getLevelNumber(), 152, 40, 0);
		graphics.drawString("消除 " + clears + "/" + getGoal(), 152, 40 + lineHeight, 0);
		// a frame lasts about 80 ms
		graphics.drawString("时间 " + ticks * 80 / 1000, 152, 40 + 2 * lineHeight, 0);
	}
}
