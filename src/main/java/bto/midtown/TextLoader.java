/*
 * Holds game text as a table of lines read from a resource; the static int arrays are indexes into
 * that table for each screen. loadText fills lines with 124 lines, while loadWrapped reads 72
 * lines from another file, wraps long ones to a pixel width in the small font and flags entries
 * from lines that begin with '$'. Both read through readLine, which splits on a carriage return
 * followed by one more byte.
 */
package bto.midtown;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;

public final class TextLoader {

    /**
     * These indexes refer to lines, so they are usable only after loadText.
     */
    public static final int[] helpLines =
            { 9, 10, 11, 12, 14, 15 };
    public static final int[] wonTitles =
            { 19, 19, 18, 18 };
    public static final int[] lostTitles =
            { 21, 21, 20, 20 };
    public static final int[] optionLines =
            { 38, 39, 40, 41 };
    public static final int[] missionHeaders =
            { 46, 47 };
    public static final int[] carStatLabels =
            { 49, 50, 51, 52 };
    public static final int[] pauseItems =
            { 45, 23, 26 };
    public static final int[] loadingTexts =
            { 56, 57, 58, 58 };
    public static final int[] frameSetD =
            { 63, 64, 65, 66 };
    public static final int[] recordTitles =
            { 67, 68 };
    public static final int[] digitFrames =
            { 77, 78, 79, 80 };
    public static final int[] stageNames =
            { 81, 85, 89, 93 };
    public static final int[] briefings =
            { 97, 101 };
    public static final int[] successTexts =
            { 105, 109 };
    public static final int[] failureTexts =
            { 113, 117 };
    public static final int[] menuItems =
            { 2, 4, 3, 5, 6, 7 };

    public static String[] lines;

    public static int[] checkpointMessages;

    static {
        checkpointMessages = new int[] { 53, 54, 55, 55 };
    }

    public static final void loadText(String path) {
        lines = new String[124];
        readLines(path, lines, 124);
    }

    /**
     * Returns how many out entries were written, counting the blankCount leading empty strings;
     * out and flags must hold every wrapped piece. Any exception, including a missing resource,
     * ends reading and the count so far is returned.
     */
    public static final int loadWrapped(String path, String[] out,
            boolean[] flags, int width, int blankCount) {
        InputStream stream = path.getClass().getResourceAsStream(path);
        int n = 0;
        for (int i = 0; i < blankCount; i++) {
            out[n++] = "";
        }
        try {
            for (int i = 0; i < 72; i++) {
                String line = readLine(stream);
                // The '$' marker is stripped from the stored text and kept only in flags.
                boolean marked = line.length() > 0 && line.charAt(0) == '$';
                if (marked) {
                    line = line.substring(1);
                }
                int end;
                // Ten pixels of margin come off width; a line that fits goes in unchanged as one
                // entry.
                if (SaveData.smallFont.stringWidth(line) > width - 10) {
                    end = wrapLine(line, width - 10, SaveData.smallFont,
                            out, n);
                } else {
                    out[n] = line;
                    end = n + 1;
                }
                // Every piece of a wrapped line inherits that line's marker.
                for (int k = n; k < end; k++) {
                    flags[k] = marked;
                }
                n = end;
                System.gc();
            }
            stream.close();
        } catch (Exception e) {
        }
        return n;
    }

    /**
     * Splits text greedily at spaces, storing pieces into out from index and returning the next
     * free index. Text with no space is stored whole even if too wide. Each piece ends before a
     * space and the next begins after it, so break spaces are dropped; after the last space the
     * remainder forms the final piece.
     */
    private static final int wrapLine(String text, int maxWidth, Font font,
            String[] out, int index) {
        if (text.indexOf(' ', 0) == -1) {
            out[index++] = text;
            return index;
        }
        int space = 0;
        int lastSpace = 0;
        for (int start = 0; start < text.length(); start = lastSpace + 1) {
            int end;
            if (space != -1) {
                lastSpace = space;
                space = text.indexOf(' ', lastSpace + 1);
                while (space != -1 && font.stringWidth(
                        text.substring(start, space - 1)) < maxWidth) {
                    lastSpace = space;
                    space = text.indexOf(' ', lastSpace + 1);
                }
                if (space == -1 && font.stringWidth(
                        text.substring(start, text.length())) < maxWidth) {
                    lastSpace = text.length();
                }
                end = lastSpace;
            } else {
                lastSpace = text.length();
                end = lastSpace;
            }
            out[index++] = text.substring(start, end);
        }
        return index;
    }

    /**
     * An IOException ends reading quietly, leaving later entries as they were, which is null in
     * the fresh array from loadText.
     */
    private static final void readLines(String path, String[] out, int count) {
        InputStream stream = path.getClass().getResourceAsStream(path);
        try {
            for (int i = 0; i < count; i++) {
                out[i] = readLine(stream);
            }
            stream.close();
        } catch (IOException e) {
        }
    }

    /**
     * Each byte becomes one char with no charset decoding; reading stops at '\r' and the next
     * byte, expected to be '\n', is discarded.
     */
    private static final String readLine(InputStream stream) throws IOException {
        StringBuffer buffer = new StringBuffer();
        char ch;
        while ((ch = (char) stream.read()) != '\r') {
            buffer.append(ch);
        }
        stream.read(); // consume \n
        return buffer.toString();
    }

}
