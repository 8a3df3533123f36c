import javax.microedition.lcdui.Graphics;

final class GameFlow {
    private static final int boardHeight = GameScreen.screenHeight - 20 - 16 - 28 - 3;
    private static final int innerHeight = boardHeight - 4;
    private static final int bodyHeight = GameScreen.screenHeight - 50 - 20;
    private static final int[] frameDelays = new int[] { 50, 47, 39, 50, 47, 47 };
    private static boolean isPaused = false;
    private static boolean finished = false;
    private static final int[] bonusSteps = new int[] { 4, 3 };
    private static final int[] digitKeys = new int[] { 42, 41, 40, 39, 38, 37, 36, 35, 34, 33, 32 };
    private static final int[] choiceIds = new int[] { 43, 44 };
    private static final int[] actionIds = new int[] { 45, 46 };
    private static boolean boardChanged = false;
    private static int sessionTicks = 0;
    private static StringBuffer headerBuffer = new StringBuffer();
    private static StringBuffer footerBuffer2 = new StringBuffer();
    private static boolean firstFrame = true;
    private static int idleTicks = 0;
    private static int animationStep;
    private static int entryDataSize = 0;
    private static int demoGameLimit = 1;
    private static StringBuffer[] helpLines = new StringBuffer[10];
    private static int lineIndex = 0;
    private static int currentIndex = -1;
    private static int bonusMode;
    private static StringBuffer messageBuffer = new StringBuffer(64);
    private static int gameState = 0;
    private static int nextState;
    static boolean boardDirty;
    private static final boolean[] slotEnabled = { true, true, true, true, true, true };
    private static int elapsedTime;
    private static int difficulty = 5;
    private static int timeLeft;
    private static int maxTime;
    private static int bestScore2;
    private static int stage;
    private static boolean awaitingInput;
    private static boolean advanceRequested = false;
    private static GameScreen display;
    private static TileMap boardView;
    private static final byte[] boardCells = new byte[160];
    private static final int[] searchQueue = new int[98];
    private static int flowLength = 0;
    private static int queueSize;
    private static int pathSteps;
    private static boolean dragging;
    private static int cursorX;
    private static int cursorY2;
    private static int goalType;
    private static int goalSpan;
    private static int displayX;
    private static int displayY;
    private static int chainCount;
    private static int comboCount;
    private static int headDir;
    private static int flowTimer;
    private static int linesCleared;
    private static int piecesLeft;
    private static int tileValue;
    private static int segX;
    private static int segY;
    private static boolean flashOn;
    private static boolean flowOver;
    private static String pendingString = null;
    private static int focusRow;
    private static int scrollOffset;
    private static int scrollRow;
    private static int columns;
    private static int movesLeft;
    private static int maxMoves;
    private static int selectedCol;
    private static boolean blinkOn;
    private static boolean resumeSaved;
    private static boolean bonusRound;
    private static StringBuffer pendingText;

    // Breadth-first search over the 7x7 board from the top-left cell; true once a goal cell is reached.
    private static boolean findPath() {
        queueSize = 1;
        searchQueue[0] = 0;
        // searchQueue holds packed cells (x << 8 | y) in slots 0..48 and their step counts in
        // slots 49..97. A 7x7 board has 49 cells and each is queued at most once, so the two
        // halves never overlap.
        searchQueue[49] = 1;
        int i = 0;
        for (; i < queueSize; ++i) {
            int x = searchQueue[i] >>> 8;
            int y = searchQueue[i] & 0xFF;
            byte step = (byte) (searchQueue[i + 49] + 1);
            if (visitCell(x - 1, y, step) || visitCell(x, y - 1, step) || visitCell(x + 1, y, step) || visitCell(x, y + 1, step)) return true;
        }
        return false;
    }

