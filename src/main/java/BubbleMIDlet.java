/*
 * Builds and starts the game only once; its loop runs on a separate thread, and the MIDlet reports
 * itself destroyed when that loop returns.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class BubbleMIDlet extends MIDlet implements Runnable
{
	private BubbleGame game;

	protected void startApp()
	{
		// The null check keeps a second startApp call from making a second game and thread.
		if (game == null)
		{
			Device.midlet = this;
			game = new BubbleGame();
			Display.getDisplay(this).setCurrent(game);
			new Thread(this).start();
		}
	}

	public void run()
	{
		game.runLoop();
		notifyDestroyed();
	}

	protected void pauseApp()
	{
	}

	protected void destroyApp(boolean unconditional)
	{
		game.handleMenuAction("退出游戏");
	}
}
