import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Menu screens. menuState is 1 fade-in, 2 main menu, 3 sound question (the start), 4 text panel, 5
 * in-game menu, 8 splash.
 */
public class MenuScreen
{
	private int menuState = 3;
	private int selection;
	private Image splashImage;
	private final int screenWidth;
	private final int screenHeight;
	private final Font font;
	private String[] helpLines;
	private BubbleGame game;
	private int previousState;
	private Image gameMenuImage;
	private Image flagImage;
	private Image mainImage;
	private TextMenu infoPanel;
	private int frameCounter;
	private int fadeStep;
	private String[] aboutLines;

	public MenuScreen(final BubbleGame g)
	{
		infoPanel = new TextMenu();
		frameCounter = 0;
		fadeStep = 4;
		screenWidth = 240;
		screenHeight = 320;
		font = GameUtil.font;
		helpLines = new String[] { "T《游戏简介》", "2009年宠物贺岁版", "泡泡龙闪亮登场啦，", "经典玩法与卡哇伊", "宠物的完美融合，", "游戏拥有多样化的", "关卡设计，简单、", "耐玩，让您在挑战", "极限的同时收获各", "种有趣的宠物精灵。", "让精彩的游戏陪您", "度过一个充满趣味", "的春节吧。", "T《按键信息》", "T4/左键:左移箭头", "T6/右键:右移箭头", "T5/确定键:发射泡泡", "T左软键:菜单" };
		aboutLines = new String[] { "T《关于信息》", "T客服电话:", "T000-00000000" };
		game = g;
		splashImage = GameUtil.loadImage("/images/splash.png");
		loadMenuImages();
	}

	public void resetMenu()
	{
	}

	private void loadMenuImages()
	{
		// The flag is loaded once. Only one of the main and in-game menu images is kept loaded at
		// a time.
		if (flagImage == null)
		{
			flagImage = GameUtil.loadImage("/images/flag.png");
		}
		switch (menuState)
		{
		case 2:
			gameMenuImage = null;
			if (mainImage == null)
			{
				mainImage = GameUtil.loadImage("/images/main.png");
			}
			break;
		case 5:
			mainImage = null;
			if (gameMenuImage == null)
			{
				gameMenuImage = GameUtil.loadImage("/images/game.png");
			}
			break;
		}
	}

	private void drawSelectionBox(final Graphics graphics, final int x, final int y, final int itemHeight, final int itemCount, final int selected)
	{
		graphics.drawImage(splashImage, (screenWidth - splashImage.getWidth()) / 2, screenHeight, Graphics.LEFT | Graphics.BOTTOM);
		graphics.setColor(0);
		// Black box with a red border around itemCount rows. The flag is drawn 16 px left of the
		// selected row.
		graphics.fillRect(x - 2, y - 2, screenWidth - x + 2, itemHeight * itemCount + 2);
		graphics.setColor(16711680);
		graphics.drawRect(x - 2, y - 2, screenWidth - x - 1 + 2, itemHeight * itemCount + 2);
		graphics.drawImage(flagImage, x - 16, y + itemHeight * selected + 1, 0);
	}

	private void drawMainMenu(final Graphics graphics)
	{
		final int x = screenWidth - mainImage.getWidth() - 2;
		final int y = 260 - font.getHeight();
		drawSelectionBox(graphics, x, y, 15, 4, selection);
		for (int i = 0; i < 4; ++i)
		{
			// Each label is a 13 px strip at source y = i * 13, drawn on a 15 px row. Item 2 comes
			// from y 26 and is drawn at y + 31.
			GameUtil.drawRegion(graphics, mainImage, x, y + i * 15 + 1, 0, i * 13, mainImage.getWidth(), 13);
		}
		graphics.setColor(16777215);
		graphics.drawString("確定", 1, screenHeight - font.getHeight() - 1, 0);
	}

	private void drawGameMenu(final Graphics graphics)
	{
		final int x = screenWidth - gameMenuImage.getWidth() - 2;
		final int y = 260 - font.getHeight();
		drawSelectionBox(graphics, x, y, 15, 4, selection);
		for (int i = 0; i < 4; ++i)
		{
			GameUtil.drawRegion(graphics, gameMenuImage, x, y + i * 15 + 1, 0, i * 13, gameMenuImage.getWidth(), 13);
		}
		graphics.setColor(16777215);
		graphics.drawString("確定", 1, screenHeight - font.getHeight() - 1, 0);
	}

	private void drawInfo(final Graphics graphics)
	{
		graphics.setColor(0);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		graphics.setColor(16777215);
		infoPanel.draw(graphics);
		graphics.setColor(16777215);
		graphics.drawString("返回", screenWidth - font.stringWidth("返回") - 1, screenHeight - font.getHeight() - 1, 0);
	}