    // Queues a free or goal cell not yet visited; true when the cell is the goal.
    private static boolean visitCell(int x, int y, byte step) {
        if (x < 0 || x >= 7 || y < 0 || y >= 7) return false;
        byte cell = boardCells[x + 7 * y];
        // Only empty cells (0) and the goal (8) are passable. The goal is queued as well, before
        // true is returned.
        if (cell == 0 || cell == 8) {
            int a = (x << 8) | y;
            int q = queueSize - 1;
            while (q >= 0) {
                if (searchQueue[q] == a) {
                    if (searchQueue[49 + queueSize] > step) {
                        searchQueue[49 + queueSize] = step;
                    }
                    return false;
                }
                --q;
            }
            searchQueue[queueSize] = a;
            searchQueue[49 + queueSize] = step;
            ++queueSize;
        }
        if (cell != 8) return false;
        return true;
    }

    // Returns a queued cell at the given search step that neighbours the given cell, or -1.
    private static int findAdjacentAtStep(int cell, int step) {
        int x = cell >>> 8;
        int y = cell & 0xff;
        for (int i = queueSize - 1; i >= 0; i--) {
            // The bounds tests stop a neighbour that would fall off the board from matching a
            // packed value. The scan runs from the newest entry backwards.
            if (searchQueue[i + 49] == step && (searchQueue[i] == (x + 1 << 8 | y) && x + 1 < 7
                    || searchQueue[i] == (x - 1 << 8 | y) && x > 0 || searchQueue[i] == (x << 8 | y + 1) && y + 1 < 7
                    || searchQueue[i] == (x << 8 | y - 1) && y > 0)) {
                return searchQueue[i];
            }
        }
        return -1;
    }

    // Follows the pipes from the entry cell; true when the flow reaches the goal.
    private static boolean tracePath() {
        int x = 0;
        int y = 0;
        pathSteps = 0;
        // Directions are 0 for -x, 1 for +x, 2 for -y and 3 for +y. The walk starts heading +y and
        // moves before reading any cell, so cell (0,0) is never inspected and the first cell read
        // is (0,1).
        int dir = 3;
        while (true) {
            if (dir == 2) {
                --y;
            } else if (dir == 3) {
                ++y;
            } else if (dir == 0) {
                --x;
            } else if (dir == 1) {
                ++x;
            }
            if (x < 0 || y < 0 || x >= 7 || y >= 7) return false;
            ++pathSteps;
            byte cell = boardCells[x + 7 * y];
            dir = turnDirection(cell, dir);
            // The turn is computed before this test, so reaching the goal returns true even when
            // the goal tile would reject the incoming direction.
            if (cell == 8) return true;
            // Running into a type 7 cell or either end of the goal range stops the trace as a
            // failure.
            if (cell == 7 || cell == goalType || cell == goalType + goalSpan - 1) return false;
            if (dir < 0) return false;
        }
    }

