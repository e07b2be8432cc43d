import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game canvas and main loop. state is 0 menu, 1 playing, 2 level passed (pass.png), 3 level failed
 * (fail.png), 4 level title shown for 2 s before play starts.
 */
public class BubbleGame extends Canvas implements Listener
{
	public byte state;
	private byte steer = 0;
	private byte angle = 0;
	private Bubble currentBubble;
	private byte shotDelay = 99;
	private byte shotCountdown = 99;
	private boolean finished = false;
	private GameBoard board;
	private Random random = new Random(System.currentTimeMillis());
	/**
	 * Positions are in thousandths of a pixel, so 70000 draws at x = 70 px. aimPoints divides by
	 * 1000 for the same reason.
	 */
	private static int[] shooterPos = { 70000, 247000 };
	private static int[] nextBubblePos = { 13000, 249000 };
	/**
	 * The remainder of nextInt() % 6 lies in -5..5, so abs() gives 0..5 and the colour is 1..6.
	 */
	private int nextColor = Math.abs(random.nextInt() % 6) + 1;
	private Image shooterBase;
	private Image backgroundImage;
	private Image clockImage;
	private Image countdownImage;
	private Image arrowImage;
	private static Image flashImage;
	private SoundPlayer sound;
	public boolean soundOn = false;
	private MenuScreen menu;
	private LevelManager levelManager;
	private int lastScore = 0;
	private int idleTicks = 0;
	private Bubble aimBubble = new Bubble(0, 0, 0);
	private int[][] aimPoints = new int[200][2];
	/**
	 * Touch areas for the soft keys: the width of "确定" plus 8 px, in the bottom corners of the
	 * 240x320 screen.
	 */
	private int buttonWidth = GameUtil.font.stringWidth("确定") + 8;
	private int buttonHeight = GameUtil.font.getHeight();
	private int leftButtonX = 0;
	private int rightButtonX = 240 - buttonWidth;
	private int buttonY = 320 - buttonHeight;
	private boolean shotReady = true;
	private Image resultImage;
	private boolean running = true;
	private boolean quit = false;

	public BubbleGame()
	{
		super();
		setFullScreenMode(true);
		menu = new MenuScreen(this);
		levelManager = new LevelManager();
		shooterBase = GameUtil.loadImage("/dragon.png");
		backgroundImage = GameUtil.loadImage("/bg.png");
		clockImage = GameUtil.loadImage("/clock.png");
		flashImage = GameUtil.loadImage("/flash.png");
		countdownImage = GameUtil.loadImage("/countdown.png");
		arrowImage = GameUtil.loadImage("/arrow.png");
		board = new GameBoard(null);
		state = 0;
		Device.setListener(this);
		Device.setScreenSize(240, 320);
	}

	public void startNewGame()
	{
		lastScore = 0;
		if (board != null)
		{
			board.score = 0;
		}
		if (levelManager != null)
		{
			levelManager.reset();
		}
		resetLevel();
		state = 4;
	}

	private SoundPlayer getSound()
	{
		if (sound == null)
		{
			sound = new SoundPlayer();
		}
		return sound;
	}

	public void playSound(String name, int times)
	{
		if (soundOn)
		{
			getSound().play(name, times);
		}
	}

	private void updateDropTimer()
	{
		// higher levels push new rows down sooner
		int delay;
		if (LevelManager.level <= 1)
		{
			delay = 600;
		} else if (LevelManager.level <= 2)
		{
			delay = 500;
		} else if (LevelManager.level <= 3)
		{
			delay = 400;
		} else if (LevelManager.level <= 4)
		{
			delay = 300;
		} else
		{
			delay = 200;
		}
		// Once the delay has passed, idleTicks stops growing. The row then drops on the first
		// frame the bubble is idle again, never during a shot.
		if (idleTicks > delay)
		{
			if (currentBubble.state == 0)
			{
				idleTicks = 0;
				board.insertRows(1);
			}
		} else
		{
			++idleTicks;
		}
	}

	private void drawCountdown(Graphics graphics, int ticks, int x, int y)
	{
		// Ten ticks per digit, and only digits 0..5 are drawn. With shotDelay 99 the clock appears
		// once the countdown drops below 60. Each digit is a 9x15 cell at x = step * 9 in
		// countdownImage.
		int step = ticks / 10;
		if (step <= 5)
		{
			graphics.drawImage(clockImage, x - 13, y + 2, 0);
			currentBubble.drawRegion(graphics, countdownImage, x, y, step * 9, 0, 9, 15, 0);
		}
	}

