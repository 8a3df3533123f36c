import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

final class GameFlow {
   /**
    * Frame counter for blinking the promoted main-menu entry in drawGridCells. It wraps at 20, and
    * the entry is drawn only while the counter is 10 or more, so the entry shows for half of each
    * 20-frame cycle.
    */
   private static int blinkCounter;
   /**
    * Set only when the upsell entry is added to the main menu; drawGridCells blinks that entry
    * only while this is true.
    */
   private static boolean blinkEnabled;
   /**
    * Wall-clock start of a time-limited demo session, taken when the demo info page is accepted;
    * updateTimer measures the elapsed time from here.
    */
   private static long markTime;
   /**
    * True while a time-limited demo session runs; updateTimer clears it when the allowance is used
    * up.
    */
   static boolean isAnimating;
   /**
    * Allowance of the demo session in milliseconds. It starts at the configured limit, and
    * updateTimer extends it by any paused time.
    */
   private static int elapsedMillis;
   /**
    * When set, updateTimer adds the milliseconds since lastTick to the allowance once and clears
    * the flag, so time spent paused does not count against the demo.
    */
   static boolean paused;
   static long lastTick;
   /**
    * Height of the node text area on the story screen: drawFrame clears this band and drawMenu
    * sizes its scroll bar from it. On a 160-pixel-high screen it is 160 - 20 - 16 - 28 - 3 = 93.
    */
   private static final int boardHeight;
   /**
    * Height given to the node text item in resetMenu, four pixels less than boardHeight so the
    * text stays inside the cleared band.
    */
   private static final int innerHeight;
   /**
    * Height of the body text on the help, about and stats pages, and the list band of the
    * mini-game menu; drawMain also sizes its scroll bar from it.
    */
   private static final int contentHeight;
   /**
    * Cap on the height of a centred text panel in layoutText, about 78% of the screen: 160 * 800
    * >> 10 = 125 on a 160-pixel screen.
    */
   private static final int maxTextHeight;
   /**
    * Height of the body text on the chapter intro and demo pages, which sit below two heading
    * lines starting 50 pixels down.
    */
   private static final int bodyHeight;
   /**
    * Game types in the order the mini-game menu, the help text and the stats page list them; each
    * value indexes the per-type tables below.
    */
   private static final int[] miniGameOrder;
   /**
    * Menu entry id per game type. For types 1 to 3 the id equals the type, so the id selected in
    * the mini-game menu is passed straight to startGame as the type; unlockMiniGames walks the
    * first four entries.
    */
   private static final int[] menuItemIds;
   /**
    * Text ids of the mini-game names, indexed by game type.
    */
   private static final int[] miniGameNameIds;
   /**
    * Text ids of the one-line hints shown under each name in the mini-game menu, indexed by game
    * type.
    */
   private static final int[] menuHintIds;
   /**
    * Text ids of each game's rules, indexed by base game type; showRulesOnce shows one the first
    * time its type is played, and the help page lists them.
    */
   private static final int[] rulesTextKeys;
   /**
    * Marks that state 50 has already seen one confirm on a node that asks for a chapter restart;
    * the restart runs on the next pass that gets past the key test.
    */
   private static boolean restartDelayed;
   /**
    * Set once a chapter ending has shown its story pages. The next pass through state 50 then goes
    * on to the summary without waiting for a key, because the key test also lets this flag
    * through.
    */
   private static boolean storyShown;
   /**
    * Quest label ids for all chapters back to back; getQuestName finds the current chapter's run
    * with questCounts.
    */
   private static final int[] questNameIds;
   private static final int[] questCounts;
   private static final int[] secretNameIds;
   private static final int[] secretCounts;
   /**
    * Label ids of inventory items, indexed by the number written after 'i' in a story variable
    * name, such as 3 for "i3" or 12 for "i12".
    */
   private static final int[] itemNameIds;
   /**
    * Chapter title ids, indexed by bankIndex; chapterIntroIds below holds each chapter's intro
    * text in the same order.
    */
   private static final int[] chapterNameIds;
   private static final int[] chapterIntroIds;
   /**
    * Table id of the last getString call; -1 forces the next call to run the table switch again
    * whatever table it asks for.
    */
   private static int loadedTextTable;
   /**
    * Frame counter for the blinking prompt on the demo main menu; the prompt is drawn while it is
    * 10 to 19.
    */
   private static int promptBlink;
   /**
    * Set from a JAD property; when true every list entry counts as selectable, which opens
    * chapters not yet reached in the chapter list.
    */
   private static boolean allEntriesSelectable;
   /**
    * Text ids for the three ratings on the chapter summary; index 0 is used below a third of
    * totalCredits, 1 below two thirds, 2 otherwise.
    */
   private static final int[] ratingTextIds;
   /**
    * Points earned in mini-games played from the story. They are kept apart from the story's score
    * variable and added to it wherever a total is shown, saved or rated.
    */
   private static int bonusScore;
   /**
    * Value of the chapter's total_cred story variable; the summary splits it into thirds to choose
    * a rating.
    */
   private static int totalCredits;
   /**
    * Score variable plus bonusScore at the last save; stored in the score record and shown on the
    * stats page.
    */
   private static int finalScore;
   /**
    * Shared scratch text. Builders fill these and pass them to item layout, which copies the
    * characters into the item's own buffer, so the scratch can be reused at once. drawString also
    * overwrites bodyBuffer.
    */
   private static StringBuffer titleBuffer;
   private static StringBuffer bodyBuffer;
   private static StringBuffer textBuffer;
   private static StringBuffer scratchLine;
   private static StringBuffer choiceBuffer;
   /**
    * Copy of the node text that resetMenu lays out as item 0 of the story screen.
    */
   private static StringBuffer footerText;
   /**
    * Per-level flag set after a demo trial of that mini-game has been played. State -23 picks its
    * prompt from it, state 24 refuses a second trial when it is set, and saveScores stores it.
    */
   private static boolean[] keyFlags;
   /**
    * Current screen. Negative values mostly build a screen and then hand over to a positive state
    * that reads input on it. Cases write nextScreenState, and the end of updateState commits it.
    */
   private static int screenState;
   private static int nextScreenState;
   /**
    * Where states 1, 15 and 182 go next; finishGame copies afterState here so a career mini-game
    * returns to the screen that started it.
    */
   private static int returnState;
   /**
    * Target of states 13 and 53 and of the intro and demo pages. For a yes/no prompt it holds the
    * confirm action until state 7 replaces it with the chosen one.
    */
   private static int afterState;
   /**
    * Where a yes/no prompt goes when cancelled with the right soft key.
    */
   private static int promptCancelState;
   /**
    * Game type chosen in the mini-game menu, used to start the game and to index keyFlags.
    */
   private static int selectedLevel;
   /**
    * Action that state 91 runs after the pause confirmation panel closes; state -90 also picks its
    * question text from it.
    */
   private static int confirmState;
   /**
    * Cancel action of that panel; every shown path sets it to -80, the pause menu.
    */
   private static int cancelState;
   /**
    * Requests a full repaint. Most draw routines repaint everything while it is set and clear it
    * when they finish.
    */
   static boolean forceRedraw;
   /**
    * Set when the soft keys change or a screen layout starts; draw code then repaints the soft-key
    * strip and frame corners, and paint clears it after each frame.
    */
   private static boolean firstFrame;
   /**
    * Cursor and scroll snapshots, one array per menu, in slots 1 to 3. saveState refreshes them
    * while the menu is used, restoreState puts them back when it is rebuilt, and clearArray
    * forgets them when the menu is left with the back key.
    */
   private static final int[] mainMenuItems;
   private static final int[] levelMenuItems;
   private static final int[] pauseMenuItems;
   private static final int[] settingsMenuItems;
   /**
    * Milliseconds on the current screen. The splash states leave at 3000, and most pages reset it
    * on entry.
    */
   private static int idleTicks;
   /**
    * Milliseconds since the list cursor last moved; the selection is redrawn every frame for the
    * first 500.
    */
   private static int animationStep;
   /**
    * Number of text items in use and so the id of the next one; at most 21 fit in entryTitles and
    * itemState.
    */
   private static int itemCount;
   /**
    * Text of each item, wrapped in place by layoutItem.
    */
   private static StringBuffer[] entryTitles;
   /**
    * itemDirty asks drawItemLines to draw an item again; itemDrawn records that it has been drawn
    * at least once since layout.
    */
   private static boolean[] itemDirty;
   private static boolean[] itemDrawn;
   // Eight ints per item: last line, first visible line, visible lines, total lines,
   // scroll position (16.16), scroll direction, scroll timer, width.
   private static int[] itemState;
   /**
    * Demo mode, set at start-up from JAD properties. It changes the menus, limits chapters and
    * mini-game trials, and makes saveProgress skip writing.
    */
   private static boolean animating;
   /**
    * Scratch for the line being drawn by drawItemLines.
    */
   private static StringBuffer lineText;
   /**
    * Set by updateItemScroll and updateNavigation from the raw up and down keys; drawGridCells
    * repaints an overflowing compact list while either is set.
    */
   private static boolean upKeyActive;
   private static boolean downKeyActive;
   /**
    * True from state 57 until state 48, while a chapter loads; paint shows only the progress
    * display meanwhile.
    */
   public static boolean suspended;
   /**
    * Chapters a demo may finish before state 54 sends it to the demo end page; read from a JAD
    * property and never below 1.
    */
   private static int demoGameLimit2;
   /**
    * Set by the key sequence with cheats enabled; the next about page shows build text once
    * instead of the version line.
    */
   private static boolean showVersionInfo;
   /**
    * Pages queued for the story page sequence of state -52; ten buffers, created on first use by
    * resetMessages.
    */
   private static StringBuffer[] messageLines;
   private static int messageCount;
   private static int nextMessage;
   /**
    * Selects which pair of chapter text resources is read. It starts at -1, becomes 0 before the
    * first menu if still negative, and is kept in the score record.
    */
   private static int textSection;
   /**
    * Gates every record store read and write in this class.
    */
   private static boolean saveAllowed;
   /**
    * GameScreen.state captured by suspend. 1 means a mini-game was running, as startGame sets it;
    * it decides the pause menu items and what resuming restores.
    */
   private static int pauseType;
   /**
    * Screen and item count in use when suspend ran; state 86 puts both back.
    */
   private static int resumeState;
   private static int pausedItemCount;
   /**
    * Soft-key icon types, -1 for none; drawSoftKeys maps them to sprites and setSoftKeys flags a
    * repaint only on change.
    */
   private static int leftSoftKeyType;
   private static int rightSoftKeyType;
   /**
    * Best career score per base game type, from baseGameType.
    */
   private static final int[] scores;
   /**
    * Milliseconds played in the current chapter. It grows on states 50 and 52 and from pendingTime
    * in state 101, is saved with progress and is zeroed when the summary shows it.
    */
   private static int playTime;
   /**
    * Item id of the current screen's title.
    */
   private static int titleItem;
   /**
    * Page type for showMenuPage and state 47: 0 chapter intro, 1 demo info, 2 demo end page; it
    * picks the soft keys and what select does.
    */
   private static int messageIndex;
   /**
    * Which of the two panels in layoutBounds is active: 1 for the pause confirmation built by
    * showTextPage, 0 otherwise.
    */
   private static int panelIndex;
   /**
    * Four ints per panel, written by layoutText: panel height, text height, text item id and
    * button list height.
    */
   private static int[] layoutBounds;
   /**
    * Fifteen-int list snapshots for saveFullState. pageItems and pageValues back ordinary panels,
    * textLayoutC and pageHeights the pause confirmation, and pageFlags the list that was showing
    * when suspend ran.
    */
   private static final int[] pageItems;
   private static final int[] pageValues;
   private static final int[] textLayoutC;
   private static final int[] pageHeights;
   private static final int[] pageFlags;
   /**
    * Snapshot pair used by layoutText and endTextPage: the first keeps the list underneath a panel
    * and the second the panel's own button list. Null until the first panel is laid out.
    */
   private static int[] activeItems;
   private static int[] activeLayoutAlt;
   /**
    * Wrap width of the help, about and stats texts, leaving room for the scroll bar.
    */
   private static int textWidth;
   /**
    * Item id of the scrolling body on the help, about and stats pages.
    */
   private static int bodyItem;
   /**
    * Milliseconds counted while drawing the menu splash after its first frame.
    */
   private static int splashTimer;
   /**
    * Loaded on first draw from /splash.png; releaseResources drops it so the next draw loads it
    * again.
    */
   private static Image splashImage;
   /**
    * Height of the status block under the pause list, about 23% of the screen: 160 * 240 >> 10 =
    * 37 on a 160-pixel screen.
    */
   private static final int keyPanelHeight;
   /**
    * Top of that block, 20 pixels above the bottom: 160 - 20 - 37 = 103 on a 160-pixel screen.
    */
   private static final int keyPanelY;
   /**
    * Set when returning from a mini-game or closing a story page, so the next story frame redraws
    * the menu behind the panel.
    */
   static boolean isTransitioning;
   /**
    * Redraw requests for the story screen. needsLayout turns all the others on in drawMenu and
    * drawFrame, and those routines clear them as they draw.
    */
   private static boolean needsLayout;
   private static boolean redrawTop;
   private static boolean redrawOptions;
   private static boolean redrawHeader;
   private static boolean redrawTitle;
   /**
    * Item id holding the current choice text; -1 means buildChoiceItem must allocate a new item.
    */
   private static int selectedEntry;
   /**
    * Whether choices lie before or after the current one; drawMenu picks the enabled or disabled
    * arrow frame from them.
    */
   private static boolean canPageUp;
   private static boolean canPageDown;
   /**
    * Index of the story choice currently shown, from 0 to choiceCount - 1.
    */
   private static int choiceIndex;
   /**
    * Nodes entered in this chapter. At or below the chapter's par it earns 500 points on the
    * summary; it is saved with progress.
    */
   private static int stepCount;
   /**
    * Wrapped line count of the current choice text; it sets the text's vertical offset, and more
    * than three lines make it scroll.
    */
   private static int choiceLines;
   /**
    * Visual style: 1 while in a chapter, with framed panels and chapter sprites, 2 in the title
    * menus.
    */
   private static int drawMode;
   /**
    * Bit 7 of the clock, toggling every 128 ms, which makes the list scroll arrows bob by one
    * pixel.
    */
   private static int blinkBit;
   /**
    * Entry arrays of the lists, indexed from firstEntry: the id returned on select, two item ids
    * per entry (title and detail), and whether the entry may be chosen. Item ids are stored as
    * bytes, which holds the 21 item ids.
    */
   private static final int[] entryIds;
   private static final byte[] entryTextIds;
   private static final boolean[] entrySelectable;
   /**
    * Selected entry relative to firstEntry; -1 until a selectable entry is added.
    */
   private static int cursorIndex;
   private static int entryCount;
   /**
    * Scroll offset of the list in pixels, listRowHeight times firstVisible.
    */
   private static int listTop;
   /**
    * List geometry from setupList: row width, row height and text wrap width.
    */
   private static int itemWidth;
   private static int listRowHeight;
   private static int entryTextWidth;
   /**
    * Icon-style list: each entry has a detail item under its title, and overflow shows a scroll
    * bar instead of arrows.
    */
   private static boolean compactMode;
   /**
    * In a compact list, centres the detail item in its row instead of aligning it to the bottom.
    */
   private static boolean centered;
   /**
    * Height given to each detail item of a compact list.
    */
   private static int detailHeight;
   /**
    * Start of the current list in the entry arrays. Overlays move it past the current list so both
    * stay stored, and restoreFullState moves it back.
    */
   private static int firstEntry;
   /**
    * First visible entry; visibleCount is the number of rows that fit, where 0 means drawGridCells
    * must measure it again.
    */
   private static int firstVisible;
   private static int visibleCount;
   /**
    * Cursor position at the last list draw; comparing it with cursorIndex tells what to repaint
    * and how far to scroll.
    */
   private static int lastCursor;
   /**
    * needsRepaint asks for the whole list and selectionDirty for the selection rows only.
    */
   private static boolean needsRepaint;
   private static boolean selectionDirty;
   /**
    * Decides state -48: when set it restores a saved record, otherwise it starts chapter 0 fresh.
    */
   private static boolean hasSavedGame;
   /**
    * Chapter chosen in the chapter list, or the chapter read from record 1. -1 makes state -48
    * read record 1 itself.
    */
   private static int selectedChapter;
   /**
    * Record buffer sizes: 80 bytes for the score record and 256 for progress records.
    */
   private static final int[] bufferSizes;
   /**
    * Byte image of the record being written or read, and the cursor that writeInt, readInt and the
    * other helpers advance.
    */
   private static byte[] recordBuffer;
   private static int bufferPos;
   /**
    * Set by loadAllRecords so state 1 runs the first-start check only once per run.
    */
   private static boolean loadAttempted;
   /**
    * Set once mini-games are unlocked; it adds the mini-game entry to the main menu and is stored
    * with the scores.
    */
   private static boolean hasPendingSave;
   /**
    * Scratch for mini-game messages and the time display.
    */
   private static StringBuffer messageBuffer;
   /**
    * Step of the running mini-game; each game's update switch advances it and its paint method
    * reads it.
    */
   private static int gameState;
   /**
    * State a mini-game returns to when its message panel closes.
    */
   private static int nextState;
   /**
    * elapsedTime when the code game last changed state through newState.
    */
   private static int stateStart;
   /**
    * Asks the mini-game paint code to redraw the whole board and frame.
    */
   static boolean boardDirty;
   /**
    * Text ids per game type, for all ten types: game name, win line and loss line.
    */
   private static final int[] textKeys;
   private static final int[] subtitleKeys;
   private static final int[] footerKeys;
   /**
    * Whether each base game type's rules are still to be shown; stored with the scores.
    */
   private static final boolean[] rulesUnseen;
   /**
    * Level count unlocked per base game type; enterScreen ends a career run when level + 1 reaches
    * it, and state 100 of the pipe game stops advancing at it.
    */
   private static final byte[] unlockedLevels;
   /**
    * Milliseconds spent in mini-game updates since the last story return; state 101 moves them
    * into playTime.
    */
   private static int pendingTime;
   /**
    * Milliseconds within the current mini-game phase, used for blinking and timed pauses.
    */
   private static int elapsedTime;
   /**
    * Mini-game variant. update and paintMiniGame dispatch on it to the pipe, digit or colour-code
    * game, and baseGameType maps it to a score slot.
    */
   private static int gameType;
   /**
    * Countdown in milliseconds for the current round.
    */
   private static int timeLeft;
   /**
    * Scale for the time bonus: the starting time less 4000 per column or path piece.
    */
   private static int maxTime;
   /**
    * Points summed over the stages of a career run; state 101 adds it to bonusScore when a story
    * game ends.
    */
   private static int careerScore;
   /**
    * Points of the round just shown; enterScreen takes them off careerScore again when that round
    * is replayed.
    */
   private static int lastScore;
   /**
    * Level within a run, 0 to 2; each game sets its difficulty from it.
    */
   private static int stage;
   /**
    * Whether the current round ends the run; the win message and high-score check depend on it.
    */
   private static boolean finalRound;
   /**
    * Whether the game was started from the mini-game menu, with stages and a retry offer, rather
    * than from the story.
    */
   private static boolean careerMode;
   /**
    * GameScreen instance used by the mini-games for text and the flow animation channels.
    */
   private static GameScreen display;
   /**
    * Tile view of the pipe board; each cell shows either its hidden tile or its piece.
    */
   private static TileMap boardView;
   /**
    * Source of board layouts, codes and digits, read through randomInt.
    */
   private static final Random random;
   /**
    * Shared scratch board. Pipe game: cells 0-48, segment records 49-146, visited rows 147-153.
    * Digit game: secret digits 0-9, guesses 10-19, hints 20-29. Code game: secret at 0-3, guess
    * row r at 5r to 5r + 3 with its score at 5r + 4.
    */
   private static final byte[] boardCells;
   /**
    * Pipe search list: packed cells (x << 8 | y) in slots 0-48 and their search step in 49-97.
    * During the flow it holds two ints per segment instead, the pixel x and y.
    */
   private static final int[] searchQueue;
   /**
    * Countdown in milliseconds kept from going below zero by updatePipeGame.
    */
   private static int cooldown;
   /**
    * Cells the flow has entered.
    */
   private static int flowTiles;
   /**
    * Obstacles wanted on the pipe board: 9 plus 4 per stage.
    */
   private static int obstacleTarget;
   /**
    * Entries in the breadth-first list in searchQueue.
    */
   private static int queueSize;
   /**
    * Pieces laid along the generated route; the time allowance scales with it.
    */
   private static int pathLength;
   /**
    * Cells counted by tracePath, or passed by the flow in advanceFlow.
    */
   private static int pathSteps;
   /**
    * Board cell under the pipe cursor.
    */
   private static int cursorX;
   private static int cursorY;
   /**
    * Whether a piece is picked up for swapping; heldX and heldY give its cell.
    */
   private static boolean dragging;
   private static int heldX;
   private static int heldY;
   /**
    * Tile number used for obstacles and for the hidden face of unrevealed cells, each with a
    * variant count that is 1 here.
    */
   private static int obstacleTile;
   private static int hiddenTile;
   private static int hiddenVariants;
   private static int obstacleVariants;
   /**
    * Cursor sprite position in 18.14 fixed point, eased each frame toward targetX and targetY.
    */
   private static int displayX;
   private static int displayY;
   private static int targetX;
   private static int targetY;
   /**
    * Cell the flow head is in.
    */
   private static int flowCol;
   private static int flowRow;
   /**
    * Direction the flow moves: 0 left, 1 right, 2 up, 3 down, as tracePath steps them.
    */
   private static int headDir;
   /**
    * Milliseconds toward the flow's next cell, 1200 per cell.
    */
   private static int flowTimer;
   /**
    * Segments already recorded in boardCells and searchQueue.
    */
   private static int segmentCount;
   /**
    * The flow segment being filled: sprite index in bank 3, frame, and pixel position on the
    * board.
    */
   private static int segSprite;
   private static int segVariant;
   private static int segX;
   private static int segY;
   /**
    * flowRunning is set while the flow advances; flowOver once it has stopped for good.
    */
   private static boolean flowRunning;
   private static boolean flowOver;
   /**
    * Cached label of the time display, dropped by resetGame.
    */
   private static String timeLabel;
   /**
    * RGB colour of each peg, indexed by colour number.
    */
   private static final int[] pegColors;
   /**
    * Colours in play in the code game: 5 at stage 0, 6 at stages 1 and 2.
    */
   private static int colorCount;
   /**
    * Row of the current guess, counting from 1; row r lives at boardCells[5r] to boardCells[5r +
    * 4].
    */
   private static int guessRow;
   /**
    * Pegs placed so far in the current row.
    */
   private static int pegIndexInRow;
   /**
    * Selected colour in the palette.
    */
   private static int cursorCol;
   /**
    * Row scroll of the code board: scrollTarget and scrollY in fixed point, scrollRow as a row
    * count.
    */
   private static int scrollY;
   private static int scrollTarget;
   private static int scrollRow;
   /**
    * Asks the code game to redraw its status line.
    */
   private static boolean statusDirty;
   private static boolean codeSolved;
   /**
    * Difficulty labels of the code game, drawn as labels[stage].
    */
   private static final String[] labels;
   /**
    * Digit game: number of digits, guesses left and at start, and the selected digit.
    */
   private static int columns;
   private static int movesLeft;
   private static int maxMoves;
   private static int selectedCol;
   /**
    * Lamp state of the digit game; each evaluation turns it on, and it goes off after 200 ms.
    */
   private static boolean blinkOn;
   /**
    * Whether a mini-game message panel is open; clearMessage closes it through endTextPage.
    */
   private static boolean messageOpen;
   /**
    * Result of the last round, and whether a retry is offered when the run ends.
    */
   private static boolean roundWon;
   private static boolean offerRetry;
   /**
    * Stage banner shown before each career round: its timer, time shown and text.
    */
   private static int dialogTimer;
   private static int dialogElapsed;
   private static StringBuffer dialogText;
   /**
    * Scratch for one raw line read from a text resource.
    */
   private static StringBuffer rawLine;
   /**
    * Cache of loaded text lines: lineBuffers[i] holds the line whose id is ids[i], for idCount
    * entries.
    */
   private static StringBuffer[] lineBuffers;
   private static int[] ids;
   private static int idCount;
   /**
    * Line ids waiting for buildLines, -1 in unused slots.
    */
   private static int[] pendingLines;
   private static int pendingCount;
   /**
    * Scratch for resource reads.
    */
   private static StringBuffer readBuffer;
   /**
    * Byte offset of each line from the start of the chapter text resource, after its count line.
    */
   private static int[] chunkOffsets;
   /**
    * Per-chapter sizes read by loadStageData: links per node, conditions per node and conditions
    * per link.
    */
   private static int entryLinkCount;
   private static int entryConditionCount;
   private static int valueCount;
   private static int linkConditionCount;
   /**
    * Six ints per story variable: 0 type, 1 committed value, 2 current value, 3 scratch value for
    * condition checks, 5 last operation applied.
    */
   private static int[] storyValues;
   /**
    * Variable names, parallel to storyValues; nameCount is how many are loaded.
    */
   private static String[] names;
   private static int nameCount;
   /**
    * Layout of a node record in entryData: stride, start of its condition actions and start of its
    * link indices.
    */
   private static int recordStride;
   private static int conditionOffset;
   private static int dataOffset;
   private static int linkOffset;
   /**
    * Node records, recordStride shorts each: 0 unused here, 1 title text id, 2 body text id, 3
    * kind, 4 extra text id, then conditions and links.
    */
   private static short[] entryData;
   /**
    * Link records, linkStride shorts each: 0 target node, 1 choice text id, 2 zero for an
    * unconditional link, then condition actions.
    */
   private static int linkStride;
   private static short[] linkData;
   /**
    * Six ints per action: target variable, operand, mode, operation, compare value and condition
    * kind.
    */
   private static int[] actions;
   /**
    * Set when the current node offers no choice, which ends the chapter.
    */
   private static boolean empty;
   /**
    * Set when a quest variable reaches 3; the chapter restarts on the next confirm.
    */
   private static boolean confirmMode;
   /**
    * Resource ids of each chapter's data and text. chapterTextIds is indexed by bankIndex plus
    * twice textSection.
    */
   private static final int[] chapterDataIds;
   private static final int[] chapterTextIds;
   /**
    * Number of chapters listed in the chapter list.
    */
   private static final int rowCount;
   /**
    * Par node count per chapter; reaching the chapter end in that many nodes or fewer earns 500
    * points.
    */
   private static final int[] chapterPars;
   /**
    * Snapshot of variable names and values taken by buildNames when a chapter ends; the next
    * chapter copies each value into the variable of the same name whose current value is -5.
    */
   private static int[] savedValues;
   private static String[] keys;
   private static int keyCount;
   /**
    * Index of the current story node.
    */
   private static int lastLevel;
   /**
    * Current chapter; -1 until the first is loaded.
    */
   private static int bankIndex;
   /**
    * Title and body text of the current node.
    */
   private static StringBuffer nodeTitle;
   private static StringBuffer nodeText;
   /**
    * Text of each accepted choice, indexed by choice number.
    */
   private static StringBuffer[] descBuffers;
   /**
    * Link index of each accepted choice.
    */
   private static int[] activeSlots;
   /**
    * Condition actions of the current node.
    */
   private static int[] entryConditions;
   /**
    * Number of choices the current node offers.
    */
   private static int choiceCount;
   private static int focused;
   /**
    * Record store holding the count of demo plays left in record 1.
    */
   private static String recordStoreName;
   /**
    * One-byte image of that record.
    */
   private static byte[] recordBuffer2;

   /**
    * The table is cached in loadedTextTable, so the switch runs only when the table differs from the
    * previous call.
    */
   private static String getString(int table, int index) {
      if (table != loadedTextTable) {
         loadedTextTable = table;
         // Switching to table 0 or 99 passes 1024 to setFlags through flushFrame, and table 1
         // passes 1025; other tables only update the cache. The text itself always comes from
         // getText by index.
         switch(table) {
            case 0:
            case 99:
               flushFrame();
               break;
            case 1:
               GameScreen.instance.setFlags(1025);
         }
      }

      return GameScreen.instance.getText(index);
   }

   private static String getQuestName(int n) {
      int offset = 0;

      // Each bank's labels sit back to back in questNameIds, and questCounts gives each bank's
      // length. Bank 1 starts at 2, so n = 0 there reads questNameIds[2]. While bankIndex is -1
      // the offset stays 0.
      for(int bank = 0; bank < bankIndex; ++bank) {
         offset += questCounts[bank];
      }

      // Example: bankIndex 1 and n = 2 give offset 2 and read questNameIds[4].
      return getString(1, questNameIds[offset + n]);
   }

   private static String getSecretName(int n) {
      int offset = 0;

      // Same layout, with secretCounts over secretNameIds: bank 1 starts at index 4.
      for(int bank = 0; bank < bankIndex; ++bank) {
         offset += secretCounts[bank];
      }

      return getString(1, secretNameIds[offset + n]);
   }