    private static boolean advanceFlow(boolean fast) {
        if (flowOver) return false;
        flashOn = true;
        // Fast mode multiplies the tick by eight. With a 50 ms tick, one step takes 24 calls
        // normally and 3 calls when fast.
        int step = (fast ? (GameScreen.lastInput << 3) : GameScreen.lastInput);
        flowTimer += step;
        ((GameCanvas) display).advanceChannel(2, step);
        ((GameCanvas) display).advanceChannel(0, step);
        ((GameCanvas) display).advanceChannel(3, step);
        ((GameCanvas) display).advanceChannel(1, step);
        // One board step is taken per 1200 accumulated units. Any excess is dropped when the timer
        // is reset to zero.
        if (flowTimer < 1200) return true;
        flowTimer = 0;
        // piecesLeft 2 comes from a type 7 tile on the previous step. That segment is recorded one
        // cell lower with frame 1.
        if (piecesLeft == 2) {
            piecesLeft = 2;
            tileValue = 1;
            segY += 13;
        }
        // piecesLeft 3 is set when the goal tile was entered, so the flow ends on the step after
        // it.
        if (piecesLeft == 3) {
            flowOver = true;
            flashOn = false;
            return false;
        }
        ++pathSteps;
        // Each finished segment is stored as a sprite index at 49+2i and a frame at 50+2i, with
        // its pixel position in searchQueue[2i] and [2i+1]. This reuses the search arrays, so a
        // path search result is overwritten once the flow runs.
        boardCells[49 + (linesCleared << 1)] = (byte) piecesLeft;
        boardCells[49 + (linesCleared << 1) + 1] = (byte) tileValue;
        searchQueue[linesCleared << 1] = segX;
        searchQueue[(linesCleared << 1) + 1] = segY;
        ++linesCleared;
        if (headDir == 2) --comboCount;
            else if (headDir == 3) ++comboCount;
            else if (headDir == 0) --chainCount;
            else if (headDir == 1) ++chainCount;
        if (chainCount < 0 || comboCount < 0 || chainCount >= 7 || comboCount >= 7) {
            flowOver = true;
            flashOn = false;
            return false;
        }
        // Row comboCount of the visited mask is kept at 147+row, one bit per column. 147 is 49
        // cells plus 98 segment bytes, so the mask sits just after the segment records.
        boardCells[147 + comboCount] |= 1 << chainCount;
        byte cell = boardCells[chainCount + 7 * comboCount];
        headDir = turnDirection(cell, headDir);
        // A tile that cannot be entered from headDir ends the flow. Its visited bit has already
        // been set above.
        if (headDir < 0) {
            flowOver = true;
            flashOn = false;
            return false;
        }
        // Cells are 13 pixels apart, so column 3 starts at x = 39.
        segX = chainCount * 13;
        segY = comboCount * 13;
        piecesLeft = 0;
        tileValue = 0;
        // Each new tile restarts all four channels at 5120 before its segment is chosen.
        initDisplay();
        switch (cell) {
        case 8:
            piecesLeft = 3;
            break;

        case 7:
            piecesLeft = 2;
            break;

        case 4:
            if (headDir == 0) {
                tileValue = 2;
            } else {
                tileValue = 5;
            }
            segX += 13;
            break;

        case 5:
            if (headDir == 0) {
                tileValue = 3;
            } else {
                tileValue = 7;
            }
            segX += 13;
            segY += 13;
            break;

        case 2:
            if (headDir != 2) {
                tileValue = 3;
                segY += 13;
                segX += 13;
            }
            piecesLeft = 1;
            break;

        case 1:
            if (headDir == 1) {
                tileValue = 5;
                segX += 13;
            } else {
                tileValue = 6;
                segY += 13;
            }
            piecesLeft = 1;
            break;

        case 6:
            if (headDir == 1) {
                tileValue = 1;
                segY += 13;
            } else {
                tileValue = 6;
                segY += 13;
            }
            break;

        case 3:
            if (headDir == 1) break;
            tileValue = 4;
            break;
        }
        boardView.setCell(chainCount, comboCount, boardCells[chainCount + 7 * comboCount]);
        ++flowLength;
        return true;
    }

    // Direction leaving a pipe tile when entered moving in the given direction, or -1 if blocked.
    private static int turnDirection(int type, int dir) {
        // Tile 1 passes horizontal flow, tile 2 passes vertical flow, and tiles 3 to 6 are
        // corners. For example, tile 3 turns leftward flow downward and upward flow rightward.
        // Goal tile 8 only accepts flow moving +y.
        switch (type) {
        case 8:
            if (dir == 3) return 3;
            break;

        case 1:
            if (dir == 0 || dir == 1) return dir;
            break;

        case 2:
            if (dir == 2 || dir == 3) return dir;
            break;

        case 3:
            if (dir == 0) return 3;
            if (dir == 2) return 1;
            break;

        case 4:
            if (dir == 1) return 3;
            if (dir == 2) return 0;
            break;

        case 5:
            if (dir == 1) return 2;
            if (dir == 3) return 0;
            break;

        case 6:
            if (dir == 0) return 2;
            if (dir == 3) return 1;
            break;
        }
        return -1;
    }

