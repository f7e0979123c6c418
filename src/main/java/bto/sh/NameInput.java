package bto.sh;

// Multi-tap name entry: repeated presses of one digit key cycle through its
// letters; the pending letter is taken by another key or after a moment.
public final class NameInput {

    /**
     * Indexed by digit; key 0 gives a space, then '0'.
     */
    private static final String[] keyLetters = {
        " 0", "1", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9"
    };
    // frames (of about 66 ms) before the pending letter is taken
    private static final int commitFrames = 15;

    private final int maxLength;
    private final StringBuffer text;
    private boolean untouched;
    private int pendingKey;
    private int pendingIndex;
    private int pendingFrames;

    public NameInput(int maxLength, String text) {
        this.maxLength = maxLength;
        this.text = new StringBuffer(text);
        untouched = true;
        pendingKey = -1;
    }

    public final String getText() {
        return text.toString();
    }

    // The name as typed so far, the pending letter included.
    public final String getName() {
        char pending = getPendingChar();
        return pending == '\0' ? getText() : getText() + pending;
    }

    public final char getPendingChar() {
        if (pendingKey == -1) {
            return '\0';
        }
        return keyLetters[pendingKey].charAt(pendingIndex);
    }

    public final void appendDigit(int keyCode) {
        // 48 is the code of '0', so digit keys map to 0 to 9 and all other codes are ignored.
        int key = keyCode - 48;
        if (key < 0 || key > 9) {
            return;
        }
        if (untouched) {
            // the first key replaces the text the field started with
            text.setLength(0);
            untouched = false;
        }
        if (key == pendingKey) {
            // The same key cycles its letters. For example, '2' pressed 3 times gives 'C', 4 gives
            // '2', and 5 gives 'A' again. Each press restarts the commit countdown.
            pendingIndex = (pendingIndex + 1) % keyLetters[key].length();
            pendingFrames = 0;
            return;
        }
        commitPending();
        // A new letter starts only while there is room, so the text plus the pending letter never
        // exceeds maxLength.
        if (text.length() < maxLength) {
            pendingKey = key;
            pendingIndex = 0;
            pendingFrames = 0;
        }
    }

    public final void backspace() {
        untouched = false;
        // The pending letter goes first; committed text is only cut when nothing is pending.
        if (pendingKey != -1) {
            pendingKey = -1;
        } else if (text.length() > 0) {
            text.setLength(text.length() - 1);
        }
    }

    public final void updateCursor() {
        // Called once per frame; after 15 frames without a press the letter is taken.
        if (pendingKey != -1 && ++pendingFrames >= commitFrames) {
            commitPending();
        }
    }

    private final void commitPending() {
        if (pendingKey != -1) {
            text.append(getPendingChar());
            pendingKey = -1;
        }
    }
}
