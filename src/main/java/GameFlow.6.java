import java.util.Random;
import javax.microedition.rms.RecordStore;

final class GameFlow  {
    private static long startTime;
    static boolean timerActive = false;
    private static int timeLimit;
    static boolean paused;
    static long lastTick;
    private static final int panelHeight;
    /**
     * panelHeight is assigned inside this initializer, so it is set before innerPanelHeight. With
     * screenHeight 320, panelHeight is 320 - 67 = 253 and innerPanelHeight is 249.
     */
    private static final int innerPanelHeight = (panelHeight = AppBootstrapEntry.screenHeight - 20 - 16 - 28 - 3) - 4;
    private static final int[] choiceOrder = {2, 3, 1};
    private static final int[] rowOffsets = {50, 47, 39, 50, 47, 47};
    private static boolean busy = false;
    private static boolean overlayVisible = false;
    private static final int[] extraModes = {2, 3};
    private static final int[] digitKeys = {42, 41, 40, 39, 38, 37, 36, 35, 34, 33, 32};
    private static int finalScore = 0;
    private static StringBuffer titleBuffer = new StringBuffer();
    private static StringBuffer footerBuffer = new StringBuffer();
    private static int screenState = 0;
    static boolean firstLaunch = true;
    public static boolean loaded;
    private static int currentIndex = -1;
    private static int gameMode;
    private static int currentSelection = -1;
    private static int currentPage = -1;
    private static int bestScore = 0;
    private static int selectedRow;
    private static int scrollOffset = 0;
    private static final boolean[] switches = new boolean[20];
    private static final byte[] scratchBytes = new byte[10];
    private static final Random random = new Random();
    private static String pendingString = null;
    private static final String[] labels = new String[4];
    private static StringBuffer[] lineBuffers;
    private static int[] ids;
    private static int idCount;
    private static StringBuffer readBuffer;
    private static int[] chunkOffsets;
    private static int slotCount;
    private static int stateCount;
    private static int extraCount;
    private static int[] bonusData;
    private static String[] names;
    private static int entryCount2;
    private static int recordStride;
    private static int fieldOffset;
    private static int firstChildOffset;
    private static int childOffset;
    private static short[] entryData;
    private static int linkStride;
    private static short[] linkData;
    private static int[] actions;
    private static boolean finished;
    private static boolean confirmMode;
    private static final int[] stageSteps;
    private static final int[] bankOffsets;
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

    private static int findIdIndex(int id) {
        for (int i = 0; i < idCount; i++) {
            if (ids[i] == id) {
                return i;
            }
        }
        return -1;
    }

    private static StringBuffer lookupBuffer(int id) {
        if (id == -1) {
            return null;
        }
        // An id not loaded yet is queued and the lines are rebuilt, but this call still returns
        // null. copyBuffer then clears the target.
        if (findIdIndex(id) == -1) {
            int savedId = id;
            addPendingLine(id);
            buildLines();
            return null;
        }
        return lineBuffers[findIdIndex(id)];
    }

    private static void copyBuffer(StringBuffer target, StringBuffer source) {
        // Returning here matters because clearing the target first would also empty the source
        // before it is copied.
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
        int length = 0;
        // There is no end-of-data check, so the last line in a resource must end with a line
        // break.
        while (true) {
            int ch = 0;
            int first = DataReader.readByte() & 255;
            // Bytes below 192, including stray continuation bytes, are taken as characters
            // unchanged.
            if (first < 192) {
                ch = first;
            } else if (first < 224) {
                ch = ((first & 31) << 6) | (DataReader.readByte() & 255 & 63);
            } else if (first < 240) {
                ch = ((((first & 15) << 6) | (DataReader.readByte() & 255 & 63)) << 6) | (DataReader.readByte() & 255 & 63);
            } else {
                ch = ((((((first & 7) << 6) | (DataReader.readByte() & 255 & 63)) << 6) | (DataReader.readByte() & 255 & 63)) << 6) | (DataReader.readByte() & 255 & 63);
            }
            // byte-order mark
            if (ch == 65279) {
                continue;
            }
            if (ch == 10) {
                return length;
            }
            // A carriage return is treated as the first half of CR LF. The byte after it is
            // skipped whatever it is.
            if (ch == 13) {
                // skip the line feed that follows
                DataReader.position++;
                return length;
            }
            line.append((char) ch);
            length++;
        }
    }