    private static void initDisplay() {
        ((GameCanvas) display).resetChannel(0, 5120, 0);
        ((GameCanvas) display).resetChannel(2, 5120, 2);
        ((GameCanvas) display).resetChannel(3, 5120, 3);
        ((GameCanvas) display).resetChannel(1, 5120, 1);
    }

    private static void paintGame(Graphics graphics) {
        if (!GameScreen.isQueueDone()) { drawOverlay(graphics); return; }
        if (gameState <= 2 || gameState == 100) return;
        boolean framed = gameState == 21 || gameState == 51;
        if (!framed || boardDirty) {
            // The subtraction happens before the shift. With screenHeight 160, the board top is
            // (35 >> 1) + 5 = 22.
            int boardTop = (GameScreen.screenHeight - 108 - 5 - 12 >> 1) + 5;
            int boardY = boardTop + 2;
            if (boardDirty || gameState == 22) {
                drawFrame(graphics, -1);
                firstFrame = false;
                fillPanel(graphics, 17, boardY - 1, 93, 93, 0xA292A, 0x144A4C);
            }
            graphics.translate(18, boardY);
            boardView.paint(graphics);
            if (flashOn || linesCleared > 1) ((GameCanvas) display).drawFlow(graphics, GameScreen.spriteBanks[4], piecesLeft, segX, segY, tileValue);
            Sprite[] spriteBank = GameScreen.spriteBanks[3];
            // Redraws every finished segment from the records written by advanceFlow.
            for (int i = 0; i < linesCleared; ++i) spriteBank[boardCells[49+(i<<1)]].draw(graphics, searchQueue[i<<1], searchQueue[(i<<1)+1], boardCells[49+(i<<1)+1]);
            spriteBank = GameScreen.spriteBanks[2];
            // displayX and displayY carry 14 fraction bits.
            spriteBank[0].draw(graphics, displayX >> 14, displayY >> 14, 0);
            if (dragging) spriteBank[1].draw(graphics, cursorX * 13, cursorY2 * 13, 0);
            // Undoes all translation at once, including any left by the painted objects.
            graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
            paintTime(graphics, boardTop + 108 - 2 - 11, 93, timeLeft, gameState == 16);
            boardDirty = false;
        }
        boolean closing = gameState == 22;
        if (framed || closing) {
            paintFrame(graphics, closing);
        } else if (gameState == 50) paintDialog(graphics);
    }

