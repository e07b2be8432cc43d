import static org.junit.Assert.*;

import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

// Each job through the running MIDlet, from the main menu behind the paid activation
public class GameplayTest {
    private BubbleGame game;

    @Before
    public void toMainMenu() {
        game = Harness.startToMainMenu();
    }

    @After
    public void endGame() {
        game.handleMenuAction("退出游戏");
        Harness.waitFor(() -> !Harness.midletRunning());
    }

    /**
     * Sends the device key code that maps to a game action, as a phone would.
     */
    private void press(int gameAction) {
        game.keyPressed(game.getKeyCode(gameAction));
    }

    private Object menu() {
        return Harness.get(game, "menu");
    }

    private int selection() {
        return (Integer) Harness.get(menu(), "selection");
    }

    private GameBoard board() {
        return (GameBoard) Harness.get(game, "board");
    }

    private Bubble bubble() {
        return (Bubble) Harness.get(game, "currentBubble");
    }

    private byte angle() {
        return (Byte) Harness.get(game, "angle");
    }

    /**
     * Left soft on New game; state 4 is the level banner, which gives way to play, state 1.
     */
    private void play() {
        game.keyPressed(-6);
        assertEquals(4, game.state);
        Harness.waitFor(() -> game.state == 1);
    }

    /**
     * The board is 13 rows by 7 columns; slot 0 of a cell holds its colour, 0 meaning empty.
     */
    private void clearBoard() {
        for (int r = 0; r < 13; r++) {
            for (int c = 0; c < 7; c++) {
                board().cells[r][c][0] = 0;
            }
        }
    }

    private int count() {
        int n = 0;
        for (int r = 0; r < 13; r++) {
            for (int c = 0; c < 7; c++) {
                n += board().cells[r][c][0] != 0 ? 1 : 0;
            }
        }
        return n;
    }

    private int[] pixels(Image image) {
        int[] rgb = new int[240 * 320];
        image.getRGB(rgb, 0, 240, 0, 0, 240, 320);
        return rgb;
    }

    // three of colour 1 in the top right corner and one of colour 2 hanging from them;
    // the game's landing step then takes the shot as landed at row 0, column 6
    private void landBesideTwo() {
        Harness.waitFor(() -> bubble().state == 0);
        // A high countdown keeps the clock from firing a shot while the board is rebuilt.
        Harness.set(game, "shotCountdown", (byte) 99);
        clearBoard();
        GameBoard board = board();
        board.cells[0][0][0] = 3;
        board.cells[0][4][0] = 1;
        board.cells[0][5][0] = 1;
        board.cells[0][6][0] = 1;
        board.cells[1][5][0] = 2;
        board.landedRow = 0;
        board.landedCol = 6;
        bubble().state = 3;
        Harness.waitFor(() -> bubble().state == 0 || game.state == 2);
    }

    @Test
    public void mainMenuMovesWithWrapAndPicksEachItem() {
        // Up from the first of four items wraps to 3; two downs then wrap through 0 to 1.
        press(Canvas.UP);
        assertEquals(3, selection());
        press(Canvas.DOWN);
        press(Canvas.DOWN);
        assertEquals(1, selection());
        game.keyPressed(-6);
        assertEquals(4, Harness.menuState(game));
        assertSame(Harness.get(menu(), "helpLines"), Harness.get(Harness.get(menu(), "infoPanel"), "items"));
        game.keyPressed(-7);
        press(Canvas.DOWN);
        press(Canvas.FIRE);
        assertSame(Harness.get(menu(), "aboutLines"), Harness.get(Harness.get(menu(), "infoPanel"), "items"));
        game.keyPressed(-7);
        assertEquals(2, Harness.menuState(game));
        // Down to item 3, whose pick closes the MIDlet.
        press(Canvas.DOWN);
        game.keyPressed(-6);
        Harness.waitFor(() -> !Harness.midletRunning());
    }

