package main;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Reads a stage file into Assets.staticObjects, movableObjects, finishInfo and ballInfo. The file
 * is plain ASCII text with one row per line: a label, then whitespace-separated integers.
 *
 * <pre>
 * ball x y vx vy                   4 values, one row
 * finish x y massClass             3 values, one row
 * static shape x y ... vx vy       15 values, any number of rows
 * movable shape 0 0 0 mass 0 w h   8 values, any number of rows
 * </pre>
 *
 * A '#' starts a comment that runs to the end of the line. Blank lines are skipped.
 */
public final class StageLoader {
    /**
     * Opens the file through GameCanvas.getResourceStream, which gives null until the splash
     * phase has run. A missing or malformed file throws, and the tables stay null. The class is
     * passed so the path resolves from the jar root on hosts where String's loader would not.
     */
    public static void load(String path) {
        InputStream in = GameCanvas.getResourceStream(StageLoader.class, path);
        if (in == null)
            throw new RuntimeException("cannot open " + path);
        try {
            // Parse errors come back as RuntimeException with the path in front, so the message
            // names the file.
            load(in);
        } catch (IOException e) {
            throw new RuntimeException(path + ": " + e.getMessage());
        } finally {
            // The stream is closed even after a parse error. A failure while closing is only
            // printed, so it does not replace the first error.
            try {
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Parses a whole stage file. The tables in Assets are set only once every row has been read.
     */
    static void load(InputStream in) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buf = new byte[256];
        int n;
        // The whole file is read into memory before parsing starts.
        while ((n = in.read(buf)) > 0)
            baos.write(buf, 0, n);
        byte[] text = baos.toByteArray();

        Vector statics = new Vector();
        Vector movables = new Vector();
        short[] finish = null;
        short[] ball = null;
        Vector tokens = new Vector();
        int line = 1;
        int start = -1;
        boolean comment = false;
        // The end of the text counts as one more line end, so the last row needs no newline.
        for (int i = 0; i <= text.length; i++) {
            // The & 0xff keeps bytes above 127 positive, so they count as token characters and not
            // as separators.
            int c = i < text.length ? text[i] & 0xff : '\n';
            // A token ends at a space, a control character or '#', so the number before a comment
            // is kept. For example, "ball 1 2 3 4#x" still gives four numbers.
            if (start >= 0 && (c <= ' ' || c == '#')) {
                tokens.addElement(new String(text, start, i - start));
                start = -1;
            }
            // By now the last token of the line has been added above, so the row is complete.
            if (c == '\n') {
                if (tokens.size() > 0) {
                    String label = (String) tokens.elementAt(0);
                    if (label.equals("ball")) {
                        // A second ball or finish row replaces the first. Static and movable rows
                        // pile up in file order.
                        ball = row(tokens, 4, line);
                    } else if (label.equals("finish")) {
                        finish = row(tokens, 3, line);
                    } else if (label.equals("static")) {
                        statics.addElement(row(tokens, 15, line));
                    } else if (label.equals("movable")) {
                        movables.addElement(row(tokens, 8, line));
                    } else {
                        throw new IOException("line " + line + ": unknown row " + label);
                    }
                    tokens.removeAllElements();
                }
                comment = false;
                line++;
            } else if (c == '#') {
                comment = true;
            } else if (!comment && c > ' ' && start < 0) {
                start = i;
            }
        }
        // This check runs only after the whole file is read. Any throw leaves Assets as it was.
        if (ball == null || finish == null)
            throw new IOException("missing ball or finish row");

        short[][] staticRows = new short[statics.size()][];
        statics.copyInto(staticRows);
        short[][] movableRows = new short[movables.size()][];
        movables.copyInto(movableRows);
        Assets.staticObjects = staticRows;
        Assets.movableObjects = movableRows;
        Assets.finishInfo = finish;
        Assets.ballInfo = ball;
    }

    // Converts the numbers after the label, which must be exactly count of them.
    private static short[] row(Vector tokens, int count, int line) throws IOException {
        if (tokens.size() != count + 1)
            throw new IOException("line " + line + ": " + tokens.elementAt(0) + " needs "
                    + count + " numbers, not " + (tokens.size() - 1));
        short[] values = new short[count];
        for (int i = 0; i < count; i++) {
            String token = (String) tokens.elementAt(i + 1);
            int value;
            try {
                value = Integer.parseInt(token);
            } catch (NumberFormatException e) {
                // MAX_VALUE does not fit a short, so text that is not a number fails the check
                // below.
                value = Integer.MAX_VALUE;
            }
            // Anything that is not a number or does not fit a short is refused.
            if (value != (short) value)
                throw new IOException("line " + line + ": bad number " + token);
            values[i] = (short) value;
        }
        return values;
    }
}
