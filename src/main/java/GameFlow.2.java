import java.util.Random;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Static screen state machine. Negative states build a screen once and then move to a positive
 * state that handles input on later frames, e.g. -1 builds the main menu and 2 drives it, -80
 * builds the pause menu and 81 drives it.
 */
final class GameFlow {
    private static boolean upsellAvailable = false;
    private static long demoStartTime;
    static boolean demoTimerRunning = false;
    private static int demoTimeLeft;
    static boolean optionFlag;
    private static final int textAreaHeight;
    /**
     * Text area height is the screen height minus fixed bands, and the inner height is 4 less,
     * e.g. 320 gives 253 and 249.
     */
    private static final int textAreaInnerHeight = (textAreaHeight = GameScreen.screenHeight - 20 - 16 - 28 - 3) - 4;
    /**
     * Demo text starts 70 pixels above the bottom, e.g. y 250 on a 320 pixel screen.
     */
    private static final int demoTextY = GameScreen.screenHeight - 50 - 20;
    /**
     * Help topics are shown in this order. Each value indexes topicIcons, topicTitleIds,
     * topicSummaryIds and topicTextIds.
     */
    private static final int[] helpTopicOrder = {2, 3, 1};
    private static final int[] topicIcons = {6, 1, 2, 3, 4, 5};
    private static final int[] topicTitleIds = {49, 46, 38, 49, 49, 46, 49};
    private static final int[] topicSummaryIds = {51, 48, 41, 51, 51, 47, 51};
    private static final int[] topicTextIds = {50, 47, 39, 50, 47, 47};
    private static boolean restartPending = false;
    private static boolean storyShown = false;
    private static final int[] rankTextIds = {24, 23, 22, 21, 20};
    private static final int[] modeValues = {2, 3};
    private static final int[] levelTextIds = {42, 41, 40, 39, 38, 37, 36, 35, 34, 33, 32};
    private static final int[] chapterNameIds = {43, 44};
    private static final int[] chapterDescIds = {45, 46};
    private static int pendingIndex = -1;
    private static boolean cheatsEnabled = false;
    private static final int[] ratingTextIds = {17, 16, 15};
    private static int levelScore = 0;
    private static int totalCredits = 0;
    private static int scoreTotal = 0;
    private static StringBuffer lineBuffer = new StringBuffer();
    private static StringBuffer titleBuffer = new StringBuffer();
    private static StringBuffer stageTextBuffer = new StringBuffer();
    private static StringBuffer scratchBuffer = new StringBuffer();
    private static StringBuffer nameBuffer = new StringBuffer();
    private static StringBuffer valueBuffer = new StringBuffer();
    /**
     * One flag per topic, indexed by selectedTopic and stored with the progress.
     */
    private static boolean[] topicSeen = {false, false, false, false, false, false, false};
    private static int screenState = 0;
    /**
     * Next state, committed into screenState at the end of updateState.
     */
    private static int nextDropColumn = 0;
    private static int nextState = -1;
    private static int pendingState = -1;
    private static int cancelState;
    private static int selectedTopic;
    private static int confirmState;
    private static int confirmCancelState;
    static boolean needsRepaint = true;
    private static boolean hintEnabled = true;
    private static final int[] mainMenuState = new int[4];
    private static final int[] topicMenuState = new int[4];
    private static final int[] pauseMenuState = new int[4];
    private static final int[] playMenuState = new int[4];
    private static int splashTimer = 0;
    private static int subState = 0;
    private static StringBuffer[] listEntries = new StringBuffer[21];
    private static boolean[] listEntryEnabled = new boolean[21];
    private static boolean demoMode = false;
    public static boolean loading;
    private static int demoGameLimit = 1;
    private static boolean showBuildInfo = false;
    private static StringBuffer[] storyPages = new StringBuffer[10];
    private static int lastStoryPage = 0;
    private static int storyPage = 0;
    private static int settingIndex = -1;
    private static int pauseType;
    private static int resumeState;
    private static int savedMenuDepth;
    private static int lastSelection = -1;
    private static int previousIndex = -1;
    private static int executeCycles = 0;
    private static int titleWidth;
    private static int demoScreenType = 0;
    private static int listOffset = 0;
    private static final int[] baseOffsets = new int[15];
    private static final int[] baseWidths = new int[15];
    private static final int[] menuBackup = new int[15];
    private static final int[] layoutBackup = new int[15];
    private static int[] currentOffsets = null;
    private static int[] currentWidths = null;
    private static int pageScrollMode;
    private static Image backgroundImage;
    static boolean levelResumed = false;
    private static boolean canPageBack = true;
    private static boolean canPageForward = true;
    private static int currentPage = 0;
    private static int penaltyCount = 0;
    private static int activeResourceSet = 2;
    private static int menuScroll = 0;
    private static boolean continueGame = false;
    private static int selectedChapter = -1;
    private static byte[] saveData;
    private static int readPos = 0;
    private static boolean introShown = false;
    private static boolean compactMenu = false;
    private static int sceneIndex = 0;
    static boolean resumeRequested;
    private static final byte[] recordBytes = new byte[10];
    private static int pendingTime;
    private static int levelType = 5;
    private static int pendingScore;
    private static GameScreen screen;
    private static final Random random = new Random();
    private static final String[] labels = new String[4];
    private static boolean pauseOverlay;
    private static StringBuffer[] rowTexts;
    private static int[] levelState;
    private static String[] itemKeys;
    private static int itemKeyCount;
    private static boolean levelComplete;
    private static boolean restartRequested;
    private static final int chapterCount;
    private static final int[] parPenalties;
    private static int levelIndex;
    private static int chapterIndex;
    private static StringBuffer[] textLines;
    private static int pageCount;
    private static String recordStoreName;
    private static byte[] demoRecord;

