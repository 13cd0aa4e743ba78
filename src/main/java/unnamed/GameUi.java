/*
 * Runs the in-game screen of a snooker game. It builds the pause and replay menus, acts on menu
 * choices and on the end of a frame, and sends the player to the next screen when a game finishes.
 * It also loads and releases the table and bar images for each camera. The constructor creates the
 * game state, loads the HUD, ball and shadow animations, sets up cameras and menus, and sets ready
 * last; updateTableImage does nothing until ready is set. loadImageData reads image bytes once
 * into tableImageData and barImageData, and they are decoded into Images only when the chosen
 * camera maps to a different image index. Most state lives in static fields shared with other
 * screens, so menu callbacks and static entry points such as onBallPotted act on the same values.
 */
package unnamed;

import com.slg.j2me.game.GameApp;
import com.slg.j2me.lib.sys.Application;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Image;

/**
 * Sets itself as the handler of both menus, so their callbacks arrive through onUpdate and
 * onEvent.
 */
public final class GameUi extends GameScreen
    implements Handler
{
    public static byte lastSnapshot[];
    public static byte currentSnapshot[];
    /**
     * Replay vectors. onBallPotted copies bestBreak into currentReplay while the break name is
     * entered, then restores the earlier contents from a scratch vector.
     */
    public static Vector currentReplay = new Vector();
    public static Vector bestBreak = new Vector();

    public static int idleTicks;
    public static final int spinScale[] = {256, 2048, 16384};
    public static SnookerGame state;
    public static boolean conceded = false;
    public static boolean hasSelection = false;
    public static int currentChoice = 0;
    public static int gameMode = -1;
    public static int frameTotal = 1;
    public static int baseScale = 64;
    public static int tickCount = 0;
    public static int shotCount = 0;
    public static int halfUnit = 32768;
    /**
     * Per-side counters. onBallPotted adds one to index 0 when its argument is 0 and to index 1
     * otherwise, but only in gameMode 0 or when hasSelection is set.
     */
    public static int aimDelta[] = new int[2];
    public static AnimLoader hud;
    public static AnimLoader leftImage;
    public static AnimLoader rightImage;
    public static Image aimImage;
    public static Image ballImage;
    /**
     * One sprite per entry of colourNames2, looked up by the constructor under the key "ball-"
     * plus that name, so index i here matches colour i there.
     */
    private static Sprite2 ballSprites[] = new Sprite2[8];
    public static final java.lang.String colourNames2[] = {
        "white", "yellow", "green", "brown", "blue", "pink", "black", "red"
    };
    private static int lastState = 0;
    private static Sprite2 cueSprite;
    private static Sprite2 layerA;
    private static Sprite2 cueSprite2;
    private static Sprite2 aimDial;
    private static Sprite2 markerSprites[] = new Sprite2[2];
    public static BitmapFont label;
    private final int rowHeight = toScreenY(4);
    /**
     * The power bar is 28 rows of rowHeight plus one pixel tall; with a rowHeight of 4 that gives
     * 113. Both values come from toScreenX/toScreenY, so they follow the screen scale.
     */
    private final Rect powerBar = new Rect(toScreenX(6), toScreenY(60), toScreenX(12), rowHeight * 28 + 1);
    private final int barRowHeight = toScreenY(6);
    /**
     * The spin bar holds three rows of barRowHeight plus one pixel, laid out the same way as the
     * power bar.
     */
    private final Rect spinBar = new Rect(toScreenX(4), toScreenY(95), toScreenX(12), barRowHeight * 3 + 1);
    private int ballSize = toScreenX(10);
    public static final java.lang.String colourNames[] = {
        "WHITE", "YELLOW", "GREEN", "BROWN", "BLUE", "PINK", "BLACK", "RED"
    };
    public static final java.lang.String gameModeNames[] = {
        "", "practice", "time", "trick", "talent", "venue"
    };
    /**
     * Outer index is a mode group and inner index a variant. variantNames, variantTitles and
     * helpTexts all have row lengths 3, 1, 7, 9, 8, 1, so one pair of indices picks the matching
     * key, title and help text. Add or remove entries in all three tables together.
     */
    public static final java.lang.String variantNames[][] = {
        new String[] {
            "6ball", "10ball", "15ball"
        }, new String[] {
            ""
        }, new String[] {
            "6reds", "10reds", "potallcolours", "reds", "linecolours", "cornercolours", "tri"
        }, new String[] {
            "vofdeath", "happypot", "plantblue", "minefield", "double", "backspin", "pink", "yellowblack", "black"
        }, new String[] {
            "stun", "screw", "side", "double", "corner", "touching", "rollup", "baulk"
        }, new String[] {
            ""
        }
    };
    public static final java.lang.String variantTitles[][] = {
        new String[] {
            "6 RED GAME", "10 RED GAME", "15 RED GAME"
        }, new String[] {
            ""
        }, new String[] {
            "6 REDS", "6 REDS AND BLACK", "END GAME COLOURS", "DOTTED REDS", "LINE OF COLOURS", "CORNER COLOURS", "OPPOSITE TRIANGLES"
        }, new String[] {
            "THE V OF DEATH", "HAPPY POT", "MULTIBALL PLANT", "THE MINEFIELD", "CUSHION SHOT", "DEEP SCREW", "TRIGONOMETRY", "DOUBLE BACK PLANT", "RED BARRIER"
        }, new String[] {
            "STUN", "SCREW", "SIDE", "DOUBLE", "BLOCKED CORNER", "TOUCHING BALLS", "ROLLUP SNOOKER", "BAULK SAFETY"
        }, new String[] {
            ""
        }
    };
    public static final int modeScores[] = {
        0x222e0, 0x249f0, 0x1c138, 0x27100, 0x186a0, 0x15f90, 0x186a0
    };
    public static final int messageOffsets[] = {
        0x60000, 0x300000, 0, 0, 0, 0, 0x30000, 0x100000
    };
    public static final java.lang.String helpTexts[][] = {
        new String[] {
            "6 RED GAME", "10 RED GAME", "15 RED GAME"
        }, new String[] {
            ""
        }, new String[] {
            "POT ALL 6 REDS", "POT ALL 6 REDS THEN BLACK", "POT ALL COLOURS IN ORDER", "POT ALL REDS", "POT ALL COLOURS", "POT ALL COLOURS IN THE CORNERS", "POT ALL COLOURS IN ORDER"
        }, new String[] {
            "POT THE TWO RED BALLS AT THE TIP OF THE V", "DOUBLE THE WHITE TO POT THE BLACK USING THE RED BALL SEMI-CIRCLE", "PLANT THE BLUE LEAVING EVERYTHING ELSE ON THE TABLE", "NAVIGATE THE MINEFIELD TO POT THE BLACK WITH THE PINK", "YOU'LL NEED TO DOUBLE THE CUE BALL THE FULL LENGTH OF THE TABLE TO GET THE BLACK", "POT ONE RED WITH DEEP SCREW SO IT POTS THE OPPOSITE RED TOO", "FIND THE PATH TO THE PINK", "PLANT THE BLACK AND SCREW BACK FOR THE YELLOW", "NEGOTIATE THE RED BARRIERS TO POT THE BLACK"
        }, new String[] {
            "STRIKE THE CUE BALL SLIGHTLY BELOW CENTRE.\n\nTHE CUE BALL WILL THEN STOP, STUNNED, ON CONTACT WITH THE RED, GIVING YOU GOOD POSITION ON THE BLUE.", "STRIKE THE CUE BALL AS FAR BELOW CENTRE AS POSSIBLE.\n\nTHE EFFECT IS CALLED SCREW AND IT'S A USEFUL POSITIONAL TECHNIQUE.", "THE RED CAN'T BE HIT DIRECTLY.\n\nUSE SIDE SPIN TO CHANGE THE DEFLECTION OFF THE CUSHION TO HIT THE RED.", "THE BLUE BLOCKS THE PATH TO THE MIDDLE POCKET.\n\nDOUBLE THE RED OFF THE CUSHION INTO THE MIDDLE POCKET.", "THE PATH TO THE BALL IS BLOCKED AND IT WOULD SEEM TO BE IMPOSSIBLE TO POT.\n\nBUT BY CLEVERLY DEFLECTING THE BALL OFF THE CUSHION YOU SHOULD BE ABLE TO SINK IT.", "WHEN TWO BALLS ARE TOUCHING AND ONE OF THEM IS HIT, THE OTHER BALL MUST MOVE DIRECTLY AWAY FROM THE STRUCK BALL.", "YOU CAN SNOOKER AN OPPONENT BY ROLLING UP TO A COLOUR BALL AND USING IT TO COVER SHOTS TO ANY LEGAL BALLS.", "THE BAULK IS THE AREA BEHIND THE WHITE LINE.\n\nTHIS IS A GOOD PLACE TO LEAVE THE CUE BALL IF YOU HAVE NO POTS ON."
        }, new String[] {
            ""
        }
    };
    public static int screenPoints[][] = new int[2][3];
    private static int scratchVec[] = new int[4];
    /**
     * The menu currently on display, set by onUpdate to either mainMenu or replayMenu.
     */
    public static MenuGroup dialog = null;
    public static MenuGroup mainMenu = new MenuGroup();
    public static ClipView pauseItem = new ClipView(false);
    public static ClipView controlsItem = new ClipView(true);
    public static ClipView concedeItem = new ClipView(true);
    public static ClipView musicPlayer = new ClipView(true);
    /**
     * Set when either menu is shown and cleared by choices that close it; once it is cleared,
     * onEvent puts the button labels back to the current game state.
     */
    public static boolean dialogOpen = false;
    public static boolean dialogClosing = false;
    public static InfoPanel messageBox;
    public static MenuGroup replayMenu = new MenuGroup();
    public static ClipView normalPalette = new ClipView(false);
    public static ClipView menuPlayer = new ClipView(true);
    public static ClipView lastBreakItem = new ClipView(true);
    public static ClipView cameraLook = new ClipView(true);
    private int blinkTimer = 0;
    private int idleLimit = 500;
    private boolean highlightFlag = false;
    public static int cameraMode = 0;
    public static int aimMode = 0;
    public static boolean autoAim = true;
    public static int attemptState = 1;
    public static int ballAnimState = 0;
    public static int activeBall = 0;
    public static int scoreDelta = 0;
    public static int breakScore = 0;
    public static java.lang.String playerNameOne;
    public static java.lang.String playerNameTwo;
    /**
     * Index of an opponent to announce as unlocked. onBallPotted sets it when updateBestScore
     * succeeds, and updateScreen acts on it only when it lies between 1 and 16.
     */
    private static int pendingShots = 0;
    /**
     * Camera index last applied by updateTableImage. A value of -1 makes the next call rebuild
     * even for camera 0.
     */
    private int lastTableIndex = -1;
    public static java.lang.String camPaths[];
    public static java.lang.String bgPaths[];
    public static java.lang.String bgcPaths[];
    private static int overlayOffsetX;
    private static int overlayHeight;
    /**
     * Despite the name, this holds the table image index currently decoded into ballImage; -1
     * means none is cached.
     */
    public int timeLeftMillis = -1;
    /**
     * Bar image index currently decoded into aimImage; -1 means none is cached.
     */
    public int currentBall = -1;
    /**
     * Undecoded PNG bytes, one entry per camPaths entry. barImageData has one entry per background
     * path, and slot 0 is never filled.
     */
    private static byte tableImageData[][];
    private static byte barImageData[][];

    public static int lastKey = -1;
    public static int gamePhase = 1;
    public static int animTime = 0;
    public static int aimAngle = 0;
    public static int maxFrame = 0;
    public static boolean autoRetry = false;
    public static byte frameData[];
    public static int timer = 0;

    private int replayTick = 0;
    private static boolean replayPending = false;
    public static int clipTimer = 0;
    public static boolean freeBallFlag = false;
    private static int screenStart[] = new int[2];
    private static int screenEnd[] = new int[2];
    private static int viewMatrix[][];
    private static int tempMatrix[][];
    private static final int edgePairs[][];
    public static final int cameraNear[];
    public static final int cameraFar[];
    public static int tableOffset;
    public static int dropOffset;
    public static int bottomOffset;
    public static int ballCorners[][][];
    public static final int cameraImageIndex[];
    public static final int cameraFlipFlags[];
    public static final int upperLeftCorner[];
    public static final int lowerRightCorner[];
    public static final int lowerLeftCorner[];
    public static int cameraData[][][];
    public static int cameraParams[];
    private static int currentCamera;
    private static int projectedA[];
    private static int worldA[];
    private static int projectedB[];
    private static int worldB[];
    private static int worldC[];
    private static java.lang.String viewLabel;
    private static int viewIndex;
    private static int viewTimer;
    private static int viewDistance;
    private static int viewTarget;
    public static java.lang.String playerLabels[];
    public static java.lang.String statusText;
    public static Rect playerBoxes[];
    public static Rect scoreBox;
    private static Rect emptyRect;
    public static int labelX[];
    public static int labelY[];
    public static int labelWidth[];
    public static int labelHeight[];
    public static int valueX[];
    public static int valueY[];
    private static int prevLabelX[];
    private static int prevLabelY[];
    private static int lastHighlight;
    public static boolean showSpin;
    public static final int railInner[];
    public static final int railOuter[];
    public static int rayOrigin[];
    private static int rayDirection[];
    private static int rayHit[];
    private static int cushionQuad[][];
    private static int pocketPoly[][];
    private static final short cushionIndices[];
    private static final short cushionOrder[];
    private static final short pocketTriangle[];
    private static int railPoints[][];
    private static final short railIndices[];
    private static final short railOrder[];
    private static final int shadeLevels[];
    private static int edgeStart[];
    private static int edgeEnd[];
    private static int edgeNormal[];
    private static int edgeHit[];
    private static final int baulkPoints[][];
    private static int arcPoints[][];
    private static int lineCoords[][];
    private static int lineLengths[];
    private static int ballRects[][];
    private static int ballOrder[];
    private static int ballCount;
    public static boolean isDirty;
    private static int clipRect[];
    public static java.lang.String messageTitle;
    public static java.lang.String messageText;
    public static int messageX;
    public static int messageY;
    public static boolean showAimLine;
    public static boolean showGuides;
    private static int zoomLevel;

    static
    {
        int initialVector[] = {0, 0, 65536};
        viewMatrix = new int[4][4];
        tempMatrix = new int[4][4];
        edgePairs = new int[][] {{7, 6}, {9, 10}, {4, 5}, {12, 11}, {2, 3}, {14, 13}};
        cameraNear = new int[] {15728640, 2097152, 1572864, 1572864, 2097152};
        cameraFar = new int[] {26214400, 11796480, 9437184, 9437184, 9437184};
        idleTicks = 0;
        tableOffset = 0;
        dropOffset = 0;
        bottomOffset = 0;
        ballCorners = new int[15][4][3];
        // Maps each of the 15 camera indices to a table image index. Several cameras share an
        // image, for example cameras 4 and 5 both map to 4, so switching between them decodes
        // nothing new.
        cameraImageIndex = new int[] {0, 1, 3, 2, 4, 4, 2, 3, 1, 3, 2, 4, 4, 2, 3};
        cameraFlipFlags = new int[] {0, 0, 0, 0, 1, 0, 1, 1, 0, 0, 0, 1, 0, 1, 1};
        upperLeftCorner = new int[] {-65536, 65536, 65536};
        lowerRightCorner = new int[] {65536, -65536, 65536};
        lowerLeftCorner = new int[] {-65536, -65536, 65536};
        cameraData = null;
        cameraParams = null;
        // -1 means no camera is applied yet; loadGameAssets resets it to this value.
        currentCamera = -1;
        projectedA = new int[2];
        worldA = new int[3];
        projectedB = new int[2];
        worldB = new int[3];
        worldC = new int[3];
        viewLabel = "VIEW";
        viewIndex = 0;
        viewTimer = 0;
        viewDistance = 6291456;
        viewTarget = -1;
        playerLabels = new String[2];
        statusText = "";
        playerBoxes = new Rect[2];
        emptyRect = new Rect(0, 0, 0, 0);
        labelX = new int[2];
        labelY = new int[2];
        labelWidth = new int[2];
        labelHeight = new int[2];
        valueX = new int[2];
        valueY = new int[2];
        prevLabelX = new int[2];
        prevLabelY = new int[2];
        lastHighlight = -1;
        showSpin = false;
        railInner = new int[] {917504, 1179648, 1441792};
        railOuter = new int[] {1441792, 1572864, 1966080};
        rayOrigin = new int[3];
        rayDirection = new int[3];
        rayHit = new int[3];
        cushionQuad = new int[4][3];
        pocketPoly = new int[5][3];
        cushionIndices = new short[] {0, 1, 2, 0, 2, 3, 2, 4, 3};
        cushionOrder = new short[] {3, 0, 1, 2};
        pocketTriangle = new short[] {2, 4, 3};
        railPoints = new int[7][3];
        railIndices = new short[] {0, 1, 5, 0, 6, 1};
        railOrder = new short[] {6, 0, 1, 5};
        shadeLevels = new int[] {19660, 47185, 58326, 58982};
        edgeStart = new int[3];
        edgeEnd = new int[3];
        edgeNormal = new int[3];
        edgeHit = new int[3];
        // Two points that are mirror images across x = 0 at the same y.
        baulkPoints = new int[][] {{-2293708, -2703644, 0}, {2293708, -2703644, 0}};
        arcPoints = new int[9][3];
        lineCoords = new int[2][4];
        lineLengths = new int[2];
        // ballRects and ballOrder both have 22 slots, used with ballCount.
        ballRects = new int[22][4];
        ballOrder = new int[22];
        // Starts true; updateTableImage sets it again each time a new camera image is applied.
        isDirty = true;
        clipRect = new int[4];
        showAimLine = true;
        showGuides = true;
        zoomLevel = 65536;
    }

    public GameUi()
    {
        // The game state is created first because resetTable is called on it further down. The
        // memory checks on either side measure the cost of creating it.
        System.out.println("Creating GameLogic");
        Application.checkMemory();
        state = new SnookerGame();
        Application.checkMemory();
        System.out.println("Created GameLogic");

        hud = new AnimLoader("/game.is.anim", false, false);
        cueSprite2 = hud.getSprite("replay");
        aimDial = hud.getSprite("ballspin");
        markerSprites[0] = hud.getSprite("topbar");
        markerSprites[1] = hud.getSprite("bottombar");
        layerA = hud.getSprite("topshadow");
        label = Assets.titleFont;
        leftImage = new AnimLoader("/balls.is.anim", false, false);
        // Builds the keys "ball-white", "ball-yellow" and so on from colourNames2 into
        // ballSprites.
        for(int i = 0; i < 8; i++)
            ballSprites[i] = leftImage.getSprite((new StringBuffer()).append("ball-").append(colourNames2[i]).toString());

        rightImage = new AnimLoader("/shadow.is.anim", false, false);
        cueSprite = rightImage.getSprite("ball-shadow");

        // Camera data must be loaded before applyCamera(0) selects the first camera.
        loadCameras();
        applyCamera(0);

        buildInnerRing();
        state.resetTable();
        initPauseMenu();
        initReplayMenu();

        messageBox = new InfoPanel();
        messageBox.lines = 3;
        messageBox.textY = Assets.font.getHeight() - toScreenX(1);
        // x is 1/16 of the screen and width 7/8, leaving equal margins. At a width of 240 that
        // gives x = 15 and width = 210, with 15 pixels free on the right.
        messageBox.bounds.x = (short)(screenWidth / 16);
        messageBox.bounds.width = (short)((7 * screenWidth)/8);
        messageBox.bounds.height = (short)(screenHeight - Assets.footerSprite.getHeight(0));
        // Set last, because updateTableImage returns early until the screen is fully built.
        ready = true;
    }

    private void initPauseMenu()
    {
        // pauseItem is created with false and shows the title; the three choices beneath it are
        // created with true.
        pauseItem.child = new Label(label, "GAME MENU");
        controlsItem.child = new Label(Assets.font, "$game.menu.pause.controls$");
        concedeItem.child = new Label(Assets.font, "CONCEDE");
        musicPlayer.child = new Label(Assets.font, "MAIN MENU");
        mainMenu.bounds.width = (short)(screenWidth);
        mainMenu.bounds.x = 0;
        // This centring uses the height as it is before layoutMenuItems runs; loadLayout centres
        // the menu again once the height is known.
        mainMenu.bounds.y = (short)((screenHeight - mainMenu.bounds.height) / 2);

        mainMenu.addItem(pauseItem);
        mainMenu.addItem(controlsItem);
        mainMenu.addItem(concedeItem);
        mainMenu.addItem(musicPlayer);
        mainMenu.handler = this;

        layoutMenuItems();
        mainMenu.resetFocus();
    }

    // Menu height is the sum of the bar heights of all visible items.
    private static void layoutMenuItems()
    {
        mainMenu.bounds.height = 0;
        for(int i = 0; i < mainMenu.items.size(); i++)
        {
            ClipView clipview;
            // Items whose attached flag is true add nothing to the height. With all four items and
            // only concede attached, for example, the height is three bar heights.
            if(!(clipview = (ClipView)mainMenu.items.elementAt(i)).attached)
                mainMenu.bounds.height += SnookerGame2.barSprite.getHeight(0);
        }
    }

    private void initReplayMenu()
    {
        normalPalette.child = new Label(label, "REPLAY MENU");
        menuPlayer.child = new Label(Assets.font, "LAST SHOT");
        lastBreakItem.child = new Label(Assets.font, "LAST BREAK");
        cameraLook.child = new Label(Assets.font, "SAVE REPLAY");
        replayMenu.bounds.width = (short)(screenWidth);
        replayMenu.bounds.x = 0;
        // The height is fixed at four bars, so all four replay items are always counted. The pause
        // menu instead counts only its visible items.
        replayMenu.bounds.height = (short)(4 * SnookerGame2.barSprite.getHeight(0));
        replayMenu.bounds.y = (short)((screenHeight - replayMenu.bounds.height) / 2);
        replayMenu.addItem(normalPalette);
        replayMenu.addItem(menuPlayer);
        replayMenu.addItem(lastBreakItem);
        replayMenu.addItem(cameraLook);
        replayMenu.handler = this;
        replayMenu.resetFocus();
    }

    public final void onUpdate(Scene scene)
    {
        // The cast means only MenuGroup scenes may be passed here.
        dialog = (MenuGroup)scene;
    }

    private void refreshPauseMenu()
    {
        setButtonLabels(-1);
        // When shotType is 1 the items are left as they were and dialog is not changed, but
        // dialogOpen is still set below.
        if(SnookerGame.shotType != 1)
        {
            Label label;
            // The controls toggle is offered only while aiming, and its text shows what choosing
            // it will do to the current hintsOn.
            if(isAimingState())
            {
                ((Label) (label = (Label)controlsItem.child)).setText(SnookerGame2.hintsOn ? "HIDE CONTROLS" : "SHOW CONTROLS");
                controlsItem.attached = false;
            } else
            {
                controlsItem.attached = true;
            }
            // Concede is left out in gameMode 4 and offered in every other mode.
            if(SnookerGame2.gameMode == 4)
                concedeItem.attached = true;
            else
                concedeItem.attached = false;
            // The layout must run after the attached flags change so the height and centring match
            // the visible items.
            layoutMenuItems();
            mainMenu.resetFocus();
            onUpdate(mainMenu);
        }
        dialogOpen = true;
    }

    private void showReplayMenu()
    {
        dialogOpen = true;
        setButtonLabels(-1);
        onUpdate(replayMenu);
    }

    /**
     * Does nothing in gameMode 4. Otherwise it updates the side counters, passes the result to the
     * venue and tournament screens when their flags are set, records any unlock, checks for a
     * high-scoring break, and finally queues shot 12.
     */
    public static void onBallPotted(int i)
    {
        if(SnookerGame2.gameMode != 4)
        {
            SnookerGame.firstTurn = true;
            if(SnookerGame2.gameMode == 0 || hasSelection)
            {
                if(i == 0)
                    aimDelta[0]++;
                else
                    aimDelta[1]++;
            }
            if(conceded)
                VenueScreen.endConversation(i);
            if(hasSelection)
                TournamentScreen.endMatch(i);
            // A successful updateBestScore stores level + 1 for updateScreen to announce. At level
            // 3, for example, pendingShots becomes 4.
            if(i == 0 && SnookerGame2.updateBestScore(0, SnookerGame.level + 1))
                pendingShots = SnookerGame.level + 1;
            // Only when aimMode is 1 and shotType is 0: maxFrame must beat the lowest score in
            // table 3 to be entered at the slot from getInsertSlot.
            if(SnookerGame.aimMode == 1 && SnookerGame.shotType == 0)
            {
                int j = GameApp.highScores.getInsertSlot(3);
                int k = GameApp.highScores.getLowestScore(3);
                if(maxFrame > k)
                {
                    // The current replay is kept in a scratch vector while bestBreak stands in for
                    // it during name entry, and it is restored afterwards whatever the prompt
                    // returns.
                    Vector vector = new Vector();
                    copyVector(currentReplay, vector);
                    copyVector(bestBreak, currentReplay);
                    // A result of 1 from enterName skips saving; any other result stores the score
                    // and the current opponent's short name.
                    if((GameApp.enterName("BREAK", 5 + j)) != 1)
                    {
                        GameApp.highScores.setScore(3, j, maxFrame);
                        GameApp.highScores.setName(3, j, OpponentSelectScreen.opponentShortNames[SnookerGame.level]);
                    }
                    copyVector(vector, currentReplay);
                }
            }
            queueShot(12);
        }
    }

    public final void onEvent(Scene scene, ClipView clipview)
    {
        if(scene == mainMenu)
        {
            // The item labelled MAIN MENU leaves the game straight away.
            if(clipview == musicPlayer)
                GameApp.exitToMenu();
            if(clipview == concedeItem)
            {
                SnookerGame.setReplyTarget(0);
                dialogOpen = false;
            }
            if(clipview == controlsItem)
            {
                // Turning hints on also shows the help text and sets state.stateTicks back to 0;
                // turning them off only closes the menu.
                SnookerGame2.hintsOn = !SnookerGame2.hintsOn;
                if(SnookerGame2.hintsOn)
                {
                    showHelpText();
                    state.stateTicks = 0;
                }
                dialogOpen = false;
            }
        }
        if(scene == replayMenu)
        {
            if(clipview == menuPlayer)
            {
                startReplayFromEnd();
                dialogOpen = false;
            }
            if(clipview == lastBreakItem)
            {
                startReplayFromStart();
                dialogOpen = false;
            }
            if(clipview == cameraLook)
            {
                // The save flag is set before the saved-replays screen is shown.
                Assets.saveRequested = true;
                GameApp.showScreen(SnookerGame2.savedReplaysMenu);
                dialogOpen = false;
            }
        }
        // Choices that do not close the menu leave the labels at the -1 set when the menu opened.
        if(!dialogOpen)
            setButtonLabels(state.state);
    }

    /**
     * Does nothing unless GameApp.mode is 2. Checks run in fixed priority: gameMode 4, conceded,
     * hasSelection, any gameMode other than 0 and 2, then shotType. The first match chooses the
     * next screen.
     */
    private static void updateScreen()
    {
        if(GameApp.mode != 2)
            return;
        if(SnookerGame2.gameMode == 4)
        {
            SnookerGame.firstTurn = true;
            GameApp.endGame(1);
            GameApp.clearState();
            SnookerGame2.instance.show(Assets.returnScreen);
            return;
        }
        if(conceded)
        {
            GameApp.endGame(3);
            return;
        }
        if(hasSelection)
        {
            GameApp.showScreen(SnookerGame2.challengeScreen);
            return;
        }
        if(SnookerGame2.gameMode != 0 && SnookerGame2.gameMode != 2)
        {
            if(SnookerGame2.gameMode == 3)
                GameApp.showScreen(SnookerGame2.practiceMenu);
            else
                GameApp.exitToMenu();
            return;
        }
        switch(SnookerGame.shotType)
        {
        case 0:
            // The range test skips 0, meaning nothing unlocked, and any index above 16, before
            // opponentNames is indexed with it.
            if(pendingShots > 0 && pendingShots < 17)
            {
                GameApp.exitToMenu();
                OpponentSelectScreen.selectedIndex = pendingShots;
                SnookerGame2.instance.show((new StringBuffer()).append("WELL DONE!\n\nYOU HAVE UNLOCKED\n").append(OpponentSelectScreen.opponentNames[pendingShots]).toString(), 19, -1, true);
                return;
            }
            if(SnookerGame.aimMode == 0)
                GameApp.showScreen(SnookerGame2.mainMenu);
            else
                GameApp.showScreen(SnookerGame2.levelSelect);
            return;

        // shotType 1 and any value not listed return to the menu.
        case 1:
        default:
            GameApp.exitToMenu();
            return;

        case 2:
        case 3:
            GameApp.showScreen(SnookerGame2.challengeMenu);
            return;

        case 4:
            GameApp.showScreen(SnookerGame2.practiceMenu);
            break;
        }
    }

    /**
     * Cached image indices are reset to -1 so that updateTableImage, called from loadLayout for
     * camera 0, decodes fresh images. An exception in one of the later loads skips the loads after
     * it.
     */
    public final void loadGameAssets()
    {
        GameApp.loading = true;
        currentCamera = -1;
        lastTableIndex = -1;
        timeLeftMillis = -1;
        currentBall = -1;
        try
        {
            loadLayout();
            hud.load();
            leftImage.load();
            rightImage.load();
            return;
        }
        catch(java.lang.Exception exception)
        {
            exception.printStackTrace();
        }
    }

    public final void unloadGameAssets()
    {
        GameApp.loading = true;
        try
        {
            // Images and their bytes are dropped before the animations are unloaded.
            releaseImages();
            hud.unload();
            leftImage.unload();
            rightImage.load();
            return;
        }
        catch(java.lang.Exception exception)
        {
            exception.printStackTrace();
        }
    }

    private void loadLayout()
    {
        try
        {
            // Reads the image bytes, applies camera 0, then sizes and centres the pause menu now
            // that its visible items are known.
            loadImageData();
            updateTableImage(0);
            layoutMenuItems();
            mainMenu.bounds.y = (short)((screenHeight - mainMenu.bounds.height) / 2);
            mainMenu.resetFocus();
            return;
        }
        catch(java.lang.Exception exception)
        {
            exception.printStackTrace();
        }
    }

    private static void clearImageData()
    {
        // Each entry is cleared before the array itself, so no byte block stays referenced;
        // releaseImages then calls collectGarbage.
        if(tableImageData != null)
        {
            for(int i = 0; i < tableImageData.length; i++)
                tableImageData[i] = null;

            tableImageData = null;
        }
        if(barImageData != null)
        {
            for(int j = 0; j < barImageData.length; j++)
                barImageData[j] = null;

            barImageData = null;
        }
    }

    private static byte[] readResource(java.lang.String s)
    {
        InputStream inputstream;
        // Returns null when the resource is missing, when available() reports nothing, or when the
        // read fails.
        if((inputstream = Application.instance.getClass().getResourceAsStream(s)) == null)
            return null;
        try
        {
            int i;
            if((i = inputstream.available()) <= 0)
            {
                return null;
            } else
            {
                DataInputStream datainputstream = new DataInputStream(inputstream);
                // The buffer is sized from available(), so exactly that many bytes are read.
                byte abyte0[] = new byte[i];
                datainputstream.readFully(abyte0);
                return abyte0;
            }
        }
        catch(java.lang.Exception exception)
        {
            return null;
        }
    }

    private void loadImageData()
    {
        clearImageData();
        // Uses the static gameMode of this class. Values of 4 and above take their bar images from
        // bgcPaths, lower values from bgPaths.
        java.lang.String avarstring[] = gameMode >= 4 ? bgcPaths : bgPaths;
        tableImageData = new byte[camPaths.length][];
        barImageData = new byte[avarstring.length][];
        for(int i = 0; i < tableImageData.length; i++)
            tableImageData[i] = readResource((new StringBuffer()).append(camPaths[i]).append(".png").toString());

        // Starts at 1, so slot 0 stays null, in step with createBarImage returning null for index
        // 0.
        for(int j = 1; j < barImageData.length; j++)
            barImageData[j] = readResource(avarstring[j]);

    }

    private static Image createBarImage(int i)
    {
        // Index 0 or below means no bar image; updateTableImage then uses an overlay offset of 0.
        if(i > 0)
            return Image.createImage(barImageData[i], 0, barImageData[i].length);
        else
            return null;
    }

    private static Image createTableImage(int i)
    {
        return Image.createImage(tableImageData[i], 0, tableImageData[i].length);
    }

    private void updateTableImage(int i)
    {
        // Skips work when the camera has not changed or the screen is not yet ready.
        if(lastTableIndex == i)
            return;
        if(!ready)
            return;
        freeBallFlag = true;
        isDirty = true;
        int l = 0;
        int j;
        if(gameMode >= 4)
            j = cameraImageIndex[i];
        else
            j = cameraImageIndex[i];
        // Table and bar images are each decoded again only when their cached index differs from
        // the one this camera needs.
        if(currentBall != j)
            aimImage = null;
        if(timeLeftMillis != cameraImageIndex[i])
        {
            // The old image is released before the new one is decoded, so both are never
            // referenced at once.
            ballImage = null;
            ballImage = createTableImage(cameraImageIndex[i]);
            timeLeftMillis = cameraImageIndex[i];
        }
        if(currentBall != j)
        {
            aimImage = createBarImage(j);
            currentBall = j;
        }
        if(ballImage != null)
        {
            overlayHeight = ballImage.getHeight();
            overlayOffsetX = aimImage != null ? aimImage.getHeight() : 0;
            // The offsets are set only for camera 0. With an overlayHeight of 200 and a barTop of
            // 40, tableOffset is 80; on a 320-pixel screen bottomOffset is 140.
            if(i == 0)
            {
                dropOffset = SnookerGame2.barTop;
                tableOffset = (overlayHeight - dropOffset) / 2;
                bottomOffset = (screenHeight - dropOffset) / 2;
            }
        } else
        {
            overlayHeight = 0;
        }
        lastTableIndex = i;
        // freeBallFlag stays true only while the images are being swapped; clipTimer is set to 1
        // after each swap.
        clipTimer = 1;
        freeBallFlag = false;
    }

    private void releaseImages()
    {
        // Resetting all three cached indices to -1 makes the next updateTableImage decode
        // everything again.
        lastTableIndex = -1;
        timeLeftMillis = -1;
        currentBall = -1;
        aimImage = null;
        ballImage = null;
        clearImageData();
        Application.collectGarbage();
    }

    public static void setFrameTotal(int total)
    {
        resetMatch();
        // frameTotal is assigned after resetMatch, so it keeps the new value whatever resetMatch
        // sets.
        frameTotal = total;
    }
}