    @Test
    public void helpScrollsToItsLastPageAndGoesBackWhereItCameFrom() {
        Object panel = Harness.get(menu(), "infoPanel");
        press(Canvas.DOWN);
        game.keyPressed(-6);
        // Thirty presses outrun the help text; top stops where the last page fills the panel.
        for (int i = 0; i < 30; i++) {
            press(Canvas.DOWN);
        }
        int last = ((String[]) Harness.get(panel, "items")).length - (Integer) Harness.get(panel, "visibleLines");
        assertTrue(last > 0);
        assertEquals(last, Harness.get(panel, "top"));
        press(Canvas.UP);
        assertEquals(last - 1, Harness.get(panel, "top"));
        game.keyPressed(-7);
        assertEquals(2, Harness.menuState(game));

        press(Canvas.UP);
        play();
        game.keyPressed(-6);
        press(Canvas.DOWN);
        game.keyPressed(-6);
        assertEquals(4, Harness.menuState(game));
        // Help opened from the in-game menu returns to it, state 5, not the main menu.
        game.keyPressed(-7);
        assertEquals(5, Harness.menuState(game));

        // only a leading T or t marks a centred title; other lines keep all their text, left-aligned
        String[] lines = { "first line", "a Tip" };
        Image shown = Image.createImage(240, 320);
        Image plain = Image.createImage(240, 320);
        Graphics g = plain.getGraphics();
        shown.getGraphics().fillRect(0, 0, 240, 320);
        g.fillRect(0, 0, 240, 320);
        TextMenu text = new TextMenu();
        text.setItems(lines);
        text.draw(shown.getGraphics());
        g.setColor(16777215);
        // Every line starts at the x that centres the widest one: widest 100 gives x = 70.
        int x = (240 - Math.max(g.getFont().stringWidth(lines[0]), g.getFont().stringWidth(lines[1]))) / 2;
        g.drawString(lines[0], x, 10, 0);
        // Each next line sits the GameUtil font height plus 4 lower.
        g.drawString(lines[1], x, 10 + GameUtil.font.getHeight() + 4, 0);
        assertArrayEquals(pixels(plain), pixels(shown));
    }

    @Test
    public void newGameStartsAtLevelOneWithItsBannerThenPlays() {
        game.keyPressed(-6);
        assertEquals(4, game.state);
        assertEquals(0, board().score);
        assertEquals(1, LevelManager.level);
        assertEquals(1, ((LevelManager) Harness.get(game, "levelManager")).getLevelNumber());
        Harness.waitFor(() -> game.state == 1);
        assertTrue(count() > 0);
    }

    @Test
    public void steeringWrapsTheAngleAndFireOrTheClockShoots() {
        play();
        // Holding 6 turns the aim to 17, past which it wraps to -17.
        game.keyPressed(54);
        Harness.waitFor(() -> angle() == 17);
        Harness.waitFor(() -> angle() == -17);
        game.keyReleased(54);
        // Holding 4 turns back; after release the angle must hold still.
        game.keyPressed(52);
        Harness.waitFor(() -> angle() < -5 && angle() > -17);
        game.keyReleased(52);
        GameUtil.sleep(100);
        byte held = angle();
        GameUtil.sleep(300);
        assertEquals(held, angle());
        int[][] dots = (int[][]) Harness.get(game, "aimPoints");
        assertTrue(dots[0][0] < 70);

        clearBoard();
        // 5 fires; on an empty board the shot lands alone.
        game.keyPressed(53);
        assertNotEquals(0, bubble().state);
        Harness.waitFor(() -> bubble().state == 0 && count() == 1);

        // A countdown of 2 fires the next shot without a key.
        Harness.set(game, "shotCountdown", (byte) 2);
        Harness.waitFor(() -> count() == 2);
    }

    @Test
    public void shotsLandInAFreeCellWithTheirColourAlsoAfterABounce() {
        play();
        byte[] angles = { 0, 17 };
        for (int i = 0; i < angles.length; i++) {
            Harness.waitFor(() -> bubble().state == 0);
            clearBoard();
            // Straight up and at the limit 17, which must bounce off a wall.
            Harness.set(game, "angle", angles[i]);
            GameUtil.sleep(200);
            int colour = bubble().color;
            game.keyPressed(53);
            Harness.waitFor(() -> count() == 1);
            GameBoard board = board();
            assertEquals(colour, board.cells[board.landedRow][board.landedCol][0]);
            assertEquals(0, board.landedRow);
        }
        // Path points end at x -1; the last angle's path must reach x 126 and come back.
        int[][] path = (int[][]) Harness.get(bubble(), "path");
        int widest = 0;
        int end = 0;
        for (int i = 0; path[i][0] != -1; i++) {
            widest = Math.max(widest, path[i][0]);
            end = path[i][0];
        }
        assertTrue(widest >= 126);
        assertTrue(end < widest);
    }

