import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameScreen
{
    // -------------------- Field declarations --------------------

    // Layout heights derived from the screen height.
    private static final int messageAreaHeight = Engine.screenHeight - 20 - 16 - 28 - 3;
    private static final int messageTextHeight = messageAreaHeight - 4;
    private static final int listAreaHeight = Engine.screenHeight - 50 - 20;

    private static boolean mirrored = false;
    private static boolean upperHalf = false;
    private static final int[] timerFrames = {42, 41, 40, 39, 38, 37, 36, 35, 34, 33, 32};
    private static final int[] arrowFrames = {43, 44};
    private static final int[] markerFrames = {45, 46};
    private static int selectedItem = 0;
    private static StringBuffer scoreText = new StringBuffer();
    private static StringBuffer countText = new StringBuffer();
    private static StringBuffer tempText = new StringBuffer();
    private static StringBuffer labelText = new StringBuffer();
    private static int activeMenu = -1;
    private static int messageLine;
    private static int messageLineCount;
    static boolean screenDirty = true;          // repaint whole screen this frame
    private static boolean firstPaint = true;
    private static int inputDelay = 0;
    private static int cursor;
    private static int scrollOffset = 0;
    private static StringBuffer[] menuItems = new StringBuffer[21];
    private static boolean[] menuItemEnabled = new boolean[21];
    private static int menuPage = 1;
    private static StringBuffer[] historyLines = new StringBuffer[10];
    private static int historyTop = 0;
    private static int historyCursor = 0;
    private static int textSection = -1;
    private static int dialogX;
    private static int dialogY;
    private static int dialogWidth;
    private static Image backgroundImage;
    private static int messageScroll = 0;
    private static StringBuffer textBuffer = new StringBuffer(64);

    // Screen state machine.
    private static int state = 0;
    private static int returnState;
    private static int stateStart;
    static boolean needsRedraw;                 // full repaint required

    // String indices per game mode.
    private static final int[] titleTextIds = {49, 46, 38, 49, 49, 46, 49, 49, 103, 49};
    private static final int[] winTextIds = {75, 79, 72, 75, 117, 79, 75, 77, 107, 75};
    private static final int[] loseTextIds = {76, 116, 73, 76, 119, 116, 76, 78, 106, 76};

    private static final byte[] unlockedLevels = new byte[10];
    private static int playTime;
    private static int stateClock;
    private static int mode = 5;
    private static int attemptsLeft;
    private static int totalScore;
    private static int roundScore;
    private static int level;
    private static boolean finalLevel;
    private static boolean careerMode = false;
    private static Engine game;
    private static Sound sound;

    // Code-breaking board: row 0 holds the secret code, rows 1..10 the guesses.
    // Each row is 5 bytes: 4 colour indices and a hint byte
    // (exact matches in the high nibble, colour-only matches in the low nibble).
    private static final byte[] board = new byte[160];
    private static String loadedName = null;
    private static final int[] pegColors = {14835522, 5011444, 11956148, 16112319, 13872706, 785293};
    private static int colorCount;
    private static int guessRow;
    private static int pegIndex;
    private static int selectedColor;
    private static int scrollY;
    private static int scrollTarget;
    private static int scrollSteps;
    private static boolean rowsDirty;           // redraw the status rows
    private static boolean solved;
    private static final String[] levelNames = new String[4];
    private static boolean messageOpen = false;  // text message is being displayed
    private static boolean lastWon;
    private static boolean offerRetry;

    private static int bannerTime;
    private static int bannerElapsed;
    private static StringBuffer bannerText;

    private static StringBuffer lineBuffer = new StringBuffer();
    private static StringBuffer[] lines;
    private static int[] lineIds;                // per-slot line index (-1 = empty)
    private static int lineCount;
    private static int[] pendingLines;           // pending source line indices to append
    private static int pendingCount;
    private static int[] lineOffsets;            // line index -> start offset in the text resource
    private static final int[] sectionIds;
    private static int sectionIndex;

    private static void showMessageKey(int key)
    {
        textBuffer.setLength(0);
        textBuffer.append(getString(0, key));
        showBuffer2(textBuffer);
    }

    private static void showResult(int r, boolean bonus)
    {
        textBuffer.setLength(0);
        if (careerMode)
        {
            if (finalLevel)
            {
                int off = titleTextIds[mode];
                Engine.appendFormattedText(textBuffer, getString(0, 60), getString(0, off));
            }
            else
            {
                Engine.appendFormatted(textBuffer, getString(0, 66), level + 1);
                Engine.appendFormatted(textBuffer, getString(0, 67), 3);
            }
        }
        textBuffer.append(getString(0, winTextIds[mode]));
        roundScore = r;
        if (bonus)
        {
            // Example: r = 800 with the bonus gives 1300.
            roundScore += 500;
            Engine.appendFormatted(textBuffer, getString(0, 64), 500);
        }
        // In demo mode both scores are pinned to 1.
        if (Engine.demoMode)
        {
            roundScore = 1;
            totalScore = 1;
        }
        else
        {
            totalScore += roundScore;
        }
        String msgScore = null;
        if (careerMode)
        {
            msgScore = getString(0, 61);
        }
        else
        {
            msgScore = getString(0, 63);
        }
        Engine.appendFormatted(textBuffer, msgScore, roundScore);
        if (careerMode)
        {
            msgScore = getString(0, 62);
            Engine.appendFormatted(textBuffer, msgScore, totalScore);
            // The best score is only submitted on the final level of a career.
            if (finalLevel && updateScoreIfHigher(mode, totalScore)) textBuffer.append(getString(0, 70));
        }
        showBuffer2(textBuffer);
        roundScore = 0;
        lastWon = true;
    }

    private static void showScreenText(int screen)
    {
        textBuffer.setLength(0);
        if (mode == 1 && attemptsLeft <= 0)
        {
            textBuffer.append(getString(0, 80));
        }
        else
        {
            textBuffer.append(getString(0, loseTextIds[mode]));
        }
        if (Engine.demoMode)
        {
            roundScore = 0;
            totalScore = 0;
        }
        else
        {
            roundScore = 0;
            totalScore = totalScore;
        }
        if (careerMode)
        {
            Engine.appendFormatted(textBuffer, getString(0, 61), roundScore);
            Engine.appendFormatted(textBuffer, getString(0, 62), totalScore);
            if (updateScoreIfHigher(mode, totalScore)) textBuffer.append(getString(0, 70));
        }
        showBuffer2(textBuffer);
        finalLevel = true;
        lastWon = false;
    }

    private static void showBuffer2(StringBuffer text)
    {
        // Closes an open message first, so its text page is ended before a new one opens.
        if (messageOpen) clearMessage();
        messageOpen = true;
        messageScroll = 0;
        initList();
        showBuffer(text);
        needsRedraw = true;
    }

    private static void clearMessage()
    {
        if (messageOpen)
        {
            messageOpen = false;
            endTextPage();
        }
        setSelection(-1, 1);
    }

    private static void advanceWhen(boolean dpadUp, boolean dpadDown, boolean fire, int next)
    {
        drawPanel(dpadUp, dpadDown);
        // Key 27 works the same as fire.
        if (fire || ((Game) Engine.instance).isKeyPressed((byte) 27))
        {
            clearMessage();
            needsRedraw = true;
            inputDelay = 0;
            state = next;
        }
    }

    private static void paintFrame(Graphics g5, boolean ok)
    {
        if (!ok) setSelection(4, 1);
        // Graphics.translate is cumulative, so translating by the negated current offset returns
        // the origin to 0,0.
        g5.translate(-g5.getTranslateX(), -g5.getTranslateY());
        resetClip2(g5);
        drawTextArea(g5, ok, true);
        // After state 14 the whole board is repainted on the next frame.
        needsRedraw = ok;
    }

    private static void showTitle()
    {
        if (messageOpen)
        {
            clearMessage();
        }
        messageOpen = true;
        textBuffer.setLength(0);
        if (lastWon)
        {
            textBuffer.append(getString(0, 69));
        }
        else
        {
            textBuffer.append(getString(0, 68));
        }
        openPrompt(textBuffer, getString(0, 4), getString(0, 5), 1, 0, true);
    }

    private static void handleConfirm(boolean a5, boolean a, boolean b)
    {
        drawPromptPanel(a, b, false);
        if (a5 || ((Game) Engine.instance).isKeyPressed((byte) 27))
        {
            // Choice 1 saves scores and restarts the stage as a staged start; any other choice
            // ends the round.
            if (promptChoice() == 1)
            {
                saveScores();
                restartStage();
            }
            else
            {
                endRound();
            }
            clearMessage();
        }
    }

    private static void startDialog()
    {
        if (careerMode)
        {
            bannerTime = 0;
            bannerElapsed = 0;
            Engine.appendFormatted(bannerText = new StringBuffer(), getString(0, 66), level + 1);
            Engine.appendFormatted(bannerText, getString(0, 67), 3);
        }
    }

    private static boolean isDialogDone()
    {
        if (!careerMode)
        {
            return true;
        }
        // The banner stays for at least two seconds unless a key is pressed.
        if (bannerElapsed <= 2000 && !((Game) Engine.instance).anyKeyPressed())
        {
            return false;
        }
        bannerText = null;
        bannerTime = 0;
        needsRedraw = true;
        return true;
    }

    private static void paintDialog(Graphics g5)
    {
        if (!careerMode)
        {
            return;
        }
        bannerTime += Engine.frameTime;
        // Centres a 12-pixel bar: a 160-pixel screen gives 74.
        int offset = (Engine.screenHeight - 12) >> 1;
        drawBar(g5, offset, 12);
        bannerElapsed += Engine.frameTime;
        drawWrappedText(g5, bannerText, 64, offset + 1, 1);
    }

    private static void resetGame()
    {
        loadedName = null;
        clearMessage();
        // Images from index 2 on are dropped; the first two entries are kept.
        for (int i = 2; i < Engine.images.length; ++i)
        {
            Engine.images[i] = null;
        }
        if (sound != null)
        {
            sound.release();
            sound = null;
        }
        ((Game) Engine.instance).stopSounds();
    }

    private static void markLevelSeen(int stageLevel)
    {
        int i = mapScreenType(stageLevel);
        // Only raises the unlock value, never lowers it.
        if (unlockedLevels[i] < 3)
        {
            unlockedLevels[i] = 3;
        }
    }

    private static void restartStage()
    {
        enterScreen(mode, 0, careerMode, true);
    }

    // Variant modes share the unlock slot of their base mode.
    private static int mapScreenType(int stageLevel)
    {
        int mapped = stageLevel;
        if (mapped == 6 || mapped == 9)
        {
            mapped = 0;
        }
        else if (mapped == 7)
        {
            mapped = 3;
        }
        else if (mapped == 8)
        {
            mapped = 2;
        }
        return mapped;
    }

    private static void enterScreen(int stageLevel, int key, boolean shootOpen, boolean stagedStart)
    {
        mode = stageLevel;
        Engine.resetKeys();
        int mapped = mapScreenType(stageLevel);
        if (!stagedStart)
        {
            resetGame();
            loadScores();
        }
        totalScore -= roundScore;
        roundScore = 0;
        // A fresh entry, or a staged restart after a win, starts from the given level with total
        // and play time zeroed. A staged restart after a loss keeps the level and total.
        if (!stagedStart || lastWon)
        {
            level = key;
            totalScore = 0;
            playTime = 0;
        }
        careerMode = shootOpen;
        offerRetry = shootOpen;
        // A round is final outside career mode, at level 2, or when the next level is not yet
        // unlocked. Example: key 0 with an unlock value of 3 gives 1 >= 3, false, so more levels
        // follow.
        finalLevel = !careerMode || level >= 2 || key + 1 >= unlockedLevels[mapped];
        needsRedraw = true;
        state = 0;
        returnState = 0;
        if (stagedStart)
        {
            // Every staged mode listed here jumps to state 2, skipping one-time setup so a restart
            // only draws a new code. Other modes start at 0.
            switch (mode)
            {
                case 1:
                    state = 2;
                    break;
                case 2:
                case 8:
                    state = 2;
                    break;
                case 3:
                case 7:
                    state = 2;
                    break;
                default:
                    break;
            }
            returnState = state;
        }
    }

    static void update()
    {
        // Play time also counts frames spent loading resources.
        playTime += Engine.frameTime;
        if (!Engine.isReady())
        {
            Engine.loadResources();
            return;
        }
        // Checked before mode dispatch, so suspending takes precedence over any input this frame.
        if (((Game) Engine.instance).isCommandPressed((byte) 29))
        {
            suspend();
            return;
        }
        switch (mode)
        {
            case 0:
            case 4:
            case 9:
                updateState2();
                break;
            case 1:
                updateState3();
                return;
            case 2:
            case 8:
            {
                final int keyMask = 250;
                boolean left = Engine.isKeyHeld(2, keyMask) || Engine.isKeyHeld(20, keyMask);
                boolean right = Engine.isKeyHeld(5, keyMask) || Engine.isKeyHeld(22, keyMask);
                boolean up = Engine.isKeyHeld(1, keyMask) || Engine.isKeyHeld(18, keyMask);
                boolean down = Engine.isKeyHeld(6, keyMask) || Engine.isKeyHeld(24, keyMask);
                boolean confirm = Engine.isKeyHeld(8, keyMask) || Engine.isKeyHeld(21, keyMask);
                int time = stateClock - stateStart;
                int nextState = -1;
                // Once setup is past, command 0 jumps straight to the win state and command 1 to
                // the loss state, whatever state the round was in.
                if (state > 2)
                {
                    int cmd = Engine.pollCommand();
                    if (cmd == 0)
                    {
                        needsRedraw = true;
                        state = 8;
                    }
                    else if (cmd == 1)
                    {
                        needsRedraw = true;
                        state = 9;
                    }
                }
                switch (state)
                {
                    case 0:
                        ((Game) (game = Engine.instance)).initBoard();
                        nextState = 1;
                        break;
                    case 1:
                        levelNames[0] = getString(0, 108);
                        levelNames[1] = getString(0, 109);
                        levelNames[2] = getString(0, 110);
                        levelNames[3] = getString(0, 111);
                        nextState = 2;
                        break;
                    case 2:
                    {
                        scrollSteps = 0;
                        guessRow = 0;
                        pegIndex = 0;
                        scrollTarget = 0;
                        scrollY = 0;
                        selectedColor = 0;
                        solved = false;
                        boolean col = false;
                        switch (level)
                        {
                            case 0:
                                colorCount = 5;
                                break;
                            case 1:
                                colorCount = 6;
                                break;
                            case 2:
                                colorCount = 6;
                                col = true;
                                break;
                            default:
                                break;
                        }
                        // Pick the secret code; colours may repeat only on the hardest level.
                        for (int i = 0; i < 4; i++)
                        {
                            int iColor = randomInt(colorCount);
                            if (!col)
                            {
                                // On a clash the colour is bumped, wrapping at colorCount, and the
                                // scan over earlier pegs restarts. With 5 or 6 colours and only 4
                                // pegs a free colour always exists, so the loop ends.
                                while (true)
                                {
                                    boolean dup = false;
                                    int j = 0;
                                    while (j < i)
                                    {
                                        if (board[j] != iColor)
                                        {
                                            ++j;
                                            continue;
                                        }
                                        dup = true;
                                        iColor++;
                                        if (iColor == colorCount) iColor = 0;
                                        break;
                                    }
                                    if (!dup)
                                    {
                                        break;
                                    }
                                }
                            }
                            board[i] = (byte) iColor;
                        }
                        nextState = 20;
                        needsRedraw = true;
                        rowsDirty = true;
                        break;
                    }
                    case 3:
                        nextState = 5;
                        break;
                    case 4:
                    {
                        // One row in 14-bit fixed point: 12 << 14 = 196608, matching the 12-pixel
                        // row pitch used when painting. The cap lets the view move up by at most
                        // seven rows.
                        int scroll = 196608;
                        if (up && scrollTarget < scroll * 7)
                        {
                            scrollTarget += scroll;
                            scrollSteps++;
                        }
                        if (down && scrollTarget > 0)
                        {
                            scrollTarget -= scroll;
                            scrollSteps--;
                        }
                        if (right && selectedColor < colorCount - 1)
                        {
                            ++selectedColor;
                        }
                        if (left && selectedColor > 0)
                        {
                            --selectedColor;
                        }
                        // Eases scrollY toward scrollTarget in 14-bit fixed point. Shift binds
                        // looser than minus, so the gap is divided by 128 first. Example: a
                        // one-row gap (196608) and a 50 ms frame give 1536 * ((163 * 50) >> 7 =
                        // 63) = 96768, about half the gap. The factor reaches 128, the whole gap,
                        // at about 101 ms per frame.
                        scrollY += (scrollTarget - scrollY >> 7) * (163 * Engine.frameTime >> 7);
                        if (confirm)
                        {
                            nextState = 6;
                        }
                        break;
                    }
                    case 5:
                        rowsDirty = true;
                        guessRow++;
                        // The new row's hint byte is cleared before its pegs are entered.
                        board[guessRow * 5 + 4] = 0;
                        clampScroll();
                        pegIndex = 0;
                        nextState = 4;
                        break;
                    case 6:
                        clampScroll();
                        // Stores the peg, then advances; the fourth peg sends the guess to
                        // scoring.
                        board[guessRow * 5 + pegIndex++] = (byte) selectedColor;
                        if (pegIndex == 4)
                        {
                            nextState = 7;
                        }
                        else
                        {
                            nextState = 4;
                        }
                        break;
                    case 7:
                    {
                        // Score the guess; bit 0x80 marks pegs already matched.
                        int hits = 0;
                        int guessBase = guessRow * 5;
                        for (int i = 0; i < 4; i++)
                        {
                            if (board[guessBase + i] == board[i])
                            {
                                // Setting bit 0x80 makes the byte negative, so a matched peg can
                                // no longer equal any colour index in the colour-only pass below.
                                // This is how each peg is counted at most once.
                                board[guessBase + i] |= 0x80;
                                board[i] |= 0x80;
                                ++hits;
                            }
                        }
                        int remaining = 0;
                        for (int i = 0; i < 4; i++)
                        {
                            byte guessColor = board[guessBase + i];
                            if ((guessColor & 0x80) != 0)
                                continue;
                            for (int j = 0; j < 4; j++)
                            {
                                // Only unmarked secret pegs can match here, since marked ones are
                                // negative. The first match is marked and the search stops, so a
                                // guess colour pairs with at most one secret peg.
                                if (guessColor == board[j])
                                {
                                    board[j] |= 0x80;
                                    ++remaining;
                                    break;
                                }
                            }
                        }
                        // The marks must be cleared before the hint is stored and before row 0 is
                        // used for the next guess. Otherwise later comparisons would fail and the
                        // colour lookups when painting would get negative indices.
                        for (int i = 0; i < 4; i++)
                        {
                            board[i] &= ~0x80;
                            board[guessBase + i] &= ~0x80;
                        }
                        // Example: 2 exact and 1 colour-only match give (2 << 4) | 1 = 0x21.
                        board[guessRow * 5 + 4] = (byte) ((hits << 4) | remaining);
                        if (hits == 4)
                        {
                            nextState = 8;
                        }
                        else if (guessRow == 10)
                        {
                            nextState = 9;
                        }
                        else
                        {
                            nextState = 5;
                        }
                        break;
                    }
                    case 8:
                    {
                        solved = true;
                        rowsDirty = true;
                        // guessRow is at least 1 once a guess has been scored, so rows 1 to 10
                        // give 10 down to 1; the cap only matters when guessRow is 0. Example:
                        // solving on row 3 gives 800, plus the 500 bonus.
                        int attempts = 10 - guessRow + 1;
                        if (attempts > 10) attempts = 10;
                        showResult(attempts * 100, guessRow <= 3);
                        nextState = 12;
                        break;
                    }
                    case 9:
                        showScreenText(0);
                        nextState = 12;
                        break;
                    case 10:
                        if (time > 0)
                        {
                            nextState = 0;
                        }
                        break;
                    case 11:
                        // state is set first so that the early break below starts a fresh code at
                        // the next level.
                        state = 2;
                        if (careerMode && !finalLevel)
                        {
                            // Moves on while the new level is below 2 and its unlock value exceeds
                            // level + 1. Otherwise the advanced level is played as the final one.
                            if (++level < 2 && level + 1 < unlockedLevels[mode])
                            {
                                break;
                            }
                            finalLevel = true;
                        }
                        else
                        {
                            if (offerRetry)
                            {
                                state = 51;
                                showTitle();
                            }
                            else
                            {
                                endRound();
                            }
                        }
                        break;
                    case 12:
                    {
                        // Reveal the secret code row by row over one second.
                        int animationMs = 1000;
                        if (time > animationMs)
                        {
                            nextState = 13;
                            returnState = 11;
                        }
                        else
                        {
                            // Rows are revealed newest first by copying the secret over each guess
                            // row's four colours; the hint bytes are kept. Example: guessRow 4 at
                            // time 500 gives 5 * 500 / 1000 = 2, so board rows 4 and 3 are
                            // overwritten.
                            int revealed = time * (guessRow + 1) / animationMs;
                            if (revealed > guessRow) revealed = guessRow;
                            int guessBase = guessRow * 5;
                            for (int row = 0; row < revealed; ++row)
                            {
                                for (int i = 0; i < 4; i++)
                                {
                                    board[guessBase + i] = board[i];
                                }
                                guessBase -= 5;
                            }
                        }
                        break;
                    }
                    case 13:
                        advanceWhen(up, down, confirm, 14);
                        break;
                    case 14:
                        state = returnState;
                        needsRedraw = true;
                        break;
                    case 15:
                        if (level == 2)
                        {
                            showMessageKey(40);
                            returnState = 3;
                            nextState = 13;
                        }
                        else
                        {
                            nextState = 3;
                        }
                        break;
                    case 20:
                        playMessageThenState(13, 21);
                        break;
                    case 21:
                        queueStateAfterSound(13, 49);
                        break;
                    case 49:
                        startDialog();
                        state = 50;
                        break;
                    case 50:
                        if (isDialogDone())
                        {
                            state = 15;
                        }
                        break;
                    case 51:
                        handleConfirm(confirm, up, down);
                        break;
                    default:
                        break;
                }
                // Only transitions through nextState restart the state timer. Direct assignments
                // to state keep the old stateStart, so time there keeps counting from the earlier
                // state.
                if (nextState != -1)
                {
                    state = nextState;
                    stateStart = stateClock;
                }
                // The clock advances after the transition, so time is 0 on the first frame of a
                // new state. State 10 therefore waits at least one frame.
                stateClock += Engine.frameTime;
                return;
            }
            case 3:
            case 7:
                updateState2();
                return;
            case 5:
            case 6:
                updateState3();
                return;
            default:
                break;
        }
    }

    static void paint2(Graphics g5)
    {
        if (firstPaint)
        {
            needsRedraw = true;
        }
        if (needsRedraw)
        {
            screenDirty = true;
        }
        switch (mode)
        {
            case 0:
            case 4:
            case 9:
                paintGame(g5);
                return;
            case 1:
                paintPlayfield(g5);
                return;
            case 2:
            case 8:
            {
                // Until resources are ready and setup has begun, only the overlay is drawn.
                boolean active = Engine.isReady() && state != 0;
                if (!active)
                {
                    drawOverlay(g5);
                }
                else if (state > 2 && state != 11)
                {
                    // While a message or prompt is up, the board is painted only on a full redraw,
                    // so the overlay is not painted over every frame.
                    boolean forceRepaint = state == 13 || state == 51;
                    if (!forceRepaint || needsRedraw)
                    {
                        if (needsRedraw)
                        {
                            rowsDirty = true;
                            needsRedraw = false;
                            drawFrame(g5, -1);
                            firstPaint = false;
                            fillFramedRect(g5, 7, 2, 114, 94, 1329740, 665898, 1259836);
                            fillFramedRect(g5, 13, 8, 102, 51, 1329740, 0, 1259836);
                            if (mode == 2)
                            {
                                fillFramedRect(g5, 54, 83, 60, 10, 1329740, 0, 1259836);
                                ((Game) game).drawText(g5, levelNames[level], 57, 82, 0);
                                ((Game) game).drawText(g5, getString(0, 59), 11, 82, 0);
                            }
                            ((Game) game).drawText(g5, getString(0, 54), 21, 12, 0);
                            ((Game) game).drawText(g5, getString(0, 55), 81, 12, 0);
                        }
                        if (rowsDirty)
                        {
                            rowsDirty = false;
                            // Status line with the remaining attempts.
                            fillFramedRect(g5, 9, 99, 109, 20, 1329740, 0, 1259836);
                            String message = null;
                            if (mode == 2)
                            {
                                if (solved)
                                {
                                    message = getString(0, 56);
                                }
                                else
                                {
                                    message = getString(0, 58);
                                }
                            }
                            else
                            {
                                message = solved ? getString(0, 104) : getString(0, 105);
                            }
                            drawString(g5, message, 14, 99);
                            drawString(g5, getString(0, 57), 76, 99);
                            textBuffer.setLength(0);
                            // Same count as the score, 11 - guessRow capped at 10, zero-padded to
                            // two digits, so 7 shows as "07".
                            int attempts = 10 - guessRow + 1;
                            if (attempts > 10) attempts = 10;
                            if (attempts < 10) textBuffer.append('0');
                            textBuffer.append(attempts);
                            drawWrappedText(g5, textBuffer, 104, 103, 0);
                        }

                        // Guess rows, scrolled by scrollY.
                        int y = 46 + (scrollY >> 14);
                        g5.setClip(0, 22, 128, 36);
                        // Rows are drawn bottom-up, 12 pixels apart, and the loop stops once a row
                        // lies wholly above y = 9.
                        for (int row = 0; row < 10 && y + 12 >= 9; ++row, y -= 12)
                        {
                            // Rows below the board window are skipped but still step y.
                            if (y <= 58)
                            {
                                g5.setColor(0);
                                g5.fillRect(14, y, 100, 12);
                                for (int col = 0; col < 4; ++col)
                                {
                                    int n = 14 + col * 14 + 8;
                                    drawFramedRect(g5, n - 2, y + 3 - 2, 12, 10, 687479, 0, 412230);
                                    g5.setColor(273193);
                                    g5.fillRect(n, y + 3, 8, 6);
                                    n = 14 + col * 7 + 68;
                                    drawFramedRect(g5, n - 2, y + 4 - 2, 8, 8, 687479, 0, 412230);
                                    g5.setColor(273193);
                                    g5.fillRect(n, y + 4, 4, 4);
                                }
                                if (row < guessRow)
                                {
                                    // Screen row r shows board row r + 1, because board row 0 is
                                    // the secret code.
                                    byte slot = board[(row + 1) * 5 + 4];
                                    int cols;
                                    // The row being entered shows only the pegs placed so far, and
                                    // its hint stays hidden until all four are in.
                                    if (row == guessRow - 1)
                                    {
                                        if (pegIndex != 4)
                                        {
                                            slot = 0;
                                        }
                                        cols = pegIndex;
                                    }
                                    else
                                    {
                                        cols = 4;
                                    }
                                    for (int col = 0; col < cols; ++col)
                                    {
                                        g5.setColor(pegColors[board[(row + 1) * 5 + col]]);
                                        g5.fillRect(14 + col * 14 + 8, y + 3, 8, 6);
                                    }
                                    // Going by the shifts, exact holds the colour-only count from
                                    // the low nibble and exactex holds the exact-hit count from
                                    // the high nibble. Exact hits are drawn first, then
                                    // colour-only ones, 7 pixels apart.
                                    int exact = slot & 0xf;
                                    int exactex = slot >> 4 & 0xf;
                                    int n = y + 4;
                                    int n2 = 82;
                                    for (int col = 0; col < 4; ++col)
                                    {
                                        if (exactex != 0)
                                        {
                                            g5.setColor(7861324);
                                            g5.fillRect(n2, n, 4, 4);
                                            exactex--;
                                        }
                                        else
                                        {
                                            if (exact == 0)
                                            {
                                                break;
                                            }
                                            g5.setColor(14232854);
                                            g5.fillRect(n2, n, 4, 4);
                                            exact--;
                                        }
                                        n2 += 7;
                                    }
                                }
                            }
                        }
                        resetClip2(g5);

                        // Colour palette with the current selection.
                        int start = 128 - colorCount * 17 + 1 >> 1;
                        for (int color = 0; color < colorCount; ++color)
                        {
                            int n = start + color * 17;
                            if (color == selectedColor)
                            {
                                fillFramedRect(g5, n, 62, 16, 15, 1297859, 485218, 485218);
                            }
                            else
                            {
                                fillFramedRect(g5, n, 62, 16, 15, 687479, 18250, 18250);
                            }
                            drawFramedRect(g5, n + 2, 64, 12, 10, 687479, 0, 412230);
                            g5.setColor(pegColors[color]);
                            g5.fillRect(n + 2 + 2, 66, 8, 6);
                        }
                    }
                    boolean ok = state == 14;
                    if (forceRepaint || ok)
                    {
                        paintFrame(g5, ok);
                    }
                    else if (state == 50)
                    {
                        paintDialog(g5);
                    }
                }
                break;
            }
            case 3:
            case 7:
                paintGame(g5);
                break;
            case 5:
            case 6:
                paintPlayfield(g5);
                return;
            default:
                break;
        }
    }

    private static void addPendingLine(int msg)
    {
        pendingLines[pendingCount++] = msg;
    }

    // Loads the queued text lines, turning "\n" escapes into line breaks.
    private static void buildLines()
    {
        // Slots are reset, then queued lines are packed into slots from 0 and negative queue
        // entries are skipped. The whole queue array is scanned, so every unused entry must hold
        // -1; the final loop restores that for 15 entries.
        int[] pending = pendingLines;
        for (int i = 0; i < 15; ++i)
        {
            lineIds[i] = -1;
            lines[i].setLength(0);
        }
        // The section index is sectionIndex + textSection * 2.
        TextResource.openSection(sectionIds[sectionIndex + (textSection << 1)]);
        int base = Game.readPosition;
        int wi = 0;
        for (int i = 0; i < pending.length; ++i)
        {
            if (pending[i] < 0)
            {
                continue;
            }
            // Each line is read from its own offset within the section, so the queue order decides
            // the slot order.
            Game.readPosition = base + lineOffsets[pending[i]];
            lineBuffer.setLength(0);
            int len = readUtf8Line(lineBuffer);
            StringBuffer buf = lines[wi];
            buf.setLength(0);
            for (int j = 0; j < len; ++j)
            {
                char c = lineBuffer.charAt(j);
                if (c == '\\')
                {
                    // Only a backslash followed by n or N becomes a break. A backslash at the end
                    // or before any other character is kept as is.
                    if (j < len - 1 && (lineBuffer.charAt(j + 1) == 'n' || lineBuffer.charAt(j + 1) == 'N'))
                    {
                        buf.append('\n');
                        ++j;
                    }
                    else
                    {
                        buf.append(c);
                    }
                }
                else
                {
                    buf.append(c);
                }
            }
            lineIds[wi] = pending[i];
            ++wi;
        }
        lineCount = wi;
        pendingCount = 0;
        for (int i = 0; i < 15; ++i)
        {
            pendingLines[i] = -1;
        }
    }
}