    /**
     * Runs one step of the screen state machine. Each case reads input and writes the next state
     * into nextDropColumn. The single commit at the end copies it into screenState and clears
     * input, so a key press that caused a change is not read again by the next screen.
     */
    static void updateState() {
        boolean cheatEntered;
        // the key sequence entered so far matches the cheat code
        if ((GameCanvas.keySequence & 0xfffffff) == 178354490) {
            // The sequence is reset so the same keys do not match again on the next frame.
            GameCanvas.keySequence = -1;
            cheatEntered = true;
        } else {
            cheatEntered = false;
        }
        if (cheatEntered && AppConfig.cheatsEnabled) {
            showBuildInfo = true;
            // In the first chapter (index 0) the cheat jumps to -58, which finishes the level and
            // moves to the next chapter.
            if (chapterIndex < 1 && chapterIndex >= 0) {
                nextDropColumn = -58;
            }
        }
        // While queued loads remain, each frame only processes the queue and reads no input. The
        // queue is reset once it drains.
        if (!GameScreen.isQueueDone()) {
            GameScreen.processQueue();
            if (GameScreen.isQueueDone()) {
                GameScreen.resetQueue();
            }
            return;
        }
        boolean leftSoftKey = ((GameCanvas) GameScreen.instance).isSoftKeyPressed((byte) 27);
        boolean rightSoftKey = ((GameCanvas) GameScreen.instance).isSoftKeyPressed((byte) 29);
        boolean selectPressed = ((GameCanvas) GameScreen.instance).isKeyPressed((byte) 8)
                || ((GameCanvas) GameScreen.instance).isKeyPressed((byte) 21);
        // Each direction counts as held if either of its two key codes has been held for 250 ms.
        boolean leftHeld = GameScreen.isKeyHeld(2, 250) || GameScreen.isKeyHeld(20, 250);
        boolean rightHeld = GameScreen.isKeyHeld(5, 250) || GameScreen.isKeyHeld(22, 250);
        boolean upHeld = GameScreen.isKeyHeld(1, 250) || GameScreen.isKeyHeld(18, 250);
        boolean downHeld = GameScreen.isKeyHeld(6, 250) || GameScreen.isKeyHeld(24, 250);
        // Play time accumulates only in the level (50) and story dialog (52) states. It is shown
        // in -54 as hours, minutes and seconds from a millisecond count.
        if (screenState == 50 || screenState == 52) {
            executeCycles += GameScreen.lifeCount;
        }
        switch (screenState) {
            case -180:
                if (triggerStateTransition()) {
                    nextDropColumn = nextState;
                    break;
                }
                subState = 0;
                drawBufferCellContent();
                beginMenu();
                setSoftKeys(4, -1);
                setText(stageTextBuffer, getText(0, 118));
                showBuffer(stageTextBuffer);
                nextDropColumn = 182;
                break;
            case -123:
                setSoftKeys(-1, -1);
                splashTimer = 0;
                needsRepaint = true;
                nextDropColumn = 124;
                break;
            case -94:
                confirmState = 94;
                confirmCancelState = -80;
                nextDropColumn = -90;
                break;
            case -93:
                confirmState = 93;
                confirmCancelState = -80;
                nextDropColumn = -90;
                break;
            case -92:
                setSoftKeys(4, 2);
                showConfirm(getText(0, 34), 92, -80);
                nextDropColumn = 90;
                break;
            // After setting up the confirm dialog this falls into case 90, so the dialog already
            // reacts to input in the frame it opens.
            case -90:
                {
                    setSoftKeys(4, 2);
                    int textId = 1;
                    if (confirmState == 89) {
                        textId = 0;
                    } else if (confirmState == 93) {
                        textId = 37;
                    }
                    showConfirm(getText(0, textId), confirmState, confirmCancelState);
                    nextDropColumn = 90;
                }
                // falls through
            case 90:
                {
                    handleMenuInput(upHeld, downHeld, false);
                    if (selectPressed || leftSoftKey) {
                        // confirmState is reused to carry the result: the selected action on
                        // confirm, -80 (back to the pause menu) on cancel. State 91 then jumps to
                        // it.
                        confirmState = selectedAction();
                        nextDropColumn = 91;
                    }
                    if (rightSoftKey) {
                        confirmState = -80;
                        nextDropColumn = 91;
                    }
                    break;
                }
            case -89:
                confirmState = 89;
                confirmCancelState = -80;
                nextDropColumn = -90;
                break;
            case -88:
                confirmState = 88;
                confirmCancelState = -80;
                nextDropColumn = -90;
                break;
            case -80:
                GameScreen.resetQueue();
                beginMenu();
                addMenuItem(getText(0, 35), 86);
                // pauseType 0 gets the inventory and journal entries, pauseType 1 the retry and
                // level exit entries. The exit entry leads to -92 with a level loaded and to -94
                // without one.
                if (pauseType == 0) {
                    addMenuItem(getText(0, 115), 82);
                    addMenuItem(getText(0, 32), 85);
                } else {
                    addMenuItem(getText(0, 36), -93);
                    if (levelState != null) {
                        addMenuItem(getText(0, 33), -92);
                    } else {
                        addMenuItem(getText(0, 33), -94);
                    }
                }
                addMenuItem(getText(0, 91), -89);
                addMenuItem(getText(0, 92), -88);
                storeMenu(pauseMenuState);
                nextDropColumn = 81;
                titleWidth = textWidth(getText(0, 29));
                setSoftKeys(4, 8);
                needsRepaint = true;
                break;
            case -58:
                {
                    penaltyCount = 0;
                    applyLevelResults();
                    saveGame();
                    chapterIndex++;
                    initLevel();
                    totalCredits = getValue("total_cred", 2);
                    // Play time is kept out of chapter loading: the counter is zeroed around the
                    // two loadChapter calls and restored afterwards, so anything they add is
                    // dropped.
                    int savedTime = executeCycles;
                    executeCycles = 0;
                    loadChapter(-1);
                    loadChapter(chapterIndex);
                    executeCycles = savedTime;
                    pendingState = -50;
                    nextDropColumn = -54;
                    break;
                }
            case -54:
                {
                    if (selectedChapter < 0) {
                        selectedChapter = 0;
                    }
                    stageTextBuffer.setLength(0);
                    // When the game is complete, -54 is reached straight from state 50 without the
                    // chapterIndex++ in -58. So the finished chapter is chapterIndex there and
                    // chapterIndex - 1 otherwise. The label and the par lookup below both follow
                    // this rule.
                    if (isGameComplete()) {
                        GameScreen.formatNumber(stageTextBuffer, getText(99, 7), chapterIndex + 1);
                    } else {
                        GameScreen.formatNumber(stageTextBuffer, getText(99, 7), chapterIndex);
                    }
                    stageTextBuffer.append(getText(1, 19));
                    if (levelComplete && !isGameComplete()) {
                        stageTextBuffer.append("\n");
                        stageTextBuffer.append(getText(1, 18));
                        int count = itemKeyCount;
                        for (int index = 0; index < count; index++) {
                            char digit;
                            // Only keys like "q3" whose count is exactly 1 match. The quest number
                            // is the digit minus one, e.g. "q3" gives 2. Only the first match is
                            // added, because of the break.
                            if (itemKeys[index].length() != 0 && itemKeys[index].charAt(0) == 'q' && getItemCount(index, 2) == 1
                                    && (digit = itemKeys[index].charAt(1)) <= '9' && digit >= '0') {
                                int quest = itemKeys[index].charAt(1) - 48 - 1;
                                stageTextBuffer.append(questText(quest));
                                stageTextBuffer.append("\n");
                                break;
                            }
                        }
                    }
                    stageTextBuffer.append(getText(1, 47));
                    int time = executeCycles;
                    long hours = time / 36000000;
                    int rest = (int) (time - hours);
                    if (hours > 0L) {
                        stageTextBuffer.append(hours);
                        stageTextBuffer.append("H ");
                    }
                    long minutes = rest / 60000;
                    int millis = (int) (rest - minutes * 60000L);
                    if (minutes > 0L) {
                        stageTextBuffer.append(minutes);
                        stageTextBuffer.append("M ");
                    }
                    long seconds;
                    if ((seconds = millis / 1000) > 0L) {
                        stageTextBuffer.append(seconds);
                        stageTextBuffer.append("S");
                    }
                    // The play timer restarts for the next chapter once the summary has been
                    // built.
                    executeCycles = 0;
                    int threshold;
                    if (isGameComplete()) {
                        threshold = parPenalties[chapterIndex];
                    } else {
                        threshold = parPenalties[chapterIndex - 1];
                    }
                    // Finishing with no more penalties than the chapter's par adds a 500 point
                    // bonus to the stored score.
                    if (penaltyCount <= threshold) {
                        stageTextBuffer.append("\n");
                        stageTextBuffer.append(getText(1, 4));
                        stageTextBuffer.append(500);
                        setValue("score", 2, getValue("score", 2) + 500);
                    }
                    stageTextBuffer.append("\n");
                    stageTextBuffer.append(getText(1, 3));
                    // Rating 0 is below one third of totalCredits, 1 is below two thirds, and 2 is
                    // anything higher. 2 is also used when totalCredits is 0. The value indexes
                    // ratingTextIds, which has exactly three entries.
                    int rating = 2;
                    if (totalCredits != 0) {
                        int score = getValue("score", 2);
                        // A third of totalCredits in 10-bit fixed point, e.g. 900 << 10 = 921600,
                        // / 3 = 307200, >> 10 = 300. The shift must fit in an int, so totalCredits
                        // must stay below 2^21.
                        int third = (totalCredits << 10) / 3 >> 10;
                        if (score < third) {
                            rating = 0;
                        } else if (score < third << 1) {
                            rating = 1;
                        }
                    }
                    stageTextBuffer.append(getText(1, ratingTextIds[rating]));
                    stageTextBuffer.append("\n");
                    stageTextBuffer.append(getText(1, 2));
                    stageTextBuffer.append(getValue("score", 2) + levelScore);
                    if (isGameComplete()) {
                        showDialog(stageTextBuffer, null, getText(99, 8), 1, 0, true);
                    } else {
                        showDialog(stageTextBuffer, getText(99, 9), null, 1, 0, true);
                    }
                    storeProgress();
                    nextDropColumn = 54;
                    break;
                }
            case -52:
                {
                    StringBuffer page;
                    // Shows one story page per entry, from storyPages[storyPage] up to
                    // lastStoryPage inclusive. Once past it, or on an empty page, the sequence
                    // ends and play resumes at 50.
                    if (storyPage > lastStoryPage) {
                        lineBuffer.setLength(0);
                        page = lineBuffer;
                    } else {
                        page = storyPages[storyPage++];
                    }
                    if (page.length() > 0) {
                        showBuffer(page);
                        pendingState = 50;
                        nextDropColumn = 52;
                        break;
                    }
                    nextDropColumn = 50;
                    break;
                }
            case -50:
                {
                    prepareLevel();
                    setSoftKeys(0, 1);
                    int levelKind = getLevelInfo(levelIndex, 3);
                    boolean hasStory = false;
                    // Level kinds -1, 1 and 2 have no story text. Any other kind splits its story
                    // into pages for -52.
                    if (levelKind != -1 && levelKind != 2 && levelKind != 1) {
                        int storyId = getLevelInfo(levelIndex, 4);
                        hasStory = true;
                        clearStory();
                        splitPages(getStoryText(storyId));
                    }
                    if (hasStory) {
                        nextDropColumn = -52;
                    } else {
                        nextDropColumn = 50;
                    }
                    needsRepaint = true;
                    break;
                }
            case -48:
                releaseResources();
                GameScreen.enqueueLoad(6146, 1);
                saveGame();
                if (continueGame) {
                    readPos = 0;
                    // Record 2 + selectedChapter holds that chapter's save. With selectedChapter
                    // -1, set in state 3, this reads record 1, the one state -5 checks for. Fields
                    // are read in write order: header, levelScore, executeCycles, penaltyCount.
                    // When the record is missing, the previous values stay.
                    if ((saveData = GameCanvas.loadRecord(2 + selectedChapter)) != null) {
                        readHeader();
                        levelScore = readInt();
                        executeCycles = readInt();
                        penaltyCount = readInt();
                    }
                    scoreTotal = getValue("score", 2) + levelScore;
                    saveData = null;
                    readPos = 0;
                    loadChapter(-1);
                } else {
                    chapterIndex = 0;
                    levelIndex = 0;
                    initLevel();
                    loadChapter(-1);
                    loadChapter(chapterIndex);
                }
                totalCredits = getValue("total_cred", 2);
                // In-game resource set 1, while menus use set 2.
                activeResourceSet = 1;
                nextDropColumn = 48;
                break;
            case -47:
                setupInfoScreen(0, 0, 0, 0);
                pendingState = 49;
                nextDropColumn = 47;
                break;
            case -31:
                setupInfoScreen(97, 98, 99, 2);
                pendingState = 56;
                nextDropColumn = 47;
                break;
            case -30:
                {
                    demoScreenType = 1;
                    setSoftKeys(6, 1);
                    subState = 0;
                    drawBufferCellContent();
                    titleBuffer.setLength(0);
                    titleBuffer.append(getText(0, 94));
                    layoutText(titleBuffer, 108, 0, 0, 30, true);
                    titleBuffer.setLength(0);
                    stageTextBuffer.setLength(0);
                    titleBuffer.append(getText(0, 95));
                    if (AppConfig.gameLimitedDemo) {
                        GameScreen.formatNumber(stageTextBuffer, getText(0, 96), AppConfig.demoGameCount);
                    } else if (AppConfig.playLimitedDemo) {
                        GameScreen.formatNumber(stageTextBuffer, getText(0, 121), playsLeft());
                    } else if (AppConfig.timeLimitedDemo) {
                        GameScreen.formatNumber(stageTextBuffer, getText(0, 122), AppConfig.demoTimeLimit / 1000);
                    }
                    layoutText(titleBuffer, 108, 0, 0, 30, true);
                    layoutText(stageTextBuffer, 108 - headerHeight(), demoTextY, 0, 30, false);
                    needsRepaint = true;
                    pendingState = -47;
                    nextDropColumn = 47;
                    break;
                }
            case -25:
                {
                    stageTextBuffer.setLength(0);
                    stageTextBuffer.append(getText(0, 102));
                    showBuffer(stageTextBuffer);
                    // The topic is marked seen before progress is stored, so the mark is saved
                    // with it.
                    topicSeen[selectedTopic] = true;
                    storeProgress();
                    nextDropColumn = 25;
                    break;
                }
            case -23:
                stageTextBuffer.setLength(0);
                if (topicSeen[selectedTopic]) {
                    stageTextBuffer.append(getText(0, 101));
                } else {
                    stageTextBuffer.append(getText(0, 100));
                }
                showBuffer(stageTextBuffer);
                nextDropColumn = 23;
                break;
            case -18:
                {
                    hasSavedGame();
                    subState = 0;
                    drawBufferCellContent();
                    menuScroll = 0;
                    beginMenu();
                    beginMenu();
                    setSoftKeys(4, 2);
                    int chapter = 0;
                    String chapterFormat = getText(99, 7);
                    // Chapters up to selectedChapter are listed enabled with their names, and the
                    // rest as numbers only and disabled. chapterNameIds has two entries, so
                    // selectedChapter must stay in 0 to 1.
                    for (; chapter <= selectedChapter; chapter++) {
                        stageTextBuffer.setLength(0);
                        GameScreen.formatNumber(stageTextBuffer, chapterFormat, chapter + 1);
                        stageTextBuffer.append(": ");
                        stageTextBuffer.append(getText(1, chapterNameIds[chapter]).toUpperCase());
                        addListEntry(stageTextBuffer, null, chapter, true);
                    }
                    for (; chapter < chapterCount; chapter++) {
                        stageTextBuffer.setLength(0);
                        GameScreen.formatNumber(stageTextBuffer, chapterFormat, chapter + 1);
                        addListEntry(stageTextBuffer, null, chapter, false);
                    }
                    nextDropColumn = 18;
                    break;
                }
            case -12:
                pendingState = 17;
                cancelState = -5;
                showPrompt(getText(0, 28), pendingState, cancelState);
                nextDropColumn = 7;
                break;
            case -9:
                if (AppConfig.altHelpText) {
                    setText(stageTextBuffer, getText(0, 125));
                } else {
                    setText(stageTextBuffer, getText(0, 52));
                }
                for (int topic = 0; topic < helpTopicOrder.length; topic++) {
                    stageTextBuffer.append("\n\n");
                    stageTextBuffer.append(getText(0, topicTitleIds[helpTopicOrder[topic]]));
                    stageTextBuffer.append("\n");
                    stageTextBuffer.append(getText(0, topicTextIds[helpTopicOrder[topic]]));
                }
                setText(titleBuffer, getText(0, 20));
                showTextPage(titleBuffer, stageTextBuffer);
                // A new buffer is used from here on, so later writes to stageTextBuffer leave the
                // one given to showTextPage unchanged.
                stageTextBuffer = new StringBuffer();
                nextDropColumn = 8;
                needsRepaint = true;
                break;
            case -8:
                {
                    lineBuffer.setLength(0);
                    lineBuffer.append(getText(0, 21));
                    titleBuffer.setLength(0);
                    GameScreen.formatString(titleBuffer, getText(0, 53), GameScreen.midlet.getAppProperty("MIDlet-Version"));
                    String supportMail;
                    if ((supportMail = GameScreen.midlet.getAppProperty("Glu-Support-Mail")) == null) {
                        supportMail = "help@publisher.example".toUpperCase();
                    }
                    // Build info is shown once after the cheat and then cleared, so the next visit
                    // shows the normal text.
                    if (showBuildInfo) {
                        titleBuffer.setLength(0);
                        titleBuffer.append(getText(0, 124));
                        titleBuffer.append("\n $Name: GEMINIDIV_20090724-0214_J $\n\n");
                        showBuildInfo = false;
                    }
                    GameScreen.formatString(titleBuffer, getText(0, 113), supportMail);
                    showTextPage(lineBuffer, titleBuffer);
                    nextDropColumn = 8;
                    needsRepaint = true;
                    break;
                }
            case -7:
                setSoftKeys(4, 2);
                showPrompt(getText(99, 3), pendingState, cancelState);
                nextDropColumn = 7;
                break;
            case -6:
                {
                    splashTimer = 0;
                    setSoftKeys(4, 2);
                    subState = 0;
                    drawBufferCellContent();
                    setupList(120, 60, true, false);
                    for (int topic = 0; topic < helpTopicOrder.length; topic++) {
                        addDescribedItem(getText(0, topicTitleIds[helpTopicOrder[topic]]),
                                getText(0, topicSummaryIds[helpTopicOrder[topic]]),
                                topicIcons[helpTopicOrder[topic]], true, -1);
                    }
                    storeMenu(topicMenuState);
                    setText(lineBuffer, getText(0, 17));
                    titleWidth = layoutText(lineBuffer, 128, ((GameCanvas) GameScreen.instance).fontHeight() << 1, 0, 30, true);
                    needsRepaint = true;
                    // Returning to the topic list clears a pending 94 result.
                    if (confirmState == 94) {
                        confirmState = -1;
                    }
                    nextDropColumn = 6;
                    break;
                }
            case -5:
                subState = 0;
                drawBufferCellContent();
                beginMenu();
                setSoftKeys(4, 2);
                addMenuItem(getText(0, 112), -18);
                // Continue is offered only when save record 1 exists.
                if (GameCanvas.loadRecord(1) != null) {
                    addMenuItem(getText(0, 27), -12);
                }
                storeMenu(playMenuState);
                needsRepaint = true;
                nextDropColumn = 5;
                break;
            case -4:
                nextDropColumn = 4;
                openHelp();
                break;
            case -1:
                {
                    nextDropColumn = 2;
                    subState = 0;
                    drawBufferCellContent();
                    menuScroll = 0;
                    beginMenu();
                    // A demo build puts the buy entry (state 21) at the top of the main menu.
                    if (demoMode) {
                        addMenuItem(getText(0, 10), 21);
                    }
                    int playTextId = 11;
                    if (hasSavedGame()) {
                        playTextId = 16;
                    }
                    if (demoMode) {
                        if (hasSavedGame()) {
                            playTextId = 13;
                        } else {
                            playTextId = 12;
                        }
                    }
                    addMenuItem(getText(0, playTextId), 3);
                    String upsellEnabled;
                    // The upsell entry needs build type 2, the property set to "true" and a URL.
                    // Its text falls back to a built-in string.
                    if ((upsellEnabled = GameScreen.midlet.getAppProperty("Glu-Upsell-Enabled")) != null && AppConfig.buildType == 2) {
                        String upsellText = GameScreen.midlet.getAppProperty("Glu-Upsell-Text");
                        if (upsellEnabled.equals("true") && GameScreen.midlet.getAppProperty("Glu-Upsell-URL") != null) {
                            if (upsellText == null) {
                                upsellText = getText(0, 15);
                            }
                            titleBuffer.setLength(0);
                            titleBuffer.append(upsellText);
                            addListEntry(titleBuffer, null, 11, true);
                            upsellAvailable = true;
                        }
                    }
                    loadSettings();
                    if (!compactMenu) {
                        addOptionItems();
                    }
                    if (compactMenu && !demoMode) {
                        addMenuItem(getText(0, 17), -6);
                    }
                    addMenuItem(getText(0, 19), -4);
                    addMenuItem(getText(0, 18), -5);
                    addMenuItem(getText(0, 20), -9);
                    addMenuItem(getText(0, 21), -8);
                    addMenuItem(getText(0, 22), 12);
                    storeMenu(mainMenuState);
                    break;
                }
            case 0:
                {
                    // rowTexts and textLines must already hold at least 15 and 10 slots. Every
                    // slot is filled here before any screen uses them.
                    for (int index = 0; index < 15; index++) {
                        rowTexts[index] = new StringBuffer();
                    }
                    for (int index = 0; index < 10; index++) {
                        textLines[index] = new StringBuffer();
                    }
                    for (int index = 0; index < 21; index++) {
                        listEntries[index] = new StringBuffer();
                    }
                    String demoEnabled;
                    if ((demoEnabled = GameScreen.midlet.getAppProperty("Glu-Demo-Enabled")) != null && AppConfig.buildType == 2
                            && demoEnabled.equals("true") && GameScreen.midlet.getAppProperty("Glu-Demo-URL") != null) {
                        demoMode = true;
                    }
                    // A missing property or any exception while reading it leaves cheats off.
                    try {
                        String cheats;
                        if ((cheats = GameScreen.midlet.getAppProperty("Glu-Cheats-Enabled")) != null
                                && cheats.trim().equals("true")) {
                            cheatsEnabled = true;
                        }
                    } catch (Exception ex) {
                        cheatsEnabled = false;
                    }
                    String gameLimit;
                    if ((gameLimit = GameScreen.midlet.getAppProperty("Glu-Demo-Game-Limit")) != null) {
                        int limit;
                        // An unparsable limit parses as 0, and anything below 1 is raised to 1, so
                        // a demo always allows one chapter.
                        if ((limit = GameCanvas.parseInt(gameLimit, 0)) < 1) {
                            limit = 1;
                        }
                        demoGameLimit = limit;
                    }
                    releaseResources();
                    activeResourceSet = 2;
                    GameScreen.enqueueLoad(6145, 0);
                    GameScreen.enqueueLoad(6146, 1);
                    loadSettings();
                    nextDropColumn = -123;
                    break;
                }
            case 1:
                if (!introShown) {
                    nextDropColumn = -180;
                } else {
                    nextDropColumn = nextState;
                }
                drawBufferCellContent();
                releaseResources();
                activeResourceSet = 2;
                GameScreen.enqueueLoad(6146, 1);
                GameScreen.enqueueLoad(6144, 2);
                break;
            case 2:
                {
                    handleMenuInput(upHeld, downHeld, false);
                    setSoftKeys(4, 3);
                    updateMenu(mainMenuState);
                    // Selection is ignored in a frame where up or down is held, and action -118 is
                    // never entered.
                    if (!upHeld && !downHeld) {
                        if (!selectPressed && !leftSoftKey) {
                            if (rightSoftKey) {
                                nextDropColumn = 12;
                            }
                            break;
                        }
                        if (selectedAction() != -118) {
                            nextDropColumn = selectedAction();
                        }
                    }
                    break;
                }
            case 3:
                saveGame();
                if (hasSavedGame()) {
                    // -1 means no chapter was picked. -48 then loads record 1 (2 + -1) rather than
                    // a chapter record.
                    continueGame = true;
                    selectedChapter = -1;
                } else {
                    continueGame = false;
                }
                nextDropColumn = 57;
                break;
            case 4:
            case 8:
            case 9:
                updatePage();
                handleScroll(pageScrollMode, upHeld, downHeld);
                if (rightSoftKey) {
                    subState -= 2;
                    splashTimer = 0;
                    subState = 0;
                    drawBufferCellContent();
                    nextDropColumn = 14;
                }
                break;
            case 5:
                {
                    handleMenuInput(upHeld, downHeld, false);
                    updateMenu(playMenuState);
                    if (selectPressed || leftSoftKey) {
                        nextDropColumn = selectedAction();
                    }
                    if (rightSoftKey) {
                        GameScreen.clearMenu(playMenuState);
                        nextDropColumn = -1;
                    }
                    break;
                }
            case 6:
                {
                    handleMenuInput(upHeld, downHeld, false);
                    updateMenu(topicMenuState);
                    if (!upHeld && !downHeld && (selectPressed || leftSoftKey) && isSelectionEnabled()) {
                        selectedTopic = selectedAction();
                        if (!demoMode) {
                            nextDropColumn = 22;
                        } else {
                            // In a demo a topic first shows the -23 notice, reached through state
                            // 15.
                            nextState = -23;
                            nextDropColumn = 15;
                        }
                    }
                    if (rightSoftKey) {
                        GameScreen.clearMenu(topicMenuState);
                        nextState = -1;
                        nextDropColumn = 15;
                        splashTimer = 0;
                    }
                    break;
                }
            case 7:
                {
                    handleMenuInput(upHeld, downHeld, false);
                    // The prompt leads through 13 either to the selected action or, on cancel, to
                    // cancelState. The dialog is closed in both cases.
                    if (!selectPressed && !leftSoftKey) {
                        if (rightSoftKey) {
                            nextDropColumn = 13;
                            pendingState = cancelState;
                            closeDialog();
                        }
                        break;
                    }
                    nextDropColumn = 13;
                    pendingState = selectedAction();
                    closeDialog();
                    break;
                }
            case 11:
                {
                    String upsellUrl;
                    if ((upsellUrl = GameScreen.midlet.getAppProperty("Glu-Upsell-URL")) != null) {
                        ((GameCanvas) GameScreen.instance).openUrl(upsellUrl);
                    }
                    nextDropColumn = 200;
                    break;
                }
            case 12:
                pendingState = 200;
                cancelState = -1;
                setSoftKeys(4, 2);
                showPrompt(getText(99, 2), pendingState, cancelState);
                nextDropColumn = 7;
                break;
            case 13:
                nextDropColumn = pendingState;
                break;
            case 14:
                updatePage();
                nextDropColumn = -1;
                break;
            case 15:
                nextDropColumn = nextState;
                break;
            case 17:
                {
                    // The save is deleted before progress is reset, then the play menu is rebuilt.
                    deleteSave();
                    resetProgress();
                    nextDropColumn = -5;
                    break;
                }
            case 18:
                {
                    handleMenuInput(upHeld, downHeld, false);
                    if ((selectPressed || leftSoftKey) && isSelectionEnabled()) {
                        continueGame = true;
                        // The chapter is remembered before the prompt. Confirming leads to 19,
                        // which saves and starts loading at 57.
                        selectedChapter = selectedAction();
                        pendingState = 19;
                        cancelState = -18;
                        showPrompt(getText(0, 88), pendingState, cancelState);
                        nextDropColumn = 7;
                    }
                    if (rightSoftKey) {
                        nextDropColumn = -5;
                    }
                    break;
                }
            case 19:
                saveGame();
                nextDropColumn = 57;
                break;
            case 20:
                nextDropColumn = -5;
                break;
            case 21:
                {
                    String demoUrl;
                    if ((demoUrl = GameScreen.midlet.getAppProperty("Glu-Demo-URL")) != null) {
                        ((GameCanvas) GameScreen.instance).openUrl(demoUrl);
                    }
                    nextDropColumn = 200;
                    break;
                }
            case 22:
                if (demoMode) {
                    showTopic(selectedTopic, -25, 0, true);
                    break;
                }
                showTopic(selectedTopic, -6, 0, true);
                break;
            case 23:
                if (!leftSoftKey && !selectPressed) {
                    break;
                }
                splashTimer = 0;
                nextDropColumn = 24;
                break;
            case 24:
                closeDialog();
                // A topic already marked seen returns to the topic list. Otherwise the topic
                // itself is shown.
                if (topicSeen[selectedTopic]) {
                    nextDropColumn = -6;
                    break;
                }
                nextDropColumn = 22;
                break;
            case 25:
                if (!leftSoftKey && !selectPressed) {
                    break;
                }
                splashTimer = 0;
                nextDropColumn = 26;
                break;
            case 26:
                closeDialog();
                nextDropColumn = -6;
                break;
            case 47:
                handleScroll(2, upHeld, downHeld);
                if (demoScreenType == 0) {
                    setSoftKeys(6, 1);
                    if (!selectPressed && !leftSoftKey) {
                        if (rightSoftKey && !selectPressed && !leftSoftKey) {
                            openPauseMenu();
                        }
                        break;
                    }
                    nextDropColumn = pendingState;
                    break;
                }
                if (demoScreenType == 1) {
                    setSoftKeys(6, 2);
                    if (selectPressed || leftSoftKey) {
                        nextDropColumn = pendingState;
                        // A play-limited demo stores the remaining plays as one byte in record 1.
                        // Any failure to write is ignored, and the count then stays unchanged.
                        if (AppConfig.playLimitedDemo) {
                            int remaining = playsLeft();
                            remaining--;
                            try {
                                RecordStore store = RecordStore.openRecordStore(recordStoreName, true);
                                demoRecord[0] = (byte) remaining;
                                store.setRecord(1, demoRecord, 0, 1);
                                store.closeRecordStore();
                            } catch (Throwable ex) {}
                        }
                        // A time-limited demo starts its countdown when the intro screen is
                        // confirmed, not when the level loads.
                        if (AppConfig.timeLimitedDemo) {
                            demoStartTime = System.currentTimeMillis();
                            demoTimerRunning = true;
                            demoTimeLeft = AppConfig.demoTimeLimit;
                        }
                    }
                } else {
                    setSoftKeys(7, 2);
                    if (selectPressed || leftSoftKey) {
                        nextDropColumn = 21;
                    }
                }
                if (rightSoftKey && !selectPressed && !leftSoftKey) {
                    nextState = -1;
                    nextDropColumn = 1;
                }
                break;
            case 48:
                if (demoMode) {
                    if (!AppConfig.gameLimitedDemo) {
                        nextDropColumn = -30;
                        if (AppConfig.playLimitedDemo) {
                            if (playsLeft() > 0) {
                                nextDropColumn = -30;
                            } else {
                                nextDropColumn = -31;
                            }
                        }
                    } else if (chapterIndex < AppConfig.demoGameCount) {
                        nextDropColumn = -30;
                    } else {
                        nextDropColumn = -31;
                    }
                } else if (levelIndex == 0) {
                    nextDropColumn = -47;
                } else {
                    nextDropColumn = 49;
                }
                loading = false;
                break;
            case 49:
                nextDropColumn = -50;
                break;
            case 50:
                {
                    // Held left and right keys page within 0 to pageCount - 1. With a single page
                    // both arrow flags end up false.
                    handleScroll(0, upHeld, downHeld);
                    if (leftHeld) {
                        if (currentPage > 0) {
                            currentPage--;
                            changePage();
                        }
                    } else if (rightHeld && currentPage < pageCount - 1) {
                        currentPage++;
                        changePage();
                    }
                    if (currentPage == 0) {
                        canPageBack = false;
                    } else {
                        canPageBack = true;
                    }
                    if (currentPage == pageCount - 1) {
                        canPageForward = false;
                    } else {
                        canPageForward = true;
                    }
                    // While storyShown is set the level step runs without waiting for a key press.
                    if (!selectPressed && !leftSoftKey && !storyShown) {
                        if (rightSoftKey) {
                            openPauseMenu();
                        }
                        break;
                    }
                    // Choices are applied only while the level is unfinished. A completed level is
                    // then checked in the same frame.
                    if (!levelComplete) {
                        applyChoice(currentPage);
                    }
                    if (levelComplete) {
                        if (restartRequested) {
                            // wait one more frame before restarting
                            if (!restartPending) {
                                restartPending = true;
                                break;
                            }
                            restartRequested = false;
                            penaltyCount = 0;
                            restartLevel();
                            restartPending = false;
                            nextDropColumn = -50;
                            break;
                        }
                        // On the last chapter the closing story is shown first (storyShown true).
                        // On the next pass through this state the summary (-54) follows.
                        if (isGameComplete()) {
                            if (!storyShown) {
                                storyShown = true;
                                nextDropColumn = -52;
                                break;
                            }
                            storyShown = false;
                            pendingState = -1;
                            nextDropColumn = -54;
                            break;
                        }
                        nextDropColumn = -58;
                    }
                    break;
                }
            case 52:
                // Level kind 2 turns hints off while its dialog is shown.
                if (getLevelInfo(levelIndex, 3) == 2) {
                    hintEnabled = false;
                }
                scrollDialog(upHeld, downHeld);
                if (selectPressed || leftSoftKey) {
                    closeDialog();
                    needsRepaint = true;
                    nextDropColumn = 53;
                }
                if (rightSoftKey) {
                    openPauseMenu();
                }
                break;
            case 53:
                needsRepaint = true;
                nextDropColumn = pendingState;
                break;
            case 54:
                scrollDialog(upHeld, downHeld);
                if (!selectPressed && !leftSoftKey) {
                    if (rightSoftKey) {
                        openPauseMenu();
                    }
                    break;
                }
                // After the summary, play goes on (48) unless the game is complete or a demo has
                // used up demoGameLimit chapters. The demo then goes to its end screen (-31) and a
                // full game goes to endGame (56).
                if (!isGameComplete() && (!demoMode || chapterIndex < demoGameLimit)) {
                    nextDropColumn = 48;
                } else if (demoMode) {
                    nextDropColumn = -31;
                } else {
                    nextDropColumn = 56;
                }
                closeDialog();
                break;
            case 56:
                endGame();
                break;
            case 57:
                loading = true;
                nextDropColumn = -48;
                break;
            case 81:
                {
                    // screenState is set directly and the method returns, so this change skips the
                    // commit and input reset below. nextDropColumn stays 81 until state 86
                    // overwrites it with resumeState.
                    if (rightSoftKey) {
                        subState--;
                        screenState = 86;
                        return;
                    }
                    handleMenuInput(upHeld, downHeld, false);
                    updateMenu(pauseMenuState);
                    // Selection is ignored while up or down is held, matching the main menu.
                    if (!selectPressed && !leftSoftKey || upHeld || downHeld) {
                        break;
                    }
                    popMenu();
                    subState--;
                    nextDropColumn = selectedAction();
                    needsRepaint = true;
                    setSoftKeys(-1, 2);
                    // The inventory list starts with the money line, then one row per "i" key with
                    // a positive count. One or two digits give the item number, e.g. "i5" is 5 and
                    // "i12" is 12.
                    if (nextDropColumn == 85) {
                        titleWidth = textWidth(getText(0, 32));
                        setupList(128, 20, true, true);
                        int count = itemKeyCount;
                        lineBuffer.setLength(0);
                        GameScreen.formatNumber(lineBuffer, getText(0, 114), getValue("$", 2));
                        titleBuffer.setLength(0);
                        addListEntry(titleBuffer, lineBuffer, 0, true);
                        for (int index = 0; index < count; index++) {
                            char digit;
                            if (itemKeys[index].length() != 0 && itemKeys[index].charAt(0) == 'i' && getItemCount(index, 2) > 0
                                    && (digit = itemKeys[index].charAt(1)) <= '9' && digit >= '0') {
                                int item = itemKeys[index].charAt(1) - 48;
                                if (itemKeys[index].length() > 2) {
                                    item = item * 10 + (itemKeys[index].charAt(2) - 48);
                                }
                                lineBuffer.setLength(0);
                                lineBuffer.append(itemText(item));
                                lineBuffer.append(" X");
                                lineBuffer.append(getItemCount(index, 2));
                                titleBuffer.setLength(0);
                                addListEntry(titleBuffer, lineBuffer, 0, true);
                            }
                        }
                    }
                    // The journal lists finished "q" quests and then "s" secrets. Both use the
                    // digit minus one, e.g. "s1" is secret 0.
                    if (nextDropColumn == 82) {
                        titleWidth = textWidth(getText(0, 115));
                        setupList(128, 20, true, true);
                        int count = itemKeyCount;
                        lineBuffer.setLength(0);
                        lineBuffer.append(getText(0, 30));
                        titleBuffer.setLength(0);
                        addListEntry(titleBuffer, lineBuffer, 0, true);
                        for (int index = 0; index < count; index++) {
                            char digit;
                            if (itemKeys[index].length() != 0 && itemKeys[index].charAt(0) == 'q' && getItemCount(index, 2) == 1
                                    && (digit = itemKeys[index].charAt(1)) <= '9' && digit >= '0') {
                                int quest = itemKeys[index].charAt(1) - 48 - 1;
                                lineBuffer.setLength(0);
                                lineBuffer.append(questText(quest));
                                titleBuffer.setLength(0);
                                addListEntry(titleBuffer, lineBuffer, 0, true);
                            }
                        }
                        lineBuffer.setLength(0);
                        lineBuffer.append(getText(0, 31));
                        titleBuffer.setLength(0);
                        addListEntry(titleBuffer, lineBuffer, 0, true);
                        for (int index = 0; index < count; index++) {
                            char digit;
                            if (itemKeys[index].length() != 0 && itemKeys[index].charAt(0) == 's' && getItemCount(index, 2) == 1
                                    && (digit = itemKeys[index].charAt(1)) <= '9' && digit >= '0') {
                                int secret = itemKeys[index].charAt(1) - 48 - 1;
                                lineBuffer.setLength(0);
                                lineBuffer.append(secretText(secret));
                                titleBuffer.setLength(0);
                                addListEntry(titleBuffer, lineBuffer, 0, true);
                            }
                        }
                    }
                    break;
                }
            case 82:
            case 85:
                handleMenuInput(upHeld, downHeld, true);
                if (rightSoftKey) {
                    popMenu();
                    subState--;
                    nextDropColumn = -80;
                }
                break;
            case 86:
                GameScreen.clearMenu(pauseMenuState);
                resumeRequested = true;
                // Resuming restores the screen mode and both saved layouts around popMenu, in this
                // order, then the menu depth saved when pausing.
                nextDropColumn = screenState = resumeState;
                GameScreen.screenMode = pauseType;
                restoreLayout(menuBackup);
                needsRepaint = true;
                popMenu();
                restoreLayout(layoutBackup);
                GameScreen.resetInput();
                subState = savedMenuDepth;
                if (pauseType == 1) {
                    setSoftKeys(-1, 1);
                }
                GameScreen.resetInput();
                break;
            case 87:
                updateMenu(pauseMenuState);
                popMenu();
                nextDropColumn = -80;
                break;
            case 88:
                // With a level loaded and pauseType 1, choice 1 is applied before the chapter is
                // unloaded, and the same happens in states 89 and 94.
                if (levelState != null) {
                    if (pauseType == 1) {
                        applyChoice(1);
                    }
                    loadChapter(-1);
                }
                nextDropColumn = 200;
                break;
            case 89:
                releaseResources();
                if (levelState != null) {
                    if (pauseType == 1) {
                        applyChoice(1);
                    }
                    loadChapter(-1);
                    if (levelIndex == 0) {
                        loadChapter(chapterIndex);
                    }
                }
                // A demo leaving to the menu shows the demo end screen instead of ending the game.
                if (demoMode) {
                    releaseResources();
                    GameScreen.enqueueLoad(6146, 1);
                    nextDropColumn = -31;
                    break;
                }
                endGame();
                break;
            case 91:
                needsRepaint = true;
                closeDialog();
                // A closed dialog returns the list layout to the base offset and width tables.
                currentOffsets = baseOffsets;
                currentWidths = baseWidths;
                listOffset = 0;
                nextDropColumn = confirmState;
                break;
            case 92:
                resumeRequested = true;
                pauseOverlay = false;
                // Only these level types change the scene. Other types keep the current
                // sceneIndex.
                switch (levelType) {
                    case 1:
                        sceneIndex = 8;
                        break;
                    case 2:
                    case 8:
                        sceneIndex = 9;
                        break;
                    case 3:
                    case 7:
                        sceneIndex = 6;
                        break;
                    default:
                        break;
                }
                nextDropColumn = 86;
                break;
            case 93:
                retryLevel();
                nextDropColumn = 86;
                break;
            case 94:
                if (levelState != null) {
                    if (pauseType == 1) {
                        applyChoice(1);
                    }
                    loadChapter(-1);
                }
                endGame();
                nextState = -6;
                break;
            case 100:
                releaseResources();
                GameScreen.enqueueLoad(6146, 1);
                nextDropColumn = 101;
                break;
            case 101:
                {
                    // Choice 0 is taken when points were earned, choice 1 otherwise. pendingTime
                    // is zeroed so the same time is not added twice.
                    int choice = 1;
                    levelScore += pendingScore;
                    executeCycles += pendingTime;
                    pendingTime = 0;
                    storeProgress();
                    if (pendingScore > 0) {
                        choice = 0;
                    }
                    applyChoice(choice);
                    nextDropColumn = 50;
                    prepareLevel();
                    levelResumed = true;
                    break;
                }
            case 123:
            case 124:
            case 125:
                // splash screens advance after three seconds or on any key
                if (splashTimer < 3000 && !((GameCanvas) GameScreen.instance).anyKeyPressed()) {
                    break;
                }
                splashTimer = 0;
                needsRepaint = true;
                // Splash screens run 124, then 125, then 123, then state 1. They are entered
                // through -123, which sets up 124.
                switch (screenState) {
                    case 123:
                        {
                            // A negative settingIndex means no setting was chosen yet, and 0 is
                            // used.
                            if (settingIndex < 0) {
                                settingIndex = 0;
                            }
                            storeProgress();
                            applySettings();
                            nextDropColumn = 1;
                            break;
                        }
                    case 124:
                        nextDropColumn = 125;
                        break;
                    case 125:
                        nextDropColumn = 123;
                        break;
                    default:
                        break;
                }
                break;
            case 182:
                scrollDialog(upHeld, downHeld);
                if (!selectPressed && !leftSoftKey) {
                    break;
                }
                closeDialog();
                nextDropColumn = nextState;
                break;
            case 200:
                // Saving and quitting happen on separate frames. State 201 quits only after the
                // save in 200 has run.
                saveGame();
                nextDropColumn = 201;
                break;
            case 201:
                ((GameCanvas) GameScreen.instance).quit(3);
                break;
            default:
                break;
        }
        // Input is cleared only when the state really changes, so a state that keeps itself reads
        // held keys across frames.
        if (screenState != nextDropColumn) {
            GameScreen.resetInput();
            screenState = nextDropColumn;
        }
    }
}