	public void paint(Graphics graphics)
	{
		graphics.setFont(GameUtil.font);
		if (Device.isPopupShowing())
		{
			Device.drawPopup(graphics);
			return;
		}
		drawGame(graphics);
	}

	private void updateAngle()
	{
		// The angle stays in -17..17 and wraps around: holding left at -17 jumps to 17.
		switch (steer)
		{
		case -1:
			if (angle > -17)
			{
				--angle;
			} else
			{
				angle = 17;
			}
			break;
		case 1:
			if (angle < 17)
			{
				++angle;
			} else
			{
				angle = -17;
			}
			break;
		}
	}

	private void computeAimPath()
	{
		aimBubble.x = currentBubble.x;
		aimBubble.y = currentBubble.y;
		aimBubble.dx = currentBubble.dx;
		aimBubble.dy = currentBubble.dy;
		// -1 in the x slot ends the list. Setting it first means a path with no free steps draws
		// nothing.
		aimPoints[0][0] = -1;
		int n;
		// At most 100 points plus the end marker, well within the 200 rows.
		for (n = 0; aimBubble.advanceFree(board) && n < 100; n++)
		{
			aimPoints[n][0] = aimBubble.x / 1000;
			aimPoints[n][1] = aimBubble.y / 1000;
		}
		++n;
		aimPoints[n][0] = -1;
	}

	private void drawAimPath(Graphics graphics, GameBoard board)
	{
		int count = 3;
		// Normally only the first 3 dots are shown. Index 100 is forced to -1 so the long path
		// stops there.
		if (finished)
		{
			count = 100;
			aimPoints[count][0] = -1;
		}
		for (int i = 0; i < count && aimPoints[i][0] != -1; i++)
		{
			// Dot frames cycle through source x 0, 4 and 8 of arrowImage.
			GameUtil.drawRegion(graphics, arrowImage, aimPoints[i][0] + 9 - 2, aimPoints[i][1] + 9, 4 * (i % 3), 0, 4, 4);
		}
	}

	private boolean inRect(int x, int y, int left, int top, int width, int height)
	{
		// Edges are excluded because the comparisons are strict.
		return x > left && x < left + width && y > top && y < top + height;
	}

	public void pointerReleased(int x, int y)
	{
		// Releasing a touch on a soft-key area behaves like pressing -6 (left) or -7 (right).
		if (inRect(x, y, leftButtonX, buttonY, buttonWidth, buttonHeight))
		{
			keyPressed(-6);
		} else if (inRect(x, y, rightButtonX, buttonY, buttonWidth, buttonHeight))
		{
			keyPressed(-7);
		}
	}

	private int toGameAction(int key)
	{
		// digit keys, '#' and the soft keys are passed through unchanged
		if (key >= KEY_NUM0 && key <= KEY_NUM9 || key == KEY_POUND)
		{
			return key;
		}
		int gameAction;
		// getGameAction would not map soft keys, so they are kept as raw codes.
		if (key == -6 || key == -7)
		{
			gameAction = key;
		} else
		{
			gameAction = getGameAction(key);
		}
		return gameAction;
	}

	public void onResult(int command, byte code)
	{
		if (command == 1)
		{
			if (code == 3)
			{
				if (state == 0)
				{
					handleMenuAction("主菜单");
				} else
				{
					nextLevel();
				}
				Device.closePopup();
			} else if (code == 2)
			{
				resetLevel();
			} else if (10 == code)
			{
				// The record key joins level and stage, so level 3 stage 2 gives "game32".
				Device.saveRecord("game" + LevelManager.level + "" + LevelManager.stage, "game");
				nextLevel();
			}
		} else if (command == 2 || command == 1001)
		{
			if (code == 3)
			{
				if (state == 0)
				{
					handleMenuAction("退出游戏");
				} else
				{
					handleMenuAction("主菜单");
				}
			} else if (code == 2)
			{
				handleMenuAction("主菜单");
			} else if (code == 10)
			{
				handleMenuAction("主菜单");
			}
		}
	}

	public void drawScene(Graphics graphics)
	{
		if (state == 0)
		{
			menu.drawFadeIn(graphics);
		} else
		{
			drawGame(graphics);
		}
	}

