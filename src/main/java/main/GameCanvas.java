/*
 * Runs a MIDP physics puzzle on one canvas: the player places movable objects on a stage, launches
 * a ball, and clears the stage when the goal body, tied by a joint, is pushed more than one world
 * unit from its home spot. The (MIDlet, int) constructor runs a splash phase: it decrypts a
 * bundled resource into a string table and a splash image, and run counts splash frames until
 * verifyState reaches 1 and control returns to the MIDlet. The BTB constructor starts the game
 * phase, in which keyPressed reacts to keys and calls changeState, which sets the soft-key labels
 * and loads or frees that screen's images. Meanwhile run advances loading, stage scrolling and
 * physics every 5 ms, and paint draws whatever screenState and gameMode select. Stage data flows
 * from StageLoader into Assets, startLevel turns it into World bodies, and drawGameField renders
 * them over a background that loading halves into a small buffer.
 */
package main;

import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import unnamed.BodyList;
import unnamed.BoxShape;
import unnamed.Body;
import unnamed.CircleShape;
import unnamed.Geometry;
import unnamed.Joint;
import unnamed.Mat2;
import unnamed.Overlap;
import unnamed.Pair;
import unnamed.Segment;
import unnamed.Shape;
import unnamed.ShapeBase;
import unnamed.StaticBody;
import unnamed.StepListener;
import unnamed.Sweep;
import unnamed.World;

/**
 * Input and drawing arrive through keyPressed, keyReleased and paint, called by the platform,
 * while run executes on its own thread; both work on the same fields, and flags such as
 * restartRequested and the loading steps move the heavy rebuilding into run.
 */