    private static void loadStageData() {
        busy = false;
        confirmMode = false;
        // Each currentIndex owns two consecutive bank slots. For example, currentIndex 3 with
        // bankIndex 1 opens bankOffsets[7].
        ResourceLoader.open(bankOffsets[bankIndex + (currentIndex << 1)]);
        int dataStart = DataReader.position;
        readBuffer.setLength(0);
        readUtf8Line(readBuffer);
        chunkOffsets = new int[DataReader.parseInt(readBuffer.toString(), 0)];
        for (int i = 0; i < chunkOffsets.length; i++) {
            // Each offset is taken before its line is read, relative to the start of the resource.
            // Entry i is therefore where text line i begins, after the count line.
            chunkOffsets[i] = DataReader.position - dataStart;
            readBuffer.setLength(0);
            readUtf8Line(readBuffer);
        }
        finished = false;
        ResourceLoader.open(stageSteps[bankIndex]);
        slotCount = DataReader.readByte() & 0xFF;
        stateCount = DataReader.readByte() & 0xFF;
        extraCount = DataReader.readByte() & 0xFF;
        // Entry record layout: 5 fixed shorts, then stateCount condition actions, then slotCount
        // link indices. With stateCount 2 and slotCount 3, the stride is 10 and links start at
        // offset 7.
        recordStride = 5 + stateCount + slotCount;
        fieldOffset = 5;
        childOffset = firstChildOffset = 5 + stateCount;
        // Link record: 3 fixed shorts followed by extraCount condition actions.
        linkStride = 3 + extraCount;
        activeSlots = new int[slotCount];
        slotStates = new int[stateCount];
        short valueCount = DataReader.readShort();
        // Six ints per value. Fields 1, 2 and 3 all start at the stored int. runAction writes
        // field 3 and records the op in field 5.
        bonusData = new int[valueCount * 6];
        entryCount2 = 0;
        names = new String[valueCount];
        for (int i = 0; i < valueCount; i++) {
            int base = i * 6;
            short nameLength = DataReader.readShort();
            readBuffer.setLength(0);
            for (int j = 0; j < nameLength; j++) {
                // Each byte becomes one char, so names compare correctly only when they use
                // single-byte characters.
                readBuffer.append((char) (DataReader.readByte() & 0xFF));
            }
            names[i] = readBuffer.toString();
            bonusData[base + 0] = DataReader.readShort();
            bonusData[base + 1] = DataReader.readInt();
            bonusData[base + 2] = bonusData[base + 1];
            bonusData[base + 3] = bonusData[base + 1];
            entryCount2++;
        }
        // Only values whose field 2 holds -5 take over a carried value, matched by name, from the
        // keys and savedValues filled by buildNames.
        if (bankIndex > 0) {
            for (int i = 0; i < keyCount; i++) {
                int index = indexOfName(keys[i]);
                if (index >= 0 && getEntryValue(index, 2) == -5) {
                    setEntryValue(index, 2, savedValues[i]);
                    setEntryValue(index, 3, savedValues[i]);
                    setEntryValue(index, 1, savedValues[i]);
                }
            }
        }
        short entryCount = DataReader.readShort();
        entryData = new short[entryCount * recordStride];
        for (int i = 0; i < entryCount; i++) {
            int base = i * recordStride;
            entryData[base + 0] = DataReader.readShort();
            entryData[base + 1] = DataReader.readShort();
            entryData[base + 2] = DataReader.readShort();
            entryData[base + 3] = DataReader.readShort();
            // Field 4 is present in the stream only when field 3 is not -1; otherwise it is set to
            // -1 here.
            if (entryData[base + 3] != -1) {
                entryData[base + 4] = DataReader.readShort();
            } else {
                entryData[base + 4] = -1;
            }
            // The stored count must not exceed stateCount. Shorter lists are padded with -1, which
            // the checks treat as "no condition".
            short stateArrayLength = DataReader.readShort();
            for (int j = 0; j < stateArrayLength; j++) {
                entryData[base + fieldOffset + j] = DataReader.readShort();
            }
            for (int j = stateArrayLength; j < stateCount; j++) {
                entryData[base + fieldOffset + j] = -1;
            }
            short childLength = DataReader.readShort();
            for (int j = 0; j < childLength; j++) {
                // recordStride - slotCount equals childOffset, so link indices fill the tail of
                // the record.
                entryData[base + recordStride - slotCount + j] = DataReader.readShort();
            }
            for (int j = childLength; j < slotCount; j++) {
                entryData[base + recordStride - slotCount + j] = -1;
            }
        }
        short linkCount = DataReader.readShort();
        linkData = new short[linkCount * linkStride];
        for (int i = 0; i < linkCount; i++) {
            int base = i * linkStride;
            linkData[base + 0] = DataReader.readShort();
            linkData[base + 1] = DataReader.readShort();
            // readByte is narrowed to short here, so byte values keep their sign.
            linkData[base + 2] = (short) DataReader.readByte();
            short extraLength = DataReader.readShort();
            for (int j = 0; j < extraLength; j++) {
                linkData[base + linkStride - extraCount + j] = DataReader.readShort();
            }
            for (int j = extraLength; j < extraCount; j++) {
                linkData[base + linkStride - extraCount + j] = -1;
            }
        }
        short actionCount = DataReader.readShort();
        // Six ints per action: target value index, operand, mode, op, compare value, compare kind.
        actions = new int[actionCount * 6];
        for (int i = 0; i < actionCount; i++) {
            int base = i * 6;
            actions[base + 0] = DataReader.readShort();
            actions[base + 1] = DataReader.readInt();
            actions[base + 2] = DataReader.readByte();
            actions[base + 3] = DataReader.readByte();
            actions[base + 4] = DataReader.readInt();
            actions[base + 5] = DataReader.readByte();
        }
        applyEntry(0);
    }

