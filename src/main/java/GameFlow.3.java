import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameFlow
{
	private static int storedValue;
	static boolean paused;

	/**
	 * Screen height less 67 pixels; on a 160-pixel screen this is 93, which leaves listHeight at
	 * 89.
	 */
	private static final int layoutHeight = GameScreen.screenHeight - 20 - 16 - 28 - 3;
	private static final int listHeight = layoutHeight - 4;
	private static final int footerY = GameScreen.screenHeight - 20 - 30;
	/**
	 * About 78% of the screen height, since 800/1024 ≈ 0.78; a 160-pixel screen gives 160 * 800 >>
	 * 10 = 125.
	 */
	private static final int maxPanelHeight = GameScreen.screenHeight * 800 >> 10;
	private static final int bodyHeight = GameScreen.screenHeight - 50 - 20;

	/** Score slots listed on the statistics page, in display order. */
	private static final int[] scoreOrder = {2, 3, 1};

	private static boolean isPaused = false;
	private static boolean finished = false;

	private static final int[] soft_keys = {42, 41, 40, 39, 38, 37, 36, 35, 34, 33, 32};
	private static final int[] choiceIds = {43, 44};
	private static final int[] actionIds = {45, 46};

	private static int animTick = 0;
	private static int bestScore1 = 0;
	private static int currentScore = 0;

	private static StringBuffer titleBuffer = new StringBuffer();
	private static StringBuffer bodyBuffer = new StringBuffer();
	private static StringBuffer textBuffer = new StringBuffer();
	private static StringBuffer footerBuffer = new StringBuffer();
	private static StringBuffer footerBuffer2 = new StringBuffer();

	private static boolean[] keyFlags = {false, false, false, false, false, false, false};

	private static int screenMode = 0;
	private static int nextScreen = 0;
	private static int selectedMenuId = -1;
	private static int menuState = -1;
	private static int bestScore2;
	static boolean active = true;
	private static boolean firstFrame = true;

	private static final int[] values = new int[4];

	private static int idleTicks = 0;
	private static int entryDataSize = 0;

	private static StringBuffer[] itemTexts = new StringBuffer[21];
	private static boolean[] dirtyRows = new boolean[21];
	private static boolean showPrompt = false;

	/** Messages queued for display after a node has been entered. */
	private static StringBuffer[] messageLines = new StringBuffer[10];
	private static int messageCount = 0;
	private static int messageCursor = 0;

	// State saved by suspend2()
	private static int bonusMode;
	private static int pegSlot;
	private static int gameMode;

	private static int currentSelection = -1;
	private static int currentPage = -1;

	private static final int[] scores = new int[6];

	private static int highlightRow;
	private static int messageIndex = 0;
	private static int panelWindow = 0;

	/**
	 * Four values per panel: panel height, text height, text item, list height.
	 */
	private static int[] layoutBounds = new int[8];

	private static final int[] panelButtons = new int[15];
	private static final int[] panelDim = new int[15];
	private static final int[] textLayoutA = new int[15];
	private static final int[] textLayoutB = new int[15];
	private static final int[] panelLayoutFlags = new int[15];

	private static int[] fullStateOut = null;
	private static int[] fullStateOut2 = null;

	private static int textWidth;
	private static int lastAction;
	private static int splashTimer;

	static Image boardImage;

	private static int stepCount = 0;
	private static int roundCount = 0;
	private static int drawMode = 2;
	private static int entryCount = 0;
	private static int cellWidth;
	private static int firstEntry = 0;

	private static StringBuffer messageBuffer = new StringBuffer(64);

	private static final int[] textKeys = {49, 46, 38, 49, 49, 46, 49, 49, 103, 49};
	private static final byte[] fronts = new byte[10];
	private static final Random random = new Random();
	private static final String[] cachedStrings = new String[4];

	private static int[] nodeState;
	private static String[] variableNames;
	private static int variableCount;
	private static boolean questFinished;
	private static boolean questNotice;
	private static int currentNode;
	private static int bankIndex;
	private static int[] nodeLinks;
	private static int jumpNode;

	private static void releaseResources()
	{
		titleBuffer = new StringBuffer();
		bodyBuffer = new StringBuffer();
		textBuffer = new StringBuffer();
		messageBuffer = new StringBuffer();
		boardImage = null;
		resetGame();
		// drawSoftKeys reads this sprite set when drawMode is 1, so it must be loaded again before
		// drawing in that mode.
		GameScreen.sprites[1] = null;
		GameScreen.resetQueue();
		try
		{
			// The buffers and image above are dropped first so the collection can reclaim them.
			// Any exception here is ignored.
			System.gc();
		}
		catch (Exception ex)
		{
		}
	}

	private static void resetMessages()
	{
		// The ten buffers are created on first use and reused after that.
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
		messageCursor = 0;
	}

	private static void addMessage(StringBuffer buffer)
	{
		// messageCount must stay below 10, the length of messageLines. Nothing here checks it.
		copyBuffer(messageLines[messageCount], buffer);
		messageCount++;
	}

	private static void enterNode(int nodeIndex)
	{
		// Clears "game" first, so gameIndex below is non-negative only when this node sets it.
		setVariableByName("game", 2, -1);
		// Snapshot of slot 2 taken before evaluation. The loop below reports only variables whose
		// value differs from this snapshot.
		int[] before = new int[variableCount];
		for (int v = 0; v < variableCount; v++)
		{
			before[v] = getVariable(v, 2);
		}
		// Must be reset before evaluation. Any value other than -1 afterwards routes the player to
		// the jump message instead of the next round.
		jumpNode = -1;
		if (evaluateNode(nodeIndex))
		{
			// On success, slot 3 of every variable is copied into slot 2 before the linked node
			// loads.
			for (int v = 0; v < variableCount; v++)
			{
				setVariable(v, 2, getVariable(v, 3));
			}
			loadNode(currentNode = getNodeValue(nodeLinks[nodeIndex], 0));
		}
		else
		{
			leaveNode(jumpNode);
			finishNode();
		}
		textBuffer.setLength(0);
		resetMessages();
		boolean hasMessage = false;
		if (getNodeField(currentNode, 3) != -1)
		{
			addMessage(getNodeText(getNodeField(currentNode, 4)));
			hasMessage = true;
		}
		// Report every variable whose value changed while entering the node
		for (int v = 0; v < variableCount; v++)
		{
			int value = getVariable(v, 2);
			// Empty names are skipped, which also keeps the charAt(0) checks below in range.
			if (before[v] != value && variableNames[v].length() != 0)
			{
				if (variableNames[v].equals("$") && (getVariable(v, 5) == 1 || getVariable(v, 5) == 2))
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
				if (variableNames[v].equals("score"))
				{
					hasMessage = true;
					textBuffer.setLength(0);
					if (value - before[v] > 0)
					{
						// Gains of 400 or more use a different message string than smaller gains.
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
					// The displayed total adds bestScore1 to the variable's value.
					textBuffer.append(value + bestScore1);
					textBuffer.append("\n");
					addMessage(textBuffer);
				}
				char digit;
				if (variableNames[v].charAt(0) == 'i' && (digit = variableNames[v].charAt(1)) <= '9' && digit >= '0')
				{
					hasMessage = true;
					// '0' is 48, so "i12" gives 1 * 10 + 2 = 12. Only the first two digits are
					// read.
					int item = variableNames[v].charAt(1) - 48;
					if (variableNames[v].length() > 2)
					{
						item = item * 10 + (variableNames[v].charAt(2) - 48);
					}
					textBuffer.setLength(0);
					if (before[v] < value && value > 0)
					{
						textBuffer.append(getString(1, 9));
						textBuffer.append(itemName(item).toUpperCase());
						addMessage(textBuffer);
					}
				}
				char questDigit;
				if (variableNames[v].charAt(0) == 'q' && (questDigit = variableNames[v].charAt(1)) <= '9' && questDigit >= '0')
				{
					hasMessage = true;
					textBuffer.setLength(0);
					if (getVariable(v, 2) == 3)
					{
						questFinished = true;
						questNotice = true;
						textBuffer.setLength(0);
						textBuffer.append(getString(1, 10));
					}
					addMessage(textBuffer);
				}
			}
		}
		int gameIndex = getVariableByName("game", 2);
		int gameDifficulty = getVariableByName("game_diff", 2);
		// A jump discards every queued change message and shows only the jump node's text.
		if (jumpNode != -1)
		{
			textBuffer.setLength(0);
			textBuffer.append((Object) getNodeText(jumpNode));
			resetMessages();
			addMessage(textBuffer);
			nextScreen = -52;
		}
		else
		{
			roundCount++;
			stepCount = 0;
			nextRound();
			if (hasMessage)
			{
				nextScreen = -52;
			}
		}
		// startGame overwrites nextScreen, so a game start replaces the -52 set above.
		if (gameIndex >= 0)
		{
			startGame(gameIndex, 100, gameDifficulty, false);
		}
	}

	private static void startGame(int game, int screen, int difficulty, boolean restart)
	{
		GameScreen.resetQueue();
		entryDataSize = 0;
		resetItemTexts();
		firstEntry = 0;
		resetEntries();
		stepCount = 0;
		// A restart always goes to screen 1 and skips loadLevel. menuState still records the
		// requested screen.
		if (restart)
		{
			nextScreen = 1;
		}
		else
		{
			nextScreen = screen;
		}
		screenMode = nextScreen;
		menuState = screen;
		GameScreen.state = 1;
		prepareLevel(game, difficulty, restart, false);
		if (restart)
		{
			drawMode = 1;
		}
		else
		{
			// The level is loaded one step above the given difficulty.
			loadLevel(game, difficulty + 1, false);
		}
		setSelection(-1, 1);
		GameScreen.resetInput();
	}

	private static void flushFrame()
	{
		((GameCanvas) GameScreen.canvas).setFrameDelay(1024);
	}

	static void suspend2()
	{
		// Screen, entry count and GameScreen.state are kept before the pause screen -80 replaces
		// them.
		gameMode = entryDataSize;
		pegSlot = screenMode;
		screenMode = -80;
		nextScreen = -80;
		saveFullState(panelLayoutFlags);
		firstEntry += entryCount;
		bonusMode = GameScreen.state;
		GameScreen.state = 0;
		GameScreen.resetInput();
		active = true;
	}

	private static void resetToTitle()
	{
		GameScreen.state = 0;
		GameScreen.clearArray(values);
		selectedMenuId = -1;
		resetState();
		releaseResources();
		nextScreen = 1;
		screenMode = 1;
	}

	private static void setSelection(int selection, int page)
	{
		// firstFrame is raised only when the soft-key pair actually changes, so repeated calls do
		// not force a repaint.
		if (selection == currentSelection && currentPage == page)
		{
			return;
		}
		firstFrame = true;
		currentSelection = selection;
		currentPage = page;
	}

	private static void drawSoftKeys(Graphics graphics)
	{
		Sprite lSprite = null;
		Sprite rSprite = null;
		if (drawMode == 1)
		{
			switch (currentSelection)
			{
				case 0:
					lSprite = GameScreen.sprites[1][4];
					break;
				case 4:
				case 6:
					lSprite = GameScreen.sprites[1][6];
					break;
				default:
					break;
			}
			switch (currentPage)
			{
				case 1:
					rSprite = GameScreen.sprites[1][5];
					break;
				case 2:
				case 8:
					rSprite = GameScreen.sprites[1][7];
					break;
				default:
					break;
			}
		}
		else
		{
			switch (currentSelection)
			{
				case 0:
				case 4:
					lSprite = GameScreen.sprites[0][0];
					break;
				default:
					break;
			}
			switch (currentPage)
			{
				case 2:
					rSprite = GameScreen.sprites[0][2];
					break;
				case 3:
					rSprite = GameScreen.sprites[0][1];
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
		if (screenMode == 47)
		{
			if (lSprite != null)
			{
				drawSprite(graphics, lSprite, 2, GameScreen.screenHeight - 2, 0, 36);
			}
			else
			{
				// Screen 47 shows a text label when it has no left key sprite. The label is raised
				// 10 pixels because it is drawn from its top.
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

	private static void drawFrameCorners(Graphics g, int x, int y, int width, int height, int anchor)
	{
		// The bits are the Graphics anchor constants: 1 HCENTER, 2 VCENTER, 8 RIGHT, 32 BOTTOM.
		// After this step x and y are the top-left corner.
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
		Sprite[] corners = GameScreen.sprites[0];
		// Anchors 20, 24, 36 and 40 pin each sprite to its own corner: top-left, top-right,
		// bottom-left and bottom-right.
		drawSprite(g, corners[4], x + offset, y + offset, 0, 20);
		drawSprite(g, corners[4], x + width - offset, y + offset, 2, 24);
		drawSprite(g, corners[4], x + offset, y + height - offset, 1, 36);
		drawSprite(g, corners[4], x + width - offset, y + height - offset, 3, 40);
	}

	private static boolean updateScoreIfHigher(int type, int score)
	{
		int index = scoreSlot(type);
		// Only a strictly higher score replaces the stored one; a tie returns false.
		if (scores[index] < score)
		{
			scores[index] = score;
			return true;
		}
		return false;
	}

	private static void buildStatsText()
	{
		loadScores();
		bodyBuffer.setLength(0);
		bodyBuffer.append(getString(0, 19));
		textBuffer.setLength(0);
		textBuffer.append(getString(0, 25));
		GameScreen.appendFormat(textBuffer, getString(0, 26), currentScore);
		textBuffer.append("\n\n");
		textBuffer.append(getString(0, 24));
		// Each entry indexes both textKeys and scores, so it must be below 6.
		for (int i = 0; i < scoreOrder.length; i++)
		{
			textBuffer.append("\n\n");
			textBuffer.append(getString(0, textKeys[scoreOrder[i]]));
			textBuffer.append("\n");
			textBuffer.append(scores[scoreOrder[i]]);
		}
		layoutTwoTexts(bodyBuffer, textBuffer);
	}

	private static void drawBar(Graphics g, int y, int height)
	{
		g.setColor(4120);
		g.fillRect(0, y, 128, height);
		g.setColor(2539455);
		drawSeparator(g, 0, 128, y);
		drawSeparator(g, 0, 128, y + height);
	}

	private static void showMenuPage(int titleKey, int headingKey, int bodyKey, int mode)
	{
		messageIndex = mode;
		setSelection(6, 1);
		entryDataSize = 0;
		resetItemTexts();
		bodyBuffer.setLength(0);
		if (mode == 0)
		{
			// The bank number is shown one-based.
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
			// Past the last bank, both buffers stay empty and empty items are still added.
			if (bankIndex < choiceIds.length)
			{
				bodyBuffer.append(getString(1, choiceIds[bankIndex]));
				textBuffer.append(getString(1, actionIds[bankIndex]));
			}
		}
		else
		{
			bodyBuffer.append(getString(0, headingKey));
			textBuffer.append(getString(0, bodyKey));
		}
		addItemWithWrap(bodyBuffer, 108, 0, 0, 30, true);
		addItemWithWrap(textBuffer, 108 - getItemPadding(), bodyHeight, 0, 30, false);
		active = true;
	}

	private static void showText(String description, int exitAction, int nextAction)
	{
		textBuffer.setLength(0);
		textBuffer.append(description);
		layoutText(textBuffer, getString(99, 5), getString(99, 4), nextAction, exitAction, false);
	}

	private static void showBuffer(StringBuffer description)
	{
		layoutText(description, getString(99, 6), null, 1, 0, true);
	}

	private static void showTextPage(String description, int exitAction, int nextAction)
	{
		panelWindow = 1;
		fullStateOut = textLayoutA;
		fullStateOut2 = textLayoutB;
		textBuffer.setLength(0);
		textBuffer.append(description);
		layoutText(textBuffer, getString(99, 5), getString(99, 4), nextAction, exitAction, true);
	}

	private static void layoutText(StringBuffer str, String firstLabel, String secondLabel, int firstAction, int secondAction, boolean compact)
	{
		if (fullStateOut == null)
		{
			// These defaults apply only while the fields are null. Once showTextPage has set them,
			// later calls keep using textLayoutA and textLayoutB.
			fullStateOut = panelButtons;
		}
		if (fullStateOut2 == null)
		{
			fullStateOut2 = panelDim;
		}
		active = true;
		// The state is saved before this page's entries are added and again after layout.
		// endTextPage restores the two snapshots in reverse order, so it must be paired with this
		// call.
		saveFullState(fullStateOut);
		firstEntry += entryCount;
		// Each panel owns four slots of layoutBounds, so with eight slots panelWindow must be 0 or
		// 1.
		int base = panelWindow << 2;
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
		// The list height is the row height times the number of buttons just added.
		int listSize = cellWidth * entryCount;
		int blockSize = ((GameCanvas) GameScreen.canvas).getBlockSize();
		int textHeight = GameScreen.wrapText(str, 114 - getItemPadding()) * blockSize;
		// The 12 pixels are padding around the text and the list.
		int panelHeight = textHeight + listSize + 12;
		// Shrink the text to whole lines so the panel fits on screen
		if (panelHeight > maxPanelHeight)
		{
			// Rounds the text height down to whole multiples of blockSize. With a limit of 125, a
			// list of 22 and blockSize 10: (125 - 22 - 12) / 10 * 10 = 90, so the panel becomes
			// 124.
			textHeight = (maxPanelHeight - listSize - 12) / blockSize * blockSize;
			panelHeight = textHeight + listSize + 12;
		}
		layoutBounds[base + 1] = textHeight;
		layoutBounds[base] = panelHeight;
		layoutBounds[base + 3] = listSize;
		layoutBounds[base + 2] = addItemBuffer(str, 114 - getItemPadding(), layoutBounds[base + 1], 0);
		idleTicks = 0;
		saveFullState(fullStateOut2);
	}

	private static void endTextPage()
	{
		restoreFullState(fullStateOut2);
		clearEntries();
		entryDataSize--;
		restoreFullState(fullStateOut);
		idleTicks = 0;
	}

	private static void drawPanel(boolean highlighted, boolean topEdge)
	{
		updateItemScroll(layoutBounds[(panelWindow << 2) + 2], highlighted, topEdge);
	}

	private static void drawBox(Graphics graphics, int top, int h, boolean showCorners)
	{
		if (drawMode == 1)
		{
			int color = 5917;
			int contour = 2539455;
			if (!showCorners)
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

	private static void drawTextArea(Graphics graphics, boolean off, boolean hasCorner)
	{
		if (off)
		{
			return;
		}
		idleTicks += GameScreen.frameDelta;
		int offset = panelWindow << 2;
		int h = layoutBounds[offset];
		// The subtraction binds before the shift, so the box is centred vertically. With a
		// 160-pixel screen and h = 124, the top is at 18.
		int textTop = GameScreen.screenHeight - h >> 1;
		if (active || off)
		{
			drawBox(graphics, textTop, h, hasCorner);
		}
		int textIndex;
		if (needsRedraw(textIndex = layoutBounds[offset + 2]))
		{
			// This evaluates as (128 - offset / 2) / 2.
			drawSelection(graphics, textIndex, 128 - (getItemOffset(layoutBounds[offset + 2]) >> 1) >> 1, textTop + 3, 1);
			drawBox(graphics, textTop, h, hasCorner);
			drawItemOutline(textIndex, graphics, 128 - (getItemOffset(layoutBounds[offset + 2]) >> 1) >> 1, textTop + 3, 1);
			resetClip(graphics);
		}
		drawItemPlain(layoutBounds[offset + 2], graphics, 121, textTop + 3, layoutBounds[offset + 1]);
		if (listNeedsRedraw())
		{
			int listSize = layoutBounds[offset + 3];
			clipListWindow(graphics, textTop + h - listSize - 5, listSize, true);
			drawBox(graphics, textTop, h, hasCorner);
			drawGrid(graphics, textTop + h - listSize - 5, listSize, true, true, true, true);
			resetClip(graphics);
		}
		active = false;
	}

	private static void layoutTwoTexts(StringBuffer str, StringBuffer Str)
	{
		setSelection(-1, 2);
		entryDataSize = 0;
		resetItemTexts();
		idleTicks = 0;
		textWidth = 108 - getItemPadding();
		highlightRow = addItemWithWrap(str, textWidth, 0, 0, 30, true);
		lastAction = addItemBuffer(Str, textWidth, footerY, 0);
		active = true;
	}

	private static void advanceScroll()
	{
		idleTicks += GameScreen.frameDelta;
	}

	private static void drawMain(Graphics graphics, boolean skipBackground)
	{
		if (skipBackground)
		{
			return;
		}
		int h = GameScreen.screenHeight - 4 - 18;
		if (active || firstFrame || skipBackground)
		{
			drawSplash(graphics, false);
		}
		if (active)
		{
			drawBar(graphics, 4, h);
		}
		if (active)
		{
			// On a full repaint both rows are marked dirty so needsRedraw draws them again. Both
			// indices must stay below 21.
			dirtyRows[highlightRow] = true;
			dirtyRows[lastAction] = true;
		}
		if (needsRedraw(highlightRow))
		{
			drawSelection(graphics, highlightRow, 64, 7, 1);
			drawBar(graphics, 4, h);
			drawItemOutline(highlightRow, graphics, 64, 7, 1);
		}
		if (needsRedraw(lastAction))
		{
			resetClip(graphics);
			drawSelection(graphics, lastAction, 128 - (getItemPadding() >> 1) >> 1, 20, 1);
			drawBar(graphics, 4, h);
			drawItemOutline(lastAction, graphics, 128 - (getItemPadding() >> 1) >> 1, 20, 1);
		}
		resetClip(graphics);
		drawItemPlain(lastAction, graphics, 124, 20, footerY);
		active = false;
	}

	private static void drawSplash(Graphics g, boolean isInit)
	{
		if (!isInit && firstFrame)
		{
			// On the first frame after a soft-key change, only the bottom 13-pixel strip is
			// repainted; on a 160-pixel screen that is y 147 to 159.
			g.setClip(0, GameScreen.screenHeight - 11 - 2, 128, 13);
		}
		if (isInit && !firstFrame)
		{
			splashTimer += GameScreen.frameDelta;
		}
		g.setColor(0);
		g.fillRect(0, 0, 128, GameScreen.screenHeight);
		drawSoftKeys(g);
		if (boardImage == null)
		{
			try
			{
				boardImage = Image.createImage("/splash.png");
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		// Anchor 17 is TOP | HCENTER, which centres the image on x = 64.
		g.drawImage(boardImage, 64, 5, 17);
		if (screenMode == 2 && showPrompt)
		{
			resetClip(g);
			if (showPrompt)
			{
				// Blinking prompt
				if (animTick >= 10)
				{
					drawString(g, getString(0, 120), 85, 56);
				}
				// The value runs from 0 to 19, so the prompt shows on frames 10 to 19 of each
				// 20-frame cycle.
				animTick = ++animTick % 20;
			}
		}
		if (isInit)
		{
			drawList(g, 62, GameScreen.screenHeight - 62 - 15, true, true);
		}
		resetClip(g);
	}

	private static void drawSummary(Graphics g, boolean debug)
	{
		int height = GameScreen.screenHeight - 4 - 18;
		if ((active || firstFrame) && !debug)
		{
			drawSplash(g, false);
		}
		if (active || debug)
		{
			drawBar(g, 4, height);
		}
		if (needsRedraw(highlightRow))
		{
			drawSelection(g, highlightRow, 64, 7, 1);
			drawBar(g, 4, height);
			drawItem(highlightRow, g, 64, 7, 1);
			resetClip(g);
		}
		if (listNeedsRedraw())
		{
			clipListWindow(g, 20, footerY, true);
			drawBar(g, 4, height);
			drawList(g, 20, footerY, true, true);
			resetClip(g);
		}
		active = false;
	}

	private static void drawBackground(Graphics g)
	{
		if (!active && firstFrame)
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
}