public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Stage files give positions and sizes in their own units; multiplying by INVERSE_SCALE, the
     * reciprocal of SCALE computed in the static initializer, turns them into world units, while
     * SCALE itself only sizes the eight points of winShape.
     */
    private static final FixedVector SCALE;
    private static final FixedVector INVERSE_SCALE;
    /**
     * SIXTY_FIXED is the y part of the world's gravity vector; FIVE_FIXED is the radius of both
     * the ball and the goal circle, and the ball radius subtracted when targetDistance is
     * computed.
     */
    private static final FixedVector SIXTY_FIXED;
    private static final FixedVector FIVE_FIXED;
    private static byte selectedStageIndex;
    /**
     * Shared builder for resource paths; every user appends a path, reads it and then calls
     * clearPathBuffer, otherwise the next path would be appended to the old one.
     */
    private StringBuffer pathBuffer;
    /**
     * Current screen. The values used are 0 logo, 1 menu, 2 play, 5 stage clear, 9 and 14 the two
     * text screens of the menu, 11 loading, 13 stage select, 15 a generic yes/no, 16 tutorial, 18
     * pause, 19 and 20 music choice.
     */
    private static byte screenState;
    private static byte stageIndex;
    /**
     * Last bitmask read from KeyInput.getState; the code treats 0x1, 0x2, 0x4 and 0x8 as up, down,
     * left and right movement and 0x20 and 0x40 as the two rotation directions.
     */
    private int keyState;
    /**
     * The game loop only advances and repaints while this is true, and keyPressed ignores input
     * while it is false.
     */
    public static boolean isVisible;
    /**
     * Ends the game loop in run; unless debugMode is set, run then starts a new thread with the
     * flag cleared.
     */
    public static boolean stopRequested;
    public static boolean debugMode;
    /**
     * Created once; every caller of startLevel clears it first, so each level build starts from an
     * empty world.
     */
    private World world;
    private Thread gameThread;
    /**
     * Created by startLevel on every start; it enters the world only at launch, after the placed
     * bodies have come to rest.
     */
    private Body ballBody;
    /**
     * The goal circle; built on a fresh start, kept and reset on a restart, and tied by joint to
     * the first body in the world.
     */
    private Body goalBody;
    /**
     * Home position of the goal in world units; before launch the goal is snapped back here, and
     * after launch a displacement of more than 1 clears the stage.
     */
    private FixedVector goalHomeX;
    private FixedVector goalHomeY;
    /**
     * Top-left corner, in field pixels, of the 176 by 208 window copied to the screen from the 352
     * square field; clampCamera keeps it inside the field.
     */
    private int cameraX;
    private int cameraY;
    /**
     * Body being carried in mode 3 or acted on through the buttons in mode 4.
     */
    private Body selectedBody;
    /**
     * Movable objects of the stage in inventory order, placed or not; inInventory tells them
     * apart. The list survives a restart so placements can be kept.
     */
    private BodyList bodies;
    /**
     * Eight-point polygon used for every movable object of kind 2, created once on the first stage
     * load and then reused.
     */
    private Shape winShape;
    /**
     * (x, width) pairs for each inventory slot, filled by computeSlotPositions; a circle stores
     * its radius as its width.
     */
    private int[] slotX;
    /**
     * Top and height of the red outline drawn around the selected inventory slot.
     */
    private int highlightY;
    private int highlightHeight;
    /**
     * Three (x, y) screen points of the action buttons in mode 4, computed from HAND_OFFSETS
     * around the selected body's screen position.
     */
    private int[] handPoints;
    /**
     * Offsets (0, -25), (30, 15) and (-30, 15): one button above the body and two below it, to the
     * right and to the left.
     */
    private static final int[] HAND_OFFSETS;
    /**
     * Sub-mode of the play screen: 0 start prompt, 1 panning, 2 inventory strip, 3 carrying a
     * body, 4 action buttons around a placed body, 5 launch (first waiting for bodies to settle,
     * then simulating), 6 restart or leave confirmation.
     */
    private byte gameMode;
    /**
     * Mode to return to when the confirmation menu of mode 6 closes.
     */
    private byte previousMode;
    /**
     * Rotation of the carried body in degrees, changed 5 at a time and converted to radians when
     * applied.
     */
    private int handAngle;
    /**
     * Joint between the goal and the first body in the world, rebuilt by every startLevel.
     */
    private Joint joint;
    /**
     * True from the launch key until the placed bodies rest; during that time the ball is not in
     * the world and the world steps as it does before launch.
     */
    private boolean awaitingLaunch;
    /**
     * Selected action button in mode 4: 0 moves the body again, 1 returns it to the inventory, 2
     * leaves it in place.
     */
    private byte handIndex;
    /**
     * Index into bodies of the highlighted inventory slot.
     */
    private byte slotCursor;
    /**
     * Carried body's position in world units during mode 3.
     */
    private int cursorX;
    private int cursorY;
    /**
     * True while the reset-progress question is open on stage select.
     */
    private boolean resetMenuOpen;
    /**
     * Selected option in the two-choice menus: 0 the upper option, 1 the lower.
     */
    private byte menuSelection;
    /**
     * The three stages open besides the cleared ones: the lowest-numbered uncleared stages.
     */
    private static byte[] unlockedSlots;
    /**
     * Set by a stage move to animate the arrow on that side; run clears both after 7 ticks.
     */
    private boolean scrollingLeft;
    private boolean scrollingRight;
    /**
     * Next loading step, 0 to 5; paint also shows it as the number of loaded heads.
     */
    private int loadStep;
    /**
     * Tutorial page, 0 to 6, matching /teach/<n>.png.
     */
    private int teachIndex;
    /**
     * Factor 2 applied to world coordinates when drawing in the big view; modes 0, 5 and 6 draw at
     * world size on the small background.
     */
    private FixedVector renderScale;
    private boolean drawIconFlag;
    private int startX;
    private int startY;
    /**
     * X of the first copy of the scrolling hint; 176, the screen width, starts it just off the
     * right edge.
     */
    private int scrollOffset;
    /**
     * Hint shown for the current mode on stages 0 to 2, with its width in pixels kept in hintWidth
     * for wrapping.
     */
    private String hintText;
    private int hintWidth;
    /**
     * Set when everything comes to rest after launch without the goal moving; cleared by
     * startLevel.
     */
    private boolean levelFailed;
    /**
     * Which question the confirmation menu asks: 0 restart the level, 1 leave to stage select.
     */
    private byte confirmChoice;
    /**
     * Music choice made on screens 19 and 20; musicSelectedSaved holds the value to restore when
     * screen 20 is cancelled.
     */
    private boolean musicEnabled;
    private boolean musicSelectedSaved;
    private int targetDistance;
    /**
     * Ticks since the last changeState on several screens, used for blinking and arrow animation;
     * the play screen wraps it at 100000.
     */
    private int frameCounter;
    /**
     * Held-key acceleration: moveCounter counts ticks with movement and moveStep is the current
     * step, back to 4 whenever no key is held.
     */
    private int moveCounter;
    private int moveStep;
    private boolean moved;
    /**
     * Set by keyPressed to restart the level; run rebuilds the level at the start of its next play
     * tick and clears it.
     */
    private boolean restartRequested;
    /**
     * Highlighted main-menu entry, 0 to 3.
     */
    private byte menuIndex;
    /**
     * Indexes into softKeyLabels for the left and right labels; -1 hides that side.
     */
    private byte leftSoftKey;
    private byte rightSoftKey;
    /**
     * When the logo screen began, for its 500 ms delay.
     */
    private long stateStartTime;
    /**
     * The field buffer: 352 square, twice the 176-unit world each way, so the big view can be
     * drawn at double size.
     */
    private Image offscreenImage;
    private Graphics offscreenGraphics;
    /**
     * Screen shown before the last change; loading uses it to tell a chosen stage (13) from the
     * next stage (5), and pause and the yes/no screen return to it.
     */
    private byte previousScreenState;
    private boolean pendingFlag;
    /**
     * Set when the logo screen starts; run then loads the menu images once and clears it.
     */
    private boolean needsMenuLoad;
    /**
     * Scroll position of the long help text, moved in steps of 9 and never below 0.
     */
    private int helpScroll;
    /**
     * [0] big ball, [1] big finish, [2] small ball, [3] small finish; setView picks the pair for
     * the view.
     */
    private Image[] spriteImages;
    private Image ballImage;
    private Image finishImage;
    /**
     * [0] holds the stage's big background; [1] is a 176 by 220 buffer whose top 176 rows get a
     * half-size copy of [0] and whose bottom 44 rows get the stage's small background image.
     */
    private Image[] backgroundImages;
    /**
     * Background drawn under the field: the big image in the big view, the small buffer in the
     * small view.
     */
    private Image backgroundCurrent;
    private Image[] actionButtons;
    private Image[] loadingImages;
    private Image borderImage;
    private Image confirmImage;
    private Image confirmTextImage;
    private Image[] stagePreviews;
    private Image[] arrowImages;
    private Image titleImage;
    private Image selectBorderImage;
    private Image skyImage;
    private Image lockImage;
    private Image menuBackground;
    private Image menuIcon;
    private Image stageTextImage;
    private Image numberImage;
    private Image clearImage;
    private Image transitionImage;
    private Image finishTextImage;
    private Image nextStageImage;
    private Image teachImage;
    private Image selectBackImage;
    private Image waitImage;
    private Image helpBackImage;
    private Image emptyImage;
    private Image loseImage;
    private Image logoImage;
    private Image menuTitleImage;
    private Image musicImage;
    private Image musicOffImage;
    private Image musicOnImage;
    /**
     * Graphics of the small background buffer, used while copying bands and the bottom strip
     * during loading.
     */
    private Graphics backgroundGraphics;
    // Integrity strings, filled from the decrypted resource and decoded one per frame while the splash is shown
    private static String[] verifyStrings;
    /**
     * Holds the raw 3213 bytes of the /_bb resource after class loading, then the decrypted
     * payload inside loadStringTable, and finally null.
     */
    private static byte[] encryptedData;
    /**
     * How many verifyStrings entries paint has decoded so far.
     */
    private int decodedCount = 0;
    /**
     * Splash frame length in ms; together with runLimit it sets how many splash frames run.
     */
    private int frameDelayMs;
    private long runLimit;
    /**
     * Counted splash time in ms, shared statically; it stops once it reaches runLimit.
     */
    private static long elapsedTime;
    /**
     * MIDlet of the splash phase, used to destroy it on failure, to hand control back and in
     * currentDisplayable.
     */
    private static MIDlet midlet;
    private Image splashImage;
    /**
     * Value that byte 0 of the encrypted resource must have for decryptData to accept it.
     */
    private byte headerMagic = 2;
    /**
     * RC4 permutation; rc4I and rc4J hold the two stream indexes between calls.
     */
    private final byte[] rc4State = new byte[256];
    private int rc4I;
    private int rc4J;
    /**
     * SHA-1 chaining state, five 32-bit words updated by each compressed block.
     */
    private int digestH0;
    private int digestH1;
    private int digestH2;
    private int digestH3;
    private int digestH4;
    /**
     * Bits already compressed; bytes still in the buffer are added only when padding.
     */
    private long digestLength;
    /**
     * Bytes waiting in digestBuffer, below 64 between calls.
     */
    private int digestBufferLength;
    private byte[] digestBuffer;
    private int[] digestWords;
    /**
     * 0 while the splash runs; incrementRunCounter raises it to 1 when the splash ends, and
     * hideNotify raises it again when called at exactly 1. Below 1, paint shows only the splash,
     * and the time, resource and displayable helpers return 0 or null.
     */
    private static int verifyState;
    private static int verifyA = -598366446;
    private static long verifyB = -1597112596L;
    private static int verifyC = -126577053;
    private static long verifyD = -500986963L;
    private static int verifyE = 19526;
    private static long verifyF = 1402502940L;
    private static int verifyG = -282501177;
    private static long verifyH = 1760009450L;
    private static int verifyI = 2094005527;
    private static long verifyJ = 3172581L;
    private static int verifyK = 466668252;
    private static long verifyL = -39796443L;
    private static int verifyM = 466668252;
    private static long verifyN = 163930757L;
    private static int verifyO = -39796443;
    private static long verifyP = -500986963L;
    private static int verifyQ = -136150828;
    private static long verifyR = -500986963L;
    private static int verifyS = 1333439271;
    private static long verifyT = 1319798952L;
    
    static {
        GameCanvas.verifyStrings = new String[20];
        GameCanvas.encryptedData = new byte[3213];
        GameCanvas.verifyState = 0;
        SCALE = new FixedVector(1363636L, -6L);
        INVERSE_SCALE = FixedVector.ONE.divide(GameCanvas.SCALE);
        SIXTY_FIXED = new FixedVector(60L);
        FIVE_FIXED = new FixedVector(5L);
        GameCanvas.selectedStageIndex = 20;
        // screenState starts at 2 rather than 0 so that the constructor's changeState(0) differs
        // from the current state and runs the logo setup.
        GameCanvas.screenState = 2;
        GameCanvas.stageIndex = 0;
        GameCanvas.isVisible = false;
        GameCanvas.stopRequested = false;
        GameCanvas.debugMode = false;
        // Button layout around a placed body: above, lower right and lower left.
        HAND_OFFSETS = new int[] { 0, -25, 30, 15, -30, 15 };
        // The first three stages are open before any is cleared; pickUnlockedSlots keeps this list
        // up to date later.
        GameCanvas.unlockedSlots = new byte[] { 0, 1, 2 };
        Object o = null;
        final byte[] buffer = new byte[3213];
        try {
            // The resource is read with a single read call into the 3213-byte buffer; on any
            // exception, including a missing resource, the buffer keeps its zeros and decryptData
            // later rejects the header byte.
            final InputStream resourceAsStream = "".getClass().getResourceAsStream("/_bb");
            resourceAsStream.read(GameCanvas.encryptedData);
            resourceAsStream.close();
        }
        catch (Exception ex) {}
    }
    
    /**
     * Game-phase constructor: builds the world and render buffers, shows the logo and starts
     * gameThread on run. Below verifyState 1, run takes the splash branch instead of the game
     * loop, so this belongs after the splash phase.
     */
    public GameCanvas(final BTB midlet) {
        this.pathBuffer = new StringBuffer();
        this.keyState = 0;
        // World with a gravity vector of (0, 60), two solver passes a step, and a broad phase of
        // 20-unit cells, each body widened by 5.
        this.world = new World(new Sweep(FixedVector.ZERO, GameCanvas.SIXTY_FIXED), 2, new StepListener(20, 5));
        this.gameThread = null;
        this.ballBody = null;
        this.goalBody = null;
        this.goalHomeX = new FixedVector();
        this.goalHomeY = new FixedVector();
        this.cameraX = 0;
        this.cameraY = 0;
        this.selectedBody = null;
        this.bodies = new BodyList();
        this.winShape = null;
        this.slotX = new int[20];
        this.highlightY = 55;
        this.highlightHeight = 60;
        this.handPoints = new int[6];
        this.gameMode = 0;
        this.previousMode = 0;
        this.handAngle = 0;
        this.joint = null;
        this.awaitingLaunch = false;
        this.handIndex = 0;
        this.slotCursor = 0;
        this.cursorX = 0;
        this.cursorY = 0;
        this.resetMenuOpen = false;
        this.menuSelection = 1;
        this.scrollingLeft = false;
        this.scrollingRight = false;
        this.loadStep = 0;
        this.teachIndex = 0;
        // Doubles world coordinates for the big view.
        this.renderScale = new FixedVector(2L);
        this.drawIconFlag = false;
        this.startX = 0;
        this.startY = 0;
        // The first hint starts at the right edge of the 176-pixel screen.
        this.scrollOffset = 176;
        this.hintText = Assets.hintTexts[0];
        this.hintWidth = 0;
        this.levelFailed = false;
        this.confirmChoice = -1;
        this.musicEnabled = false;
        this.musicSelectedSaved = false;
        this.targetDistance = 0;
        this.frameCounter = 0;
        this.moveCounter = 0;
        this.moveStep = 4;
        this.moved = false;
        this.menuIndex = 0;
        this.leftSoftKey = 0;
        this.rightSoftKey = 0;
        this.stateStartTime = 0L;
        this.offscreenImage = null;
        this.offscreenGraphics = null;
        this.previousScreenState = 0;
        this.pendingFlag = false;
        this.needsMenuLoad = false;
        this.helpScroll = 0;
        this.spriteImages = new Image[4];
        this.ballImage = null;
        this.finishImage = null;
        this.backgroundImages = new Image[2];
        this.backgroundCurrent = null;
        this.actionButtons = new Image[3];
        this.loadingImages = new Image[3];
        this.borderImage = null;
        this.confirmImage = null;
        this.confirmTextImage = null;
        this.stagePreviews = new Image[3];
        this.arrowImages = new Image[4];
        this.titleImage = null;
        this.selectBorderImage = null;
        this.skyImage = null;
        this.lockImage = null;
        this.menuBackground = null;
        this.menuIcon = null;
        this.stageTextImage = null;
        this.numberImage = null;
        this.clearImage = null;
        this.transitionImage = null;
        this.finishTextImage = null;
        this.nextStageImage = null;
        this.teachImage = null;
        this.selectBackImage = null;
        this.waitImage = null;
        this.helpBackImage = null;
        this.emptyImage = null;
        this.loseImage = null;
        this.logoImage = null;
        this.menuTitleImage = null;
        this.musicImage = null;
        this.musicOffImage = null;
        this.musicOnImage = null;
        this.backgroundGraphics = null;
        // The field buffer is twice the world in each direction; the small background buffer is
        // created here once and reused by every stage.
        this.offscreenImage = Image.createImage(352, 352);
        this.backgroundImages[1] = Image.createImage(176, 220);
        this.backgroundGraphics = this.backgroundImages[1].getGraphics();
        this.offscreenGraphics = this.offscreenImage.getGraphics();
        // The game draws its own soft-key labels, so the canvas takes the whole screen.
        this.setFullScreenMode(true);
        GameCanvas.stageIndex = 0;
        // Collision's pools are set up before startLevel or the world first calls into them.
        Collision.initPools();
        this.logoImage = Assets.loadImage("/logo.png");
        // currentTimeMillisIfReady gives 0 before verifyState reaches 1; changeState(0) on the
        // next line sets stateStartTime again anyway.
        this.stateStartTime = currentTimeMillisIfReady();
        this.changeState((byte)0);
        (this.gameThread = new Thread(this)).start();
    }
    
    /**
     * Loads the stage file for stageIndex into Assets through StageLoader; file numbers start at
     * 1, so stage index 0 reads /stageInfo/1.btb. The previous stage's arrays are dropped and
     * collected first so their memory can be reused.
     */
    private final void loadStageInfo() {
        Assets.movableObjects = null;
        Assets.staticObjects = null;
        Assets.finishInfo = null;
        Assets.ballInfo = null;
        System.gc();
        this.pathBuffer.append("/stageInfo/");
        this.pathBuffer.append(GameCanvas.stageIndex + 1);
        this.pathBuffer.append(".btb");
        StageLoader.load(this.pathBuffer.toString());
        this.clearPathBuffer();
    }
    
    /**
     * Builds the stage: ball, boundary walls, static objects, the movable inventory (kept as it
     * was on a restart), and the goal body with its joint. Requires loadStageInfo to have filled
     * Assets, and on a restart goalBody to exist.
     */
    private final void startLevel() {
        // Per-level input, cursor and counter state is reset before any body is built.
        this.levelFailed = false;
        this.slotCursor = 0;
        currentTimeMillisIfReady();
        // Forcing these flags keeps the run loop processing the new level.
        GameCanvas.isVisible = true;
        GameCanvas.stopRequested = false;
        this.moveCounter = 0;
        this.moveStep = 4;
        this.moved = false;
        this.frameCounter = 0;
        this.cursorX = 0;
        this.cursorY = 0;
        // The goal's home spot is stored in world units; run compares the goal's position with it
        // each tick to snap it back or to detect a clear.
        this.goalHomeX.set(Assets.finishInfo[0]);
        this.goalHomeX.multiplyAssign(GameCanvas.INVERSE_SCALE);
        this.goalHomeY.set(Assets.finishInfo[1]);
        this.goalHomeY.multiplyAssign(GameCanvas.INVERSE_SCALE);
        // startPositions holds (x, y) pairs per stage, doubled here for the big view.
        // setView(1) halves them again.
        final int pairIndex = GameCanvas.stageIndex << 1;
        this.startX = Assets.startPositions[pairIndex] << 1;
        this.startY = Assets.startPositions[pairIndex + 1] << 1;
        (this.ballBody = new Body("ball", new CircleShape(GameCanvas.FIVE_FIXED), new FixedVector(1000L))).fillColor = 0;
        final FixedVector ballX = new FixedVector(Assets.ballInfo[0]);
        ballX.multiplyAssign(GameCanvas.INVERSE_SCALE);
        final FixedVector ballY = new FixedVector(Assets.ballInfo[1]);
        ballY.multiplyAssign(GameCanvas.INVERSE_SCALE);
        this.ballBody.setPosition(ballX, ballY);
        // Stage velocity columns are multiplied by 100 and kept as initialVelocity; run passes
        // that value to setVelocity at launch.
        this.ballBody.initialVelocity = new Sweep(new FixedVector(Assets.ballInfo[2] * 100), new FixedVector(Assets.ballInfo[3] * 100));
        this.awaitingLaunch = false;
        Body body = null;
        Body wall;
        (wall = new StaticBody(new BoxShape(new FixedVector(176L), new FixedVector(4L)))).setPosition(new FixedVector(88L), new FixedVector(-2L));
        wall.fillColor = 8957756;
        this.world.addBody(wall);
        (wall = new StaticBody(new BoxShape(new FixedVector(2L), new FixedVector(176L)))).setPosition(new FixedVector(-1L), new FixedVector(88L));
        wall.fillColor = 8957756;
        this.world.addBody(wall);
        (wall = new StaticBody(new BoxShape(new FixedVector(2L), new FixedVector(176L)))).setPosition(new FixedVector(177L), new FixedVector(88L));
        wall.fillColor = 8957756;
        this.world.addBody(wall);
        (wall = new StaticBody(new BoxShape(new FixedVector(176L), new FixedVector(2L)))).setPosition(new FixedVector(88L), new FixedVector(177L));
        wall.fillColor = 8957756;
        this.world.addBody(wall);
        // Each static row: column 0 is the kind (0 box, 1 circle, 2 polygon), 1 and 2 the
        // position, 3 the polygon's vertex count, 4 onward the size or vertex pairs, 12 the
        // material, 13 and 14 a velocity; every length goes through INVERSE_SCALE.
        final int staticCount = Assets.staticObjects.length;
        for (int i = 0; i < staticCount; ++i) {
            switch (Assets.staticObjects[i][0]) {
                case 0: {
                    final BoxShape boxShape = new BoxShape(new FixedVector(Assets.staticObjects[i][4]).multiply(GameCanvas.INVERSE_SCALE), new FixedVector(Assets.staticObjects[i][5]).multiply(GameCanvas.INVERSE_SCALE));
                    body = new StaticBody(boxShape);
                    break;
                }
                case 1: {
                    final CircleShape circleShape = new CircleShape(new FixedVector(Assets.staticObjects[i][4]).multiply(GameCanvas.INVERSE_SCALE));
                    body = new StaticBody(circleShape);
                    break;
                }
                case 2: {
                    // Vertex j is read from columns 4 + 2j and 5 + 2j, so vertex 2 of a triangle
                    // comes from columns 8 and 9.
                    final int vertexCount = Assets.staticObjects[i][3];
                    final Sweep[] vertices = new Sweep[vertexCount];
                    for (int j = 0; j < vertexCount; ++j) {
                        vertices[j] = Collision.newVector(new FixedVector(Assets.staticObjects[i][4 + (j << 1)]).multiply(GameCanvas.INVERSE_SCALE), new FixedVector(Assets.staticObjects[i][5 + (j << 1)]).multiply(GameCanvas.INVERSE_SCALE));
                    }
                    final Shape polygonShape = new Shape(vertices);
                    body = new StaticBody(polygonShape);
                    break;
                }
            }
            // Material sets the fill and line colours and the restitution; 1 and 999 share a
            // style, and any other value leaves what the body's constructor gave it.
            switch (Assets.staticObjects[i][12]) {
                case 0: {
                    body.fillColor = 11566911;
                    body.lineColor = 8278554;
                    body.setRestitution(new FixedVector(15L, -1L));
                    break;
                }
                case 1:
                case 999: {
                    body.fillColor = 5476048;
                    body.lineColor = 2117249;
                    body.setRestitution(new FixedVector(7L, -1L));
                    break;
                }
                case 2: {
                    body.fillColor = 8957756;
                    body.lineColor = 3695629;
                    body.setRestitution(new FixedVector(2L, -1L));
                    break;
                }
            }
            // A nonzero velocity makes the static body a one-time booster: once the launched ball
            // overlaps it, run gives the ball this velocity and clears it. Columns are multiplied
            // by 10000, so a value of 3 becomes 30000.
            final int impulseX = Assets.staticObjects[i][13] * 10000;
            final int impulseY = Assets.staticObjects[i][14] * 10000;
            if (impulseX != 0 || impulseY != 0) {
                body.initialVelocity = new Sweep(new FixedVector(impulseX), new FixedVector(impulseY));
            }
            body.setPosition(new FixedVector(Assets.staticObjects[i][1]).multiply(GameCanvas.INVERSE_SCALE), new FixedVector(Assets.staticObjects[i][2]).multiply(GameCanvas.INVERSE_SCALE));
            this.world.addBody(body);
        }
        final BodyList bodies = this.bodies;
        if (this.restartRequested) {
            // Restarting: keep the objects the player placed if they are still in a valid spot
            for (int size = bodies.size(), k = 0; k < size; ++k) {
                final Body placed = bodies.get(k);
                // Unplaced bodies are set to rest at angle zero and stay out of the world.
                if (placed.inInventory) {
                    placed.resetMotion();
                    placed.setAngle(FixedVector.ZERO);
                }
                else if (!placed.isPlacementValid()) {
                    placed.inInventory = true;
                }
                else {
                    // The caller cleared the world, so each kept body is added again, with
                    // collisions switched back on in case they were left off while it was carried.
                    placed.setCollidable(true);
                    this.world.addBody(placed);
                }
            }
            this.computeSlotPositions();
        }
        else {
            final int movableCount = Assets.movableObjects.length;
            // Stays 0 if finishInfo[2] is outside 0 to 2.
            int mass = 0;
            // A fresh start builds the goal with this stage's mass, which depends on finishInfo[2]:
            // 0 gives 2000, 1 gives 1000, 2 gives 500.
            switch (Assets.finishInfo[2]) {
                case 0: {
                    mass = 2000;
                    break;
                }
                case 1: {
                    mass = 1000;
                    break;
                }
                case 2: {
                    mass = 500;
                    break;
                }
            }
            // The goal is named "win" and has the same radius 5 as the ball.
            this.goalBody = new Body("win", new CircleShape(GameCanvas.FIVE_FIXED), new FixedVector(mass));
            // It also rebuilds the inventory from the stage file, so every movable object begins
            // unplaced.
            bodies.clear();
            for (int l = 0; l < movableCount; ++l) {
                // Each movable row: column 0 is the kind (0 box, 1 circle, 2 the fixed winShape),
                // column 4 the scaled value passed to Body with the shape, columns 6 and 7 the
                // size; kind 2 passes 2000 and reads no other columns.
                switch (Assets.movableObjects[l][0]) {
                    case 0: {
                        final BoxShape boxShape = new BoxShape(new FixedVector(Assets.movableObjects[l][6]).multiply(GameCanvas.INVERSE_SCALE), new FixedVector(Assets.movableObjects[l][7]).multiply(GameCanvas.INVERSE_SCALE));
                        body = new Body(boxShape, new FixedVector(Assets.movableObjects[l][4]).multiply(GameCanvas.INVERSE_SCALE));
                        break;
                    }
                    case 1: {
                        final CircleShape circleShape = new CircleShape(new FixedVector(Assets.movableObjects[l][6]).multiply(GameCanvas.INVERSE_SCALE));
                        body = new Body(circleShape, new FixedVector(Assets.movableObjects[l][4]).multiply(GameCanvas.INVERSE_SCALE));
                        break;
                    }
                    case 2: {
                        // run builds winShape before the first startLevel, so it exists here.
                        body = new Body(this.winShape, new FixedVector(2000L));
                        break;
                    }
                }
                body.fillColor = 5476048;
                body.lineColor = 2117249;
                // Every movable object starts in the inventory strip in the stage file's order,
                // which is also the order slotCursor moves through.
                body.inInventory = true;
                bodies.add(body);
            }
            // Slot positions depend only on the bodies' shapes, so both branches recompute them
            // once the list is final.
            this.computeSlotPositions();
        }
        // On a restart the goal kept from the previous build is stopped and moved home here before
        // the new joint is made.
        this.goalBody.resetMotion();
        this.goalBody.setPosition(this.goalHomeX, this.goalHomeY);
        this.world.addBody(this.goalBody);
        // The joint's other body is the first in the world's list; every caller clears the world
        // first, and the first body added in this method is the top wall.
        final Body firstBody = this.world.getBodies().get(0);
        // The anchor takes the goal's x and the other body's y, a point level with that body and
        // straight above or below the goal.
        final Sweep anchor = Collision.newVector(this.goalBody.getPosition().x, firstBody.getPosition().y);
        this.joint = new Joint(this.goalBody, firstBody, anchor);
        this.world.addJoint(this.joint);
        // A restart skips the start prompt and goes straight to panning in the big view; a fresh
        // stage shows the prompt over the small view.
        if (this.restartRequested) {
            this.gameMode = 1;
            this.setView((byte)0);
            return;
        }
        this.gameMode = 0;
        this.setView((byte)1);
    }
    
    // Copies one band of the large background into the small background buffer, pixel by pixel
    private final void copyBackgroundRows(final int band) {
        // Bands 0 to 3 are 35 rows each and band 4 the last 36, together rows 0 to 175; run copies
        // one band per loading step so the loading screen keeps repainting.
        switch (band) {
            case 0: {
                for (int i = 0; i < 35; ++i) {
                    for (int j = 0; j < 176; ++j) {
                        // With a 1 by 1 clip at (j, i) and the big image drawn at (-j, -i), the
                        // pixel inside the clip is the big image's (2j, 2i), so the buffer gets
                        // the big background halved; pixel (10, 3) receives the big image's (20,
                        // 6).
                        this.backgroundGraphics.setClip(j, i, 1, 1);
                        this.backgroundGraphics.drawImage(this.backgroundImages[0], -j, -i, 20);
                    }
                }
                return;
            }
            case 1: {
                for (int i = 35; i < 70; ++i) {
                    for (int j = 0; j < 176; ++j) {
                        this.backgroundGraphics.setClip(j, i, 1, 1);
                        this.backgroundGraphics.drawImage(this.backgroundImages[0], -j, -i, 20);
                    }
                }
                return;
            }
            case 2: {
                for (int i = 70; i < 105; ++i) {
                    for (int j = 0; j < 176; ++j) {
                        this.backgroundGraphics.setClip(j, i, 1, 1);
                        this.backgroundGraphics.drawImage(this.backgroundImages[0], -j, -i, 20);
                    }
                }
                return;
            }
            case 3: {
                for (int i = 105; i < 140; ++i) {
                    for (int j = 0; j < 176; ++j) {
                        this.backgroundGraphics.setClip(j, i, 1, 1);
                        this.backgroundGraphics.drawImage(this.backgroundImages[0], -j, -i, 20);
                    }
                }
                return;
            }
            case 4: {
                for (int i = 140; i < 176; ++i) {
                    for (int j = 0; j < 176; ++j) {
                        this.backgroundGraphics.setClip(j, i, 1, 1);
                        this.backgroundGraphics.drawImage(this.backgroundImages[0], -j, -i, 20);
                    }
                }
                return;
            }
            default: {
                return;
            }
        }
    }
    
    /**
     * Replaces teachImage with /teach/<i>.png, numbered from 0; the old image is released and
     * collected first.
     */
    private final void loadTeachImage(final int i) {
        this.teachImage = null;
        System.gc();
        this.pathBuffer.append("/teach/");
        this.pathBuffer.append(i);
        this.pathBuffer.append(".png");
        this.teachImage = Assets.loadImage(this.pathBuffer.toString());
        this.clearPathBuffer();
    }
    
    /**
     * Keeps previews for stages stage-1, stage and stage+1 in slots 0, 1 and 2. Files are numbered
     * from 1, so a stage index uses the file numbered one higher.
     */
    private final void loadStageImages(byte stage, final int shift) {
        // changeState(13) passes 42, which matches neither case below, so opening stage select
        // only fills empty slots: for stage 0 it loads 1.png into slot 1 and 2.png into slot 2.
        final byte fileNumber = (byte)(stage + 1);
        final String folder = "/selectStage/stageImg/";
        final String extension = ".png";
        switch (shift) {
            // -4 follows a move to the next stage: the slots shift left and only the new
            // right-hand slot is loaded. -3 is the mirror case. Any other shift only fills empty
            // slots.
            case -4: {
                this.stagePreviews[0] = null;
                this.stagePreviews[0] = this.stagePreviews[1];
                this.stagePreviews[1] = this.stagePreviews[2];
                this.stagePreviews[2] = null;
                break;
            }
            case -3: {
                this.stagePreviews[2] = null;
                this.stagePreviews[2] = this.stagePreviews[1];
                this.stagePreviews[1] = this.stagePreviews[0];
                this.stagePreviews[0] = null;
                break;
            }
        }
        // The centre preview is loaded whenever it is missing; for stage 4 that is file 5.
        if (this.stagePreviews[1] == null) {
            this.pathBuffer.append(folder);
            this.pathBuffer.append(fileNumber);
            this.pathBuffer.append(extension);
            this.stagePreviews[1] = Assets.loadImage(this.pathBuffer.toString());
            this.clearPathBuffer();
        }
        // Neighbours exist only inside files 1 to 20, so stage 0 gets no left preview and stage 19
        // no right one; drawStageSlot then shows the empty frame for those sides.
        if (fileNumber - 1 >= 1 && this.stagePreviews[0] == null) {
            this.pathBuffer.append(folder);
            this.pathBuffer.append(fileNumber - 1);
            this.pathBuffer.append(extension);
            this.stagePreviews[0] = Assets.loadImage(this.pathBuffer.toString());
            this.clearPathBuffer();
        }
        if (fileNumber + 1 <= 20 && this.stagePreviews[2] == null) {
            this.pathBuffer.append(folder);
            this.pathBuffer.append(fileNumber + 1);
            this.pathBuffer.append(extension);
            this.stagePreviews[2] = Assets.loadImage(this.pathBuffer.toString());
            this.clearPathBuffer();
        }
        System.gc();
    }
    
    /**
     * Drops the images of one screen group so they can be collected; group numbers follow
     * screenState, with 2 for the play screen. Loading code tests one field of a group, such as
     * borderImage, for null to decide whether to reload the whole group.
     */
    private final void clearImages(final byte group) {
        switch (group) {
            case 1: {
                System.out.println("clear menu");
                this.menuTitleImage = null;
                this.menuBackground = null;
                this.helpBackImage = null;
                this.musicImage = null;
                this.musicOnImage = null;
                this.musicOffImage = null;
                break;
            }
            case 2: {
                System.out.println("clear game");
                this.actionButtons[0] = null;
                this.actionButtons[2] = null;
                this.actionButtons[1] = null;
                this.borderImage = null;
                this.confirmImage = null;
                this.confirmTextImage = null;
                this.spriteImages[0] = null;
                this.spriteImages[1] = null;
                this.spriteImages[2] = null;
                this.spriteImages[3] = null;
                this.finishTextImage = null;
                this.nextStageImage = null;
                this.selectBackImage = null;
                this.waitImage = null;
                this.loseImage = null;
                this.ballImage = null;
                this.finishImage = null;
                break;
            }
            case 9:
            case 14: {
                System.out.println("clear help");
                this.helpBackImage = null;
                break;
            }
            case 11: {
                System.out.println("clear loading");
                this.loadingImages[0] = null;
                this.loadingImages[1] = null;
                this.loadingImages[2] = null;
                break;
            }
            case 13: {
                System.out.println("clear select stage");
                this.clearImage = null;
                this.titleImage = null;
                this.selectBorderImage = null;
                this.numberImage = null;
                this.lockImage = null;
                this.stageTextImage = null;
                this.skyImage = null;
                this.arrowImages[0] = null;
                this.arrowImages[1] = null;
                this.arrowImages[2] = null;
                this.arrowImages[3] = null;
                this.emptyImage = null;
                // All three previews go, so the next visit to stage select reloads them around the
                // current stage.
                for (int i = 0; i < this.stagePreviews.length; ++i) {
                    this.stagePreviews[i] = null;
                }
                break;
            }
            case 16: {
                System.out.println("clear teach");
                this.teachImage = null;
                break;
            }
            case 20: {
                System.out.println("clear setting");
                this.musicImage = null;
                this.musicOnImage = null;
                this.musicOffImage = null;
                this.confirmImage = null;
                break;
            }
        }
        System.gc();
    }
    
    /**
     * Lays the inventory strip out left to right from x 30. A box takes its width plus a 5-pixel
     * gap, a circle its radius plus 5, a polygon a fixed 30 with no gap; after a box of width 20
     * and a circle of radius 8 the next slot starts at 68. slotX has room for ten bodies.
     */
    private final void computeSlotPositions() {
        final BodyList bodies = this.bodies;
        final int size = bodies.size();
        int x = 30;
        int pairIndex = 0;
        // pairIndex = 2i is updated in the loop step, so it holds the index of the body
        // being placed.
        for (int i = 0; i < size; ++i, pairIndex = i << 1) {
            final Body body = bodies.get(i);
            final ShapeBase shape = body.getShape();
            if (shape instanceof BoxShape) {
                final BoxShape boxShape = (BoxShape)shape;
                final int width = (int)boxShape.getSize().x.value();
                this.slotX[pairIndex] = x;
                this.slotX[pairIndex + 1] = width;
                x += width + 5;
            }
            else if (shape instanceof CircleShape) {
                final CircleShape circleShape = (CircleShape)shape;
                final int radius = (int)circleShape.getRadius().value();
                this.slotX[pairIndex] = x;
                this.slotX[pairIndex + 1] = radius;
                x += radius + 5;
            }
            else if (shape instanceof Shape) {
                final int width = 30;
                this.slotX[pairIndex] = x;
                this.slotX[pairIndex + 1] = width;
                x += width;
            }
        }
    }
    
    /**
     * Forgets every cleared stage, returns to stage 0 and recomputes the open stages, which become
     * 0, 1 and 2.
     */
    private static void resetStageProgress() {
        for (int i = 0; i < 20; ++i) {
            Assets.clearedStages[i] = false;
        }
        GameCanvas.stageIndex = 0;
        pickUnlockedSlots();
    }
    
    /**
     * Called once per run tick in modes 1 and 3. In mode 3 held keys move and rotate the carried
     * body; in other modes they pan the camera. Holding a key makes the step grow, and letting go
     * resets it to 4.
     */
    private final void moveCursor(final boolean b) {
        switch (this.gameMode) {
            case 3: {
                this.moved = false;
                // In mode 3 the cursor is the carried body's position in world units.
                if (((this.keyState = KeyInput.getState()) & 0x1) != 0x0) {
                    this.cursorY -= this.moveStep;
                    this.moved = true;
                }
                if ((this.keyState & 0x2) != 0x0) {
                    this.cursorY += this.moveStep;
                    this.moved = true;
                }
                if ((this.keyState & 0x4) != 0x0) {
                    this.cursorX -= this.moveStep;
                    this.moved = true;
                }
                if ((this.keyState & 0x8) != 0x0) {
                    this.cursorX += this.moveStep;
                    this.moved = true;
                }
                // Setting the position and clearing motion every tick, even with no key held,
                // keeps the carried body where it is while the world keeps stepping.
                this.selectedBody.setPosition(new FixedVector(this.cursorX), new FixedVector(this.cursorY));
                this.selectedBody.resetMotion();
                // Subtracting then doubling centres the body on the 176 by 208 screen of the big
                // view: cursor (60, 52) gives camera (32, 0) before clamping.
                this.cameraX = this.cursorX - 44 << 1;
                this.cameraY = this.cursorY - 52 << 1;
                this.clampCamera();
                // Every 11 - moveStep held ticks the step grows by 4, capped at 10: from 4 it
                // becomes 8 after 7 ticks and 10 after 3 more; at 10 the modulus is 1 and the step
                // stays 10.
                if (this.moved) {
                    ++this.moveCounter;
                    if (this.moveCounter % (11 - this.moveStep) == 0) {
                        this.moveStep = (this.moveStep + 4 < 10) ? this.moveStep + 4 : 10;
                        this.moveCounter = 0;
                    }
                }
                else {
                    this.moveStep = 4;
                    this.moveCounter = 0;
                }
                this.moved = false;
                // moved is reused for rotation: 0x20 turns 5 degrees one way and 0x40 the other,
                // and the angle is pulled back by one full turn once it passes -360 or 360.
                if ((this.keyState & 0x20) != 0x0) {
                    this.handAngle -= 5;
                    if (this.handAngle < -360) {
                        this.handAngle += 360;
                    }
                    this.moved = true;
                }
                if ((this.keyState & 0x40) != 0x0) {
                    this.handAngle += 5;
                    if (this.handAngle > 360) {
                        this.handAngle -= 360;
                    }
                    this.moved = true;
                }
                // The angle is applied only after a rotation, converted from degrees to radians;
                // keyPressed resyncs handAngle from the body on # and *.
                if (this.moved) {
                    final FixedVector angle = new FixedVector(this.handAngle);
                    angle.multiplyAssign(Geometry.DEG_TO_RAD);
                    this.selectedBody.setAngle(angle);
                    return;
                }
                break;
            }
            // Panning moves the camera in big-view pixels; here the step grows by 4 every 13 -
            // moveStep ticks up to 12, so 4 becomes 8 after 9 ticks and 12 after 5 more.
            default: {
                this.moved = false;
                if (((this.keyState = KeyInput.getState()) & 0x1) != 0x0) {
                    this.cameraY -= this.moveStep;
                    this.moved = true;
                }
                if ((this.keyState & 0x2) != 0x0) {
                    this.cameraY += this.moveStep;
                    this.moved = true;
                }
                if ((this.keyState & 0x4) != 0x0) {
                    this.cameraX -= this.moveStep;
                    this.moved = true;
                }
                if ((this.keyState & 0x8) != 0x0) {
                    this.cameraX += this.moveStep;
                    this.moved = true;
                }
                this.clampCamera();
                if (this.moved) {
                    ++this.moveCounter;
                    if (this.moveCounter % (13 - this.moveStep) == 0) {
                        this.moveStep = (this.moveStep + 4 < 12) ? this.moveStep + 4 : 12;
                        this.moveCounter = 0;
                        return;
                    }
                    break;
                }
                this.moveStep = 4;
                this.moveCounter = 0;
                break;
            }
        }
    }
    
    /**
     * Keeps the 176 by 208 window inside the 352 square field: x stays in 0 to 176 and y in 0 to
     * 144, so a camera of (-10, 200) becomes (0, 144).
     */
    private final void clampCamera() {
        if (this.cameraX < 0) {
            this.cameraX = 0;
        }
        if (this.cameraX + 176 > 352) {
            this.cameraX = 176;
        }
        if (this.cameraY < 0) {
            this.cameraY = 0;
        }
        if (this.cameraY + 208 > 352) {
            this.cameraY = 352 - 208;
        }
    }
    
    /**
     * A stage is open if it has been cleared or is one of the three unlockedSlots; indexes of 20
     * or more are closed. Callers check the index against 0 before asking about stage - 1.
     */
    private static boolean isStageUnlocked(final int stage) {
        if (stage >= 20) {
            return false;
        }
        if (Assets.clearedStages[stage]) {
            return true;
        }
        for (int i = 0; i < 3; ++i) {
            if (stage == GameCanvas.unlockedSlots[i]) {
                return true;
            }
        }
        return false;
    }
    
    // The first three uncleared stages are the ones open for play
    public static final void pickUnlockedSlots() {
        // Entries after the last uncleared stage keep their earlier values: if only stage 19 is
        // uncleared, slot 0 becomes 19 and slots 1 and 2 are left as they were.
        int count = 0;
        for (int i = 0; i < 20; ++i) {
            if (!Assets.clearedStages[i]) {
                GameCanvas.unlockedSlots[count] = (byte)i;
                if (++count == 3) {
                    break;
                }
            }
        }
    }
    
    /**
     * The anchor selects the slot: 17 (HCENTER | TOP) is the center, 24 (TOP | RIGHT) is drawn at
     * the left edge, 20 (TOP | LEFT) at the right edge. The side slots are pulled 20 px inward.
     * Indexes outside 0..19 show the empty frame.
     */
    private final void drawStageSlot(final Graphics graphics, int x, int y, final int anchor, final int stage) {
        graphics.drawImage(this.selectBorderImage, x, 40, anchor);
        switch (anchor) {
            case 20: {
                x += 20;
                break;
            }
            case 24: {
                x -= 20;
                break;
            }
        }
        // Every caller passes y 40, so the lock lands at 72 like the preview, moved by 13 for the
        // side slots.
        y += 32;
        if (stage >= 0 && stage < 20) {
            final boolean unlocked = isStageUnlocked(stage);
            int previewSlot = 0;
            switch (anchor) {
                case 17: {
                    previewSlot = 1;
                    break;
                }
                case 20: {
                    previewSlot = 2;
                    break;
                }
                case 24: {
                    previewSlot = 0;
                    break;
                }
            }
            if (this.stagePreviews[previewSlot] != null) {
                graphics.drawImage(this.stagePreviews[previewSlot], x, 72, anchor);
            }
            // An open but uncleared stage gets the sky overlay on its preview; a cleared one shows
            // the preview alone, and a locked one the lock icon.
            if (unlocked) {
                if (!Assets.clearedStages[stage]) {
                    graphics.drawImage(this.skyImage, x, 72, anchor);
                }
            }
            else {
                switch (anchor) {
                    case 20: {
                        x += 19;
                        y += 13;
                        break;
                    }
                    case 24: {
                        x -= 19;
                        y -= 13;
                        break;
                    }
                }
                graphics.drawImage(this.lockImage, x, y, anchor);
            }
        }
        else {
            // Beyond the first or last stage the slot shows the empty frame instead of a preview.
            graphics.drawImage(this.emptyImage, x, 72, anchor);
        }
    }
    
    /**
     * Draws one frame. Before verifyState reaches 1 it shows only the splash on black; afterwards
     * it clears the 176 by 208 screen to white, draws the screen chosen by screenState and finally
     * the soft-key labels.
     */
    public final void paint(final Graphics graphics) {
        if (GameCanvas.verifyState < 1) {
            // Each splash frame decodes one more verifyStrings entry in place, so after 20 frames
            // all are decoded; the splash loop requests and services a repaint on each of its 32
            // ticks.
            if (this.decodedCount < 20) {
                GameCanvas.verifyStrings[this.decodedCount] = this.decodeString(GameCanvas.verifyStrings[this.decodedCount]);
                ++this.decodedCount;
            }
            graphics.setColor(0);
            graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
            graphics.setColor(16777215);
            // splashImage is null if loadStringTable never created it, and then only the black
            // fill shows.
            if (this.splashImage != null) {
                graphics.drawImage(this.splashImage, this.getWidth() / 2, this.getHeight() / 2, 3);
            }
            return;
        }
        graphics.setColor(16777215);
        graphics.setClip(0, 0, 176, 208);
        graphics.fillRect(0, 0, 176, 208);
        switch (GameCanvas.screenState) {
            case 0: {
                graphics.drawImage(this.logoImage, 88, 104, 3);
                break;
            }
            case 1: {
                graphics.drawImage(this.menuBackground, 0, 0, 20);
                this.drawIconFlag = false;
                graphics.drawImage(this.menuTitleImage, 0, 0, 20);
                final int pairIndex = this.menuIndex << 1;
                // menuIconPositions holds an (x, y) pair per menu entry; menuIndex 2 reads entries
                // 4 and 5.
                graphics.drawImage(this.menuIcon, Assets.menuIconPositions[pairIndex], Assets.menuIconPositions[pairIndex + 1], 20);
                break;
            }
            case 4: {
                Assets.drawOutlinedString(graphics, "\u5b8c\u6210\u6e38\u620f", 88, 104, 17, 16711680, 16776960, Assets.titleFont);
                break;
            }
            case 16: {
                Assets.fillRect(graphics, 0, 0, 176, 208, 0);
                graphics.drawImage(this.teachImage, 88, 0, 17);
                Image leftArrow;
                Image rightArrow;
                int arrowShift = 0;
                // frameCounter cycles 0 to 3 on this screen, so two of every four frames use the
                // alternate arrows shifted 5 pixels outward.
                if (this.frameCounter % 3 == 0) {
                    leftArrow = this.arrowImages[1];
                    rightArrow = this.arrowImages[3];
                    arrowShift = 5;
                }
                else {
                    leftArrow = this.arrowImages[0];
                    rightArrow = this.arrowImages[2];
                }
                // The plain arrows are drawn over the animated ones; the left pair is hidden on
                // page 0 and the right pair on page 6, the last.
                if (this.teachIndex != 0) {
                    graphics.drawImage(leftArrow, 25 - arrowShift, 104, 24);
                    graphics.drawImage(this.arrowImages[0], 25, 104, 24);
                }
                if (this.teachIndex != 6) {
                    graphics.drawImage(rightArrow, arrowShift + 151, 104, 20);
                    graphics.drawImage(this.arrowImages[2], 151, 104, 20);
                }
                break;
            }
            case 5: {
                // The stage-clear screen keeps the field visible under overlay row 6 and the
                // confirm panel.
                this.drawGameField(this.offscreenGraphics);
                graphics.setClip(0, 0, 176, 208);
                graphics.drawImage(this.offscreenImage, -this.cameraX, -this.cameraY, 20);
                this.drawOverlay(graphics, 0, 0, 176, 14, 6);
                graphics.drawImage(this.confirmImage, 88, 104, 3);
                graphics.drawImage(this.finishTextImage, 88, 91, 33);
                // Stage 19 is the last, so it has no next-stage label.
                if (GameCanvas.stageIndex != 19) {
                    graphics.drawImage(this.nextStageImage, 88, 117, 17);
                }
                break;
            }
            case 18: {
                Assets.drawOutlinedString(graphics, "\u6682\u505c\u4e2d", 88, 50, 17, 0, 16777215, Assets.titleFont);
                // The prompt alternates colour, using the second one on every third frame.
                Assets.drawOutlinedString(graphics, Assets.prompts[5], 88, 180, 17, 0, (this.frameCounter % 3 == 0) ? 16777215 : 16711680, Assets.titleFont);
                break;
            }
            case 19: {
                Assets.fillRect(graphics, 0, 0, 176, 208, 0);
                Assets.drawOutlinedString(graphics, "\u5f00\u542f\u97f3\u4e50", 88, 50, 17, 0, 16777215, Assets.titleFont);
                // The two choices sit in the lower left and lower right corners, matching the keys
                // that answer them in keyPressed.
                Assets.drawString(graphics, "\u662f", 3, 208 - Assets.smallFontHeight, 20, 16777215, Assets.smallFont);
                Assets.drawString(graphics, "\u5426", 173, 208 - Assets.smallFontHeight, 24, 16777215, Assets.smallFont);
                break;
            }
            case 13: {
                Assets.fillRect(graphics, 0, 0, 176, 208, 0);
                graphics.drawImage(this.titleImage, 88, 10, 17);
                // Centre, left and right slots show the current stage and its neighbours; indexes
                // -1 and 20 fall outside 0 to 19 and draw the empty frame.
                this.drawStageSlot(graphics, 88, 40, 17, GameCanvas.stageIndex);
                this.drawStageSlot(graphics, 0, 40, 24, GameCanvas.stageIndex - 1);
                this.drawStageSlot(graphics, 176, 40, 20, GameCanvas.stageIndex + 1);
                graphics.drawImage(this.stageTextImage, 88, 180, 17);
                final int stageNumber = GameCanvas.stageIndex + 1;
                graphics.setClip(0, 0, 176, 208);
                // Two-digit stage number cut out of the digit strip
                final int ones = stageNumber % 10;
                // numberImage is a strip of 11-pixel digit cells; an 11 by 16 clip with the strip
                // shifted left by digit times 11 shows one cell. For stage number 12 the ones
                // window at x 89 shows cell 2 and the tens window at x 76 shows cell 1.
                graphics.setClip(89, 182, 11, 16);
                graphics.drawImage(this.numberImage, 89 - ones * 11, 182, 20);
                final int tens = stageNumber / 10 % 10;
                graphics.setClip(76, 182, 11, 16);
                graphics.drawImage(this.numberImage, 76 - tens * 11, 182, 20);
                graphics.setClip(0, 0, 176, 208);
                Image leftArrow;
                Image rightArrow;
                int arrowShift = 0;
                if (this.frameCounter % 3 == 0) {
                    leftArrow = this.arrowImages[1];
                    rightArrow = this.arrowImages[3];
                    arrowShift = 5;
                }
                else {
                    leftArrow = this.arrowImages[0];
                    rightArrow = this.arrowImages[2];
                }
                // While scrollingLeft or scrollingRight is set after a move, the pulsing arrow on
                // that side is drawn.
                if (this.scrollingLeft) {
                    graphics.drawImage(leftArrow, 48 - arrowShift, 180, 24);
                }
                if (this.scrollingRight) {
                    graphics.drawImage(rightArrow, arrowShift + 128, 180, 20);
                }
                // The plain arrows show which moves are possible: left from any stage after 0,
                // right only when the next stage is open.
                if (GameCanvas.stageIndex != 0) {
                    graphics.drawImage(this.arrowImages[0], 48, 180, 24);
                }
                if (GameCanvas.stageIndex != 19 && isStageUnlocked(GameCanvas.stageIndex + 1)) {
                    graphics.drawImage(this.arrowImages[2], 128, 180, 20);
                }
                // The reset-progress question is drawn over the whole screen, with the soft keys
                // still on top.
                if (this.resetMenuOpen) {
                    this.drawConfirmMenu(graphics, true);
                }
                this.drawSoftKeys(graphics);
                return;
            }
            case 14: {
                Assets.fillRect(graphics, 0, 0, 176, 208, 0);
                graphics.drawImage(this.helpBackImage, 88, 0, 17);
                Assets.drawOutlinedString(graphics, "\u5173  \u4e8e", 88, 30, 33, 0, 16777215, Assets.titleFont);
                int y = 45;
                // Lines of the about text are spaced smallFontHeight + 10 apart starting at y 45.
                final int lineHeight = Assets.smallFontHeight + 10;
                for (int i = 0; i < Assets.aboutLines.length; ++i) {
                    Assets.drawOutlinedString(graphics, Assets.aboutLines[i], 88, y, 17, 0, 16777215, Assets.smallFont);
                    y += lineHeight;
                }
                break;
            }
            case 9: {
                Assets.fillRect(graphics, 0, 0, 176, 208, 0);
                graphics.drawImage(this.helpBackImage, 88, 0, 17);
                Assets.drawOutlinedString(graphics, "\u5e2e  \u52a9", 88, 20, 17, 0, 16777215, Assets.titleFont);
                // The long text is drawn wrapped and offset by helpScroll, which keyPressed moves
                // in steps of 9, with a matching scroll bar beside it.
                Assets.drawWrappedText(graphics, "\u9009\u62e9\u5173\u5361\u65f6\uff0c\u65b9\u5411\u952e\u5de6\u53f3\u53ef\u4ee5\u79fb\u52a8\u4e00\u5173\uff0c\u65b9\u5411\u952e\u4e0a\u4e0b\u53ef\u4ee5\u8fde\u7eed\u79fb\u52a8\uff0c*\u952e\u6e05\u9664\u5173\u5361\u4fe1\u606f\u3002\u6e38\u620f\u64cd\u4f5c\u53ef\u53c2\u89c1\u6559\u5b66\u5173\u53ca\u524d\u4e09\u5173\u5c4f\u5e55\u4e0a\u7684\u6587\u5b57\u63d0\u793a\u3002\u6e38\u620f\u4e2d\u65b9\u5411\u952e\u79fb\u52a8\u7a97\u53e3\uff0c*\u952e\u663e\u793a\u53ef\u6446\u653e\u7269\u4f53\uff0c\u786e\u8ba4\u952e\u5f00\u59cb\u6e38\u620f\uff0c\u5982\u679c\u6446\u653e\u7269\u4f53\u548c\u7403\u7684\u901f\u5ea6\u5747\u4e3a\u96f6\uff0c\u5219\u6e38\u620f\u5931\u8d25\u3002\u6e38\u620f\u9700\u8981\u7b49\u5f85\u6240\u6709\u53ef\u6446\u653e\u7269\u4f53\u9759\u6b62\u624d\u80fd\u5f00\u59cb\u3002\u663e\u793a\u53ef\u653e\u7269\u4f53\u754c\u9762\u65f6\u5de6\u53f3\u9009\u62e9\u8981\u6446\u653e\u7684\u7269\u4f53\uff0c\u786e\u8ba4\u952e\u9009\u62e9\u7269\u4f53\uff0c*\u952e\u53d6\u6d88\u3002\u62ff\u8d77\u7269\u4f53\u65f6\u65b9\u5411\u952e\u79fb\u52a8\u7269\u4f53\uff0c*\u548c#\u65cb\u8f6c\u7269\u4f53\uff0c\u6570\u5b57\u952e0\u53d6\u6d88\uff0c\u786e\u8ba4\u952e\u653e\u4e0b\u7269\u4f53\u3002\u73b0\u5b9e\u7269\u4f53\u64cd\u4f5c\u65f6\u5de6\u53f3\u9009\u62e9\u64cd\u4f5c\uff0c\u786e\u8ba4\u952e\u9009\u62e9\u3002", 30, 20 + (Assets.titleFont.getHeight() + 15), 0, this.helpScroll, 9, 63, Assets.smallFont);
                Assets.drawScrollBar(graphics, "\u9009\u62e9\u5173\u5361\u65f6\uff0c\u65b9\u5411\u952e\u5de6\u53f3\u53ef\u4ee5\u79fb\u52a8\u4e00\u5173\uff0c\u65b9\u5411\u952e\u4e0a\u4e0b\u53ef\u4ee5\u8fde\u7eed\u79fb\u52a8\uff0c*\u952e\u6e05\u9664\u5173\u5361\u4fe1\u606f\u3002\u6e38\u620f\u64cd\u4f5c\u53ef\u53c2\u89c1\u6559\u5b66\u5173\u53ca\u524d\u4e09\u5173\u5c4f\u5e55\u4e0a\u7684\u6587\u5b57\u63d0\u793a\u3002\u6e38\u620f\u4e2d\u65b9\u5411\u952e\u79fb\u52a8\u7a97\u53e3\uff0c*\u952e\u663e\u793a\u53ef\u6446\u653e\u7269\u4f53\uff0c\u786e\u8ba4\u952e\u5f00\u59cb\u6e38\u620f\uff0c\u5982\u679c\u6446\u653e\u7269\u4f53\u548c\u7403\u7684\u901f\u5ea6\u5747\u4e3a\u96f6\uff0c\u5219\u6e38\u620f\u5931\u8d25\u3002\u6e38\u620f\u9700\u8981\u7b49\u5f85\u6240\u6709\u53ef\u6446\u653e\u7269\u4f53\u9759\u6b62\u624d\u80fd\u5f00\u59cb\u3002\u663e\u793a\u53ef\u653e\u7269\u4f53\u754c\u9762\u65f6\u5de6\u53f3\u9009\u62e9\u8981\u6446\u653e\u7684\u7269\u4f53\uff0c\u786e\u8ba4\u952e\u9009\u62e9\u7269\u4f53\uff0c*\u952e\u53d6\u6d88\u3002\u62ff\u8d77\u7269\u4f53\u65f6\u65b9\u5411\u952e\u79fb\u52a8\u7269\u4f53\uff0c*\u548c#\u65cb\u8f6c\u7269\u4f53\uff0c\u6570\u5b57\u952e0\u53d6\u6d88\uff0c\u786e\u8ba4\u952e\u653e\u4e0b\u7269\u4f53\u3002\u73b0\u5b9e\u7269\u4f53\u64cd\u4f5c\u65f6\u5de6\u53f3\u9009\u62e9\u64cd\u4f5c\uff0c\u786e\u8ba4\u952e\u9009\u62e9\u3002", 156, 40, 140, this.helpScroll, 63, 9);
                break;
            }
            case 11: {
                Assets.fillRect(graphics, 0, 0, 176, 208, 0);
                graphics.drawImage(this.loadingImages[0], 0, 0, 20);
                // loadStep heads of the first kind, then heads of the second kind up to five, 30
                // pixels apart from x 20: at loadStep 2 the first kind sits at 20 and 50 and the
                // second at 80, 110 and 140.
                int x = 20;
                int i;
                for (i = 0; i < this.loadStep; ++i) {
                    graphics.drawImage(this.loadingImages[1], x, 180, 3);
                    x += 30;
                }
                while (i < 5) {
                    graphics.drawImage(this.loadingImages[2], x, 180, 3);
                    x += 30;
                    ++i;
                }
                break;
            }
            case 20: {
                graphics.drawImage(this.menuBackground, 0, 0, 20);
                this.drawOverlay(graphics, 0, 0, 176, 14, 6);
                graphics.drawImage(this.confirmImage, 88, 104, 3);
                graphics.drawImage(this.musicImage, 88, 84, 33);
                graphics.drawImage(this.musicOnImage, 88, 109, 33);
                graphics.drawImage(this.musicOffImage, 88, 119, 17);
                // The selection icon sits by the upper option when music is on and by the lower
                // one when it is off.
                if (this.musicEnabled) {
                    graphics.drawImage(this.menuIcon, 48, 119, 33);
                    break;
                }
                graphics.drawImage(this.menuIcon, 48, 144, 33);
                break;
            }
            case 2: {
                // The field is redrawn into the offscreen buffer every frame, then copied with a
                // negative offset so field point (cameraX, cameraY) lands at the screen's top-left
                // corner.
                this.drawGameField(this.offscreenGraphics);
                graphics.setClip(0, 0, 176, 208);
                graphics.drawImage(this.offscreenImage, -this.cameraX, -this.cameraY, 20);
                // A failed level shows the lose panel and the soft keys and nothing else over the
                // field.
                if (this.levelFailed) {
                    graphics.drawImage(this.confirmImage, 88, 104, 3);
                    graphics.drawImage(this.loseImage, 88, 104, 3);
                    this.drawSoftKeys(graphics);
                    return;
                }
                // The first three stages scroll a hint line across the top
                if (GameCanvas.stageIndex < 3 && this.gameMode != 0 && (this.gameMode != 5 || (this.gameMode == 5 && this.awaitingLaunch))) {
                    Assets.fillRect(graphics, 0, 0, 176, Assets.smallFontHeight + 4, 0);
                    Assets.drawString(graphics, this.hintText, this.scrollOffset, 2, 20, 16777215, Assets.smallFont);
                    // Three copies spaced hintWidth apart keep the line continuous while
                    // scrollOffset runs from 0 down past -hintWidth and wraps.
                    Assets.drawString(graphics, this.hintText, this.scrollOffset + this.hintWidth, 2, 20, 16777215, Assets.smallFont);
                    Assets.drawString(graphics, this.hintText, this.scrollOffset + this.hintWidth + this.hintWidth, 2, 20, 16777215, Assets.smallFont);
                }
                switch (this.gameMode) {
                    case 0: {
                        // The start prompt blinks: one frame in five it is drawn in its second
                        // colour.
                        if (this.frameCounter % 5 == 0) {
                            Assets.drawOutlinedString(graphics, Assets.prompts[5], 88, 104, 33, 0, 16711680, Assets.labelFont);
                            break;
                        }
                        Assets.drawOutlinedString(graphics, Assets.prompts[5], 88, 104, 33, 0, 16777215, Assets.labelFont);
                        break;
                    }
                    case 2: {
                        // slotCursor selects which (x, width) pair gets the red outline drawn
                        // after the loop.
                        final int cursorPair = this.slotCursor << 1;
                        graphics.drawImage(this.selectBackImage, 20, 50, 20);
                        final BodyList bodies = this.bodies;
                        final int count = bodies.size();
                        int index = 0;
                        int pairIndex = 0;
                        while (index < count) {
                            final Body body = bodies.get(index);
                            int fillColor;
                            int lineColor;
                            // Bodies still in the inventory keep their own colours; placed ones
                            // are drawn in the colours of material 0.
                            if (body.inInventory) {
                                fillColor = body.fillColor;
                                lineColor = body.lineColor;
                            }
                            else {
                                fillColor = 11566911;
                                lineColor = 8278554;
                            }
                            final ShapeBase shape = body.getShape();
                            if (shape instanceof BoxShape) {
                                final BoxShape boxShape = (BoxShape)shape;
                                final Pair size = boxShape.getSize();
                                final int width = (int)size.x.value();
                                final int height = (int)size.y.value();
                                // Boxes and circles are centred on y 85 within the strip.
                                Assets.drawBox(graphics, this.slotX[pairIndex], 85 - (height >> 1), width, height, fillColor, lineColor);
                            }
                            else if (shape instanceof CircleShape) {
                                final CircleShape circleShape = (CircleShape)shape;
                                final int radius = (int)circleShape.getRadius().value();
                                Assets.drawCircle(graphics, this.slotX[pairIndex], 85 - radius, radius, fillColor, lineColor);
                            }
                            else if (shape instanceof Shape) {
                                // A polygon slot is always drawn as the same two boxes, a bar and
                                // a stem below it, whatever the polygon's vertices.
                                Assets.drawBox(graphics, this.slotX[pairIndex], 60, 30, 10, fillColor, lineColor);
                                Assets.drawBox(graphics, this.slotX[pairIndex] + 10, 68, 10, 30, fillColor, lineColor);
                            }
                            pairIndex = ++index << 1;
                        }
                        // The outline width is the slot's stored width, which for a circle is its
                        // radius.
                        Assets.drawRectOutline(graphics, this.slotX[cursorPair], this.highlightY, this.slotX[cursorPair + 1], this.highlightHeight, 16711680);
                        break;
                    }
                    case 4: {
                        // For the first three frames after the buttons open they are drawn shifted
                        // from their places; afterwards they sit at handPoints with the border on
                        // the chosen one.
                        if (this.frameCounter < 3) {
                            graphics.drawImage(this.actionButtons[0], this.handPoints[0], this.handPoints[1] + 13, 3);
                            graphics.drawImage(this.actionButtons[1], this.handPoints[2] - 8, this.handPoints[3] - 8, 3);
                            graphics.drawImage(this.actionButtons[2], this.handPoints[4] + 8, this.handPoints[5] - 8, 3);
                            break;
                        }
                        graphics.drawImage(this.actionButtons[0], this.handPoints[0], this.handPoints[1], 3);
                        graphics.drawImage(this.actionButtons[1], this.handPoints[2], this.handPoints[3], 3);
                        graphics.drawImage(this.actionButtons[2], this.handPoints[4], this.handPoints[5], 3);
                        final int handPair = this.handIndex << 1;
                        graphics.drawImage(this.borderImage, this.handPoints[handPair], this.handPoints[handPair + 1], 3);
                        break;
                    }
                    // The confirmation menu returns early, so neither the wait image nor a second
                    // soft-key pass is drawn.
                    case 6: {
                        this.drawOverlay(graphics, 0, 0, 176, 14, 8);
                        this.drawConfirmMenu(graphics, false);
                        this.drawSoftKeys(graphics);
                        return;
                    }
                }
                // The wait image stays up until the placed bodies settle and the ball is launched.
                if (this.awaitingLaunch) {
                    graphics.drawImage(this.waitImage, 88, 104, 3);
                }
                break;
            }
            default: {
                break;
            }
        }
        // Soft-key labels go last, over everything else.
        this.drawSoftKeys(graphics);
    }
    
    /**
     * Labels come from softKeyLabels by index, and -1 hides a side. Anchors 36 and 40 are BOTTOM
     * with LEFT and with RIGHT, pinning the labels to the lower corners.
     */
    private final void drawSoftKeys(final Graphics graphics) {
        if (this.leftSoftKey != -1) {
            Assets.drawOutlinedString(graphics, Assets.softKeyLabels[this.leftSoftKey], 0, 208, 36, 16777215, 0, Assets.labelFont);
        }
        if (this.rightSoftKey != -1) {
            Assets.drawOutlinedString(graphics, Assets.softKeyLabels[this.rightSoftKey], 176, 208, 40, 16777215, 0, Assets.labelFont);
        }
    }
    
    // Overlays 14 bands of the transition strip, using the given row of the strip
    private final void drawOverlay(final Graphics graphics, final int x, int y, final int width, final int bands, final int row) {
        // The given row of the transition strip is repeated in 14 bands of 24 px. That covers
        // 336 px, enough for the 208 px screen. Parameters x, width and bands are not used.
        final int rowOffset = row * 24;
        for (int i = 0; i < 14; ++i) {
            graphics.setClip(0, y, 176, 24);
            graphics.drawImage(this.transitionImage, 0, y - rowOffset, 20);
            y += 24;
        }
        graphics.setClip(0, 0, 176, 208);
    }
    
    /**
     * Shared by the in-game confirmation and the stage-select reset question; only the latter adds
     * the clear text.
     */
    private final void drawConfirmMenu(final Graphics graphics, final boolean showClearText) {
        this.drawOverlay(graphics, 0, 0, 176, 14, 6);
        if (showClearText) {
            graphics.drawImage(this.clearImage, 88, 95, 33);
        }
        graphics.drawImage(this.confirmImage, 88, 104, 3);
        // The icon marks menuSelection: 0 beside the upper option, 1 beside the lower.
        switch (this.menuSelection) {
            case 0: {
                graphics.drawImage(this.menuIcon, 63, 69, 24);
                break;
            }
            case 1: {
                graphics.drawImage(this.menuIcon, 63, 109, 24);
                break;
            }
        }
        graphics.drawImage(this.confirmTextImage, 88, 104, 3);
    }
    
    /**
     * Draws the field at the current view's size into the offscreen buffer: background, the joint
     * as two lines, the placed movable bodies, the goal sprite and the ball. Static bodies and
     * walls are not drawn here.
     */
    private final void drawGameField(final Graphics graphics) {
        // Only the camera window of the background is repainted, since only that window is copied
        // to the screen.
        graphics.setClip(this.cameraX, this.cameraY, 176, 208);
        graphics.drawImage(this.backgroundCurrent, 0, 0, 20);
        final Joint joint = this.joint;
        graphics.setColor(16746496);
        // joint is null until the first startLevel; instanceof is false for null, so no line is
        // drawn then.
        if (joint instanceof Joint) {
            final Body bodyA = joint.getBodyA();
            final Body bodyB = joint.getBodyB();
            final Mat2 rotationA = new Mat2(bodyA.getAngle());
            final Mat2 rotationB = new Mat2(bodyB.getAngle());
            final Pair positionA = bodyA.getPosition();
            final Sweep anchorA = Geometry.transform(rotationA, joint.getLocalAnchorA());
            anchorA.addLocal(positionA);
            final Pair positionB = bodyB.getPosition();
            final Sweep anchorB = Geometry.transform(rotationB, joint.getLocalAnchorB());
            anchorB.addLocal(positionB);
            final Sweep centerA = Collision.createSweep(positionA);
            final Sweep centerB = Collision.createSweep(positionB);
            // Modes 0, 5 and 6 draw at world size on the small background; every other mode
            // doubles coordinates for the big view.
            if (this.gameMode != 5 && this.gameMode != 0 && this.gameMode != 6) {
                centerA.scale(this.renderScale);
                centerB.scale(this.renderScale);
                anchorB.scale(this.renderScale);
            }
            // The joint is drawn from the second body's centre to its anchor, then from the anchor
            // to the first body's centre.
            Assets.drawLine(graphics, centerB, anchorB);
            Assets.drawLine(graphics, anchorB, centerA);
        }
        // Bodies are drawn with the whole field as clip; anything outside the camera window is
        // never copied to the screen, and the next frame repaints the window's background before
        // drawing again.
        graphics.setClip(0, 0, 352, 352);
        final BodyList bodies = this.bodies;
        for (int size = bodies.size(), i = 0; i < size; ++i) {
            final Body body = bodies.get(i);
            // Only placed bodies are drawn; bodies still in the inventory appear only in the
            // strip.
            if (!body.inInventory) {
                graphics.setColor(body.fillColor);
                if (body.getShape() instanceof BoxShape) {
                    final BoxShape boxShape = (BoxShape)body.getShape();
                    final Sweep[] corners = boxShape.getVertices(body.getPosition(), body.getAngle());
                    if (this.gameMode != 5 && this.gameMode != 0 && this.gameMode != 6) {
                        for (int j = 0; j < corners.length; ++j) {
                            corners[j].x.multiplyAssign(this.renderScale);
                            corners[j].y.multiplyAssign(this.renderScale);
                        }
                    }
                    final Sweep corner0 = corners[0];
                    final Sweep corner1 = corners[1];
                    final Sweep corner2 = corners[2];
                    final Sweep corner3 = corners[3];
                    // A box is filled as two triangles over its four corners, then outlined in its
                    // line colour.
                    Assets.fillTriangle(graphics, corner0, corner1, corner2);
                    Assets.fillTriangle(graphics, corner0, corner2, corner3);
                    graphics.setColor(body.lineColor);
                    Assets.drawLine(graphics, corner0, corner1);
                    Assets.drawLine(graphics, corner1, corner2);
                    Assets.drawLine(graphics, corner2, corner3);
                    Assets.drawLine(graphics, corner3, corner0);
                }
                else if (body.getShape() instanceof CircleShape) {
                    // The ball and goal are drawn later as sprites, so they are skipped if they
                    // appear in the list.
                    if (!body.equals(this.ballBody) && !body.equals(this.goalBody)) {
                        final CircleShape circleShape = (CircleShape)body.getShape();
                        final Pair position = body.getPosition();
                        FixedVector x = position.x;
                        FixedVector y = position.y;
                        FixedVector radius = circleShape.getRadius();
                        if (this.gameMode != 5 && this.gameMode != 0 && this.gameMode != 6) {
                            x = x.multiply(this.renderScale);
                            y = y.multiply(this.renderScale);
                            radius = radius.multiply(this.renderScale);
                        }
                        final int centerX = (int)x.value();
                        final int centerY = (int)y.value();
                        final int r = (int)radius.value();
                        final int diameter = r << 1;
                        Assets.fillCircle(graphics, centerX - r, centerY - r, diameter);
                        graphics.setColor(body.lineColor);
                        graphics.drawArc(centerX - r, centerY - r, diameter, diameter, 0, 360);
                    }
                }
                else if (body.getShape() instanceof Segment) {
                    final Segment segment = (Segment)body.getShape();
                    final Sweep[] ends = segment.getVertices(body.getPosition(), body.getAngle());
                    graphics.drawLine((int)ends[0].x.value(), (int)ends[0].y.value(), (int)ends[1].x.value(), (int)ends[1].y.value());
                }
                else if (body.getShape() instanceof Shape) {
                    final Shape shape = (Shape)body.getShape();
                    final Sweep[] vertices = shape.getVertices(body.getPosition(), body.getAngle());
                    final int last = vertices.length - 1;
                    if (this.gameMode != 5 && this.gameMode != 0 && this.gameMode != 6) {
                        for (int j = 0; j < vertices.length; ++j) {
                            vertices[j].x.multiplyAssign(this.renderScale);
                            vertices[j].y.multiplyAssign(this.renderScale);
                        }
                    }
                    // Filled as a fan from the first vertex, then outlined
                    for (int j = 1; j < last; ++j) {
                        Assets.fillTriangle(graphics, vertices[0], vertices[j], vertices[j + 1]);
                    }
                    graphics.setColor(body.lineColor);
                    int previous = last;
                    for (int j = 0; j < vertices.length; ++j) {
                        Assets.drawLine(graphics, vertices[j], vertices[previous]);
                        previous = j;
                    }
                }
            }
        }
        graphics.setClip(0, 0, 352, 352);
        final Pair goalPosition = this.goalBody.getPosition();
        // The goal is drawn as a sprite centred on its position, doubled in the big view.
        if (this.gameMode != 5 && this.gameMode != 0 && this.gameMode != 6) {
            graphics.drawImage(this.finishImage, (int)goalPosition.x.multiply(this.renderScale).value(), (int)goalPosition.y.multiply(this.renderScale).value(), 3);
        }
        else {
            graphics.drawImage(this.finishImage, (int)goalPosition.x.value(), (int)goalPosition.y.value(), 3);
        }
        graphics.setColor(this.ballBody.fillColor);
        final Pair ballPosition = this.ballBody.getPosition();
        FixedVector x = ballPosition.x;
        FixedVector y = ballPosition.y;
        FixedVector radius = ((CircleShape)this.ballBody.getShape()).getRadius();
        if (this.gameMode != 5 && this.gameMode != 0 && this.gameMode != 6) {
            x = x.multiply(this.renderScale);
            y = y.multiply(this.renderScale);
            radius = radius.multiply(this.renderScale);
        }
        final int centerX = (int)x.value();
        final int centerY = (int)y.value();
        final int r = (int)radius.value();
        final int diameter = r << 1;
        // The ball gets an outline in its fill colour with its sprite centred on top.
        graphics.drawArc(centerX - r, centerY - r, diameter, diameter, 0, 360);
        graphics.drawImage(this.ballImage, centerX, centerY, 3);
    }
    
    /**
     * Switches between the big view (0), used while placing, and the small view (1), used for the
     * start prompt and the launch; each picks its ball and finish sprites and background.
     */
    private final void setView(final byte view) {
        switch (view) {
            case 0: {
                this.ballImage = this.spriteImages[0];
                this.finishImage = this.spriteImages[1];
                this.backgroundCurrent = this.backgroundImages[0];
                final int pairIndex = GameCanvas.stageIndex << 1;
                this.startX = Assets.startPositions[pairIndex] << 1;
                this.startY = Assets.startPositions[pairIndex + 1] << 1;
                // The big view centres the camera on the ball's stage-file position doubled: a
                // ball at (60, 40) gives (32, -24), clamped to (32, 0).
                this.cameraX = (Assets.ballInfo[0] << 1) - 88;
                this.cameraY = (Assets.ballInfo[1] << 1) - 104;
                this.clampCamera();
                return;
            }
            case 1: {
                this.ballImage = this.spriteImages[2];
                this.finishImage = this.spriteImages[3];
                this.backgroundCurrent = this.backgroundImages[1];
                // The small view halves the doubled start position, and its camera stays at the
                // origin because the whole field fits on screen.
                this.startX >>= 1;
                this.startY >>= 1;
                this.cameraX = 0;
                this.cameraY = 0;
                break;
            }
        }
    }
    
    // True when the ball (if asked) and every placed object have come to rest
    private final boolean allAtRest(final boolean includeBall) {
        final BodyList bodies = this.bodies;
        final int size = bodies.size();
        // run passes true after the launch and false while waiting, when the ball is not yet in
        // the world; the ball must have both linear and angular speed at most EPSILON.
        if (includeBall) {
            final Sweep velocity = (Sweep)this.ballBody.getVelocity();
            final FixedVector angularVelocity = this.ballBody.getAngularVelocity();
            final FixedVector speed = velocity.length();
            if (speed.greaterThan(FixedVector.EPSILON) || angularVelocity.greaterThan(FixedVector.EPSILON)) {
                return false;
            }
        }
        // A placed body counts as at rest when its linear speed is at most EPSILON; circles and
        // other shapes are tested the same way, and their rotation is not checked.
        for (int i = 0; i < size; ++i) {
            final Body body = bodies.get(i);
            if (!body.inInventory) {
                final Sweep velocity = (Sweep)body.getVelocity();
                final FixedVector speed = velocity.length();
                final ShapeBase shape = body.getShape();
                if (shape instanceof CircleShape) {
                    if (speed.greaterThan(FixedVector.EPSILON)) {
                        return false;
                    }
                }
                else if (speed.greaterThan(FixedVector.EPSILON)) {
                    return false;
                }
            }
        }
        return true;
    }
    
    /**
     * Sets the two soft-key labels for the state, for the play screen by gameMode. Only if the
     * state actually changes does it record the previous state and load or free images for the new
     * one, so keyPressed can call it with 2 while playing just to refresh the labels.
     */
    private void changeState(final byte state) {
        switch (state) {
            case 0: {
                this.leftSoftKey = -1;
                this.rightSoftKey = -1;
                break;
            }
            case 1: {
                this.leftSoftKey = 5;
                this.rightSoftKey = -1;
                break;
            }
            case 2: {
                switch (this.gameMode) {
                    case 0: {
                        this.leftSoftKey = -1;
                        this.rightSoftKey = -1;
                        break;
                    }
                    case 5: {
                        this.leftSoftKey = 1;
                        this.rightSoftKey = 2;
                        break;
                    }
                    case 6: {
                        this.leftSoftKey = 5;
                        this.rightSoftKey = 2;
                        break;
                    }
                    default: {
                        this.leftSoftKey = 1;
                        this.rightSoftKey = 2;
                        break;
                    }
                }
                break;
            }
            case 3: {
                this.leftSoftKey = 4;
                this.rightSoftKey = 2;
                break;
            }
            case 4: {
                this.leftSoftKey = 3;
                this.rightSoftKey = 2;
                break;
            }
            case 5: {
                this.leftSoftKey = 5;
                this.rightSoftKey = 0;
                break;
            }
            case 9: {
                this.leftSoftKey = -1;
                this.rightSoftKey = 2;
                break;
            }
            case 11: {
                this.leftSoftKey = -1;
                this.rightSoftKey = -1;
                break;
            }
            case 13: {
                this.leftSoftKey = 5;
                this.rightSoftKey = 2;
                break;
            }
            case 14: {
                this.leftSoftKey = -1;
                this.rightSoftKey = 2;
                break;
            }
            case 15: {
                this.leftSoftKey = 5;
                this.rightSoftKey = 2;
                break;
            }
            case 16: {
                this.leftSoftKey = 6;
                this.rightSoftKey = 2;
                break;
            }
            case 18: {
                this.leftSoftKey = -1;
                this.rightSoftKey = -1;
                break;
            }
            case 20: {
                this.leftSoftKey = 5;
                this.rightSoftKey = 2;
                break;
            }
        }
        // frameCounter restarts on every call, even when the state stays the same.
        this.frameCounter = 0;
        if (state != GameCanvas.screenState) {
            this.previousScreenState = GameCanvas.screenState;
            GameCanvas.screenState = state;
            switch (state) {
                case 0: {
                    this.needsMenuLoad = true;
                    this.stateStartTime = currentTimeMillisIfReady();
                    return;
                }
                case 1: {
                    this.clearImages((byte)9);
                    this.clearImages((byte)20);
                    this.clearImages((byte)13);
                    // menuTitleImage stands for the menu group: if it is null, title, icon and
                    // background are reloaded together.
                    if (this.menuTitleImage == null) {
                        this.menuTitleImage = Assets.loadImage("/title.png");
                        this.menuIcon = Assets.loadImage("/menu/menu_icon.png");
                        this.menuBackground = Assets.loadImage("/menu/menu.png");
                        return;
                    }
                    break;
                }
                case 9:
                case 14: {
                    if (this.helpBackImage == null) {
                        this.helpBackImage = Assets.loadImage("/menu/help_back.png");
                        return;
                    }
                    break;
                }
                case 11: {
                    this.clearImages((byte)13);
                    if (this.loadingImages[0] == null) {
                        this.loadingImages[0] = Assets.loadImage("/game/Loading.png");
                        this.loadingImages[1] = Assets.loadImage("/game/head_cat.png");
                        this.loadingImages[2] = Assets.loadImage("/game/head_mouse.png");
                    }
                    this.frameCounter = 0;
                    break;
                }
                case 13: {
                    // Entering stage select frees the play and tutorial images first, making room
                    // for the previews.
                    this.clearImages((byte)2);
                    this.clearImages((byte)16);
                    this.loadStageImages(GameCanvas.stageIndex, 42);
                    // The reset menu behind * draws these, and clearing the game's images drops them.
                    this.confirmImage = Assets.loadImage("/game/confirm.png");
                    this.confirmTextImage = Assets.loadImage("/game/confirm_text.png");
                    if (this.clearImage == null) {
                        this.clearImage = Assets.loadImage("/game/clear.png");
                        this.titleImage = Assets.loadImage("/selectStage/title.png");
                        this.selectBorderImage = Assets.loadImage("/selectStage/border.png");
                        this.numberImage = Assets.loadImage("/selectStage/number.png");
                        this.lockImage = Assets.loadImage("/selectStage/lock.png");
                        this.stageTextImage = Assets.loadImage("/selectStage/text.png");
                        this.skyImage = Assets.loadImage("/selectStage/sky.png");
                        this.emptyImage = Assets.loadImage("/selectStage/empty.png");
                    }
                    if (this.arrowImages[0] == null) {
                        this.arrowImages[0] = Assets.loadImage("/selectStage/arrow1.png");
                        this.arrowImages[1] = Assets.loadImage("/selectStage/arrow2.png");
                        this.arrowImages[2] = Assets.loadImage("/selectStage/arrow3.png");
                        this.arrowImages[3] = Assets.loadImage("/selectStage/arrow4.png");
                        return;
                    }
                    break;
                }
                // The yes/no screen (15) and the pause screen (18) load nothing and keep the
                // current images.
                case 15: {
                    return;
                }
                case 16: {
                    this.clearImages((byte)1);
                    this.teachIndex = 0;
                    this.loadTeachImage(this.teachIndex);
                    if (this.arrowImages[0] == null) {
                        this.arrowImages[0] = Assets.loadImage("/selectStage/arrow1.png");
                        this.arrowImages[1] = Assets.loadImage("/selectStage/arrow2.png");
                        this.arrowImages[2] = Assets.loadImage("/selectStage/arrow3.png");
                        this.arrowImages[3] = Assets.loadImage("/selectStage/arrow4.png");
                        return;
                    }
                    break;
                }
                case 18: {
                    return;
                }
                case 20: {
                    // The current music choice is saved so cancelling with -7 can restore it.
                    this.musicSelectedSaved = this.musicEnabled;
                    if (this.musicImage == null) {
                        this.confirmImage = Assets.loadImage("/game/confirm.png");
                        this.musicImage = Assets.loadImage("/menu/music.png");
                        this.musicOnImage = Assets.loadImage("/menu/on.png");
                        this.musicOffImage = Assets.loadImage("/menu/off.png");
                        return;
                    }
                    break;
                }
            }
        }
    }
    
    /**
     * Handles a key for the current screen. Negative codes pair with number keys: -1 with 2, -2
     * with 8, -3 with 4 and -4 with 6 as directions, and -5 with 5 as select; -6 and -7 have their
     * own actions on each screen.
     */
    public final void keyPressed(final int keyCode) {
        // Presses are ignored while isVisible is false, which hideNotify sets.
        if (!GameCanvas.isVisible) {
            return;
        }
        switch (GameCanvas.screenState) {
            case 0: {
                return;
            }
            case 1: {
                switch (keyCode) {
                    case -6:
                    case -5:
                    case KEY_NUM5: {
                        // Entries 0 to 3 open the tutorial, screen 9, screen 14, and quit the
                        // application.
                        switch (this.menuIndex) {
                            case 0: {
                                this.changeState((byte)16);
                                return;
                            }
                            case 1: {
                                this.changeState((byte)9);
                                return;
                            }
                            case 2: {
                                this.changeState((byte)14);
                                return;
                            }
                            case 3: {
                                BTB.quitApp();
                                return;
                            }
                            default: {
                                return;
                            }
                        }
                    }
                    case -2:
                    case KEY_NUM8: {
                        // Up and down wrap within the four menu entries.
                        this.menuIndex = (++this.menuIndex < 4) ? this.menuIndex : 0;
                        return;
                    }
                    case -1:
                    case KEY_NUM2: {
                        this.menuIndex = (--this.menuIndex >= 0) ? this.menuIndex : 3;
                        return;
                    }
                    default: {
                        return;
                    }
                }
            }
            case 2: {
                switch (this.gameMode) {
                    // Any key dismisses the start prompt: panning mode in the big view, with the
                    // hint scrolling in from the right.
                    case 0: {
                        this.frameCounter = 0;
                        this.gameMode = 1;
                        this.scrollOffset = 176;
                        this.changeState((byte)2);
                        this.setView((byte)0);
                        return;
                    }
                    // Confirmation menu opened from play; -7 cancels back to the mode it came
                    // from.
                    case 6: {
                        switch (keyCode) {
                            case -7: {
                                this.gameMode = this.previousMode;
                                this.changeState((byte)2);
                                this.menuSelection = 1;
                                return;
                            }
                            case -6:
                            case -5:
                            case KEY_NUM5: {
                                switch (this.menuSelection) {
                                    case 0: {
                                        // confirmChoice says which question is open: 0 restarts
                                        // the level keeping placed objects, 1 leaves for stage
                                        // select.
                                        switch (this.confirmChoice) {
                                            case 0: {
                                                this.restartRequested = true;
                                                this.gameMode = this.previousMode;
                                                this.changeState((byte)2);
                                                return;
                                            }
                                            case 1: {
                                                this.changeState((byte)13);
                                                return;
                                            }
                                            default: {
                                                return;
                                            }
                                        }
                                    }
                                    case 1: {
                                        this.gameMode = this.previousMode;
                                        this.changeState((byte)2);
                                        return;
                                    }
                                    default: {
                                        return;
                                    }
                                }
                            }
                            // Down selects the lower option 1, up the upper option 0.
                            case -2:
                            case KEY_NUM8: {
                                this.menuSelection = 1;
                                return;
                            }
                            case -1:
                            case KEY_NUM2: {
                                this.menuSelection = 0;
                                return;
                            }
                            default: {
                                return;
                            }
                        }
                    }
                    default: {
                        // On a failed level -6 restarts at once; otherwise it asks whether to
                        // restart, with the cursor on option 1.
                        if (keyCode == -6) {
                            if (this.levelFailed) {
                                this.restartRequested = true;
                                return;
                            }
                            this.menuSelection = 1;
                            this.confirmChoice = 0;
                            this.previousMode = this.gameMode;
                            this.gameMode = 6;
                            this.changeState((byte)2);
                            return;
                        }
                        // -7 asks whether to leave; on a failed level it drops to the
                        // changeState(13) at the end of the method and leaves without asking.
                        if (keyCode == -7) {
                            if (!this.levelFailed) {
                                this.menuSelection = 1;
                                this.confirmChoice = 1;
                                this.previousMode = this.gameMode;
                                this.gameMode = 6;
                                this.changeState((byte)2);
                                return;
                            }
                            break;
                        }
                        switch (this.gameMode) {
                            case 1: {
                                // Held direction keys are recorded in KeyInput so moveCursor keeps
                                // panning while they stay down.
                                KeyInput.press(keyCode);
                                switch (keyCode) {
                                    case -5:
                                    case KEY_NUM5: {
                                        // Launching switches to the small view; run waits for the
                                        // placed bodies to settle before releasing the ball.
                                        this.gameMode = 5;
                                        this.awaitingLaunch = true;
                                        this.setView((byte)1);
                                        this.scrollOffset = 0;
                                        // targetDistance is the target's x-coordinate minus the ball's
                                        // x-coordinate and its radius of 5. A negative result
                                        // becomes 10.
                                        this.targetDistance = Assets.targetPositions[GameCanvas.stageIndex << 1] - (int)this.ballBody.getPosition().x.value() - (int)GameCanvas.FIVE_FIXED.value();
                                        if (this.targetDistance < 0) {
                                            this.targetDistance = 10;
                                        }
                                        return;
                                    }
                                    case KEY_STAR: {
                                        this.gameMode = 2;
                                        this.scrollOffset = 176;
                                        return;
                                    }
                                    default: {
                                        return;
                                    }
                                }
                            }
                            case 2: {
                                switch (keyCode) {
                                    case -5:
                                    case KEY_NUM5: {
                                        final Body selectedBody = this.bodies.get(this.slotCursor);
                                        this.selectedBody = selectedBody;
                                        // Taking an object from the inventory puts it at the world
                                        // point under the screen centre: camera (32, 0) gives (60,
                                        // 52). It joins the world with collisions off while
                                        // carried.
                                        if (selectedBody.inInventory) {
                                            selectedBody.inInventory = false;
                                            this.gameMode = 3;
                                            this.scrollOffset = 176;
                                            this.cursorX = 88 + this.cameraX >> 1;
                                            this.cursorY = 104 + this.cameraY >> 1;
                                            this.selectedBody.setPosition(new FixedVector(this.cursorX), new FixedVector(this.cursorY));
                                            this.selectedBody.setCollidable(false);
                                            this.world.addBody(this.selectedBody);
                                            return;
                                        }
                                        // A body already placed opens the action buttons instead:
                                        // the camera centres on it and the buttons surround its
                                        // screen position. A body at (60, 52) is at field (120,
                                        // 104), the camera becomes (32, 0), the body sits at
                                        // screen (88, 104), and the buttons go to (88, 79), (118,
                                        // 119) and (58, 119).
                                        this.handIndex = 0;
                                        final Pair position = selectedBody.getPosition();
                                        final int fieldX = (int)position.x.value() << 1;
                                        final int fieldY = (int)position.y.value() << 1;
                                        this.cameraX = fieldX - 88;
                                        this.cameraY = fieldY - 104;
                                        this.clampCamera();
                                        final int screenX = fieldX - this.cameraX;
                                        final int screenY = fieldY - this.cameraY;
                                        this.gameMode = 4;
                                        this.scrollOffset = 176;
                                        for (int i = 0; i < this.handPoints.length; i += 2) {
                                            this.handPoints[i] = screenX + GameCanvas.HAND_OFFSETS[i];
                                            this.handPoints[i + 1] = screenY + GameCanvas.HAND_OFFSETS[i + 1];
                                        }
                                        // While the buttons are shown the body has collisions off
                                        // and no motion.
                                        this.selectedBody.setCollidable(false);
                                        this.selectedBody.resetMotion();
                                        this.frameCounter = 0;
                                        return;
                                    }
                                    case -4:
                                    case KEY_NUM6: {
                                        final int count = this.bodies.size();
                                        // Left and right wrap around the bodies in the strip.
                                        this.slotCursor = (++this.slotCursor < count) ? this.slotCursor : 0;
                                        return;
                                    }
                                    case -3:
                                    case KEY_NUM4: {
                                        final int count = this.bodies.size();
                                        this.slotCursor = (byte)((--this.slotCursor >= 0) ? this.slotCursor : (count - 1));
                                        return;
                                    }
                                    case KEY_STAR: {
                                        this.gameMode = 1;
                                        this.scrollOffset = 176;
                                        return;
                                    }
                                    default: {
                                        return;
                                    }
                                }
                            }
                            case 3: {
                                KeyInput.press(keyCode);
                                switch (keyCode) {
                                    case -5:
                                    case KEY_NUM5: {
                                        // Dropping the carried body turns its collisions back on
                                        // and returns to panning.
                                        this.gameMode = 1;
                                        this.scrollOffset = 176;
                                        if (this.selectedBody != null) {
                                            this.selectedBody.setCollidable(true);
                                        }
                                        return;
                                    }
                                    // Both rotation keys resync handAngle from the body, so
                                    // moveCursor rotates on from the body's current angle.
                                    case KEY_POUND:
                                    case KEY_STAR: {
                                        this.handAngle = (int)this.selectedBody.getAngle().multiply(Geometry.RAD_TO_DEG).value();
                                        return;
                                    }
                                    // Key 0 cancels the carry: the body goes back to the inventory
                                    // unrotated and leaves the world.
                                    case KEY_NUM0: {
                                        this.selectedBody.inInventory = true;
                                        this.selectedBody.resetMotion();
                                        this.selectedBody.setAngle(FixedVector.ZERO);
                                        this.world.removeBody(this.selectedBody);
                                        this.gameMode = 1;
                                        this.scrollOffset = 176;
                                        return;
                                    }
                                    default: {
                                        return;
                                    }
                                }
                            }
                            case 4: {
                                switch (keyCode) {
                                    case -5:
                                    case KEY_NUM5: {
                                        // Button 0 moves the body again, button 1 returns it to
                                        // the inventory, button 2 leaves it where it is with
                                        // collisions back on.
                                        switch (this.handIndex) {
                                            case 0: {
                                                this.gameMode = 3;
                                                this.scrollOffset = 176;
                                                this.selectedBody.resetMotion();
                                                final Pair position = this.selectedBody.getPosition();
                                                final int x = (int)position.x.value();
                                                final int y = (int)position.y.value();
                                                this.cursorX = x;
                                                this.cursorY = y;
                                                // The camera is not clamped here; moveCursor clamps
                                                // it on the next tick.
                                                this.cameraX = (x << 1) - 88;
                                                this.cameraY = (y << 1) - 104;
                                                this.selectedBody.setCollidable(false);
                                                return;
                                            }
                                            case 1: {
                                                this.selectedBody.inInventory = true;
                                                this.selectedBody.resetMotion();
                                                this.selectedBody.setAngle(FixedVector.ZERO);
                                                this.world.removeBody(this.selectedBody);
                                                this.gameMode = 1;
                                                this.scrollOffset = 176;
                                                return;
                                            }
                                            case 2: {
                                                this.gameMode = 1;
                                                this.scrollOffset = 176;
                                                this.selectedBody.setCollidable(true);
                                                return;
                                            }
                                            default: {
                                                return;
                                            }
                                        }
                                    }
                                    case -4:
                                    case KEY_NUM6: {
                                        // Left and right wrap within the three buttons.
                                        this.handIndex = (++this.handIndex < 3) ? this.handIndex : 0;
                                        return;
                                    }
                                    case -3:
                                    case KEY_NUM4: {
                                        this.handIndex = (--this.handIndex >= 0) ? this.handIndex : 2;
                                        return;
                                    }
                                    default: {
                                        return;
                                    }
                                }
                            }
                            default: {
                                return;
                            }
                        }
                    }
                }
                // Reached only by -7 on a failed level, which falls through to stage select below.
                break;
            }
            case 5: {
                switch (keyCode) {
                    // -7 on the clear screen also falls through to stage select.
                    case -7: {
                        break;
                    }
                    case -6:
                    case -5:
                    case KEY_NUM5: {
                        // Continuing goes to loading, which moves on to the next stage because the
                        // previous screen is 5; after stage 19 it returns to stage select instead.
                        if (GameCanvas.stageIndex != 19) {
                            this.changeState((byte)11);
                            this.stateStartTime = currentTimeMillisIfReady();
                            return;
                        }
                        this.changeState((byte)13);
                        return;
                    }
                    default: {
                        return;
                    }
                }
                break;
            }
            case 6: {
                if (keyCode == -7) {
                    this.changeState((byte)1);
                    return;
                }
                return;
            }
            case 9: {
                switch (keyCode) {
                    case -7: {
                        this.helpScroll = 0;
                        this.changeState((byte)1);
                        return;
                    }
                    case -2: {
                        this.helpScroll += 9;
                        final int textLength = "\u9009\u62e9\u5173\u5361\u65f6\uff0c\u65b9\u5411\u952e\u5de6\u53f3\u53ef\u4ee5\u79fb\u52a8\u4e00\u5173\uff0c\u65b9\u5411\u952e\u4e0a\u4e0b\u53ef\u4ee5\u8fde\u7eed\u79fb\u52a8\uff0c*\u952e\u6e05\u9664\u5173\u5361\u4fe1\u606f\u3002\u6e38\u620f\u64cd\u4f5c\u53ef\u53c2\u89c1\u6559\u5b66\u5173\u53ca\u524d\u4e09\u5173\u5c4f\u5e55\u4e0a\u7684\u6587\u5b57\u63d0\u793a\u3002\u6e38\u620f\u4e2d\u65b9\u5411\u952e\u79fb\u52a8\u7a97\u53e3\uff0c*\u952e\u663e\u793a\u53ef\u6446\u653e\u7269\u4f53\uff0c\u786e\u8ba4\u952e\u5f00\u59cb\u6e38\u620f\uff0c\u5982\u679c\u6446\u653e\u7269\u4f53\u548c\u7403\u7684\u901f\u5ea6\u5747\u4e3a\u96f6\uff0c\u5219\u6e38\u620f\u5931\u8d25\u3002\u6e38\u620f\u9700\u8981\u7b49\u5f85\u6240\u6709\u53ef\u6446\u653e\u7269\u4f53\u9759\u6b62\u624d\u80fd\u5f00\u59cb\u3002\u663e\u793a\u53ef\u653e\u7269\u4f53\u754c\u9762\u65f6\u5de6\u53f3\u9009\u62e9\u8981\u6446\u653e\u7684\u7269\u4f53\uff0c\u786e\u8ba4\u952e\u9009\u62e9\u7269\u4f53\uff0c*\u952e\u53d6\u6d88\u3002\u62ff\u8d77\u7269\u4f53\u65f6\u65b9\u5411\u952e\u79fb\u52a8\u7269\u4f53\uff0c*\u548c#\u65cb\u8f6c\u7269\u4f53\uff0c\u6570\u5b57\u952e0\u53d6\u6d88\uff0c\u786e\u8ba4\u952e\u653e\u4e0b\u7269\u4f53\u3002\u73b0\u5b9e\u7269\u4f53\u64cd\u4f5c\u65f6\u5de6\u53f3\u9009\u62e9\u64cd\u4f5c\uff0c\u786e\u8ba4\u952e\u9009\u62e9\u3002".length();
                        // A down press keeps its step of 9 only while the text is longer than 63
                        // and helpScroll + 63 stays within its length + 9; otherwise the step is
                        // undone.
                        if (textLength > 63 && this.helpScroll + 63 <= textLength + 9) {
                            return;
                        }
                        this.helpScroll -= 9;
                        return;
                    }
                    case -1: {
                        this.helpScroll -= 9;
                        if (this.helpScroll < 0) {
                            this.helpScroll = 0;
                        }
                        return;
                    }
                    default: {
                        return;
                    }
                }
            }
            case 13: {
                // While the reset question is open, keys only move its selection or answer it;
                // option 0 wipes all progress, and either answer closes it.
                if (this.resetMenuOpen) {
                    switch (keyCode) {
                        case -7: {
                            this.resetMenuOpen = false;
                            return;
                        }
                        case -6:
                        case -5:
                        case KEY_NUM5: {
                            switch (this.menuSelection) {
                                case 0: {
                                    resetStageProgress();
                                    break;
                                }
                            }
                            this.resetMenuOpen = false;
                            return;
                        }
                        case -2:
                        case KEY_NUM8: {
                            this.menuSelection = 1;
                            return;
                        }
                        case -1:
                        case KEY_NUM2: {
                            this.menuSelection = 0;
                            return;
                        }
                        default: {
                            return;
                        }
                    }
                }
                // Presses are recorded so that holding up or down keeps scrolling stages in run.
                KeyInput.press(keyCode);
                switch (keyCode) {
                    case -7: {
                        this.changeState((byte)1);
                        return;
                    }
                    case -6:
                    case -5:
                    case KEY_NUM5: {
                        // Selecting a stage goes to loading, which builds the chosen stage because
                        // the previous screen is 13.
                        GameCanvas.selectedStageIndex = 20;
                        this.stateStartTime = currentTimeMillisIfReady();
                        this.changeState((byte)11);
                        return;
                    }
                    case -4:
                    case KEY_NUM6: {
                        // Right moves one stage only if that stage is open, starts the arrow
                        // animation and shifts the previews left.
                        if (GameCanvas.stageIndex != 19) {
                            final int nextStage = GameCanvas.stageIndex + 1;
                            if (isStageUnlocked(nextStage)) {
                                this.scrollingRight = true;
                                this.frameCounter = 0;
                                GameCanvas.stageIndex = (++GameCanvas.stageIndex < 20) ? GameCanvas.stageIndex : 19;
                                this.loadStageImages(GameCanvas.stageIndex, -4);
                            }
                        }
                        return;
                    }
                    case -3:
                    case KEY_NUM4: {
                        if (GameCanvas.stageIndex != 0) {
                            final int previousStage = GameCanvas.stageIndex - 1;
                            if (isStageUnlocked(previousStage)) {
                                GameCanvas.stageIndex = (--GameCanvas.stageIndex > 0) ? GameCanvas.stageIndex : 0;
                                this.loadStageImages(GameCanvas.stageIndex, -3);
                                this.frameCounter = 0;
                                this.scrollingLeft = true;
                            }
                        }
                        return;
                    }
                    // * opens the reset-progress question with option 1 selected.
                    case KEY_STAR: {
                        this.resetMenuOpen = true;
                        this.menuSelection = 1;
                        return;
                    }
                    default: {
                        return;
                    }
                }
            }
            case 14: {
                if (keyCode == -7) {
                    this.changeState((byte)1);
                    return;
                }
                return;
            }
            // Generic yes/no screen that returns to previousScreenState; yes only has an effect
            // when it came from stage select, where it resets progress.
            case 15: {
                switch (keyCode) {
                    case -7: {
                        this.changeState(this.previousScreenState);
                        this.menuSelection = 0;
                        return;
                    }
                    case -6:
                    case -5:
                    case KEY_NUM5: {
                        if (this.menuSelection == 0) {
                            switch (this.previousScreenState) {
                                case 13: {
                                    resetStageProgress();
                                    break;
                                }
                            }
                        }
                        this.changeState(this.previousScreenState);
                        this.menuSelection = 0;
                        return;
                    }
                    case -2:
                    case KEY_NUM8: {
                        this.menuSelection = (++this.menuSelection < 2) ? this.menuSelection : 0;
                        return;
                    }
                    case -1:
                    case KEY_NUM2: {
                        this.menuSelection = (--this.menuSelection >= 0) ? this.menuSelection : 1;
                        return;
                    }
                    default: {
                        return;
                    }
                }
            }
            case 16: {
                switch (keyCode) {
                    case -7: {
                        this.changeState((byte)1);
                        return;
                    }
                    case -6: {
                        GameCanvas.stageIndex = 0;
                        this.changeState((byte)13);
                        this.teachIndex = 0;
                        return;
                    }
                    // -5 turns the page; after page 6 it goes to stage select at stage 0.
                    case -5: {
                        ++this.teachIndex;
                        if (this.teachIndex < 7) {
                            this.loadTeachImage(this.teachIndex);
                            return;
                        }
                        GameCanvas.stageIndex = 0;
                        this.changeState((byte)13);
                        return;
                    }
                    case -4:
                    case KEY_NUM6: {
                        // Left and right stay within pages 0 to 6 and reload the page image even
                        // when already at an end.
                        this.teachIndex = (++this.teachIndex < 7) ? this.teachIndex : 6;
                        this.loadTeachImage(this.teachIndex);
                        return;
                    }
                    case -3:
                    case KEY_NUM4: {
                        this.teachIndex = (--this.teachIndex >= 0) ? this.teachIndex : 0;
                        this.loadTeachImage(this.teachIndex);
                        return;
                    }
                    default: {
                        return;
                    }
                }
            }
            // Any key leaves the pause screen for the screen that was showing when it appeared.
            case 18: {
                this.changeState(this.previousScreenState);
                return;
            }
            // -7 or # turns music off, -6 or * turns it on, and either goes to the menu.
            case 19: {
                switch (keyCode) {
                    case -7:
                    case KEY_POUND: {
                        this.musicEnabled = false;
                        this.changeState((byte)1);
                        return;
                    }
                    case -6:
                    case KEY_STAR: {
                        this.musicEnabled = true;
                        this.changeState((byte)1);
                        return;
                    }
                    default: {
                        return;
                    }
                }
            }
            // Up and down set the choice directly; -7 restores the value saved on entry, while the
            // select keys keep the new one.
            case 20: {
                switch (keyCode) {
                    case -7: {
                        this.musicEnabled = this.musicSelectedSaved;
                        this.changeState((byte)1);
                        return;
                    }
                    case -6:
                    case -5:
                    case KEY_NUM5: {
                        this.changeState((byte)1);
                        return;
                    }
                    case -2:
                    case KEY_NUM8: {
                        this.musicEnabled = false;
                        return;
                    }
                    case -1:
                    case KEY_NUM2: {
                        this.musicEnabled = true;
                        return;
                    }
                    default: {
                        return;
                    }
                }
            }
            default: {
                return;
            }
        }
        // Shared exit to stage select for the breaks above.
        this.changeState((byte)13);
    }
    
    /**
     * Releases are forwarded only on the play and stage-select screens, the screens that record
     * presses in KeyInput.
     */
    protected final void keyReleased(final int keyCode) {
        if (GameCanvas.screenState != 2 && GameCanvas.screenState != 13) {
            return;
        }
        KeyInput.release(keyCode);
    }
    
    public final void showNotify() {
        GameCanvas.isVisible = true;
    }
    
    /**
     * Normally marks the canvas hidden and shows the pause screen; when verifyState is exactly 1
     * it only advances verifyState to 2 and keeps the current screen.
     */
    public final void hideNotify() {
        if (GameCanvas.verifyState != 1) {
            GameCanvas.isVisible = false;
            this.changeState((byte)18);
            return;
        }
        ++GameCanvas.verifyState;
    }
    
    /**
     * Empties pathBuffer; every path built in it must be followed by this call or the next path
     * would be appended to it.
     */
    private final void clearPathBuffer() {
        this.pathBuffer.delete(0, this.pathBuffer.length());
    }
    
    /**
     * Thread body for both phases, chosen by verifyState. The splash phase ticks until elapsedTime
     * reaches runLimit and then hands over; the game phase loops every 5 ms until stopRequested,
     * advancing the current screen and requesting a repaint.
     */
    public final void run() {
        if (GameCanvas.verifyState < 1) {
            // Splash phase: run for a fixed number of frame ticks, then hand over to the game
            while (GameCanvas.elapsedTime < this.runLimit) {
                // elapsedTime advances by frameDelayMs per shown frame, whatever the frame really
                // took, so it counts frames: 2048 / 64 gives 32. While the canvas is not shown the
                // loop repeats without advancing.
                if (this.isShown()) {
                    final long currentTimeMillis = System.currentTimeMillis();
                    this.updateFrame();
                    this.repaint();
                    this.serviceRepaints();
                    final int n2 = (int)(System.currentTimeMillis() - currentTimeMillis);
                    // A frame that took longer than the delay skips the sleep but still counts as
                    // one frame.
                    if (n2 >= this.frameDelayMs) {
                        GameCanvas.elapsedTime += this.frameDelayMs;
                    }
                    else {
                        try {
                            Thread.sleep(this.frameDelayMs - n2);
                        }
                        catch (Exception ex) {}
                        GameCanvas.elapsedTime += this.frameDelayMs;
                    }
                }
            }
            // Raising verifyState to 1 before shutdownGame lets later runs of this method, such as
            // the game canvas's thread, take the game branch.
            this.incrementRunCounter();
            try {
                this.shutdownGame();
            }
            catch (Exception ex2) {}
            return;
        }
        while (!GameCanvas.stopRequested) {
            if (GameCanvas.isVisible) {
                screen:
                switch (GameCanvas.screenState) {
                    case 11: {
                        // Loading is spread over steps 0 to 5, one per tick, so the loading screen
                        // repaints between the heavy steps.
                        switch (this.loadStep) {
                            case 0: {
                                // Coming from stage select loads the chosen stage. Coming from the
                                // clear screen advances to the next stage. On the first load,
                                // winShape is created once and reused; startLevel builds the
                                // goal for each stage.
                                if (this.previousScreenState == 13) {
                                    this.world.clear();
                                    this.loadStageInfo();
                                    if (this.winShape == null) {
                                        final Sweep[] points = new Sweep[8];
                                        points[0] = Collision.newVector(new FixedVector(-2L).multiply(GameCanvas.SCALE), new FixedVector(-10L).multiply(GameCanvas.SCALE));
                                        points[1] = Collision.newVector(new FixedVector(-10L).multiply(GameCanvas.SCALE), new FixedVector(-10L).multiply(GameCanvas.SCALE));
                                        points[2] = Collision.newVector(new FixedVector(-10L).multiply(GameCanvas.SCALE), new FixedVector(-14L).multiply(GameCanvas.SCALE));
                                        points[3] = Collision.newVector(new FixedVector(10L).multiply(GameCanvas.SCALE), new FixedVector(-14L).multiply(GameCanvas.SCALE));
                                        points[4] = Collision.newVector(new FixedVector(10L).multiply(GameCanvas.SCALE), new FixedVector(-10L).multiply(GameCanvas.SCALE));
                                        points[5] = Collision.newVector(new FixedVector(2L).multiply(GameCanvas.SCALE), new FixedVector(-10L).multiply(GameCanvas.SCALE));
                                        points[6] = Collision.newVector(new FixedVector(2L).multiply(GameCanvas.SCALE), new FixedVector(10L).multiply(GameCanvas.SCALE));
                                        points[7] = Collision.newVector(new FixedVector(-2L).multiply(GameCanvas.SCALE), new FixedVector(10L).multiply(GameCanvas.SCALE));
                                        this.winShape = new Shape(points);
                                    }
                                    this.startLevel();
                                }
                                else if (this.previousScreenState == 5) {
                                    ++GameCanvas.stageIndex;
                                    this.loadStageInfo();
                                    KeyInput.reset();
                                    this.world.clear();
                                    this.startLevel();
                                }
                                // The old big background is dropped before the new one loads; the
                                // file number is capped at 20.
                                this.backgroundImages[0] = null;
                                int fileNumber;
                                if ((fileNumber = GameCanvas.stageIndex + 1) >= 20) {
                                    fileNumber = 20;
                                }
                                this.pathBuffer.append("/background/");
                                this.pathBuffer.append(fileNumber);
                                this.pathBuffer.append(".png");
                                final Image smallImage = Assets.loadImage(this.pathBuffer.toString());
                                this.clearPathBuffer();
                                // The small background image fills only rows 176 to 219 of the
                                // small buffer; the rows above come from copyBackgroundRows.
                                this.backgroundGraphics.setClip(0, 176, 176, 44);
                                this.backgroundGraphics.drawImage(smallImage, 0, 176, 20);
                                System.gc();
                                this.pathBuffer.append("/background/");
                                this.pathBuffer.append(fileNumber);
                                this.pathBuffer.append("big.png");
                                // The big background is also drawn once into the offscreen field;
                                // drawGameField repaints the camera window from backgroundCurrent
                                // each frame.
                                this.backgroundImages[0] = Assets.loadImage(this.pathBuffer.toString());
                                this.clearPathBuffer();
                                // The small buffer is selected because a loaded stage starts in
                                // mode 0 with the small view.
                                this.backgroundCurrent = this.backgroundImages[1];
                                this.offscreenGraphics.drawImage(this.backgroundImages[0], 0, 0, 20);
                                System.gc();
                                System.gc();
                                break;
                            }
                            case 1: {
                                this.copyBackgroundRows(1);
                                System.gc();
                                break;
                            }
                            case 2: {
                                // Each group of play images is loaded only if it was freed; one
                                // field per group is tested.
                                if (this.borderImage == null) {
                                    System.out.println("load image 2");
                                    this.actionButtons[0] = Assets.loadImage("/game/button_move.png");
                                    this.actionButtons[2] = Assets.loadImage("/game/button_quit.png");
                                    this.actionButtons[1] = Assets.loadImage("/game/button_dele.png");
                                    this.borderImage = Assets.loadImage("/game/border.png");
                                    this.confirmImage = Assets.loadImage("/game/confirm.png");
                                    this.finishTextImage = Assets.loadImage("/game/finish.png");
                                }
                                this.copyBackgroundRows(2);
                                System.gc();
                                break;
                            }
                            case 3: {
                                if (this.confirmTextImage == null) {
                                    System.out.println("load image 3");
                                    this.confirmTextImage = Assets.loadImage("/game/confirm_text.png");
                                    this.spriteImages[0] = Assets.loadImage("/game/ball_big.png");
                                    this.spriteImages[1] = Assets.loadImage("/game/finish_big.png");
                                    this.spriteImages[2] = Assets.loadImage("/game/ball_small.png");
                                    this.spriteImages[3] = Assets.loadImage("/game/finish_small.png");
                                }
                                // On the first load startLevel's setView ran before these sprites
                                // existed, so the small sprites are assigned again now.
                                this.ballImage = this.spriteImages[2];
                                this.finishImage = this.spriteImages[3];
                                this.copyBackgroundRows(3);
                                System.gc();
                                break;
                            }
                            case 4: {
                                if (this.nextStageImage == null) {
                                    System.out.println("load image 4");
                                    this.nextStageImage = Assets.loadImage("/game/next_stage.png");
                                    this.selectBackImage = Assets.loadImage("/game/select_back.png");
                                    this.waitImage = Assets.loadImage("/game/wait.png");
                                    this.loseImage = Assets.loadImage("/game/lose.png");
                                }
                                this.copyBackgroundRows(4);
                                System.gc();
                                break;
                            }
                            case 5: {
                                // Band 0 is copied last, the play screen starts, and break screen
                                // skips the increment so the next loading begins at step 0.
                                this.copyBackgroundRows(0);
                                this.changeState((byte)2);
                                this.clearImages((byte)11);
                                this.loadStep = 0;
                                System.gc();
                                break screen;
                            }
                        }
                        ++this.loadStep;
                        break;
                    }
                    case 13: {
                        // After a move the arrow animation runs for 7 ticks, then stops.
                        if (this.scrollingLeft || this.scrollingRight) {
                            ++this.frameCounter;
                            if (this.frameCounter > 6) {
                                this.scrollingLeft = false;
                                this.scrollingRight = false;
                                this.frameCounter = 0;
                            }
                        }
                        // Holding up scrolls back one stage per tick and holding down forward, as
                        // far as stages are open; up is checked first and wins.
                        this.keyState = KeyInput.getState();
                        if ((this.keyState & 0x1) != 0x0) {
                            if (GameCanvas.stageIndex != 0 && isStageUnlocked(GameCanvas.stageIndex - 1)) {
                                this.scrollingLeft = true;
                                GameCanvas.stageIndex = (--GameCanvas.stageIndex > 0) ? GameCanvas.stageIndex : 0;
                                this.loadStageImages(GameCanvas.stageIndex, -3);
                            }
                            break;
                        }
                        if ((this.keyState & 0x2) != 0x0 && GameCanvas.stageIndex != 19 && isStageUnlocked(GameCanvas.stageIndex + 1)) {
                            this.scrollingRight = true;
                            GameCanvas.stageIndex = (++GameCanvas.stageIndex < 20) ? GameCanvas.stageIndex : 19;
                            this.loadStageImages(GameCanvas.stageIndex, -4);
                        }
                        break;
                    }
                    // Logo screen: menu images load once, then after 500 ms the menu appears. If
                    // stateStartTime was taken as 0 before verifyState reached 1, the logo leaves
                    // on the first tick.
                    case 0: {
                        if (this.needsMenuLoad) {
                            this.transitionImage = Assets.loadImage("/game/trans_blask.png");
                            this.menuTitleImage = Assets.loadImage("/title.png");
                            this.menuIcon = Assets.loadImage("/menu/menu_icon.png");
                            this.menuBackground = Assets.loadImage("/menu/menu.png");
                            this.needsMenuLoad = false;
                        }
                        if (System.currentTimeMillis() - this.stateStartTime >= 500L) {
                            this.stateStartTime = 0L;
                            this.logoImage = null;
                            this.changeState((byte)1);
                            System.gc();
                        }
                        break;
                    }
                    // Tutorial arrows animate on a 0 to 3 cycle.
                    case 16: {
                        ++this.frameCounter;
                        if (this.frameCounter >= 4) {
                            this.frameCounter = 0;
                        }
                        break;
                    }
                    // Pause screen: counts frames for the prompt's blink and collects garbage each
                    // tick.
                    case 18: {
                        ++this.frameCounter;
                        if (this.frameCounter >= 100000) {
                            this.frameCounter = 0;
                        }
                        System.gc();
                        break;
                    }
                    case 2: {
                        // A restart requested from keyPressed is done here on the game thread: the
                        // world is cleared, startLevel rebuilds it keeping placed objects, and the
                        // rest of the tick is skipped.
                        if (this.restartRequested) {
                            this.scrollOffset = 176;
                            KeyInput.reset();
                            this.world.clear();
                            this.startLevel();
                            this.restartRequested = false;
                            break;
                        }
                        ++this.frameCounter;
                        if (this.frameCounter >= 100000) {
                            this.frameCounter = 0;
                        }
                        switch (this.gameMode) {
                            case 1: {
                                this.moveCursor(true);
                                break;
                            }
                            case 3: {
                                this.moveCursor(true);
                                break;
                            }
                            case 5: {
                                // After launch the world steps twice per pass. Stepping is skipped
                                // in mode 5 while awaitingLaunch, the pre-launch wait.
                                if (!this.awaitingLaunch) {
                                    // Two world steps per tick after the launch, with Collision's
                                    // pooled objects recycled after each.
                                    for (int i = 0; i < 2; ++i) {
                                        this.world.step();
                                        Collision.recycle();
                                    }
                                    final Pair finishPosition = this.goalBody.getPosition();
                                    final Sweep offset = Collision.newVector(this.goalHomeX, this.goalHomeY);
                                    // The goal's distance from its home spot.
                                    offset.subtract(finishPosition);
                                    final FixedVector distance = offset.length();
                                    // The target has been pushed off its spot: stage cleared
                                    if (distance.greaterThan(FixedVector.ONE)) {
                                        this.changeState((byte)5);
                                        Assets.clearedStages[GameCanvas.stageIndex] = true;
                                        pickUnlockedSlots();
                                        break screen;
                                    }
                                    // When the goal has not moved far enough and the ball and
                                    // placed bodies are all at rest, the level is marked failed
                                    // and paint shows the lose panel.
                                    if (this.allAtRest(true)) {
                                        this.levelFailed = true;
                                        break screen;
                                    }
                                    // Boosters: the first static body that still carries an
                                    // initialVelocity and overlaps the ball passes that velocity
                                    // to the ball and loses it, so each booster fires once per
                                    // level build.
                                    final BodyList worldBodies = this.world.getBodies();
                                    for (int size = worldBodies.size(), k = 0; k < size; ++k) {
                                        final Body bodyA = worldBodies.get(k);
                                        final Sweep bodySweep;
                                        if (bodyA instanceof StaticBody && (bodySweep = bodyA.initialVelocity) != null && Overlap.test(bodyA, this.ballBody)) {
                                            this.ballBody.setVelocity(bodySweep);
                                            bodyA.initialVelocity = null;
                                            break;
                                        }
                                    }
                                    // After a launch tick the hint scrolling, the extra steps and
                                    // the goal snap-back below are all skipped, so the goal can be
                                    // pushed freely.
                                    break screen;
                                }
                                break;
                            }
                            // The world is frozen while the confirmation menu is open.
                            case 6: {
                                break screen;
                            }
                        }
                        // On stages 0 to 2 the hint for the current mode scrolls 2 pixels per tick
                        // and wraps after a full hintWidth: with a width of 100 it runs 0, -2,
                        // ..., -100, -102, then back to 0.
                        if (GameCanvas.stageIndex < 3) {
                            switch (this.gameMode) {
                                case 1: {
                                    this.scrollOffset -= 2;
                                    this.hintWidth = Assets.hintWidths[0];
                                    if (this.scrollOffset < -this.hintWidth) {
                                        this.scrollOffset = 0;
                                    }
                                    this.hintText = Assets.hintTexts[0];
                                    break;
                                }
                                case 2: {
                                    this.scrollOffset -= 2;
                                    this.hintWidth = Assets.hintWidths[1];
                                    if (this.scrollOffset < -this.hintWidth) {
                                        this.scrollOffset = 0;
                                    }
                                    this.hintText = Assets.hintTexts[1];
                                    break;
                                }
                                case 3: {
                                    this.scrollOffset -= 2;
                                    this.hintWidth = Assets.hintWidths[2];
                                    if (this.scrollOffset < -this.hintWidth) {
                                        this.scrollOffset = 0;
                                    }
                                    this.hintText = Assets.hintTexts[2];
                                    break;
                                }
                                case 4: {
                                    this.scrollOffset -= 2;
                                    this.hintWidth = Assets.hintWidths[3];
                                    if (this.scrollOffset < -this.hintWidth) {
                                        this.scrollOffset = 0;
                                    }
                                    this.hintText = Assets.hintTexts[3];
                                    break;
                                }
                                case 5: {
                                    if (this.awaitingLaunch) {
                                        this.scrollOffset -= 2;
                                        this.hintWidth = Assets.hintWidths[4];
                                        if (this.scrollOffset < -this.hintWidth) {
                                            this.scrollOffset = 0;
                                        }
                                        this.hintText = Assets.hintTexts[4];
                                    }
                                    break;
                                }
                            }
                        }
                        // In modes 0 to 4 and during the pre-launch wait the world also steps
                        // twice per tick, so placed bodies move under gravity while the player is
                        // still placing.
                        for (int l = 0; l < 2; ++l) {
                            this.world.step();
                            Collision.recycle();
                        }
                        // None of this runs while a body is being carried.
                        if (this.gameMode != 3) {
                            final BodyList bodies = this.bodies;
                            final int count = bodies.size();
                            final Pair goalPosition = this.goalBody.getPosition();
                            // Goal snap-back: once the goal has left its home spot, it is put back
                            // as soon as one placed body is found that does not overlap it; with
                            // no placed bodies, or when every placed body overlaps it, it stays
                            // where it was pushed.
                            if (!goalPosition.x.equalsValue(this.goalHomeX) || !goalPosition.y.equalsValue(this.goalHomeY)) {
                                for (int index = 0; index < count; ++index) {
                                    final Body placed = bodies.get(index);
                                    if (!placed.inInventory && !Overlap.test(placed, this.goalBody)) {
                                        this.goalBody.resetMotion();
                                        this.goalBody.setPosition(this.goalHomeX, this.goalHomeY);
                                        break;
                                    }
                                }
                            }
                            // Launch: when the placed bodies have come to rest, the ball joins the
                            // world with its stage velocity and the wait ends.
                            if (this.awaitingLaunch && this.allAtRest(false)) {
                                this.world.addBody(this.ballBody);
                                this.ballBody.setVelocity(this.ballBody.initialVelocity);
                                this.awaitingLaunch = false;
                                this.frameCounter = 0;
                            }
                        }
                        break;
                    }
                }
                // Repaints are requested only while visible; paint itself runs on the platform's
                // thread.
                this.repaint();
            }
            // The 5 ms sleep also runs while hidden, so a hidden canvas idles between checks.
            try {
                Thread.sleep(5L);
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // When the loop ends by stopRequested and debugMode is off, a fresh thread restarts it
        // with the flags reset, so the game loop keeps running.
        if (!GameCanvas.debugMode) {
            System.gc();
            GameCanvas.stopRequested = false;
            GameCanvas.isVisible = true;
            (this.gameThread = new Thread(this)).start();
        }
    }
    
    /**
     * RC4 key schedule: the state becomes the identity permutation, then each position is swapped
     * with one picked by the running sum of state and key bytes, the key repeating when shorter
     * than 256. Both stream indexes restart at 0.
     */
    private void rc4Init(final byte[] array) {
        for (int i = 0; i < 256; ++i) {
            this.rc4State[i] = (byte)i;
        }
        int rc4I_3 = 0;
        for (int j = 0; j < 256; ++j) {
            // Masking with 0xFF keeps the index in 0 to 255 even though Java bytes are signed.
            rc4I_3 = (rc4I_3 + this.rc4State[j] + array[j % array.length] & 0xFF);
            final byte b = this.rc4State[j];
            this.rc4State[j] = this.rc4State[rc4I_3];
            this.rc4State[rc4I_3] = b;
        }
        this.rc4I = 0;
        this.rc4J = 0;
    }
    
    // Multiplicative hash over the string's bytes, last byte first
    private static final int hashString(final String s) {
        final byte[] bytes = s.getBytes();
        int n = 147;
        try {
            int length = bytes.length;
            while (length > 0) {
                --length;
                // Each step multiplies by 147 and XORs the signed byte; for a one-byte string of
                // value 65, 147 × 147 = 21609 and 21609 XOR 65 = 21544. Overflow wraps silently.
                n = n * 147 ^ bytes[length];
            }
            return n;
        }
        catch (Exception ex) {
            return n;
        }
    }
    
    /**
     * Returns real time only once verifyState has reached 1; before that every caller gets 0.
     */
    public static long currentTimeMillisIfReady() {
        if (GameCanvas.verifyState >= 1) {
            return System.currentTimeMillis();
        }
        return 0L;
    }
    
    /**
     * Opens a resource after the splash phase and returns null before it. Without a class the name
     * is made absolute, so "a.png" becomes "/a.png" and is looked up from the root of the
     * resources.
     */
    public static InputStream getResourceStream(final Class clazz, String s) {
        if (GameCanvas.verifyState >= 1) {
            if (clazz != null) {
                return clazz.getResourceAsStream(s);
            }
            if (!s.startsWith("/")) {
                s = new StringBuffer().append("/").append(s).toString();
            }
            return "".getClass().getResourceAsStream(s);
        }
        return null;
    }
    
    /**
     * Each char becomes (char - 1) XOR its index, the index counting from 0; a char of value 100
     * at index 3 becomes 99 XOR 3 = 96. The length is unchanged.
     */
    private String decodeString(final String s) {
        final char[] value = new char[s.length()];
        s.getChars(0, s.length(), value, 0);
        char c = '\0';
        for (int i = 0; i < value.length; ++i) {
            value[i] = (char)(value[i] - 1 ^ c++);
        }
        return new String(value);
    }
    
    /**
     * RC4 keystream: XORs n3 bytes from array at n into array2 at n2. The indexes are saved back,
     * so consecutive calls continue one stream; rc4Init must run first.
     */
    private void rc4Crypt(final byte[] array, final int n, final byte[] array2, final int n2, final int n3) {
        int i = this.rc4I;
        int j = this.rc4J;
        for (int k = 0; k < n3; ++k) {
            i = (i + 1 & 0xFF);
            j = (j + this.rc4State[i] & 0xFF);
            final byte b = this.rc4State[i];
            this.rc4State[i] = this.rc4State[j];
            this.rc4State[j] = b;
            array2[n2 + k] = (byte)(array[n + k] ^ this.rc4State[this.rc4State[i] + this.rc4State[j] & 0xFF]);
        }
        this.rc4I = i;
        this.rc4J = j;
    }
    
    // SHA-1 initial state
    private final void initDigest() {
        this.digestH0 = 1732584193;
        this.digestH1 = -271733879;
        this.digestH2 = -1732584194;
        this.digestH3 = 271733878;
        this.digestH4 = 0;
        this.digestLength = 0L;
        this.digestBufferLength = 0;
        this.digestH4 = -1009589776;
        // The block buffer and 80-word schedule are allocated afresh here because digestPad drops
        // them after each digest.
        this.digestBuffer = new byte[64];
        this.digestWords = new int[80];
    }
    
    /**
     * Stores n2 most significant byte first at array[n..n+3]; 0x01020304 becomes 01 02 03 04.
     */
    private static void writeIntBigEndian(final byte[] array, final int n, final int n2) {
        array[n] = (byte)(n2 >>> 24);
        array[n + 1] = (byte)(n2 >>> 16);
        array[n + 2] = (byte)(n2 >>> 8);
        array[n + 3] = (byte)n2;
    }
    
    /**
     * One SHA-1 compression of the 64 bytes at array[n]: the block is read as 16 big-endian words,
     * expanded to 80, run through four rounds of 20 steps each with its own function and constant,
     * and added into the five state words. digestLength grows by 512 bits per block.
     */
    private void digestBlock(final byte[] array, int n) {
        final int[] digestWords_1 = this.digestWords;
        int i = 0;
        while (i < 16) {
            digestWords_1[i] = array[n] << 24 | (array[n + 1] & 0xFF) << 16 | (array[n + 2] & 0xFF) << 8 | (array[n + 3] & 0xFF);
            ++i;
            n += 4;
        }
        // Each new word is the XOR of the words 3, 8, 14 and 16 back, rotated left by 1.
        for (int j = 16; j < 80; ++j) {
            final int n2 = digestWords_1[j - 3] ^ digestWords_1[j - 8] ^ digestWords_1[j - 14] ^ digestWords_1[j - 16];
            digestWords_1[j] = (n2 << 1 | n2 >>> 31);
        }
        int digestH0 = this.digestH0;
        int digestH2 = this.digestH1;
        int digestH3 = this.digestH2;
        int digestH4 = this.digestH3;
        int digestH5 = this.digestH4;
        int n3 = 0;
        while (n3 < 20) {
            final int n4 = (digestH0 << 5 | digestH0 >>> 27) + ((digestH2 & digestH3) | (~digestH2 & digestH4)) + digestH5 + digestWords_1[n3] + 1518500249;
            ++n3;
            digestH5 = digestH4;
            digestH4 = digestH3;
            digestH3 = (digestH2 << 30 | digestH2 >>> 2);
            digestH2 = digestH0;
            digestH0 = n4;
        }
        while (n3 < 40) {
            final int n5 = (digestH0 << 5 | digestH0 >>> 27) + (digestH2 ^ digestH3 ^ digestH4) + digestH5 + digestWords_1[n3] + 1859775393;
            ++n3;
            digestH5 = digestH4;
            digestH4 = digestH3;
            digestH3 = (digestH2 << 30 | digestH2 >>> 2);
            digestH2 = digestH0;
            digestH0 = n5;
        }
        while (n3 < 60) {
            final int n6 = (digestH0 << 5 | digestH0 >>> 27) + ((digestH2 & digestH3) | (digestH2 & digestH4) | (digestH3 & digestH4)) + digestH5 + digestWords_1[n3] - 1894007588;
            ++n3;
            digestH5 = digestH4;
            digestH4 = digestH3;
            digestH3 = (digestH2 << 30 | digestH2 >>> 2);
            digestH2 = digestH0;
            digestH0 = n6;
        }
        while (n3 < 80) {
            final int n7 = (digestH0 << 5 | digestH0 >>> 27) + (digestH2 ^ digestH3 ^ digestH4) + digestH5 + digestWords_1[n3] - 899497514;
            ++n3;
            digestH5 = digestH4;
            digestH4 = digestH3;
            digestH3 = (digestH2 << 30 | digestH2 >>> 2);
            digestH2 = digestH0;
            digestH0 = n7;
        }
        // The round results are added to the previous state, wrapping in 32 bits.
        this.digestH0 += digestH0;
        this.digestH1 += digestH2;
        this.digestH2 += digestH3;
        this.digestH3 += digestH4;
        this.digestH4 += digestH5;
        this.digestLength += 512L;
    }
    
    /**
     * Finishes the digest if not done yet and writes the five state words big-endian to
     * array[n..n+19]. Padding is a 0x80 byte, zeros up to byte 56, and the message length in bits
     * as a 64-bit big-endian number.
     */
    private final void digestPad(final byte[] array, final int n) {
        final byte[] digestBuffer = this.digestBuffer;
        if (digestBuffer != null) {
            int n2 = this.digestBufferLength;
            // Total length is the bits already compressed plus the buffered bytes times 8: one
            // full block and 3 buffered bytes give 512 + 24 = 536.
            final long n3 = this.digestLength + (n2 << 3);
            digestBuffer[n2++] = Byte.MIN_VALUE;
            // If the 0x80 byte leaves fewer than 8 bytes for the length, this block is zero-filled
            // and compressed and the length goes into a fresh block: with 56 bytes buffered the
            // 0x80 lands at 56 and two blocks are compressed.
            if (n2 > 56) {
                while (n2 < 64) {
                    digestBuffer[n2++] = 0;
                }
                this.digestBlock(digestBuffer, 0);
                n2 = 0;
            }
            while (n2 < 56) {
                digestBuffer[n2++] = 0;
            }
            writeIntBigEndian(digestBuffer, 56, (int)(n3 >> 32));
            writeIntBigEndian(digestBuffer, 60, (int)n3);
            this.digestBlock(digestBuffer, 0);
            // Dropping the buffers marks the digest finished; a second call only rewrites the same
            // 20 bytes, and digestUpdate needs initDigest again before further use.
            this.digestBuffer = null;
            this.digestWords = null;
        }
        writeIntBigEndian(array, n, this.digestH0);
        writeIntBigEndian(array, n + 4, this.digestH1);
        writeIntBigEndian(array, n + 8, this.digestH2);
        writeIntBigEndian(array, n + 12, this.digestH3);
        writeIntBigEndian(array, n + 16, this.digestH4);
    }
    
    /**
     * Returns the 20-byte digest of everything passed to digestUpdate since initDigest.
     */
    private final byte[] digestFinal() {
        final byte[] array = new byte[20];
        this.digestPad(array, 0);
        return array;
    }
    
    /**
     * Feeds n2 bytes from array at n. A partly filled buffer is completed and compressed first if
     * the input reaches 64 bytes; whole blocks are then compressed straight from the input and the
     * rest is buffered. With 60 bytes buffered, adding 10 completes one block with 4 and leaves 6
     * buffered.
     */
    private final void digestUpdate(final byte[] array, int n, int n2) {
        if (this.digestBufferLength > 0) {
            final int n3 = 64 - this.digestBufferLength;
            if (n2 >= n3) {
                System.arraycopy(array, n, this.digestBuffer, this.digestBufferLength, n3);
                this.digestBlock(this.digestBuffer, 0);
                this.digestBufferLength = 0;
                n += n3;
                n2 -= n3;
            }
        }
        while (n2 >= 64) {
            this.digestBlock(array, n);
            n += 64;
            n2 -= 64;
        }
        // If the input did not complete the partial block, it is simply appended after the bytes
        // already buffered.
        System.arraycopy(array, n, this.digestBuffer, this.digestBufferLength, n2);
        this.digestBufferLength += n2;
    }
    
    /**
     * Returns the MIDlet's current Displayable, or null during the splash phase or when nothing is
     * current.
     */
    public static Displayable currentDisplayable() {
        return Display.getDisplay(GameCanvas.midlet).getCurrent() == null || GameCanvas.verifyState < 1 ? null : Display.getDisplay(GameCanvas.midlet).getCurrent();
    }
    
    /**
     * Called by run as the splash ends, taking verifyState from 0 to 1.
     */
    private void incrementRunCounter() {
        ++GameCanvas.verifyState;
    }
    
    /**
     * Reads four bytes most significant first; masking each byte keeps a byte such as 0xFF from
     * turning negative before the shift.
     */
    private static int readIntBigEndian(final byte[] array, final int n) {
        return (array[n] & 0xFF) << 24 | (array[n + 1] & 0xFF) << 16 | (array[n + 2] & 0xFF) << 8 | (array[n + 3] & 0xFF);
    }
    
    // Checks the header, decrypts with RC4 keyed by a SHA-1 digest of header and key, then verifies the trailing digest
    private byte[] decryptData(final byte[] array, final byte[] array2) {
        final int len = array2.length;
        // Byte 0 must equal headerMagic, bytes 1 to 7 are mixed into the key, and bytes 8 onward
        // are the ciphertext. 36 bytes is the least that can hold the 8-byte header, an 8-byte
        // inner header and a 20-byte digest.
        if (len < 36 || array2[0] != this.headerMagic) {
            throw new IllegalArgumentException();
        }
        this.initDigest();
        this.digestUpdate(array2, 1, 7);
        this.digestUpdate(array, 0, array.length);
        this.rc4Init(this.digestFinal());
        // Everything after the header is decrypted: 3205 bytes for the 3213-byte resource.
        final byte[] plain = new byte[len - 8];
        this.rc4Crypt(array2, 8, plain, 0, len - 8);
        // The check digest covers the header and all decrypted bytes except the trailing 20, which
        // must equal it: for 3213 bytes, plain[0..3184] is hashed and compared with
        // plain[3185..3204].
        this.initDigest();
        this.digestUpdate(array2, 0, 8);
        this.digestUpdate(plain, 0, len - 28);
        final byte[] digest = this.digestFinal();
        for (int i = 0; i < 20; ++i) {
            if (digest[i] != plain[len - 28 + i]) {
                throw new IllegalArgumentException();
            }
        }
        // The first decrypted int is the payload length and the second must be -1; the payload
        // starts at byte 8 and runs len - 36 bytes, 3177 for the resource. arraycopy throws if the
        // stated length is shorter than that.
        final int readIntBigEndian = readIntBigEndian(plain, 0);
        final int readIntBigEndian2 = readIntBigEndian(plain, 4);
        final byte[] result = new byte[readIntBigEndian];
        if (readIntBigEndian2 == -1) {
            System.arraycopy(plain, 8, result, 0, len - 36);
            return result;
        }
        throw new IllegalArgumentException();
    }
    
    /**
     * Builds a 16-byte key from the first 8 bytes of two strings passed through decodeString and
     * decrypts the bytes read at class loading. Any failure, such as a wrong header byte or
     * digest, yields null.
     */
    private byte[] loadEncryptedData() {
        try {
            final byte[] array = new byte[16];
            System.arraycopy(this.decodeString("4d1hce@6").getBytes(), 0, array, 0, 8);
            System.arraycopy(this.decodeString("9238cb1f").getBytes(), 0, array, 8, 8);
            return this.decryptData(array, GameCanvas.encryptedData);
        }
        catch (Exception ex) {
            return null;
        }
    }
    
    /**
     * Splits the decrypted payload: the first 80 bytes are 20 big-endian ints stored as decimal
     * text in verifyStrings, and the rest is an encoded image used as the splash. On any
     * exception, including a null payload, the MIDlet is destroyed.
     */
    private void loadStringTable() {
        try {
            GameCanvas.encryptedData = this.loadEncryptedData();
            int n = 0;
            for (int i = 0; i < GameCanvas.verifyStrings.length; ++i) {
                GameCanvas.verifyStrings[i] = new StringBuffer().append("").append((GameCanvas.encryptedData[n] & 0xFF) << 24 | (GameCanvas.encryptedData[n + 1] & 0xFF) << 16 | (GameCanvas.encryptedData[n + 2] & 0xFF) << 8 | (GameCanvas.encryptedData[n + 3] & 0xFF)).toString();
                n += 4;
            }
            // The payload reference is dropped once the image has been made from it.
            this.splashImage = Image.createImage(GameCanvas.encryptedData, 80, GameCanvas.encryptedData.length - 80);
            GameCanvas.encryptedData = null;
            if (this.splashImage == null) {
                GameCanvas.midlet.notifyDestroyed();
            }
        }
        catch (Exception ex) {
            GameCanvas.encryptedData = null;
            GameCanvas.midlet.notifyDestroyed();
        }
    }
    
    /**
     * Draws text in white over four black copies offset one pixel up, left, right and down, all
     * anchored top-left at (x, y).
     */
    private static final void drawOutlinedText(final Graphics graphics, final String text, final int x, final int y) {
        graphics.setColor(0);
        graphics.drawString(text, x, y - 1, 20);
        graphics.drawString(text, x - 1, y, 20);
        graphics.drawString(text, x + 1, y, 20);
        graphics.drawString(text, x, y + 1, 20);
        graphics.setColor(16777215);
        graphics.drawString(text, x, y, 20);
    }
    
    /**
     * Ends the splash phase by asking the BTB MIDlet to reinitialize and show its screen; the cast
     * throws if the MIDlet is not a BTB.
     */
    public void shutdownGame() throws Exception {
        ((BTB)GameCanvas.midlet).reinitialize();
        ((BTB)GameCanvas.midlet).showScreen();
    }
    
    private void updateFrame() {
    }
    
    /**
     * Splash-phase constructor: 32 frames of 64 ms, since runLimit is 2048. The midlet is stored
     * before loadStringTable because its failure path calls notifyDestroyed on it. The canvas is
     * made current, but its thread starts only when startThread is called.
     */
    public GameCanvas(final MIDlet midlet, final int n) {
        this.frameDelayMs = 64;
        this.runLimit = 2048L;
        GameCanvas.elapsedTime = 0L;
        GameCanvas.midlet = midlet;
        this.loadStringTable();
        Display.getDisplay(GameCanvas.midlet).setCurrent(this);
    }
    
    /**
     * Starts a new thread on run; while verifyState is below 1 that thread runs the splash loop.
     */
    public void startThread() {
        new Thread(this).start();
    }
    
    /**
     * These three compare a stored constant with the hash of one decoded verifyStrings entry minus
     * elapsedTime, which ends the splash at 2048, and return true when they differ; they use
     * entries 6, 2 and 10.
     */
    public static boolean verifyStringZero() {
        return GameCanvas.verifyG != hashString(GameCanvas.verifyStrings[6]) - GameCanvas.elapsedTime;
    }
    
    public static boolean verifyStringOne() {
        return GameCanvas.verifyC != hashString(GameCanvas.verifyStrings[2]) - GameCanvas.elapsedTime;
    }
    
    public static boolean verifyStringTwo() {
        return GameCanvas.verifyK != hashString(GameCanvas.verifyStrings[10]) - GameCanvas.elapsedTime;
    }
}
