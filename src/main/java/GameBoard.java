/*
 * Keeps the bubble field as a grid of 13 rows by 7 columns, where alternate rows are shifted
 * sideways, and applies the game rules to it. The constructor or newGame fills the top rows from a
 * seed of color codes. canAttach decides where a shot bubble may land. popCluster then removes a
 * same-color group of three or more, and dropFloating removes every bubble no longer linked to row
 * 0. Both record what they remove in poppedCells and fallenCells, and the popping and falling
 * flags drive the effects, with their timers advanced by updateTimers. rowParity is shared by
 * every neighbor test and is flipped by insertRows when an odd number of rows is pushed in;
 * hasBottomRowBubble must run before advanceRow, because it sets the row that advanceRow starts
 * marking from.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public class GameBoard {
    //编队左右偏移标记
    public byte rowParity = 0;

    public int score = 0;
    public static int difficulty = 3;
    private int lastScoreMark = 0; //最近一次标记炸弹时的分数
    private Random random = new Random();

    //各气泡的状态 [行(0--12)][列(0--6)][0泡泡状态(0为空,1-6为颜色编号之一),1炸弹时限]
    public int[][][] cells = new int[13][7][2];
    public int[][] poppedCells = new int[50][3]; //每击中一次所消除的泡泡的位置和类型:[序号][0行,1列,2泡泡状态(1-6为颜色编号之一)]
    public int poppedCount = 0;
    public int[][] fallenCells = new int[50][4]; //每击中一次掉落的泡泡的位置和类型:[序号][0行,1列,2泡泡状态(1-6为颜色编号之一),3随机方向值]
    public int fallenCount = 0;

    public boolean popping = false; //泡泡消失状态标记
    public boolean falling = false; //泡泡掉落状态标记
    public int popTimer = 0; //泡泡消失效果计时器
    public int fallTimer = 0; //泡泡掉落效果计时器

    public int landedCol;
    public int landedRow;
    public int flashFrames;

    private boolean[][] visited = new boolean[13][7]; //popCluster()与dropFloating()使用的标记数组
    private int descentRow = 0; //下降到失败时需要处理的行

    /**
     * A null seed leaves every cell at 0, the array default, so the field starts empty.
     */
    public GameBoard(byte[] seeds) {
        if (seeds != null) {
            loadGrid(seeds);
        }
    }

    public void newGame() {
        int baseRows;
        // The number of starting rows comes from GameUtil.randomInt with bounds chosen by level:
        // (2,4) at level 1, (2,5) at level 2 and (3,5) beyond.
        if (LevelManager.level == 1) {
            baseRows = GameUtil.randomInt(2, 4);
        } else if (LevelManager.level == 2) {
            baseRows = GameUtil.randomInt(2, 5);
        } else {
            baseRows = GameUtil.randomInt(3, 5);
        }
        //生成并设置开始阶段的泡泡编队
        loadGrid(this.createRows(baseRows));
        flashFrames = 0;
        popTimer = 0;
        fallTimer = 0;
        popping = false;
        falling = false;
    }

    public void drawBottomMarks(Graphics g) {
        int x;
        int y = 208;
        // Draws single white pixels every 3 px along y=208, from x=15 up to x=141, the last x for
        // which x+3 is below 147.
        for (x = 15; (x + 3) < 147; x += 3) {
            g.setColor(16777215);
            g.drawLine(x, y, x, y);
        }
    }

    //loadGrid方法：载入关卡并根据种子编队生成泡泡
    private void loadGrid(byte[] levelSeed) {
        int i = 0;
        int j = 0;
        int k = 0;
        int p = 0;
        //清空场上泡泡
        while (i < 13) {
            p = 0;
            while (p < 7) {
                cells[i][p][0] = 0;
                cells[i][p][1] = 0;
                p++;
            }
            i++;
        }
        if (levelSeed != null) {
            // Only whole 7-byte rows are used: a 20-byte seed gives 2 rows and its last 6 bytes
            // are ignored. Cells skipped when randomInt returns 0 stay empty because the grid was
            // cleared above.
            j = levelSeed.length / 7;
            for (k = 0; k < j; k++) {
                for (i = 0; i < 7; i++) {
                    //随机跳过部分位置
                    if (0 == GameUtil.randomInt(0, 3)) {
                        continue;
                    }
                    this.cells[k][i][0] = levelSeed[(k * 7) + i];
                    cells[k][i][1] = 0;
                }
            }
        }
    }

    //updateTimers方法：泡泡消除及掉落效果控制
    public void updateTimers() {
        // popping stays true for five calls, as popTimer goes 1, 2, 3, 4 and the fifth call resets
        // it. falling stays true for four calls, as fallTimer goes 1, 2, 3 and the fourth call
        // resets it.
        if (popping) {
            if (popTimer <= 3) {
                popTimer++;
            } else {
                popTimer = 0;
                popping = false;
            }
        }
        if (falling) {
            if (fallTimer <= 2) {
                fallTimer++;
            } else {
                fallTimer = 0;
                falling = false;
            }
        }

    }

    //areAdjacent方法：判断(x,y)与(sx,sy)是否相邻
    private boolean areAdjacent(int y, int x, int sy, int sx) {
        if (true == isOutOfBounds(y, x)) {
            return false;
        }
        if (true == isOutOfBounds(sy, sx)) {
            return false;
        }
        // The same-row branch also accepts x == sx, so a cell counts as adjacent to itself.
        if (y == sy) {
            //在编队同一行的左右相邻
            if ((x == sx + 1) || (x == sx - 1) || (x == sx)) {
                return true;
            } else {
                return false;
            }
        } else if ((y == sy + 1) || (y == sy - 1))//在紧邻行的相邻
        {
            // The parity of the candidate row y picks the column pair. For example, with rowParity
            // 0 and (sy,sx)=(3,2), row 4 is even, so (4,2) and (4,3) pass; these match the x and
            // x+1 neighbors fillCluster visits from odd row 3.
            if ((y + rowParity) % 2 == 0)//如果该行泡泡左右偏移
            {
                if ((x == sx) || (x == sx + 1)) {
                    return true;
                } else {
                    return false;
                }
            } else {
                if ((x == sx) || (x == sx - 1)) {
                    return true;
                } else {
                    return false;
                }
            }
        } else//不在同一行且不在紧相邻行
        {
            return false;
        }
    }

    //createRows方法：生成泡泡编队[设置新一行后新泡泡的颜色](---)
    private byte[] createRows(int rowCount) {
        int k = 0;
        if (rowCount <= 0) {
            return null;
        }
        byte[] row = new byte[rowCount * 7];
        //设置新泡泡颜色
        for (k = 0; k < (rowCount * 7); k++) {
            // From level 2 on, a cell is left as 0 (empty) whenever randomInt(0,5) returns 0;
            // otherwise it gets a color from randomInt(1,6).
            if (LevelManager.level > 1) {
                if (0 == GameUtil.randomInt(0, 5)) {
                    row[k] = 0;
                    continue;
                }
            }
            row[k] = (byte) GameUtil.randomInt(1, 6);
        }
        return row;
    }

    //hasNeighbour方法：判断(x,y)是否有相邻的泡泡
    private boolean hasNeighbour(int y, int x) {
        // Left, right and the same column above and below are tested first. The two diagonal cells
        // chosen by row parity are tested only if all four of those are empty.
        if ((this.isOutOfBounds(y, x - 1) == false) && (cells[y][x - 1][0] != 0)) {
            return true;
        } else if ((isOutOfBounds(y, x + 1) == false) && (cells[y][x + 1][0] != 0)) {
            return true;
        } else if ((this.isOutOfBounds(y - 1, x) == false) && (cells[y - 1][x][0] != 0)) {
            return true;
        } else if ((this.isOutOfBounds(y + 1, x) == false) && (cells[y + 1][x][0] != 0)) {
            return true;
        } else if ((rowParity + y) % 2 == 0) {
            if ((this.isOutOfBounds(y - 1, x - 1) == false) && (cells[y - 1][x - 1][0] != 0)) {
                return true;
            } else if ((this.isOutOfBounds(y + 1, x - 1) == false) && (cells[y + 1][x - 1][0] != 0)) {
                return true;
            }
        } else {
            if ((this.isOutOfBounds(y + 1, x + 1) == false) && (cells[y + 1][x + 1][0] != 0)) {
                return true;
            } else if ((this.isOutOfBounds(y - 1, x + 1) == false) && (cells[y - 1][x + 1][0] != 0)) {
                return true;
            }
        }
        return false;
    }

    //popCluster方法：消除(x,y)所在团中相同颜色的泡泡(---)
    public void popCluster(int y, int x, boolean bomb) {
        int k;
        int colorType;
        int popped = 0;
        //找到目标泡泡的颜色
        colorType = cells[y][x][0];
        //初始化遍历标记(x,y)所在团同色泡泡标记数组
        for (k = 0; k < 13; k++) {
            for (int p = 0; p < 7; p++) {
                visited[k][p] = false;
            }
        }
        //标记在场上相连(相互毗邻)的同色泡泡
        fillCluster(y, x, colorType, visited);
        //统计所标记的泡泡的数量(消除数量)
        for (k = 0; k < 13; k++) {
            for (int p = 0; p < 7; p++) {
                if (visited[k][p]) {
                    popped++;
                }
            }
        }
        if (popped < 3) {
            return;
        }
        //如果相同(可)消除的泡泡数量大于等于3,则进行消除(---)
        //初始化击中一次消除掉的同色泡泡数组
        this.popping = true;
        poppedCount = 0;
        //遍历(x,y)所在团同色泡泡标记数组
        for (k = 0; k < 13; k++) {
            for (int p = 0; p < 7; p++) {
                //如果相应的(x,y)的同色泡泡标记数组中的数据项true,则相应的消除
                if (visited[k][p]) {
                    if (bomb) {
                        this.cells[k][p][0] = 0;
                        continue;
                    }
                    /*
                    根据(x,y)所在团同色泡泡标记数组中的数据项true
                    设置相应的击中一次消除掉的泡泡数组的相关数据项
                     */
                    poppedCells[poppedCount][0] = k;
                    poppedCells[poppedCount][1] = p;
                    poppedCells[poppedCount][2] = cells[k][p][0];
                    this.poppedCount++;
                    //消除同色泡泡团
                    cells[k][p][0] = 0;
                    //并去掉炸弹
                    if (cells[k][p][1] > 0) {
                        cells[k][p][1] = 0;
                    }
                }
            }
        }
        this.dropFloating(bomb);//若大于等于3则下落统计

        if (bomb) {
            return;
        }
        if (fallenCount != 0) {
            falling = true;
        } else {
            falling = false;
        }

        // Score adds popped and fallen bubbles together: popping 4 and dropping 3 adds 7.
        score += (popped + fallenCount);

        // Once the score has risen by at least 21 since the last mark, one random bubble gets a
        // timer: abs(nextInt() % 5) is 0 to 4, so the limit is 1 to 5.
        if ((this.score - this.lastScoreMark) > 20) {
            markRandomCell(Math.abs(random.nextInt() % 5) + 1);//五种时限之一
            this.lastScoreMark = score;
        }
    }

    //fillCluster方法：标记(x,y)所在团的同色泡泡(---)
    private void fillCluster(int y, int x, int bubbleType, boolean[][] filledCells) {
        // Recursion stops on cells that are off the grid, of another color or already marked, so
        // each cell is marked at most once. The six calls follow the same parity rule as
        // areAdjacent.
        if (isOutOfBounds(y, x) == true) {
            return;
        }
        if (this.cells[y][x][0] != bubbleType) {
            return;
        }
        if (filledCells[y][x] == true) {
            return;
        }
        filledCells[y][x] = true;
        //相邻检察：目标泡泡前后左右进行遍历(---)
        fillCluster(y, x - 1, bubbleType, filledCells);
        fillCluster(y, x + 1, bubbleType, filledCells);
        fillCluster(y - 1, x, bubbleType, filledCells);
        fillCluster(y + 1, x, bubbleType, filledCells);
        if ((y + rowParity) % 2 == 0) {
            fillCluster(y - 1, x - 1, bubbleType, filledCells);
            fillCluster(y + 1, x - 1, bubbleType, filledCells);
        } else {
            fillCluster(y - 1, x + 1, bubbleType, filledCells);
            fillCluster(y + 1, x + 1, bubbleType, filledCells);
        }
    }

    //isOutOfBounds方法：判断所给位置是否超过场地范围
    private boolean isOutOfBounds(int y, int x) {
        if (y < 0) {
            return true;
        }
        if (x < 0) {
            return true;
        }
        if (y >= 13) {
            return true;
        }
        if (x >= 7) {
            return true;
        }
        return false;
    }

    //isEmpty方法：判断所给位置是否为空
    public boolean isEmpty(int y, int x) {
        // Out-of-range coordinates are reported as not empty, so callers see them as blocked.
        try {
            if (this.cells[y][x][0] != 0) {
                return false;
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            return false;
        }
        return true;
    }

    /**
     * A bubble may land at (y,x) only when that cell is empty and inside the grid, touches at
     * least one bubble, and is adjacent to (sy,sx) under the parity rule. An index error counts as
     * a refusal.
     */
    public boolean canAttach(int y, int x, int sy, int sx) {
        //检查位置是否被占据
        try {
            if (this.cells[y][x][0] != 0) {
                return false;
            }
        } catch (Exception ex) {
            return false;
        }
        if (this.hasNeighbour(y, x) == false) {
            return false;
        }
        if (this.areAdjacent(y, x, sy, sx) == false) {
            return false;
        }
        return true;
    }

    //dropFloating方法：每击中一次后所掉落的泡泡(---)
    private void dropFloating(boolean bomb) {
        // This first pass pre-marks every empty cell as seen, so the search from row 0 can only
        // walk through bubbles.
        int k;
        k = 0;
        while (k < 13) {
            int p = 0;
            while (p < 7) {
                if (this.cells[k][p][0] == 0) {
                    this.visited[k][p] = true;
                } else {
                    this.visited[k][p] = false;
                }
                p++;
            }
            k++;
        }
        k = 0;
        // Each top-row column is a starting point. Bubbles reached from them stay; any bubble left
        // unmarked has no path to row 0 and falls.
        while (k < 7) {
            this.markConnected(0, k, this.visited);
            k++;
        }
        //初始化爆炸时掉落泡泡数组(---)
        this.fallenCount = 0;
        //遍历所有泡泡(除空位)进行掉落统计(---)
        k = 0;
        while (k < 13) {
            int p = 0;
            while (p < 7) {
                if (!this.visited[k][p] && this.cells[k][p][0] != 0) {
                    // In bomb mode p is advanced here because continue skips the increment at the
                    // end of the loop.
                    if (bomb) {
                        cells[k][p][0] = 0;
                        p++;
                        continue;
                    }
                    this.fallenCells[this.fallenCount][0] = k;
                    this.fallenCells[this.fallenCount][1] = p;
                    this.fallenCells[this.fallenCount][2] = this.cells[k][p][0];
                    // Only falling bubbles from rows 2 to 6 get a direction value. nextInt() % 3
                    // keeps the sign, giving -2 to 2, while other rows get 0.
                    if ((k >= 2) && (k <= 6)) {
                        this.fallenCells[this.fallenCount][3] = random.nextInt() % 3;
                    } else {
                        this.fallenCells[this.fallenCount][3] = 0;
                    }
                    this.fallenCount++;
                    this.cells[k][p][0] = 0;
                    //并去掉炸弹
                    if (cells[k][p][1] > 0) {
                        cells[k][p][1] = 0;
                    }
                }
                p++;
            }
            k++;
        }
    }

    //markConnected方法：标记与顶行泡泡相连的泡泡(---)
    private void markConnected(int y, int x, boolean[][] seen) {
        if (isOutOfBounds(y, x) == true) {
            return;
        }
        if (seen[y][x] == true) {
            return;
        }
        if (cells[y][x][0] == 0) {
            return;
        }
        seen[y][x] = true;

        markConnected(y, x - 1, seen);
        markConnected(y, x + 1, seen);

        if (((y + rowParity) % 2) == 0) {
            markConnected(y + 1, x - 1, seen);
            markConnected(y + 1, x, seen);
            markConnected(y - 1, x - 1, seen);
            markConnected(y - 1, x, seen);
        } else {
            markConnected(y + 1, x + 1, seen);
            markConnected(y + 1, x, seen);
            markConnected(y - 1, x + 1, seen);
            markConnected(y - 1, x, seen);
        }
    }

    //insertRows方法：在顶部添加新的泡泡编队(---)
    public byte[] insertRows(int rowCount) {
        if (rowCount <= 0) {
            return null;
        }
        //获得编队颜色
        byte[] seed = this.createRows(rowCount);
        //已有泡泡整体向下平移
        for (int k = 12 - rowCount; k >= 0; k--) {
            for (int p = 0; p < 7; p++) {
                //向下平移rowCount个位置
                this.cells[k + rowCount][p][0] = this.cells[k][p][0];
                this.cells[k + rowCount][p][1] = this.cells[k][p][1];
            }
        }
        //将新编队填入顶部各行
        for (int k = 0; k < rowCount; k++) {
            for (int p = 0; p < 7; p++) {
                this.cells[k][p][0] = seed[(k * 7) + p];
                this.cells[k][p][1] = 0;
            }
        }
        //插入奇数行时切换行偏移
        if (rowCount % 2 != 0) {
            if (rowParity == 0) {
                rowParity = 1;
            } else {
                rowParity = 0;
            }
        }
        return seed;
    }

    //markRandomCell方法：随机标记泡泡时限炸弹(---)
    public boolean markRandomCell(int timeLimit) {
        // timeLimit must be 1 to 10, and only rows 0 to 11 are searched. The first pass counts
        // bubbles and clears every timer in those rows. The second pass gives the timer to the
        // id-th bubble in row-major order: with 5 bubbles, abs(nextInt() % 5) is 0 to 4, and id 0
        // picks the first.
        if ((timeLimit <= 0) || (timeLimit > 10)) {
            return false;
        }
        int k;
        int p;
        int id = 0;
        for (k = 0; k < 12; k++) {
            for (p = 0; p < 7; p++) {
                if (this.cells[k][p][0] != 0) {
                    id++;
                    if (cells[k][p][1] > 0) {
                        cells[k][p][1] = 0;
                    }
                }
            }
        }
        if (id <= 0) {
            return false;
        }
        id = Math.abs(random.nextInt() % id);
        for (k = 0; k < 12; k++) {
            for (p = 0; p < 7; p++) {
                if (this.cells[k][p][0] != 0) {
                    if (id <= 0) {
                        this.cells[k][p][1] = timeLimit;
                        return true;
                    }
                    id--;
                }
            }
        }
        return false;
    }

    //advanceRow方法：失败时将当前行的泡泡标记为-1并上移一行(---)
    public void advanceRow() {
        // Each call turns the bubbles of one row into -1. It starts from the descentRow set by
        // hasBottomRowBubble and moves up one row per call; after row 0, descentRow is -1 and
        // further calls do nothing.
        if (descentRow >= 0) {
            for (int k = 0; k < 7; k++) {
                if (this.cells[descentRow][k][0] != 0) {
                    this.cells[descentRow][k][0] = -1;
                }
            }
            descentRow--;
        }
    }

    //hasBottomRowBubble方法：底行泡泡判断(---)
    public boolean hasBottomRowBubble() {
        // Only row 11 is checked. A bubble there sets descentRow to 11 so advanceRow starts from
        // that row.
        for (int k = 0; k < 7; k++) {
            if (this.cells[11][k][0] != 0) {
                descentRow = 11;
                return true;
            }
        }
        return false;
    }
}