    private static void updateState3() {
        boolean prevPressed =
                GameScreen.isKeyHeld(2, 250) || GameScreen.isKeyHeld(20, 250);
        boolean nextPressed =
                GameScreen.isKeyHeld(5, 250) || GameScreen.isKeyHeld(22, 250);
        boolean upPressed =
                GameScreen.isKeyHeld(1, 250) || GameScreen.isKeyHeld(18, 250);
        boolean downPressed =
                GameScreen.isKeyHeld(6, 250) || GameScreen.isKeyHeld(24, 250);
        boolean confirmPressed =
                GameScreen.isKeyHeld(8, 250) || GameScreen.isKeyHeld(21, 250);

        // A cheat result jumps straight to win (0) or loss (1) handling.
        if (gameState > 2) {
            switch (GameScreen.checkCheat()) {
                case 0:
                    boardDirty = true;
                    gameState = 7;
                    break;
                case 1:
                    boardDirty = true;
                    gameState = 8;
                    break;
            }
        }

        // In the digit round, boardCells[0..] hold the hidden digits and [10..] the guesses, where
        // 10 means blank. [20..] hold the hint per column: 3 matched, 1 guess too low, 0 too high,
        // 2 no hint.
        switch (gameState) {
            case 50:
                if (isDialogDone()) { gameState = 5; }
                break;

            case 21: advanceWhen(upPressed, downPressed, confirmPressed, 22); break;

            case 49: startDialog(); gameState = 50; break;
            case 5: {
                elapsedTime += GameScreen.lastInput;
                timeLeft -= GameScreen.lastInput;

                if (nextPressed) {
                    selectedCol = (selectedCol + 1) % columns;
                } else if (prevPressed) {
                    selectedCol = (selectedCol + columns - 1) % columns;
                }

                // A matched column (hint 3) is locked against edits.
                if (upPressed && boardCells[20 + selectedCol] != 3) {
                    // Up from blank (10) gives 0; otherwise the digit wraps from 9 to 0.
                    if (boardCells[10 + selectedCol] < 10) {
                        boardCells[10 + selectedCol] = (byte) ((boardCells[10 + selectedCol] + 1) % 10);
                    } else {
                        boardCells[10 + selectedCol] = 0;
                    }
                    boardCells[20 + selectedCol] = 2;
                } else if (downPressed && boardCells[20 + selectedCol] != 3) {
                    // Down wraps 0 to 9, and from blank it gives (10 + 9) % 10 = 9.
                    boardCells[10 + selectedCol] = (byte) ((boardCells[10 + selectedCol] + 9) % 10);
                    boardCells[20 + selectedCol] = 2;
                }

                if (blinkOn && elapsedTime > 200) {
                    blinkOn = false;
                    boardDirty = true;
                }

                // Running out of time forces a guess with the current digits. Time then stays at
                // zero, so a guess is forced every tick until the round ends.
                if (timeLeft <= 0) {
                    confirmPressed = true;
                    timeLeft = 0;
                }

                if (!confirmPressed && timeLeft > 0) {
                    break;
                }

                blinkOn = true;
                elapsedTime = 0;
                int matched = 0;
                for (int i = 0; i < columns; ++i) {
                    if (boardCells[i + 10] == boardCells[i]) {
                        boardCells[i + 20] = 3;
                        ++matched;
                    } else if (boardCells[i + 10] < boardCells[i]) {
                        boardCells[i + 20] = 1;
                    } else {
                        boardCells[i + 20] = 0;
                    }
                }
                // Every evaluated guess costs one move, including a winning one. A win is checked
                // before running out of moves.
                --movesLeft;

                if (matched >= columns) { gameState = 7; break; }
                if (movesLeft <= 0) { gameState = 8; break; }
                break;
            }

            case 99: {
                elapsedTime += GameScreen.lastInput;
                boardDirty = true;
                if (elapsedTime > 2000) { gameState = 21; nextState = 100; break; }
                break;
            }

            case 7: {
                // maxTime is the starting time minus 4000 per column, so the bonus can exceed its
                // base. Stage 0 starts at 40000 with maxTime 24000, and 30000 left gives 30000 *
                // 800 / 24000 + 1 = 1001.
                int bonus = timeLeft * (800 + stage * 100) / maxTime + 1;
                int moves = maxMoves - movesLeft;
                // The second argument is true when fewer than five guesses were used.
                showResult(bonus, moves < 5);
                gameState = 6;
                break;
            }

            case 8: showScreenText(0); gameState = 6; break;

            case 6: {
                elapsedTime = 0;
                for (int i = 0; i < columns; ++i) {
                    // The answer is copied into the guesses so that state 99 shows it for two
                    // seconds.
                    boardCells[i + 10] = boardCells[i];
                }
                gameState = 99;
                break;
            }

            case 51: handleConfirm(confirmPressed, upPressed, downPressed); break;

            case 22: gameState = nextState; boardDirty = true; break;

            case 0: ((GameCanvas) (display = GameScreen.instance)).reset(); gameState = 1; break;
            case 1: GameScreen.enqueueLoad(4096, 2); gameState = 2; break;
            case 100: {
                gameState = 2;
                if (!awaitingInput && advanceRequested) {
                    // From stage 2 on, awaitingInput is set and this branch no longer advances the
                    // stage.
                    if (++stage >= 2) { awaitingInput = true; break; }
                    break;
                }
                if (!bonusRound) { endRound(); break; }
                gameState = 51;
                showTitle();
                break;
            }

            case 2: {
                elapsedTime = 0;
                // Each stage cuts 1000 ms per column, adds a column and removes a move. Stage 1
                // has 5 columns, 7 moves and 45000 ms.
                int spawnStep = 10000 - stage * 1000;
                movesLeft = maxMoves = 8 - stage;
                columns = 4 + stage;
                timeLeft = 0;
                timeLeft += spawnStep * columns;
                maxTime = timeLeft;
                maxTime -= 4000 * columns;
                selectedCol = 0;
                boardDirty = true;
                blinkOn = false;

                for (int i = 0; i < columns; ++i) {
                    boardCells[i] = (byte) randomInt(10);
                    boardCells[i + 10] = 10;
                    boardCells[i + 20] = 2;
                }

                gameState = 3;
                break;
            }

            case 3: playMessageThenState(21, 4); break;

            case 4: queueStateAfterSound(21, 49); break;
        }
    }