   private static String getItemName(int index) {
      return getString(1, itemNameIds[index]);
   }

   /**
    * True on screens 48 to 52, from a chapter being entered through its story pages.
    */
   static boolean isInChapter() {
      return screenState >= 48 && screenState <= 52;
   }

   /**
    * Draws the item centred on column 64 in mode 1; its callers here pass 64 anyway.
    */
   private static void drawItemAt(int itemIndex, Graphics graphics, int x, int y, int mode) {
      drawItemWithFlag(itemIndex, graphics, 64, y, 1, -1);
   }

   private static void drawItemWithFlag(int itemIndex, Graphics graphics, int x, int y, int mode, int flag) {
      drawItemWithDirty(itemIndex, graphics, x, y, mode, true, flag);
   }

   /**
    * Draws an item taller than its visible rows by scrolling it inside a clip. After the first
    * full draw it scrolls only once slot 6 passes 1000 ms, turning at each end and resetting that
    * timer so each end pauses again.
    */
   private static void drawScrollingItem(int itemIndex, Graphics graphics, int x, int y, int scale, boolean unused) {
      int base = itemIndex << 3;
      // Sprites are saved and restored around the drawing so the text calls cannot leave a
      // different set active.
      Sprite[] savedSprites = GameScreen.instance.getSprites();
      if (itemDrawn[itemIndex]) {
         int clipX = graphics.getClipX();
         int clipY = graphics.getClipY();
         int clipWidth = graphics.getClipWidth();
         int clipHeight = graphics.getClipHeight();
         // After a pause, scroll the text back and forth between its ends.
         if (itemState[base + 6] > 1000) {
            if (itemState[base + 5] > 0) {
               // Slot 4 is 16.16 fixed point, so frameTime << 10 moves frameTime/64 pixels. A
               // frameTime of 64 moves exactly one pixel.
               itemState[base + 4] += GameScreen.frameTime << 10;
            } else {
               itemState[base + 4] -= GameScreen.frameTime << 10;
            }

            if (itemState[base + 4] < 0) {
               itemState[base + 5] = 1;
               itemState[base + 4] = 0;
               itemState[base + 6] = 0;
            } else {
               int maxScroll = (itemState[base + 3] - itemState[base + 2]) * GameScreen.instance.getRowHeight() << 16;
               if (itemState[base + 4] > maxScroll) {
                  itemState[base + 5] = -1;
                  itemState[base + 4] = maxScroll;
                  itemState[base + 6] = 0;
               }
            }
         }

         // The clip adds only the item's visible rows, so lines scrolled past either end stay
         // hidden.
         graphics.clipRect(0, y, 128, itemState[base + 2] * GameScreen.instance.getRowHeight());
         drawWrappedText(graphics, entryTitles[itemIndex], x, y - (itemState[base + 4] >> 16), 1);
         itemState[base + 6] += GameScreen.frameTime;
         graphics.setClip(clipX, clipY, clipWidth, clipHeight);
      } else {
         // Before the item's first draw it is laid out normally at its first visible line.
         drawItemWithDirty(itemIndex, graphics, x, y, 1, true, -1);
      }

      // Items with hidden lines are marked dirty so the next frame draws them again.
      if (itemState[base + 2] < itemState[base + 3]) {
         itemDirty[itemIndex] = true;
      }

      GameScreen.instance.setSprites(savedSprites);
   }

   private static void drawItemWithDirty(int itemIndex, Graphics graphics, int x, int y, int mode, boolean dirty, int flag) {
      itemDirty[itemIndex] = dirty;
      drawItemLines(itemIndex, graphics, x, y, mode);
   }

   private static void resetItemTexts() {
      // Each slot gets a new empty buffer and zeroed state. itemCount is left alone; callers reset
      // it themselves.
      int i;
      for(i = 0; i < 21; ++i) {
         entryTitles[i] = null;
      }

      for(i = 0; i < 21; ++i) {
         entryTitles[i] = new StringBuffer();
         resetItem(i);
      }

   }

   /**
    * Clears one item's state and text and marks it undrawn.
    */
   private static void resetItem(int id) {
      int base = id << 3;
      itemDrawn[id] = false;

      for(int i = 0; i < 8; ++i) {
         itemState[base + i] = 0;
      }

      entryTitles[id].setLength(0);
   }

   /**
    * Lays out a title wrapped to the full 128-pixel width with room for two rows.
    */
   private static int addItemText(String text) {
      titleBuffer.setLength(0);
      titleBuffer.append(text);
      return addItemWithWrap(titleBuffer, 128, GameScreen.instance.getRowHeight() << 1, 0, 15, false);
   }

   /**
    * Lays out a scrolling text item; the offset argument is not used.
    */
   private static int addItemBuffer(StringBuffer buffer, int width, int height, int offset) {
      return addItemWithWrap(buffer, width, height, 0, 15, false);
   }

   /**
    * flags is not used. fixed keeps the text on one line, as titles and labels are laid out.
    */
   private static int addItemWithWrap(StringBuffer buffer, int width, int height, int offset, int flags, boolean fixed) {
      layoutItem(itemCount, buffer, width, height, fixed);
      // Ids are handed out in order, and itemCount holds the next free one.
      return itemCount++;
   }

   /**
    * Copies the text and wraps it to the width. It fits as many whole rows as the height allows,
    * never more than the text has. Example: a height of two rows and text wrapping to 5 lines give
    * total 5, visible 2 and last line 1.
    */
   private static void layoutItem(int id, StringBuffer buffer, int width, int height, boolean fixed) {
      // Slot 1, the first visible line, is cleared by resetItem, so new text always starts at its
      // top.
      int base = id << 3;
      int visibleLines = height / GameScreen.instance.getRowHeight();
      resetItem(id);
      copyBuffer(entryTitles[id], buffer);
      if (fixed) {
         itemState[base + 3] = 1;
         visibleLines = 1;
      } else {
         itemState[base + 3] = GameScreen.wrapText(entryTitles[id], width);
      }

      if (visibleLines > itemState[base + 3]) {
         visibleLines = itemState[base + 3];
      }

      // Slot 7 is the clip width, four pixels wider than the wrap width. Slot 0 is the last
      // visible line, starting at visible - 1.
      itemState[base + 2] = visibleLines;
      itemState[base + 7] = width + 4;
      itemState[base] = itemState[base + 1] + itemState[base + 2] - 1;
   }

   /**
    * Visible rows times row height, the pixel height the item takes on screen.
    */
   private static int getItemHeight(int id) {
      return itemState[(id << 3) + 2] * GameScreen.instance.getRowHeight();
   }

   /**
    * Returns the scroll-bar padding only when the item has more lines than it shows, so callers
    * shift scrolling text left to make room for the bar.
    */
   private static int getItemOffset(int id) {
      int base = id << 3;
      if (itemState[base + 3] != itemState[base + 2]) {
         return getItemPadding();
      }
      return 0;
   }

   /**
    * Width of the scroll bar sprite plus four pixels of gap.
    */
   private static int getItemPadding() {
      return GameScreen.spriteBanks[1][0].width + 4;
   }

   /**
    * Draws the item's scroll bar from its total, visible and first lines.
    */
   private static void drawItemBar(int id, Graphics graphics, int x, int y, int height) {
      int base = id << 3;
      drawBarSegment(graphics, x, y, height, itemState[base + 3], itemState[base + 2], itemState[base + 1]);
   }

   private static void drawBarSegment(Graphics graphics, int x, int y, int height, int total, int filled, int offset) {
      drawBarWithEnds(graphics, x, y, height, total, filled, offset, false);
   }

   private static void drawBarWithEnds(Graphics graphics, int x, int y, int height, int total, int filled, int offset, boolean force) {
      if (total != filled || force) {
         Sprite[] bank = GameScreen.spriteBanks[1];
         int barX = x - bank[0].frameWidth(0);
         drawSprite(graphics, bank[0], barX, y, 0, 16);
         drawSprite(graphics, bank[0], barX, y + height, 1, 32);
         int trackHeight = height - ((bank[0].frameHeight(0) << 1) - 2);
         int trackY = y + (bank[0].frameHeight(0) - 1);
         graphics.setColor(2562315);
         graphics.fillRect(barX, trackY, bank[0].frameWidth(0), trackHeight);
         int step = (trackHeight << 16) / total;
         int thumbY = trackY + (step * offset >> 16) + 1;
         int thumbHeight = filled * step >> 16;
         // The thumb is clipped to the track end so rounding cannot draw past the bottom cap.
         if (thumbY + thumbHeight > trackY + trackHeight) {
            thumbHeight = trackY + trackHeight - thumbY;
         }

         graphics.setColor(11820803);
         graphics.fillRect(barX, thumbY, bank[0].frameWidth(0), thumbHeight - 1);
      }
   }

   /**
    * Forces a full redraw of the item.
    */
   private static void drawItemDirty(int id, Graphics graphics, int x, int y, int scale, boolean fill) {
      itemDirty[id] = true;
      drawItemLines(id, graphics, x, y, 1);
   }

   private static void redrawItemLines(int id, Graphics graphics, int x, int y, int mode) {
      drawItemLines(id, graphics, x, y, mode);
   }

   /**
    * Draws an item's lines, skipping the work when it is drawn and clean. Lines split at newlines;
    * in mode 1 each complete line is shifted left by half its measured width so it centres on x.
    */
   private static void drawItemLines(int id, Graphics graphics, int x, int y, int mode) {
      if (forceRedraw) {
         itemDirty[id] = true;
      }

      if (!itemDrawn[id] || itemDirty[id]) {
         int clipX = graphics.getClipX();
         int clipY = graphics.getClipY();
         int clipWidth = graphics.getClipWidth();
         int clipHeight = graphics.getClipHeight();
         int base = id << 3;
         int rowHeight = GameScreen.instance.getRowHeight();
         int areaHeight = itemState[base + 2] * rowHeight + 2 - 1;
         int left = x;
         // Mode bit 1 centres the clip box on x instead of starting it there.
         if ((mode & 1) != 0) {
            left = x - (itemState[base + 7] >> 1);
         }

         graphics.clipRect(left, y, itemState[base + 7], areaHeight);
         lineText.setLength(0);
         int top = y;
         int line = 0;
         int lineWidth = 0;
         StringBuffer text = entryTitles[id];
         if (itemDirty[id]) {
            int length = text.length();

            for(int i = 0; i < length; ++i) {
               char ch = text.charAt(i);
               lineText.append(ch);
               if (ch == '\n') {
                  int shift = 0;
                  if (mode == 1) {
                     shift = lineWidth >> 1;
                  }

                  int lineY = y - itemState[base + 1] * rowHeight;
                  if (lineY >= top && lineY + rowHeight <= top + areaHeight && (itemDirty[id] || line >= itemState[base] - 1)) {
                     drawWrappedText(graphics, lineText, x - shift, lineY, 0);
                  }

                  y += rowHeight;
                  lineWidth = 0;
                  ++line;
                  lineText.setLength(0);
               } else {
                  lineWidth += GameScreen.instance.charWidth(ch);
               }
            }

            // The last line has no newline after it and is drawn with the mode as anchor instead
            // of the measured shift.
            if (lineText.length() != 0) {
               drawWrappedText(graphics, lineText, x, y - itemState[base + 1] * rowHeight, mode);
            }

            lineText.setLength(0);
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            // Marking the item clean and drawn lets later frames skip it until something changes.
            itemDirty[id] = false;
            itemDrawn[id] = true;
         }
      }
   }

   /**
    * Also turns a pending full repaint into a dirty flag so the caller redraws this item.
    */
   private static boolean needsRedraw(int id) {
      if (forceRedraw) {
         itemDirty[id] = true;
      }

      return !itemDrawn[id] || itemDirty[id];
   }

   /**
    * Clips to the item's box, centred on x when mode bit 1 is set, so a background repaint touches
    * only that item.
    */
   private static void clipRow(Graphics graphics, int id, int x, int y, int mode) {
      int base = id << 3;
      int width = itemState[base + 7];
      int height = itemState[base + 2] * GameScreen.instance.getRowHeight() + 2 - 1;
      if ((mode & 1) != 0) {
         x -= itemState[base + 7] >> 1;
      }

      graphics.setColor(16711680);
      graphics.clipRect(x, y, width, height);
   }

   /**
    * Moves an item's first visible line by one: down only while lines remain below the window, up
    * only while above zero. Either key marks the item undrawn so it is redrawn in full.
    */
   private static void updateItemScroll(int id, boolean up, boolean down) {
      downKeyActive = false;
      upKeyActive = false;
      // The key states go into downKeyActive and upKeyActive on every call, whatever up and down are.
      if (GameScreen.instance.isKeyDown((byte) 6) || GameScreen.instance.isKeyDown((byte) 24)) {
         downKeyActive = true;
      }

      if (GameScreen.instance.isKeyDown((byte) 1) || GameScreen.instance.isKeyDown((byte) 18)) {
         upKeyActive = true;
      }

      int base = id << 3;
      if (down && itemState[base + 1] + itemState[base + 2] < itemState[base + 3]) {
         ++itemState[base + 1];
         itemDirty[id] = true;
      }

      if (up && itemState[base + 1] > 0) {
         --itemState[base + 1];
         itemDirty[id] = true;
      }

      if (up || down) {
         itemDirty[id] = true;
         itemDrawn[id] = false;
      }

   }

   static {
      blinkCounter = 0;
      blinkEnabled = false;
      isAnimating = false;
      // Geometry derived from the screen height. On a 160-pixel screen boardHeight is 93 and
      // innerHeight 89.
      boardHeight = GameScreen.screenHeight - 20 - 16 - 28 - 3;
      innerHeight = boardHeight - 4;
      contentHeight = GameScreen.screenHeight - 20 - 30;
      // On a 160-pixel screen this is 160 * 800 >> 10 = 125.
      maxTextHeight = GameScreen.screenHeight * 800 >> 10;
      bodyHeight = GameScreen.screenHeight - 50 - 20;
      miniGameOrder = new int[]{2, 3, 1};
      menuItemIds = new int[]{6, 1, 2, 3, 4, 5};
      miniGameNameIds = new int[]{49, 46, 38, 49, 49, 46, 49};
      menuHintIds = new int[]{51, 48, 41, 51, 51, 47, 51};
      rulesTextKeys = new int[]{50, 47, 39, 50, 47, 47};
      restartDelayed = false;
      storyShown = false;
      questNameIds = new int[]{24, 23, 22, 21, 20};
      // These counts add up to the length of questNameIds (2 + 3 = 5). Likewise secretCounts adds up
      // to the length of secretNameIds (4 + 3 = 7).
      questCounts = new int[]{2, 3};
      secretNameIds = new int[]{31, 30, 29, 28, 27, 26, 25};
      secretCounts = new int[]{4, 3};
      itemNameIds = new int[]{42, 41, 40, 39, 38, 37, 36, 35, 34, 33, 32};
      chapterNameIds = new int[]{43, 44};
      chapterIntroIds = new int[]{45, 46};
      loadedTextTable = -1;
      promptBlink = 0;
      allEntriesSelectable = false;
      ratingTextIds = new int[]{17, 16, 15};
      bonusScore = 0;
      totalCredits = 0;
      finalScore = 0;
      titleBuffer = new StringBuffer();
      bodyBuffer = new StringBuffer();
      textBuffer = new StringBuffer();
      scratchLine = new StringBuffer();
      choiceBuffer = new StringBuffer();
      footerText = new StringBuffer();
      keyFlags = new boolean[]{false, false, false, false, false, false, false};
      screenState = 0;
      nextScreenState = 0;
      returnState = -1;
      afterState = -1;
      forceRedraw = true;
      firstFrame = true;
      mainMenuItems = new int[4];
      levelMenuItems = new int[4];
      pauseMenuItems = new int[4];
      settingsMenuItems = new int[4];
      idleTicks = 0;
      itemCount = 0;
      // 21 items, eight state ints each: 21 * 8 = 168.
      entryTitles = new StringBuffer[21];
      itemDirty = new boolean[21];
      itemDrawn = new boolean[21];
      itemState = new int[168];
      animating = false;
      lineText = new StringBuffer();
      demoGameLimit2 = 1;
      showVersionInfo = false;
      messageLines = new StringBuffer[10];
      messageCount = 0;
      nextMessage = 0;
      textSection = -1;
      saveAllowed = true;
      leftSoftKeyType = -1;
      rightSoftKeyType = -1;
      scores = new int[6];
      playTime = 0;
      messageIndex = 0;
      panelIndex = 0;
      layoutBounds = new int[8];
      pageItems = new int[15];
      pageValues = new int[15];
      textLayoutC = new int[15];
      pageHeights = new int[15];
      pageFlags = new int[15];
      activeItems = null;
      activeLayoutAlt = null;
      // On a 160-pixel screen the status block is 37 pixels tall and starts at 103.
      keyPanelHeight = GameScreen.screenHeight * 240 >> 10;
      keyPanelY = GameScreen.screenHeight - 20 - keyPanelHeight;
      isTransitioning = false;
      needsLayout = true;
      redrawTop = true;
      redrawOptions = true;
      redrawHeader = true;
      redrawTitle = false;
      selectedEntry = -1;
      canPageUp = true;
      canPageDown = true;
      choiceIndex = 0;
      stepCount = 0;
      choiceLines = 0;
      drawMode = 2;
      blinkBit = 0;
      // Room for 20 entries, two item ids each, across all stacked lists.
      entryIds = new int[20];
      entryTextIds = new byte[40];
      entrySelectable = new boolean[20];
      cursorIndex = -1;
      entryCount = 0;
      firstEntry = 0;
      firstVisible = 0;
      visibleCount = 0;
      lastCursor = 0;
      hasSavedGame = false;
      selectedChapter = -1;
      bufferSizes = new int[]{80, 256};
      bufferPos = 0;
      loadAttempted = false;
      hasPendingSave = false;
      messageBuffer = new StringBuffer(64);
      gameState = 0;
      textKeys = new int[]{49, 46, 38, 49, 49, 46, 49, 49, 103, 49};
      subtitleKeys = new int[]{75, 79, 72, 75, 117, 79, 75, 77, 107, 75};
      footerKeys = new int[]{76, 116, 73, 76, 119, 116, 76, 78, 106, 76};
      rulesUnseen = new boolean[]{true, true, true, true, true, true};
      unlockedLevels = new byte[10];
      gameType = 5;
      careerMode = false;
      random = new Random();
      // 160 bytes hold the pipe board layout: 49 cells, 98 segment bytes and 7 visited-row masks,
      // 154 in all.
      boardCells = new byte[160];
      // 49 packed cells plus 49 steps.
      searchQueue = new int[98];
      cooldown = 0;
      flowTiles = 0;
      obstacleTarget = 0;
      timeLabel = null;
      pegColors = new int[]{14835522, 5011444, 11956148, 16112319, 13872706, 785293};
      labels = new String[4];
      messageOpen = false;
      rawLine = new StringBuffer();
      new StringBuffer();
      lineBuffers = new StringBuffer[15];
      ids = new int[15];
      idCount = 0;
      pendingLines = new int[15];
      pendingCount = 0;
      readBuffer = new StringBuffer();
      entryLinkCount = 0;
      entryConditionCount = 0;
      valueCount = 0;
      linkConditionCount = 0;
      // Defaults for zero counts; loadStageData recomputes these for each chapter.
      recordStride = 5 + entryConditionCount + entryLinkCount;
      conditionOffset = 5;
      linkOffset = dataOffset = 5 + entryConditionCount;
      linkStride = 3 + linkConditionCount;
      chapterDataIds = new int[]{3072, 3074};
      chapterTextIds = new int[]{3073, 3075};
      // Taken from chapterDataIds, which must be created before this line.
      rowCount = chapterDataIds.length;
      chapterPars = new int[]{15, 15, 45, 12, 50, 25, 40, 42, 5};
      lastLevel = -1;
      bankIndex = -1;
      nodeTitle = new StringBuffer();
      nodeText = new StringBuffer();
      descBuffers = new StringBuffer[10];
      choiceCount = 0;
      focused = -1;
      new Random();
      recordStoreName = "10";
      recordBuffer2 = new byte[1];
   }


