import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameLogic
{
    private static int blinkCounter = 0;
    private static boolean blinkEnabled = false;
    static boolean sharedFlag;
    static long lastTime;
    private static final int listAreaHeight;
    /**
     * listAreaHeight is assigned inside this initializer as screenHeight less 67, and
     * listInnerHeight is 4 less: a screenHeight of 160 gives 93 and 89.
     */
    private static final int listInnerHeight = (listAreaHeight = Engine.screenHeight - 20 - 16 - 28 - 3) - 4;
    private static final int panelHeight = Engine.screenHeight - 50 - 20;
    private static final int[] orderTable = {2, 3, 1};
    private static final int[] menuItemIds = {6, 1, 2, 3, 4, 5};
    private static final int[] labelWidths = {51, 48, 41, 51, 51, 47, 51};
    private static final int[] labelWidthsAlt = {50, 47, 39, 50, 47, 47};
    private static boolean menuLocked = false;
    private static boolean menuReady = false;
    private static final int[] hintTextIds = {24, 23, 22, 21, 20};
    private static final int[] helpTextIds = {31, 30, 29, 28, 27, 26, 25};
    private static final int[] columnCounts = {4, 3};
    private static boolean confirmPending = false;
    private static int sessionScore = 0;
    private static int tickCount = 0;
    private static int totalScore = 0;
    private static StringBuffer textBuffer = new StringBuffer();
    private static boolean[] levelDone = {false, false, false, false, false, false, false};
    private static int menuMode = 0;
    private static int textX;
    private static int textY;
    private static int textWidth;
    private static int textHeight;
    static boolean soundOn = true;
    private static int animFrame = 0;
    private static int selectionTime;
    private static boolean[] seenFlags = new boolean[21];
    private static boolean demoMode = false;
    private static boolean scrollUpHeld;
    private static boolean scrollDownHeld;
    private static int selectedPage = 1;
    private static StringBuffer[] lineBuffers = new StringBuffer[10];
    private static int lineCount = 0;
    private static int lastLevel = -1;
    private static boolean storageAvailable = true;
    private static final int[] bestScores = new int[6];
    private static int extraPoints = 0;
    private static int extraLevel = 0;
    private static int menuStyle = 2;
    private static int arrowBob = 0;
    // item pairs: even entries are labels, odd entries are icons
    private static final byte[] cellTypes = new byte[40];
    private static final boolean[] itemEnabled = new boolean[20];
    private static int selectedIndex = -1;
    private static int itemCount = 0;
    private static int scrollY;
    private static int itemWidth;
    private static int itemHeight;
    private static boolean iconMode;
    private static boolean centerIcons;
    private static int iconOffset;
    private static int itemBase = 0;
    private static int scrollTop = 0;
    private static int visibleRows = 0;
    private static int lastSelected = 0;
    private static boolean listDirty;
    private static boolean frameDirty;
    private static int savedGameId = -1;
    private static final int[] recordSizes = {80, 256};
    private static byte[] recordBuffer;
    private static int recordPos = 0;
    private static boolean recordsChecked = false;
    private static boolean progressStarted = false;
    private static int gameState = 0;
    private static int nextState;
    static boolean boardDirty;
    private static final boolean[] levelNew = {true, true, true, true, true, true};
    private static final byte[] gridCounts = new byte[10];
    private static int elapsedTime;
    private static int timeLeft;
    private static int maxTime;
    private static int stage;
    private static boolean awaitingInput;
    private static boolean advanceRequested = false;
    private static Engine display;
    private static TileMap boardView;
    private static final Random random = new Random();
    // cells 0-48 hold the 7x7 board, 49 onwards is scratch space, 147-153 hold per-row lock masks
    private static final byte[] board = new byte[160];
    private static final int[] searchQueue = new int[98];
    private static int cooldown = 0;
    private static int hintTimer = 0;
    private static int moveLimit = 0;
    private static int queueSize;
    private static int moveCount;
    private static int pathSteps;
    private static int cursorX2;
    private static int cursorY;
    private static boolean dragging;
    private static int cursorX;
    private static int cursorY2;
    private static int goalType;
    private static int pieceMin;
    private static int pieceCount;
    private static int goalSpan;
    private static int displayX;
    private static int displayY;
    private static int targetX;
    private static int targetY;
    private static int chainCount;
    private static int comboCount;
    private static int headDir;
    private static int flowTimer;
    private static int linesCleared;
    private static int piecesLeft;
    private static int holdCount;
    private static int segX;
    private static int segY;
    private static boolean flashOn;
    private static boolean flowOver;
    private static final String[] labels = new String[4];
    private static boolean bonusRound;
    private static int[] objectData;
    private static int objectCount;
    private static boolean resultsPending;
    private static int resumeScore;
    private static int resumeLevel;

    private static void drawGridCells(Graphics g, int gridTop, int gridHeight,
                               boolean fullRedraw, boolean centerContent,
                               boolean fitFrame, boolean showSelection) {
        if (itemCount <= 0) {
            return;
        }
        if (selectedIndex < 0) {
            selectedIndex = 0;
        }
        if (fullRedraw) {
            frameDirty = true;
            listDirty = true;
        }

        // The caller's clip is saved so it can be restored after clipped drawing.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();

        Sprite arrowSprite;
        if (menuStyle == 1) {
            arrowSprite = Engine.spriteBanks[1][0];
        } else {
            arrowSprite = Engine.spriteBanks[0][3];
        }
        int arrowH = arrowSprite.height;

        // visibleRows is cached while nonzero, so it must be reset to 0 when the list changes.
        // Without icons, overflow reserves arrowH + 5 pixels above and below. With gridHeight 100,
        // itemHeight 12 and arrowH 8, 100 / 12 gives 8 rows, then (100 - 26) / 12 gives 6.
        if (visibleRows == 0) {
            int viewportH = gridHeight;
            int cellPitchSpan = itemHeight;
            visibleRows = viewportH / cellPitchSpan;
            if (visibleRows >= itemCount) {
                visibleRows = itemCount;
            } else if (!iconMode) {
                // leave room for the scroll arrows
                visibleRows = (viewportH - ((arrowH + 5) << 1)) / cellPitchSpan;
            }
        }

        // Parses as (128 - itemWidth) >> 1, centring the items in the 128-pixel width.
        int contentX = 128 - itemWidth >> 1;
        int contentYStart = gridTop;
        int contentH = visibleRows * itemHeight;

        if (centerContent) {
            int extraSpace = gridHeight - contentH;
            contentYStart += extraSpace >> 1;
        }

        if (visibleRows < itemCount) {
            if (iconMode) {
                // With an overflowing icon list, items shift left by half the padding, leaving
                // room for drawItems on the right.
                contentX -= getItemPadding() >> 1;
            }

            if (iconMode) {
                resetClip(g);
                drawItems(g, contentX + itemWidth + getItemPadding(),
                          contentYStart, contentH, itemCount, visibleRows, scrollTop);
                g.setClip(clipX, clipY, clipW, clipH);

                if (scrollDownHeld || scrollUpHeld) {
                    listDirty = true;
                }
            } else {
                // Toggles between 0 and 1 every 128 ms. The top arrow moves down and the bottom
                // one up by that pixel.
                arrowBob = (int) System.currentTimeMillis() >> 7 & 0x1;

                if (scrollTop > 0 && !iconMode) {
                    int arrowY = contentYStart - arrowH - 5;
                    drawSprite(g, arrowSprite, 64, arrowY + arrowBob, 0, 1);
                }

                if (scrollTop + visibleRows != itemCount) {
                    g.setClip(0, gridTop, 128, gridHeight);
                    int arrowY = gridTop + contentH
                                  + (gridHeight - contentH >> 1)
                                  + 5;
                    drawSprite(g, arrowSprite, 64, arrowY - arrowBob, 1, 17);
                }
            }
        }

        // Arrows are drawn on every call; rows and the selection frame are drawn only when
        // something is dirty.
        if (!frameDirty && !listDirty) {
            return;
        }

        frameDirty = false;
        listDirty = false;

        int centerX = 64;
        if (visibleRows < itemCount && iconMode) {
            centerX -= getItemPadding() >> 1;
        }

        // Scrolls only as far as needed to keep the selection visible: with 5 visible rows, moving
        // down to item 7 sets scrollTop to 3.
        if (selectedIndex != lastSelected) {
            if (selectedIndex > lastSelected) {
                if (selectedIndex - scrollTop + 1 > visibleRows) {
                    scrollTop = selectedIndex - visibleRows + 1;
                }
            } else if (selectedIndex < scrollTop) {
                scrollTop = selectedIndex;
            }
            scrollY = itemHeight * scrollTop;
            listDirty = true;
            selectionTime = 0;
            lastSelected = selectedIndex;
        }

        int selectedY = contentYStart + (selectedIndex - scrollTop) * itemHeight;

        // The selection frame keeps redrawing for 500 ms after each selection change.
        selectionTime += Engine.frameTime;
        if (showSelection) {
            if (selectionTime < 500) {
                frameDirty = true;
            }

            int frameW;
            int frameH;
            int frameColor;
            int borderColor = 0;
            if (fitFrame && menuStyle != 2) {
                // (itemBase + selectedIndex) << 1 picks the label entry of the pair, and the frame
                // height comes from that label.
                frameH = getItemWidth(cellTypes[itemBase + selectedIndex << 1]);
                frameW = itemWidth;
                borderColor = 1006427;
                frameColor = 14392;
            } else if (iconMode) {
                frameColor = 0;
                frameH = itemHeight + 6;
                frameW = itemWidth + 6;
            } else if (menuStyle == 1) {
                frameColor = 0;
                borderColor = 1138527;
                frameW = 122;
                frameH = 12;
            } else {
                frameColor = 0;
                borderColor = 1138527;
                frameW = 130;
                frameH = 12;
            }

            // inset is frameH * 255 / 256 rounded down, so a 12-pixel frame gives 11. selectFrameY
            // centres it in the row.
            int inset = frameH * 255 >> 8;
            int selectFrameY = selectedY + ((itemHeight - frameH >> 1) +
                              (frameH - inset >> 1));

            // This style sets frameDirty every time, so it redraws each frame.
            if (menuStyle == 2 && iconMode) {
                g.setColor(frameColor);
                g.fillRect(contentX + (itemWidth - frameW >> 1),
                            selectFrameY, frameW, inset);
                drawFrameCorners(g, contentX, selectFrameY + 3, frameW - 6,
                                 inset - 6, 20);
                frameDirty = true;
            } else {
                g.setColor(frameColor);
                g.fillRect(contentX + (itemWidth - frameW >> 1),
                            selectFrameY, frameW, inset);
                g.setColor(borderColor);
                g.drawRect(contentX + (itemWidth - frameW >> 1),
                            selectFrameY, frameW, inset);
            }
        }

        // Rows are clipped to the visible band; rows wholly outside it are skipped below.
        g.clipRect(0, contentYStart, 128, contentH);
        // The first row starts scrollY pixels above the band.
        int yPos = contentYStart - scrollY;
        int itemYOffset = 0;
        if (iconMode && !centerIcons) {
            itemYOffset = 4;
        }

        for (int i = 0; i < itemCount; i++) {
            if (yPos + itemHeight <= contentYStart || yPos >= contentYStart + contentH) {
                yPos += itemHeight;
                continue;
            }

            int idx = itemBase + i;
            int ref = idx << 1;

            if (iconMode) {
                int iconY = yPos;
                if (centerIcons) {
                    iconY += itemHeight - getItemWidth(cellTypes[ref + 1]) >> 1;
                } else {
                    iconY += itemHeight - iconOffset;
                }

                if (selectedIndex != i && showSelection) {
                    drawItemHighlight(cellTypes[ref + 1], g, centerX,
                                      iconY, 1, true);
                } else {
                    drawItemOutlined(cellTypes[ref + 1], g, centerX, iconY,
                                     1, true);
                }
            }

            int offsetX = yPos + itemYOffset;
            if (selectedIndex != i && showSelection) {
                int blinkIdx = 1;
                if (demoMode) {
                    blinkIdx = 2;
                }

                if (menuMode == 2 && blinkEnabled && i == blinkIdx) {
                    if (blinkCounter >= 10) {
                        drawItemHighlight(cellTypes[ref], g, centerX,
                                          offsetX, 1, true);
                    }
                    // blinkCounter runs 0 to 19 and the item is drawn only at 10-19, so it shows
                    // half the time.
                    blinkCounter = ++blinkCounter % 20;
                } else {
                    drawItemHighlight(cellTypes[ref], g, centerX, offsetX, 1,
                                      true);
                }
            } else {
                int drawFlags = 0;
                if (!itemEnabled[idx]) {
                    // Disabled items are drawn with flag -1.
                    drawFlags = -1;
                }

                drawItemWithFlag(cellTypes[ref], g, centerX, offsetX, 1,
                                 drawFlags);
            }

            yPos += itemHeight;
        }

        g.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * Clears scores, counts and new-level flags in memory only. levelDone and lastLevel are kept,
     * and nothing is saved.
     */
    private static void resetState2() {
        sessionScore = 0;

        for (int i = 0; i < bestScores.length; i++) {
            bestScores[i] = 0;
        }

        for (int i = 0; i < gridCounts.length; i++) {
            gridCounts[i] = 0;
        }

        for (int i = 0; i < 6; i++) {
            levelNew[i] = true;
        }

        progressStarted = false;
        totalScore = 0;
    }

    private static boolean loadGameRecord() {
        recordPos = 0;
        recordBuffer = GameCanvas.loadSlot(1);

        if (recordBuffer != null && storageAvailable) {
            savedGameId = readInt();
            recordBuffer = null;

            // Slot 1 starts with the saved game id, and -1 marks it empty.
            if (savedGameId == -1) {
                return false;
            }
            return true;
        }

        savedGameId = -1;
        return false;
    }

    private static boolean loadAllRecords() {
        recordsChecked = true;
        boolean allFound = true;
        for (int i = 0; i < 4; i++) {
            recordBuffer = GameCanvas.loadSlot(i);
            if (recordBuffer == null) {
                allFound = false;
                break;
            }
        }

        if (allFound) {
            return true;
        }

        // If any of slots 0-3 is missing, all four are rewritten, with the score record taken from
        // memory.
        return loadRecords();
    }

    private static boolean loadRecords() {
        if (storageAvailable) {
            if (!saveScores()) {
                return false;
            }

            // Blank slots are written only after the score record succeeds, and any failed write
            // returns false.
            recordBuffer = new byte[recordSizes[1]];

            for (int i = 0; i < 4; i++) {
                // Four 0xFF bytes read back as int -1, which loadGameRecord treats as no saved
                // game. The rest of the buffer stays zero.
                recordBuffer[i] = -1;
            }

            for (int i = 0; i < 3; i++) {
                boolean ok = GameCanvas.saveSlot(i + 1, recordBuffer);

                if (!ok) {
                    return false;
                }
            }

            recordBuffer = null;
            return true;
        }

        return false;
    }

    private static boolean saveProgress(int slot) {
        // Pending results are shown before saving.
        if (resultsPending) {
            showResults(0);
        }

        // In demo mode nothing is written and success is reported.
        if (demoMode) {
            return true;
        }

        if (storageAvailable) {
            // Layout: resumeLevel, resumeScore, two ints per object, then sessionScore,
            // extraPoints and extraLevel. That is 4 * (5 + 2 * objectCount) bytes, so the 256-byte
            // buffer holds at most 29 objects.
            recordBuffer = new byte[recordSizes[1]];
            recordPos = 0;
            writeInt(resumeLevel);
            writeInt(resumeScore);

            // objectData has 6 ints per object; entries 2 and 1 are written, in that order.
            for (int j = 0, k = 0; j < objectCount; j++, k += 6) {
                writeInt(objectData[k + 2]);
                writeInt(objectData[k + 1]);
            }

            writeInt(sessionScore);
            writeInt(extraPoints);
            writeInt(extraLevel);

            // Game saves use slot + 2. Slot 0 holds the score record, and loadGameRecord reads
            // slot 1.
            boolean ok = GameCanvas.saveSlot(slot + 2, recordBuffer);
            // totalScore is refreshed and persisted even if the write above failed.
            totalScore = getLinkValue("score", 2) + sessionScore;
            saveScores();
            recordBuffer = null;
            recordPos = 0;
            return ok;
        }

        totalScore = getLinkValue("score", 2) + sessionScore;
        return false;
    }

    private static void initMenuItems() {
        // Uses the first four ids: 6, 1, 2, 3.
        for (int i = 0; i < 4; i++) {
            startLevel(menuItemIds[i], 3, false);
        }
    }

    private static void startLevel(int level, int count, boolean flag) {
        progressStarted = true;
        // Each call writes the score record at once.
        markLevelSeen(level);
        saveScores();
    }

    private static boolean saveScores() {
        if (storageAvailable) {
            recordBuffer = new byte[recordSizes[0]];
            recordPos = 0;

            // Layout, 51 of the 80 bytes: per level an int, a byte and two flags (7 bytes times
            // 6), then progressStarted, totalScore and lastLevel. loadScores must read in this
            // order.
            for (int i = 0; i < 6; i++) {
                writeInt(bestScores[i]);
                // Only the first 6 of the 10 gridCounts entries are stored.
                writeByte(gridCounts[i]);
                writeBoolean(levelNew[i]);
                writeBoolean(levelDone[i]);
            }

            writeBoolean(progressStarted);
            writeInt(totalScore);
            writeInt(lastLevel);

            boolean ok = GameCanvas.saveSlot(0, recordBuffer);
            recordBuffer = null;
            recordPos = 0;
            return ok;
        }

        return false;
    }

    private static void loadScores() {
        recordPos = 0;
        recordBuffer = GameCanvas.loadSlot(0);

        if (recordBuffer != null && storageAvailable) {
            for (int i = 0; i < 6; i++) {
                bestScores[i] = readInt();
                gridCounts[i] = readByte();
                levelNew[i] = readBoolean();
                levelDone[i] = readBoolean();
            }

            progressStarted = readBoolean();
            totalScore = readInt();

            // A negative stored total is clamped to 0; other fields are kept as read.
            if (totalScore < 0) {
                totalScore = 0;
            }

            lastLevel = readInt();
        }

        recordBuffer = null;
    }

    // big-endian
    private static void writeInt(int i) {
        recordBuffer[recordPos++] = (byte) (i >> 24);
        recordBuffer[recordPos++] = (byte) (i >> 16);
        recordBuffer[recordPos++] = (byte) (i >> 8);
        recordBuffer[recordPos++] = (byte) i;
    }

    private static int readInt() {
        // The top byte needs no mask, because its sign-extended bits are shifted out by << 24.
        int i = (recordBuffer[recordPos] << 24) + ((recordBuffer[recordPos + 1] & 0xff) << 16) +
                    ((recordBuffer[recordPos + 2] & 0xff) << 8) + (recordBuffer[recordPos + 3] & 0xff);
        recordPos += 4;
        return i;
    }

    private static void writeByte(int i) {
        recordBuffer[recordPos++] = (byte) i;
    }

    private static byte readByte() {
        return recordBuffer[recordPos++];
    }

    private static void writeBoolean(boolean flag) {
        if (flag) {
            writeByte(1);
            return;
        }
        writeByte(0);
    }

    private static boolean readBoolean() {
        // Any positive byte reads as true; 0 and negative bytes read as false.
        if (readByte() > 0) {
            return true;
        }
        return false;
    }

    /**
     * Returns 0 to x - 1 for x > 0. % keeps the sign of nextInt, so a negative result is negated.
     * An x of 0 throws ArithmeticException.
     */
    private static int randomInt(int x) {
        int r = random.nextInt() % x;
        if (r < 0) {
            return -r;
        }
        return r;
    }

    private static void resetClip2(Graphics g) {
        g.setClip(0, 0, 128, Engine.screenHeight);
    }

    private static void drawOverlay(Graphics g) {
        if (Engine.queueEmpty()) {
            return;
        }

        Engine.drawProgress(g);
    }

    private static void updateState2() {
        int delta = Engine.frameTime;
        boolean left =
            Engine.isKeyHeld(2, 250) || Engine.isKeyHeld(20, 250);
        boolean right =
            Engine.isKeyHeld(5, 250) || Engine.isKeyHeld(22, 250);
        boolean up = Engine.isKeyHeld(1, 250) ||
                                Engine.isKeyHeld(18, 250);
        boolean down = Engine.isKeyHeld(6, 250) ||
                                  Engine.isKeyHeld(24, 250);
        boolean action =
            Engine.isKeyHeld(8, 250) || Engine.isKeyHeld(21, 250);
        cooldown -= delta;

        if (cooldown < 0) {
            cooldown = 0;
        }

        // Only after board generation can Engine.checkCheat end the round: 0 jumps to scoring in
        // state 5, 1 to state 6.
        if (gameState > 2) {
            int cheat = Engine.checkCheat();

            if (cheat == 0) {
                boardDirty = true;
                gameState = 5;
            } else if (cheat == 1) {
                boardDirty = true;
                gameState = 6;
            }
        }

        switch (gameState) {
            case 0:
                ((GameCanvas) (display = Engine.instance)).beginPlay();
                gameState = 1;
                return;

            case 1:
                Engine.enqueueLoad(5122, 2);
                Engine.enqueueLoad(5123, 3);
                Engine.enqueueLoadArgs(5121, 4, 5120, false);
                gameState = 2;
                return;

            case 2: {
                    boardView = TileMap.create(91, 91);
                    Image bg = ImageLoader.loadImage(5126);
                    goalType = 9;
                    goalSpan = 1;
                    pieceMin = 10;
                    pieceCount = 1;
                    boardView.loadTiles(7, 7, bg, 13, 13);
                    // Obstacle target: 9 at stage 0, 13 at stage 1.
                    moveLimit = 9 + (stage << 2);
                    int idx = 0;

                    for (int y = 0; y < 7; y++) {
                        for (int x = 0; x < 7; x++) {
                            board[idx++] = 0;
                            // With pieceCount 1, every cell shows tile pieceMin, which the action
                            // handler treats as unrevealed.
                            boardView.setCell(x, y, pieceMin + randomInt
                                                (pieceCount));
                        }
                    }

                    // Start and end sit in opposite corners. Cells 1 and 47 get the same value as
                    // a placed obstacle.
                    board[0] = 7;
                    board[1] = (byte) goalType;
                    board[48] = 8;
                    board[47] = (byte) (goalType + goalSpan - 1);
                    int ptr = 0;

                    // scratch list of candidate cells, packed as column << 4 | row
                    for (int m = 0; m < 7; m++) {
                        for (int n = 0; n < 7; n++) {
                            // Packed as column << 4 | row. Both are below 7, so the largest value,
                            // 0x66, stays positive in a byte and >>> 4 recovers the column.
                            board[49 + ptr++] = ((byte) ((n << 4) | m));
                        }
                    }

                    // place obstacles while a path still exists
                    int made = 0;

                    // Candidates are drawn without replacement: each pick is overwritten by the
                    // last entry, so every cell is tried at most once. An obstacle stays only if
                    // findPath still succeeds, so a route always remains. Fewer than moveLimit
                    // obstacles are placed if the candidates run out.
                    while (made < moveLimit && ptr > 0) {
                        int pick = randomInt(ptr);
                        int col = board[pick + 49] >>> 4;
                        int row = board[pick + 49] & 0xF;
                        int cell = (row * 7) + col;

                        if (board[cell] == 0) {
                            board[cell] = (byte) goalType;

                            if (findPath()) {
                                made++;
                            } else {
                                board[cell] = 0;
                            }
                        }

                        ptr--;
                        board[pick + 49] = board[ptr + 49];
                    }

                    // Rerun so searchQueue describes the final board. The last search in the loop
                    // may belong to an obstacle that was taken back.
                    findPath();
                    // searchQueue holds 49 cell entries packed as x << 8 | y, followed by their
                    // depths at offset 49, hence its 98 slots. The last filled entry is used as
                    // the end cell.
                    queueSize--;
                    moveCount = 0;
                    int depth = searchQueue[queueSize + 49] - 1;
                    int endCell = searchQueue[queueSize];
                    int prevX = endCell >>> 8;
                    int prevY = endCell & 0xFF;
                    int current = findParentCell(endCell, depth);
                    int curX = current >>> 8;
                    int curY = current & 0xFF;

                    // walk the path back and lay the matching pipe pieces
                    for (int step = queueSize; step >= 0 && current != 0; step--) {
                        depth--;
                        current = findParentCell(current, depth);
                        int nextX = current >> 8 & 0xFF;
                        int nextY = current & 0xFF;
                        int index = (curY * 7) + curX;

                        // Piece codes follow the neighbours on either side: 1 when both share a
                        // row, 2 when both share a column, 3 to 6 for the four corner shapes.
                        if (prevY == nextY) {
                            board[index] = 1;
                        } else if (prevX == nextX) {
                            board[index] = 2;
                        } else if (nextY < curY) {
                            if (prevX < curX) {
                                board[index] = 5;
                            } else {
                                board[index] = 6;
                            }
                        } else if (nextY > curY) {
                            if (prevX < curX) {
                                board[index] = 4;
                            } else {
                                board[index] = 3;
                            }
                        } else if (prevY < curY) {
                            if (nextX < curX) {
                                board[index] = 5;
                            } else {
                                board[index] = 6;
                            }
                        } else if (prevY > curY) {
                            if (nextX < curX) {
                                board[index] = 4;
                            } else {
                                board[index] = 3;
                            }
                        }

                        moveCount++;
                        prevX = curX;
                        prevY = curY;
                        curX = nextX;
                        curY = nextY;
                    }

                    int free = 0;

                    for (int h1 = 0; h1 < 49; h1++) {
                        if (board[h1] == 0) {
                            board[49 + (free++)] = ((byte) h1);
                        }
                    }

                    // move each path piece to a random free cell and leave a mismatching piece behind
                    for (int i1 = 0; i1 < 49 && free > 0; i1++) {
                        byte piece = board[i1];

                        if (piece >= 1 && piece <= 6) {
                            int j1 = randomInt(free);
                            board[board[j1 + 49]] = piece;

                            if (piece != 2 && piece != 1) {
                                board[i1] = ((byte) (1 + randomInt(2)));
                            } else {
                                board[i1] = ((byte) (3 + randomInt(4)));
                            }

                            free--;
                            board[j1 + 49] = board[free + 49];
                        }
                    }

                    // Cells still empty get any of the six pipe pieces.
                    for (int k1 = 0; k1 < 49; k1++) {
                        if (board[k1] == 0) {
                            board[k1] = ((byte) (1 + randomInt(6)));
                        }
                    }

                    boardView.setCell(0, 0, board[0]);
                    boardView.setCell(6, 6, board[48]);
                    segX = 0;
                    segY = 0;
                    holdCount = 0;
                    piecesLeft = 2;
                    chainCount = 0;
                    comboCount = 0;
                    linesCleared = 0;
                    flowTimer = 0;
                    headDir = 3;
                    pathSteps = 0;
                    sendPipeSignals();

                    for (int i2 = 0; i2 < 7; i2++) {
                        board[i2 + 147] = 0;
                    }

                    flashOn = false;
                    flowOver = false;
                    elapsedTime = 0;
                    // timeLeft gets 10000 - 1000 * stage per path piece, and maxTime is 4000 per
                    // piece less. With 10 pieces at stage 0 that is 100000 and 60000. maxTime must
                    // stay nonzero for the division in state 5, so moveCount must be positive and
                    // stage below 6.
                    maxTime = (timeLeft = moveCount *
                                (10000 - (stage * 1000))) - 4000 * moveCount;
                    hintTimer = 0;
                    dragging = false;
                    cursorY = 0;
                    cursorX2 = 0;
                    displayY = 0;
                    displayX = 0;
                    boardDirty = true;
                    gameState = 3;
                    return;
                }

            case 3:
                playMessageThenState(21, 4);
                return;

            case 4:
                queueStateAfterSound(21, 49);
                return;

            case 5: {
                    // Points scale with the time left against maxTime. With 30000 left of 60000 at
                    // stage 0 this gives 30000 * 800 / 60000 + 1 = 401. On a 7x7 board the product
                    // stays within int.
                    int points = (((timeLeft * (800 + (stage * 100))) / (maxTime))
                                + 1);
                    boolean shortPath = pathSteps <= (moveCount + 1);
                    showResult(points, shortPath);
                    gameState = 16;
                }

                return;

            case 6:
                showScreenText(0);
                gameState = 16;
                return;

            case 11:
                timeLeft -= delta;
                // Cursor cells are 13 pixels apart with a 1-pixel margin, shifted left 14 bits to
                // match displayX and displayY.
                targetX = ((cursorX2 * 13) + 1) << 14;
                targetY = ((cursorY * 13) + 1) << 14;
                // Eases the view toward the cursor in 14-bit fixed point. At a 50 ms frame the
                // factor is 163 * 50 >> 7 = 63, so about 63/128 of the remaining distance is
                // covered that frame.
                displayX += ((targetX - displayX) >> 7) * ((163 * Engine.frameTime) >>
                            7);
                displayY += ((targetY - displayY) >> 7) * ((163 * Engine.frameTime) >>
                            7);

                // Once time is used up it stays at 0 and advanceFlow(false) runs each frame. A
                // false result ends input.
                if (timeLeft <= 0) {
                    timeLeft = 0;

                    if (!advanceFlow(false)) {
                        gameState = 15;
                        return;
                    }
                }

                if (left) {
                    // Adding 7 before subtracting keeps the % operand non-negative, so left from
                    // column 0 wraps to 6.
                    cursorX2 = ((cursorX2 + 7) - 1) % 7;
                    return;
                } else if (right) {
                    cursorX2 = (cursorX2 + 1) % 7;
                    return;
                } else if (up) {
                    cursorY = ((cursorY + 7) - 1) % 7;
                    return;
                } else if (down) {
                    cursorY = (cursorY + 1) % 7;
                    return;
                } else if (action && (board[147 + cursorY] & (1 << cursorX2)) ==
                                 0) {
                    int tile = boardView.getCell(cursorX2, cursorY);
                    int source = (cursorY * 7) + cursorX2;
                    byte value = board[source];
                    int target = (cursorY2 * 7) + cursorX;

                    // A cell still showing a tile in [pieceMin, pieceMin + pieceCount) is
                    // unrevealed. Pressing it reveals its value. If a piece is held and the cell
                    // is no obstacle, it is swapped with the held piece instead.
                    if ((tile >= pieceMin) && (tile < (pieceMin +
                                                         pieceCount))) {
                        if (dragging &&
                            ((value < goalType) ||
                             (value >= (goalType + goalSpan)))) {
                            board[source] = board[target];
                            board[target] = value;
                            dragging = false;
                            boardView.setCell(cursorX, cursorY2, tile);
                            boardView.setCell(cursorX2, cursorY,
                                                board[source]);
                        } else {
                            boardView.setCell(cursorX2, cursorY, value);
                        }
                    } else if ((value >= 1) && (value <= 6)) {
                        if (dragging) {
                            board[source] = board[target];
                            board[target] = value;
                            boardView.setCell(cursorX, cursorY2,
                                                board[target]);
                            boardView.setCell(cursorX2, cursorY,
                                                board[source]);
                            dragging = false;
                        } else {
                            dragging = true;
                            cursorX = cursorX2;
                            cursorY2 = cursorY;
                        }
                    }

                    // The path is rechecked after every press. A complete one ends input and lets
                    // state 15 run the flow.
                    if (tracePath()) {
                        gameState = 15;
                    }
                }

                break;

            case 15:
                if (!advanceFlow(true)) {
                    if (tracePath()) {
                        gameState = 5;
                    } else {
                        gameState = 6;
                    }

                    elapsedTime = 0;
                    return;
                }

                break;

            case 16:
                elapsedTime += delta;

                // Results stay up for 2000 ms. Then state 21 waits for a key and state 22 moves on
                // to nextState 100.
                if (elapsedTime > 2000) {
                    gameState = 21;
                    nextState = 100;
                    return;
                }

                break;

            case 21:
                advanceWhen(up, down, action, 22);
                return;

            case 22:
                gameState = nextState;
                boardDirty = true;
                return;

            case 49:
                startDialog();
                gameState = 50;
                return;

            case 50:
                if (isDialogDone()) {
                    gameState = 11;
                    return;
                }

                break;

            case 51:
                handleConfirm(action, up, down);
                return;

            case 100:
                gameState = 2;

                if (!awaitingInput && advanceRequested) {
                    // Another stage follows only while stage stays below 2 and stage + 1 is below
                    // gridCounts[3]. gameState is already 2, so breaking out regenerates the
                    // board.
                    if ((++stage < 2) && ((stage + 1) < gridCounts[3])) {
                        break;
                    }
                    awaitingInput = true;
                    return;
                }

                if (bonusRound) {
                    gameState = 51;
                    showTitle();
                    return;
                }

                endRound();
                return;

            default:
                break;
        }
    }
}