    @Test
    public void threeOfAColourPopAndWhatHangsFromThemFalls() {
        play();
        int before = board().score;
        landBesideTwo();
        GameBoard board = board();
        // Four points: three popped plus the colour 2 that hung from them.
        assertEquals(before + 4, board.score);
        assertEquals(0, board.cells[0][6][0]);
        assertEquals(0, board.cells[0][4][0]);
        assertEquals(0, board.cells[1][5][0]);
        // Colour 3 touches nothing popped, so it stays.
        assertEquals(3, board.cells[0][0][0]);
        assertEquals(1, board.fallenCount);

        // the pop and fall sprites sit on their cells' rows (16 apart) and stagger
        GameBoard drawn = new GameBoard(null);
        drawn.rowParity = 1;
        drawn.popping = true;
        drawn.poppedCount = 1;
        drawn.poppedCells[0] = new int[] { 5, 2, 1 };
        drawn.falling = true;
        drawn.fallTimer = 1;
        drawn.fallenCount = 1;
        drawn.fallenCells[0] = new int[] { 9, 2, 1, 0 };
        Image image = Image.createImage(240, 320);
        bubble().drawBoard(image.getGraphics(), drawn);
        int[] rgb = pixels(image);
        assertNotEquals(16777215, rgb[106 * 240 + 42] & 16777215);
        assertNotEquals(16777215, rgb[183 * 240 + 50] & 16777215);
    }

    @Test
    public void theIdleDelayPushesARowInAtTheTop() {
        play();
        Harness.waitFor(() -> bubble().state == 0);
        clearBoard();
        board().cells[0][3][0] = 5;
        byte parity = board().rowParity;
        // Past the idle delay a new row comes in, pushing row 0 to row 1 and flipping the stagger.
        Harness.set(game, "idleTicks", 601);
        Harness.waitFor(() -> board().cells[1][3][0] == 5);
        assertNotEquals(parity, board().rowParity);
        for (int c = 0; c < 7; c++) {
            assertTrue(board().cells[0][c][0] > 0);
        }
    }

    @Test
    public void enoughClearsPassTheStageAndConfirmStartsTheNext() {
        play();
        // Each landing counts one clear; three pass stage 1.
        for (int i = 0; i < 3; i++) {
            landBesideTwo();
        }
        assertEquals(2, game.state);
        game.keyPressed(-6);
        assertEquals(4, game.state);
        assertEquals(2, LevelManager.stage);
        assertEquals(2, ((LevelManager) Harness.get(game, "levelManager")).getLevelNumber());
        Harness.waitFor(() -> game.state == 1);
    }

    @Test
    public void aBubbleInRowElevenLosesAndContinueEndsTheMIDlet() {
        play();
        board().cells[0][1][0] = 4;
        // A bubble in row 11 loses; cells then turn -1, row 11 before row 0.
        board().cells[11][2][0] = 4;
        Harness.waitFor(() -> game.state == 3);
        Harness.waitFor(() -> board().cells[11][2][0] == -1);
        Harness.waitFor(() -> board().cells[0][1][0] == -1);
        game.keyPressed(-6);
        Harness.waitFor(() -> !Harness.midletRunning());
        assertEquals(Boolean.TRUE, Harness.get(game, "quit"));
    }

    @Test
    public void inGameMenuResumesGoesToTheMainMenuOrExits() {
        play();
        game.keyPressed(-6);
        assertEquals(0, game.state);
        assertEquals(5, Harness.menuState(game));
        game.keyPressed(-6);
        assertEquals(1, game.state);
        game.keyPressed(-6);
        // Two downs reach the item that returns to the main menu.
        press(Canvas.DOWN);
        press(Canvas.DOWN);
        game.keyPressed(-6);
        assertEquals(2, Harness.menuState(game));
        play();
        game.keyPressed(-6);
        press(Canvas.UP);
        game.keyPressed(-6);
        Harness.waitFor(() -> !Harness.midletRunning());
    }

    @Test
    public void tappingTheLeftSoftKeyAreaOpensTheMenu() {
        play();
        game.pointerReleased(2, 318);
        assertEquals(0, game.state);
        assertEquals(5, Harness.menuState(game));
    }

    @Test
    public void soundGoesToTheHostAsMidiOnlyWhenOn() {
        // Sound is off after startToMainMenu, so moving the menu makes no player.
        press(Canvas.DOWN);
        GameUtil.sleep(200);
        assertNull(Harness.get(game, "sound"));
        List players = (List) Harness.getStatic(MIDletBridge.class, "players");
        int before = players.size();
        // With sound on, a move hands the emulator a MIDI player.
        game.soundOn = true;
        press(Canvas.DOWN);
        assertNotNull(Harness.get(game, "sound"));
        Harness.waitFor(() -> players.size() > before);
        assertEquals("audio/midi", ((javax.microedition.media.Player) players.get(before)).getContentType());
    }
}