    /**
     * Runs one step of the screen state machine. Each case reads input and writes the next state
     * into nextScreenState. The single commit at the end copies it into screenState and clears
     * input, so a key press that caused a change is not read again by the next screen.
     */
    static void updateState() {
        // When the low 28 bits of the key sequence match the stored value, the sequence is reset
        // to -1 so the same keys do not match again.
        boolean cheatEntered;
        // the key sequence entered so far matches the cheat code
        if ((GameCanvas.keySequence & 0xfffffff) == 178354490) {
            GameCanvas.keySequence = -1;
            cheatEntered = true;
        } else {
            cheatEntered = false;
        }
        // With cheats enabled this shows build text on the next about page and, in the first
        // chapter, asks for state -58, which moves to the next chapter.
        if (cheatEntered && AppConfig.cheatsEnabled) {
            showVersionInfo = true;
            if (bankIndex < 1 && bankIndex >= 0) {
                nextScreenState = -58;
            }
        }
        // While resources are loading only the load queue runs; screen input waits until it is
        // empty.
        if (!GameScreen.isQueueDone()) {
            GameScreen.processQueue();
            if (GameScreen.isQueueDone()) {
                GameScreen.resetQueue();
            }
            return;
        }
        // Soft keys and select are read with isKeyPressed, directions with isKeyHeld(..., 250);
        // each direction accepts either of two key codes.
        boolean leftSoftKey = GameScreen.instance.isKeyPressed((byte) 27);
        boolean rightSoftKey = GameScreen.instance.isKeyPressed((byte) 29);
        boolean selectPressed = GameScreen.instance.isKeyPressed((byte) 8)
                || GameScreen.instance.isKeyPressed((byte) 21);
        boolean leftHeld = GameScreen.isKeyHeld(2, 250) || GameScreen.isKeyHeld(20, 250);
        boolean rightHeld = GameScreen.isKeyHeld(5, 250) || GameScreen.isKeyHeld(22, 250);
        boolean upHeld = GameScreen.isKeyHeld(1, 250) || GameScreen.isKeyHeld(18, 250);
        boolean downHeld = GameScreen.isKeyHeld(6, 250) || GameScreen.isKeyHeld(24, 250);
        // Play time counts only on the story choice and story page screens.
        if (screenState == 50 || screenState == 52) {
            playTime += GameScreen.frameTime;
        }
        switch (screenState) {
            case -180:
                // First start check: when all four records exist the game goes straight to
                // returnState. Otherwise the records were rewritten and a one-time text shows on
                // state 182 first.
                if (loadAllRecords()) {
                    nextScreenState = returnState;
                    break;
                }
                itemCount = 0;
                resetItemTexts();
                initList();
                setSoftKeys(4, -1);
                setText(textBuffer, getString(0, 118));
                showBuffer(textBuffer);
                nextScreenState = 182;
                break;
            case -123:
                // Starts the splash sequence 124, 125, 123 with no soft keys.
                setSoftKeys(-1, -1);
                idleTicks = 0;
                forceRedraw = true;
                nextScreenState = 124;
                break;
            case -94:
                // Each of these pause actions records what to run on yes and goes to -90, which
                // asks first; a no returns to the pause menu.
                confirmState = 94;
                cancelState = -80;
                nextScreenState = -90;
                break;
            case -93:
                confirmState = 93;
                cancelState = -80;
                nextScreenState = -90;
                break;
            case -92:
                // Asks before state 92, which ends the running mini-game round as a loss.
                setSoftKeys(4, 2);
                showTextPage(getString(0, 34), 92, -80);
                nextScreenState = 90;
                break;
            case -90:
                {
                    setSoftKeys(4, 2);
                    // Text 0 asks about returning to the title, 37 about restarting the stage, and
                    // 1 about the others.
                    int textId = 1;
                    if (confirmState == 89) {
                        textId = 0;
                    } else if (confirmState == 93) {
                        textId = 37;
                    }
                    showTextPage(getString(0, textId), confirmState, cancelState);
                    nextScreenState = 90;
                }
                // falls through
            case 90:
                {
                    // Select or the left soft key run the chosen button's action through state 91;
                    // the right soft key cancels to the pause menu.
                    updateNavigation(upHeld, downHeld, false);
                    if (selectPressed || leftSoftKey) {
                        confirmState = getSelectedId();
                        nextScreenState = 91;
                    }
                    if (rightSoftKey) {
                        confirmState = -80;
                        nextScreenState = 91;
                    }
                    break;
                }
            case -89:
                confirmState = 89;
                cancelState = -80;
                nextScreenState = -90;
                break;
            case -88:
                confirmState = 88;
                cancelState = -80;
                nextScreenState = -90;
                break;
            case -80:
                // Builds the pause menu. In a menu screen it offers the inventory and quest lists;
                // in a mini-game it offers restart and end-game actions, ending through -92 inside
                // the story and -94 otherwise.
                GameScreen.resetQueue();
                initList();
                addItem(getString(0, 35), 86);
                if (pauseType == 0) {
                    addItem(getString(0, 115), 82);
                    addItem(getString(0, 32), 85);
                } else {
                    addItem(getString(0, 36), -93);
                    if (storyValues != null) {
                        addItem(getString(0, 33), -92);
                    } else {
                        addItem(getString(0, 33), -94);
                    }
                }
                addItem(getString(0, 91), -89);
                addItem(getString(0, 92), -88);
                restoreState(pauseMenuItems);
                nextScreenState = 81;
                // The title is added after the list so leaving the menu can drop it with a single
                // itemCount--, as states 81, 82 and 85 do.
                titleItem = addItemText(getString(0, 29));
                setSoftKeys(4, 8);
                forceRedraw = true;
                break;
            case -58:
                {
                    stepCount = 0;
                    // Snapshots the chapter's variables, clears the story data and loads the next
                    // chapter, which takes over the snapshot values for variables it marks with
                    // -5. The new chapter is saved both as record 1 and in its own slot.
                    buildNames();
                    resetState();
                    bankIndex++;
                    loadStageData();
                    totalCredits = getValueByName("total_cred", 2);
                    // Play time is kept out of chapter loading: the counter is zeroed around the
                    // two saveProgress calls and restored afterwards, so anything they add is
                    // dropped.
                    int savedTime = playTime;
                    playTime = 0;
                    saveProgress(-1);
                    saveProgress(bankIndex);
                    playTime = savedTime;
                    afterState = -50;
                    nextScreenState = -54;
                    break;
                }
            case -54:
                {
                    if (selectedChapter < 0) {
                        selectedChapter = 0;
                    }
                    textBuffer.setLength(0);
                    // When the game is complete, -54 is reached straight from state 50 without the
                    // bankIndex++ in -58. So the finished chapter is bankIndex there and
                    // bankIndex - 1 otherwise. The label and the par lookup below both follow
                    // this rule.
                    if (isPendingChoice()) {
                        GameScreen.appendFormat(textBuffer, getString(99, 7), bankIndex + 1);
                    } else {
                        GameScreen.appendFormat(textBuffer, getString(99, 7), bankIndex);
                    }
                    textBuffer.append(getString(1, 19));
                    if (empty && !isPendingChoice()) {
                        textBuffer.append("\n");
                        textBuffer.append(getString(1, 18));
                        // Reports the first quest variable with value 1 in the ended chapter, read
                        // from names such as "q2" as quest 1.
                        int count = nameCount;
                        for (int index = 0; index < count; index++) {
                            char digit;
                            if (names[index].length() != 0 && names[index].charAt(0) == 'q' && getStoryValue(index, 2) == 1
                                    && (digit = names[index].charAt(1)) <= '9' && digit >= '0') {
                                int quest = names[index].charAt(1) - 48 - 1;
                                textBuffer.append(getQuestName(quest));
                                textBuffer.append("\n");
                                break;
                            }
                        }
                    }
                    textBuffer.append(getString(1, 47));
                    int time = playTime;
                    long hours = time / 3600000;
                    int rest = (int) (time - hours * 3600000L);
                    if (hours > 0L) {
                        textBuffer.append(hours);
                        textBuffer.append("H ");
                    }
                    long minutes = rest / 60000;
                    int millis = (int) (rest - minutes * 60000L);
                    if (minutes > 0L) {
                        textBuffer.append(minutes);
                        textBuffer.append("M ");
                    }
                    long seconds;
                    if ((seconds = millis / 1000) > 0L) {
                        textBuffer.append(seconds);
                        textBuffer.append("S");
                    }
                    playTime = 0;
                    int threshold;
                    if (isPendingChoice()) {
                        threshold = chapterPars[bankIndex];
                    } else {
                        threshold = chapterPars[bankIndex - 1];
                    }
                    if (stepCount <= threshold) {
                        textBuffer.append("\n");
                        textBuffer.append(getString(1, 4));
                        textBuffer.append(500);
                        setValueByName("score", 2, getValueByName("score", 2) + 500);
                    }
                    textBuffer.append("\n");
                    textBuffer.append(getString(1, 3));
                    int rating = 2;
                    if (totalCredits != 0) {
                        int score = getValueByName("score", 2);
                        // Example: totalCredits 900 gives a third of 300; a score of 250 rates 0,
                        // 450 rates 1 and 700 rates 2.
                        int third = (totalCredits << 10) / 3 >> 10;
                        if (score < third) {
                            rating = 0;
                        } else if (score < third << 1) {
                            rating = 1;
                        }
                    }
                    textBuffer.append(getString(1, ratingTextIds[rating]));
                    textBuffer.append("\n");
                    textBuffer.append(getString(1, 2));
                    textBuffer.append(getValueByName("score", 2) + bonusScore);
                    if (isPendingChoice()) {
                        // A chapter that ends the story path shows one button; the others show a
                        // button to continue.
                        layoutText(textBuffer, null, getString(99, 8), 1, 0, true);
                    } else {
                        layoutText(textBuffer, getString(99, 9), null, 1, 0, true);
                    }
                    saveScores();
                    nextScreenState = 54;
                    break;
                }
            case -52:
                {
                    StringBuffer page;
                    // Shows one story page per entry, from messageLines[nextMessage] up to
                    // messageCount inclusive. Once past it, or on an empty page, the sequence
                    // ends and play resumes at 50.
                    if (nextMessage > messageCount) {
                        titleBuffer.setLength(0);
                        page = titleBuffer;
                    } else {
                        page = messageLines[nextMessage++];
                    }
                    if (page.length() > 0) {
                        showBuffer(page);
                        afterState = -52;
                        nextScreenState = 52;
                        break;
                    }
                    nextScreenState = 50;
                    break;
                }
            case -50:
                {
                    resetMenu();
                    setSoftKeys(0, 1);
                    // Node kinds -1, 1 and 2 go straight to the choices; other kinds show the
                    // node's story text first.
                    int levelKind = getEntryData(lastLevel, 3);
                    boolean hasStory = false;
                    if (levelKind != -1 && levelKind != 2 && levelKind != 1) {
                        int storyId = getEntryData(lastLevel, 4);
                        hasStory = true;
                        resetMessages();
                        addMessage(lookupBuffer(storyId));
                    }
                    if (hasStory) {
                        nextScreenState = -52;
                    } else {
                        nextScreenState = 50;
                    }
                    forceRedraw = true;
                    break;
                }
            case -48:
                // Enters a chapter: frees resources, queues bank 6146 into slot 1, then restores
                // the chosen save or starts chapter 0, and saves before showing it.
                releaseResources();
                GameScreen.enqueueBankLoad(6146, 1);
                resetState();
                if (hasSavedGame) {
                    bufferPos = 0;
                    // Record 2 + selectedChapter holds that chapter's save. With selectedChapter
                    // -1, set in state 3, this reads record 1, the one state -5 checks for. Fields
                    // are read in write order: header, bonusScore, playTime, stepCount.
                    // When the record is missing, the previous values stay.
                    if ((recordBuffer = GameCanvas.loadSlot(2 + selectedChapter)) != null) {
                        loadSaveState();
                        bonusScore = readInt();
                        playTime = readInt();
                        stepCount = readInt();
                    }
                    // finalScore is refreshed before saveProgress rewrites record 1 with the
                    // restored state.
                    finalScore = getValueByName("score", 2) + bonusScore;
                    recordBuffer = null;
                    bufferPos = 0;
                    saveProgress(-1);
                } else {
                    bankIndex = 0;
                    lastLevel = 0;
                    loadStageData();
                    saveProgress(-1);
                    saveProgress(bankIndex);
                }
                totalCredits = getValueByName("total_cred", 2);
                drawMode = 1;
                nextScreenState = 48;
                break;
            case -47:
                // Chapter intro page, going on to 49 and the story once accepted.
                showMenuPage(0, 0, 0, 0);
                afterState = 49;
                nextScreenState = 47;
                break;
            case -31:
                // Demo end page; accepting it opens the demo link through 21, and the back key
                // returns to the title.
                showMenuPage(97, 98, 99, 2);
                afterState = 56;
                nextScreenState = 47;
                break;
            case -30:
                {
                    // Demo info page: it tells the player how many chapters, plays or seconds the
                    // demo allows, then shows the chapter intro.
                    messageIndex = 1;
                    setSoftKeys(6, 1);
                    itemCount = 0;
                    resetItemTexts();
                    bodyBuffer.setLength(0);
                    bodyBuffer.append(getString(0, 94));
                    addItemWithWrap(bodyBuffer, 108, 0, 0, 30, true);
                    bodyBuffer.setLength(0);
                    textBuffer.setLength(0);
                    bodyBuffer.append(getString(0, 95));
                    if (AppConfig.demoGameLimited) {
                        GameScreen.appendFormat(textBuffer, getString(0, 96), AppConfig.demoGameLimit);
                    } else if (AppConfig.demoPlayLimited) {
                        // readStoredValue returns the plays left, creating the record with the
                        // configured limit if needed.
                        GameScreen.appendFormat(textBuffer, getString(0, 121), readStoredValue());
                    } else if (AppConfig.demoTimeLimited) {
                        GameScreen.appendFormat(textBuffer, getString(0, 122), AppConfig.demoTimeLimit / 1000);
                    }
                    addItemWithWrap(bodyBuffer, 108, 0, 0, 30, true);
                    addItemWithWrap(textBuffer, 108 - getItemPadding(), bodyHeight, 0, 30, false);
                    forceRedraw = true;
                    afterState = -47;
                    nextScreenState = 47;
                    break;
                }
            case -25:
                {
                    textBuffer.setLength(0);
                    textBuffer.append(getString(0, 102));
                    showBuffer(textBuffer);
                    // Marks the trial of this level played and saves that before showing the text.
                    keyFlags[selectedLevel] = true;
                    saveScores();
                    nextScreenState = 25;
                    break;
                }
            case -23:
                textBuffer.setLength(0);
                // The prompt differs once the trial has been used.
                if (keyFlags[selectedLevel]) {
                    textBuffer.append(getString(0, 101));
                } else {
                    textBuffer.append(getString(0, 100));
                }
                showBuffer(textBuffer);
                nextScreenState = 23;
                break;
            case -18:
                {
                    // Builds the chapter list. Chapters up to the saved one are selectable and
                    // show their names; later ones show only their number and cannot be chosen
                    // unless allEntriesSelectable is set.
                    loadGameRecord();
                    itemCount = 0;
                    resetItemTexts();
                    firstEntry = 0;
                    initList();
                    initList();
                    setSoftKeys(4, 2);
                    int chapter = 0;
                    String chapterFormat = getString(99, 7);
                    for (; chapter <= selectedChapter; chapter++) {
                        textBuffer.setLength(0);
                        GameScreen.appendFormat(textBuffer, chapterFormat, chapter + 1);
                        textBuffer.append(": ");
                        textBuffer.append(getString(1, chapterNameIds[chapter]).toUpperCase());
                        addEntryBuffers(textBuffer, null, chapter, true);
                    }
                    for (; chapter < rowCount; chapter++) {
                        textBuffer.setLength(0);
                        GameScreen.appendFormat(textBuffer, chapterFormat, chapter + 1);
                        addEntryBuffers(textBuffer, null, chapter, false);
                    }
                    nextScreenState = 18;
                    break;
                }
            case -12:
                afterState = 17;
                promptCancelState = -5;
                // Asks whether to reset progress; yes goes to 17, no back to the play menu.
                showText(getString(0, 28), afterState, promptCancelState);
                nextScreenState = 7;
                break;
            case -9:
                if (AppConfig.softkeyReverse) {
                    setText(textBuffer, getString(0, 125));
                } else {
                    setText(textBuffer, getString(0, 52));
                }
                // Help text: a general part, then each mini-game's name and rules in
                // miniGameOrder.
                for (int topic = 0; topic < miniGameOrder.length; topic++) {
                    textBuffer.append("\n\n");
                    textBuffer.append(getString(0, miniGameNameIds[miniGameOrder[topic]]));
                    textBuffer.append("\n");
                    textBuffer.append(getString(0, rulesTextKeys[miniGameOrder[topic]]));
                }
                setText(bodyBuffer, getString(0, 20));
                layoutTwoTexts(bodyBuffer, textBuffer);
                // A new buffer is used from here on, so later writes to textBuffer leave the one
                // given to layoutTwoTexts unchanged.
                textBuffer = new StringBuffer();
                nextScreenState = 8;
                forceRedraw = true;
                break;
            case -8:
                {
                    titleBuffer.setLength(0);
                    titleBuffer.append(getString(0, 21));
                    bodyBuffer.setLength(0);
                    // The about page shows the version from the MIDlet properties and a support
                    // address from a JAD property, with a built-in address when that property is
                    // absent.
                    GameScreen.appendFormatString(bodyBuffer, getString(0, 53), GameScreen.midlet.getAppProperty("MIDlet-Version"));
                    String supportMail;
                    if ((supportMail = GameScreen.midlet.getAppProperty("Glu-Support-Mail")) == null) {
                        supportMail = "help@publisher.example".toUpperCase();
                    }
                    if (showVersionInfo) {
                        bodyBuffer.setLength(0);
                        bodyBuffer.append(getString(0, 124));
                        bodyBuffer.append("\n $Name: GEMINIDIV_20090724-0214_J $\n\n");
                        showVersionInfo = false;
                    }
                    GameScreen.appendFormatString(bodyBuffer, getString(0, 113), supportMail);
                    layoutTwoTexts(titleBuffer, bodyBuffer);
                    nextScreenState = 8;
                    forceRedraw = true;
                    break;
                }
            case -7:
                setSoftKeys(4, 2);
                showText(getString(99, 3), afterState, promptCancelState);
                nextScreenState = 7;
                break;
            case -6:
                {
                    // Mini-game menu: one entry per game in miniGameOrder with its hint, restoring
                    // the previous cursor.
                    idleTicks = 0;
                    setSoftKeys(4, 2);
                    itemCount = 0;
                    resetItemTexts();
                    setupList(120, 60, true, false);
                    for (int topic = 0; topic < miniGameOrder.length; topic++) {
                        addEntry(getString(0, miniGameNameIds[miniGameOrder[topic]]),
                                getString(0, menuHintIds[miniGameOrder[topic]]),
                                menuItemIds[miniGameOrder[topic]], true, -1);
                    }
                    restoreState(levelMenuItems);
                    setText(titleBuffer, getString(0, 17));
                    titleItem = addItemWithWrap(titleBuffer, 128, GameScreen.instance.getRowHeight() << 1, 0, 30, true);
                    forceRedraw = true;
                    // A pending end-game action is cleared so it does not run again from this
                    // menu.
                    if (confirmState == 94) {
                        confirmState = -1;
                    }
                    nextScreenState = 6;
                    break;
                }
            case -5:
                // Play menu: the chapter list always, plus the reset-progress entry only when
                // record 1 exists.
                itemCount = 0;
                resetItemTexts();
                initList();
                setSoftKeys(4, 2);
                addItem(getString(0, 112), -18);
                if (GameCanvas.loadSlot(1) != null) {
                    addItem(getString(0, 27), -12);
                }
                restoreState(settingsMenuItems);
                forceRedraw = true;
                nextScreenState = 5;
                break;
            case -4:
                nextScreenState = 4;
                buildStatsText();
                break;
            case -1:
                {
                    // Main menu. Demo builds add a download entry first; the play entry's text
                    // depends on demo mode and on whether a saved chapter exists.
                    nextScreenState = 2;
                    itemCount = 0;
                    resetItemTexts();
                    firstEntry = 0;
                    initList();
                    if (animating) {
                        addItem(getString(0, 10), 21);
                    }
                    int playTextId = 11;
                    if (loadGameRecord()) {
                        playTextId = 16;
                    }
                    if (animating) {
                        if (loadGameRecord()) {
                            playTextId = 13;
                        } else {
                            playTextId = 12;
                        }
                    }
                    addItem(getString(0, playTextId), 3);
                    String upsellEnabled;
                    // The upsell entry appears only with the JAD flag set to "true", a link given,
                    // and wapType 2.
                    if ((upsellEnabled = GameScreen.midlet.getAppProperty("Glu-Upsell-Enabled")) != null && AppConfig.wapType == 2) {
                        String upsellText = GameScreen.midlet.getAppProperty("Glu-Upsell-Text");
                        if (upsellEnabled.equals("true") && GameScreen.midlet.getAppProperty("Glu-Upsell-URL") != null) {
                            if (upsellText == null) {
                                upsellText = getString(0, 15);
                            }
                            bodyBuffer.setLength(0);
                            bodyBuffer.append(upsellText);
                            addEntryBuffers(bodyBuffer, null, 11, true);
                            blinkEnabled = true;
                        }
                    }
                    loadScores();
                    // Mini-games are unlocked on the first visit and then stay unlocked through
                    // the score record; only non-demo builds list them.
                    if (!hasPendingSave) {
                        unlockMiniGames();
                    }
                    if (hasPendingSave && !animating) {
                        addItem(getString(0, 17), -6);
                    }
                    addItem(getString(0, 19), -4);
                    addItem(getString(0, 18), -5);
                    addItem(getString(0, 20), -9);
                    addItem(getString(0, 21), -8);
                    addItem(getString(0, 22), 12);
                    restoreState(mainMenuItems);
                    break;
                }
            // Start-up: creates the text buffers, reads the JAD options, queues banks 6145 and
            // 6146, and loads the score record before the splash sequence.
            case 0:
                {
                    // lineBuffers and descBuffers must already hold at least 15 and 10 slots. Every
                    // slot is filled here before any screen uses them.
                    for (int index = 0; index < 15; index++) {
                        lineBuffers[index] = new StringBuffer();
                    }
                    for (int index = 0; index < 10; index++) {
                        descBuffers[index] = new StringBuffer();
                    }
                    for (int index = 0; index < 21; index++) {
                        entryTitles[index] = new StringBuffer();
                    }
                    String demoEnabled;
                    if ((demoEnabled = GameScreen.midlet.getAppProperty("Glu-Demo-Enabled")) != null && AppConfig.wapType == 2
                            && demoEnabled.equals("true") && GameScreen.midlet.getAppProperty("Glu-Demo-URL") != null) {
                        animating = true;
                    }
                    try {
                        String cheats;
                        if ((cheats = GameScreen.midlet.getAppProperty("Glu-Cheats-Enabled")) != null
                                && cheats.trim().equals("true")) {
                            allEntriesSelectable = true;
                        }
                    } catch (Exception ex) {
                        allEntriesSelectable = false;
                    }
                    String gameLimit;
                    if ((gameLimit = GameScreen.midlet.getAppProperty("Glu-Demo-Game-Limit")) != null) {
                        int limit;
                        // A game limit below 1, or one that does not parse, becomes 1.
                        if ((limit = GameCanvas.parseInt(gameLimit, 0)) < 1) {
                            limit = 1;
                        }
                        demoGameLimit2 = limit;
                    }
                    releaseResources();
                    drawMode = 2;
                    GameScreen.enqueueBankLoad(6145, 0);
                    GameScreen.enqueueBankLoad(6146, 1);
                    loadScores();
                    nextScreenState = -123;
                    break;
                }
            case 1:
                // Waits for the queued banks and then runs the first-start check once per run
                // before returning.
                if (!loadAttempted) {
                    nextScreenState = -180;
                } else {
                    nextScreenState = returnState;
                }
                resetItemTexts();
                releaseResources();
                drawMode = 2;
                GameScreen.enqueueBankLoad(6146, 1);
                GameScreen.enqueueBankLoad(6144, 2);
                break;
            case 2:
                {
                    updateNavigation(upHeld, downHeld, false);
                    setSoftKeys(4, 3);
                    saveState(mainMenuItems);
                    // Select acts only when no direction is held, so a held key cannot select
                    // while scrolling. The right soft key asks to quit.
                    if (!upHeld && !downHeld) {
                        if (!selectPressed && !leftSoftKey) {
                            if (rightSoftKey) {
                                nextScreenState = 12;
                            }
                            break;
                        }
                        if (getSelectedId() != -118) {
                            nextScreenState = getSelectedId();
                        }
                    }
                    break;
                }
            case 3:
                resetState();
                // New game: a saved chapter in record 1 is restored through state -48, which reads
                // record 1 because selectedChapter is -1.
                if (loadGameRecord()) {
                    hasSavedGame = true;
                    selectedChapter = -1;
                } else {
                    hasSavedGame = false;
                }
                nextScreenState = 57;
                break;
            case 4:
            case 8:
            case 9:
                // Scrolls the body of the help, about or stats page; the right soft key goes back
                // to the main menu through 14.
                advanceScroll();
                updateItemScroll(bodyItem, upHeld, downHeld);
                if (rightSoftKey) {
                    idleTicks = 0;
                    itemCount = 0;
                    resetItemTexts();
                    nextScreenState = 14;
                }
                break;
            case 5:
                {
                    updateNavigation(upHeld, downHeld, false);
                    saveState(settingsMenuItems);
                    if (selectPressed || leftSoftKey) {
                        nextScreenState = getSelectedId();
                    }
                    if (rightSoftKey) {
                        GameScreen.clearArray(settingsMenuItems);
                        nextScreenState = -1;
                    }
                    break;
                }
            case 6:
                {
                    updateNavigation(upHeld, downHeld, false);
                    saveState(levelMenuItems);
                    // Only selectable entries start a game. Demo builds go through the trial
                    // prompt via states 15 and -23.
                    if (!upHeld && !downHeld && (selectPressed || leftSoftKey) && isSelectedSelectable()) {
                        selectedLevel = getSelectedId();
                        if (!animating) {
                            nextScreenState = 22;
                        } else {
                            returnState = -23;
                            nextScreenState = 15;
                        }
                    }
                    if (rightSoftKey) {
                        GameScreen.clearArray(levelMenuItems);
                        returnState = -1;
                        nextScreenState = 15;
                        idleTicks = 0;
                    }
                    break;
                }
            case 7:
                {
                    updateNavigation(upHeld, downHeld, false);
                    // The prompt leads through 13 either to the selected action or, on cancel, to
                    // promptCancelState. The dialog is closed in both cases.
                    if (!selectPressed && !leftSoftKey) {
                        if (rightSoftKey) {
                            nextScreenState = 13;
                            afterState = promptCancelState;
                            endTextPage();
                        }
                        break;
                    }
                    nextScreenState = 13;
                    afterState = getSelectedId();
                    endTextPage();
                    break;
                }
            case 11:
                {
                    String upsellUrl;
                    // Opens the upsell link, then quits.
                    if ((upsellUrl = GameScreen.midlet.getAppProperty("Glu-Upsell-URL")) != null) {
                        ((GameCanvas) GameScreen.instance).openUrl(upsellUrl);
                    }
                    nextScreenState = 200;
                    break;
                }
            case 12:
                // Quit prompt: yes goes to 200, no back to the main menu.
                afterState = 200;
                promptCancelState = -1;
                setSoftKeys(4, 2);
                showText(getString(99, 2), afterState, promptCancelState);
                nextScreenState = 7;
                break;
            case 13:
                nextScreenState = afterState;
                break;
            case 14:
                advanceScroll();
                nextScreenState = -1;
                break;
            case 15:
                nextScreenState = returnState;
                break;
            case 17:
                {
                    // Progress is reset before the saves are rewritten, so the score record keeps
                    // the reset too, then the play menu is rebuilt.
                    resetScores();
                    resetRecords();
                    nextScreenState = -5;
                    break;
                }
            case 18:
                {
                    updateNavigation(upHeld, downHeld, false);
                    // Choosing a chapter asks for confirmation before loading it through 19 and
                    // 57.
                    if ((selectPressed || leftSoftKey) && isSelectedSelectable()) {
                        hasSavedGame = true;
                        selectedChapter = getSelectedId();
                        afterState = 19;
                        promptCancelState = -18;
                        showText(getString(0, 88), afterState, promptCancelState);
                        nextScreenState = 7;
                    }
                    if (rightSoftKey) {
                        nextScreenState = -5;
                    }
                    break;
                }
            case 19:
                resetState();
                nextScreenState = 57;
                break;
            case 20:
                nextScreenState = -5;
                break;
            case 21:
                {
                    String demoUrl;
                    // Opens the demo download link, then quits.
                    if ((demoUrl = GameScreen.midlet.getAppProperty("Glu-Demo-URL")) != null) {
                        ((GameCanvas) GameScreen.instance).openUrl(demoUrl);
                    }
                    nextScreenState = 200;
                    break;
                }
            case 22:
                if (animating) {
                    // Career start from the menu; afterState becomes -25 in a demo and -6
                    // otherwise, where the game returns when it ends.
                    startGame(selectedLevel, -25, 0, true);
                    break;
                }
                startGame(selectedLevel, -6, 0, true);
                break;
            case 23:
                // Waits for select on the trial prompt; state 24 then starts the trial or, once it
                // has been used, returns to the menu.
                if (!leftSoftKey && !selectPressed) {
                    break;
                }
                idleTicks = 0;
                nextScreenState = 24;
                break;
            case 24:
                endTextPage();
                if (keyFlags[selectedLevel]) {
                    nextScreenState = -6;
                    break;
                }
                nextScreenState = 22;
                break;
            case 25:
                // Waits for select after a trial, then returns to the mini-game menu through 26.
                if (!leftSoftKey && !selectPressed) {
                    break;
                }
                idleTicks = 0;
                nextScreenState = 26;
                break;
            case 26:
                endTextPage();
                nextScreenState = -6;
                break;
            case 47:
                // Text page of the chapter intro (mode 0), demo info (mode 1) or demo end (mode
                // 2), with the body item 2 scrolling.
                updateItemScroll(2, upHeld, downHeld);
                if (messageIndex == 0) {
                    setSoftKeys(6, 1);
                    if (!selectPressed && !leftSoftKey) {
                        if (rightSoftKey && !selectPressed && !leftSoftKey) {
                            suspend();
                        }
                        break;
                    }
                    nextScreenState = afterState;
                    break;
                }
                if (messageIndex == 1) {
                    setSoftKeys(6, 2);
                    if (selectPressed || leftSoftKey) {
                        nextScreenState = afterState;
                        if (AppConfig.demoPlayLimited) {
                            // Accepting the demo info page spends one play from the stored count.
                            int remaining = readStoredValue();
                            remaining--;
                            try {
                                RecordStore store = RecordStore.openRecordStore(recordStoreName, true);
                                recordBuffer2[0] = (byte) remaining;
                                store.setRecord(1, recordBuffer2, 0, 1);
                                store.closeRecordStore();
                            } catch (Throwable ex) {}
                        }
                        if (AppConfig.demoTimeLimited) {
                            // Starts the time-limited session: updateTimer ends it after
                            // demoTimeLimit milliseconds.
                            markTime = System.currentTimeMillis();
                            isAnimating = true;
                            elapsedMillis = AppConfig.demoTimeLimit;
                        }
                    }
                } else {
                    setSoftKeys(7, 2);
                    if (selectPressed || leftSoftKey) {
                        nextScreenState = 21;
                    }
                }
                if (rightSoftKey && !selectPressed && !leftSoftKey) {
                    returnState = -1;
                    nextScreenState = 1;
                }
                break;
            case 48:
                // Chooses what follows a loaded chapter: demo builds go to the info page while
                // plays or chapters remain and to the end page otherwise; full builds show the
                // intro at node 0 and go to the story for saved nodes.
                if (animating) {
                    if (!AppConfig.demoGameLimited) {
                        nextScreenState = -30;
                        if (AppConfig.demoPlayLimited) {
                            if (readStoredValue() > 0) {
                                nextScreenState = -30;
                            } else {
                                nextScreenState = -31;
                            }
                        }
                    } else if (bankIndex < AppConfig.demoGameLimit && (!AppConfig.demoPlayLimited || readStoredValue() > 0)) {
                        // A play limit holds beside the chapter limit.
                        nextScreenState = -30;
                    } else {
                        nextScreenState = -31;
                    }
                } else if (lastLevel == 0) {
                    nextScreenState = -47;
                } else {
                    nextScreenState = 49;
                }
                suspended = false;
                break;
            case 49:
                nextScreenState = -50;
                break;
            case 50:
                {
                    // Held left and right keys page within 0 to choiceCount - 1. With a single page
                    // both arrow flags end up false.
                    updateItemScroll(0, upHeld, downHeld);
                    if (leftHeld) {
                        if (choiceIndex > 0) {
                            choiceIndex--;
                            buildChoiceItem();
                        }
                    } else if (rightHeld && choiceIndex < choiceCount - 1) {
                        choiceIndex++;
                        buildChoiceItem();
                    }
                    if (choiceIndex == 0) {
                        canPageUp = false;
                    } else {
                        canPageUp = true;
                    }
                    if (choiceIndex == choiceCount - 1) {
                        canPageDown = false;
                    } else {
                        canPageDown = true;
                    }
                    if (!selectPressed && !leftSoftKey && !storyShown) {
                        if (rightSoftKey) {
                            suspend();
                        }
                        break;
                    }
                    if (!empty) {
                        enterNode(choiceIndex);
                    }
                    if (empty) {
                        if (confirmMode) {
                            // wait one more frame before restarting
                            if (!restartDelayed) {
                                restartDelayed = true;
                                break;
                            }
                            confirmMode = false;
                            stepCount = 0;
                            resetProgress();
                            restartDelayed = false;
                            nextScreenState = -50;
                            break;
                        }
                        if (isPendingChoice()) {
                            if (!storyShown) {
                                storyShown = true;
                                nextScreenState = -52;
                                break;
                            }
                            storyShown = false;
                            afterState = -1;
                            nextScreenState = -54;
                            break;
                        }
                        nextScreenState = -58;
                    }
                    break;
                }
            case 52:
                // Kind 2 nodes keep the soft-key strip from being repainted on their pages.
                if (getEntryData(lastLevel, 3) == 2) {
                    firstFrame = false;
                }
                scrollPanelText(upHeld, downHeld);
                if (selectPressed || leftSoftKey) {
                    endTextPage();
                    forceRedraw = true;
                    nextScreenState = 53;
                }
                if (rightSoftKey) {
                    suspend();
                }
                break;
            case 53:
                forceRedraw = true;
                nextScreenState = afterState;
                break;
            case 54:
                scrollPanelText(upHeld, downHeld);
                if (!selectPressed && !leftSoftKey) {
                    if (rightSoftKey) {
                        suspend();
                    }
                    break;
                }
                // After the summary: continue to the next chapter unless this one ends the path or
                // the demo's chapter limit is reached; then the demo end page or the title.
                if (!isPendingChoice() && (!animating || bankIndex < demoGameLimit2)) {
                    nextScreenState = 48;
                } else if (animating) {
                    nextScreenState = -31;
                } else {
                    nextScreenState = 56;
                }
                endTextPage();
                break;
            case 56:
                // Returns to the title with all story state cleared.
                resetToTitle();
                break;
            case 57:
                // Marks loading so paint shows progress, then enters the chapter through -48.
                suspended = true;
                nextScreenState = -48;
                break;
            case 81:
                {
                    // screenState is set directly and the method returns, so this change skips the
                    // commit and input reset below. nextScreenState stays 81 until state 86
                    // overwrites it with resumeState.
                    if (rightSoftKey) {
                        itemCount--;
                        screenState = 86;
                        return;
                    }
                    updateNavigation(upHeld, downHeld, false);
                    saveState(pauseMenuItems);
                    if (!selectPressed && !leftSoftKey || upHeld || downHeld) {
                        break;
                    }
                    clearEntries();
                    itemCount--;
                    nextScreenState = getSelectedId();
                    forceRedraw = true;
                    setSoftKeys(-1, 2);
                    if (nextScreenState == 85) {
                        titleItem = addItemText(getString(0, 32));
                        setupList(128, 20, true, true);
                        int count = nameCount;
                        titleBuffer.setLength(0);
                        GameScreen.appendFormat(titleBuffer, getString(0, 114), getValueByName("$", 2));
                        bodyBuffer.setLength(0);
                        addEntryBuffers(bodyBuffer, titleBuffer, 0, true);
                        for (int index = 0; index < count; index++) {
                            char digit;
                            // Inventory list: each variable named 'i' plus digits with a positive
                            // value shows its item name and count; names such as "i12" read two
                            // digits.
                            if (names[index].length() != 0 && names[index].charAt(0) == 'i' && getStoryValue(index, 2) > 0
                                    && (digit = names[index].charAt(1)) <= '9' && digit >= '0') {
                                int item = names[index].charAt(1) - 48;
                                if (names[index].length() > 2) {
                                    item = item * 10 + (names[index].charAt(2) - 48);
                                }
                                titleBuffer.setLength(0);
                                titleBuffer.append(getItemName(item));
                                titleBuffer.append(" X");
                                titleBuffer.append(getStoryValue(index, 2));
                                bodyBuffer.setLength(0);
                                addEntryBuffers(bodyBuffer, titleBuffer, 0, true);
                            }
                        }
                    }
                    // Quest list: 'q' variables equal to 1 under one heading, then 's' variables
                    // equal to 1 under a second heading.
                    if (nextScreenState == 82) {
                        titleItem = addItemText(getString(0, 115));
                        setupList(128, 20, true, true);
                        int count = nameCount;
                        titleBuffer.setLength(0);
                        titleBuffer.append(getString(0, 30));
                        bodyBuffer.setLength(0);
                        addEntryBuffers(bodyBuffer, titleBuffer, 0, true);
                        for (int index = 0; index < count; index++) {
                            char digit;
                            if (names[index].length() != 0 && names[index].charAt(0) == 'q' && getStoryValue(index, 2) == 1
                                    && (digit = names[index].charAt(1)) <= '9' && digit >= '0') {
                                int quest = names[index].charAt(1) - 48 - 1;
                                titleBuffer.setLength(0);
                                titleBuffer.append(getQuestName(quest));
                                bodyBuffer.setLength(0);
                                addEntryBuffers(bodyBuffer, titleBuffer, 0, true);
                            }
                        }
                        titleBuffer.setLength(0);
                        titleBuffer.append(getString(0, 31));
                        bodyBuffer.setLength(0);
                        addEntryBuffers(bodyBuffer, titleBuffer, 0, true);
                        for (int index = 0; index < count; index++) {
                            char digit;
                            if (names[index].length() != 0 && names[index].charAt(0) == 's' && getStoryValue(index, 2) == 1
                                    && (digit = names[index].charAt(1)) <= '9' && digit >= '0') {
                                int secret = names[index].charAt(1) - 48 - 1;
                                titleBuffer.setLength(0);
                                titleBuffer.append(getSecretName(secret));
                                bodyBuffer.setLength(0);
                                addEntryBuffers(bodyBuffer, titleBuffer, 0, true);
                            }
                        }
                    }
                    break;
                }
            case 82:
            case 85:
                // Page-wise navigation in the inventory and quest lists; the back key drops their
                // entries and title and rebuilds the pause menu.
                updateNavigation(upHeld, downHeld, true);
                if (rightSoftKey) {
                    clearEntries();
                    itemCount--;
                    nextScreenState = -80;
                }
                break;
            case 86:
                GameScreen.clearArray(pauseMenuItems);
                boardDirty = true;
                // Resuming restores the screen mode and both saved layouts around clearEntries, in this
                // order, then the menu depth saved when pausing.
                nextScreenState = screenState = resumeState;
                GameScreen.state = pauseType;
                restoreFullState(textLayoutC);
                forceRedraw = true;
                clearEntries();
                restoreFullState(pageFlags);
                GameScreen.resetInput();
                itemCount = pausedItemCount;
                if (pauseType == 1) {
                    setSoftKeys(-1, 1);
                }
                GameScreen.resetInput();
                break;
            case 87:
                // Keeps the pause cursor and rebuilds the pause menu.
                saveState(pauseMenuItems);
                clearEntries();
                nextScreenState = -80;
                break;
            case 88:
                // Quits the application after saving story progress. Inside a mini-game it first
                // takes choice 1 of the node that started it.
                if (storyValues != null) {
                    if (pauseType == 1) {
                        enterNode(1);
                    }
                    saveProgress(-1);
                }
                nextScreenState = 200;
                break;
            case 89:
                // Returns to the title after saving; at node 0 the chapter slot is saved too. Demo
                // builds show the demo end page instead.
                releaseResources();
                if (storyValues != null) {
                    if (pauseType == 1) {
                        enterNode(1);
                    }
                    saveProgress(-1);
                    if (lastLevel == 0) {
                        saveProgress(bankIndex);
                    }
                }
                if (animating) {
                    releaseResources();
                    GameScreen.enqueueBankLoad(6146, 1);
                    nextScreenState = -31;
                    break;
                }
                resetToTitle();
                break;
            case 91:
                forceRedraw = true;
                endTextPage();
                // The default panel snapshots are selected again so later panels use the ordinary
                // pair.
                activeItems = pageItems;
                activeLayoutAlt = pageValues;
                panelIndex = 0;
                nextScreenState = confirmState;
                break;
            case 92:
                boardDirty = true;
                offerRetry = false;
                // Only these level types change the scene. Other types keep the current
                // gameState.
                switch (gameType) {
                    case 1:
                        gameState = 8;
                        break;
                    case 2:
                    case 8:
                        gameState = 9;
                        break;
                    case 3:
                    case 7:
                        gameState = 6;
                        break;
                    default:
                        break;
                }
                nextScreenState = 86;
                break;
            case 93:
                // Restarts the current stage of the mini-game and resumes it.
                restartStage();
                nextScreenState = 86;
                break;
            case 94:
                // Ends a menu-started mini-game: saves any story progress, goes to the title, and
                // then to the mini-game menu.
                if (storyValues != null) {
                    if (pauseType == 1) {
                        enterNode(1);
                    }
                    saveProgress(-1);
                }
                resetToTitle();
                returnState = -6;
                break;
            case 100:
                // Returning from a story mini-game: resources are freed and bank 6146 is queued
                // before state 101 applies the result.
                releaseResources();
                GameScreen.enqueueBankLoad(6146, 1);
                nextScreenState = 101;
                break;
            case 101:
                {
                    // A round with points takes link 0 of the node that started it, otherwise link
                    // 1; the time spent in the game is added to playTime.
                    int choice = 1;
                    bonusScore += careerScore;
                    playTime += pendingTime;
                    pendingTime = 0;
                    saveScores();
                    if (careerScore > 0) {
                        choice = 0;
                    }
                    nextScreenState = 50;
                    enterNode(choice);
                    resetMenu();
                    isTransitioning = true;
                    break;
                }
            case 123:
            case 124:
            case 125:
                // splash screens advance after three seconds or on any key
                if (idleTicks < 3000 && !GameScreen.instance.anyKeyPressed()) {
                    break;
                }
                idleTicks = 0;
                forceRedraw = true;
                switch (screenState) {
                    case 123:
                        {
                            // The first pass past the splash fixes the text section, saves it, and
                            // makes the next getString reload its table.
                            if (textSection < 0) {
                                textSection = 0;
                            }
                            saveScores();
                            applySettings();
                            nextScreenState = 1;
                            break;
                        }
                    case 124:
                        nextScreenState = 125;
                        break;
                    case 125:
                        nextScreenState = 123;
                        break;
                    default:
                        break;
                }
                break;
            case 182:
                // Shows the first-start text until select, then continues to returnState.
                scrollPanelText(upHeld, downHeld);
                if (!selectPressed && !leftSoftKey) {
                    break;
                }
                endTextPage();
                nextScreenState = returnState;
                break;
            case 200:
                // Quit: clears the story state, then ends the application on the next frame.
                resetState();
                nextScreenState = 201;
                break;
            case 201:
                GameScreen.instance.quit(3);
                break;
            default:
                break;
        }
        // Input is reset on every state change so the press that caused it is not read again by
        // the next screen.
        if (screenState != nextScreenState) {
            GameScreen.resetInput();
            screenState = nextScreenState;
        }
    }