    private static void resetState() {
        busy = false;
        confirmMode = false;
        bonusData = null;
        names = null;
        entryCount2 = 0;
        entryData = null;
        linkData = null;
        actions = null;
        activeSlots = null;
        slotStates = null;
        lastLevel = 0;
        activeCount = 0;
        helpText = new StringBuffer();
        pendingText = new StringBuffer();
        for (int i = 0; i < 10; i++) {
            descBuffers[i] = new StringBuffer();
        }
        for (int i = 0; i < 15; i++) {
            lineBuffers[i] = new StringBuffer();
        }
    }

    private static void resetProgress() {
        busy = false;
        confirmMode = false;
        lastLevel = 0;
        for (int i = 0; i < entryCount2; i++) {
            int base = i * 6;
            // Committed and working values are restored from their initial field 1 before
            // replaying entry 0.
            bonusData[base + 2] = bonusData[base + 1];
            bonusData[base + 3] = bonusData[base + 1];
        }
        applyEntry(lastLevel);
        finished = false;
    }

    private static void buildNames() {
        keyCount = entryCount2;
        savedValues = new int[keyCount];
        keys = new String[keyCount];
        for (int i = 0; i < keyCount; i++) {
            // Entries with empty names leave a null key. indexOfName never matches null, so these
            // are never carried over.
            if (names[i].length() > 0) {
                readBuffer.setLength(0);
                readBuffer.append(names[i]);
                keys[i] = readBuffer.toString();
                savedValues[i] = getEntryValue(i, 2);
            }
        }
    }