	public void draw(final Graphics graphics)
	{
		loadMenuImages();
		switch (menuState)
		{
		case 1:
			drawFadeIn(graphics);
			// Every 55 frames the counter resets. The main menu opens only if
			// Device.isConfirmed(); otherwise the fade screen repeats.
			if (frameCounter >= 55)
			{
				frameCounter = 0;
				if (Device.isConfirmed())
				{
					menuState = 2;
				}
				break;
			}
			++frameCounter;
			break;
		case 2:
			drawMainMenu(graphics);
			break;
		case 3:
			{
				final Font localFont = graphics.getFont();
				graphics.setColor(0);
				graphics.fillRect(0, 0, screenWidth, screenHeight);
				graphics.setColor(16711680);
				final String question = "是否开启音效？";
				graphics.drawString(question, (screenWidth - localFont.stringWidth(question)) / 2, 160, 0);
				graphics.drawString("是", 1, screenHeight - localFont.getHeight(), 0);
				final String no = "否";
				graphics.drawString(no, screenWidth - localFont.stringWidth(no) - 1, screenHeight - localFont.getHeight(), 0);
			}
			break;
		case 4:
			drawInfo(graphics);
			break;
		case 5:
			drawGameMenu(graphics);
			break;
		case 8:
			graphics.setColor(16777215);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			graphics.drawImage(splashImage, (screenWidth - splashImage.getWidth()) / 2, (screenHeight - splashImage.getHeight()) / 2, 0);
			++frameCounter;
			// After 15 frames the splash is reloaded and the sound question follows.
			if (frameCounter >= 15)
			{
				splashImage = GameUtil.loadImage("/images/splash.png");
				menuState = 3;
				frameCounter = 0;
				break;
			}
			break;
		}
	}

	public void drawFadeIn(final Graphics graphics)
	{
		graphics.setColor(16777215);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		if (splashImage != null)
		{
			graphics.drawImage(splashImage, (screenWidth - splashImage.getWidth()) / 2, screenHeight, Graphics.LEFT | Graphics.BOTTOM);
			// four black stripes that narrow each frame
			for (int i = 0; i <= 3; ++i)
			{
				graphics.setColor(0);
				// Stripe width is fadeStep * 240 / 16. At 4 each stripe is 60 px and covers the
				// screen; at 0 nothing is covered. fadeStep is set only in the constructor, so the
				// fade plays once.
				graphics.fillRect(i * screenWidth / 4, 0, fadeStep * screenWidth / 16, screenHeight);
			}
			if (fadeStep > 0)
			{
				--fadeStep;
			}
		}
	}

	public void handleKey(final int key)
	{
		switch (menuState)
		{
		case 2:
			switch (key)
			{
			case -6:
			case Canvas.FIRE:
				switch (selection)
				{
				case 0:
					handleMenuAction("新游戏");
					break;
				case 1:
					previousState = menuState;
					menuState = 4;
					infoPanel.setItems(helpLines);
					break;
				case 2:
					previousState = menuState;
					menuState = 4;
					infoPanel.setItems(aboutLines);
					break;
				case 3:
					handleMenuAction("退出游戏");
					break;
				}
				break;
			case Canvas.UP:
				// Adding 3 modulo 4 steps back with wrap-around, so 0 goes to 3.
				selection = (selection + 3) % 4;
				game.playSound("select", 1);
				break;
			case Canvas.DOWN:
				selection = (selection + 1) % 4;
				game.playSound("select", 1);
				break;
			}
			break;
		case 3:
			switch (key)
			{
			// The right soft key turns sound off. The left soft key or fire turns it on and plays
			// "start".
			case -7:
				game.soundOn = false;
				menuState = 1;
				break;
			case -6:
			case Canvas.FIRE:
				game.soundOn = true;
				menuState = 1;
				game.playSound("start", 1);
				break;
			}
			break;
		case 4:
			// The right soft key returns to the menu that opened the panel. Other keys go to the
			// panel.
			if (key == -7)
			{
				menuState = previousState;
				break;
			}
			infoPanel.handleKey(key);
			break;
		case 5:
			switch (key)
			{
			case -6:
			case Canvas.FIRE:
				switch (selection)
				{
				case 0:
					handleMenuAction("继续游戏");
					break;
				case 1:
					previousState = menuState;
					menuState = 4;
					infoPanel.setItems(helpLines);
					break;
				case 2:
					handleMenuAction("主菜单");
					break;
				case 3:
					handleMenuAction("退出游戏");
					break;
				}
				break;
			case Canvas.UP:
				selection = (selection + 3) % 4;
				game.playSound("select", 1);
				break;
			case Canvas.DOWN:
				selection = (selection + 1) % 4;
				game.playSound("select", 1);
				break;
			}
			break;
		}
	}

	public void handleMenuAction(final String action)
	{
		if (action.equals("新游戏"))
		{
			resetMenu();
			game.handleMenuAction("新游戏");
		} else if (action.equals("继续游戏"))
		{
			resetMenu();
			game.handleMenuAction("继续游戏");
		} else if (action.equals("主菜单"))
		{
			// Both menus reopen with the first item selected.
			selection = 0;
			menuState = 2;
		} else if (action.equals("游戏菜单"))
		{
			selection = 0;
			menuState = 5;
		} else if (action.equals("退出游戏"))
		{
			game.handleMenuAction("退出游戏");
		}
	}
}