	private static void releaseResources()
	{
		// Replaces the scratch buffers rather than clearing them so large ones are released, drops
		// the splash image and mini-game resources, clears sprite bank 1 and the load queue, and
		// asks for garbage collection. Callers queue the banks they need again.
		titleBuffer = new StringBuffer();
		bodyBuffer = new StringBuffer();
		textBuffer = new StringBuffer();
		messageBuffer = new StringBuffer();
		splashImage = null;
		resetGame();
		GameScreen.spriteBanks[1] = null;
		GameScreen.resetQueue();
		try
		{
			System.gc();
		}
		catch (Exception ex)
		{
		}
	}

	private static void resetMessages()
	{
		// The ten page buffers are created once and then only cleared.
		if (messageLines[0] == null)
		{
			for (int i = 0; i < 10; i++)
			{
				messageLines[i] = new StringBuffer();
			}
		}
		for (int i = 0; i < messageLines.length; i++)
		{
			messageLines[i].setLength(0);
		}
		messageCount = 0;
		nextMessage = 0;
	}

	/**
	 * Copies the text into the next page; callers keep messageCount below ten.
	 */
	private static void addMessage(StringBuffer buffer)
	{
		copyBuffer(messageLines[messageCount], buffer);
		messageCount++;
	}

	/**
	 * Follows choice nodeIndex from the current node. It clears the "game" variable so only a node
	 * that sets it starts a mini-game, snapshots all values, commits the choice's condition
	 * effects, enters the target node, and queues a page for each visible change.
	 */
	private static void enterNode(int nodeIndex)
	{
		setValueByName("game", 2, -1);
		int[] before = new int[nameCount];
		for (int v = 0; v < nameCount; v++)
		{
			before[v] = getStoryValue(v, 2);
		}
		focused = -1;
		if (isSlotAvailable(nodeIndex))
		{
			// isSlotAvailable ran the link's and target's condition actions against scratch field
			// 3; copying field 3 into field 2 commits their effects.
			for (int v = 0; v < nameCount; v++)
			{
				setStoryValue(v, 2, getStoryValue(v, 3));
			}
			applyEntry(lastLevel = getLinkData(activeSlots[nodeIndex], 0));
		}
		else
		{
			addPendingLine(focused);
			buildLines();
		}
		textBuffer.setLength(0);
		resetMessages();
		boolean hasMessage = false;
		// Nodes of any kind but -1 put their story text first in the page queue.
		if (getEntryData(lastLevel, 3) != -1)
		{
			addMessage(lookupBuffer(getEntryData(lastLevel, 4)));
			hasMessage = true;
		}
		// Report every variable whose value changed while entering the node
		for (int v = 0; v < nameCount; v++)
		{
			int value = getStoryValue(v, 2);
			if (before[v] != value && names[v].length() != 0)
			{
				// Money changes are reported only when the last action on "$" added or subtracted,
				// showing the change and the new total.
				if (names[v].equals("$") && (getStoryValue(v, 5) == 1 || getStoryValue(v, 5) == 2))
				{
					hasMessage = true;
					textBuffer.setLength(0);
					if (value - before[v] > 0)
					{
						textBuffer.append(getString(1, 6));
						textBuffer.append(value - before[v]);
						textBuffer.append("...");
					}
					else
					{
						textBuffer.append(getString(1, 7));
						textBuffer.append(before[v] - value);
						textBuffer.append("...");
					}
					textBuffer.append('\n');
					textBuffer.append(getString(1, 8));
					textBuffer.append(value);
					addMessage(textBuffer);
				}
				if (names[v].equals("score"))
				{
					hasMessage = true;
					textBuffer.setLength(0);
					if (value - before[v] > 0)
					{
						// A gain of 400 or more gets its own text.
						if (value - before[v] >= 400)
						{
							GameScreen.appendFormat(textBuffer, getString(1, 11), value - before[v]);
						}
						else
						{
							GameScreen.appendFormat(textBuffer, getString(1, 12), value - before[v]);
						}
					}
					else
					{
						GameScreen.appendFormat(textBuffer, getString(1, 13), value - before[v]);
					}
					textBuffer.append("\n");
					textBuffer.append(getString(1, 14));
					// The displayed total adds bonusScore to the variable's value.
					textBuffer.append(value + bonusScore);
					textBuffer.append("\n");
					addMessage(textBuffer);
				}
				char digit;
				// Variables named 'i' plus a digit report an item gained; decreases add no page.
				if (names[v].charAt(0) == 'i' && (digit = names[v].charAt(1)) <= '9' && digit >= '0')
				{
					hasMessage = true;
					int item = names[v].charAt(1) - 48;
					if (names[v].length() > 2)
					{
						item = item * 10 + (names[v].charAt(2) - 48);
					}
					textBuffer.setLength(0);
					if (before[v] < value && value > 0)
					{
						textBuffer.append(getString(1, 9));
						textBuffer.append(getItemName(item).toUpperCase());
						addMessage(textBuffer);
					}
				}
				char questDigit;
				if (names[v].charAt(0) == 'q' && (questDigit = names[v].charAt(1)) <= '9' && questDigit >= '0')
				{
					hasMessage = true;
					textBuffer.setLength(0);
					// A quest variable at 3 ends the node with a restart: state 50 restarts the
					// chapter on the next confirm.
					if (getStoryValue(v, 2) == 3)
					{
						empty = true;
						confirmMode = true;
						textBuffer.setLength(0);
						textBuffer.append(getString(1, 10));
					}
					addMessage(textBuffer);
				}
			}
		}
		int gameIndex = getValueByName("game", 2);
		int gameDifficulty = getValueByName("game_diff", 2);
		// With a chosen node, the step counter grows, the choice screen is rebuilt, and any queued
		// pages show through -52.
		if (focused != -1)
		{
			textBuffer.setLength(0);
			textBuffer.append((Object) lookupBuffer(focused));
			resetMessages();
			addMessage(textBuffer);
			nextScreenState = -52;
		}
		else
		{
			stepCount++;
			choiceIndex = 0;
			resetMenu();
			if (hasMessage)
			{
				nextScreenState = -52;
			}
		}
		// startGame overwrites nextScreenState, so a game start replaces the -52 set above.
		if (gameIndex >= 0)
		{
			startGame(gameIndex, 100, gameDifficulty, false);
		}
	}

	/**
	 * Starts a mini-game. Menu games pass restart true and go through state 1 back to the menu;
	 * story games pass false and go to screen, normally 100. GameScreen.state becomes 1 and soft
	 * keys show only the back key.
	 */
	private static void startGame(int game, int screen, int level, boolean restart)
	{
		GameScreen.resetQueue();
		itemCount = 0;
		resetItemTexts();
		firstEntry = 0;
		initList();
		choiceIndex = 0;
		// A restart always goes to screen 1 and skips unlockMiniGame. afterState still records the
		// requested screen.
		if (restart)
		{
			nextScreenState = 1;
		}
		else
		{
			nextScreenState = screen;
		}
		screenState = nextScreenState;
		afterState = screen;
		GameScreen.state = 1;
		enterScreen(game, level, restart, false);
		if (restart)
		{
			drawMode = 1;
		}
		else
		{
			// The level is loaded one step above the given level.
			unlockMiniGame(game, level + 1, false);
		}
		setSoftKeys(-1, 1);
		GameScreen.resetInput();
	}

	// The next getString loads its table again, for the text set that textSection chose.
	private static void applySettings()
	{
		// Clearing the cache makes the next getString call run its table switch whatever table it
		// asks for.
		loadedTextTable = -1;
	}

	private static void flushFrame()
	{
		GameScreen.instance.setFlags(1024);
	}

	/**
	 * Pauses any screen: saves the item count, screen and list snapshot, moves firstEntry past the
	 * current list so the pause list is stacked after it, and switches GameScreen.state to 0 so
	 * the pause menu runs here. State 86 undoes all of this.
	 */
	static void suspend()
	{
		pausedItemCount = itemCount;
		resumeState = screenState;
		screenState = -80;
		nextScreenState = -80;
		saveFullState(pageFlags);
		firstEntry += entryCount;
		pauseType = GameScreen.state;
		GameScreen.state = 0;
		GameScreen.resetInput();
		forceRedraw = true;
	}

	private static void resetToTitle()
	{
		GameScreen.state = 0;
		GameScreen.clearArray(pauseMenuItems);
		returnState = -1;
		resetState();
		releaseResources();
		nextScreenState = 1;
		screenState = 1;
	}

	/**
	 * firstFrame is set only on a change, so the soft-key strip is repainted only when its icons
	 * differ.
	 */
	private static void setSoftKeys(int left, int right)
	{
		if (left == leftSoftKeyType && rightSoftKeyType == right)
		{
			return;
		}
		firstFrame = true;
		leftSoftKeyType = left;
		rightSoftKeyType = right;
	}

	/**
	 * Chooses the soft-key sprites from the two types and the current style, drawing them in the
	 * bottom corners with the MIDP anchor bits used by drawSprite.
	 */
	private static void drawSoftKeys(Graphics graphics)
	{
		Sprite lSprite = null;
		Sprite rSprite = null;
		if (drawMode == 1)
		{
			switch (leftSoftKeyType)
			{
				case 0:
					lSprite = GameScreen.spriteBanks[1][4];
					break;
				case 4:
				case 6:
					lSprite = GameScreen.spriteBanks[1][6];
					break;
				default:
					break;
			}
			switch (rightSoftKeyType)
			{
				case 1:
					rSprite = GameScreen.spriteBanks[1][5];
					break;
				case 2:
				case 8:
					rSprite = GameScreen.spriteBanks[1][7];
					break;
				default:
					break;
			}
		}
		else
		{
			switch (leftSoftKeyType)
			{
				case 0:
				case 4:
					lSprite = GameScreen.spriteBanks[0][0];
					break;
				default:
					break;
			}
			switch (rightSoftKeyType)
			{
				case 2:
					rSprite = GameScreen.spriteBanks[0][2];
					break;
				case 3:
					rSprite = GameScreen.spriteBanks[0][1];
					break;
				default:
					break;
			}
		}
		// Swap left and right soft keys
		if (AppConfig.softkeyReverse)
		{
			Sprite tmp = lSprite;
			lSprite = rSprite;
			rSprite = tmp;
		}
		// On state 47 a text label stands in when no left icon is set.
		if (screenState == 47)
		{
			if (lSprite != null)
			{
				drawSprite(graphics, lSprite, 2, GameScreen.screenHeight - 2, 0, 36);
			}
			else
			{
				drawString(graphics, getString(0, 123), 2, GameScreen.screenHeight - 2 - 10);
			}
		}
		else if (lSprite != null)
		{
			drawSprite(graphics, lSprite, 2, GameScreen.screenHeight - 2, 0, 36);
		}
		if (rSprite != null)
		{
			drawSprite(graphics, rSprite, 126, GameScreen.screenHeight - 2, 0, 40);
		}
	}

	/**
	 * Anchor bits 1, 2, 8 and 32 move the box from its centre or far edge to its top-left, as the
	 * MIDP Graphics constants do.
	 */
	private static void drawFrameCorners(Graphics g, int x, int y, int width, int height, int anchor)
	{
		if ((anchor & 1) == 1)
		{
			x -= width / 2;
		}
		if ((anchor & 2) == 2)
		{
			y -= height / 2;
		}
		if ((anchor & 8) == 8)
		{
			x -= width;
		}
		if ((anchor & 0x20) == 32)
		{
			y -= height;
		}
		// Corners pulse by one pixel
		int offset = (int) System.currentTimeMillis() >> 7 & 1;
		Sprite[] corners = GameScreen.spriteBanks[0];
		drawSprite(g, corners[4], x + offset, y + offset, 0, 20);
		drawSprite(g, corners[4], x + width - offset, y + offset, 2, 24);
		drawSprite(g, corners[4], x + offset, y + height - offset, 1, 36);
		drawSprite(g, corners[4], x + width - offset, y + height - offset, 3, 40);
	}

	/**
	 * Keeps the higher of the stored and new score for the base type; returns true on a new best,
	 * which adds the record line to the message.
	 */
	private static boolean updateScoreIfHigher(int type, int score)
	{
		int index = baseGameType(type);
		if (scores[index] < score)
		{
			scores[index] = score;
			return true;
		}
		return false;
	}

	/**
	 * Stats page: the total score, then the best score of each mini-game in miniGameOrder.
	 */
	private static void buildStatsText()
	{
		loadScores();
		bodyBuffer.setLength(0);
		bodyBuffer.append(getString(0, 19));
		textBuffer.setLength(0);
		textBuffer.append(getString(0, 25));
		GameScreen.appendFormat(textBuffer, getString(0, 26), finalScore);
		textBuffer.append("\n\n");
		textBuffer.append(getString(0, 24));
		for (int i = 0; i < miniGameOrder.length; i++)
		{
			textBuffer.append("\n\n");
			textBuffer.append(getString(0, textKeys[miniGameOrder[i]]));
			textBuffer.append("\n");
			textBuffer.append(scores[miniGameOrder[i]]);
		}
		layoutTwoTexts(bodyBuffer, textBuffer);
	}

	/**
	 * Fills a full-width band and draws its top and bottom lines.
	 */
	private static void drawBar(Graphics g, int y, int height)
	{
		g.setColor(4120);
		g.fillRect(0, y, 128, height);
		g.setColor(2539455);
		drawSeparator(g, 0, 128, y);
		drawSeparator(g, 0, 128, y + height);
	}

	/**
	 * Lays out a page of three items: item 0 the heading, item 1 a subtitle, item 2 the scrolling
	 * body. Mode 0 takes the chapter number, title and intro of bankIndex; other modes take three
	 * text ids.
	 */
	private static void showMenuPage(int titleKey, int headingKey, int bodyKey, int mode)
	{
		messageIndex = mode;
		setSoftKeys(6, 1);
		itemCount = 0;
		resetItemTexts();
		bodyBuffer.setLength(0);
		if (mode == 0)
		{
			GameScreen.appendFormat(bodyBuffer, getString(99, 7), bankIndex + 1);
		}
		else
		{
			bodyBuffer.append(getString(0, titleKey));
		}
		addItemWithWrap(bodyBuffer, 108, 0, 0, 30, true);
		bodyBuffer.setLength(0);
		textBuffer.setLength(0);
		if (mode == 0)
		{
			// Past the last named chapter, the title and intro stay empty.
			if (bankIndex < chapterNameIds.length)
			{
				bodyBuffer.append(getString(1, chapterNameIds[bankIndex]));
				textBuffer.append(getString(1, chapterIntroIds[bankIndex]));
			}
		}
		else
		{
			bodyBuffer.append(getString(0, headingKey));
			textBuffer.append(getString(0, bodyKey));
		}
		addItemWithWrap(bodyBuffer, 108, 0, 0, 30, true);
		addItemWithWrap(textBuffer, 108 - getItemPadding(), bodyHeight, 0, 30, false);
		forceRedraw = true;
	}

	/**
	 * Yes/no prompt: the first button returns confirmAction and the second cancelAction.
	 */
	private static void showText(String description, int confirmAction, int cancelAction)
	{
		textBuffer.setLength(0);
		textBuffer.append(description);
		layoutText(textBuffer, getString(99, 5), getString(99, 4), cancelAction, confirmAction, false);
	}

	/**
	 * Panel with a single continue button, in the narrow width.
	 */
	private static void showBuffer(StringBuffer description)
	{
		layoutText(description, getString(99, 6), null, 1, 0, true);
	}

	/**
	 * Pause confirmation. It uses panel 1 and its own snapshots, so the pause menu list beneath it
	 * survives; state 91 selects the default pair again.
	 */
	private static void showTextPage(String description, int confirmAction, int cancelAction)
	{
		panelIndex = 1;
		activeItems = textLayoutC;
		activeLayoutAlt = pageHeights;
		textBuffer.setLength(0);
		textBuffer.append(description);
		layoutText(textBuffer, getString(99, 5), getString(99, 4), cancelAction, confirmAction, true);
	}

	/**
	 * Lays out a centred panel: saves the list underneath, stacks a button list after it, and
	 * sizes a text item above the buttons. Example with row height 10, two 11-pixel buttons and
	 * text wrapping to 12 lines: 154 exceeds a 125 cap, so the text becomes 90 pixels and the
	 * panel 124.
	 */
	private static void layoutText(StringBuffer str, String firstLabel, String secondLabel, int firstAction, int secondAction, boolean compact)
	{
		if (activeItems == null)
		{
			// These defaults apply only while the fields are null. Once showTextPage has set them,
			// later calls keep using textLayoutC and pageHeights.
			activeItems = pageItems;
		}
		if (activeLayoutAlt == null)
		{
			activeLayoutAlt = pageValues;
		}
		forceRedraw = true;
		// The saved state lets endTextPage put back the list that was showing.
		saveFullState(activeItems);
		firstEntry += entryCount;
		// Each panel owns four slots of layoutBounds, so with eight slots panelIndex must be 0 or
		// 1.
		int base = panelIndex << 2;
		int width = 128;
		if (compact)
		{
			width = 98;
		}
		setupList(width, 11, false, false);
		if (firstLabel != null)
		{
			addItem(firstLabel, firstAction);
		}
		if (secondLabel != null)
		{
			addItem(secondLabel, secondAction);
		}
		int listSize = listRowHeight * entryCount;
		int blockSize = GameScreen.instance.getRowHeight();
		int textHeight = GameScreen.wrapText(str, 114 - getItemPadding()) * blockSize;
		int panelHeight = textHeight + listSize + 12;
		// Shrink the text to whole lines so the panel fits on screen
		if (panelHeight > maxTextHeight)
		{
			textHeight = (maxTextHeight - listSize - 12) / blockSize * blockSize;
			panelHeight = textHeight + listSize + 12;
		}
		layoutBounds[base + 1] = textHeight;
		layoutBounds[base] = panelHeight;
		layoutBounds[base + 3] = listSize;
		layoutBounds[base + 2] = addItemBuffer(str, 114 - getItemPadding(), layoutBounds[base + 1], 0);
		idleTicks = 0;
		// The panel's own list is saved last so drawTextArea and the key handlers see the buttons.
		saveFullState(activeLayoutAlt);
	}

	/**
	 * Closes a panel in reverse order: reload the panel list to drop its button items, drop the
	 * text item, then bring back the list that was underneath.
	 */
	private static void endTextPage()
	{
		restoreFullState(activeLayoutAlt);
		clearEntries();
		itemCount--;
		restoreFullState(activeItems);
		idleTicks = 0;
	}

	/**
	 * Scrolls the text of the active panel.
	 */
	private static void scrollPanelText(boolean up, boolean down)
	{
		updateItemScroll(layoutBounds[(panelIndex << 2) + 2], up, down);
	}

	/**
	 * Chapter style draws an inset box, blue instead of the defaults when defaultColors is false;
	 * menu style draws a full-width band.
	 */
	private static void drawBox(Graphics graphics, int top, int h, boolean defaultColors)
	{
		if (drawMode == 1)
		{
			int color = 5917;
			int contour = 2539455;
			if (!defaultColors)
			{
				color = 255;
				contour = 208;
			}
			graphics.setColor(color);
			graphics.fillRect(4, top, 120, h);
			graphics.setColor(contour);
			graphics.drawRect(4, top, 120, h);
			return;
		}
		graphics.setColor(4120);
		graphics.fillRect(0, top, 128, h);
		graphics.setColor(2539455);
		graphics.drawLine(0, top, 128, top);
		graphics.drawLine(0, top + h, 128, top + h);
	}

	/**
	 * Draws the active panel centred on screen: the box, the text with its scroll bar, and the
	 * buttons, each only when it needs repainting. off skips drawing entirely.
	 */
	private static void drawTextArea(Graphics graphics, boolean off, boolean defaultColors)
	{
		if (off)
		{
			return;
		}
		idleTicks += GameScreen.frameTime;
		int offset = panelIndex << 2;
		int h = layoutBounds[offset];
		// Example: a 124-pixel panel on a 160-pixel screen starts at 18.
		int textTop = GameScreen.screenHeight - h >> 1;
		if (forceRedraw || off)
		{
			drawBox(graphics, textTop, h, defaultColors);
		}
		int textIndex;
		if (needsRedraw(textIndex = layoutBounds[offset + 2]))
		{
			// This evaluates as (128 - getItemOffset(textIndex) / 2) / 2.
			clipRow(graphics, textIndex, 128 - (getItemOffset(layoutBounds[offset + 2]) >> 1) >> 1, textTop + 3, 1);
			drawBox(graphics, textTop, h, defaultColors);
			redrawItemLines(textIndex, graphics, 128 - (getItemOffset(layoutBounds[offset + 2]) >> 1) >> 1, textTop + 3, 1);
			resetClip(graphics);
		}
		drawItemBar(layoutBounds[offset + 2], graphics, 121, textTop + 3, layoutBounds[offset + 1]);
		if (needsRedraw())
		{
			int listSize = layoutBounds[offset + 3];
			clipListWindow(graphics, textTop + h - listSize - 5, listSize, true);
			drawBox(graphics, textTop, h, defaultColors);
			drawGridCells(graphics, textTop + h - listSize - 5, listSize, true, true, true, true);
			resetClip(graphics);
		}
		forceRedraw = false;
	}

	/**
	 * Help, about and stats layout: a one-line title and a body sized to contentHeight, both
	 * wrapped to leave room for the scroll bar.
	 */
	private static void layoutTwoTexts(StringBuffer title, StringBuffer body)
	{
		setSoftKeys(-1, 2);
		itemCount = 0;
		resetItemTexts();
		idleTicks = 0;
		textWidth = 108 - getItemPadding();
		titleItem = addItemWithWrap(title, textWidth, 0, 0, 30, true);
		bodyItem = addItemBuffer(body, textWidth, contentHeight, 0);
		forceRedraw = true;
	}

	/**
	 * Only counts time on the page; the scroll position itself moves in updateItemScroll.
	 */
	private static void advanceScroll()
	{
		idleTicks += GameScreen.frameTime;
	}