	public void keyPressed(int keyCode)
	{
		int action = toGameAction(keyCode);
		// While a popup is open it takes every key. Soft keys are sent to it as 1000 and 1001, and
		// the game ignores the key.
		if (Device.isPopupShowing())
		{
			if (action == -6)
			{
				Device.sendKey(1000);
			} else if (action == -7)
			{
				Device.sendKey(1001);
			} else
			{
				Device.sendKey(action);
			}
			return;
		}
		switch (state)
		{
		case 0:
			menu.handleKey(action);
			break;
		case 1:
			// 4/LEFT sets steer -1 and 6/RIGHT sets 1 until keyReleased clears it. Fire is
			// accepted only when the bubble is idle and the previous shot has landed.
			if (action != KEY_NUM4 && action != LEFT)
			{
				if (action != KEY_NUM6 && action != RIGHT)
				{
					if ((action == KEY_NUM5 || action == FIRE) && shotReady && currentBubble.state == 0)
					{
						shotReady = false;
						currentBubble.state = 1;
						shotCountdown = shotDelay;
					} else if (action == -6)
					{
						handleMenuAction("游戏菜单");
					}
					break;
				}
				steer = 1;
				break;
			}
			steer = -1;

			break;
		case 2:
			if (action == -6 || action == FIRE)
			{
				nextLevel();
			}
			break;
		case 3:
			if (action == -6 || action == FIRE)
			{
				Device.exit();
			}
			break;
		}
	}

	public void keyReleased(int keyCode)
	{
		int action = toGameAction(keyCode);
		if (state == 1 && (action == KEY_NUM4 || action == LEFT || action == KEY_NUM6 || action == RIGHT))
		{
			steer = 0;
		}
	}

	private void resetLevel()
	{
		shotReady = true;
		steer = 0;
		angle = 0;
		idleTicks = 0;
		finished = false;
		currentBubble = new Bubble(shooterPos[0], shooterPos[1], Math.abs(random.nextInt() % 6) + 1);
		nextColor = Math.abs(random.nextInt() % 6) + 1;
		if (board != null)
		{
			board.newGame();
		}
		shotCountdown = shotDelay;
		state = 4;
	}

	private void nextLevel()
	{
		shotReady = true;
		steer = 0;
		angle = 0;
		idleTicks = 0;
		shotCountdown = shotDelay;
		if (currentBubble != null)
		{
			currentBubble.x = shooterPos[0];
			currentBubble.y = shooterPos[1];
			currentBubble.color = Math.abs(random.nextInt() % 6) + 1;
		}
		nextColor = Math.abs(random.nextInt() % 6) + 1;
		if (board != null)
		{
			board.newGame();
		}
		if (levelManager != null)
		{
			levelManager.prepare();
			levelManager.advance();
		}
		state = 4;
	}

