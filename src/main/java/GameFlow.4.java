import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameFlow {
    private static int elapsedMillis;
    static long lastTick;
    private static final int boardHeight;
    private static final int innerHeight;
    private static final int bodyHeight;
    private static final int[] alignModes;
    private static final int[] menuItemIds;
    private static final int[] glyphCodes;
    private static boolean isPaused;
    private static boolean boardChanged;
    private static final int[] iconIds;
    private static int bonusScore;
    private static StringBuffer titleBuffer;
    private static StringBuffer bodyBuffer;
    private static StringBuffer footerBuffer;
    private static StringBuffer headerBuffer;
    private static StringBuffer footerBuffer2;
    private static int screenState;
    private static int nextState2;
    private static int lastMenuId;
    private static int afterState;
    static boolean active;
    private static boolean firstFrame;
    private static int idleTicks;
    private static int animationStep;
    private static int entryDataSize;
    private static StringBuffer[] entryTitles;
    private static boolean[] dirtyRows;
    private static boolean[] itemDrawn;
    private static int[] itemState;
    private static boolean canScrollUp;
    private static boolean autoScroll;
    public static boolean changed;
    private static int highlightRow;
    private static final int keyPanelHeight;
    private static final int keyPanelY;
    static boolean isTransitioning;
    private static boolean needsLayout;
    private static boolean redrawTop;
    private static boolean redrawOptions;
    private static boolean redrawHeader;
    private static boolean redrawTitle;
    private static int selectedEntry;
    private static boolean canPageUp;
    private static boolean canPageDown;
    private static int frameCount;
    private static int headerLines;
    private static int drawMode;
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
    private static int textHeight;
    private static int firstEntry;
    private static int firstVisible;
    private static int visibleCount;
    private static int lastCursor;
    private static boolean needsRepaint;
    private static boolean hasPendingScroll;
    private static final String[] labelTexts;
    private static int[] bonusData;
    private static boolean confirmMode;
    private static int bankIndex;
    private static StringBuffer helpText;
    private static StringBuffer pendingText;
    private static StringBuffer[] descBuffers;

    /**
     * Draws only once the screen queue is done and nothing is marked changed. Otherwise it draws
     * the progress display, except in states -123 and 124 when nothing is marked changed.
     * firstFrame is cleared after one full pass.
     */
    static void paint(Graphics graphics) {
        if (GameScreen.isQueueDone() && !changed) {
            switch (screenState) {
                case 91:
                    drawTextArea(graphics, true, true);
                    break;

                case 90:
                    resetClip(graphics);
                    if (active) {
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

                    if (needsRedraw()) {
                        int listHeight = GameScreen.screenHeight - 25 - 15;
                        if (!active) {
                            clipListWindow(graphics, 25, listHeight, false);
                        }
                        needsLayout = true;
                        drawFrame(graphics, 2);
                        drawGrid(graphics, 25, listHeight, true, false, false, false);
                        resetClip(graphics);
                        // The full grid redraw painted over the highlighted row, so that row is
                        // flagged to be drawn again as selected.
                        dirtyRows[highlightRow] = true;
                    }

                    if (isItemDirty(highlightRow)) {
                        drawIcon(graphics, highlightRow, 64, 10, 1);
                        needsLayout = true;
                        drawFrame(graphics, 2);
                        drawItemSelected(highlightRow, graphics, 64, 10, 1, true);
                    }

                    active = false;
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
                    if (active || firstFrame) drawSplash(graphics, false);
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
                    if (active) drawSplash(graphics, false);
                    drawTextArea(graphics, false, true);
                    break;
                }

                case 52: {
                    // The menu is redrawn only on the frame after a transition or when active; the
                    // transition flag lasts one paint.
                    if (isTransitioning || active) drawMenu(graphics);
                    drawTextArea(graphics, false, !confirmMode);
                    if (isTransitioning) isTransitioning = false;
                    break;
                }

                case 54:
                    drawFrame(graphics, 2);
                    drawTextArea(graphics, false, true);
                    break;

                case 47: {
                    if (active || firstFrame) {
                        if (active) {
                            dirtyRows[0] = true;
                            dirtyRows[1] = true;
                            dirtyRows[2] = true;
                        } else {
                            // With only firstFrame set, repainting is limited to the 13 px band at
                            // the bottom of the screen.
                            graphics.setClip(0, GameScreen.screenHeight - 11 - 2, 128, 13);
                        }
                        drawBackground(graphics);
                        resetClip(graphics);
                    }

                    drawSoftKeys(graphics);
                    // Subtraction binds before the shift, so item 2 is centred vertically in the
                    // body area that starts at y 50. Rows 0 and 1 sit 40 and 25 px above it.
                    int itemY = 50 + (bodyHeight - getItemWidth(2) >> 1);

                    if (!itemDrawn[0] || dirtyRows[0] || active) {
                        drawIcon(graphics, 0, 64, itemY - 40, 1);
                        drawBackground(graphics);
                        drawItemAt(0, graphics, 64, itemY - 40, 1);
                        resetClip(graphics);
                    }

                    if (!itemDrawn[1] || dirtyRows[1] || active) {
                        drawIcon(graphics, 1, 64, itemY - 25, 1);
                        drawBackground(graphics);
                        drawItemAt(1, graphics, 64, itemY - 25, 1);
                        resetClip(graphics);
                    }

                    if (!itemDrawn[2] || dirtyRows[2] || active) {
                        // Evaluates as (128 - offset / 2) / 2. For example, an offset of 40 gives
                        // x = 54.
                        drawIcon(graphics, 2, 128 - (getItemOffset(2) >> 1) >> 1, itemY, 1);
                        drawBackground(graphics);
                        drawItemIcon(2, graphics, 128 - (getItemOffset(2) >> 1) >> 1, itemY, 1);
                        resetClip(graphics);
                    }

                    drawItemSlot(2, graphics, 126, 50, GameScreen.screenHeight - 50 - 20);
                    firstFrame = false;
                    active = false;
                    break;
                }

                case 50:
                    drawMenu(graphics);
                    active = false;
                    break;

                case 53:
                    drawMenu(graphics);
                    drawTextArea(graphics, true, true);
                    // These flags make the next paint redraw the menu and every region of the
                    // frame.
                    isTransitioning = true;
                    active = true;
                    needsLayout = true;
                    break;

                case 81: {
                    resetClip(graphics);
                    if (firstFrame) {
                        drawFrame(graphics, 2);
                    }
                    int listHeight = GameScreen.screenHeight - 10 - 20;
                    // The bonus panel takes its own height plus a 5 px gap from the list.
                    if (bonusData != null) listHeight -= 5 + keyPanelHeight;

                    if (needsRedraw()) {
                        if (!active) {
                            clipListWindow(graphics, 10, listHeight, true);
                            needsLayout = true;
                        }
                        drawFrame(graphics, 2);
                        resetClip(graphics);
                    }

                    drawList(graphics, 10, listHeight, true, true);
                    if (active) {
                        if (bonusData != null) {
                            if (drawMode == 1) {
                                drawRectOutline(graphics, 10, keyPanelY, 108, keyPanelHeight, 2539455);
                            }

                            bodyBuffer.setLength(0);
                            bodyBuffer.append(getString(1, 0));
                            bodyBuffer.append(getLinkValue("score", 2) + bonusScore);
                            bodyBuffer.append("\n");

                            GameScreen.appendFormat(bodyBuffer, getString(99, 7), bankIndex + 1);
                            bodyBuffer.append("\n");

                            bodyBuffer.append(getString(1, 1));
                            // Fixed-point step that works out to bankIndex * 50. For example,
                            // bankIndex 3 gives 3072 / 2 = 1536, then 1536 * 100 = 153600, then >>
                            // 10 = 150.
                            bodyBuffer.append((bankIndex << 10) / 2 * 100 >> 10);
                            bodyBuffer.append("%");

                            // the summary block is three text lines high
                            int blockHeight = ((GameCanvas) GameScreen.instance).getLineHeight() * 3;
                            drawWrappedText(graphics, bodyBuffer, 64, keyPanelY + (keyPanelHeight - blockHeight >> 1), 1);
                        }
                        active = false;
                    }
                    break;
                }

                case 123:
                case 124:
                case 125:
                    if (active || firstFrame) {
                        clearScreen(graphics, 0);
                        Image image = null;
                        switch (screenState) {
                            case 123:
                                image = ResourceLoader.getImage(6147);
                                break;
                            case 124:
                                image = ResourceLoader.getImage(6148);
                                break;
                            case 125:
                                image = ResourceLoader.getImage(6152);
                                break;
                        }
                        int centerY = GameScreen.screenHeight >> 1;
                        int height = image.getHeight();
                        int width = image.getWidth();
                        GameCanvas.drawImage(image, 0, 0, width, height, graphics,
                                64 - (width >> 1), centerY - (height >> 1));
                        active = false;
                    }
                    // Accumulates on every paint in these states, including frames where the image
                    // is not redrawn.
                    idleTicks += GameScreen.lastInput;
                    break;

                case 182:
                    if (active) drawBackground(graphics);
                    drawTextArea(graphics, false, true);
                    drawSoftKeys(graphics);
                    break;
            }

            if (firstFrame) firstFrame = false;
        } else if (screenState != -123 && screenState != 124 || changed) {
            GameScreen.drawProgress(graphics);
        }
    }

    /**
     * The first call creates the header item; later calls rewrite that same item in place at wrap
     * width 90.
     */
    private static void buildHeader() {
        headerBuffer.setLength(0);
        // The cast selects append(Object), which appends the buffer's text.
        headerBuffer.append((Object) descBuffers[frameCount]);
        headerLines = GameScreen.wrapText(headerBuffer, 90);

        if (selectedEntry == -1) {
            selectedEntry = addItemBuffer(headerBuffer, 93, 28, 0);
        } else {
            setEntryRow(selectedEntry, headerBuffer, 93, 28, false);
        }

        redrawOptions = true;
    }

    /**
     * The footer item is added before the header, so the header item takes the later slot. Setting
     * selectedEntry to -1 makes buildHeader create a new item rather than update the old one.
     */
    private static void resetMenu() {
        entryDataSize = 0;
        resetItemTexts();
        redrawHeader = true;

        footerBuffer2.setLength(0);
        footerBuffer2.append((Object) pendingText);
        addItemBuffer(footerBuffer2, 102, innerHeight, 0);

        selectedEntry = -1;
        canPageUp = false;
        canPageDown = false;
        frameCount = 0;

        buildHeader();
    }

    /**
     * needsLayout marks the header, options, top, title and first frame for redraw. The page
     * arrows use frame 1 when paging is possible and frame 2 when it is not.
     */
    private static void drawMenu(Graphics graphics) {
        goMenu(4, 1);

        if (active) {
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
            dirtyRows[0] = true;
        }

        drawFrame(graphics, 1);

        if (redrawTitle) {
            redrawTitle = false;
            drawWrappedText(graphics, helpText, 64, 8, 17);
        }

        drawItemIcon(0, graphics, 6, 23, 4);

        drawBanner(graphics, 122, 22, boardHeight - 4 + 1, itemState[3], itemState[2], itemState[1], false);

        // In state 52 the options item is not drawn, so redrawOptions stays set.
        boolean clipChanged = screenState != 52;
        Graphics ga = graphics;
        int arrowY = GameScreen.screenHeight - 16 - 14;
        int entryY = GameScreen.screenHeight - 16 - 28 + 1;
        int frame = 1;
        if (!canPageUp) frame = 2;
        drawSprite(ga, GameScreen.spriteBanks[1][frame], 5, arrowY, 0, 6);
        frame = 1;
        if (!canPageDown) frame = 2;
        drawSprite(ga, GameScreen.spriteBanks[1][frame], 124, arrowY, 2, 10);

        if (drawMode == 1) {
            if (redrawOptions) {
                ga.setColor(6424);
                ga.fillRect(15, arrowY - 14, 98, 28);
            }
            drawFrameCorners(ga, 64, arrowY, 102, 32, 3);
        }

        // The options text moves up further as the header has more lines. The clip is saved first
        // and restored after the item is drawn, because the item drawing may change it.
        if (redrawOptions) {
            arrowY += 5;
            if (headerLines == 1) arrowY -= 10;
            if (headerLines == 2) arrowY -= 14;
            if (headerLines == 3) arrowY -= 19;

            int clipX = ga.getClipX();
            int clipY = ga.getClipY();
            int clipHeight = ga.getClipHeight();
            int clipWidth = ga.getClipWidth();

            if (clipChanged) {
                // Headers longer than three lines take the highlight path and keep redrawOptions
                // set.
                if (headerLines > 3) {
                    drawItemHighlight(selectedEntry, ga, 64, entryY - 1, 1, true);
                } else {
                    redrawOptions = false;
                    drawItemSelected(selectedEntry, ga, 64, arrowY, 1, true);
                }
            }

            ga.setClip(clipX, clipY, clipWidth, clipHeight);
        }

        redrawHeader = false;
        needsLayout = false;
    }

    private static void drawSeparator(Graphics graphics, int x1, int x2, int y) {
        graphics.drawLine(0, y, 128, y);
    }

    /**
     * active or needsLayout marks every region dirty. Only drawMode 1 paints anything; with any
     * other mode only the clip is restored and the soft keys drawn. Mode -1 fills the whole screen
     * and returns early. The caller's clip is always restored, and needsLayout is always cleared.
     */
    private static void drawFrame(Graphics graphics, int mode) {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();

        if (active || needsLayout) {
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
                        // Row 0 is skipped when it is already drawn and nothing is dirty or
                        // active.
                        if (itemDrawn[0] && !dirtyRows[0] && !redrawHeader && !active) break;

                        if (needsLayout) {
                            clearBackground(graphics);
                            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                            break;
                        }

                        if (!redrawHeader) {
                            if (mode == 3) {
                                drawIcon(graphics, 0, 6, 20, 4);
                                clearBackground(graphics);
                                graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                                break;
                            }

                            drawIcon(graphics, 0, 6, 23, 4);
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
     * Leaves the top 8 px and bottom 13 px untouched.
     */
    private static void clearBackground(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 8, 128, GameScreen.screenHeight - 21);
    }

    private static void resetClip(Graphics graphics) {
        graphics.setClip(0, 0, 128, GameScreen.screenHeight);
    }

    /**
     * Anchor bits: 1 centres horizontally, 2 centres vertically, 8 aligns the right edge, and 32
     * aligns the bottom edge. Other bits such as 4 and 16 move nothing, so 24 means right-aligned
     * and 40 means right- and bottom-aligned. Frame 0 skips the per-frame offset.
     */
    private static void drawSprite(Graphics graphics, Sprite sprite, int x, int y, int frame, int anchor) {
        if (frame != 0) {
            x -= sprite.getOffsetX(frame);
            y -= sprite.getOffsetY(frame);
        }
        if ((anchor & 1) == 1) x -= sprite.getWidth(frame) / 2;
        if ((anchor & 2) == 2) y -= sprite.getHeight(frame) / 2;
        if ((anchor & 8) == 8) x -= sprite.getWidth(frame);
        if ((anchor & 32) == 32) y -= sprite.getHeight(frame);
        sprite.draw(graphics, x, y, frame);
    }

    /**
     * Overwrites bodyBuffer, so do not call this while bodyBuffer holds text that is still needed.
     */
    private static void drawString(Graphics graphics, String string, int x, int y) {
        bodyBuffer.setLength(0);
        bodyBuffer.append(string);
        drawWrappedText(graphics, bodyBuffer, x, y, 0);
    }

    /**
     * Splits only at '\n' and never measures width. A trailing newline adds no empty line, an
     * empty buffer draws nothing, and consecutive newlines leave a blank line. footerBuffer is the
     * scratch line, so text must not be footerBuffer itself.
     */
    private static void drawWrappedText(Graphics graphics, StringBuffer text, int x, int y, int anchor) {
        int index = 0;
        int lineHeight = ((GameCanvas) GameScreen.instance).getLineHeight();
        int lineY = y;
        int lineX = x;
        StringBuffer line = footerBuffer;
        line.setLength(0);

        for (index = 0; index < text.length(); ++index) {
            char c;
            if ((c = text.charAt(index)) == '\n') {
                ((GameCanvas) GameScreen.instance).drawText(graphics, line, lineX, lineY, anchor);
                lineY += lineHeight;
                line.setLength(0);
            } else {
                line.append(c);
            }
        }

        if (line.length() != 0) {
            ((GameCanvas) GameScreen.instance).drawText(graphics, line, lineX, lineY, anchor);
        }
    }

    /**
     * Slot 0 is left untouched.
     */
    private static void saveState(int[] state) {
        state[1] = listTop;
        state[2] = firstVisible;
        state[3] = cursorIndex;
    }

    private static void restoreState(int[] state) {
        listTop = state[1];
        firstVisible = state[2];
        cursorIndex = state[3];
        // Matching lastCursor to the cursor means the next needsRedraw sees no cursor movement.
        lastCursor = cursorIndex;
    }

    /**
     * Slots 9 and 11 are unused, so the array needs at least 15 elements.
     */
    private static void saveFullState(int[] state) {
        saveState(state);
        state[4] = visibleCount;
        state[5] = entryCount;
        state[6] = firstEntry;
        state[7] = itemWidth;
        state[8] = cellWidth;
        state[10] = textWidth2;
        state[12] = textHeight;
        state[13] = compactMode ? 1 : 0;
        state[14] = centered ? 1 : 0;
    }

    private static void restoreFullState(int[] state) {
        restoreState(state);
        visibleCount = state[4];
        entryCount = state[5];
        firstEntry = state[6];
        itemWidth = state[7];
        cellWidth = state[8];
        textWidth2 = state[10];
        textHeight = state[12];
        compactMode = state[13] == 1;
        centered = state[14] == 1;
    }

    private static void initList() {
        setupList(128, 11, false, false);
    }

    /**
     * Resets the cursor to -1 and the scroll position to the top. In compact mode the padding
     * comes off the width and the text is 10 px narrower. When not centred, the detail height
     * loses one text line and 10 px.
     */
    private static void setupList(int width, int rowHeight, boolean compact, boolean center) {
        itemWidth = width;
        cellWidth = rowHeight;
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
            textWidth2 = itemWidth - 10;

            if (centered) {
                textHeight = cellWidth;
            } else {
                textHeight = cellWidth - ((GameCanvas) GameScreen.instance).getLineHeight() - 10;
            }
        } else {
            textWidth2 = itemWidth;
        }

        needsRepaint = true;
    }

    private static void addItem(String title, int id) {
        addEntry(title, "", id, true, -1);
    }

    private static void addEntry(String title, String detail, int id, boolean selectable, int slot) {
        titleBuffer.setLength(0);
        titleBuffer.append(title);
        bodyBuffer.setLength(0);
        bodyBuffer.append(detail);

        addEntryBuffers(titleBuffer, bodyBuffer, id, selectable);
    }

    private static void addEntryBuffers(StringBuffer title, StringBuffer detail, int id, boolean selectable) {
        int entry;
        // each entry owns two text slots: title and detail
        int cell = (entry = firstEntry + entryCount) << 1;
        entryIds[entry] = id;
        cellFlags[entry] = selectable;

        // The cursor starts on the first selectable entry added.
        if (selectable && cursorIndex == -1) cursorIndex = entryCount;

        cellTypes[cell] = (byte) addLabelBuffer(title, textWidth2, 0, 0, 30, true);
        cellTypes[cell + 1] = (byte) addItemBuffer(detail, textWidth2, textHeight, 0);

        if (selectable && cursorIndex == -1) cursorIndex = entryCount;

        ++entryCount;
    }

    /**
     * boardChanged forces true whatever the flag of the current entry.
     */
    private static boolean isSelectedHighlighted() {
        if (boardChanged) return true;
        return cellFlags[firstEntry + cursorIndex];
    }

    /**
     * Wraps forward. With 3 entries, index 2 wraps to 0; an empty list always gives 0.
     */
    private static int nextIndex(int index) {
        if (entryCount <= 0) return 0;
        if (index + 1 > entryCount - 1) return nextIndex(-1);
        return index + 1;
    }

    /**
     * Wraps backward. With 3 entries, index 0 wraps to 2; an empty list always gives 0.
     */
    private static int previousIndex(int index) {
        if (entryCount <= 0) return 0;
        if (index - 1 < 0) return previousIndex(entryCount);
        return index - 1;
    }

    private static int getSelectedId() {
        return entryIds[firstEntry + cursorIndex];
    }

    private static void clearEntries() {
        // Releases the two text slots that addEntryBuffers allocates per entry.
        entryDataSize -= entryCount << 1;
        entryCount = 0;
    }

    /**
     * Both scroll flags are reset on every call, then set from the two key pairs. fromPage first
     * moves the cursor to the edge of the visible page, so one step then lands just outside the
     * page, wrapping at the ends.
     */
    private static void updateNavigation(boolean up, boolean down, boolean fromPage) {
        autoScroll = false;
        canScrollUp = false;

        if (((GameCanvas) GameScreen.instance).isKeyPressed((byte) 6) || ((GameCanvas) GameScreen.instance).isKeyPressed((byte) 24)) {
            autoScroll = true;
        } else if (((GameCanvas) GameScreen.instance).isKeyPressed((byte) 1) || ((GameCanvas) GameScreen.instance).isKeyPressed((byte) 18)) {
            canScrollUp = true;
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

    private static void drawList(Graphics graphics, int y, int height, boolean centerRows, boolean showAll) {
        drawGrid(graphics, y, height, true, true, false, true);
    }

    /**
     * active forces a full repaint, even with an empty list; otherwise an empty list never
     * redraws. Moving the cursor below the last visible row or above firstVisible forces a full
     * repaint. Any cursor move sets the pending-scroll flag. Neither flag is cleared here.
     */
    private static boolean needsRedraw() {
        if (active) {
            needsRepaint = true;
        } else if (entryCount > 0) {
            if (cursorIndex != lastCursor) {
                hasPendingScroll = true;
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

        if (!needsRepaint && !hasPendingScroll) return false;

        return true;
    }

    private static void clipListWindow(Graphics graphics, int y, int height, boolean centerRows) {
        graphics.clipRect(0, y - 2, 128, height + 4);

        // Shifts the rows down by half the unused height. For example, height 100 with 5 rows of
        // 11 px gives a shift of (100 - 55) >> 1 = 22.
        if (centerRows) y += height - visibleCount * cellWidth >> 1;

        // only the rows between the old and the new cursor need repainting
        if (!needsRepaint) {
            // Covers the span from the old to the new cursor row plus margins. For example, rows 3
            // and 1 with 11 px cells give top 11, bottom 33, and a clip 36 px high starting 2 px
            // above the top.
            int top = (cursorIndex - firstVisible) * cellWidth;
            int bottom = (lastCursor - firstVisible) * cellWidth;

            if (top > bottom) {
                int tmp = bottom;
                bottom = top;
                top = tmp;
            }
            graphics.clipRect(0, y + top - 2, 128, bottom - top + cellWidth + 2 + 1);
        }
    }

    static {
        // Space left after fixed bands of 20, 16, 28 and 3 px. For example, a 160 px screen gives
        // boardHeight 93, innerHeight 89 and bodyHeight 90.
        boardHeight = GameScreen.screenHeight - 20 - 16 - 28 - 3;
        innerHeight = boardHeight - 4;
        bodyHeight = GameScreen.screenHeight - 50 - 20;
        alignModes = new int[]{2, 3, 1};
        menuItemIds = new int[]{6, 1, 2, 3, 4, 5};
        glyphCodes = new int[]{49, 46, 38, 49, 49, 46, 49};
        isPaused = false;
        boardChanged = false;
        iconIds = new int[]{17, 16, 15};
        bonusScore = 0;
        titleBuffer = new StringBuffer();
        bodyBuffer = new StringBuffer();
        footerBuffer = new StringBuffer();
        headerBuffer = new StringBuffer();
        footerBuffer2 = new StringBuffer();
        screenState = 0;
        nextState2 = 0;
        lastMenuId = -1;
        afterState = -1;
        active = true;
        firstFrame = true;
        idleTicks = 0;
        entryDataSize = 0;
        // The per-row flag arrays have 21 slots, one more than the 20 entry slots.
        entryTitles = new StringBuffer[21];
        dirtyRows = new boolean[21];
        itemDrawn = new boolean[21];
        itemState = new int[168];
        // About 23.4% of the screen height (240/1024). For example, a 160 px screen gives 38400 >>
        // 10 = 37, and keyPanelY = 160 - 20 - 37 = 103.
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
        frameCount = 0;
        headerLines = 0;
        drawMode = 2;
        entryIds = new int[20];
        cellTypes = new byte[40];
        cellFlags = new boolean[20];
        cursorIndex = -1;
        entryCount = 0;
        firstEntry = 0;
        firstVisible = 0;
        visibleCount = 0;
        lastCursor = 0;
        labelTexts = new String[4];
    }

}