    /**
     * The fill stays inside the one-pixel outline.
     */
    private static void fillPanel(Graphics graphics, int x, int y, int width, int height, int fillColor, int borderColor) {
        graphics.setColor(fillColor);
        graphics.fillRect(x + 1, y + 1, width - 2, height - 2);
        drawRectOutline(graphics, x, y, width, height, borderColor);
    }

    /**
     * Corner pixels are left out, giving a rounded one-pixel outline.
     */
    static void drawRectOutline(Graphics graphics, int x, int y, int width, int height, int color) {
        graphics.setColor(color);
        graphics.drawLine(x + 1, y, x + width - 2, y);
        graphics.drawLine(x + 1, y + height - 1, x + width - 2, y + height - 1);
        graphics.drawLine(x, y + 1, x, y + height - 2);
        graphics.drawLine(x + width - 1, y + 1, x + width - 1, y + height - 2);
    }

    private static void paintPlayfield(Graphics graphics) {
        if (!GameScreen.isQueueDone()) { drawOverlay(graphics); return; }
        if (gameState == 100 || gameState <= 2) return;

        boolean inDialog = gameState == 21 || gameState == 51;
        if (!inDialog || boardDirty) {
            // Toggles every 128 ms. It blinks the revealed answer and bobs the hint arrows by one
            // pixel.
            int blink = elapsedTime >> 7 & 1;
            Sprite[] banks = GameScreen.spriteBanks[2];
            int graphH = banks[16].height + 32;
            int maxH = graphH + 28 + 3 + banks[14].height;
            short cellW = banks[13].width;
            short graphW = banks[16].width;
            // Centred on a 128 pixel wide screen; the shift applies after the subtraction.
            int graphX = 128 - graphW >> 1;
            int graphY = (GameScreen.screenHeight - maxH - 11 - 5 - 12 >> 1) + 5;
            int moveY = graphY + banks[16].height + 1;
            int valueY = moveY + 28 + 1 + 3;

            if (boardDirty || gameState == 22) {
                drawFrame(graphics, -1);
                firstFrame = false;
                fillPanel(graphics, graphX - 2, graphY - 2, graphW + 4, maxH + 4, 0xA292A, 0x144A4C);
                graphics.setColor(0x144A4C);
                graphics.fillRect(graphX, moveY + 28 + 1, graphW, 32);
                fillPanel(graphics, 11, valueY, 106, 11, 0x72425, 0xA7D77);
                ((GameCanvas) GameScreen.instance).drawText(graphics, getString(0, 86), 11, valueY + 11, 0);
            }

            banks[16].draw(graphics, graphX, graphY, 0);
            fillPanel(graphics, graphX, moveY, graphW, 28, 0, 0x13484A);
            int baseX = 128 - columns * cellW >> 1;
            banks[13].draw(graphics, baseX + selectedCol * cellW, moveY, 0);

            for (int i = 0; i < columns; ++i) {
                // While the answer is shown (state 99), the digits alternate with the blank
                // sprite.
                if (gameState == 99 && blink == 0) {
                    banks[10].draw(graphics, baseX, moveY, 0);
                } else {
                    banks[0 + boardCells[i + 10]].draw(graphics, baseX, moveY, 0);
                }

                byte stateCell = boardCells[i + 20];
                if (stateCell >= 3) {
                    banks[18].draw(graphics, baseX, valueY, 0);
                } else {
                    banks[17].draw(graphics, baseX, valueY, 0);
                    if (boardCells[i + 10] != 10) {
                        if (stateCell == 1) {
                            banks[12].draw(graphics, baseX, graphY - blink, 0);
                        } else if (stateCell == 0) {
                            banks[11].draw(graphics, baseX, graphY + blink, 0);
                        }
                    }
                }
                baseX += cellW;
            }

            int barY = valueY + 11 + 8 + 3;
            graphics.setColor(0);
            graphics.fillRect(11, barY, 106, 4);
            graphics.setColor(0xE25F4E);
            // The bar uses 16.16 fixed point. 6750208 is 103 << 16, the bar width, split into
            // maxMoves parts. With 8 moves each part is 843776, about 12.9 px, and 8 moves left
            // fills all 103 px.
            int step = 6750208 / maxMoves;
            graphics.fillRect(12, barY + 1, step * movesLeft >> 16, 2);
            graphics.setColor(0);
            // 720896 is 11 << 16, the bar's left edge. Dividers go only between parts, never at
            // either end.
            for (int x = 720896 + (maxMoves - 1) * step; x > 720896; x -= step) {
                graphics.drawLine(x >> 16, barY, x >> 16, barY + 4 - 1);
            }

            barY += 4 + 3 + 2;
            int imgX = graphX;
            if (blinkOn) {
                banks[15].draw(graphics, imgX, barY, 0);
            } else {
                banks[14].draw(graphics, imgX, barY, 0);
            }

            ((GameCanvas) GameScreen.instance).drawText(graphics, getString(0, 85), 64, barY - 1, 1);
            paintTime(graphics, graphY + maxH + 4, graphW + 4, timeLeft, false);
        }

        // Cleared even when nothing was redrawn, whereas paintGame clears it only after a redraw.
        boardDirty = false;
        boolean showingFrame = gameState == 22;
        if (inDialog || showingFrame) {
            paintFrame(graphics, showingFrame);
        } else if (gameState == 50) paintDialog(graphics);
    }