	/**
	 * Draws the help, about or stats page: background, band, title at y 7 and body at y 20,
	 * repainting only items that changed.
	 */
	private static void drawMain(Graphics graphics, boolean skipBackground)
	{
		if (skipBackground)
		{
			return;
		}
		int h = GameScreen.screenHeight - 4 - 18;
		if (forceRedraw || firstFrame || skipBackground)
		{
			drawSplash(graphics, false);
		}
		if (forceRedraw)
		{
			drawBar(graphics, 4, h);
		}
		if (forceRedraw)
		{
			itemDirty[titleItem] = true;
			itemDirty[bodyItem] = true;
		}
		if (needsRedraw(titleItem))
		{
			clipRow(graphics, titleItem, 64, 7, 1);
			drawBar(graphics, 4, h);
			redrawItemLines(titleItem, graphics, 64, 7, 1);
		}
		if (needsRedraw(bodyItem))
		{
			resetClip(graphics);
			clipRow(graphics, bodyItem, 128 - (getItemPadding() >> 1) >> 1, 20, 1);
			drawBar(graphics, 4, h);
			redrawItemLines(bodyItem, graphics, 128 - (getItemPadding() >> 1) >> 1, 20, 1);
		}
		resetClip(graphics);
		drawItemBar(bodyItem, graphics, 124, 20, contentHeight);
		forceRedraw = false;
	}

