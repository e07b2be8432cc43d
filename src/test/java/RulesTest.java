import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

// The rules the jobs rest on: GameBoard, Bubble and LevelManager
public class RulesTest {
    @BeforeClass
    public static void host() {
        // fonts and images come from the host's running MIDlet
        Harness.start();
    }

    /**
     * Each entry is row, column, colour.
     */
    private static GameBoard board(int[][] bubbles) {
        GameBoard board = new GameBoard(null);
        for (int i = 0; i < bubbles.length; i++) {
            board.cells[bubbles[i][0]][bubbles[i][1]][0] = bubbles[i][2];
        }
        return board;
    }

    @Test
    public void popClusterNeedsThreeJoinedAndTheStaggerDecidesWhoTouches() {
        GameBoard two = board(new int[][] { { 0, 0, 1 }, { 0, 1, 1 } });
        two.popCluster(0, 1, false);
        assertEquals(1, two.cells[0][0][0]);
        assertEquals(0, two.score);

        // row 1 sits half a bubble right of row 0 when rowParity is 0, left when it is 1
        int[][] staggered = { { 0, 2, 1 }, { 1, 1, 1 }, { 1, 0, 1 }, { 2, 0, 2 } };
        GameBoard right = board(staggered);
        // Shifted right, (1,1) touches (0,2): three pop and (2,0) falls, 3 + 1 = 4 points.
        right.popCluster(1, 0, false);
        assertEquals(0, right.cells[0][2][0]);
        assertEquals(0, right.cells[2][0][0]);
        assertEquals(4, right.score);
        assertEquals(1, right.fallenCount);

        GameBoard left = board(staggered);
        left.rowParity = 1;
        // Shifted left, (1,1) no longer touches (0,2); two joined stay.
        left.popCluster(1, 0, false);
        assertEquals(1, left.cells[1][0][0]);
        assertEquals(0, left.score);
    }

    @Test
    public void aShotSnapsToTheTopRowOrBesideTheBubbleItHits() {
        Bubble shot = new Bubble(70000, 247000, 2);
        shot.setVelocity((byte) 0);
        // On an empty board the shot snaps into row 0 at column 3.
        assertTrue(shot.buildPath(board(new int[0][])));
        assertEquals(0, shot.targetRow);
        assertEquals(3, shot.targetCol);

        GameBoard column = board(new int[][] { { 0, 3, 1 }, { 1, 3, 1 }, { 2, 3, 1 }, { 3, 3, 1 } });
        shot = new Bubble(70000, 247000, 2);
        shot.setVelocity((byte) 0);
        // Under a column of four the shot takes the empty row 4.
        assertTrue(shot.buildPath(column));
        assertEquals(4, shot.targetRow);
        assertEquals(3, shot.targetCol);
        assertTrue(column.isEmpty(4, 3));
        assertFalse(column.canAttach(5, 3, 4, 3));
    }

    @Test
    public void newRowsShiftDownAndFlipTheStaggerOnlyForAnOddCount() {
        GameBoard board = board(new int[][] { { 0, 3, 5 }, { 8, 0, 4 } });
        // Two new rows keep parity; one more flips it.
        board.insertRows(2);
        assertEquals(5, board.cells[2][3][0]);
        assertEquals(0, board.rowParity);
        // Row 8 lands on 10, not the bottom; one more reaches 11.
        assertFalse(board.hasBottomRowBubble());
        board.insertRows(1);
        assertEquals(5, board.cells[3][3][0]);
        assertEquals(1, board.rowParity);
        assertTrue(board.hasBottomRowBubble());
    }

    @Test
    public void stagesAdvanceIntoLevelsAndTheGoalGrows() {
        LevelManager levels = new LevelManager();
        levels.reset();
        levels.recordClear();
        levels.recordClear();
        assertFalse(levels.isComplete());
        levels.recordClear();
        assertTrue(levels.isComplete());
        // Three stages make a level: after them level 2, stage 1, level number 4.
        for (int i = 0; i < 3; i++) {
            levels.prepare();
            levels.advance();
        }
        assertEquals(2, LevelManager.level);
        assertEquals(1, LevelManager.stage);
        assertEquals(4, levels.getLevelNumber());
        for (int i = 0; i < 3; i++) {
            levels.recordClear();
        }
        // In level 2 three clears no longer complete a stage.
        assertFalse(levels.isComplete());
        levels.reset();
        assertEquals(1, levels.getLevelNumber());
    }
}