    private static void endRound() {
        // The best score is kept only when resumeSaved is set.
        if (!resumeSaved) {
            bestScore2 = 0;
        }
        prepareRound();
        finishGame();
        // Clears key state so that a key still held does not act on the next screen.
        GameScreen.keyState = 0;
    }

    // Draws the time label and the remaining time as m:ss, blinking during the last four seconds.
    private static void paintTime(Graphics graphics, int y, int width, int time, boolean forceBlink) {
        int x = 128 - width >> 1;
        fillPanel(graphics, x, y, width, 11, 0, 0x144A4C);
        // The label is fetched once and then reused.
        if (pendingString == null) {
            pendingString = getString(0, 65);
        }
        messageBuffer.setLength(0);
        messageBuffer.append(pendingString);
        drawWrappedText(graphics, messageBuffer, x + 3, y, 4);
        messageBuffer.setLength(0);
        // time is in milliseconds, so 75000 shows as 1:15.
        int m = time / 60000;
        int rest = time - m * 60000;
        messageBuffer.append(m);
        messageBuffer.append(':');
        m = rest / 1000;
        if (m < 10) {
            messageBuffer.append('0');
        }
        messageBuffer.append(m);
        // Within the last four seconds the value blinks every 128 ms, unless forceBlink keeps it
        // shown.
        if (time > 4000 || (time >> 7 & 1) == 0 || forceBlink) {
            ((GameCanvas) GameScreen.instance).drawText(graphics, messageBuffer, (128 - ((GameCanvas) GameScreen.instance).textWidth(messageBuffer) >> 1) + 35, y, 0);
        }
    }