	/**
	 * Draws the title background: black fill, soft keys, the splash image at the top centre, the
	 * demo prompt on the main menu, and, when isInit, the menu list under the image. Without
	 * isInit while the soft keys changed, only the bottom strip is repainted.
	 */
	private static void drawSplash(Graphics g, boolean isInit)
	{
		if (!isInit && firstFrame)
		{
			g.setClip(0, GameScreen.screenHeight - 11 - 2, 128, 13);
		}
		if (isInit && !firstFrame)
		{
			splashTimer += GameScreen.frameTime;
		}
		g.setColor(0);
		g.fillRect(0, 0, 128, GameScreen.screenHeight);
		drawSoftKeys(g);
		if (splashImage == null)
		{
			try
			{
				splashImage = Image.createImage("/splash.png");
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		g.drawImage(splashImage, 64, 5, 17);
		if (screenState == 2 && animating)
		{
			resetClip(g);
			if (animating)
			{
				// Blinking prompt
				if (promptBlink >= 10)
				{
					drawString(g, getString(0, 120), 85, 56);
				}
				// The counter wraps at 20 and the prompt shows for frames 10 to 19.
				promptBlink = ++promptBlink % 20;
			}
		}
		if (isInit)
		{
			drawList(g, 62, GameScreen.screenHeight - 62 - 15, true, true);
		}
		resetClip(g);
	}

	/**
	 * Draws the mini-game menu: splash, band, title and list; debug redraws the band and skips the
	 * splash.
	 */
	private static void drawSummary(Graphics g, boolean debug)
	{
		int height = GameScreen.screenHeight - 4 - 18;
		if ((forceRedraw || firstFrame) && !debug)
		{
			drawSplash(g, false);
		}
		if (forceRedraw || debug)
		{
			drawBar(g, 4, height);
		}
		if (needsRedraw(titleItem))
		{
			clipRow(g, titleItem, 64, 7, 1);
			drawBar(g, 4, height);
			drawItemAt(titleItem, g, 64, 7, 1);
			resetClip(g);
		}
		if (needsRedraw())
		{
			clipListWindow(g, 20, contentHeight, true);
			drawBar(g, 4, height);
			drawList(g, 20, contentHeight, true, true);
			resetClip(g);
		}
		forceRedraw = false;
	}

	/**
	 * When only the soft keys changed, the black fill is clipped to the bottom strip.
	 */
	private static void drawBackground(Graphics g)
	{
		if (!forceRedraw && firstFrame)
		{
			g.setClip(0, GameScreen.screenHeight - 11 - 2, 128, 13);
		}
		clearScreen(g, 0);
	}

	private static void clearScreen(Graphics g, int blockSize)
	{
		g.setColor(0);
		g.fillRect(0, 0, 128, GameScreen.screenHeight);
	}

    /**
     * Draws the current screen; nothing is drawn while the load queue runs or during loading, and
     * the progress display takes its place except on the splash start states.
     */
    static void paint(Graphics graphics) {
        if (GameScreen.isQueueDone() && !suspended) {
            switch (screenState) {
                case 91:
                    drawTextArea(graphics, true, true);
                    break;

                case 90:
                    resetClip(graphics);
                    if (forceRedraw) {
                        drawFrame(graphics, 2);
                    }
                    drawTextArea(graphics, false, true);
                    break;

                case 85:
                case 82:
                    resetClip(graphics);
                    if (firstFrame) {
                        drawFrame(graphics, 2);
                    }

                    // List screens repaint the frame and rows only when the cursor moved or a full
                    // repaint is pending; the title is marked dirty because the frame fill covers
                    // it.
                    if (needsRedraw()) {
                        int listHeight = GameScreen.screenHeight - 25 - 15;
                        if (!forceRedraw) {
                            clipListWindow(graphics, 25, listHeight, false);
                        }
                        needsLayout = true;
                        drawFrame(graphics, 2);
                        drawGridCells(graphics, 25, listHeight, true, false, false, false);
                        resetClip(graphics);
                        itemDirty[titleItem] = true;
                    }

                    if (needsRedraw(titleItem)) {
                        clipRow(graphics, titleItem, 64, 10, 1);
                        needsLayout = true;
                        drawFrame(graphics, 2);
                        drawItemDirty(titleItem, graphics, 64, 10, 1, true);
                    }

                    forceRedraw = false;
                    break;

                case -50:
                    resetClip(graphics);
                    break;

                case 2:
                case 5:
                case 18:
                    drawSplash(graphics, true);
                    break;

                case 4:
                case 8:
                case 9:
                    drawMain(graphics, false);
                    break;

                case 14:
                    drawMain(graphics, true);
                    break;

                case 6:
                    drawSummary(graphics, false);
                    break;

                case 7:
                case 27: {
                    if (forceRedraw || firstFrame) drawSplash(graphics, false);
                    drawTextArea(graphics, false, true);
                    break;
                }

                case 13: {
                    drawSplash(graphics, false);
                    drawTextArea(graphics, true, true);
                    break;
                }

                case 24:
                case 26: {
                    drawSplash(graphics, false);
                    drawTextArea(graphics, true, true);
                    break;
                }

                case 15: {
                    drawSplash(graphics, false);
                    drawSummary(graphics, true);
                    break;
                }

                case 23:
                case 25: {
                    if (forceRedraw) drawSplash(graphics, false);
                    drawTextArea(graphics, false, true);
                    break;
                }

                case 52: {
                    if (isTransitioning || forceRedraw) drawMenu(graphics);
                    drawTextArea(graphics, false, !confirmMode);
                    if (isTransitioning) isTransitioning = false;
                    break;
                }

                case 54:
                    drawFrame(graphics, 2);
                    drawTextArea(graphics, false, true);
                    break;

                case 47: {
                    if (forceRedraw || firstFrame) {
                        if (forceRedraw) {
                            itemDirty[0] = true;
                            itemDirty[1] = true;
                            itemDirty[2] = true;
                        } else {
                            graphics.setClip(0, GameScreen.screenHeight - 11 - 2, 128, 13);
                        }
                        drawBackground(graphics);
                        resetClip(graphics);
                    }

                    drawSoftKeys(graphics);
                    // The body is centred in the space below y 50, and the heading and subtitle
                    // sit 40 and 25 pixels above it.
                    int itemY = 50 + (bodyHeight - getItemHeight(2) >> 1);

                    if (!itemDrawn[0] || itemDirty[0] || forceRedraw) {
                        clipRow(graphics, 0, 64, itemY - 40, 1);
                        drawBackground(graphics);
                        drawItemAt(0, graphics, 64, itemY - 40, 1);
                        resetClip(graphics);
                    }

                    if (!itemDrawn[1] || itemDirty[1] || forceRedraw) {
                        clipRow(graphics, 1, 64, itemY - 25, 1);
                        drawBackground(graphics);
                        drawItemAt(1, graphics, 64, itemY - 25, 1);
                        resetClip(graphics);
                    }

                    if (!itemDrawn[2] || itemDirty[2] || forceRedraw) {
                        clipRow(graphics, 2, 128 - (getItemOffset(2) >> 1) >> 1, itemY, 1);
                        drawBackground(graphics);
                        redrawItemLines(2, graphics, 128 - (getItemOffset(2) >> 1) >> 1, itemY, 1);
                        resetClip(graphics);
                    }

                    drawItemBar(2, graphics, 126, 50, GameScreen.screenHeight - 50 - 20);
                    firstFrame = false;
                    forceRedraw = false;
                    break;
                }

                case 50:
                    drawMenu(graphics);
                    forceRedraw = false;
                    break;

                case 53:
                    drawMenu(graphics);
                    drawTextArea(graphics, true, true);
                    isTransitioning = true;
                    forceRedraw = true;
                    needsLayout = true;
                    break;

                case 81: {
                    resetClip(graphics);
                    if (firstFrame) {
                        drawFrame(graphics, 2);
                    }
                    int listHeight = GameScreen.screenHeight - 10 - 20;
                    if (storyValues != null) listHeight -= 5 + keyPanelHeight;

                    if (needsRedraw()) {
                        if (!forceRedraw) {
                            clipListWindow(graphics, 10, listHeight, true);
                            needsLayout = true;
                        }
                        drawFrame(graphics, 2);
                        resetClip(graphics);
                    }

                    drawList(graphics, 10, listHeight, true, true);
                    if (forceRedraw) {
                        if (storyValues != null) {
                            if (drawMode == 1) {
                                drawRectOutline(graphics, 10, keyPanelY, 108, keyPanelHeight, 2539455);
                            }

                            bodyBuffer.setLength(0);
                            bodyBuffer.append(getString(1, 0));
                            bodyBuffer.append(getValueByName("score", 2) + bonusScore);
                            bodyBuffer.append("\n");

                            GameScreen.appendFormat(bodyBuffer, getString(99, 7), bankIndex + 1);
                            bodyBuffer.append("\n");

                            bodyBuffer.append(getString(1, 1));
                            // Progress in percent is bankIndex * 50: chapter index 1 shows 50%.
                            bodyBuffer.append((bankIndex << 10) / 2 * 100 >> 10);
                            bodyBuffer.append("%");

                            // the summary block is three text lines high
                            int blockHeight = GameScreen.instance.getRowHeight() * 3;
                            drawWrappedText(graphics, bodyBuffer, 64, keyPanelY + (keyPanelHeight - blockHeight >> 1), 1);
                        }
                        forceRedraw = false;
                    }
                    break;
                }

                case 123:
                case 124:
                case 125:
                    if (forceRedraw || firstFrame) {
                        clearScreen(graphics, 0);
                        Image image = null;
                        switch (screenState) {
                            case 123:
                                image = Resources.getImage(6147);
                                break;
                            case 124:
                                image = Resources.getImage(6148);
                                break;
                            case 125:
                                image = Resources.getImage(6152);
                                break;
                        }
                        // Each splash image is centred on screen; the 3000 ms timeout of
                        // updateState depends on idleTicks advancing here.
                        int centerY = GameScreen.screenHeight >> 1;
                        int height = image.getHeight();
                        int width = image.getWidth();
                        GameCanvas.drawImage(image, 0, 0, width, height, graphics,
                                64 - (width >> 1), centerY - (height >> 1));
                        forceRedraw = false;
                    }
                    idleTicks += GameScreen.frameTime;
                    break;

                case 182:
                    if (forceRedraw) drawBackground(graphics);
                    drawTextArea(graphics, false, true);
                    drawSoftKeys(graphics);
                    break;
            }

            if (firstFrame) firstFrame = false;
        } else if (screenState != -123 && screenState != 124 || suspended) {
            GameScreen.drawProgress(graphics);
        }
    }

    /**
     * Lays out the current choice text at width 93 and height 28 into its item, reusing the item
     * once it exists.
     */
    private static void buildChoiceItem() {
        choiceBuffer.setLength(0);
        choiceBuffer.append((Object) descBuffers[choiceIndex]);
        choiceLines = GameScreen.wrapText(choiceBuffer, 90);

        if (selectedEntry == -1) {
            selectedEntry = addItemBuffer(choiceBuffer, 93, 28, 0);
        } else {
            layoutItem(selectedEntry, choiceBuffer, 93, 28, false);
        }

        redrawOptions = true;
    }

    /**
     * The footer item is added before the header, so the header item takes the later slot. Setting
     * selectedEntry to -1 makes buildChoiceItem create a new item rather than update the old one.
     */
    private static void resetMenu() {
        // Rebuilds the story screen items: item 0 for the node text, then the choice item,
        // starting at choice 0 with both arrows off.
        itemCount = 0;
        resetItemTexts();
        redrawHeader = true;

        footerText.setLength(0);
        footerText.append((Object) nodeText);
        addItemBuffer(footerText, 102, innerHeight, 0);

        selectedEntry = -1;
        canPageUp = false;
        canPageDown = false;
        choiceIndex = 0;

        buildChoiceItem();
    }

    /**
     * Draws the story screen: frame, title, node text with its bar, the two choice arrows, and the
     * choice text, repainting parts only as their flags ask.
     */
    private static void drawMenu(Graphics graphics) {
        setSoftKeys(4, 1);

        if (forceRedraw) {
            needsLayout = true;
        }

        if (needsLayout) {
            redrawHeader = true;
            redrawOptions = true;
            redrawTop = true;
            redrawTitle = true;
            firstFrame = true;
        }

        if (redrawHeader) {
            itemDirty[0] = true;
        }

        drawFrame(graphics, 1);

        if (redrawTitle) {
            redrawTitle = false;
            drawWrappedText(graphics, nodeTitle, 64, 8, 17);
        }

        redrawItemLines(0, graphics, 6, 23, 4);

        drawBarWithEnds(graphics, 122, 22, boardHeight - 4 + 1, itemState[3], itemState[2], itemState[1], false);

        // The choice text is not drawn under a story page on state 52.
        boolean drawChoice = screenState != 52;
        int arrowY = GameScreen.screenHeight - 16 - 14;
        int entryY = GameScreen.screenHeight - 16 - 28 + 1;
        int frame = 1;
        if (!canPageUp) frame = 2;
        drawSprite(graphics, GameScreen.spriteBanks[1][frame], 5, arrowY, 0, 6);
        frame = 1;
        if (!canPageDown) frame = 2;
        drawSprite(graphics, GameScreen.spriteBanks[1][frame], 124, arrowY, 2, 10);

        if (drawMode == 1) {
            if (redrawOptions) {
                graphics.setColor(6424);
                graphics.fillRect(15, arrowY - 14, 98, 28);
            }
            drawFrameCorners(graphics, 64, arrowY, 102, 32, 3);
        }

        // The choice box moves up for short texts: 10 pixels for one line, 14 for two, 19 for
        // three; longer texts scroll inside the box.
        if (redrawOptions) {
            arrowY += 5;
            if (choiceLines == 1) arrowY -= 10;
            if (choiceLines == 2) arrowY -= 14;
            if (choiceLines == 3) arrowY -= 19;

            int clipX = graphics.getClipX();
            int clipY = graphics.getClipY();
            int clipHeight = graphics.getClipHeight();
            int clipWidth = graphics.getClipWidth();

            if (drawChoice) {
                if (choiceLines > 3) {
                    drawScrollingItem(selectedEntry, graphics, 64, entryY - 1, 1, true);
                } else {
                    redrawOptions = false;
                    drawItemDirty(selectedEntry, graphics, 64, arrowY, 1, true);
                }
            }

            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        }

        redrawHeader = false;
        needsLayout = false;
    }

    /**
     * Always spans the full 128 pixels; the x arguments are not used.
     */
    private static void drawSeparator(Graphics graphics, int x1, int x2, int y) {
        graphics.drawLine(0, y, 128, y);
    }

    /**
     * Clears and decorates the chapter-style frame. Mode -1 fills the whole screen, modes 1 and 3
     * clear the node text area, mode 2 clears only on a new layout; the menu style draws just the
     * soft keys.
     */
    private static void drawFrame(Graphics graphics, int mode) {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();

        if (forceRedraw || needsLayout) {
            redrawHeader = true;
            redrawTitle = true;
            redrawTop = true;
            redrawOptions = true;
            firstFrame = true;
            needsLayout = true;
        }

        switch (drawMode) {
            case 1: {
                switch (mode) {
                    case -1: {
                        graphics.setColor(397844);
                        graphics.fillRect(0, 0, 128, GameScreen.screenHeight);
                        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                        drawSoftKeys(graphics);
                        needsLayout = false;
                        return;
                    }
                    case 1:
                    case 3:
                        // A clean, drawn node text needs no clearing.
                        if (itemDrawn[0] && !itemDirty[0] && !redrawHeader && !forceRedraw) break;

                        if (needsLayout) {
                            clearBackground(graphics);
                            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                            break;
                        }

                        // Only the node text rows are cleared when just the text scrolled; mode 3
                        // starts three pixels higher.
                        if (!redrawHeader) {
                            if (mode == 3) {
                                clipRow(graphics, 0, 6, 20, 4);
                                clearBackground(graphics);
                                graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                                break;
                            }

                            clipRow(graphics, 0, 6, 23, 4);
                            clearBackground(graphics);
                            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                            break;
                        }

                        graphics.setClip(0, 23, 128, boardHeight - 2);
                        clearBackground(graphics);
                        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                        break;
                    case 2:
                        if (needsLayout) {
                            clearBackground(graphics);
                            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                        }
                        break;
                }

                if (redrawTop) {
                    drawSprite(graphics, GameScreen.spriteBanks[1][3], 0, -5, 1, 16);
                    drawSprite(graphics, GameScreen.spriteBanks[1][3], 128, -5, 3, 24);
                }

                if (firstFrame) {
                    drawSprite(graphics, GameScreen.spriteBanks[1][3], 0, GameScreen.screenHeight, 0, 32);
                    drawSprite(graphics, GameScreen.spriteBanks[1][3], 128, GameScreen.screenHeight, 2, 40);
                }
                break;
            }
        }

        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        drawSoftKeys(graphics);
        needsLayout = false;
    }

    /**
     * Clears from y 8 to 13 pixels above the bottom, leaving the soft-key strip.
     */
    private static void clearBackground(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 8, 128, GameScreen.screenHeight - 21);
    }

    private static void resetClip(Graphics graphics) {
        graphics.setClip(0, 0, 128, GameScreen.screenHeight);
    }

    /**
     * Nonzero frames are shifted by the sprite's frame offsets, then the anchor bits place the
     * frame like the MIDP constants.
     */
    private static void drawSprite(Graphics graphics, Sprite sprite, int x, int y, int frame, int anchor) {
        if (frame != 0) {
            x -= sprite.getOffsetX(frame);
            y -= sprite.getOffsetY(frame);
        }
        if ((anchor & 1) == 1) x -= sprite.frameWidth(frame) / 2;
        if ((anchor & 2) == 2) y -= sprite.frameHeight(frame) / 2;
        if ((anchor & 8) == 8) x -= sprite.frameWidth(frame);
        if ((anchor & 32) == 32) y -= sprite.frameHeight(frame);
        sprite.draw(graphics, x, y, frame);
    }

    /**
     * Draws through bodyBuffer, so its previous contents are lost.
     */
    private static void drawString(Graphics graphics, String string, int x, int y) {
        bodyBuffer.setLength(0);
        bodyBuffer.append(string);
        drawWrappedText(graphics, bodyBuffer, x, y, 0);
    }

    /**
     * Splits only at '\n' and never measures width. A trailing newline adds no empty line, an
     * empty buffer draws nothing, and consecutive newlines leave a blank line. scratchLine holds
     * the line being drawn, so text must not be scratchLine itself.
     */
    private static void drawWrappedText(Graphics graphics, StringBuffer text, int x, int y, int anchor) {
        int index = 0;
        int lineHeight = GameScreen.instance.getRowHeight();
        int lineY = y;
        StringBuffer line = scratchLine;
        line.setLength(0);

        for (index = 0; index < text.length(); ++index) {
            char c;
            if ((c = text.charAt(index)) == '\n') {
                GameScreen.instance.drawText(graphics, line, x, lineY, anchor);
                lineY += lineHeight;
                line.setLength(0);
            } else {
                line.append(c);
            }
        }

        if (line.length() != 0) {
            GameScreen.instance.drawText(graphics, line, x, lineY, anchor);
        }
    }

    /**
     * Slot 0 is left unused; slots 1-3 hold scroll offset, first visible entry and cursor.
     */
    private static void saveState(int[] state) {
        state[1] = listTop;
        state[2] = firstVisible;
        state[3] = cursorIndex;
    }

    /**
     * lastCursor is set to the cursor so the restored selection does not count as a move.
     */
    private static void restoreState(int[] state) {
        listTop = state[1];
        firstVisible = state[2];
        cursorIndex = state[3];
        lastCursor = cursorIndex;
    }

    /**
     * Saves the whole list layout into the 15-int array; slots 9 and 11 are left unused.
     */
    private static void saveFullState(int[] state) {
        saveState(state);
        state[4] = visibleCount;
        state[5] = entryCount;
        state[6] = firstEntry;
        state[7] = itemWidth;
        state[8] = listRowHeight;
        state[10] = entryTextWidth;
        state[12] = detailHeight;
        state[13] = compactMode ? 1 : 0;
        state[14] = centered ? 1 : 0;
    }

    private static void restoreFullState(int[] state) {
        restoreState(state);
        visibleCount = state[4];
        entryCount = state[5];
        firstEntry = state[6];
        itemWidth = state[7];
        listRowHeight = state[8];
        entryTextWidth = state[10];
        detailHeight = state[12];
        compactMode = state[13] == 1;
        centered = state[14] == 1;
    }

    private static void initList() {
        setupList(128, 11, false, false);
    }

    /**
     * Starts an empty list. A compact list narrows its rows by the scroll-bar padding and wraps
     * text 10 pixels narrower; its detail items get the full row when centred, or the row less one
     * text line and 10 pixels otherwise.
     */
    private static void setupList(int width, int rowHeight, boolean compact, boolean center) {
        itemWidth = width;
        listRowHeight = rowHeight;
        compactMode = compact;
        centered = center;
        entryCount = 0;
        cursorIndex = -1;
        visibleCount = 0;
        lastCursor = 0;
        firstVisible = 0;
        animationStep = 0;
        listTop = 0;

        if (compactMode) {
            itemWidth -= getItemPadding();
            entryTextWidth = itemWidth - 10;

            if (centered) {
                detailHeight = listRowHeight;
            } else {
                detailHeight = listRowHeight - GameScreen.instance.getRowHeight() - 10;
            }
        } else {
            entryTextWidth = itemWidth;
        }

        needsRepaint = true;
    }

    private static void addItem(String title, int id) {
        addEntry(title, "", id, true, -1);
    }

    /**
     * Adds an entry whose title and detail are copied through the shared scratch buffers.
     */
    private static void addEntry(String title, String detail, int id, boolean selectable, int slot) {
        titleBuffer.setLength(0);
        titleBuffer.append(title);
        bodyBuffer.setLength(0);
        bodyBuffer.append(detail);

        addEntryBuffers(titleBuffer, bodyBuffer, id, selectable);
    }

    /**
     * Adds one entry: a one-line title item and a wrapped detail item. The first selectable entry
     * receives the cursor.
     */
    private static void addEntryBuffers(StringBuffer title, StringBuffer detail, int id, boolean selectable) {
        int entry;
        // each entry owns two text slots: title and detail
        int cell = (entry = firstEntry + entryCount) << 1;
        entryIds[entry] = id;
        entrySelectable[entry] = selectable;

        if (selectable && cursorIndex == -1) cursorIndex = entryCount;

        entryTextIds[cell] = (byte) addItemWithWrap(title, entryTextWidth, 0, 0, 30, true);
        entryTextIds[cell + 1] = (byte) addItemBuffer(detail, entryTextWidth, detailHeight, 0);

        if (selectable && cursorIndex == -1) cursorIndex = entryCount;

        ++entryCount;
    }

    /**
     * allEntriesSelectable forces true whatever the flag of the current entry.
     */
    private static boolean isSelectedSelectable() {
        if (allEntriesSelectable) return true;
        return entrySelectable[firstEntry + cursorIndex];
    }

    /**
     * Wraps past the last entry to 0, and previousIndex wraps below 0 to entryCount - 1; an empty
     * list gives 0.
     */
    private static int nextIndex(int index) {
        if (entryCount <= 0) return 0;
        if (index + 1 > entryCount - 1) return nextIndex(-1);
        return index + 1;
    }

    private static int previousIndex(int index) {
        if (entryCount <= 0) return 0;
        if (index - 1 < 0) return previousIndex(entryCount);
        return index - 1;
    }

    /**
     * Reads the id of the entry under the cursor; the cursor must be 0 or more.
     */
    private static int getSelectedId() {
        return entryIds[firstEntry + cursorIndex];
    }

    /**
     * Drops the two items of each entry, so the entries must be the last items added.
     */
    private static void clearEntries() {
        itemCount -= entryCount << 1;
        entryCount = 0;
    }

    /**
     * Moves the cursor one entry with wrap-around. With fromPage it first jumps to the edge of the
     * visible window, so each press pages past it.
     */
    private static void updateNavigation(boolean up, boolean down, boolean fromPage) {
        downKeyActive = false;
        upKeyActive = false;

        if (GameScreen.instance.isKeyPressed((byte) 6) || GameScreen.instance.isKeyPressed((byte) 24)) {
            downKeyActive = true;
        } else if (GameScreen.instance.isKeyPressed((byte) 1) || GameScreen.instance.isKeyPressed((byte) 18)) {
            upKeyActive = true;
        }

        if (up) {
            if (fromPage) {
                cursorIndex = firstVisible;
            }
            cursorIndex = previousIndex(cursorIndex);
        } else if (down) {
            if (fromPage) {
                cursorIndex = firstVisible + visibleCount - 1;
            }
            cursorIndex = nextIndex(cursorIndex);
        }
    }

    /**
     * The position and flag arguments are not used; the list draws centred with selection.
     */
    private static void drawList(Graphics graphics, int y, int height, boolean centerRows, boolean showAll) {
        drawGridCells(graphics, y, height, true, true, false, true);
    }

    /**
     * True when a full repaint is pending or the cursor moved; a move that leaves the window asks
     * for a full repaint. An empty list is never redrawn unless forced.
     */
    private static boolean needsRedraw() {
        if (forceRedraw) {
            needsRepaint = true;
        } else if (entryCount > 0) {
            if (cursorIndex != lastCursor) {
                selectionDirty = true;
                if (cursorIndex > lastCursor) {
                    if (cursorIndex - firstVisible + 1 > visibleCount) {
                        needsRepaint = true;
                    }
                } else if (cursorIndex < firstVisible) {
                    needsRepaint = true;
                }
            }
        } else {
            return false;
        }

        if (!needsRepaint && !selectionDirty) return false;

        return true;
    }

    /**
     * Clips to the list band with two pixels to spare; when only the selection moved, it narrows
     * to the rows between the old and new cursor. Example: 11-pixel rows, first visible 0, cursor
     * 3 and last 2 clip from y + 20 for 25 pixels.
     */
    private static void clipListWindow(Graphics graphics, int y, int height, boolean centerRows) {
        graphics.clipRect(0, y - 2, 128, height + 4);

        if (centerRows) y += height - visibleCount * listRowHeight >> 1;

        // only the rows between the old and the new cursor need repainting
        if (!needsRepaint) {
            int top = (cursorIndex - firstVisible) * listRowHeight;
            int bottom = (lastCursor - firstVisible) * listRowHeight;

            if (top > bottom) {
                int tmp = bottom;
                bottom = top;
                top = tmp;
            }
            graphics.clipRect(0, y + top - 2, 128, bottom - top + listRowHeight + 2 + 1);
        }
    }

    // Breadth-first search over the 7x7 board from the top-left cell; true once a goal cell is reached.
    private static boolean findPath() {
        // The start cell (0, 0) is seeded at step 1; each dequeued cell tries left, up, right and
        // down in that order.
        queueSize = 1;
        searchQueue[0] = 0;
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
        // Cells 0 (free) and 8 (goal) can be entered; a cell already queued keeps the lower step
        // and is not queued twice.
        byte cell = boardCells[x + 7 * y];
        if (cell == 0 || cell == 8) {
            int packed = (x << 8) | y;
            int q = queueSize - 1;
            while (q >= 0) {
                if (searchQueue[q] == packed) {
                    if (searchQueue[49 + q] > step) {
                        searchQueue[49 + q] = step;
                    }
                    return false;
                }
                --q;
            }
            searchQueue[queueSize] = packed;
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
        // The flow starts at the source tile (0, 0) moving down, since the cell to its right holds
        // an obstacle.
        int x = 0;
        int y = 0;
        pathSteps = 0;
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
            if (cell == 8) return true;
            // Source, obstacle and edge cells stop the trace as a failure; reaching the goal
            // succeeds whatever the direction.
            if (cell == 7 || cell == obstacleTile || cell == obstacleTile + obstacleVariants - 1) return false;
            if (dir < 0) return false;
        }
    }

    /**
     * Advances the flow animation; every 1200 ms, or eight times faster with fast, it records the
     * filled segment, moves the head one cell, and marks that cell visited so it can no longer be
     * swapped. Returns false once the flow has ended.
     */
    private static boolean advanceFlow(boolean fast) {
        if (flowOver) return false;
        flowRunning = true;
        int step = (fast ? (GameScreen.frameTime << 3) : GameScreen.frameTime);
        flowTimer += step;
        display.advanceChannel(2, step);
        display.advanceChannel(0, step);
        display.advanceChannel(3, step);
        display.advanceChannel(1, step);
        if (flowTimer < 1200) return true;
        flowTimer = 0;
        // segSprite 2 comes from a type 7 tile on the previous step. That segment is recorded one
        // cell lower with frame 1.
        if (segSprite == 2) {
            segSprite = 2;
            segVariant = 1;
            segY += 13;
        }
        // segSprite 3 is set when the goal tile was entered, so the flow ends on the step after
        // it.
        if (segSprite == 3) {
            flowOver = true;
            flowRunning = false;
            return false;
        }
        ++pathSteps;
        boardCells[49 + (segmentCount << 1)] = (byte) segSprite;
        boardCells[49 + (segmentCount << 1) + 1] = (byte) segVariant;
        searchQueue[segmentCount << 1] = segX;
        searchQueue[(segmentCount << 1) + 1] = segY;
        ++segmentCount;
        if (headDir == 2) --flowRow;
            else if (headDir == 3) ++flowRow;
            else if (headDir == 0) --flowCol;
            else if (headDir == 1) ++flowCol;
        // Leaving the board ends the flow without reaching the goal.
        if (flowCol < 0 || flowRow < 0 || flowCol >= 7 || flowRow >= 7) {
            flowOver = true;
            flowRunning = false;
            return false;
        }
        // Row flowRow of the visited mask is kept at 147+row, one bit per column. 147 is 49
        // cells plus 98 segment bytes, so the mask sits just after the segment records.
        boardCells[147 + flowRow] |= 1 << flowCol;
        byte cell = boardCells[flowCol + 7 * flowRow];
        headDir = turnDirection(cell, headDir);
        // A tile that does not connect to the entering direction stops the flow.
        if (headDir < 0) {
            flowOver = true;
            flowRunning = false;
            return false;
        }
        segX = flowCol * 13;
        segY = flowRow * 13;
        segSprite = 0;
        segVariant = 0;
        initDisplay();
        // Chooses the sprite, frame and corner offset that draw the new segment, per tile type and
        // exit direction.
        switch (cell) {
        case 8:
            segSprite = 3;
            break;

        case 7:
            segSprite = 2;
            break;

        case 4:
            if (headDir == 0) {
                segVariant = 2;
            } else {
                segVariant = 5;
            }
            segX += 13;
            break;

        case 5:
            if (headDir == 0) {
                segVariant = 3;
            } else {
                segVariant = 7;
            }
            segX += 13;
            segY += 13;
            break;

        case 2:
            if (headDir != 2) {
                segVariant = 3;
                segY += 13;
                segX += 13;
            }
            segSprite = 1;
            break;

        case 1:
            if (headDir == 1) {
                segVariant = 5;
                segX += 13;
            } else {
                segVariant = 6;
                segY += 13;
            }
            segSprite = 1;
            break;

        case 6:
            if (headDir == 1) {
                segVariant = 1;
                segY += 13;
            } else {
                segVariant = 6;
                segY += 13;
            }
            break;

        case 3:
            if (headDir == 1) break;
            segVariant = 4;
            break;
        }
        boardView.setCell(flowCol, flowRow, boardCells[flowCol + 7 * flowRow]);
        ++flowTiles;
        return true;
    }

    // Direction leaving a pipe tile when entered moving in the given direction, or -1 if blocked.
    private static int turnDirection(int type, int dir) {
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

    /**
     * Restarts the four flow animation channels with length 5120.
     */
    private static void initDisplay() {
        display.resetChannel(0, 5120, 0);
        display.resetChannel(2, 5120, 2);
        display.resetChannel(3, 5120, 3);
        display.resetChannel(1, 5120, 1);
    }

    /**
     * Draws the pipe board: frame and panel when dirty, the tiles, the running flow, filled
     * segments, the cursor and held piece, then the time bar; panels and the stage banner are
     * drawn over it.
     */
    private static void paintGame(Graphics graphics) {
        if (!GameScreen.isQueueDone()) { drawOverlay(graphics); return; }
        if (gameState <= 2 || gameState == 100) return;
        boolean framed = gameState == 21 || gameState == 51;
        if (!framed || boardDirty) {
            int boardTop = (GameScreen.screenHeight - 108 - 5 - 12 >> 1) + 5;
            int boardY = boardTop + 2;
            if (boardDirty || gameState == 22) {
                drawFrame(graphics, -1);
                firstFrame = false;
                fillPanel(graphics, 17, boardY - 1, 93, 93, 0xA292A, 0x144A4C);
            }
            graphics.translate(18, boardY);
            boardView.paint(graphics);
            if (flowRunning || segmentCount > 1) display.drawFlow(graphics, GameScreen.spriteBanks[4], segSprite, segX, segY, segVariant);
            Sprite[] spriteBank = GameScreen.spriteBanks[3];
            for (int i = 0; i < segmentCount; ++i) spriteBank[boardCells[49+(i<<1)]].draw(graphics, searchQueue[i<<1], searchQueue[(i<<1)+1], boardCells[49+(i<<1)+1]);
            spriteBank = GameScreen.spriteBanks[2];
            spriteBank[0].draw(graphics, displayX >> 14, displayY >> 14, 0);
            if (dragging) spriteBank[1].draw(graphics, heldX * 13, heldY * 13, 0);
            graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
            paintTime(graphics, boardTop + 108 - 2 - 11, 93, timeLeft, gameState == 16);
            boardDirty = false;
        }
        boolean closing = gameState == 22;
        if (framed || closing) {
            paintFrame(graphics, closing);
        } else if (gameState == 50) paintDialog(graphics);
    }

    /**
     * Digit game: guess a secret number of columns digits. Each guess marks every digit as
     * matched, lower or higher than the secret; matching all wins and running out of guesses
     * loses. Run by gameType 1, 5 and 6.
     */
    private static void updateDigitGame() {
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

        switch (gameState) {
            case 50:
                if (isDialogDone()) { gameState = 5; }
                break;

            case 21: advanceWhen(upPressed, downPressed, confirmPressed, 22); break;

            case 49: startDialog(); gameState = 50; break;
            case 5: {
                elapsedTime += GameScreen.frameTime;
                timeLeft -= GameScreen.frameTime;

                if (nextPressed) {
                    selectedCol = (selectedCol + 1) % columns;
                } else if (prevPressed) {
                    selectedCol = (selectedCol + columns - 1) % columns;
                }

                // Matched digits are locked. Up from the blank value 10 gives 0; down from it
                // gives 9.
                if (upPressed && boardCells[20 + selectedCol] != 3) {
                    if (boardCells[10 + selectedCol] < 10) {
                        boardCells[10 + selectedCol] = (byte) ((boardCells[10 + selectedCol] + 1) % 10);
                    } else {
                        boardCells[10 + selectedCol] = 0;
                    }
                    boardCells[20 + selectedCol] = 2;
                } else if (downPressed && boardCells[20 + selectedCol] != 3) {
                    boardCells[10 + selectedCol] = (byte) ((boardCells[10 + selectedCol] + 9) % 10);
                    boardCells[20 + selectedCol] = 2;
                }

                if (blinkOn && elapsedTime > 200) {
                    blinkOn = false;
                    boardDirty = true;
                }

                // When time runs out the current guess is evaluated as if confirmed.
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
                // Hint 3 matched, 1 guess lower than the secret, 0 higher; 2 is the untested state
                // a changed digit returns to.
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
                --movesLeft;

                if (matched >= columns) { gameState = 7; break; }
                if (movesLeft <= 0) { gameState = 8; break; }
                break;
            }

            case 99: {
                elapsedTime += GameScreen.frameTime;
                boardDirty = true;
                if (elapsedTime > 2000) { gameState = 21; nextState = 100; break; }
                break;
            }

            case 7: {
                // Example: stage 0, 12000 ms left of a 24000 scale: 12000 * 800 / 24000 + 1 = 401
                // points, plus the bonus for fewer than five guesses.
                int bonus = timeLeft * (800 + stage * 100) / maxTime + 1;
                int moves = maxMoves - movesLeft;
                showWin(bonus, moves < 5);
                gameState = 6;
                break;
            }

            case 8: showLoss(0); gameState = 6; break;

            // Shows the secret digits in the guess row, then waits two seconds in state 99.
            case 6: {
                elapsedTime = 0;
                for (int i = 0; i < columns; ++i) {
                    boardCells[i + 10] = boardCells[i];
                }
                gameState = 99;
                break;
            }

            case 51: handleConfirm(confirmPressed, upPressed, downPressed); break;

            case 22: gameState = nextState; boardDirty = true; break;

            case 0: (display = GameScreen.instance).reset(); gameState = 1; break;
            case 1: GameScreen.enqueueBankLoad(4096, 2); gameState = 2; break;
            case 100: {
                gameState = 2;
                if (!finalRound && careerMode) {
                    // From stage 2 on, finalRound is set and this branch no longer advances the
                    // stage.
                    if (++stage >= 2) { finalRound = true; break; }
                    break;
                }
                if (!offerRetry) { endRound(); break; }
                gameState = 51;
                showRetryPrompt();
                break;
            }

            // Sets the difficulty from stage. Example at stage 0: 4 columns, 8 guesses, 40000 ms
            // and a bonus scale of 24000.
            case 2: {
                elapsedTime = 0;
                int timePerColumn = 10000 - stage * 1000;
                movesLeft = maxMoves = 8 - stage;
                columns = 4 + stage;
                timeLeft = 0;
                timeLeft += timePerColumn * columns;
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

            case 4: showRulesOnce(21, 49); break;
        }
    }

    /**
     * Fills the inside and draws a one-pixel border with the corners left open.
     */
    private static void fillPanel(Graphics graphics, int x, int y, int width, int height, int fillColor, int borderColor) {
        graphics.setColor(fillColor);
        graphics.fillRect(x + 1, y + 1, width - 2, height - 2);
        drawRectOutline(graphics, x, y, width, height, borderColor);
    }

    static void drawRectOutline(Graphics graphics, int x, int y, int width, int height, int color) {
        graphics.setColor(color);
        graphics.drawLine(x + 1, y, x + width - 2, y);
        graphics.drawLine(x + 1, y + height - 1, x + width - 2, y + height - 1);
        graphics.drawLine(x, y + 1, x, y + height - 2);
        graphics.drawLine(x + width - 1, y + 1, x + width - 1, y + height - 2);
    }

    /**
     * Draws the digit game: digit row with selection, hint markers, guesses-left bar, lamp, and
     * time bar.
     */
    private static void paintPlayfield(Graphics graphics) {
        if (!GameScreen.isQueueDone()) { drawOverlay(graphics); return; }
        if (gameState == 100 || gameState <= 2) return;

        boolean inDialog = gameState == 21 || gameState == 51;
        if (!inDialog || boardDirty) {
            int blink = elapsedTime >> 7 & 1;
            Sprite[] banks = GameScreen.spriteBanks[2];
            int graphH = banks[16].height + 32;
            int maxH = graphH + 28 + 3 + banks[14].height;
            short cellW = banks[13].width;
            short graphW = banks[16].width;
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
                GameScreen.instance.drawText(graphics, getString(0, 86), 11, valueY + 11, 0);
            }

            banks[16].draw(graphics, graphX, graphY, 0);
            fillPanel(graphics, graphX, moveY, graphW, 28, 0, 0x13484A);
            int baseX = 128 - columns * cellW >> 1;
            banks[13].draw(graphics, baseX + selectedCol * cellW, moveY, 0);

            for (int i = 0; i < columns; ++i) {
                if (gameState == 99 && blink == 0) {
                    banks[10].draw(graphics, baseX, moveY, 0);
                } else {
                    banks[0 + boardCells[i + 10]].draw(graphics, baseX, moveY, 0);
                }

                byte hint = boardCells[i + 20];
                if (hint >= 3) {
                    banks[18].draw(graphics, baseX, valueY, 0);
                } else {
                    banks[17].draw(graphics, baseX, valueY, 0);
                    if (boardCells[i + 10] != 10) {
                        if (hint == 1) {
                            banks[12].draw(graphics, baseX, graphY - blink, 0);
                        } else if (hint == 0) {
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
            // 6750208 is 103 << 16, so step is the bar's 103 pixels per guess in 16.16; with 8
            // guesses, 5 left fill 64 pixels.
            int step = 6750208 / maxMoves;
            graphics.fillRect(12, barY + 1, step * movesLeft >> 16, 2);
            graphics.setColor(0);
            // 720896 is 11 << 16, the bar's left edge; dividers are drawn between the guess slots.
            for (int x = 720896 + (maxMoves - 1) * step; x > 720896; x -= step) {
                graphics.drawLine(x >> 16, barY, x >> 16, barY + 4 - 1);
            }

            barY += 4 + 3 + 2;
            if (blinkOn) {
                banks[15].draw(graphics, graphX, barY, 0);
            } else {
                banks[14].draw(graphics, graphX, barY, 0);
            }

            GameScreen.instance.drawText(graphics, getString(0, 85), 64, barY - 1, 1);
            paintTime(graphics, graphY + maxH + 4, graphW + 4, timeLeft, false);
        }

        boardDirty = false;
        boolean showingFrame = gameState == 22;
        if (inDialog || showingFrame) {
            paintFrame(graphics, showingFrame);
        } else if (gameState == 50) paintDialog(graphics);
    }

    /**
     * Ends the run: saves, sets the return target for menu games, and hands control back to
     * updateState.
     */
    private static void endRound() {
        // The best score is kept only when roundWon is set.
        if (!roundWon) {
            careerScore = 0;
        }
        saveScores();
        finishGame();
        GameScreen.state = 0;
    }

    // A career game started from the mini-games list goes back to that list (-6, or -25 in a
    // demo) through state 1; a story game goes on at state 100, which applies its result.
    private static void finishGame() {
        if (careerMode) {
            returnState = afterState;
        }
    }

    // Draws the time label and the remaining time as m:ss, blinking during the last four seconds.
    private static void paintTime(Graphics graphics, int y, int width, int time, boolean forceBlink) {
        int x = 128 - width >> 1;
        fillPanel(graphics, x, y, width, 11, 0, 0x144A4C);
        if (timeLabel == null) {
            timeLabel = getString(0, 65);
        }
        messageBuffer.setLength(0);
        messageBuffer.append(timeLabel);
        drawWrappedText(graphics, messageBuffer, x + 3, y, 4);
        messageBuffer.setLength(0);
        int m = time / 60000;
        int rest = time - m * 60000;
        messageBuffer.append(m);
        messageBuffer.append(':');
        m = rest / 1000;
        if (m < 10) {
            messageBuffer.append('0');
        }
        messageBuffer.append(m);
        if (time > 4000 || (time >> 7 & 1) == 0 || forceBlink) {
            GameScreen.instance.drawText(graphics, messageBuffer, (128 - GameScreen.instance.textWidth(messageBuffer) >> 1) + 35, y, 0);
        }
    }

    /**
     * Keeps guessRow between scrollRow + 1 and scrollRow + 3. scrollTarget is scrollRow in 16.16
     * fixed point at 3 pixels per row (196608 = 3 << 16). If both tests apply, the second one
     * wins.
     */
    private static void clampScroll() {
        if (guessRow > scrollRow + 3) {
            scrollTarget = (scrollRow = guessRow - 3) * 196608;
        }
        if (scrollRow > guessRow - 1) {
            scrollTarget = (scrollRow = guessRow - 1) * 196608;
        }
    }

    /**
     * Draws a one-pixel border with open corners, then optional corner pixels and an inner ring; a
     * negative colour skips a part.
     */
    private static void drawFramedRect(Graphics graphics, int x, int y, int width, int height, int borderColor, int innerColor, int cornerColor) {
        graphics.setColor(borderColor);
        graphics.drawLine(x + 1, y, x + width - 2, y);
        graphics.drawLine(x + 1, y + height - 1, x + width - 2, y + height - 1);
        graphics.drawLine(x, y + 1, x, y + height - 2);
        graphics.drawLine(x + width - 1, y + 1, x + width - 1, y + height - 2);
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

    /**
     * Shows the type's rules once per saved score record, then the stage banner at 49; doneState
     * is not used.
     */
    private static void showRulesOnce(int messageState, int doneState) {
        int slot = baseGameType(gameType);
        if (rulesUnseen[slot]) {
            rulesUnseen[slot] = false;
            gameState = messageState;
            nextState = 49;
            showMessageKey(rulesTextKeys[slot]);
        } else {
            gameState = 49;
        }
    }

    /**
     * Story games show the node text before the rules; career games go straight on.
     */
    private static void playMessageThenState(int messageState, int doneState) {
        if (!careerMode && nodeText != null && nodeText.length() > 0) {
            gameState = messageState;
            nextState = doneState;
            copyBuffer(messageBuffer, nodeText);
            showGameMessage(messageBuffer);
        } else {
            gameState = doneState;
        }
    }

    /**
     * Linear search of the loaded line ids; -1 when the line is not loaded.
     */
    private static int findIdIndex(int id) {
        for (int i = 0; i < idCount; i++) {
            if (ids[i] == id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the cached text of a line. On a miss it queues the line and reloads, which clears
     * the cache and loads only what is queued, and still returns null, which copyBuffer turns into
     * empty text.
     */
    private static StringBuffer lookupBuffer(int id) {
        if (id == -1) {
            return null;
        }
        if (findIdIndex(id) == -1) {
            addPendingLine(id);
            buildLines();
            return null;
        }
        return lineBuffers[findIdIndex(id)];
    }

    /**
     * Copies characters rather than sharing the buffer; a null source empties the target.
     */
    private static void copyBuffer(StringBuffer target, StringBuffer source) {
        if (target == source) {
            return;
        }
        if (source == null) {
            target.setLength(0);
            return;
        }
        target.setLength(0);
        for (int i = 0; i < source.length(); i++) {
            target.append(source.charAt(i));
        }
    }

    // Decodes one UTF-8 line from the current resource; returns the number of characters appended.
    private static int readUtf8Line(StringBuffer line) {
        // Reads bytes until a line feed, a carriage return, or the end the caller expects. Lead
        // bytes choose how many continuation bytes follow, each giving six bits.
        int length = 0;
        while (true) {
            int ch = 0;
            int first = GameCanvas.readByte() & 255;
            if (first < 192) {
                ch = first;
            } else if (first < 224) {
                ch = ((first & 31) << 6) | (GameCanvas.readByte() & 255 & 63);
            } else if (first < 240) {
                ch = ((((first & 15) << 6) | (GameCanvas.readByte() & 255 & 63)) << 6) | (GameCanvas.readByte() & 255 & 63);
            } else {
                ch = ((((((first & 7) << 6) | (GameCanvas.readByte() & 255 & 63)) << 6) | (GameCanvas.readByte() & 255 & 63)) << 6) | (GameCanvas.readByte() & 255 & 63);
            }
            // byte-order mark
            if (ch == 65279) {
                continue;
            }
            if (ch == 10) {
                return length;
            }
            if (ch == 13) {
                // skip the line feed that follows
                GameCanvas.readPosition++;
                return length;
            }
            line.append((char) ch);
            length++;
        }
    }

    /**
     * Loads chapter bankIndex. The text resource gives the line count and line offsets; the data
     * resource gives counts, variables, nodes, links and actions in that order, and every field is
     * read in file order.
     */
    private static void loadStageData() {
        restartDelayed = false;
        confirmMode = false;
        // Each textSection owns two consecutive bank slots. For example, textSection 3 with
        // bankIndex 1 opens chapterTextIds[7].
        Resources.open(chapterTextIds[bankIndex + (textSection << 1)]);
        int dataStart = GameCanvas.readPosition;
        readBuffer.setLength(0);
        readUtf8Line(readBuffer);
        chunkOffsets = new int[GameCanvas.parseInt(readBuffer.toString(), 0)];
        for (int i = 0; i < chunkOffsets.length; i++) {
            chunkOffsets[i] = GameCanvas.readPosition - dataStart;
            readBuffer.setLength(0);
            readUtf8Line(readBuffer);
        }
        empty = false;
        Resources.open(chapterDataIds[bankIndex]);
        entryLinkCount = GameCanvas.readByte() & 0xFF;
        entryConditionCount = GameCanvas.readByte() & 0xFF;
        linkConditionCount = GameCanvas.readByte() & 0xFF;
        // Entry record layout: 5 fixed shorts, then entryConditionCount condition actions, then entryLinkCount
        // link indices. With entryConditionCount 2 and entryLinkCount 3, the stride is 10 and links start at
        // offset 7.
        recordStride = 5 + entryConditionCount + entryLinkCount;
        conditionOffset = 5;
        linkOffset = dataOffset = 5 + entryConditionCount;
        // Link record: 3 fixed shorts followed by linkConditionCount condition actions.
        linkStride = 3 + linkConditionCount;
        activeSlots = new int[entryLinkCount];
        entryConditions = new int[entryConditionCount];
        short valueCount = GameCanvas.readShort();
        // Each variable starts with its committed, current and scratch values equal.
        storyValues = new int[valueCount * 6];
        nameCount = 0;
        names = new String[valueCount];
        for (int i = 0; i < valueCount; i++) {
            int base = i * 6;
            short nameLength = GameCanvas.readShort();
            readBuffer.setLength(0);
            for (int j = 0; j < nameLength; j++) {
                readBuffer.append((char) (GameCanvas.readByte() & 0xFF));
            }
            names[i] = readBuffer.toString();
            storyValues[base + 0] = GameCanvas.readShort();
            storyValues[base + 1] = GameCanvas.readInt();
            storyValues[base + 2] = storyValues[base + 1];
            storyValues[base + 3] = storyValues[base + 1];
            nameCount++;
        }
        // From the second chapter on, values snapshot by buildNames replace those of variables
        // marked -5.
        if (bankIndex > 0) {
            for (int i = 0; i < keyCount; i++) {
                int index = indexOfName(keys[i]);
                if (index >= 0 && getStoryValue(index, 2) == -5) {
                    setStoryValue(index, 2, savedValues[i]);
                    setStoryValue(index, 3, savedValues[i]);
                    setStoryValue(index, 1, savedValues[i]);
                }
            }
        }
        short entryRecordCount = GameCanvas.readShort();
        entryData = new short[entryRecordCount * recordStride];
        for (int i = 0; i < entryRecordCount; i++) {
            int base = i * recordStride;
            entryData[base + 0] = GameCanvas.readShort();
            entryData[base + 1] = GameCanvas.readShort();
            entryData[base + 2] = GameCanvas.readShort();
            entryData[base + 3] = GameCanvas.readShort();
            // Kind -1 has no extra text id to read.
            if (entryData[base + 3] != -1) {
                entryData[base + 4] = GameCanvas.readShort();
            } else {
                entryData[base + 4] = -1;
            }
            // The stored count must not exceed entryConditionCount. Shorter lists are padded with -1, which
            // the checks treat as "no condition".
            short stateArrayLength = GameCanvas.readShort();
            for (int j = 0; j < stateArrayLength; j++) {
                entryData[base + conditionOffset + j] = GameCanvas.readShort();
            }
            for (int j = stateArrayLength; j < entryConditionCount; j++) {
                entryData[base + conditionOffset + j] = -1;
            }
            short childLength = GameCanvas.readShort();
            for (int j = 0; j < childLength; j++) {
                // recordStride - entryLinkCount equals linkOffset, so link indices fill the tail of
                // the record.
                entryData[base + recordStride - entryLinkCount + j] = GameCanvas.readShort();
            }
            for (int j = childLength; j < entryLinkCount; j++) {
                entryData[base + recordStride - entryLinkCount + j] = -1;
            }
        }
        short linkCount = GameCanvas.readShort();
        linkData = new short[linkCount * linkStride];
        for (int i = 0; i < linkCount; i++) {
            int base = i * linkStride;
            linkData[base + 0] = GameCanvas.readShort();
            linkData[base + 1] = GameCanvas.readShort();
            linkData[base + 2] = (short) GameCanvas.readByte();
            short extraLength = GameCanvas.readShort();
            for (int j = 0; j < extraLength; j++) {
                linkData[base + linkStride - linkConditionCount + j] = GameCanvas.readShort();
            }
            for (int j = extraLength; j < linkConditionCount; j++) {
                linkData[base + linkStride - linkConditionCount + j] = -1;
            }
        }
        short actionCount = GameCanvas.readShort();
        actions = new int[actionCount * 6];
        for (int i = 0; i < actionCount; i++) {
            int base = i * 6;
            actions[base + 0] = GameCanvas.readShort();
            actions[base + 1] = GameCanvas.readInt();
            actions[base + 2] = GameCanvas.readByte();
            actions[base + 3] = GameCanvas.readByte();
            actions[base + 4] = GameCanvas.readInt();
            actions[base + 5] = GameCanvas.readByte();
        }
        // Enters node 0 of the new chapter.
        applyEntry(0);
    }

    /**
     * Drops all story data; storyValues becomes null, which the pause menu and saves use to tell
     * that no chapter is loaded.
     */
    private static void resetState() {
        restartDelayed = false;
        confirmMode = false;
        storyValues = null;
        names = null;
        nameCount = 0;
        entryData = null;
        linkData = null;
        actions = null;
        activeSlots = null;
        entryConditions = null;
        lastLevel = 0;
        choiceCount = 0;
        nodeTitle = new StringBuffer();
        nodeText = new StringBuffer();
        for (int i = 0; i < 10; i++) {
            descBuffers[i] = new StringBuffer();
        }
        for (int i = 0; i < 15; i++) {
            lineBuffers[i] = new StringBuffer();
        }
    }

    /**
     * Restarts the chapter from node 0 with every variable back at its committed value.
     */
    private static void resetProgress() {
        restartDelayed = false;
        confirmMode = false;
        lastLevel = 0;
        for (int i = 0; i < nameCount; i++) {
            int base = i * 6;
            storyValues[base + 2] = storyValues[base + 1];
            storyValues[base + 3] = storyValues[base + 1];
        }
        applyEntry(lastLevel);
        empty = false;
    }

    /**
     * Takes the names and current values of this chapter's variables; empty names leave null keys.
     */
    private static void buildNames() {
        keyCount = nameCount;
        savedValues = new int[keyCount];
        keys = new String[keyCount];
        for (int i = 0; i < keyCount; i++) {
            if (names[i].length() > 0) {
                readBuffer.setLength(0);
                readBuffer.append(names[i]);
                keys[i] = readBuffer.toString();
                savedValues[i] = getStoryValue(i, 2);
            }
        }
    }

    /**
     * Enters a node: queues its title, text and extra text, copies its conditions, and keeps the
     * links whose conditions pass as choices. With no choices the chapter ends.
     */
    private static void applyEntry(int entry) {
        int base = entry * recordStride;
        addPendingLine(entryData[base + 1]);
        addPendingLine(entryData[base + 2]);
        if (entryData[base + 3] != -1) {
            addPendingLine(entryData[base + 4]);
        }
        for (int i = 0; i < entryConditionCount; i++) {
            entryConditions[i] = entryData[base + conditionOffset + i];
        }
        choiceCount = 0;
        for (int i = 0; i < entryLinkCount; i++) {
            if (entryData[base + linkOffset + i] != -1) {
                activeSlots[choiceCount] = entryData[base + linkOffset + i];
                addPendingLine(getLinkData(activeSlots[choiceCount], 1));
                // A link is kept only if its field 2 is 0 or its conditions pass. A rejected link
                // leaves choiceCount unchanged, so the next accepted link overwrites its
                // activeSlots entry.
                if (!(getLinkData(activeSlots[choiceCount], 2) == 0 || isSlotAvailable(choiceCount))) {
                    continue;
                }
                addPendingLine(getLinkData(activeSlots[choiceCount], 1));
                choiceCount++;
            } else {
                descBuffers[i].setLength(0);
            }
        }
        focused = -1;
        buildLines();
        // All text was queued before buildLines, so these lookups read from the cache.
        if (choiceCount == 0) {
            empty = true;
        } else {
            for (int i = 0; i < choiceCount; i++) {
                copyBuffer(descBuffers[i], lookupBuffer(linkData[activeSlots[i] * linkStride + 1]));
            }
        }
        copyBuffer(nodeTitle, lookupBuffer(entryData[base + 1]));
        copyBuffer(nodeText, lookupBuffer(entryData[base + 2]));
    }

    private static int getStoryValue(int index, int field) {
        return storyValues[index * 6 + field];
    }

    /**
     * The field argument is not used; the current value, field 2, is returned, or -1 when no
     * variable has the name.
     */
    private static int getValueByName(String name, int field) {
        if (indexOfName(name) < 0) {
            return -1;
        }
        return getStoryValue(indexOfName(name), 2);
    }

    private static void setStoryValue(int index, int field, int value) {
        if (index >= 0) {
            storyValues[index * 6 + field] = value;
        }
    }

    /**
     * A missing name leaves the values unchanged, since setStoryValue ignores index -1.
     */
    private static void setValueByName(String name, int field, int value) {
        setStoryValue(indexOfName(name), 2, value);
    }

    private static int getEntryData(int entry, int field) {
        return entryData[recordStride * entry + field];
    }

    private static int getLinkData(int link, int field) {
        return linkData[linkStride * link + field];
    }

    private static int getActionData(int action, int field) {
        return actions[action * 6 + field];
    }

    /**
     * Operations: 1 add, 2 subtract, 3 multiply, 4 divide, 5 set, 6 percent, 7 keep; other codes
     * give 0. Dividing by an operand of 0 throws ArithmeticException.
     */
    private static int applyOperation(int current, int op, int operand) {
        switch (op) {
            case 1:
                return current + operand;
            case 2:
                return current - operand;
            case 3:
                return current * operand;
            case 4:
                return current / operand;
            case 5:
                return operand;
            case 6:
                // The operand is a percentage: an operand of 150 gives one and a half times current.
                return current * operand / 100;
            case 7:
                return current;
            default:
                return 0;
        }
    }

    /**
     * Applies an action to the scratch value of its target and records the operation in field 5;
     * modes other than 0 and 2 change nothing.
     */
    private static void runAction(int action) {
        int target = getActionData(action, 0);
        int current = getStoryValue(target, 3);
        int operand = getActionData(action, 1);
        int mode = getActionData(action, 2);
        int op = getActionData(action, 3);
        switch (mode) {
            case 0:
                setStoryValue(target, 3, applyOperation(current, op, operand));
                setStoryValue(target, 5, op);
                return;
            case 2:
                // operand names another entry whose value is used
                setStoryValue(target, 3, applyOperation(current, op, getStoryValue(operand, 2)));
                setStoryValue(target, 5, op);
                return;
            default:
                return;
        }
    }

    /**
     * Condition kinds: 0 always, 1 greater, 2 less, 3 equal, 4 not equal, compared on the scratch
     * value; the action runs only when the condition holds, and unknown kinds pass without running
     * it.
     */
    private static boolean checkCondition(int action) {
        int kind = getActionData(action, 5);
        int target = getActionData(action, 0);
        int value = getActionData(action, 4);
        switch (kind) {
            case 0:
                runAction(action);
                return true;
            case 1:
                if (getStoryValue(target, 3) > value) {
                    runAction(action);
                    return true;
                }
                return false;
            case 2:
                if (getStoryValue(target, 3) < value) {
                    runAction(action);
                    return true;
                }
                return false;
            case 3:
                if (getStoryValue(target, 3) == value) {
                    runAction(action);
                    return true;
                }
                return false;
            case 4:
                if (getStoryValue(target, 3) != value) {
                    runAction(action);
                    return true;
                }
                return false;
            default:
                return true;
        }
    }

    /**
     * Restores every scratch value, then runs the link's conditions and the target node's
     * conditions in order. Each passing condition applies its action at once, so later checks see
     * earlier effects; the first failure rejects the choice.
     */
    private static boolean isSlotAvailable(int slot) {
        for (int i = 0; i < nameCount; i++) {
            setStoryValue(i, 3, getStoryValue(i, 2));
        }
        for (int i = 0; i < linkConditionCount; i++) {
            int action = getLinkData(activeSlots[slot], (linkStride - linkConditionCount) + i);
            if (action != -1 && !checkCondition(action)) {
                return false;
            }
        }
        int entry = getLinkData(activeSlots[slot], 0);
        for (int i = 0; i < entryConditionCount; i++) {
            int condition = getEntryData(entry, conditionOffset + i);
            if (condition != -1 && !checkCondition(condition)) {
                return false;
            }
        }
        return true;
    }

    /**
     * First exact match wins; -1 when the name is absent.
     */
    private static int indexOfName(String name) {
        int count = nameCount;
        for (int i = 0; i < count; i++) {
            if (names[i].equals(name)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * True when the chapter has ended in chapter 1 or 2.
     */
    private static boolean isPendingChoice() {
        if (empty && (bankIndex == 1 || bankIndex == 2)) {
            return true;
        }
        return false;
    }

    /**
     * Restores a progress record: chapter, node, then for each variable its current and committed
     * values, matching the order saveProgress writes.
     */
    private static void loadSaveState() {
        // bankIndex must be read before loadStageData, which uses it to choose the resources. A
        // blank record (-1) is a chapter not reached yet, chosen with the list cheat: that chapter
        // starts from its data.
        if ((bankIndex = readInt()) < 0) {
            bankIndex = selectedChapter;
            loadStageData();
            return;
        }
        lastLevel = readInt();
        loadStageData();
        int i = 0;
        int base = 0;
        while (i < nameCount) {
            storyValues[base + 2] = readInt();
            storyValues[base + 1] = readInt();
            i++;
            base += 6;
        }
        applyEntry(lastLevel);
    }

    /**
     * Reads the plays-left byte from record 1 of its own store; when reading fails the record is
     * added with the configured limit and that limit is returned.
     */
    private static int readStoredValue() {
        try {
            RecordStore store = RecordStore.openRecordStore(recordStoreName, true);
            store.getRecord(1, recordBuffer2, 0);
            if (recordBuffer2 != null) {
                store.closeRecordStore();
                return recordBuffer2[0];
            }
            recordBuffer2[0] = (byte) AppConfig.demoPlayLimit;
            store.addRecord(recordBuffer2, 0, 1);
            store.closeRecordStore();
            return AppConfig.demoPlayLimit;
        } catch (Exception e) {
            try {
                recordBuffer2[0] = (byte) AppConfig.demoPlayLimit;
                RecordStore store = RecordStore.openRecordStore(recordStoreName, true);
                store.addRecord(recordBuffer2, 0, 1);
                store.closeRecordStore();
            } catch (Exception ignored) {
            }
            return AppConfig.demoPlayLimit;
        }
    }

    // Ends the session once the time limit, extended by any paused time, has run out.
    public static void updateTimer() {
        if (paused) {
            paused = false;
            int val = (int) (System.currentTimeMillis() - lastTick);
            elapsedMillis += val;
        }
        int nowTime = (int) (System.currentTimeMillis() - markTime);
        if (elapsedMillis < nowTime) {
            GameScreen.state = 0;
            screenState = -31;
            isAnimating = false;
        }
    }

    /**
     * Draws the list in its band: measures the rows that fit, draws the scroll bar or arrows on
     * overflow, scrolls to keep the cursor visible, draws the selection frame, then every row that
     * falls inside the band.
     */
    private static void drawGridCells(Graphics g, int gridTop, int gridHeight,
                               boolean fullRedraw, boolean centerContent,
                               boolean fitFrame, boolean showSelection) {
        if (entryCount <= 0) {
            return;
        }
        if (cursorIndex < 0) {
            cursorIndex = 0;
        }
        if (fullRedraw) {
            selectionDirty = true;
            needsRepaint = true;
        }

        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();

        Sprite arrowSprite;
        if (drawMode == 1) {
            arrowSprite = GameScreen.spriteBanks[1][0];
        } else {
            arrowSprite = GameScreen.spriteBanks[0][3];
        }
        int arrowH = arrowSprite.height;

        // visibleCount is cached while nonzero, so it must be reset to 0 when the list changes.
        // Without icons, overflow reserves arrowH + 5 pixels above and below. With gridHeight 100,
        // listRowHeight 12 and arrowH 8, 100 / 12 gives 8 rows, then (100 - 26) / 12 gives 6.
        if (visibleCount == 0) {
            visibleCount = gridHeight / listRowHeight;
            if (visibleCount >= entryCount) {
                visibleCount = entryCount;
            } else if (!compactMode) {
                // leave room for the scroll arrows
                visibleCount = (gridHeight - ((arrowH + 5) << 1)) / listRowHeight;
            }
        }

        int contentX = 128 - itemWidth >> 1;
        int contentYStart = gridTop;
        int contentH = visibleCount * listRowHeight;

        if (centerContent) {
            int extraSpace = gridHeight - contentH;
            contentYStart += extraSpace >> 1;
        }

        if (visibleCount < entryCount) {
            if (compactMode) {
                // With an overflowing icon list, items shift left by half the padding, leaving
                // room for the scroll bar on the right.
                contentX -= getItemPadding() >> 1;
            }

            if (compactMode) {
                resetClip(g);
                drawBarSegment(g, contentX + itemWidth + getItemPadding(),
                          contentYStart, contentH, entryCount, visibleCount, firstVisible);
                g.setClip(clipX, clipY, clipW, clipH);

                if (downKeyActive || upKeyActive) {
                    needsRepaint = true;
                }
            } else {
                blinkBit = (int) System.currentTimeMillis() >> 7 & 0x1;

                if (firstVisible > 0 && !compactMode) {
                    int arrowY = contentYStart - arrowH - 5;
                    drawSprite(g, arrowSprite, 64, arrowY + blinkBit, 0, 1);
                }

                if (firstVisible + visibleCount != entryCount) {
                    g.setClip(0, gridTop, 128, gridHeight);
                    int arrowY = gridTop + contentH
                                  + (gridHeight - contentH >> 1)
                                  + 5;
                    drawSprite(g, arrowSprite, 64, arrowY - blinkBit, 1, 17);
                }
            }
        }

        // Nothing changed, so only the arrows or bar were refreshed.
        if (!selectionDirty && !needsRepaint) {
            return;
        }

        selectionDirty = false;
        needsRepaint = false;

        int centerX = 64;
        if (visibleCount < entryCount && compactMode) {
            centerX -= getItemPadding() >> 1;
        }

        // Scrolls only as far as needed to keep the selection visible: with 5 visible rows, moving
        // down to item 7 sets firstVisible to 3.
        if (cursorIndex != lastCursor) {
            if (cursorIndex > lastCursor) {
                if (cursorIndex - firstVisible + 1 > visibleCount) {
                    firstVisible = cursorIndex - visibleCount + 1;
                }
            } else if (cursorIndex < firstVisible) {
                firstVisible = cursorIndex;
            }
            listTop = listRowHeight * firstVisible;
            needsRepaint = true;
            animationStep = 0;
            lastCursor = cursorIndex;
        }

        int selectedY = contentYStart + (cursorIndex - firstVisible) * listRowHeight;

        animationStep += GameScreen.frameTime;
        if (showSelection) {
            if (animationStep < 500) {
                selectionDirty = true;
            }

            int frameW;
            int frameH;
            int frameColor;
            int borderColor = 0;
            if (fitFrame && drawMode != 2) {
                // (firstEntry + cursorIndex) << 1 picks the label entry of the pair, and the frame
                // height comes from that label.
                frameH = getItemHeight(entryTextIds[firstEntry + cursorIndex << 1]);
                frameW = itemWidth;
                borderColor = 1006427;
                frameColor = 14392;
            } else if (compactMode) {
                frameColor = 0;
                frameH = listRowHeight + 6;
                frameW = itemWidth + 6;
            } else if (drawMode == 1) {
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

            // The frame is drawn at 255/256 of its height, centred in the row. Example: a 12-pixel
            // frame draws 11 pixels tall.
            int inset = frameH * 255 >> 8;
            int selectFrameY = selectedY + ((listRowHeight - frameH >> 1) +
                              (frameH - inset >> 1));

            // This style sets selectionDirty every time, so it redraws each frame.
            if (drawMode == 2 && compactMode) {
                g.setColor(frameColor);
                g.fillRect(contentX + (itemWidth - frameW >> 1),
                            selectFrameY, frameW, inset);
                drawFrameCorners(g, contentX, selectFrameY + 3, frameW - 6,
                                 inset - 6, 20);
                selectionDirty = true;
            } else {
                g.setColor(frameColor);
                g.fillRect(contentX + (itemWidth - frameW >> 1),
                            selectFrameY, frameW, inset);
                g.setColor(borderColor);
                g.drawRect(contentX + (itemWidth - frameW >> 1),
                            selectFrameY, frameW, inset);
            }
        }

        g.clipRect(0, contentYStart, 128, contentH);
        // The first row starts listTop pixels above the band.
        int yPos = contentYStart - listTop;
        int itemYOffset = 0;
        if (compactMode && !centered) {
            itemYOffset = 4;
        }

        for (int i = 0; i < entryCount; i++) {
            // Rows outside the band are skipped but still advance the position.
            if (yPos + listRowHeight <= contentYStart || yPos >= contentYStart + contentH) {
                yPos += listRowHeight;
                continue;
            }

            int idx = firstEntry + i;
            int ref = idx << 1;

            if (compactMode) {
                int detailY = yPos;
                if (centered) {
                    detailY += listRowHeight - getItemHeight(entryTextIds[ref + 1]) >> 1;
                } else {
                    detailY += listRowHeight - detailHeight;
                }

                // The selected row draws its detail text scrolling if it is too long.
                if (cursorIndex != i && showSelection) {
                    drawItemDirty(entryTextIds[ref + 1], g, centerX,
                                      detailY, 1, true);
                } else {
                    drawScrollingItem(entryTextIds[ref + 1], g, centerX, detailY,
                                     1, true);
                }
            }

            int titleY = yPos + itemYOffset;
            if (cursorIndex != i && showSelection) {
                int blinkIdx = 1;
                if (animating) {
                    blinkIdx = 2;
                }

                // On the main menu the upsell entry blinks, at index 2 in demo builds and 1
                // otherwise.
                if (screenState == 2 && blinkEnabled && i == blinkIdx) {
                    if (blinkCounter >= 10) {
                        drawItemDirty(entryTextIds[ref], g, centerX,
                                          titleY, 1, true);
                    }
                    blinkCounter = ++blinkCounter % 20;
                } else {
                    drawItemDirty(entryTextIds[ref], g, centerX, titleY, 1,
                                      true);
                }
            } else {
                int drawFlags = 0;
                // Unselectable entries are drawn with flag -1.
                if (!entrySelectable[idx]) {
                    drawFlags = -1;
                }

                drawItemWithFlag(entryTextIds[ref], g, centerX, titleY, 1,
                                 drawFlags);
            }

            yPos += listRowHeight;
        }

        g.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * Clears scores, unlocks, rules flags, the mini-game menu flag and the total.
     */
    private static void resetScores() {
        bonusScore = 0;

        for (int i = 0; i < scores.length; i++) {
            scores[i] = 0;
        }

        for (int i = 0; i < unlockedLevels.length; i++) {
            unlockedLevels[i] = 0;
        }

        for (int i = 0; i < 6; i++) {
            rulesUnseen[i] = true;
        }

        hasPendingSave = false;
        finalScore = 0;
    }

    /**
     * Reads only the first int of record 1, its chapter. A blank record gives -1 and false; a
     * missing record or disabled saving gives -1 and false too.
     */
    private static boolean loadGameRecord() {
        bufferPos = 0;
        recordBuffer = GameCanvas.loadSlot(1);

        if (recordBuffer != null && saveAllowed) {
            selectedChapter = readInt();
            recordBuffer = null;

            if (selectedChapter == -1) {
                return false;
            }
            return true;
        }

        selectedChapter = -1;
        return false;
    }

    /**
     * Returns true when all four records 0-3 exist.
     */
    private static boolean loadAllRecords() {
        loadAttempted = true;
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
        // memory, and the game is on its first start.
        resetRecords();
        return false;
    }

    /**
     * Writes the score record from memory, then blank progress records 1-3 whose first int is -1.
     * Stops and returns false at the first failed write.
     */
    private static boolean resetRecords() {
        if (saveAllowed) {
            if (!saveScores()) {
                return false;
            }

            recordBuffer = new byte[bufferSizes[1]];

            for (int i = 0; i < 4; i++) {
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

    // A stage that ended asking for a restart is restarted from the given step before it is
    // saved, as state 50 does on the next key, so the record holds what the player sees next.
    private static void applyPendingRestart(int step) {
        if (confirmMode) {
            confirmMode = false;
            stepCount = step;
            resetProgress();
        }
    }

    /**
     * Saves progress into record slot + 2: -1 writes record 1 and a chapter index its own slot.
     * Demo builds never write.
     */
    private static boolean saveProgress(int slot) {
        if (empty) {
            applyPendingRestart(0);
        }

        if (animating) {
            return true;
        }

        if (saveAllowed) {
            // Layout: bankIndex, lastLevel, two ints per name, then bonusScore, playTime and
            // stepCount. That is 4 * (5 + 2 * nameCount) bytes, so the 256-byte buffer holds at
            // most 29 names.
            recordBuffer = new byte[bufferSizes[1]];
            bufferPos = 0;
            writeInt(bankIndex);
            writeInt(lastLevel);

            // storyValues has 6 ints per name; entries 2 and 1 are written, in that order.
            for (int j = 0, k = 0; j < nameCount; j++, k += 6) {
                writeInt(storyValues[k + 2]);
                writeInt(storyValues[k + 1]);
            }

            writeInt(bonusScore);
            writeInt(playTime);
            writeInt(stepCount);

            boolean ok = GameCanvas.saveSlot(slot + 2, recordBuffer);
            // finalScore is refreshed and persisted even if the write above failed.
            finalScore = getValueByName("score", 2) + bonusScore;
            saveScores();
            recordBuffer = null;
            bufferPos = 0;
            return ok;
        }

        finalScore = getValueByName("score", 2) + bonusScore;
        return false;
    }

    /**
     * Unlocks three levels of each game listed first in menuItemIds and saves.
     */
    private static void unlockMiniGames() {
        for (int i = 0; i < 4; i++) {
            unlockMiniGame(menuItemIds[i], 3, false);
        }
    }

    /**
     * count and flag are not used: the base type is unlocked up to three levels and the scores
     * saved.
     */
    private static void unlockMiniGame(int game, int count, boolean flag) {
        hasPendingSave = true;
        unlockLevels(game);
        saveScores();
    }

    /**
     * Writes the score record to slot 0.
     */
    private static boolean saveScores() {
        if (saveAllowed) {
            recordBuffer = new byte[bufferSizes[0]];
            bufferPos = 0;

            // Layout, 51 of the 80 bytes: per level an int, a byte and two flags (7 bytes times
            // 6), then hasPendingSave, finalScore and textSection. loadScores must read in this
            // order.
            for (int i = 0; i < 6; i++) {
                writeInt(scores[i]);
                // Only the first 6 of the 10 unlockedLevels entries are stored.
                writeByte(unlockedLevels[i]);
                writeBoolean(rulesUnseen[i]);
                writeBoolean(keyFlags[i]);
            }

            writeBoolean(hasPendingSave);
            writeInt(finalScore);
            writeInt(textSection);

            boolean ok = GameCanvas.saveSlot(0, recordBuffer);
            recordBuffer = null;
            bufferPos = 0;
            return ok;
        }

        return false;
    }

    /**
     * Reads the score record in the same order; a negative total becomes 0.
     */
    private static void loadScores() {
        bufferPos = 0;
        recordBuffer = GameCanvas.loadSlot(0);

        if (recordBuffer != null && saveAllowed) {
            for (int i = 0; i < 6; i++) {
                scores[i] = readInt();
                unlockedLevels[i] = readByte();
                rulesUnseen[i] = readBoolean();
                keyFlags[i] = readBoolean();
            }

            hasPendingSave = readBoolean();
            finalScore = readInt();

            if (finalScore < 0) {
                finalScore = 0;
            }

            textSection = readInt();
        }

        recordBuffer = null;
    }

    // big-endian
    private static void writeInt(int i) {
        recordBuffer[bufferPos++] = (byte) (i >> 24);
        recordBuffer[bufferPos++] = (byte) (i >> 16);
        recordBuffer[bufferPos++] = (byte) (i >> 8);
        recordBuffer[bufferPos++] = (byte) i;
    }

    /**
     * Big-endian; the first byte keeps its sign, so four 0xFF bytes read as -1.
     */
    private static int readInt() {
        int i = (recordBuffer[bufferPos] << 24) + ((recordBuffer[bufferPos + 1] & 0xff) << 16) +
                    ((recordBuffer[bufferPos + 2] & 0xff) << 8) + (recordBuffer[bufferPos + 3] & 0xff);
        bufferPos += 4;
        return i;
    }

    private static void writeByte(int i) {
        recordBuffer[bufferPos++] = (byte) i;
    }

    private static byte readByte() {
        return recordBuffer[bufferPos++];
    }

    private static void writeBoolean(boolean flag) {
        if (flag) {
            writeByte(1);
            return;
        }
        writeByte(0);
    }

    private static boolean readBoolean() {
        if (readByte() > 0) {
            return true;
        }
        return false;
    }

    /**
     * Returns a value from 0 to x - 1 by folding the sign of the remainder.
     */
    private static int randomInt(int x) {
        int r = random.nextInt() % x;
        if (r < 0) {
            return -r;
        }
        return r;
    }

    /**
     * Shows the progress display while loads are queued.
     */
    private static void drawOverlay(Graphics g) {
        if (GameScreen.queueEmpty()) {
            return;
        }

        GameScreen.drawProgress(g);
    }

    /**
     * Pipe game: rebuild a route from the source to the goal by swapping pieces before the flow,
     * which starts when the time runs out, reaches the end. Run by gameType 0, 3, 4, 7 and 9.
     */
    private static void updatePipeGame() {
        int delta = GameScreen.frameTime;
        boolean left =
            GameScreen.isKeyHeld(2, 250) || GameScreen.isKeyHeld(20, 250);
        boolean right =
            GameScreen.isKeyHeld(5, 250) || GameScreen.isKeyHeld(22, 250);
        boolean up = GameScreen.isKeyHeld(1, 250) ||
                                GameScreen.isKeyHeld(18, 250);
        boolean down = GameScreen.isKeyHeld(6, 250) ||
                                  GameScreen.isKeyHeld(24, 250);
        boolean action =
            GameScreen.isKeyHeld(8, 250) || GameScreen.isKeyHeld(21, 250);
        cooldown -= delta;

        if (cooldown < 0) {
            cooldown = 0;
        }

        // Only after board generation can GameScreen.checkCheat end the round: 0 jumps to scoring in
        // state 5, 1 to state 6.
        if (gameState > 2) {
            int cheat = GameScreen.checkCheat();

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
                (display = GameScreen.instance).reset();
                gameState = 1;
                return;

            case 1:
                GameScreen.enqueueBankLoad(5122, 2);
                GameScreen.enqueueBankLoad(5123, 3);
                GameScreen.enqueueLoadArgs(5121, 4, 5120, false);
                gameState = 2;
                return;

            case 2: {
                    // A 7 by 7 board of 13-pixel tiles, all hidden at first.
                    boardView = TileMap.create(91, 91);
                    Image bg = Resources.getImage(5126);
                    obstacleTile = 9;
                    obstacleVariants = 1;
                    hiddenTile = 10;
                    hiddenVariants = 1;
                    boardView.loadTiles(7, 7, bg, 13, 13);
                    obstacleTarget = 9 + (stage << 2);
                    int idx = 0;

                    for (int y = 0; y < 7; y++) {
                        for (int x = 0; x < 7; x++) {
                            boardCells[idx++] = 0;
                            // With hiddenVariants 1, every cell shows tile hiddenTile, which the action
                            // handler treats as unrevealed.
                            boardView.setCell(x, y, hiddenTile + randomInt
                                                (hiddenVariants));
                        }
                    }

                    // Source at (0, 0), goal at (6, 6), and obstacles beside each so the route
                    // must leave the source downward and enter the goal from above.
                    boardCells[0] = 7;
                    boardCells[1] = (byte) obstacleTile;
                    boardCells[48] = 8;
                    boardCells[47] = (byte) (obstacleTile + obstacleVariants - 1);
                    int ptr = 0;

                    // scratch list of candidate cells, packed as column << 4 | row
                    for (int m = 0; m < 7; m++) {
                        for (int n = 0; n < 7; n++) {
                            boardCells[49 + ptr++] = ((byte) ((n << 4) | m));
                        }
                    }

                    // place obstacles while a path still exists
                    int made = 0;

                    // Candidates are drawn without replacement: each pick is overwritten by the
                    // last entry, so every cell is tried at most once. An obstacle stays only if
                    // findPath still succeeds, so a route always remains. Fewer than obstacleTarget
                    // obstacles are placed if the candidates run out.
                    while (made < obstacleTarget && ptr > 0) {
                        int pick = randomInt(ptr);
                        int col = boardCells[pick + 49] >>> 4;
                        int row = boardCells[pick + 49] & 0xF;
                        int cell = (row * 7) + col;

                        if (boardCells[cell] == 0) {
                            boardCells[cell] = (byte) obstacleTile;

                            if (findPath()) {
                                made++;
                            } else {
                                boardCells[cell] = 0;
                            }
                        }

                        ptr--;
                        boardCells[pick + 49] = boardCells[ptr + 49];
                    }

                    // Runs the search once more on the final board so searchQueue holds the route,
                    // with the goal as its last entry.
                    findPath();
                    queueSize--;
                    pathLength = 0;
                    int depth = searchQueue[queueSize + 49] - 1;
                    int endCell = searchQueue[queueSize];
                    int prevX = endCell >>> 8;
                    int prevY = endCell & 0xFF;
                    int current = findAdjacentAtStep(endCell, depth);
                    int curX = current >>> 8;
                    int curY = current & 0xFF;

                    // walk the path back and lay the matching pipe pieces
                    for (int step = queueSize; step >= 0 && current != 0; step--) {
                        depth--;
                        current = findAdjacentAtStep(current, depth);
                        int nextX = current >> 8 & 0xFF;
                        int nextY = current & 0xFF;
                        int index = (curY * 7) + curX;

                        if (prevY == nextY) {
                            boardCells[index] = 1;
                        } else if (prevX == nextX) {
                            boardCells[index] = 2;
                        } else if (nextY < curY) {
                            if (prevX < curX) {
                                boardCells[index] = 5;
                            } else {
                                boardCells[index] = 6;
                            }
                        } else if (nextY > curY) {
                            if (prevX < curX) {
                                boardCells[index] = 4;
                            } else {
                                boardCells[index] = 3;
                            }
                        } else if (prevY < curY) {
                            if (nextX < curX) {
                                boardCells[index] = 5;
                            } else {
                                boardCells[index] = 6;
                            }
                        } else if (prevY > curY) {
                            if (nextX < curX) {
                                boardCells[index] = 4;
                            } else {
                                boardCells[index] = 3;
                            }
                        }

                        pathLength++;
                        prevX = curX;
                        prevY = curY;
                        curX = nextX;
                        curY = nextY;
                    }

                    // Lists the free cells in boardCells 49 onward.
                    int free = 0;

                    for (int cell = 0; cell < 49; cell++) {
                        if (boardCells[cell] == 0) {
                            boardCells[49 + (free++)] = ((byte) cell);
                        }
                    }

                    // move each path piece to a random free cell and leave a mismatching piece behind
                    for (int cell = 0; cell < 49 && free > 0; cell++) {
                        byte piece = boardCells[cell];

                        if (piece >= 1 && piece <= 6) {
                            int slot = randomInt(free);
                            boardCells[boardCells[slot + 49]] = piece;

                            if (piece != 2 && piece != 1) {
                                boardCells[cell] = ((byte) (1 + randomInt(2)));
                            } else {
                                boardCells[cell] = ((byte) (3 + randomInt(4)));
                            }

                            free--;
                            boardCells[slot + 49] = boardCells[free + 49];
                        }
                    }

                    // Remaining free cells get a random piece 1 to 6.
                    for (int cell = 0; cell < 49; cell++) {
                        if (boardCells[cell] == 0) {
                            boardCells[cell] = ((byte) (1 + randomInt(6)));
                        }
                    }

                    boardView.setCell(0, 0, boardCells[0]);
                    boardView.setCell(6, 6, boardCells[48]);
                    segX = 0;
                    segY = 0;
                    segVariant = 0;
                    segSprite = 2;
                    flowCol = 0;
                    flowRow = 0;
                    segmentCount = 0;
                    flowTimer = 0;
                    headDir = 3;
                    pathSteps = 0;
                    initDisplay();

                    // Clears the visited-row masks before the flow starts.
                    for (int row = 0; row < 7; row++) {
                        boardCells[row + 147] = 0;
                    }

                    flowRunning = false;
                    flowOver = false;
                    elapsedTime = 0;
                    // timeLeft gets 10000 - 1000 * stage per path piece, and maxTime is 4000 per
                    // piece less. With 10 pieces at stage 0 that is 100000 and 60000. maxTime must
                    // stay nonzero for the division in state 5, so pathLength must be positive and
                    // stage below 6.
                    maxTime = (timeLeft = pathLength *
                                (10000 - (stage * 1000))) - 4000 * pathLength;
                    flowTiles = 0;
                    dragging = false;
                    cursorY = 0;
                    cursorX = 0;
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
                showRulesOnce(21, 49);
                return;

            case 5: {
                    // Example: stage 0, 50000 ms left of a 60000 scale: 50000 * 800 / 60000 + 1 =
                    // 667; the bonus adds 500 when the flow passed at most pathLength + 1 cells.
                    int points = (((timeLeft * (800 + (stage * 100))) / (maxTime))
                                + 1);
                    boolean shortPath = pathSteps <= (pathLength + 1);
                    showWin(points, shortPath);
                    gameState = 16;
                }

                return;

            case 6:
                showLoss(0);
                gameState = 16;
                return;

            case 11:
                timeLeft -= delta;
                targetX = ((cursorX * 13) + 1) << 14;
                targetY = ((cursorY * 13) + 1) << 14;
                // Eases the cursor toward its target by about half the gap each frame at 50 ms
                // frames: 163 * 50 >> 7 = 63 parts of 128.
                displayX += ((targetX - displayX) >> 7) * ((163 * GameScreen.frameTime) >>
                            7);
                displayY += ((targetY - displayY) >> 7) * ((163 * GameScreen.frameTime) >>
                            7);

                // Once time runs out, the flow advances each frame while the player keeps
                // swapping.
                if (timeLeft <= 0) {
                    timeLeft = 0;

                    if (!advanceFlow(false)) {
                        gameState = 15;
                        return;
                    }
                }

                // Moves wrap around the board edges.
                if (left) {
                    cursorX = ((cursorX + 7) - 1) % 7;
                    return;
                } else if (right) {
                    cursorX = (cursorX + 1) % 7;
                    return;
                } else if (up) {
                    cursorY = ((cursorY + 7) - 1) % 7;
                    return;
                } else if (down) {
                    cursorY = (cursorY + 1) % 7;
                    return;
                } else if (action && (boardCells[147 + cursorY] & (1 << cursorX)) ==
                                 0) {
                    int tile = boardView.getCell(cursorX, cursorY);
                    int source = (cursorY * 7) + cursorX;
                    byte value = boardCells[source];
                    int target = (heldY * 7) + heldX;

                    // A cell still showing a tile in [hiddenTile, hiddenTile + hiddenVariants) is
                    // unrevealed. Pressing it reveals its value. If a piece is held and the cell
                    // is no obstacle, it is swapped with the held piece instead.
                    if ((tile >= hiddenTile) && (tile < (hiddenTile +
                                                         hiddenVariants))) {
                        if (dragging &&
                            ((value < obstacleTile) ||
                             (value >= (obstacleTile + obstacleVariants)))) {
                            boardCells[source] = boardCells[target];
                            boardCells[target] = value;
                            dragging = false;
                            boardView.setCell(heldX, heldY, tile);
                            boardView.setCell(cursorX, cursorY,
                                                boardCells[source]);
                        } else {
                            boardView.setCell(cursorX, cursorY, value);
                        }
                    } else if ((value >= 1) && (value <= 6)) {
                        if (dragging) {
                            boardCells[source] = boardCells[target];
                            boardCells[target] = value;
                            boardView.setCell(heldX, heldY,
                                                boardCells[target]);
                            boardView.setCell(cursorX, cursorY,
                                                boardCells[source]);
                            dragging = false;
                        } else {
                            dragging = true;
                            heldX = cursorX;
                            heldY = cursorY;
                        }
                    }

                    // As soon as the route connects, the flow runs to the goal at high speed in
                    // state 15.
                    if (tracePath()) {
                        gameState = 15;
                    }
                }

                break;

            case 15:
                if (!advanceFlow(true)) {
                    // When the flow stops, the final route decides win or loss.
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
                // After the result, two seconds pass before the message can be closed.
                elapsedTime += delta;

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

                if (!finalRound && careerMode) {
                    // Another stage follows only while stage stays below 2 and stage + 1 is below
                    // unlockedLevels[3]. gameState is already 2, so breaking out regenerates the
                    // board.
                    if ((++stage < 2) && ((stage + 1) < unlockedLevels[3])) {
                        break;
                    }
                    finalRound = true;
                    return;
                }

                if (offerRetry) {
                    gameState = 51;
                    showRetryPrompt();
                    return;
                }

                endRound();
                return;

            default:
                break;
        }
    }

    /**
     * Shows a text id as a mini-game message panel.
     */
    private static void showMessageKey(int key)
    {
        messageBuffer.setLength(0);
        messageBuffer.append(getString(0, key));
        showGameMessage(messageBuffer);
    }

    /**
     * Builds the win message: in career mode the stage or run-end lines, the type's win line,
     * points with the 500 bonus, and in career mode the run total with a record line on the final
     * round. Demo builds count every win as 1 point.
     */
    private static void showWin(int points, boolean bonus)
    {
        messageBuffer.setLength(0);
        if (careerMode)
        {
            if (finalRound)
            {
                int off = textKeys[gameType];
                GameScreen.appendFormatString(messageBuffer, getString(0, 60), getString(0, off));
            }
            else
            {
                GameScreen.appendFormat(messageBuffer, getString(0, 66), stage + 1);
                GameScreen.appendFormat(messageBuffer, getString(0, 67), 3);
            }
        }
        messageBuffer.append(getString(0, subtitleKeys[gameType]));
        lastScore = points;
        if (bonus)
        {
            // Example: points = 800 with the bonus gives 1300.
            lastScore += 500;
            GameScreen.appendFormat(messageBuffer, getString(0, 64), 500);
        }
        if (animating)
        {
            lastScore = 1;
            careerScore = 1;
        }
        else
        {
            careerScore += lastScore;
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
        GameScreen.appendFormat(messageBuffer, msgScore, lastScore);
        if (careerMode)
        {
            msgScore = getString(0, 62);
            GameScreen.appendFormat(messageBuffer, msgScore, careerScore);
            if (finalRound && updateScoreIfHigher(gameType, careerScore)) messageBuffer.append(getString(0, 70));
        }
        showGameMessage(messageBuffer);
        lastScore = 0;
        roundWon = true;
    }

    /**
     * Builds the loss message; the digit game has its own text when time ran out. The run ends,
     * and the career total is checked for a record.
     */
    private static void showLoss(int screen)
    {
        messageBuffer.setLength(0);
        if (gameType == 1 && timeLeft <= 0)
        {
            messageBuffer.append(getString(0, 80));
        }
        else
        {
            messageBuffer.append(getString(0, footerKeys[gameType]));
        }
        if (animating)
        {
            lastScore = 0;
            careerScore = 0;
        }
        else
        {
            lastScore = 0;
        }
        if (careerMode)
        {
            GameScreen.appendFormat(messageBuffer, getString(0, 61), lastScore);
            GameScreen.appendFormat(messageBuffer, getString(0, 62), careerScore);
            if (updateScoreIfHigher(gameType, careerScore)) messageBuffer.append(getString(0, 70));
        }
        showGameMessage(messageBuffer);
        finalRound = true;
        roundWon = false;
    }

    /**
     * Opens a new message panel, closing any open one first so panels do not stack.
     */
    private static void showGameMessage(StringBuffer text)
    {
        if (messageOpen) clearMessage();
        messageOpen = true;
        firstEntry = 0;
        initList();
        showBuffer(text);
        boardDirty = true;
    }

    /**
     * Closes the open panel, if any, and shows only the back key.
     */
    private static void clearMessage()
    {
        if (messageOpen)
        {
            messageOpen = false;
            endTextPage();
        }
        setSoftKeys(-1, 1);
    }

    /**
     * Scrolls the open panel; fire or the left soft key closes it and moves to state next.
     */
    private static void advanceWhen(boolean dpadUp, boolean dpadDown, boolean fire, int next)
    {
        scrollPanelText(dpadUp, dpadDown);
        if (fire || GameScreen.instance.isKeyPressed((byte) 27))
        {
            clearMessage();
            boardDirty = true;
            idleTicks = 0;
            gameState = next;
        }
    }

    /**
     * Draws the open panel over the board; closing clears it and marks the board for a redraw.
     */
    private static void paintFrame(Graphics graphics, boolean closing)
    {
        if (!closing) setSoftKeys(4, 1);
        graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
        resetClip(graphics);
        drawTextArea(graphics, closing, true);
        boardDirty = closing;
    }

    /**
     * Asks whether to play again; the first button returns 1 and the second 0.
     */
    private static void showRetryPrompt()
    {
        if (messageOpen)
        {
            clearMessage();
        }
        messageOpen = true;
        messageBuffer.setLength(0);
        if (roundWon)
        {
            messageBuffer.append(getString(0, 69));
        }
        else
        {
            messageBuffer.append(getString(0, 68));
        }
        layoutText(messageBuffer, getString(0, 4), getString(0, 5), 1, 0, true);
    }

    /**
     * Choice 1 saves and restarts the stage; any other choice ends the run.
     */
    private static void handleConfirm(boolean confirm, boolean up, boolean down)
    {
        updateNavigation(up, down, false);
        if (confirm || GameScreen.instance.isKeyPressed((byte) 27))
        {
            if (getSelectedId() == 1)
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

    /**
     * Prepares the stage banner; story games show none.
     */
    private static void startDialog()
    {
        if (careerMode)
        {
            dialogTimer = 0;
            dialogElapsed = 0;
            GameScreen.appendFormat(dialogText = new StringBuffer(), getString(0, 66), stage + 1);
            GameScreen.appendFormat(dialogText, getString(0, 67), 3);
        }
    }

    /**
     * The banner is done at once for story games.
     */
    private static boolean isDialogDone()
    {
        if (!careerMode)
        {
            return true;
        }
        // The banner stays for at least two seconds unless a key is pressed.
        if (dialogElapsed <= 2000 && !GameScreen.instance.anyKeyPressed())
        {
            return false;
        }
        dialogText = null;
        dialogTimer = 0;
        boardDirty = true;
        return true;
    }

    /**
     * Draws the stage banner across the middle of the screen.
     */
    private static void paintDialog(Graphics graphics)
    {
        if (!careerMode)
        {
            return;
        }
        dialogTimer += GameScreen.frameTime;
        int offset = (GameScreen.screenHeight - 12) >> 1;
        drawBar(graphics, offset, 12);
        dialogElapsed += GameScreen.frameTime;
        drawWrappedText(graphics, dialogText, 64, offset + 1, 1);
    }

    /**
     * Drops mini-game resources: sprite banks from 2 up, the board view and the time label, and
     * stops sounds.
     */
    private static void resetGame()
    {
        timeLabel = null;
        clearMessage();
        for (int i = 2; i < GameScreen.spriteBanks.length; ++i)
        {
            GameScreen.spriteBanks[i] = null;
        }
        if (boardView != null)
        {
            boardView.clear();
            boardView = null;
        }
        GameScreen.instance.stopSounds();
    }

    /**
     * Raises the unlock count of the base type to at least 3.
     */
    private static void unlockLevels(int type)
    {
        int i = baseGameType(type);
        if (unlockedLevels[i] < 3)
        {
            unlockedLevels[i] = 3;
        }
    }

    /**
     * Replays the current stage without reloading resources.
     */
    private static void restartStage()
    {
        enterScreen(gameType, 0, careerMode, true);
    }

    // Variant modes share the unlock slot of their base mode.
    private static int baseGameType(int type)
    {
        int mapped = type;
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

    /**
     * Sets up a round. A fresh start reloads scores and resets the stage and totals; a restart
     * keeps them unless the last round was won, and starts at gameState 2 for types whose
     * resources are already loaded.
     */
    private static void enterScreen(int type, int level, boolean career, boolean stagedStart)
    {
        gameType = type;
        GameScreen.resetInput();
        int mapped = baseGameType(type);
        if (!stagedStart)
        {
            resetGame();
            loadScores();
        }
        // Takes the last round's points back off the total, so a replayed round is not counted
        // twice.
        careerScore -= lastScore;
        lastScore = 0;
        if (!stagedStart || roundWon)
        {
            stage = level;
            careerScore = 0;
            pendingTime = 0;
        }
        careerMode = career;
        offerRetry = career;
        // A round is final outside career mode, at level 2, or when the next level is not yet
        // unlocked. Example: level 0 with an unlock value of 3 gives 1 >= 3, false, so more levels
        // follow.
        finalRound = !careerMode || stage >= 2 || level + 1 >= unlockedLevels[mapped];
        boardDirty = true;
        gameState = 0;
        nextState = 0;
        if (stagedStart)
        {
            switch (gameType)
            {
                case 1:
                    gameState = 2;
                    break;
                case 2:
                case 8:
                    gameState = 2;
                    break;
                case 3:
                case 7:
                    gameState = 2;
                    break;
                default:
                    break;
            }
            nextState = gameState;
        }
    }

    /**
     * Runs one frame of the current mini-game. pendingTime always grows, the load queue runs
     * first, and the right soft key pauses.
     */
    static void update()
    {
        pendingTime += GameScreen.frameTime;
        if (!GameScreen.isQueueDone())
        {
            GameScreen.processQueue();
            return;
        }
        if (GameScreen.instance.isKeyPressed((byte) 29))
        {
            suspend();
            return;
        }
        switch (gameType)
        {
            case 0:
            case 4:
            case 9:
                updatePipeGame();
                break;
            case 1:
                updateDigitGame();
                return;
            case 2:
            case 8:
            {
                final int repeatDelay = 250;
                boolean left = GameScreen.isKeyHeld(2, repeatDelay) || GameScreen.isKeyHeld(20, repeatDelay);
                boolean right = GameScreen.isKeyHeld(5, repeatDelay) || GameScreen.isKeyHeld(22, repeatDelay);
                boolean up = GameScreen.isKeyHeld(1, repeatDelay) || GameScreen.isKeyHeld(18, repeatDelay);
                boolean down = GameScreen.isKeyHeld(6, repeatDelay) || GameScreen.isKeyHeld(24, repeatDelay);
                boolean confirm = GameScreen.isKeyHeld(8, repeatDelay) || GameScreen.isKeyHeld(21, repeatDelay);
                // Code game: guess a four-colour code in ten rows; each guess scores exact hits
                // and right colours in wrong places. Only transitions through newState restart the
                // state timer.
                int time = elapsedTime - stateStart;
                int newState = -1;
                if (gameState > 2)
                {
                    int cmd = GameScreen.checkCheat();
                    if (cmd == 0)
                    {
                        boardDirty = true;
                        gameState = 8;
                    }
                    else if (cmd == 1)
                    {
                        boardDirty = true;
                        gameState = 9;
                    }
                }
                switch (gameState)
                {
                    case 0:
                        (display = GameScreen.instance).reset();
                        newState = 1;
                        break;
                    case 1:
                        // Reads the four difficulty labels once per game.
                        labels[0] = getString(0, 108);
                        labels[1] = getString(0, 109);
                        labels[2] = getString(0, 110);
                        labels[3] = getString(0, 111);
                        newState = 2;
                        break;
                    case 2:
                    {
                        scrollRow = 0;
                        guessRow = 0;
                        pegIndexInRow = 0;
                        scrollTarget = 0;
                        scrollY = 0;
                        cursorCol = 0;
                        codeSolved = false;
                        boolean repeatColors = false;
                        switch (stage)
                        {
                            case 0:
                                colorCount = 5;
                                break;
                            case 1:
                                colorCount = 6;
                                break;
                            case 2:
                                colorCount = 6;
                                repeatColors = true;
                                break;
                            default:
                                break;
                        }
                        // Pick the secret code; colours may repeat only on the hardest level.
                        for (int i = 0; i < 4; i++)
                        {
                            int iColor = randomInt(colorCount);
                            if (!repeatColors)
                            {
                                while (true)
                                {
                                    boolean dup = false;
                                    int j = 0;
                                    while (j < i)
                                    {
                                        if (boardCells[j] != iColor)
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
                            boardCells[i] = (byte) iColor;
                        }
                        newState = 20;
                        boardDirty = true;
                        statusDirty = true;
                        break;
                    }
                    case 3:
                        newState = 5;
                        break;
                    case 4:
                    {
                        // Each row scrolls by 3 << 16; paint shifts scrollY by 14, so one row is
                        // 12 pixels. The view scrolls back at most seven rows.
                        int scroll = 196608;
                        if (up && scrollTarget < scroll * 7)
                        {
                            scrollTarget += scroll;
                            scrollRow++;
                        }
                        if (down && scrollTarget > 0)
                        {
                            scrollTarget -= scroll;
                            scrollRow--;
                        }
                        if (right && cursorCol < colorCount - 1)
                        {
                            ++cursorCol;
                        }
                        if (left && cursorCol > 0)
                        {
                            --cursorCol;
                        }
                        scrollY += (scrollTarget - scrollY >> 7) * (163 * GameScreen.frameTime >> 7);
                        if (confirm)
                        {
                            newState = 6;
                        }
                        break;
                    }
                    case 5:
                        statusDirty = true;
                        guessRow++;
                        // Moves to the next row and clears its score.
                        boardCells[guessRow * 5 + 4] = 0;
                        clampScroll();
                        pegIndexInRow = 0;
                        newState = 4;
                        break;
                    case 6:
                        clampScroll();
                        boardCells[guessRow * 5 + pegIndexInRow++] = (byte) cursorCol;
                        if (pegIndexInRow == 4)
                        {
                            newState = 7;
                        }
                        else
                        {
                            newState = 4;
                        }
                        break;
                    case 7:
                    {
                        // Score the guess; bit 0x80 marks pegs already matched.
                        int hits = 0;
                        int guessBase = guessRow * 5;
                        for (int i = 0; i < 4; i++)
                        {
                            if (boardCells[guessBase + i] == boardCells[i])
                            {
                                boardCells[guessBase + i] |= 0x80;
                                boardCells[i] |= 0x80;
                                ++hits;
                            }
                        }
                        int colorMatches = 0;
                        for (int i = 0; i < 4; i++)
                        {
                            byte guessColor = boardCells[guessBase + i];
                            if ((guessColor & 0x80) != 0)
                                continue;
                            for (int j = 0; j < 4; j++)
                            {
                                if (guessColor == boardCells[j])
                                {
                                    boardCells[j] |= 0x80;
                                    ++colorMatches;
                                    break;
                                }
                            }
                        }
                        for (int i = 0; i < 4; i++)
                        {
                            boardCells[i] &= ~0x80;
                            boardCells[guessBase + i] &= ~0x80;
                        }
                        boardCells[guessRow * 5 + 4] = (byte) ((hits << 4) | colorMatches);
                        if (hits == 4)
                        {
                            newState = 8;
                        }
                        else if (guessRow == 10)
                        {
                            newState = 9;
                        }
                        else
                        {
                            newState = 5;
                        }
                        break;
                    }
                    case 8:
                    {
                        codeSolved = true;
                        statusDirty = true;
                        // Points fall with each row used: solving in row 1 gives 10 * 100 = 1000,
                        // plus 500 for solving within three rows.
                        int attempts = 10 - guessRow + 1;
                        if (attempts > 10) attempts = 10;
                        showWin(attempts * 100, guessRow <= 3);
                        newState = 12;
                        break;
                    }
                    case 9:
                        showLoss(0);
                        newState = 12;
                        break;
                    case 10:
                        if (time > 0)
                        {
                            newState = 0;
                        }
                        break;
                    case 11:
                        gameState = 2;
                        if (careerMode && !finalRound)
                        {
                            // A career run advances while stage stays below 2 and stage + 1 is
                            // below the type's unlock count.
                            if (++stage < 2 && stage + 1 < unlockedLevels[gameType])
                            {
                                break;
                            }
                            finalRound = true;
                        }
                        else
                        {
                            if (offerRetry)
                            {
                                gameState = 51;
                                showRetryPrompt();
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
                        // Reveals the code over one second, overwriting the guess rows from the
                        // latest one down.
                        if (time > animationMs)
                        {
                            newState = 13;
                            nextState = 11;
                        }
                        else
                        {
                            int revealed = time * (guessRow + 1) / animationMs;
                            if (revealed > guessRow) revealed = guessRow;
                            int guessBase = guessRow * 5;
                            for (int row = 0; row < revealed; ++row)
                            {
                                for (int i = 0; i < 4; i++)
                                {
                                    boardCells[guessBase + i] = boardCells[i];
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
                        gameState = nextState;
                        boardDirty = true;
                        break;
                    case 15:
                        // The hardest stage shows an extra message before play starts.
                        if (stage == 2)
                        {
                            showMessageKey(40);
                            nextState = 3;
                            newState = 13;
                        }
                        else
                        {
                            newState = 3;
                        }
                        break;
                    case 20:
                        playMessageThenState(13, 21);
                        break;
                    case 21:
                        showRulesOnce(13, 49);
                        break;
                    case 49:
                        startDialog();
                        gameState = 50;
                        break;
                    case 50:
                        if (isDialogDone())
                        {
                            gameState = 15;
                        }
                        break;
                    case 51:
                        handleConfirm(confirm, up, down);
                        break;
                    default:
                        break;
                }
                // Only transitions through newState restart the state timer. Direct assignments
                // to gameState keep the old stateStart, so time there keeps counting from the earlier
                // state.
                if (newState != -1)
                {
                    gameState = newState;
                    stateStart = elapsedTime;
                }
                elapsedTime += GameScreen.frameTime;
                return;
            }
            case 3:
            case 7:
                updatePipeGame();
                return;
            case 5:
            case 6:
                updateDigitGame();
                return;
            default:
                break;
        }
    }

    /**
     * Draws the current mini-game; a first frame or a dirty board forces a full repaint.
     */
    static void paintMiniGame(Graphics graphics)
    {
        if (firstFrame)
        {
            boardDirty = true;
        }
        if (boardDirty)
        {
            forceRedraw = true;
        }
        switch (gameType)
        {
            case 0:
            case 4:
            case 9:
                paintGame(graphics);
                return;
            case 1:
                paintPlayfield(graphics);
                return;
            case 2:
            case 8:
            {
                // Waits for resources before drawing the code board.
                boolean resourcesReady = GameScreen.isQueueDone() && gameState != 0;
                if (!resourcesReady)
                {
                    drawOverlay(graphics);
                }
                else if (gameState > 2 && gameState != 11)
                {
                    boolean framed = gameState == 13 || gameState == 51;
                    if (!framed || boardDirty)
                    {
                        if (boardDirty)
                        {
                            statusDirty = true;
                            boardDirty = false;
                            drawFrame(graphics, -1);
                            firstFrame = false;
                            fillFramedRect(graphics, 7, 2, 114, 94, 1329740, 665898, 1259836);
                            fillFramedRect(graphics, 13, 8, 102, 51, 1329740, 0, 1259836);
                            if (gameType == 2)
                            {
                                fillFramedRect(graphics, 54, 83, 60, 10, 1329740, 0, 1259836);
                                display.drawText(graphics, labels[stage], 57, 82, 0);
                                display.drawText(graphics, getString(0, 59), 11, 82, 0);
                            }
                            display.drawText(graphics, getString(0, 54), 21, 12, 0);
                            display.drawText(graphics, getString(0, 55), 81, 12, 0);
                        }
                        if (statusDirty)
                        {
                            statusDirty = false;
                            // Status line with the remaining attempts.
                            fillFramedRect(graphics, 9, 99, 109, 20, 1329740, 0, 1259836);
                            String message = null;
                            if (gameType == 2)
                            {
                                if (codeSolved)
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
                                message = codeSolved ? getString(0, 104) : getString(0, 105);
                            }
                            drawString(graphics, message, 14, 99);
                            drawString(graphics, getString(0, 57), 76, 99);
                            messageBuffer.setLength(0);
                            // Tries left: 11 - guessRow, capped at 10 and shown with two digits.
                            int attempts = 10 - guessRow + 1;
                            if (attempts > 10) attempts = 10;
                            if (attempts < 10) messageBuffer.append('0');
                            messageBuffer.append(attempts);
                            drawWrappedText(graphics, messageBuffer, 104, 103, 0);
                        }

                        // Guess rows, scrolled by scrollY.
                        int y = 46 + (scrollY >> 14);
                        graphics.setClip(0, 22, 128, 36);
                        // Rows are drawn from the bottom up 12 pixels apart and clipped to the
                        // board window.
                        for (int row = 0; row < 10 && y + 12 >= 9; ++row, y -= 12)
                        {
                            if (y <= 58)
                            {
                                graphics.setColor(0);
                                graphics.fillRect(14, y, 100, 12);
                                for (int col = 0; col < 4; ++col)
                                {
                                    int n = 14 + col * 14 + 8;
                                    drawFramedRect(graphics, n - 2, y + 3 - 2, 12, 10, 687479, 0, 412230);
                                    graphics.setColor(273193);
                                    graphics.fillRect(n, y + 3, 8, 6);
                                    n = 14 + col * 7 + 68;
                                    drawFramedRect(graphics, n - 2, y + 4 - 2, 8, 8, 687479, 0, 412230);
                                    graphics.setColor(273193);
                                    graphics.fillRect(n, y + 4, 4, 4);
                                }
                                if (row < guessRow)
                                {
                                    byte hint = boardCells[(row + 1) * 5 + 4];
                                    int cols;
                                    // The row being entered shows only the pegs placed so far and
                                    // its score only once complete.
                                    if (row == guessRow - 1)
                                    {
                                        if (pegIndexInRow != 4)
                                        {
                                            hint = 0;
                                        }
                                        cols = pegIndexInRow;
                                    }
                                    else
                                    {
                                        cols = 4;
                                    }
                                    for (int col = 0; col < cols; ++col)
                                    {
                                        graphics.setColor(pegColors[boardCells[(row + 1) * 5 + col]]);
                                        graphics.fillRect(14 + col * 14 + 8, y + 3, 8, 6);
                                    }
                                    // colorHits is the colour-only count from the low nibble and
                                    // exactHits the exact-hit count from the high nibble. Exact
                                    // hits are drawn first, then colour-only ones, 7 pixels apart.
                                    int colorHits = hint & 0xf;
                                    int exactHits = hint >> 4 & 0xf;
                                    int n = y + 4;
                                    int hintX = 82;
                                    for (int col = 0; col < 4; ++col)
                                    {
                                        if (exactHits != 0)
                                        {
                                            graphics.setColor(7861324);
                                            graphics.fillRect(hintX, n, 4, 4);
                                            exactHits--;
                                        }
                                        else
                                        {
                                            if (colorHits == 0)
                                            {
                                                break;
                                            }
                                            graphics.setColor(14232854);
                                            graphics.fillRect(hintX, n, 4, 4);
                                            colorHits--;
                                        }
                                        hintX += 7;
                                    }
                                }
                            }
                        }
                        resetClip(graphics);

                        // Colour palette with the current selection.
                        int start = 128 - colorCount * 17 + 1 >> 1;
                        for (int color = 0; color < colorCount; ++color)
                        {
                            int n = start + color * 17;
                            if (color == cursorCol)
                            {
                                fillFramedRect(graphics, n, 62, 16, 15, 1297859, 485218, 485218);
                            }
                            else
                            {
                                fillFramedRect(graphics, n, 62, 16, 15, 687479, 18250, 18250);
                            }
                            drawFramedRect(graphics, n + 2, 64, 12, 10, 687479, 0, 412230);
                            graphics.setColor(pegColors[color]);
                            graphics.fillRect(n + 2 + 2, 66, 8, 6);
                        }
                    }
                    boolean closing = gameState == 14;
                    if (framed || closing)
                    {
                        paintFrame(graphics, closing);
                    }
                    else if (gameState == 50)
                    {
                        paintDialog(graphics);
                    }
                }
                break;
            }
            case 3:
            case 7:
                paintGame(graphics);
                break;
            case 5:
            case 6:
                paintPlayfield(graphics);
                return;
            default:
                break;
        }
    }

    /**
     * Queues a line id for the next buildLines; callers keep the queue within 15.
     */
    private static void addPendingLine(int msg)
    {
        pendingLines[pendingCount++] = msg;
    }

    // Loads the queued text lines, turning "\n" escapes into line breaks.
    private static void buildLines()
    {
        // Reloads the line cache with only the queued ids, in queue order, from the text resource
        // of the current chapter and text section.
        for (int i = 0; i < 15; ++i)
        {
            ids[i] = -1;
            lineBuffers[i].setLength(0);
        }
        // The section index is bankIndex + textSection * 2.
        Resources.open(chapterTextIds[bankIndex + (textSection << 1)]);
        int base = GameCanvas.readPosition;
        int wi = 0;
        for (int i = 0; i < pendingLines.length; ++i)
        {
            if (pendingLines[i] < 0)
            {
                continue;
            }
            // Offsets are relative to the resource start, so each line is read directly.
            GameCanvas.readPosition = base + chunkOffsets[pendingLines[i]];
            rawLine.setLength(0);
            int len = readUtf8Line(rawLine);
            StringBuffer buf = lineBuffers[wi];
            buf.setLength(0);
            for (int j = 0; j < len; ++j)
            {
                char c = rawLine.charAt(j);
                if (c == '\\')
                {
                    // A backslash before 'n' or 'N' becomes a line break; any other backslash is
                    // kept.
                    if (j < len - 1 && (rawLine.charAt(j + 1) == 'n' || rawLine.charAt(j + 1) == 'N'))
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
            ids[wi] = pendingLines[i];
            ++wi;
        }
        // The queue is emptied and filled with -1 so unused slots are skipped next time.
        idCount = wi;
        pendingCount = 0;
        for (int i = 0; i < 15; ++i)
        {
            pendingLines[i] = -1;
        }
    }
}
