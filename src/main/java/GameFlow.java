import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameFlow {
   private static int blinkCounter;
   private static boolean blinkEnabled;
   private static long markTime;
   static boolean running;
   private static int elapsedMillis;
   static boolean paused;
   static long lastTick;
   private static final int boardHeight;
   private static final int innerHeight;
   private static final int footerY2;
   private static final int maxTextHeight;
   private static final int bodyHeight;
   private static final int[] alignModes;
   private static final int[] menuItemIds;
   private static final int[] glyphCodes;
   private static final int[] menuHintIds;
   private static final int[] frameDelays;
   private static boolean isPaused;
   private static boolean finished;
   private static final int[] rowHeightIds;
   private static final int[] pairCounts;
   private static final int[] pointValues;
   private static final int[] bonusSteps;
   private static final int[] digitKeys;
   private static final int[] choiceIds;
   private static final int[] actionIds;
   private static int lastKey;
   private static int blinkCounter2;
   private static boolean boardChanged;
   private static final int[] iconIds;
   private static int bonusScore;
   private static int sessionTicks;
   private static int finalScore;
   private static StringBuffer titleBuffer;
   private static StringBuffer bodyBuffer;
   private static StringBuffer textBuffer;
   private static StringBuffer footerBuffer;
   private static StringBuffer headerBuffer;
   private static StringBuffer footerBuffer2;
   private static boolean[] keyFlags;
   private static int screenState;
   private static int nextState2;
   private static int lastMenuId;
   private static int afterState;
   private static int argY;
   private static int selectedLevel;
   private static int bestScore3;
   private static int hintCount;
   static boolean forceRedraw;
   private static boolean firstFrame;
   private static final int[] mainMenuItems;
   private static final int[] levelMenuItems;
   private static final int[] pauseMenuItems;
   private static final int[] settingsMenuItems;
   private static int idleTicks;
   private static int animationStep;
   private static int entryDataSize;
   private static StringBuffer[] entryTitles;
   private static boolean[] dirtyRows;
   private static boolean[] itemDrawn;
   // Eight ints per item: last line, first visible line, visible lines, total lines,
   // scroll position (16.16), scroll direction, scroll timer, width.
   private static int[] itemState;
   private static boolean animating;
   private static StringBuffer lineText;
   private static boolean canScrollUp;
   private static boolean autoScroll;
   public static boolean overlayShown;
   private static int demoGameLimit2;
   private static boolean showVersionInfo;
   private static StringBuffer[] helpLines;
   private static int helpCount;
   private static int lineIndex;
   private static int currentIndex;
   private static boolean saveAllowed;
   private static int bonusMode;
   private static int pegSlot;
   private static int gameMode;
   private static int currentSelection;
   private static int currentPage;
   private static final int[] scores;
   private static int bestScore;
   private static int highlightRow;
   private static int messageIndex;
   private static int frameCounter;
   private static int[] layoutBounds;
   private static final int[] pageItems;
   private static final int[] pageValues;
   private static final int[] textLayoutC;
   private static final int[] pageHeights;
   private static final int[] pageFlags;
   private static int[] activeItems;
   private static int[] activeLayoutAlt;
   private static int textWidth;
   private static int lastAction;
   private static int splashTimer;
   private static Image boardImage;
   private static final int keyPanelHeight;
   private static final int keyPanelY;
   static boolean refreshPending;
   private static boolean needsLayout;
   private static boolean redrawTop;
   private static boolean redrawOptions;
   private static boolean redrawHeader;
   private static boolean redrawTitle;
   private static int selectedEntry;
   private static boolean canPageUp;
   private static boolean canPageDown;
   private static int frameCount;
   private static int slotIndex;
   private static int headerLines;
   private static int drawMode;
   private static int blinkBit;
   private static final int[] entryIds;
   private static final byte[] cellTypes;
   private static final boolean[] cellFlags;
   private static int cursorIndex;
   private static int entryCount;
   private static int listTop;
   private static int itemWidth;
   private static int cellWidth;
   private static int textWidth2;
   private static boolean compactMode;
   private static boolean centered;
   private static int footerY;
   private static int firstEntry;
   private static int firstVisible;
   private static int visibleCount;
   private static int lastCursor;
   private static boolean needsRepaint;
   private static boolean hasPendingScroll;
   private static boolean hasSavedGame;
   private static int savedLevel;
   private static final int[] bufferSizes;
   private static byte[] recordBuffer;
   private static int bufferPos;
   private static boolean loadAttempted;
   private static boolean hasPendingSave;
   private static StringBuffer messageBuffer;
   private static int gameState;
   private static int nextState;
   private static int lastTurnTime;
   static boolean ready;
   private static final int[] textKeys;
   private static final int[] subtitleKeys;
   private static final int[] footerKeys;
   private static final boolean[] slotEnabled;
   private static final byte[] gridCounts;
   private static int animTime;
   private static int elapsedTime;
   private static int difficulty;
   private static int timeLeft;
   private static int maxTime;
   private static int bestScore2;
   private static int lastScore;
   private static int stage;
   private static boolean awaitingInput;
   private static boolean advanceRequested;
   private static GameScreen display;
   private static TileMap boardView;
   private static final Random random;
   private static final byte[] boardCells;
   private static final int[] searchQueue;
   private static int cooldown;
   private static int hintTimer;
   private static int moveLimit;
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
   private static String pendingString;
   private static final int[] pegColors;
   private static int codeLength;
   private static int focusRow;
   private static int pegIndexInRow;
   private static int cursorCol;
   private static int smoothScroll;
   private static int scrollOffset;
   private static int scrollRow;
   private static boolean rowDirty;
   private static boolean rowFeedbackReady;
   private static final String[] labels;
   private static int columns;
   private static int movesLeft;
   private static int maxMoves;
   private static int selectedCol;
   private static boolean blinkOn;
   private static boolean drawPending;
   private static boolean resumeSaved;
   private static boolean bonusRound;
   private static int dialogTimer;
   private static int dialogElapsed;
   private static StringBuffer dialogText;
   private static StringBuffer textBuffer2;
   private static StringBuffer[] lineBuffers;
   private static int[] ids;
   private static int idCount;
   private static int[] pendingLines;
   private static int pendingCount;
   private static StringBuffer readBuffer;
   private static int[] chunkOffsets;
   private static int slotCount;
   private static int stateCount;
   private static int valueCount;
   private static int extraCount;
   private static int[] bonusData;
   private static String[] names;
   private static int entryCount2;
   private static int recordStride;
   private static int fieldOffset;
   private static int dataOffset;
   private static int childOffset;
   private static short[] entryData;
   private static int linkStride;
   private static short[] linkData;
   private static int[] actions;
   private static boolean empty;
   private static boolean confirmMode;
   private static final int[] stageSteps;
   private static final int[] bankOffsets;
   private static final int rowCount;
   private static final int[] levelScores;
   private static int[] savedValues;
   private static String[] keys;
   private static int keyCount;
   private static int lastLevel;
   private static int bankIndex;
   private static StringBuffer helpText;
   private static StringBuffer pendingText;
   private static StringBuffer[] descBuffers;
   private static int[] activeSlots;
   private static int[] slotStates;
   private static int activeCount;
   private static int focused;
   private static String recordStoreName;
   private static byte[] recordBuffer2;

   /**
    * The mode is cached in lastKey, so the switch runs only when the mode differs from the
    * previous call.
    */
   private static String getString(int mode, int index) {
      if (mode != lastKey) {
         lastKey = mode;
         switch(mode) {
            case 0:
            case 99:
               flushFrame();
               break;
            case 1:
               ((GameCanvas)GameScreen.instance).postCommand(1025);
         }
      }

      return ((GameCanvas)GameScreen.instance).getText(index);
   }

   private static String getOptionLabel(int n) {
      int offset = 0;

      // Each bank's labels sit back to back in rowHeightIds, and pairCounts gives each bank's
      // length. Bank 1 starts at 2, so n = 0 there reads rowHeightIds[2]. While bankIndex is -1
      // the offset stays 0.
      for(int bank = 0; bank < bankIndex; ++bank) {
         offset += pairCounts[bank];
      }

      return getString(1, rowHeightIds[offset + n]);
   }

   private static String getAltOptionLabel(int n) {
      int offset = 0;

      // Same layout, with bonusSteps over pointValues: bank 1 starts at index 4.
      for(int bank = 0; bank < bankIndex; ++bank) {
         offset += bonusSteps[bank];
      }

      return getString(1, pointValues[offset + n]);
   }

   private static String getMenuItem(int index) {
      return getString(1, digitKeys[index]);
   }

   /**
    * Inclusive range, true for five values.
    */
   static boolean isNumericKeyPressed() {
      return screenState >= 48 && screenState <= 52 ? true : false;
   }

   private static void drawItemAt(int itemIndex, Graphics graphics, int x, int y, int mode) {
      // x and mode are ignored. Items are always centred at x 64 with mode 1, half the 128-pixel
      // width used elsewhere.
      drawItemWithFlag(itemIndex, graphics, 64, y, 1, -1);
   }

   private static void drawItemWithFlag(int itemIndex, Graphics graphics, int x, int y, int scale, int flag) {
      drawItemWithDirty(itemIndex, graphics, x, y, scale, true, flag);
   }

   private static void drawScrollingItem(int itemIndex, Graphics graphics, int x, int y, int scale, boolean unused) {
      int flag = -1;
      boolean fill = true;
      int align = 1;
      int top = y;
      int left = x;
      Graphics g = graphics;
      int item = itemIndex;
      int base = itemIndex << 3;
      // The sprite set is saved here and restored at the end, so drawing this item leaves the
      // canvas sprites as they were.
      Sprite[] savedSprites = ((GameCanvas)GameScreen.instance).getSprites();
      if (itemDrawn[item]) {
         int clipX = g.getClipX();
         int clipY = g.getClipY();
         int clipWidth = g.getClipWidth();
         int clipHeight = g.getClipHeight();
         // After a pause, scroll the text back and forth between its ends.
         if (itemState[base + 6] > 1000) {
            if (itemState[base + 5] > 0) {
               // Slot 4 is 16.16 fixed point, so lastInput << 10 moves lastInput/64 pixels. A
               // lastInput of 64 moves exactly one pixel.
               itemState[base + 4] += GameScreen.lastInput << 10;
            } else {
               itemState[base + 4] -= GameScreen.lastInput << 10;
            }

            if (itemState[base + 4] < 0) {
               itemState[base + 5] = 1;
               itemState[base + 4] = 0;
               itemState[base + 6] = 0;
            } else {
               // The furthest scroll is the hidden lines times the row height, in 16.16. With 5
               // total lines, 2 visible and 12-pixel rows, that is 36 pixels, stored as 36 << 16.
               int maxScroll = (itemState[base + 3] - itemState[base + 2]) * ((GameCanvas)GameScreen.instance).getRowHeight() << 16;
               if (itemState[base + 4] > maxScroll) {
                  itemState[base + 5] = -1;
                  itemState[base + 4] = maxScroll;
                  itemState[base + 6] = 0;
               }
            }
         }

         // Clip to the visible lines only, intersected with the caller's clip, which is put back
         // right after drawing.
         g.clipRect(0, top, 128, itemState[base + 2] * ((GameCanvas)GameScreen.instance).getRowHeight());
         // Shift the text up by the whole-pixel part of the scroll position.
         drawWrappedText(g, entryTitles[item], left, top - (itemState[base + 4] >> 16), align);
         itemState[base + 6] += GameScreen.lastInput;
         g.setClip(clipX, clipY, clipWidth, clipHeight);
      } else {
         drawItemWithDirty(item, g, left, top, align, fill, flag);
      }

      // An item with more lines than it shows stays dirty, so it is redrawn and keeps scrolling
      // every frame.
      if (itemState[base + 2] < itemState[base + 3]) {
         dirtyRows[item] = true;
      }

      ((GameCanvas)GameScreen.instance).setSprites(savedSprites);
   }

   private static void drawItemWithDirty(int itemIndex, Graphics graphics, int x, int y, int scale, boolean fill, int flag) {
      dirtyRows[itemIndex] = fill;
      drawItemLines(itemIndex, graphics, x, y, scale);
   }

   private static void resetItemTexts() {
      int i;
      for(i = 0; i < 20; ++i) {
         entryTitles[i] = null;
      }

      // The buffers are created before resetItem runs, because it clears the buffer's text.
      for(i = 0; i < 20; ++i) {
         entryTitles[i] = new StringBuffer();
         resetItem(i);
      }

   }

   private static void resetItem(int id) {
      int base = id << 3;
      itemDrawn[id] = false;

      for(int i = 0; i < 8; ++i) {
         itemState[base + i] = 0;
      }

      entryTitles[id].setLength(0);
   }

   /**
    * The height passed is two rows, so at most two lines show and the rest scroll. Returns the new
    * item's id.
    */
   private static int addItemText(String text) {
      titleBuffer.setLength(0);
      titleBuffer.append(text);
      return addItemWithWrap(titleBuffer, 128, ((GameCanvas)GameScreen.instance).getRowHeight() << 1, 0, 15, false);
   }

   private static int addItemBuffer(StringBuffer buffer, int x, int y, int offset) {
      int origin = 0;
      int height = y;
      int width = x;
      StringBuffer source = buffer;
      return addItemWithWrap(buffer, width, height, origin, 15, false);
   }

   private static int addItemWithWrap(StringBuffer buffer, int x, int y, int offset, int flags, boolean fixed) {
      layoutItem(entryDataSize, buffer, x, y, fixed);
      // Ids are handed out in order, and entryDataSize holds the next free one.
      return entryDataSize++;
   }

   /**
    * Copies the text and wraps it to width x. It fits as many whole rows as height y allows, never
    * more than the text has. Example: a height of two rows and text wrapping to 5 lines give total
    * 5, visible 2 and last line 1.
    */
   private static void layoutItem(int id, StringBuffer buffer, int x, int y, boolean fixed) {
      int base = id << 3;
      int visibleLines = y / ((GameCanvas)GameScreen.instance).getRowHeight();
      // resetItem zeroes all eight slots, so the first visible line is 0 when the last line is
      // computed below.
      resetItem(id);
      copyBuffer(entryTitles[id], buffer);
      // A fixed item is one unwrapped line whatever the height.
      if (fixed) {
         itemState[base + 3] = 1;
         visibleLines = 1;
      } else {
         itemState[base + 3] = GameScreen.wrapText(entryTitles[id], x);
      }

      if (visibleLines > itemState[base + 3]) {
         visibleLines = itemState[base + 3];
      }

      itemState[base + 2] = visibleLines;
      // The stored width is 4 pixels wider than the wrap width. Drawing and clipping use this
      // wider value.
      itemState[base + 7] = x + 4;
      itemState[base] = itemState[base + 1] + itemState[base + 2] - 1;
   }

   private static int getItemWidth(int id) {
      int height;
      // Returns the pixel height of the visible lines.
      return height = itemState[(id << 3) + 2] * ((GameCanvas)GameScreen.instance).getRowHeight();
   }

   private static int getItemOffset(int id) {
      int base = id << 3;
      // Room for a scroll bar is needed only when some lines are hidden.
      if (itemState[base + 3] != itemState[base + 2]) {
         return getItemPadding();
      }
      return 0;
   }

   private static int getItemPadding() {
      // The bar sprite's width plus a 4-pixel gap.
      return GameScreen.spriteBanks[1][0].width + 4;
   }

   private static void drawItemBar(int id, Graphics graphics, int x, int y, int scale) {
      int base = id << 3;
      drawBarSegment(graphics, x, y, scale, itemState[base + 3], itemState[base + 2], itemState[base + 1]);
   }

   private static void drawBarSegment(Graphics graphics, int x, int y, int height, int total, int filled, int offset) {
      drawBarWithEnds(graphics, x, y, height, total, filled, offset, false);
   }

   private static void drawBarWithEnds(Graphics graphics, int x, int y, int height, int total, int filled, int offset, boolean force) {
      // The bar is drawn only when some lines are hidden, unless force asks for it.
      if (total != filled || force) {
         Sprite[] bank = GameScreen.spriteBanks[1];
         int barX = x - bank[0].frameWidth(0);
         drawSprite(graphics, bank[0], barX, y, 0, 16);
         drawSprite(graphics, bank[0], barX, y + height, 1, 32);
         // The track is the bar height less both end caps, each overlapped by one pixel.
         int trackHeight = height - ((bank[0].frameHeight(0) << 1) - 2);
         int trackY = y + (bank[0].frameHeight(0) - 1);
         graphics.setColor(2562315);
         graphics.fillRect(barX, trackY, bank[0].frameWidth(0), trackHeight);
         // Pixels per line are kept in 16.16 so a short track over many lines doesn't round to
         // zero. Example: a 40-pixel track over 5 lines gives 8 pixels per line. An offset of 1
         // with 2 filled lines puts the thumb 9 pixels below the track top, 16 pixels high.
         int step = (trackHeight << 16) / total;
         int thumbY = trackY + (step * offset >> 16) + 1;
         int thumbHeight = filled * step >> 16;
         // Keep the thumb from running past the bottom of the track.
         if (thumbY + thumbHeight > trackY + trackHeight) {
            thumbHeight = trackY + trackHeight - thumbY;
         }

         graphics.setColor(11820803);
         graphics.fillRect(barX, thumbY, bank[0].frameWidth(0), thumbHeight - 1);
      }
   }

   private static void drawItemDirty(int id, Graphics graphics, int x, int y, int scale, boolean fill) {
      dirtyRows[id] = true;
      drawItemLines(id, graphics, x, y, 1);
   }

   private static void redrawItemLines(int id, Graphics graphics, int x, int y, int scale) {
      drawItemLines(id, graphics, x, y, scale);
   }

   /**
    * Redraws the item line by line when it is dirty. Bit 0 of mode centres the clip box on x. Mode
    * exactly 1 also centres each line on x by half its measured width.
    */
   private static void drawItemLines(int id, Graphics graphics, int x, int y, int mode) {
      // While forceRedraw is set, every item drawn is marked dirty and fully repainted.
      if (forceRedraw) {
         dirtyRows[id] = true;
      }

      if (!itemDrawn[id] || dirtyRows[id]) {
         int clipX = graphics.getClipX();
         int clipY = graphics.getClipY();
         int clipWidth = graphics.getClipWidth();
         int clipHeight = graphics.getClipHeight();
         int base = id << 3;
         int rowHeight = ((GameCanvas)GameScreen.instance).getRowHeight();
         int areaHeight = itemState[base + 2] * rowHeight + 2 - 1;
         int left = x;
         if ((mode & 1) != 0) {
            left = x - (itemState[base + 7] >> 1);
         }

         graphics.clipRect(left, y, itemState[base + 7], areaHeight);
         lineText.setLength(0);
         int top = y;
         int line = 0;
         int lineWidth = 0;
         StringBuffer text = entryTitles[id];
         // Only dirty items are drawn here and then marked drawn and clean.
         if (dirtyRows[id]) {
            int length = text.length();

            for(int i = 0; i < length; ++i) {
               char ch = text.charAt(i);
               lineText.append(ch);
               if (ch == '\n') {
                  int shift = 0;
                  if (mode == 1) {
                     shift = lineWidth >> 1;
                  }

                  // Lines above the first visible one land above the box and fail the bounds test,
                  // as do lines below it.
                  int lineY = y - itemState[base + 1] * rowHeight;
                  if (lineY >= top && lineY + rowHeight <= top + areaHeight && (dirtyRows[id] || line >= itemState[base] - 1)) {
                     drawWrappedText(graphics, lineText, x - shift, lineY, 0);
                  }

                  // y moves down one row per newline, while top keeps the starting value for the
                  // bounds test.
                  y += rowHeight;
                  lineWidth = 0;
                  ++line;
                  lineText.setLength(0);
               } else {
                  lineWidth += ((GameCanvas)GameScreen.instance).charWidth(ch);
               }
            }

            // Text after the last newline skips the bounds test and relies on the clip.
            if (lineText.length() != 0) {
               drawWrappedText(graphics, lineText, x, y - itemState[base + 1] * rowHeight, mode);
            }

            lineText.setLength(0);
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            dirtyRows[id] = false;
            itemDrawn[id] = true;
         }
      }
   }

   /**
    * Like drawItemLines, this marks the item dirty when forceRedraw is set, so calling it is not
    * read-only.
    */
   private static boolean needsRedraw(int id) {
      if (forceRedraw) {
         dirtyRows[id] = true;
      }

      return !itemDrawn[id] || dirtyRows[id];
   }

   /**
    * This uses the same box as drawItemLines, so change both together.
    */
   private static void clipRow(Graphics graphics, int id, int x, int y, int mode) {
      int base = id << 3;
      int width = itemState[base + 7];
      int height = itemState[base + 2] * ((GameCanvas)GameScreen.instance).getRowHeight() + 2 - 1;
      if ((mode & 1) != 0) {
         x -= itemState[base + 7] >> 1;
      }

      graphics.setColor(16711680);
      graphics.clipRect(x, y, width, height);
   }

   /**
    * Moves the item one line per call. Down stops once the last line is showing, up stops at line
    * 0.
    */
   private static void updateItemScroll(int id, boolean up, boolean down) {
      autoScroll = false;
      canScrollUp = false;
      // The key states go into autoScroll and canScrollUp on every call, whatever up and down are.
      if (((GameCanvas)GameScreen.instance).isKeyDown((byte) 6) || ((GameCanvas)GameScreen.instance).isKeyDown((byte) 24)) {
         autoScroll = true;
      }

      if (((GameCanvas)GameScreen.instance).isKeyDown((byte) 1) || ((GameCanvas)GameScreen.instance).isKeyDown((byte) 18)) {
         canScrollUp = true;
      }

      int base = id << 3;
      if (down && itemState[base + 1] + itemState[base + 2] < itemState[base + 3]) {
         ++itemState[base + 1];
         dirtyRows[id] = true;
      }

      if (up && itemState[base + 1] > 0) {
         --itemState[base + 1];
         dirtyRows[id] = true;
      }

      // Any scroll request, even one at the limit, clears itemDrawn so the whole item is
      // repainted.
      if (up || down) {
         dirtyRows[id] = true;
         itemDrawn[id] = false;
      }

   }

   static {
      blinkCounter = 0;
      blinkEnabled = false;
      running = false;
      // These read GameScreen.screenHeight once, when the class initialises. On a 208-pixel screen
      // boardHeight is 141 and innerHeight 137.
      boardHeight = GameScreen.screenHeight - 20 - 16 - 28 - 3;
      innerHeight = boardHeight - 4;
      footerY2 = GameScreen.screenHeight - 20 - 30;
      // 800/1024 of the screen height, about 78 percent; 162 on a 208-pixel screen.
      maxTextHeight = GameScreen.screenHeight * 800 >> 10;
      bodyHeight = GameScreen.screenHeight - 50 - 20;
      alignModes = new int[]{2, 3, 1};
      menuItemIds = new int[]{6, 1, 2, 3, 4, 5};
      glyphCodes = new int[]{49, 46, 38, 49, 49, 46, 49};
      menuHintIds = new int[]{51, 48, 41, 51, 51, 47, 51};
      frameDelays = new int[]{50, 47, 39, 50, 47, 47};
      isPaused = false;
      finished = false;
      rowHeightIds = new int[]{24, 23, 22, 21, 20};
      // These counts add up to the length of rowHeightIds (2 + 3 = 5). Likewise bonusSteps adds up
      // to the length of pointValues (4 + 3 = 7).
      pairCounts = new int[]{2, 3};
      pointValues = new int[]{31, 30, 29, 28, 27, 26, 25};
      bonusSteps = new int[]{4, 3};
      digitKeys = new int[]{42, 41, 40, 39, 38, 37, 36, 35, 34, 33, 32};
      choiceIds = new int[]{43, 44};
      actionIds = new int[]{45, 46};
      // -1 matches no mode, so the first getString call always runs its switch.
      lastKey = -1;
      blinkCounter2 = 0;
      boardChanged = false;
      iconIds = new int[]{17, 16, 15};
      bonusScore = 0;
      sessionTicks = 0;
      finalScore = 0;
      titleBuffer = new StringBuffer();
      bodyBuffer = new StringBuffer();
      textBuffer = new StringBuffer();
      footerBuffer = new StringBuffer();
      headerBuffer = new StringBuffer();
      footerBuffer2 = new StringBuffer();
      keyFlags = new boolean[]{false, false, false, false, false, false, false};
      screenState = 0;
      nextState2 = 0;
      lastMenuId = -1;
      afterState = -1;
      // Starts true, so the first draw marks every item dirty.
      forceRedraw = true;
      firstFrame = true;
      mainMenuItems = new int[4];
      levelMenuItems = new int[4];
      pauseMenuItems = new int[4];
      settingsMenuItems = new int[4];
      idleTicks = 0;
      entryDataSize = 0;
      entryTitles = new StringBuffer[21];
      dirtyRows = new boolean[21];
      itemDrawn = new boolean[21];
      // Eight ints per item for 21 items, matching the 21-slot arrays above.
      itemState = new int[168];
      animating = false;
      lineText = new StringBuffer();
      demoGameLimit2 = 1;
      showVersionInfo = false;
      helpLines = new StringBuffer[10];
      helpCount = 0;
      lineIndex = 0;
      currentIndex = -1;
      saveAllowed = true;
      currentSelection = -1;
      currentPage = -1;
      scores = new int[6];
      bestScore = 0;
      messageIndex = 0;
      frameCounter = 0;
      layoutBounds = new int[8];
      pageItems = new int[15];
      pageValues = new int[15];
      textLayoutC = new int[15];
      pageHeights = new int[15];
      pageFlags = new int[15];
      activeItems = null;
      activeLayoutAlt = null;
      // 240/1024 of the screen height. On a 208-pixel screen the panel is 48 high and starts at
      // 140.
      keyPanelHeight = GameScreen.screenHeight * 240 >> 10;
      keyPanelY = GameScreen.screenHeight - 20 - keyPanelHeight;
      refreshPending = false;
      needsLayout = true;
      redrawTop = true;
      redrawOptions = true;
      redrawHeader = true;
      redrawTitle = false;
      selectedEntry = -1;
      canPageUp = true;
      canPageDown = true;
      frameCount = 0;
      slotIndex = 0;
      headerLines = 0;
      drawMode = 2;
      blinkBit = 0;
      entryIds = new int[20];
      cellTypes = new byte[40];
      cellFlags = new boolean[20];
      cursorIndex = -1;
      entryCount = 0;
      firstEntry = 0;
      firstVisible = 0;
      visibleCount = 0;
      lastCursor = 0;
      hasSavedGame = false;
      savedLevel = -1;
      bufferSizes = new int[]{80, 256};
      bufferPos = 0;
      loadAttempted = false;
      hasPendingSave = false;
      messageBuffer = new StringBuffer(64);
      gameState = 0;
      textKeys = new int[]{49, 46, 38, 49, 49, 46, 49, 49, 103, 49};
      subtitleKeys = new int[]{75, 79, 72, 75, 117, 79, 75, 77, 107, 75};
      footerKeys = new int[]{76, 116, 73, 76, 119, 116, 76, 78, 106, 76};
      slotEnabled = new boolean[]{true, true, true, true, true, true};
      gridCounts = new byte[10];
      difficulty = 5;
      advanceRequested = false;
      random = new Random();
      boardCells = new byte[160];
      searchQueue = new int[98];
      cooldown = 0;
      hintTimer = 0;
      moveLimit = 0;
      pendingString = null;
      // Six colours packed as 0xRRGGBB ints for Graphics.setColor.
      pegColors = new int[]{14835522, 5011444, 11956148, 16112319, 13872706, 785293};
      labels = new String[4];
      drawPending = false;
      textBuffer2 = new StringBuffer();
      new StringBuffer();
      lineBuffers = new StringBuffer[15];
      ids = new int[15];
      idCount = 0;
      pendingLines = new int[15];
      pendingCount = 0;
      readBuffer = new StringBuffer();
      slotCount = 0;
      stateCount = 0;
      valueCount = 0;
      extraCount = 0;
      // These offsets depend on the counts above, so the counts must be set first. With all counts
      // 0 the stride is 5, the data and child offsets 5, and the link stride 3.
      recordStride = 5 + stateCount + slotCount;
      fieldOffset = 5;
      childOffset = dataOffset = 5 + stateCount;
      linkStride = 3 + extraCount;
      stageSteps = new int[]{3072, 3074};
      bankOffsets = new int[]{3073, 3075};
      // Taken from stageSteps, which must be created before this line.
      rowCount = stageSteps.length;
      levelScores = new int[]{15, 15, 45, 12, 50, 25, 40, 42, 5};
      lastLevel = -1;
      bankIndex = -1;
      helpText = new StringBuffer();
      pendingText = new StringBuffer();
      descBuffers = new StringBuffer[10];
      activeCount = 0;
      focused = -1;
      new Random();
      recordStoreName = "10";
      recordBuffer2 = new byte[1];
   }
}