    /**
     * Keeps focusRow between scrollRow + 1 and scrollRow + 3. scrollOffset is scrollRow in 16.16
     * fixed point at 3 pixels per row (196608 = 3 << 16). If both tests apply, the second one
     * wins.
     */
    private static void clampScroll() {
        if (focusRow > scrollRow + 3) {
            int offset = (scrollRow = focusRow - 3) * 196608;
            scrollOffset = offset;
        }
        if (scrollRow > focusRow - 1) {
            int offset = (scrollRow = focusRow - 1) * 196608;
            scrollOffset = offset;
        }
    }

    private static void drawFramedRect(Graphics graphics, int x, int y, int width, int height, int borderColor, int innerColor, int cornerColor) {
        graphics.setColor(borderColor);
        graphics.drawLine(x + 1, y, x + width - 2, y);
        graphics.drawLine(x + 1, y + height - 1, x + width - 2, y + height - 1);
        graphics.drawLine(x, y + 1, x, y + height - 2);
        graphics.drawLine(x + width - 1, y + 1, x + width - 1, y + height - 2);
        // A negative colour skips that layer.
        if (cornerColor >= 0) {
            graphics.setColor(cornerColor);
            graphics.drawLine(x, y, x, y);
            graphics.drawLine(x + width - 1, y, x + width - 1, y);
            graphics.drawLine(x, y + height - 1, x, y + height - 1);
            graphics.drawLine(x + width - 1, y + height - 1, x + width - 1, y + height - 1);
        }
        if (innerColor >= 0) {
            graphics.setColor(innerColor);
            int dy = 1;
            int dx = 1;
            int h = height - 2;
            int w = width - 2;
            graphics.drawLine(x + dx, y + dy, x + dx + w - 1, y + dy);
            graphics.drawLine(x + dx, y + dy + h - 1, x + dx + w - 1, y + dy + h - 1);
            graphics.drawLine(x + dx, y + dy, x + dx, y + dy + h - 1);
            graphics.drawLine(x + dx + w - 1, y + dy, x + dx + w - 1, y + dy + h - 1);
        }
    }

    private static void fillFramedRect(Graphics graphics, int x, int y, int width, int height, int borderColor, int innerColor, int cornerColor) {
        drawFramedRect(graphics, x, y, width, height, borderColor, innerColor, cornerColor);
        if (innerColor >= 0) {
            graphics.setColor(innerColor);
            graphics.fillRect(x + 2, y + 2, width - 4, height - 4);
        }
    }

    private static void setText(StringBuffer sb, String s) {
        sb.setLength(0);
        sb.append(s);
    }

    private static void queueStateAfterSound(int replyState, int nextWait) {
        int slot = mapScreenType(difficulty);
        // Each slot's message is shown only the first time. Later calls go straight to state 49.
        if (slotEnabled[slot]) {
            slotEnabled[slot] = false;
            gameState = replyState;
            nextState = 49;
            showMessageKey(frameDelays[slot]);
        } else {
            gameState = 49;
        }
    }

    private static void playMessageThenState(int nextState, int wait) {
        if (!advanceRequested && pendingText != null && pendingText.length() > 0) {
            gameState = nextState;
            // The parameter nextState hides the field of the same name, so the field is named in
            // full here.
            GameFlow.nextState = wait;
            copyBuffer(messageBuffer, pendingText);
            showBuffer2(messageBuffer);
        } else {
            gameState = wait;
        }
    }
}