    private static void applyEntry(int entry) {
        int base = entry * recordStride;
        // Text ids are queued before buildLines so the lookups below can find them.
        addPendingLine(entryData[base + 1]);
        addPendingLine(entryData[base + 2]);
        if (entryData[base + 3] != -1) {
            addPendingLine(entryData[base + 4]);
        }
        for (int i = 0; i < stateCount; i++) {
            slotStates[i] = entryData[base + fieldOffset + i];
        }
        activeCount = 0;
        for (int i = 0; i < slotCount; i++) {
            if (entryData[base + childOffset + i] != -1) {
                activeSlots[activeCount] = entryData[base + childOffset + i];
                addPendingLine(getLinkData(activeSlots[activeCount], 1));
                // A link is kept only if its field 2 is 0 or its conditions pass. A rejected link
                // leaves activeCount unchanged, so the next accepted link overwrites its
                // activeSlots entry.
                if (!(getLinkData(activeSlots[activeCount], 2) == 0 || isSlotAvailable(activeCount))) {
                    continue;
                }
                addPendingLine(getLinkData(activeSlots[activeCount], 1));
                activeCount++;
            } else {
                descBuffers[i].setLength(0);
            }
        }
        focused = -1;
        buildLines();
        // With no selectable link left, the stage is marked finished.
        if (activeCount == 0) {
            finished = true;
        } else {
            for (int i = 0; i < activeCount; i++) {
                copyBuffer(descBuffers[i], lookupBuffer(linkData[activeSlots[i] * linkStride + 1]));
            }
        }
        copyBuffer(helpText, lookupBuffer(entryData[base + 1]));
        copyBuffer(pendingText, lookupBuffer(entryData[base + 2]));
    }

    private static int getEntryValue(int entry, int field) {
        return bonusData[entry * 6 + field];
    }

    private static int getLinkValue(String name, int field) {
        // Returns -1 for an unknown name; otherwise returns the value's field 2.
        if (indexOfName(name) < 0) {
            return -1;
        }
        return getEntryValue(indexOfName(name), 2);
    }

    private static void setEntryValue(int entry, int field, int value) {
        // A negative index, such as a failed indexOfName, makes this a no-op.
        if (entry >= 0) {
            bonusData[entry * 6 + field] = value;
        }
    }