	private void drawGame(Graphics graphics)
	{
		if (state != 0)
		{
			graphics.drawImage(backgroundImage, (240 - backgroundImage.getWidth()) / 2, 0, 0);
			if (currentBubble != null)
			{
				board.drawBottomMarks(graphics);
				currentBubble.drawBoard(graphics, board);
				// While aiming or launching, the bubble is drawn at the shooter, not at its own x
				// and y.
				if (currentBubble.state == 1 || currentBubble.state == 0)
				{
					currentBubble.drawAt(graphics, shooterPos[0], shooterPos[1], currentBubble.color);
				} else
				{
					currentBubble.draw(graphics);
				}
				currentBubble.drawAt(graphics, nextBubblePos[0], nextBubblePos[1], nextColor);
			}
			graphics.drawImage(shooterBase, 58, 244, 0);
			drawAimPath(graphics, board);
			drawCountdown(graphics, shotCountdown, 134, 246);
			levelManager.draw(graphics);
		} else
		{
			menu.draw(graphics);
		}
		switch (state)
		{
		case 0:
			resultImage = null;
			break;
		case 1:
			resultImage = null;
			graphics.setColor(16777215);
			graphics.drawString("菜单", 1, 320 - GameUtil.font.getHeight() - 1, 0);
			break;
		case 2:
			if (resultImage == null)
			{
				resultImage = GameUtil.loadImage("/pass.png");
			}
			graphics.drawImage(resultImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
			if (Device.isPopupShowing())
			{
				return;
			}
			graphics.setColor(16777215);
			graphics.drawString("确定", 1, 320 - GameUtil.font.getHeight() - 1, 0);
			break;
		case 3:
			if (resultImage == null)
			{
				resultImage = GameUtil.loadImage("/fail.png");
			}
			graphics.drawImage(resultImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
			if (Device.isPopupShowing())
			{
				return;
			}
			graphics.setColor(16777215);
			graphics.drawString("继续", 1, 320 - GameUtil.font.getHeight() - 1, 0);
			break;
		case 4:
			final String levelText = "关卡 " + levelManager.getLevelNumber();
			graphics.setFont(Font.getDefaultFont());
			graphics.setColor(16777215);
			graphics.drawString(levelText, (240 - Font.getDefaultFont().stringWidth(levelText)) / 2, 160, 0);
			break;
		}
	}

	public static void drawFlash(Graphics graphics, int x, int y, int frame)
	{
		// flashImage holds three frames side by side, so frame must be 0..2.
		GameUtil.drawRegion(graphics, flashImage, x, y, flashImage.getWidth() / 3 * frame, 0, flashImage.getWidth() / 3, flashImage.getHeight());
	}

	public boolean runLoop()
	{
		running = true;
		while (!quit)
		{
			if (!running)
			{
				continue;
			}
			long startTime = System.currentTimeMillis();
			// While a popup is open the game logic is frozen. The loop only repaints every 100 ms.
			if (Device.isPopupShowing())
			{
				repaint();
				GameUtil.sleep(100L);
				continue;
			}
			switch (state)
			{
			case 1:
				switch (currentBubble.state)
				{
				case 0:
					currentBubble.setVelocity(angle);
					// Fires automatically when the countdown reaches 0.
					if (shotCountdown > 0)
					{
						--shotCountdown;
					} else
					{
						currentBubble.state = 1;
						shotCountdown = shotDelay;
					}
					computeAimPath();
					break;
				case 1:
					currentBubble.setVelocity(angle);
					// If no path can be built, the bubble returns to the shooter and stays in
					// launch state, so it retries on the next frame.
					if (currentBubble.buildPath(board))
					{
						currentBubble.state = 2;
						shotReady = true;
					} else
					{
						currentBubble.x = shooterPos[0];
						currentBubble.y = shooterPos[1];
						computeAimPath();
					}
					break;
				case 2:
					{
						// Two path steps per frame, with a repaint and 20 ms pause between them,
						// set the flight speed.
						boolean moving = currentBubble.stepAlongPath(board);
						if (moving)
						{
							repaint();
							GameUtil.sleep(20L);
							moving = currentBubble.stepAlongPath(board);
						}
						if (moving)
						{
							break;
						}
						currentBubble.x = shooterPos[0];
						currentBubble.y = shooterPos[1];
						currentBubble.state = 3;
					}
					break;
				case 3:
					{
						int scoreBefore = board.score;
						board.popCluster(board.landedRow, board.landedCol, false);
						// A clear counts toward the level only if it gains at least 3 points and
						// the score has risen by more than GameBoard.difficulty since the last
						// counted clear.
						if (board.score - scoreBefore >= 3 && board.score - lastScore > GameBoard.difficulty)
						{
							lastScore = board.score;
							levelManager.recordClear();
							if (levelManager.isComplete())
							{
								state = 2;
								resultImage = null;
							}
						}
						// The next colour is loaded only after the pop, so the preview bubble
						// becomes the shot bubble.
						currentBubble.color = nextColor;
						currentBubble.x = shooterPos[0];
						currentBubble.y = shooterPos[1];
						nextColor = Math.abs(random.nextInt() % 6) + 1;
						currentBubble.state = 0;
					}
					break;
				}
				levelManager.tick();
				updateAngle();
				board.updateTimers();
				updateDropTimer();
				if (board.hasBottomRowBubble())
				{
					resultImage = null;
					state = 3;
				}
				break;
			case 2:
				board.updateTimers();
				break;
			case 3:
				board.advanceRow();
				board.updateTimers();
				break;
			case 4:
				repaint();
				// Blocks the loop for 2 s on the level title, then starts "back" looping.
				GameUtil.sleep(2000L);
				state = 1;
				playSound("back", -1);
				break;
			}
			repaint();
			// keep a frame time of about 80 ms
			long elapsed = System.currentTimeMillis() - startTime;
			// For example, 30 ms of work is followed by a 50 ms sleep. Frames longer than 80 ms
			// are not shortened.
			if (elapsed < 80L)
			{
				GameUtil.sleep(80L - elapsed);
			}
		}
		return quit;
	}

	private void requestExit()
	{
		quit = true;
	}

	public void handleMenuAction(String action)
	{
		if (action.equals("主菜单"))
		{
			state = 0;
			menu.handleMenuAction("主菜单");
		} else if (action.equals("游戏菜单"))
		{
			state = 0;
			menu.handleMenuAction("游戏菜单");
		} else if (action.equals("新游戏"))
		{
			startNewGame();
		} else if (action.equals("继续游戏"))
		{
			// Resumes play without resetting the board.
			state = 1;
			playSound("back", -1);
		} else if (action.equals("退出游戏"))
		{
			requestExit();
		}
	}
}
