/*
 * Simulates and draws one shot bubble on an offset grid of 7 columns, and also draws the whole
 * board's bubbles, pop explosions and falling pieces. Positions are kept in thousandths of a
 * pixel. setVelocity fixes dx and dy from an angle index. buildPath then repeatedly calls
 * advanceFree, which calls isWayAheadClear, and records one point per three steps until something
 * blocks the shot. findSnapCell picks the landing cell, which buildPath appends before a {-1,-1}
 * terminator. Each frame stepAlongPath moves x and y to the next stored point and, at the
 * terminator, writes the bubble's color into board.cells.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Bubble {
    // sin/cos lookup (x1000) for angle steps 0..17
    public static final int[] dxTable = { 0, 70, 139, 208, 276, 342, 407, 469,
            530, 588, 643, 695, 743, 788, 829, 866, 899, 927 };
    public static final int[] dyTable = { 1000, 998, 990, 978, 961, 940, 914,
            883, 848, 809, 766, 719, 669, 616, 559, 500, 438, 375 };

    /**
     * x and y are in thousandths of a pixel; dx and dy are added to them once per simulation step.
     */
    public int x;
    public int y;
    public int dx;
    public int dy;
    public int color;
    public byte launchAngle;
    public byte state; // 0 aiming, 1 shot asked, 2 flying, 3 landed

    /**
     * Sprite sheets shared by every Bubble; loadImages fills each one only while it is still null,
     * so a failed load is tried again by the next constructor.
     */
    private static Image ballImage;
    private static Image explodeImage;
    private static Image explode1Image;
    private static Image explode2Image;

    // Flight path: up to 100 points, each {px, py} in pixels (x1000 internally)
    private int[][] path = new int[100][2];
    /**
     * Index of the next point stepAlongPath moves to; buildPath resets it to 0.
     */
    private int pathIndex = 0;

    /**
     * Cell reported by the last isWayAheadClear that found the way blocked; snapped says the ball
     * lands in that cell directly instead of next to it.
     */
    private int cellRow;
    private int cellCol;
    private boolean snapped = false;
    /**
     * Absolute launch angle index set by setVelocity; values below 12 let isWayAheadClear slide
     * the ball into an adjacent empty cell.
     */
    private int angleLevel = 0;

    /**
     * Landing cell chosen by findSnapCell and written into the board by stepAlongPath.
     */
    public int targetRow;
    public int targetCol;

    public Bubble(int ballX, int ballY, int ballColor) {
        x = ballX;
        y = ballY;
        color = ballColor;
        launchAngle = 0;
        loadImages();
    }

    private void loadImages() {
        if (ballImage == null)
            ballImage = GameUtil.loadImage("/ball.png");
        if (explode1Image == null)
            explode1Image = GameUtil.loadImage("/explode1.png");
        if (explode2Image == null)
            explode2Image = GameUtil.loadImage("/explode2.png");
        if (explodeImage == null)
            explodeImage = GameUtil.loadImage("/explode.png");
    }

    // Advance up to three steps while the way ahead is clear;
    // returns true if all three steps were taken
    public boolean advanceFree(GameBoard board) {
        // isWayAheadClear is evaluated before the step count, so after the third step it still
        // runs once more, which can flip dx at a wall and update cellRow, cellCol and snapped.
        int steps = 0;
        while (isWayAheadClear(board) && steps < 3) {
            steps++;
            x += dx;
            y += dy;
        }
        // Fewer than three steps means the ball was blocked, which ends the tracing loop in
        // buildPath.
        if (steps < 3)
            return false;
        return true;
    }

    // Pre-calculate the entire flight path; returns true if a snap cell was found
    // Stores each step as {px, py} pairs; terminates with {-1,-1}
    public boolean buildPath(GameBoard board) {
        // With speed 4 from setVelocity, a straight-up shot has dy = -4000, so each recorded point
        // lies 12 pixels above the previous one.
        int step = 0;
        while (advanceFree(board)) {
            path[step][0] = x / 1000;
            path[step][1] = y / 1000;
            step++;
        }
        // x and y are still at the last simulated position here, and findSnapCell uses them when
        // no direct snap was recorded.
        if (!findSnapCell(board))
            return false;
        // Top-left pixel of the landing cell: targetRow 2 and targetCol 3 with an even (row +
        // rowParity) give (66, 64); an odd sum adds 9, giving (75, 64).
        int snapPy = targetRow * 16 + 32;
        int snapPx;
        if ((targetRow + board.rowParity) % 2 == 0)
            snapPx = targetCol * 18 + 12;
        else
            snapPx = targetCol * 18 + 12 + 9;
        path[step][0] = snapPx;
        path[step][1] = snapPy;
        path[step + 1][0] = -1;
        path[step + 1][1] = -1;
        // Playback starts again from the first recorded point.
        pathIndex = 0;
        return true;
    }

    // Bounces off the side walls, then looks at the cell ahead.
    // Returns true while the way ahead is clear; otherwise records the hit
    // cell in cellRow/cellCol (snapped when the ball lands there directly)
    public boolean isWayAheadClear(GameBoard board) {
        // Moving right, the step is reversed when it would pass pixel 129; moving left, when it
        // would reach pixel 12 or less. Only dx is flipped, and the new dx is used for the cell
        // lookup below.
        if (dx > 0) {
            if ((x + dx) / 1000 > 129)
                dx = -dx;
        } else if ((x + dx) / 1000 <= 12) {
            dx = -dx;
        }
        // Cell of the next position, measured from the grid origin (12, 32): rows are 16 pixels
        // tall, columns 18 wide, and odd rows start 9 pixels further right. xBeyond is the offset
        // inside the column, so x + dx = 70000 on an even row gives ballCol 3 and xBeyond 4.
        int ballRow = ((y + dy) / 1000 - 32) / 16;
        int ballCol;
        int xBeyond;
        if ((board.rowParity + ballRow) % 2 == 0) {
            ballCol = ((x + dx) / 1000 - 12) / 18;
            xBeyond = ((x + dx) / 1000 - 12) % 18;
        } else {
            ballCol = ((x + dx) / 1000 - 12 - 9) / 18;
            xBeyond = ((x + dx) / 1000 - 12 - 9) % 18;
        }
        // snapped is cleared on every call, so only the call that reports a blocked way decides
        // it.
        snapped = false;
        try {
            // In the top row the ball always stops: it either snaps into an empty cell or records
            // a full one for findSnapCell.
            if (ballRow == 0) {
                // Near top boundary
                if (ballCol >= 6 && board.isEmpty(ballRow, 6)) {
                    cellRow = ballRow;
                    cellCol = 6;
                    snapped = true;
                    return false;
                }
                // Both candidate cells are free: the ball lands in the half it is in, with xBeyond
                // up to 9 choosing ballCol.
                if (board.isEmpty(ballRow, ballCol) && board.isEmpty(ballRow, ballCol + 1)) {
                    if (xBeyond <= 9) {
                        cellRow = ballRow;
                        cellCol = ballCol;
                    } else {
                        cellRow = ballRow;
                        cellCol = ballCol + 1;
                    }
                    snapped = true;
                    return false;
                }
                if (board.isEmpty(ballRow, ballCol)) {
                    // Right neighbour full: a ball within 3 pixels of the column's left edge, on a
                    // shot with angleLevel below 12, stays in ballCol; otherwise the full
                    // neighbour is recorded without snapping.
                    if (xBeyond < 3 && angleLevel < 12 && !board.isEmpty(ballRow, ballCol + 1)) {
                        snapped = true;
                        cellRow = ballRow;
                        cellCol = ballCol;
                        return false;
                    }
                    cellRow = ballRow;
                    cellCol = ballCol + 1;
                    return false;
                }
                if (board.isEmpty(ballRow, ballCol + 1)) {
                    // Left cell full: a ball near the right edge (xBeyond over 15), on a shot with
                    // angleLevel below 12, takes ballCol + 1; otherwise the full ballCol is
                    // recorded.
                    if (xBeyond > 15 && angleLevel < 12 && !board.isEmpty(ballRow, ballCol)) {
                        cellRow = ballRow;
                        cellCol = ballCol + 1;
                        snapped = true;
                        return false;
                    }
                    cellRow = ballRow;
                    cellCol = ballCol;
                    return false;
                }
                // Both cells full: ballCol is recorded without snapping.
                cellRow = ballRow;
                cellCol = ballCol;
                return false;
            }

            // Mid-grid
            if (board.cells[ballRow][ballCol][0] != 0) {
                if (ballCol + 1 < 7 && board.cells[ballRow][ballCol + 1][0] == 0
                        && xBeyond > 14 && angleLevel < 12) {
                    cellRow = ballRow;
                    cellCol = ballCol + 1;
                    snapped = true;
                    return false;
                }
                cellRow = ballRow;
                cellCol = ballCol;
                return false;
            }

            // The way is clear when the cell ahead is empty and its right neighbour is either
            // empty or past column 6.
            if (ballCol + 1 >= 7 || board.cells[ballRow][ballCol + 1][0] == 0)
                return true;

            // Right neighbour full: with xBeyond of 4 or more, or angleLevel of 12 or more, that
            // neighbour is the hit; otherwise the ball snaps into the empty ballCol.
            if (board.cells[ballRow][ballCol][0] != 0 || xBeyond >= 4 || angleLevel >= 12) {
                cellRow = ballRow;
                cellCol = ballCol + 1;
                return false;
            }
            cellRow = ballRow;
            cellCol = ballCol;
            snapped = true;
            return false;
        } catch (Exception e) {
            // Any exception while reading the board, for instance from a row or column outside the
            // cells arrays, counts as a clear way, so the ball keeps moving.
            return true;
        }
    }

    // Check the cells around the ball's current position to find the best landing spot
    // Returns true if found; sets targetRow/targetCol
    public boolean findSnapCell(GameBoard board) {
        // A direct snap found by isWayAheadClear is used unchanged.
        if (snapped) {
            targetRow = cellRow;
            targetCol = cellCol;
            return true;
        }

        // Candidate cells are stored as row, column pairs; nc is the index of the last filled
        // slot, and -1 while none is stored.
        int[] neighbors = new int[50];
        int nc = -1;
        // Cell under the ball's current position, computed as in isWayAheadClear but without
        // adding dx and dy.
        int sr = (y / 1000 - 32) / 16;
        int sc;
        if ((board.rowParity + sr) % 2 == 0) {
            sc = (x / 1000 - 12) / 18;
        } else {
            sc = (x / 1000 - 12 - 9) / 18;
        }

        // The candidates are the current cell, the three cells below it, and its left and right
        // neighbours; each is kept only if board.canAttach accepts it against the recorded hit
        // cell.
        if (board.canAttach(sr, sc, cellRow, cellCol)) {
            neighbors[++nc] = sr; neighbors[++nc] = sc;
        }
        if (board.canAttach(sr + 1, sc - 1, cellRow, cellCol)) {
            neighbors[++nc] = sr + 1; neighbors[++nc] = sc - 1;
        }
        if (board.canAttach(sr + 1, sc, cellRow, cellCol)) {
            neighbors[++nc] = sr + 1; neighbors[++nc] = sc;
        }
        if (board.canAttach(sr + 1, sc + 1, cellRow, cellCol)) {
            neighbors[++nc] = sr + 1; neighbors[++nc] = sc + 1;
        }
        if (board.canAttach(sr, sc - 1, cellRow, cellCol)) {
            neighbors[++nc] = sr; neighbors[++nc] = sc - 1;
        }
        if (board.canAttach(sr, sc + 1, cellRow, cellCol)) {
            neighbors[++nc] = sr; neighbors[++nc] = sc + 1;
        }

        // Pick closest neighbor by distance
        int bestR = -1;
        int bestC = -1;
        int bestDist = 1000;
        // No candidate means no landing cell.
        if (nc < 0)
            return false;

        // Pairs are popped from the end, column first. bestR == -1 forces the first pair to be
        // taken, and the strict < keeps the earlier popped cell on a tie.
        while (nc > 0) {
            int col = neighbors[nc--];
            int row = neighbors[nc--];
            int nx = col * 18;
            int ny = row * 16;
            if ((row + board.rowParity) % 2 != 0)
                nx += 9;
            // Squared distance between the ball's pixel and the cell's top-left pixel, both
            // relative to the grid origin. A ball at (70, 64) and cell row 2, col 3 on an even
            // row, at (54, 32), give dx2 4, dy2 0 and dist 16.
            int dy2 = y / 1000 - 32 - ny;
            int dx2 = x / 1000 - 12 - nx;
            int dist = dx2 * dx2 + dy2 * dy2;
            if (dist < bestDist || bestR == -1) {
                bestR = row;
                bestC = col;
                bestDist = dist;
            }
        }

        if (bestR == -1 || bestC == -1)
            return false;

        targetRow = bestR;
        targetCol = bestC;
        return true;
    }

    // Jump to next pre-calculated path point.
    // Returns false when path is exhausted (bubble locked on grid).
    public boolean stepAlongPath(GameBoard board) {
        // A stored point: the ball moves there in thousandths of a pixel, one point per call.
        if (path[pathIndex][0] != -1) {
            x = path[pathIndex][0] * 1000;
            y = path[pathIndex][1] * 1000;
            pathIndex++;
            return true;
        }
        // Bubble has landed — set grid cell and trigger landing effect
        board.cells[targetRow][targetCol][0] = color;
        board.cells[targetRow][targetCol][1] = 0;
        board.landedRow = targetRow;
        board.landedCol = targetCol;
        board.flashFrames = 2;
        return false;
    }

    // Draw bubble at current flight position
    public void draw(Graphics g) {
        // Nothing is drawn once pathIndex reaches the terminator. The sprite sheet holds one 18x18
        // frame per color, at x = color * 18.
        if (path[pathIndex][0] != -1) {
            drawRegion(g, ballImage, path[pathIndex][0], path[pathIndex][1],
                    color * 18, 0, 18, 18, 0);
        }
    }

    // Draw bubble at given pixel position with given color index
    public void drawAt(Graphics g, int px, int py, int c) {
        // px and py are in thousandths of a pixel, like x and y.
        drawRegion(g, ballImage, px / 1000, py / 1000, c * 18, 0, 18, 18, 0);
    }

    // Render the entire board: bubbles, flash effects, explosions, falling pieces
    public void drawBoard(Graphics g, GameBoard board) {
        // 13 rows of 7 cells; each row's first cell starts at x 12, or at x 21 when (r +
        // rowParity) is odd.
        for (int r = 0; r < 13; r++) {
            int py = r * 16 + 32;
            int px;
            if ((r + board.rowParity) % 2 == 0)
                px = 12;
            else
                px = 21;

            for (int c = 0; c < 7; c++) {
                int cellX = px + c * 18;
                if (board.cells[r][c][0] > 0) {
                    // Has a bubble
                    drawRegion(g, ballImage, cellX, py, board.cells[r][c][0] * 18, 0, 18, 18, 0);
                    // Landing flash effect
                    if (r == board.landedRow && c == board.landedCol && board.flashFrames > 0) {
                        // flashFrames is counted down inside drawing, so the flash lasts for as
                        // many board draws as the value it was set to.
                        BubbleGame.drawFlash(g, cellX + 9, py + 8, board.flashFrames);
                        board.flashFrames--;
                    }
                } else if (board.cells[r][c][0] == -1) {
                    // Cell marked -1 is drawn with the first sprite
                    drawRegion(g, ballImage, cellX, py, 0, 0, 18, 18, 0);
                }
            }
        }

        // Draw explosion particles for popped cells
        if (board.popping) {
            // Each popped cell gets a 30x30 frame chosen by popTimer, placed 8 pixels up and left
            // of the cell's corner.
            for (int i = 0; i < board.poppedCount; i++) {
                int expY = board.poppedCells[i][0] * 16 + 32;
                int expX;
                if ((board.poppedCells[i][0] + board.rowParity) % 2 == 0)
                    expX = board.poppedCells[i][1] * 18 + 12;
                else
                    expX = board.poppedCells[i][1] * 18 + 12 + 9;
                // Randomly pick explosion style
                int style = GameUtil.randomInt(0, 2);
                Image expImg;
                if (style == 0)
                    expImg = explodeImage;
                else if (style == 1)
                    expImg = explode1Image;
                else
                    expImg = explode2Image;
                drawRegion(g, expImg, expX - 8, expY - 8,
                        board.popTimer * 30, 0, 30, 30, 0);
            }
        }

        // Draw falling bubbles
        if (board.falling) {
            // fallenCells rows hold row, column, color and a sideways factor at index 3. fallTimer
            // 1, 2 and 3 draw them 5, 15 and 30 pixels lower, shifted by 4, 6 and 8 times that
            // factor; any other timer value draws nothing.
            for (int i = 0; i < board.fallenCount; i++) {
                int fallY = board.fallenCells[i][0] * 16 + 32;
                int fallX;
                if ((board.fallenCells[i][0] + board.rowParity) % 2 == 0)
                    fallX = board.fallenCells[i][1] * 18 + 12;
                else
                    fallX = board.fallenCells[i][1] * 18 + 12 + 9;
                switch (board.fallTimer) {
                    case 1:
                        drawRegion(g, ballImage,
                                fallX + board.fallenCells[i][3] * 4, fallY + 5,
                                board.fallenCells[i][2] * 18, 0, 18, 18, 0);
                        break;
                    case 2:
                        drawRegion(g, ballImage,
                                fallX + board.fallenCells[i][3] * 6, fallY + 15,
                                board.fallenCells[i][2] * 18, 0, 18, 18, 0);
                        break;
                    case 3:
                        drawRegion(g, ballImage,
                                fallX + board.fallenCells[i][3] * 8, fallY + 30,
                                board.fallenCells[i][2] * 18, 0, 18, 18, 0);
                        break;
                }
            }
        }
    }

    // Set trajectory based on launch angle (negative = left, positive = right)
    public void setVelocity(byte angle) {
        // For angle -3: dx = -208 * 4 = -832 and dy = -978 * 4 = -3912, about 0.8 pixel left and
        // 3.9 pixels up per step. dy is always negative, so shots go upward, and the angle's
        // magnitude must index one of the 18 table entries.
        int speed = 4;
        if (angle >= 0) {
            dy = -dyTable[angle] * speed;
            dx = dxTable[angle] * speed;
        }
        else {
            dy = -dyTable[-angle] * speed;
            dx = -dxTable[-angle] * speed;
        }
        angleLevel = (angle >= 0) ? angle : -angle;
    }

    // Convenience wrapper for drawing subimages
    public void drawRegion(Graphics g, Image img, int x, int y,
            int srcX, int srcY, int w, int h, int anchor) {
        // Clips to the destination rectangle and shifts the whole image so the source corner
        // (srcX, srcY) lands at (x, y); the clip is then reset to a fixed 240x320 screen.
        g.setClip(x, y, w, h);
        g.drawImage(img, x - srcX, y - srcY, anchor);
        g.setClip(0, 0, 240, 320);
    }
}
