package main;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.junit.BeforeClass;
import org.junit.Test;

public class StageLoaderTest {
    @BeforeClass
    public static void emulator() {
        Emu.init(); // Assets makes its fonts
    }

    private static void load(String text) throws IOException {
        // getBytes uses the platform charset; these texts are plain ASCII.
        StageLoader.load(new ByteArrayInputStream(text.getBytes()));
    }

    @Test
    public void shippedStagesFillTheRowsStartLevelReads() throws Exception {
        // Stage files 1 to 20. Stage s reads entries 2s and 2s+1 of the position tables.
        for (int s = 0; s < 20; s++) {
            String name = "/stageInfo/" + (s + 1) + ".btb";
            StageLoader.load(getClass().getResourceAsStream(name));
            assertEquals(name, 4, Assets.ballInfo.length);
            assertEquals(name, 3, Assets.finishInfo.length);
            // the ball starts where the stage view puts it, the goal where the target is drawn
            assertEquals(name, Assets.startPositions[2 * s], Assets.ballInfo[0]);
            assertEquals(name, Assets.startPositions[2 * s + 1], Assets.ballInfo[1]);
            assertEquals(name, Assets.targetPositions[2 * s], Assets.finishInfo[0]);
            assertEquals(name, Assets.targetPositions[2 * s + 1], Assets.finishInfo[1]);
            // the goal's mass class picks 2000, 1000 or 500
            assertTrue(name, Assets.finishInfo[2] >= 0 && Assets.finishInfo[2] <= 2);
            for (short[] row : Assets.staticObjects) {
                assertEquals(name, 15, row.length);
                // Column 0 must be 0, 1 or 2.
                assertTrue(name, row[0] >= 0 && row[0] <= 2);
                // polygon vertices sit at 4 + 2j and must end before the material in column 12
                assertTrue(name, row[0] != 2 || row[3] >= 3 && row[3] <= 4);
                // 999 is accepted in column 12 besides 0 to 2.
                assertTrue(name, row[12] >= 0 && row[12] <= 2 || row[12] == 999);
                // a one-shot velocity, times 10000, would throw the ball through the walls
                assertEquals(name, 0, row[13]);
                assertEquals(name, 0, row[14]);
            }
            for (short[] row : Assets.movableObjects) {
                assertEquals(name, 8, row.length);
                assertTrue(name, row[0] >= 0 && row[0] <= 2);
            }
            // slotX holds at most ten inventory items
            assertTrue(name, Assets.movableObjects.length <= 10);
        }
    }

    @Test
    public void theCheckRefusesTheStageFile() {
        // getResourceStream gives nothing before the splash has run
        RuntimeException e = assertThrows(RuntimeException.class, () -> StageLoader.load("/stageInfo/1.btb"));
        assertEquals("cannot open /stageInfo/1.btb", e.getMessage());
    }

    @Test
    public void commentsBlankLinesAndALastLineWithoutNewline() throws Exception {
        // Covers CRLF endings, a comment right after a number, a blank line, leading spaces and a
        // last line with no newline. finish comes after static, so row order is free.
        load("# head\r\nball 1 -2 3 4# tail\n\n  static 0 1 2 3 4 5 6 7 8 9 10 11 12 13 14\nfinish 5 6 0");
        assertArrayEquals(new short[] { 1, -2, 3, 4 }, Assets.ballInfo);
        assertArrayEquals(new short[] { 5, 6, 0 }, Assets.finishInfo);
        assertEquals(1, Assets.staticObjects.length);
        assertEquals(14, Assets.staticObjects[0][14]);
        assertEquals(0, Assets.movableObjects.length);
    }

    @Test
    public void badFilesLeaveTheTablesUntouched() throws Exception {
        // A valid load first gives tables whose identity is checked after each refusal.
        load("ball 1 2 3 4\nfinish 5 6 1\nmovable 0 0 0 0 1000 0 40 8\n");
        short[][] statics = Assets.staticObjects;
        short[][] movables = Assets.movableObjects;
        short[] finish = Assets.finishInfo;
        short[] ball = Assets.ballInfo;
        String[] bad = {
            "ball 1 2 3 4\nfinish 5 6 1\nwall 1 2\n", // unknown row
            "ball 1 2 3\nfinish 5 6 1\n", // too few numbers
            "ball 1 2 3 4 5\nfinish 5 6 1\n", // too many
            "ball 1 2 3 x\nfinish 5 6 1\n", // not a number
            "ball 1 2 3 40000\nfinish 5 6 1\n", // past a short
            "finish 5 6 1\n", // no ball
            "ball 1 2 3 4\n", // no finish
        };
        for (String text : bad) {
            try {
                load(text);
                fail(text);
            } catch (IOException e) {
                // refused
            }
            // A refused file publishes nothing, not even the rows read before the bad one.
            assertSame(statics, Assets.staticObjects);
            assertSame(movables, Assets.movableObjects);
            assertSame(finish, Assets.finishInfo);
            assertSame(ball, Assets.ballInfo);
        }
    }
}