    private static void setValueByName(String name, int field, int value) {
        setEntryValue(indexOfName(name), 2, value);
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

    private static int applyOperation(int current, int op, int operand) {
        switch (op) {
            case 1:
                return current + operand;
            case 2:
                return current - operand;
            case 3:
                return current * operand;
            case 4:
                // An operand of 0 throws ArithmeticException.
                return current / operand;
            case 5:
                return operand;
            case 6:
                // The operand is divided by 100 before multiplying, in integer arithmetic: an
                // operand of 150 gives current * 1, and any operand below 100 gives 0.
                return current * (operand / 100);
            case 7:
                return current;
            default:
                // Unknown ops yield 0, which replaces the current value.
                return 0;
        }
    }

    private static void runAction(int action) {
        int target = getActionData(action, 0);
        int current = getEntryValue(target, 3);
        int operand = getActionData(action, 1);
        int mode = getActionData(action, 2);
        int op = getActionData(action, 3);
        switch (mode) {
            case 0:
                // Mode 0 uses the operand as a literal value.
                setEntryValue(target, 3, applyOperation(current, op, operand));
                setEntryValue(target, 5, op);
                return;
            case 2:
                // operand names another entry whose value is used
                setEntryValue(target, 3, applyOperation(current, op, getEntryValue(operand, 2)));
                setEntryValue(target, 5, op);
                return;
            // Other modes change nothing.
            default:
                return;
        }
    }

    private static boolean checkCondition(int action) {
        int op = getActionData(action, 5);
        int target = getActionData(action, 0);
        int value = getActionData(action, 4);
        switch (op) {
            case 0:
                // Kind 0 runs the action unconditionally.
                runAction(action);
                return true;
            case 1:
                if (getEntryValue(target, 3) > value) {
                    runAction(action);
                    return true;
                }
                return false;
            case 2:
                if (getEntryValue(target, 3) < value) {
                    runAction(action);
                    return true;
                }
                return false;
            case 3:
                if (getEntryValue(target, 3) == value) {
                    runAction(action);
                    return true;
                }
                return false;
            case 4:
                if (getEntryValue(target, 3) != value) {
                    runAction(action);
                    return true;
                }
                return false;
            default:
                // Unknown compare kinds pass without running the action.
                return true;
        }
    }

    private static boolean isSlotAvailable(int slot) {
        // Working values (field 3) are reset from field 2 on every check. Conditions run actions
        // that change field 3, so each condition sees the effects of the ones before it.
        for (int i = 0; i < entryCount2; i++) {
            setEntryValue(i, 3, getEntryValue(i, 2));
        }
        for (int i = 0; i < extraCount; i++) {
            int action = getLinkData(activeSlots[slot], (linkStride - extraCount) + i);
            if (action != -1 && !checkCondition(action)) {
                return false;
            }
        }
        int entry = getLinkData(activeSlots[slot], 0);
        for (int i = 0; i < stateCount; i++) {
            int state = getEntryData(entry, fieldOffset + i);
            if (state != -1 && !checkCondition(state)) {
                return false;
            }
        }
        return true;
    }

    private static int indexOfName(String name) {
        int count = entryCount2;
        for (int i = 0; i < count; i++) {
            if (names[i].equals(name)) {
                return i;
            }
        }
        return -1;
    }

    private static boolean isPendingChoice() {
        // A finished stage counts as a pending choice only in banks 1 and 2.
        if (finished && (bankIndex == 1 || bankIndex == 2)) {
            return true;
        }
        return false;
    }

    private static void loadSaveState() {
        // bankIndex must be read before loadStageData, which uses it to choose the resources.
        bankIndex = readInt();
        lastLevel = readInt();
        loadStageData();
        int i = 0;
        int base = 0;
        // Saved values come in pairs, field 2 then field 1. Field 3 is not stored because
        // isSlotAvailable rebuilds it from field 2.
        while (i < entryCount2) {
            bonusData[base + 2] = readInt();
            bonusData[base + 1] = readInt();
            i++;
            base += 6;
        }
        // loadStageData already applied entry 0; this replays the saved entry over it.
        applyEntry(lastLevel);
    }

    private static int readStoredValue() {
        try {
            RecordStore store = RecordStore.openRecordStore(recordStoreName, true);
            // Record 1 holds a single byte. If reading it fails, a new record holding MAX_TRY_PLAY
            // is added and that value is returned.
            store.getRecord(1, recordBuffer2, 0);
            if (recordBuffer2 != null) {
                store.closeRecordStore();
                return recordBuffer2[0];
            }
            // The cast keeps only the low 8 bits, and the value read back is a signed byte.
            recordBuffer2[0] = (byte) GameCanvas.MAX_TRY_PLAY;
            store.addRecord(recordBuffer2, 0, 1);
            store.closeRecordStore();
            return GameCanvas.MAX_TRY_PLAY;
        } catch (Exception e) {
            try {
                recordBuffer2[0] = (byte) GameCanvas.MAX_TRY_PLAY;
                RecordStore store = RecordStore.openRecordStore(recordStoreName, true);
                store.addRecord(recordBuffer2, 0, 1);
                store.closeRecordStore();
            } catch (Exception ignored) {
            }
            return GameCanvas.MAX_TRY_PLAY;
        }
    }

    // Ends the session once the time limit, extended by any paused time, has run out.
    public static void updateTimer() {
        if (paused) {
            paused = false;
            // Time spent paused since lastTick extends the limit. A 5000 ms pause pushes the
            // deadline back by 5000 ms.
            int val = (int) (System.currentTimeMillis() - lastTick);
            timeLimit += val;
        }
        int nowTime = (int) (System.currentTimeMillis() - startTime);
        // The comparison is strict, so the session still runs at exactly the limit.
        if (timeLimit < nowTime) {
            AppBootstrapEntry.gameState = 0;
            screenState = -31;
            timerActive = false;
        }
    }
}
