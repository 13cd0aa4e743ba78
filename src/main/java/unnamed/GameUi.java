/*
 * Runs the in-game screen of a snooker game. It builds the pause and replay menus, acts on menu
 * choices and on the end of a frame, and sends the player to the next screen when a game finishes.
 * It also loads and releases the table and bar images for each camera. The constructor creates the
 * game state, loads the HUD, ball and shadow animations, sets up cameras and menus, and sets ready
 * last; updateTableImage does nothing until ready is set. loadImageData reads image bytes once
 * into tableImageData and barImageData, and they are decoded into Images only when the chosen
 * camera maps to a different image index. Most state lives in static fields shared with other
 * screens, so menu callbacks and static entry points such as onFrameEnd act on the same values.
 */
package unnamed;

import com.slg.j2me.game.GameApp;
import com.slg.j2me.lib.sys.Application;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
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
     * Snapshots of the current break, each a byte[] from state.saveState(); SnookerGame.shotIndex
     * indexes it during playback.
     *
     * Replay vectors. onFrameEnd copies bestBreak into currentReplay while the break name is
     * entered, then restores the earlier contents from a scratch vector.
     */
    public static Vector currentReplay = new Vector();
    /**
     * Holds the same byte[] objects as currentReplay at the moment the highest bestBreakScore was
     * reached.
     */
    public static Vector bestBreak = new Vector();

    public static int cameraY;
	/**
	 * Turn speed per aimSpeed; aimSpeed must stay within 0..2 to index it.
	 */
    public static final int aimTurnRates[] = {256, 2048, 16384};
    /**
     * State machine whose state value chooses the drawStatus branch and whose stateTicks value
     * controls when each row of text appears.
     */
    public static SnookerGame state;
    public static boolean venueMatch = false;
    public static boolean tournamentMatch = false;
    public static int currentChoice = 0;
    public static int gameMode = -1;
    public static int frameTotal = 1;
	/**
	 * Aim angle; state 1 wraps it into 0..SCALE_ONE inclusive, and state 3 shifts it left by 8
	 * before taking FixedMath.sin.
	 */
    public static int cueAngle = 64;
    /**
     * Cue tip offset in 16.16 fixed point; state 2 keeps each axis within ±SCALE_ONE and the pair
     * inside |x| + |y| ≤ SCALE_ONE.
     *
     * Passed with cueOffsetY as the last two arguments of launchCueBall when the guideline shot is
     * simulated.
     *
     * Stepped by 11946 per key press in state 2; on key release mulDivFixed snaps it to a multiple
     * of one third of a unit.
     */
    public static int cueOffsetX = 0;
    public static int cueOffsetY = 0;
    /**
     * Passed to state.launchCueBall with the cue offsets on every replayed shot; resetSpin and
     * setPhase(0) restore it to 0x8000.
     *
     * Shot power in 16.16 fixed point; state 3 clamps it to 0..65536, so the starting 32768 is
     * half power.
     *
     * Public and mutable; drawPowerBar derives its lit-row count from this value alone, so
     * changing it changes the meter fill.
     *
     * Each unit adds 12 to the cue's resting distance; the default 32768 contributes 393216, which
     * is 6.0.
     *
     * 16.16 fixed point, so the start value 32768 is 0.5; state 3 keys step it by 512 and release
     * snaps it to a multiple of 1/28.
     */
    public static int shotPower = 32768;
    /**
     * Two running totals, both cleared together by resetFramesWon.
     *
     * Two totals shown on the trick-mode result screen with frameTotal in brackets between them,
     * for example "3 (1) 2".
     *
     * Per-side counters. onFrameEnd adds one to index 0 when its argument is 0 and to index 1
     * otherwise, but only in gameMode 0 or when tournamentMatch is set.
     */
    public static int framesWon[] = new int[2];
    public static AnimLoader hud;
    public static AnimLoader ballsAnim;
    public static AnimLoader shadowAnim;
    public static Image barImage;
    public static Image tableImage;
    /**
     * One sprite per ball index 0–7, the same indexing as colourNames; drawNextBall sizes the
     * panel from entry 0 and draws the entry for the target ball.
     *
     * Indexed through SnookerGame.clampBallIndex(ball); drawBalls picks each sprite's frame from the
     * ball's projected depth.
     *
     * One sprite per entry of spriteColourNames, looked up by the constructor under the key "ball-"
     * plus that name, so index i here matches colour i there.
     */
    private static Sprite2 ballSprites[] = new Sprite2[8];
    public static final String spriteColourNames[] = {
        "white", "yellow", "green", "brown", "blue", "pink", "black", "red"
    };
	/**
	 * The last ball chosen by state.pickFollowBall in states 4 and 6.
	 */
    private static int lastFollowBall = 0;
    private static Sprite2 shadowSprite;
    private static Sprite2 topShadowSprite;
    private static Sprite2 replaySprite;
    private static Sprite2 spinDial;
    private static Sprite2 meterEndSprites[] = new Sprite2[2];
    public static BitmapFont labelFont;
    /**
     * Height of one power-meter row; the frame is 28 rows plus one pixel so the last outline fits
     * inside it.
     */
    private final int rowHeight = toScreenY(4);
    /**
     * The power bar is 28 rows of rowHeight plus one pixel tall; with a rowHeight of 4 that gives
     * 113. Both values come from toScreenX/toScreenY, so they follow the screen scale.
     */
    private final Rect powerBar = new Rect(toScreenX(6), toScreenY(60), toScreenX(12), rowHeight * 28 + 1);
    /**
     * Same layout rule as rowHeight, but for the three rows of aimSpeedBar.
     */
    private final int aimSpeedRowHeight = toScreenY(6);
    /**
     * The aim speed bar holds three rows of aimSpeedRowHeight plus one pixel, laid out the same way as the
     * power bar.
     */
    private final Rect aimSpeedBar = new Rect(toScreenX(4), toScreenY(95), toScreenX(12), aimSpeedRowHeight * 3 + 1);
    /**
     * Side length of the state-8 arrow triangles, made by converting 10 with GameScreen.toScreenX;
     * it is fixed per instance.
     */
    private int arrowSize = toScreenX(10);
    /**
     * Indexed by ball index; drawNextBall shows a target of 0 as index 7, so the last entry is
     * what appears in that case.
     */
    public static final String colourNames[] = {
        "WHITE", "YELLOW", "GREEN", "BROWN", "BLUE", "PINK", "BLACK", "RED"
    };
    /**
     * Indexed by the mode argument of buildReplayPath; entry 0 is an empty name.
     *
     * Index 0 is empty, so the non-empty names start at index 1.
     */
    public static final String gameModeNames[] = {
        "", "practice", "time", "trick", "talent", "venue"
    };
    /**
     * Outer index is a mode group and inner index a variant. variantNames, variantTitles and
     * helpTexts all have row lengths 3, 1, 7, 9, 8, 1, so one pair of indices picks the matching
     * key, title and help text. Add or remove entries in all three tables together.
     */
    public static final String variantNames[][] = {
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
    public static final String variantTitles[][] = {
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
    /**
     * Read by selectVenue as the bail timer for mode 2, indexed by the venue number.
     */
    public static final int timeLimits[] = {
        0x222e0, 0x249f0, 0x1c138, 0x27100, 0x186a0, 0x15f90, 0x186a0
    };
    /**
     * Read by selectVenue as the aim tolerance for mode 4, indexed by the venue number.
     */
    public static final int aimTolerances[] = {
        0x60000, 0x300000, 0, 0, 0, 0, 0x30000, 0x100000
    };
    public static final String helpTexts[][] = {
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
    /**
     * Slot 0 holds the cue end nearest the contact point; slot 1 holds the point 60.0 further
     * along the same direction.
     */
    public static int cueEnds[][] = new int[2][3];
    private static int scratchVec[] = new int[4];
    /**
     * The menu currently on display, set by onUpdate to either pauseMenu or replayMenu.
     */
    public static MenuGroup dialog = null;
    public static MenuGroup pauseMenu = new MenuGroup();
    public static ClipView pauseTitleItem = new ClipView(false);
    public static ClipView controlsItem = new ClipView(true);
    public static ClipView concedeItem = new ClipView(true);
    public static ClipView mainMenuItem = new ClipView(true);
    /**
     * Set when either menu is shown and cleared by choices that close it; once it is cleared,
     * onEvent puts the button labels back to the current game state.
     */
    public static boolean dialogOpen = false;
    public static boolean dialogClosing = false;
    public static InfoPanel messageBox;
    public static MenuGroup replayMenu = new MenuGroup();
    public static ClipView replayTitleItem = new ClipView(false);
    public static ClipView lastShotItem = new ClipView(true);
    public static ClipView lastBreakItem = new ClipView(true);
    public static ClipView saveReplayItem = new ClipView(true);
    private int blinkTimer = 0;
    private int blinkInterval = 500;
    /**
     * Read in two places: it chooses between two packed RGB colours for the state-8 arrows, and it
     * enables the "?" and "!" markers over the next-ball sprite.
     */
    private boolean highlightFlag = false;
   /**
    * Kept between 0 and 2 by the up and down keys in state 1.
    */
    public static int aimSpeed = 0;
    /**
     * Selects the camera matrix in cameraMatrices whose row 2 is crossed with the cue direction to
     * get the sideways axis.
     *
     * 0 draws every ball at one fixed depth, in ball order, with clipped topShadowSprite underlays; 1 to 14
     * index cameraMatrices and cameraFlipFlags and draw balls sorted by depth.
     */
    public static int cameraView = 0;
    public static boolean autoAim = true;
   /**
    * Holds the last non-zero cameraView while cameraView is 0, so the keyState 8 press can return to it.
    */
    public static int savedCameraView = 1;
   /**
    * 0 while cameraView is 0 and 1 while a numbered camera is shown; camera cycling in handleKeyPressed
    * works only at 1.
    */
    public static int cameraViewState = 0;
    /**
     * Ball index that chooses both the position from SnookerGame.ballPos and the ring colour from
     * ballColour in states 9 and 10.
     */
    public static int activeBall = 0;
    /**
     * Its sign chooses the state-5 branch: below zero gives the foul rows (the magnitude is shown
     * as "+n"), zero gives the break or "NOTHING POTTED" rows, and above zero gives the break rows
     * only.
     */
    public static int scoreDelta = 0;
    public static int breakScore = 0;
    public static String resultLineOne;
    public static String resultLineTwo;
    /**
     * Only ever set to zero, by beginGame.
     *
     * Index of an opponent to announce as unlocked. onFrameEnd sets it when raiseUnlockLevel
     * succeeds, and updateScreen acts on it only when it lies between 1 and 16.
     */
    private static int unlockedOpponent = 0;
    /**
     * Camera index last applied by updateTableImage. A value of -1 makes the next call rebuild
     * even for camera 0.
     */
    private int lastTableIndex = -1;
    /**
     * Filled by loadCameras with one path per record, in record order.
     */
    public static String camPaths[];
    public static String bgPaths[];
    public static String bgcPaths[];
    private static int barImageHeight;
    private static int tableImageHeight;
    /**
     * Table image index currently decoded into tableImage; -1 means none is cached.
     */
    public int cachedTableIndex = -1;
    /**
     * Bar image index currently decoded into barImage; -1 means none is cached.
     */
    public int cachedBarIndex = -1;
    /**
     * Undecoded PNG bytes, one entry per camPaths entry. barImageData has one entry per background
     * path, and slot 0 is never filled.
     */
    private static byte tableImageData[][];
    private static byte barImageData[][];

    /**
     * drawNextBall returns at once while this equals 5, which hides the next-ball panel.
     */
    public static int queuedState = -1;
    /**
     * Transition phase read by stepAnimation: 1 ramps transitionLevel up, 2 ramps it down and then
     * applies queuedState, 0 holds transitionLevel at 65536.
     *
     * At 0 the next-ball panel moves and "PRESS 5 OR FIRE" prompts may show; at 2 every timed row
     * in drawStatus appears at once instead of waiting for its stateTicks threshold.
     */
    public static int gamePhase = 1;
    /**
     * In state 0 the bottom prompt is held back while this is 8192 or less, unless gamePhase is 0
     * or 2.
     */
    public static int animTime = 0;
    /**
     * Passed to scaleFixed together with a pair of end values to place each state-8 arrow.
     */
    public static int transitionLevel = 0;
    public static int bestBreakScore = 0;
    /**
     * When true, drawNextBall draws nothing.
     */
    public static boolean autoRetry = false;
	/**
	 * The table snapshot from state.saveState, taken as each shot is struck.
	 */
    public static byte preShotSnapshot[];
    public static int replayBaseScore = 0;

    private static int followCameraTimer = 0;
	/**
	 * When set, states 4 and 6 skip the followCameraTimer wait and the in-hand check once, and then clear
	 * it.
	 */
    private static boolean followCameraNow = false;
    public static int pausedFrames = 0;
    public static boolean swappingImages = false;
	/**
	 * Directions along which state 10 moves a ball; vy is applied along forwardAxis and vx along
	 * sideAxis.
	 */
    private static int forwardAxis[] = new int[2];
    private static int sideAxis[] = new int[2];
    /**
     * Built by applyCamera from the current view's position and three axis rows, then combined
     * with projMatrix; both keep their values while the same view index is reapplied.
     */
    private static int viewMatrix[][];
    private static int projMatrix[][];
    /**
     * Groups of camera indexes; bestCameraInGroup picks one camera from the group that
     * SnookerGame.predictPocket returns.
     */
    private static final int pocketCameraGroups[][];
    /**
     * Indexed by raw record through cameraImageIndex[view], not by view, and passed with cameraFocal
     * to build projMatrix.
     */
    public static final int cameraNear[];
    public static final int cameraFar[];
    public static int cameraRange;
    public static int playAreaHeight;
    public static int bottomOffset;
    /**
     * Per camera, row 2 is read as the viewing direction and row 3 as the camera position by
     * cameraSeesBall.
     *
     * One 4x3 fixed-point matrix per view: applyCamera passes rows 0 to 2 as axes and row 3 as the
     * position, and loadCameras fills it from rawCameras.
     *
     * nearestCamera reads, for each entry i, row 2 as a direction and row 3 as an anchor point.
     */
    public static int cameraMatrices[][][];
    /**
     * Maps each view index to its record in rawCameras, so several views may start from the same
     * record.
     */
    public static final int cameraImageIndex[];
    public static final int cameraFlipFlags[];
    /**
     * Per-component factors that loadCameras multiplies into the axis and position rows of views
     * 11, 13, 14 and 16; axisB and axisC serve the other two groups.
     */
    public static final int axisA[];
    public static final int axisB[];
    public static final int axisC[];
    /**
     * Four rows of three ints per record, as read from cameras.bin, with the last component of row
     * 3 reduced by a fixed amount on load.
     */
    public static int rawCameras[][][];
    /**
     * One int per record, read after its twelve matrix ints; the value reaches projMatrix through
     * applyCamera.
     */
    public static int cameraFocal[];
    /**
     * Index of the view last applied; applyCamera compares against it to skip rebuilding.
     */
    private static int currentCamera;
    /**
     * Scratch vectors shared by computeTarget and pickBestCamera; computeTarget overwrites
     * scratchPos, which pickBestCamera then reassigns, so no contents outlive a single call.
     */
    private static int focusPoint[];
    private static int scratchPos[];
    private static int dirVec[];
    /**
     * Scratch buffers that nearestCamera writes on every loop pass; both must be allocated before
     * it is called.
     */
    private static int deltaVec[];
    private static int projected[];
    private static String stateLabel;
    private static int labelPos;
    /**
     * Sum of Application.frameDelta since the target ball last changed or the warning last fired.
     * Below 131072 the panel slides in; above it the panel slides back out.
     */
    private static int panelTimer;
    /**
     * Horizontal offset of the next-ball panel in 16.16 fixed point, clamped to 0..6291456 (0..96
     * whole pixels). It is added to the x coordinate, so 0 is fully shown and the maximum pushes
     * the panel 96 pixels to the right.
     */
    private static int panelOffset;
    /**
     * Ball index the panel last showed. When the target differs from it, panelTimer restarts.
     */
    private static int panelBall;
    public static String playerNames[];
    public static String scoreLine;
    public static Rect nameBounds[];
    public static Rect scoreBounds;
    /**
     * One scratch Rect reused for all three bar strings. Each draw overwrites its width, height,
     * x and y before use, so no value carries over between strings.
     */
    private static Rect textBounds;
    // Endpoints of the aiming guidelines.
    public static int cueImpactPos[];
    /**
     * Reused in computeGuideline, first as a scratch displacement and then as the end of the cue
     * ball's first segment.
     */
    public static int cuePathMid[];
    /**
     * End of the cue ball's second segment, or equal to cuePathMid when that segment is left out.
     */
    public static int cuePathEnd[];
    public static int hitBallStart[];
    /**
     * End of the hit ball's first segment; hitPathEnd holds the end of its second.
     */
    public static int hitPathMid[];
    public static int hitPathEnd[];
    /**
     * savedCuePos and savedCueVel keep the cue ball's position and velocity across the simulation, so
     * nothing else may write them during computeGuideline.
     */
    private static int savedCuePos[];
    private static int savedCueVel[];
    /**
     * When -1, computeTarget ignores the arc and always targets cueImpactPos.
     *
     * Ball currently aimed at, or -1 for none. It feeds the wrong-ball warning in drawNextBall.
     */
    // Fields related to shooting.
    private static int aimBallIndex;
    /**
     * Set true whenever computeGuideline runs with no key in the low four bits of
     * GameScreen.keyState held; never cleared in this code.
     */
    public static boolean aimLocked;
    // Guideline lengths per level: cue ball path and hit ball path
    public static final int cuePathLengths[];
    public static final int hitPathLengths[];
    /**
     * Read as a two-component direction in computeTarget's dot product with the arc.
     */
    public static int shotDirection[];
    /**
     * Cue direction from the negated first two entries of shotDirection, with z always 0.
     */
    private static int cueAxis[];
    /**
     * Cross product of cueAxis with row 2 of the active camera matrix; it is the axis along which
     * the cueHalfWidths are applied.
     */
    private static int cueSide[];
    /**
     * Four centre points on the cue axis, at dist, dist+42.0, dist+59.0 and dist+60.0 from the
     * contact point.
     */
    private static int projA[][];
    /**
     * Five-point section: both sides of projA[0] and projA[1], plus the centre projA[2].
     */
    private static int projB[][];
    private static final short faceTableA[];
    private static final short faceTableB[];
    private static final short faceTableC[];
    /**
     * Seven-point section: both sides of projA[3] and projA[2], plus copies of projB[4], projB[2]
     * and projB[3] so its face tables can reach those points.
     */
    private static int projC[][];
    private static final short faceTableD[];
    private static final short faceTableE[];
    /**
     * Sideways offsets along cueSide: cueHalfWidths[0] widens projA[0], cueHalfWidths[1] widens
     * projA[1], cueHalfWidths[2] widens projA[2] and cueHalfWidths[3] widens projA[3]; each is
     * applied with both signs.
     */
    private static final int cueHalfWidths[];
    private static int scratchB[];
    private static int scratchC[];
    private static int scratchD[];
    private static int worldPoint[];
    private static final int baulkLine[][];
    private static int baulkArc[][];
    /**
     * Two reusable output points; drawRing and drawOutlinedPath alternate between slot 0 and slot
     * 1 so the previous point stays available.
     */
    private static int cornerPoints[][];
    /**
     * Depth of the point in the matching cornerPoints slot, used only by drawOutlinedPath.
     */
    private static int depths[];
    private static int ballPoints[][];
    private static int drawOrder[];
   /**
    * One bit per ball, set when its projection succeeded and it passed the distance test in
    * drawBalls.
    */
    private static int visibleMask;
   /**
    * While true, drawBalls resets drawOrder and reprojects every active ball, not only those whose
    * bit is set in SnookerGame.movingMask.
    */
    public static boolean isDirty;
   /**
    * Clip rectangle as x, y, width, height in pixels, rebuilt in cameraView 0 from the projected
    * TableGeometry.cushionCorners[0] and [1].
    */
    private static int shadowClip[];
    public static String leftLabel;
    public static String rightLabel;
    public static int leftIcon;
    public static int rightIcon;
    /**
     * When true, the left name is drawn at a width scaled by bounceAmount instead of its full
     * measured width.
     *
     * Set when a new label text differs from the one shown; drawLabels clears it and
     * rightLabelChanged once bounceAmount reaches 65536.
     */
    public static boolean leftLabelChanged;
    /**
     * When true, the right name is shifted by a share of its width set by bounceAmount.
     */
    public static boolean rightLabelChanged;
    /**
     * 16.16 scale factor for the name bounce; 65536 means full size and no shift.
     *
     * Slide-in amount for changed labels, from 0 to 65536.
     */
    private static int bounceAmount;

    static
    {
        viewMatrix = new int[4][4];
        projMatrix = new int[4][4];
        pocketCameraGroups = new int[][] {{7, 6}, {9, 10}, {4, 5}, {12, 11}, {2, 3}, {14, 13}};
        cameraNear = new int[] {15728640, 2097152, 1572864, 1572864, 2097152};
        cameraFar = new int[] {26214400, 11796480, 9437184, 9437184, 9437184};
        cameraY = 0;
        cameraRange = 0;
        playAreaHeight = 0;
        bottomOffset = 0;
        cameraMatrices = new int[15][4][3];
        // Maps each of the 15 camera indices to a table image index. Several cameras share an
        // image, for example cameras 4 and 5 both map to 4, so switching between them decodes
        // nothing new.
        cameraImageIndex = new int[] {0, 1, 3, 2, 4, 4, 2, 3, 1, 3, 2, 4, 4, 2, 3};
        cameraFlipFlags = new int[] {0, 0, 0, 0, 1, 0, 1, 1, 0, 0, 0, 1, 0, 1, 1};
        axisA = new int[] {-65536, 65536, 65536};
        axisB = new int[] {65536, -65536, 65536};
        axisC = new int[] {-65536, -65536, 65536};
        rawCameras = null;
        cameraFocal = null;
        // -1 means no camera is applied yet; loadGameAssets resets it to this value.
        currentCamera = -1;
        focusPoint = new int[2];
        scratchPos = new int[3];
        dirVec = new int[2];
        deltaVec = new int[3];
        projected = new int[3];
        stateLabel = "VIEW";
        labelPos = 0;
        panelTimer = 0;
        panelOffset = 6291456;
        panelBall = -1;
        playerNames = new String[2];
        scoreLine = "";
        nameBounds = new Rect[2];
        textBounds = new Rect(0, 0, 0, 0);
        cueImpactPos = new int[2];
        cuePathMid = new int[2];
        cuePathEnd = new int[2];
        hitBallStart = new int[2];
        hitPathMid = new int[2];
        hitPathEnd = new int[2];
        savedCuePos = new int[2];
        savedCueVel = new int[2];
        aimBallIndex = -1;
        aimLocked = false;
        cuePathLengths = new int[] {917504, 1179648, 1441792};
        hitPathLengths = new int[] {1441792, 1572864, 1966080};
        shotDirection = new int[3];
        cueAxis = new int[3];
        cueSide = new int[3];
        projA = new int[4][3];
        projB = new int[5][3];
        faceTableA = new short[] {0, 1, 2, 0, 2, 3, 2, 4, 3};
        faceTableB = new short[] {3, 0, 1, 2};
        faceTableC = new short[] {2, 4, 3};
        projC = new int[7][3];
        faceTableD = new short[] {0, 1, 5, 0, 6, 1};
        faceTableE = new short[] {6, 0, 1, 5};
        cueHalfWidths = new int[] {19660, 47185, 58326, 58982};
        scratchB = new int[3];
        scratchC = new int[3];
        scratchD = new int[3];
        worldPoint = new int[3];
        // Two points that are mirror images across x = 0 at the same y.
        baulkLine = new int[][] {{-2293708, -2703644, 0}, {2293708, -2703644, 0}};
        baulkArc = new int[9][3];
        cornerPoints = new int[2][4];
        depths = new int[2];
        // ballPoints and drawOrder both have 22 slots, used with ballCount.
        ballPoints = new int[22][4];
        drawOrder = new int[22];
        // Starts true; updateTableImage sets it again each time a new camera image is applied.
        isDirty = true;
        shadowClip = new int[4];
        leftLabelChanged = true;
        rightLabelChanged = true;
        bounceAmount = 65536;
    }

    public GameUi()
    {
        // The game state is created first because rackBalls is called on it further down. The
        // memory checks on either side measure the cost of creating it.
        System.out.println("Creating GameLogic");
        Application.checkMemory();
        state = new SnookerGame();
        Application.checkMemory();
        System.out.println("Created GameLogic");

        hud = new AnimLoader("/game.is.anim", false, false);
        replaySprite = hud.getSprite("replay");
        spinDial = hud.getSprite("ballspin");
        meterEndSprites[0] = hud.getSprite("topbar");
        meterEndSprites[1] = hud.getSprite("bottombar");
        topShadowSprite = hud.getSprite("topshadow");
        labelFont = Assets.font;
        ballsAnim = new AnimLoader("/balls.is.anim", false, false);
        // Builds the keys "ball-white", "ball-yellow" and so on from spriteColourNames into
        // ballSprites.
        for(int i = 0; i < 8; i++)
            ballSprites[i] = ballsAnim.getSprite((new StringBuffer()).append("ball-").append(spriteColourNames[i]).toString());

        shadowAnim = new AnimLoader("/shadow.is.anim", false, false);
        shadowSprite = shadowAnim.getSprite("ball-shadow");

        // Camera data must be loaded before applyCamera(0) selects the first camera.
        loadCameras();
        applyCamera(0);

        buildBaulkArc();
        state.rackBalls();
        initPauseMenu();
        initReplayMenu();

        messageBox = new InfoPanel();
        messageBox.alignment = 3;
        messageBox.spacing = Assets.font.getHeight() - toScreenX(1);
        // x is 1/16 of the screen and width 7/8, leaving equal margins. At a width of 240 that
        // gives x = 15 and width = 210, with 15 pixels free on the right.
        messageBox.bounds.x = (short)(screenWidth / 16);
        messageBox.bounds.width = (short)((7 * screenWidth)/8);
        messageBox.bounds.height = (short)(screenHeight - Assets.buttonSprite.frameHeight(0));
        // Set last, because updateTableImage returns early until the screen is fully built.
        ready = true;
    }

    private void initPauseMenu()
    {
        // pauseTitleItem is created with false and shows the title; the three choices beneath it are
        // created with true.
        pauseTitleItem.child = new TextLabel(labelFont, "GAME MENU");
        controlsItem.child = new TextLabel(Assets.font, "$game.menu.pause.controls$");
        concedeItem.child = new TextLabel(Assets.font, "CONCEDE");
        mainMenuItem.child = new TextLabel(Assets.font, "MAIN MENU");
        pauseMenu.bounds.width = (short)(screenWidth);
        pauseMenu.bounds.x = 0;
        // This centring uses the height as it is before layoutMenuItems runs; loadLayout centres
        // the menu again once the height is known.
        pauseMenu.bounds.y = (short)((screenHeight - pauseMenu.bounds.height) / 2);

        pauseMenu.addItem(pauseTitleItem);
        pauseMenu.addItem(controlsItem);
        pauseMenu.addItem(concedeItem);
        pauseMenu.addItem(mainMenuItem);
        pauseMenu.handler = this;

        layoutMenuItems();
        pauseMenu.update();
    }

    // Menu height is the sum of the bar heights of all visible items.
    private static void layoutMenuItems()
    {
        pauseMenu.bounds.height = 0;
        for(int i = 0; i < pauseMenu.items.size(); i++)
        {
            // Items whose omitted flag is true add nothing to the height. With all four items and
            // only concede omitted, for example, the height is three bar heights.
            if(!((ClipView)pauseMenu.items.elementAt(i)).omitted)
                pauseMenu.bounds.height += SnookerGame2.barSprite.frameHeight(0);
        }
    }

    private void initReplayMenu()
    {
        replayTitleItem.child = new TextLabel(labelFont, "REPLAY MENU");
        lastShotItem.child = new TextLabel(Assets.font, "LAST SHOT");
        lastBreakItem.child = new TextLabel(Assets.font, "LAST BREAK");
        saveReplayItem.child = new TextLabel(Assets.font, "SAVE REPLAY");
        replayMenu.bounds.width = (short)(screenWidth);
        replayMenu.bounds.x = 0;
        // The height is fixed at four bars, so all four replay items are always counted. The pause
        // menu instead counts only its visible items.
        replayMenu.bounds.height = (short)(4 * SnookerGame2.barSprite.frameHeight(0));
        replayMenu.bounds.y = (short)((screenHeight - replayMenu.bounds.height) / 2);
        replayMenu.addItem(replayTitleItem);
        replayMenu.addItem(lastShotItem);
        replayMenu.addItem(lastBreakItem);
        replayMenu.addItem(saveReplayItem);
        replayMenu.handler = this;
        replayMenu.update();
    }

    public final void onUpdate(ScreenOwner scene)
    {
        // The cast means only MenuGroup scenes may be passed here.
        dialog = (MenuGroup)scene;
    }

    private void refreshPauseMenu()
    {
        setButtonLabels(-1);
        // When matchType is 1 the items are left as they were and dialog is not changed, but
        // dialogOpen is still set below.
        if(SnookerGame.matchType != 1)
        {
            // The controls toggle is offered only while aiming, and its text shows what choosing
            // it will do to the current hintsOn.
            if(isAimingState())
            {
                ((TextLabel)controlsItem.child).setText(SnookerGame2.hintsOn ? "HIDE CONTROLS" : "SHOW CONTROLS");
                controlsItem.omitted = false;
            } else
            {
                controlsItem.omitted = true;
            }
            // Concede is left out in gameMode 4 and offered in every other mode.
            if(SnookerGame2.gameMode == MODE_SAVED_REPLAY)
                concedeItem.omitted = true;
            else
                concedeItem.omitted = false;
            // The layout must run after the omitted flags change so the height and centring match
            // the visible items.
            layoutMenuItems();
            pauseMenu.update();
            onUpdate(pauseMenu);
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
    public static void onFrameEnd(int winner)
    {
        if(SnookerGame2.gameMode != MODE_SAVED_REPLAY)
        {
            SnookerGame.frameOver = true;
            if(SnookerGame2.gameMode == 0 || tournamentMatch)
            {
                if(winner == 0)
                    framesWon[0]++;
                else
                    framesWon[1]++;
            }
            if(venueMatch)
                VenueScreen.settleWager(winner);
            if(tournamentMatch)
                TournamentScreen.endMatch(winner);
            // A successful raiseUnlockLevel stores level + 1 for updateScreen to announce. At level
            // 3, for example, unlockedOpponent becomes 4.
            if(winner == 0 && SnookerGame2.raiseUnlockLevel(0, SnookerGame.level + 1))
                unlockedOpponent = SnookerGame.level + 1;
            // Only when aiSides is 1 and matchType is 0: bestBreakScore must beat the lowest score in
            // table 3 to be entered at the slot from findMinIndex.
            if(SnookerGame.aiSides == 1 && SnookerGame.matchType == 0)
            {
                int slot = GameApp.hiScores.findMinIndex(3);
                if(bestBreakScore > GameApp.hiScores.getMinScore(3))
                {
                    // The current replay is kept in a scratch vector while bestBreak stands in for
                    // it during name entry, and it is restored afterwards whatever the prompt
                    // returns.
                    Vector savedReplay = new Vector();
                    copyVector(currentReplay, savedReplay);
                    copyVector(bestBreak, currentReplay);
                    // A result of 1 from GameApp.saveReplay skips saving; any other result stores
                    // the score and the current opponent's short name.
                    if((GameApp.saveReplay("BREAK", 5 + slot)) != 1)
                    {
                        GameApp.hiScores.setScore(3, slot, bestBreakScore);
                        GameApp.hiScores.setName(3, slot, OpponentSelectScreen.opponentShortNames[SnookerGame.level]);
                    }
                    copyVector(savedReplay, currentReplay);
                }
            }
            queueState(12);
        }
    }

    public final void onEvent(ScreenOwner scene, ClipView item)
    {
        if(scene == pauseMenu)
        {
            // The item labelled MAIN MENU leaves the game straight away.
            if(item == mainMenuItem)
                GameApp.exitToMenu();
            if(item == concedeItem)
            {
                SnookerGame.concede(0);
                dialogOpen = false;
            }
            if(item == controlsItem)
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
            if(item == lastShotItem)
            {
                startReplayFromEnd();
                dialogOpen = false;
            }
            if(item == lastBreakItem)
            {
                startReplayFromStart();
                dialogOpen = false;
            }
            if(item == saveReplayItem)
            {
                // The save flag is set before the saved-replays screen is shown.
                Assets.gameComplete = true;
                GameApp.showScreen(SnookerGame2.savedReplaysMenu);
                dialogOpen = false;
            }
        }
        // Choices that do not close the menu leave the labels at the -1 set when the menu opened.
        if(!dialogOpen)
            setButtonLabels(state.state);
    }

    /**
     * Does nothing unless GameApp.mode is 2. Checks run in fixed priority: gameMode 4, venueMatch,
     * tournamentMatch, any gameMode other than 0 and 2, then matchType. The first match chooses the
     * next screen.
     */
    private static void updateScreen()
    {
        if(GameApp.mode != 2)
            return;
        if(SnookerGame2.gameMode == MODE_SAVED_REPLAY)
        {
            SnookerGame.frameOver = true;
            GameApp.endGame(1);
            GameApp.clearState();
            SnookerGame2.instance.showScreen(Assets.returnScreen);
            return;
        }
        if(venueMatch)
        {
            GameApp.endGame(3);
            return;
        }
        if(tournamentMatch)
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
        switch(SnookerGame.matchType)
        {
        case 0:
            // The range test skips 0, meaning nothing unlocked, and any index above 16, before
            // opponentNames is indexed with it.
            if(unlockedOpponent > 0 && unlockedOpponent < 17)
            {
                GameApp.exitToMenu();
                OpponentSelectScreen.selectedIndex = unlockedOpponent;
                SnookerGame2.instance.showDialog((new StringBuffer()).append("WELL DONE!\n\nYOU HAVE UNLOCKED\n").append(OpponentSelectScreen.opponentNames[unlockedOpponent]).toString(), 19, -1, true);
                return;
            }
            if(SnookerGame.aiSides == 0)
                GameApp.showScreen(SnookerGame2.mainMenu);
            else
                GameApp.showScreen(SnookerGame2.opponentSelect);
            return;

        // matchType 1 and any value not listed return to the menu.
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
        cachedTableIndex = -1;
        cachedBarIndex = -1;
        try
        {
            loadLayout();
            hud.load();
            ballsAnim.load();
            shadowAnim.load();
            return;
        }
        catch(Exception exception)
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
            ballsAnim.unload();
            shadowAnim.unload();
            return;
        }
        catch(Exception exception)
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
            pauseMenu.bounds.y = (short)((screenHeight - pauseMenu.bounds.height) / 2);
            pauseMenu.update();
            return;
        }
        catch(Exception exception)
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

    private static byte[] readResource(String path)
    {
        InputStream stream;
        // Returns null when the resource is missing, when available() reports nothing, or when the
        // read fails.
        if((stream = Application.instance.getClass().getResourceAsStream(path)) == null)
            return null;
        try
        {
            int size;
            if((size = stream.available()) <= 0)
            {
                return null;
            } else
            {
                // The buffer is sized from available(), so exactly that many bytes are read.
                byte data[] = new byte[size];
                new DataInputStream(stream).readFully(data);
                return data;
            }
        }
        catch(Exception exception)
        {
            return null;
        }
        finally
        {
            try
            {
                stream.close();
            }
            catch(Exception exception) { }
        }
    }

    private void loadImageData()
    {
        clearImageData();
        // Uses the static gameMode of this class. Values of 4 and above take their bar images from
        // bgcPaths, lower values from bgPaths.
        String barPaths[] = gameMode >= 4 ? bgcPaths : bgPaths;
        tableImageData = new byte[camPaths.length][];
        barImageData = new byte[barPaths.length][];
        for(int i = 0; i < tableImageData.length; i++)
            tableImageData[i] = readResource((new StringBuffer()).append(camPaths[i]).append(".png").toString());

        // Starts at 1, so slot 0 stays null, in step with createBarImage returning null for index
        // 0.
        for(int j = 1; j < barImageData.length; j++)
            barImageData[j] = readResource(barPaths[j]);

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

    private void updateTableImage(int camera)
    {
        // Skips work when the camera has not changed or the screen is not yet ready.
        if(lastTableIndex == camera)
            return;
        if(!ready)
            return;
        swappingImages = true;
        isDirty = true;
        int barIndex;
        if(gameMode >= 4)
            barIndex = cameraImageIndex[camera];
        else
            barIndex = cameraImageIndex[camera];
        // Table and bar images are each decoded again only when their cached index differs from
        // the one this camera needs.
        if(cachedBarIndex != barIndex)
            barImage = null;
        if(cachedTableIndex != cameraImageIndex[camera])
        {
            // The old image is released before the new one is decoded, so both are never
            // referenced at once.
            tableImage = null;
            tableImage = createTableImage(cameraImageIndex[camera]);
            cachedTableIndex = cameraImageIndex[camera];
        }
        if(cachedBarIndex != barIndex)
        {
            barImage = createBarImage(barIndex);
            cachedBarIndex = barIndex;
        }
        if(tableImage != null)
        {
            tableImageHeight = tableImage.getHeight();
            barImageHeight = barImage != null ? barImage.getHeight() : 0;
            // The offsets are set only for camera 0. With a tableImageHeight of 200 and a barTop of
            // 40, cameraRange is 80; on a 320-pixel screen bottomOffset is 140.
            if(camera == 0)
            {
                playAreaHeight = SnookerGame2.barTop;
                cameraRange = (tableImageHeight - playAreaHeight) / 2;
                bottomOffset = (screenHeight - playAreaHeight) / 2;
            }
        } else
        {
            tableImageHeight = 0;
        }
        lastTableIndex = camera;
        // swappingImages stays true only while the images are being swapped; pausedFrames is set to 1
        // after each swap.
        pausedFrames = 1;
        swappingImages = false;
    }

    private void releaseImages()
    {
        // Resetting all three cached indices to -1 makes the next updateTableImage decode
        // everything again.
        lastTableIndex = -1;
        cachedTableIndex = -1;
        cachedBarIndex = -1;
        barImage = null;
        tableImage = null;
        clearImageData();
        Application.collectGarbage();
    }

    public static void setFrameTotal(int total)
    {
        resetFramesWon();
        // frameTotal is assigned after resetFramesWon, so it keeps the new value whatever
        // resetFramesWon sets.
        frameTotal = total;
    }

/*
 * Runs the snooker match screen: it starts games and venues, drives timed transitions between game
 * states, records and plays back shot replays, and moves the camera to follow the action. Shared
 * static state ties it together: state is the SnookerGame whose state number selects the help
 * text, camera behaviour and transitions, and SnookerGame.shotIndex is the replay cursor.
 * queueState arms a transition, stepAnimation ramps transitionLevel and applies the queued state
 * when the ramp ends, and setPhase prepares fields for whichever state is entered. Replays are
 * lists of byte[] snapshots from state.saveState(), stored in currentReplay, copied to bestBreak
 * and serialized with one-byte counts and lengths. updateScroll picks a world point each frame and
 * scrollToPoint scrolls the viewport toward it at a speed scaled by Application.frameDelta.
 */

    /**
     * Clear both sides' frame wins
     */
    public static void resetFramesWon() {
        framesWon[0] = 0;
        framesWon[1] = 0;
    }

    /**
     * Pick a random aim step and clear the cue offsets
     */
    private static void resetSpin() {
        cueAngle = SnookerGame.randomRange(60, 68);
        cueOffsetX = 0;
        cueOffsetY = 0;
        shotPower = 0x8000;
    }

    /**
     * Reset the match state and start a new game
     *
     * @param mode selection to start with
     */
    public final void beginGame(int mode) {
        // The selection doubles as the flag isMatchEnded tests for -1.
        gameMode = mode;
        dialogOpen = false;
        dialogClosing = false;
        isDirty = true;
        currentReplay.removeAllElements();
        bestBreakScore = 0;
        resetSpin();
        currentCamera = -1;
        cameraView = 0;
        savedCameraView = 1;
        cameraViewState = 0;
        unlockedOpponent = 0;
        // The turn starts only after replay, spin, camera and aim fields are reset above.
        state.newFrame();
        // frameTotal is kept only in game mode 1 at a location selection of 3 or more; every other
        // start resets it to 1.
        if (SnookerGame2.gameMode != MODE_CAREER
                || LocationScreen.getSelected() < 3) {
            frameTotal = 1;
        }
        resetPlayerNames();
        // Timing is reset after all setup work is done.
        Application.resetTiming();
    }

    /**
     * Cancel pending sound on channel 0
     */
    public static void updateCameraView() {
        if (SnookerGame2.stage == 0) {
            SoundPlayer.scheduleStop(0);
        } else {
            SoundPlayer.scheduleStop(0);
        }
    }

    /**
     * Check whether the match has ended
     *
     * @return {@code true} if match ended
     */
    public static boolean isMatchEnded() {
        // A match counts as ended when SnookerGame2 is busy, or when the first turn is over and a
        // selection has been made.
        if (!SnookerGame.frameOver && gameMode != -1 || SnookerGame2.busy) {
            return true;
        }
        return false;
    }

    /**
     * Queue a transition to the given state unless it is already current or queued
     *
     * @param id state identifier
     */
    public static void queueState(int id) {
        // Ignores a request for the state that is already queued, so a repeated key does not
        // restart the fade.
        if (gamePhase == 2 && queuedState == id) {
            return;
        }
        // Outside a pending transition, a request for the current state is also ignored.
        if (gamePhase != 2 && state.state == id) {
            return;
        }
        // gamePhase 2 makes stepAnimation ramp transitionLevel back down and call setState(queuedState) once
        // the timer fills.
        queuedState = id;
        gamePhase = 2;
    }

    /**
     * Advance the transition timer and apply a queued state when it ends
     */
    private static void stepAnimation() {
        if (gamePhase != 0) {
            // animTime grows by the frame delta and is clamped to 0..0x4000.
            animTime = animTime + Application.frameDelta < 0 ? 0 : (animTime + Application.frameDelta > 0x4000 ? 0x4000 : animTime + Application.frameDelta);
            if (gamePhase == 1) {
                // The 16.16 multiply by 262144 works out to animTime × 4, so transitionLevel runs from 0
                // to 65536 as animTime runs from 0 to 0x4000; for example animTime 0x1000 gives
                // 0x4000.
                transitionLevel = ((animTime ^ 0x40000) & 0x8000000) != 0 ? -(int) (-animTime * 262144L >> 16) : (int) (animTime * 262144L >> 16);
            } else {
                // The same ramp inverted, so a pending transition fades transitionLevel from 65536 down
                // to 0.
                transitionLevel = 65536 - (((animTime ^ 0x40000) & 0x8000000) != 0 ? -(int) (-animTime * 262144L >> 16) : (int) (animTime * 262144L >> 16));
            }
            // At the end of the ramp a pending transition applies the queued state; a fade-in
            // simply settles into phase 0.
            if (animTime >= 0x4000) {
                animTime = 0;
                if (gamePhase == 2) {
                    state.setState(queuedState);
                    return;
                }
                gamePhase = 0;
                return;
            }
        } else {
            transitionLevel = 65536;
        }
    }

    /**
     * Prepare the screen for the given state
     *
     * @param id state index
     */
    public static void setPhase(int id) {
        if (GameApp.deviceType == 2) {
            // Clears KEY_FIRE on device type 2 before the new state starts.
            keyState &= ~KEY_FIRE;
        }
        // Every state entry restarts the fade-in ramp from transitionLevel 0.
        animTime = 0;
        gamePhase = 1;
        transitionLevel = 0;
        switch (id) {
            case 4:
                if (!SnookerGame.aiTurn) {
                    // Auto aim stays on only while the top-down view (cameraView 0) is in use, unless
                    // aim assist is on.
                    autoAim = cameraView == 0;
                }
                SnookerGame2.hintsOn = false;
                break;
            case 10:
                preShotSnapshot = null;
                // Keeps the layout at entry to state 10; the replay start methods restore this
                // layout for mode 3.
                preShotSnapshot = state.saveState();
                break;
            case 0:
                resetPanelState();
                cueOffsetX = 0;
                cueOffsetY = 0;
                shotPower = 0x8000;
                aimSpeed = 2;
                aimLocked = false;
                updateScoreLine();
                if (autoAim && !SnookerGame.aiTurn) {
                    cameraView = 0;
                    cameraViewState = 0;
                } else {
                    // Without auto aim the view starts on a side camera chosen by nearestCamera
                    // for the cue ball, searching 1..14.
                    cameraView = nearestCamera(SnookerGame.ballPos[0], 1, 14);
                    cameraViewState = 1;
                }
                break;
            case 1:
                // The aim view is chosen again only when coming straight from state 0.
                if (state.previousState == 0) {
                    if (autoAim && !SnookerGame.aiTurn) {
                        cameraView = 0;
                    } else {
                        cameraView = nearestCamera(SnookerGame.ballPos[0], 1, 14);
                    }
                }
                aimLocked = false;
                break;
            case 5:
                // State 6 is replay playback (see playNextSnapshot), so returning from a replay
                // keeps the scores captured before it.
                if (state.previousState != 6) {
                    scoreDelta = SnookerGame.turnScore;
                    breakScore = SnookerGame.pointsRun;
                }
                if (SnookerGame2.gameMode == MODE_SAVED_REPLAY) {
                    scoreDelta = SnookerGame.turnScore;
                    // In mode 4 the break is measured against replayBaseScore, the side's score recorded
                    // when the first replay snapshot was played.
                    breakScore = SnookerGame.scores[SnookerGame.turnSide] - replayBaseScore;
                }
                break;
            default:
        }
        if (SnookerGame2.hintsOn) {
            showHelpText();
        }
        setButtonLabels(id);
        updateLabel();
    }

    /**
     * Check whether a ball projects inside the visible screen area
     *
     * @param id ball index
     * @return {@code true} if visible
     */
    private static boolean isBallOnScreen(int id) {
        MathUtil2.project(scratchVec, SnookerGame.ballPos[id]);
        // Projected coordinates are 16.16 and are truncated toward zero to whole pixels.
        int x = scratchVec[0] < 0 ? -((-scratchVec[0]) >> 16) : scratchVec[0] >> 16;
        int y = scratchVec[1] < 0 ? -((-scratchVec[1]) >> 16) : scratchVec[1] >> 16;
        // A 32-pixel margin is required at the left and right, but any row inside the screen
        // height counts.
        if (x > 32 && x < screenWidth - 32 && y > 0 && y < screenHeight) {
            return true;
        }
        return false;
    }

    /**
     * Check whether a ball lies inside the view cone of a camera
     *
     * @param camera camera index
     * @param ball   ball index
     * @return {@code true} if inside the cone
     */
    private static boolean cameraSeesBall(int camera, int ball) {
        // Direction from the camera position (row 3) to the ball, made unit length before
        // comparing with the camera's row 2.
        int[] delta;
        (delta = new int[3])[0] = SnookerGame.ballPos[ball][0]
                - cameraMatrices[camera][3][0];
        delta[1] = SnookerGame.ballPos[ball][1]
                - cameraMatrices[camera][3][1];
        delta[2] = SnookerGame.ballPos[ball][2]
                - cameraMatrices[camera][3][2];
        VectorMath.normalize(delta, delta);
        // The dot product with row 2 is passed to FixedMath.asin; the ball counts as inside
        // when 4194304 minus that result falls below 1572864.
        if ((4194304 - FixedMath.asin((((delta[0]
                ^ cameraMatrices[camera][2][0]) & 0x8000000) != 0 ? -((int) ((long) (-delta[0])
                * cameraMatrices[camera][2][0]
                >> 16)) : (int) ((long) delta[0]
                * cameraMatrices[camera][2][0]
                >> 16)) + (((delta[1]
                        ^ cameraMatrices[camera][2][1]) & 0x8000000) != 0 ? -((int) ((long) (-delta[1])
                * cameraMatrices[camera][2][1]
                >> 16)) : (int) ((long) delta[1]
                * cameraMatrices[camera][2][1]
                >> 16)) + (((delta[2]
                        ^ cameraMatrices[camera][2][2]) & 0x8000000) != 0 ? -((int) ((long) (-delta[2])
                * cameraMatrices[camera][2][2]
                >> 16)) : (int) ((long) delta[2]
                * cameraMatrices[camera][2][2]
                >> 16)))) < 1572864) {
            return true;
        }
        return false;
    }

    /**
     * Choose a camera from the ball's position and direction of travel
     *
     * @param id ball index
     * @return camera index
     */
    private static int cameraForBall(int id) {
        int[] position = SnookerGame.ballPos[id];
        int[] velocity;
        // When the ball moves more along x than along y, the camera depends on which end the ball
        // is in and on its y band; otherwise only the sign of y picks camera 1 or 8.
        if (((velocity = SnookerGame.ballVel[id])[0] < 0
                ? -velocity[0]
                : velocity[0]) > (velocity[1] < 0
                        ? -velocity[1]
                        : velocity[1])) {
            if (position[0] < 0) {
                // Bands split at -4756413, 0 and 4756413; for example a ball with x < 0 and y =
                // -5000000 moving mostly along x gets camera 14, and with x ≥ 0 gets camera 3.
                if (position[1] < -4756413) {
                    return 14;
                }
                if (position[1] < 0) {
                    return 12;
                }
                if (position[1] < 4756413) {
                    return 11;
                }
                return 10;
            }
            if (position[1] < -4756413) {
                return 3;
            }
            if (position[1] < 0) {
                return 4;
            }
            if (position[1] < 4756413) {
                return 5;
            }
            return 7;
        }
        if (position[1] < 0) {
            return 1;
        }
        return 8;
    }

    /**
     * Pick the camera of a group that sees both the ball and the cue ball
     *
     * @param ball  ball index
     * @param group camera group index
     * @return camera index
     */
    private int bestCameraInGroup(int ball, int group) {
        int n = pocketCameraGroups[group].length;
        int bestScore = 0;
        int bestPocket = -1;
        for (int k = 0; k < n; k++) {
            int camera = pocketCameraGroups[group][k];
            // Each camera scores 0, 1 or 2 by whether it sees the target ball and the cue ball
            // (ball 0).
            int score = (cameraSeesBall(camera, ball) ? 1 : 0)
                    + (cameraSeesBall(camera, 0) ? 1 : 0);
            // A strict comparison keeps the earliest camera among equal scores.
            if (score > bestScore) {
                bestPocket = camera;
                bestScore = score;
            }
        }
        // When no camera in the group sees either ball, camera 0 is used.
        if (bestPocket == -1) {
            return 0;
        }
        return bestPocket;
    }

    /**
     * Find the camera for a moving ball
     *
     * @param id ball index
     * @return camera index
     */
    private int cameraForMovingBall(int id) {
        int pocket;
        // A predicted pocket hit selects a group of cameras; without one the camera comes from the
        // ball's position and direction.
        if ((pocket = SnookerGame.predictPocket(id, 327680)) != -1) {
            return bestCameraInGroup(id, pocket);
        }
        return cameraForBall(id);
    }

    /**
     * Copy one vector to another
     *
     * @param vectorSource source
     * @param vectorDest   destination
     */
    public static void copyVector(Vector vectorSource, Vector vectorDest) {
        // Dest is cleared first; elements are added by reference, so both vectors share the same
        // objects.
        vectorDest.removeAllElements();
        for (int i = 0; i < vectorSource.size(); i++) {
            vectorDest.addElement(vectorSource.elementAt(i));
        }
    }

    /**
     * Update max frame if the new value is larger and keep a copy of the replay
     *
     * @param points break score
     */
    public static void updateBestBreak(int points) {
        // Only a strictly larger value replaces the record, so a tie keeps the earlier best
        // replay.
        if (points > bestBreakScore) {
            bestBreakScore = points;
            copyVector(currentReplay, bestBreak);
        }
    }

    /**
     * Append the current state to the replay as the latest snapshot
     */
    public static void saveSnapshot() {
        // Cursor 0 means a new sequence is starting, so old snapshots are dropped before this one
        // is added.
        if (SnookerGame.shotIndex == 0) {
            currentReplay.removeAllElements();
        }
        lastSnapshot = state.saveState();
        currentReplay.addElement(lastSnapshot);
    }

    /**
     * Serialize stored snapshots to a buffer
     *
     * @return serialized data
     */
    public static byte[] serializeSnapshots() {
        int n = 0;
        for (int i = 0; i < currentReplay.size(); i++) {
            // Each snapshot needs one length byte plus its data; for example snapshots of 10 and
            // 20 bytes give n = 33 and, with the count byte, a 34-byte buffer.
            n += ((byte[]) currentReplay.elementAt(i)).length + 1;
        }
        byte[] array;
        (array = new byte[n + 1])[0] = (byte) currentReplay.size();
        int off = 1;
        for (int i = 0; i < currentReplay.size(); i++) {
            byte[] snapshot;
            array[off] = (byte) (snapshot = (byte[]) currentReplay.elementAt(i)).length;
            // The pre-increment skips past the length byte before the data is copied.
            System.arraycopy(snapshot, 0, array, ++off, snapshot.length);
            off += snapshot.length;
        }
        return array;
    }

    /**
     * Load snapshots from a stream
     *
     * @param is stream
     */
    public static void loadSnapshots(DataInputStream is) {
        // Old snapshots are discarded before reading; any read error stops loading and keeps
        // whatever was read so far.
        currentReplay.removeAllElements();
        try {
            // Masking with 0xFF reads the count and lengths as 0..255, matching
            // serializeSnapshots.
            int n = is.readByte() & 0xFF;
            for (int i = 0; i < n; i++) {
                int length;
                byte[] data = new byte[length = is.readByte() & 0xFF];
                is.readFully(data, 0, length);
                currentReplay.addElement(data);
            }
            return;
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Start replay from beginning
     */
    private static void startReplayFromStart() {
        // Mode 3 restores the venue's stored layout after playback; other modes restore the table
        // as it is now.
        if (SnookerGame.matchType == 3) {
            currentSnapshot = preShotSnapshot;
        } else {
            currentSnapshot = state.saveState();
        }
        SnookerGame.shotIndex = 0;
        playNextSnapshot();
    }

    /**
     * Start replay from the end
     */
    private static void startReplayFromEnd() {
        if (SnookerGame.matchType == 3) {
            currentSnapshot = preShotSnapshot;
        } else {
            currentSnapshot = state.saveState();
        }
        // Starts at the last snapshot, so only the final shot is played.
        SnookerGame.shotIndex = currentReplay.size() - 1;
        playNextSnapshot();
    }

    /**
     * Play next snapshot in replay
     *
     * @return {@code true} if played
     */
    public static boolean playNextSnapshot() {
        // SnookerGame.shotIndex is the replay cursor; once it passes the last snapshot nothing is
        // played and false is returned.
        if (SnookerGame.shotIndex < currentReplay.size()) {
            // Pending pot counters are cleared before loading so they do not carry over into the
            // replayed shot.
            state.respotMask = 0;
            state.pottedColours = 0;
            state.loadState((byte[]) currentReplay
                    .elementAt(SnookerGame.shotIndex));
            // State 6 marks playback; setPhase(5) checks for it to keep the pre-replay scores.
            state.setState(6);
            SnookerGame.strikeSoundPending = true;
            // On the first snapshot of a mode 4 replay, the side's current score is stored in
            // replayBaseScore as the base for the break total.
            if (SnookerGame.shotIndex == 0 && SnookerGame2.gameMode == MODE_SAVED_REPLAY) {
                SnookerGame.pointsRun = 0;
                replayBaseScore = SnookerGame.scores[SnookerGame.turnSide];
            }
            // The shot is replayed with the current shotDirection, shotPower and cue offsets, and the
            // cursor then moves on.
            state.launchCueBall(shotDirection, shotPower, cueOffsetX, cueOffsetY);
            SnookerGame.shotIndex++;
            return true;
        }
        return false;
    }

    /**
     * Handle replay end and restore state
     */
    private static void handleReplayEnd() {
        // Restoring is skipped only for modes 3 and 4 while their replay phase is still 0.
        if (SnookerGame.matchType != 3 && SnookerGame.matchType != 4 || SnookerGame.replayPhase != 0) {
            if (currentSnapshot != null) {
                if (SnookerGame.frameOver) {
                    // On the first turn the move to state 12 is queued with a fade, otherwise
                    // state 5 is set at once; the saved table is loaded after the state is chosen.
                    queueState(12);
                } else {
                    state.setState(5);
                }
                state.loadState(currentSnapshot);
            }
            if (SnookerGame2.gameMode == MODE_SAVED_REPLAY) {
                updateScreen();
            }
        }
    }

    /**
     * Reset replay to the start
     */
    public static void resetReplayToStart() {
        SnookerGame.pointsRun = 0;
        // Clears the break points before replaying from the first snapshot.
        startReplayAt(0);
    }

    /**
     * Start replay at a specific index
     *
     * @param start index
     */
    public static void startReplayAt(int start) {
        dialogOpen = false;
        // Clears the current camera for playback.
        currentCamera = -1;
        SnookerGame.shotIndex = start;
        playNextSnapshot();
    }

    /**
     * Build the resource path of a replay file
     *
     * @param mode    mode index
     * @param variant variant index
     * @return replay file path
     */
    public static String buildReplayPath(int mode, int variant) {
        // For example, mode 3 gives "/trick_" followed by the venue's variant name and ".replay".
        return new StringBuffer().append("/")
                .append(gameModeNames[mode])
                .append("_")
                .append(variantNames[mode][variant])
                .append(".replay")
                .toString();
    }

    /**
     * Get the title for the selected venue
     *
     * @param index venue index
     * @return upper-case title
     */
    public static String getVenueTitle(int index) {
        // The index is clamped to the list for the current SnookerGame.matchType, so out-of-range
        // values give the first or last title.
        if (index < 0) {
            index = 0;
        } else if (index > variantTitles[SnookerGame.matchType].length - 1) {
            index = variantTitles[SnookerGame.matchType].length - 1;
        }
        return variantTitles[SnookerGame.matchType][index].toUpperCase();
    }

    /**
     * Fetch venue description
     *
     * @param index venue index
     * @return upper-case description
     */
    private static String getVenueDescription(int index) {
        // Clamped the same way as getVenueTitle, against the help texts for the current matchType.
        if (index < 0) {
            index = 0;
        } else if (index > helpTexts[SnookerGame.matchType].length - 1) {
            index = helpTexts[SnookerGame.matchType].length - 1;
        }
        return helpTexts[SnookerGame.matchType][index].toUpperCase();
    }

    /**
     * Number of venues for the mode
     *
     * @param mode mode index
     * @return number of venues
     */
    public static int getVenueCount(int mode) {
        // Unlike the title lookups, this indexes by the argument rather than by the current
        // matchType.
        return variantNames[mode].length;
    }

    /**
     * Load a venue and setup rules
     *
     * @param index venue/frame index
     */
    public static void selectVenue(int index) {
        currentChoice = index;
        if (SnookerGame.matchType == 3 || SnookerGame.matchType == 4 || SnookerGame.matchType == 2) {
            // Modes 2, 3 and 4 load a replay file for the venue; the steps below read its first
            // snapshot from currentReplay, so it must not be empty.
            GameApp.loadReplay(buildReplayPath(SnookerGame.matchType, index));
        }
        if (SnookerGame.matchType == 0) {
            // Mode 0 sets the ball count from the venue (13, 17 or 22); any other index keeps the
            // current count, and the table is reset either way.
            switch (index) {
                default:
                    break;
                case 0:
                    SnookerGame.ballCount = 13;
                    break;
                case 1:
                    SnookerGame.ballCount = 17;
                    break;
                case 2:
                    SnookerGame.ballCount = 22;
                    break;
            }
            state.rackBalls();
        }
        if (SnookerGame.matchType == 3 || SnookerGame.matchType == 4) {
            // The first snapshot becomes preShotSnapshot, the layout that mode 3 playback later
            // restores.
            preShotSnapshot = (byte[]) currentReplay.elementAt(0);
            state.loadState(preShotSnapshot);
            SnookerGame.turnSide = 1;
            SnookerGame.savedMask = 0;
            SnookerGame.savedCueBallHit = 0;
            SnookerGame.replayPhase = 0;
            SnookerGame.shotCountdown = 3;
            if (SnookerGame.matchType == 4) {
                // Mode 4 takes its aim tolerance from aimTolerances for this venue.
                SnookerGame.aimTolerance = aimTolerances[index];
            }
        }
        if (SnookerGame.matchType == 2) {
            state.loadState(
                    (byte[]) currentReplay.elementAt(0));
            SnookerGame.turnSide = 0;
            SnookerGame.targetBall = state.lowestColour();
            SnookerGame.colourOn = false;
            // Indexed by currentChoice, which was just set to the venue index.
            SnookerGame.timeLeft = timeLimits[currentChoice];
            resetSpin();
        }
        if (SnookerGame.matchType == 3 || SnookerGame.matchType == 4 || SnookerGame.matchType == 2) {
            messageBox.clear();
            messageBox.addText(labelFont,
                    getVenueTitle(index));
            // Two newlines separate the description from the title line.
            messageBox.addText(Assets.smallFont, new StringBuffer().append("\n\n").append(getVenueDescription(index)).toString());
            messageBox.arrange();
            // The venue intro is shown in state 11.
            state.setState(11);
        }
    }

    /**
     * Determine if the state allows aiming
     *
     * @return {@code true} if aiming state
     */
    private static boolean isAimingState() {
        // States 1, 2, 3, 8 and 10 are the ones with key help in showHelpText.
        if (state.state == 1 || state.state == 2 || state.state == 3 || state.state == 8 || state.state == 10) {
            return true;
        }
        return false;
    }

    /**
     * Show appropriate help text for current state
     */
    private static void showHelpText() {
        if (isAimingState()) {
            messageBox.clear();
            switch (state.state) {
                case 1:
                    messageBox.addText(Assets.smallFont, "UP,DOWN OR 2,8 TO CHANGE AIM SPEED\n\nLEFT,RIGHT OR 4,6 TO AIM");
                    break;
                case 2:
                    messageBox.addText(Assets.smallFont, "JOYSTICK OR 2,4,6,8 TO CHANGE BALL SPIN");
                    break;
                case 3:
                    messageBox.addText(Assets.smallFont, "UP,DOWN OR 2,8 TO CHANGE POWER");
                    break;
                case 10:
                    messageBox.addText(Assets.smallFont, "JOYSTICK OR 2,4,6,8 TO MOVE BALL\n\n5 OR FIRE TO PLACE BALL");
                    break;
                case 8:
                    // In state 8 the text depends on the view: cameraView 0 is the scrolling table
                    // view, any other value a side camera.
                    if (cameraView == 0) {
                        messageBox.addText(Assets.smallFont, "LEFT,RIGHT OR 4,6 TO SCROLL TABLE\n\nDOWN OR 8 FOR SIDE CAMERA");
                    } else {
                        messageBox.addText(Assets.smallFont, "LEFT,RIGHT OR 4,6 TO CHANGE SIDE CAMERA\n\nUP OR 2 TO CHANGE TO TOPDOWN CAMERA\n\nDOWN OR 8 FOR POCKET YOU'RE AIMING AT");
                    }
            }
            messageBox.arrange();
        }
    }

    /**
     * Start replay modes when entering the view
     */
    private static void enterMode() {
        // Modes 3 and 4 begin by playing their replay from the first snapshot, while mode 2 queues
        // a fade into state 1.
        if (SnookerGame.matchType == 3 || SnookerGame.matchType == 4) {
            startReplayAt(0);
        }
        if (SnookerGame.matchType == 2) {
            queueState(1);
        }
        messageBox.clear();
    }

    /**
     * Reset the follow-camera timer and ask for a new camera at once
     */
    public static void resetFollowCamera() {
        // Sets followCameraTimer to 2000 and raises followCameraNow.
        followCameraTimer = 2000;
        followCameraNow = true;
    }

    /**
     * Scroll the view vertically toward a world position
     *
     * @param point world position to follow
     */
    private static void scrollToPoint(int[] point) {
        // The point is projected at a fixed height of 0x12000 using an unscrolled viewport, so its
        // screen row does not depend on the current scroll.
        worldPoint[0] = point[0];
        worldPoint[1] = point[1];
        worldPoint[2] = 0x12000;
        MathUtil2.setViewport(0, 0, screenWidth, screenHeight);
        MathUtil2.project(cornerPoints[0], worldPoint);
        // Screen row of the point in whole pixels, measured from half of playAreaHeight.
        int top = (cornerPoints[0][1] < 0 ? -((-cornerPoints[0][1]) >> 16)
                : cornerPoints[0][1] >> 16)
                - playAreaHeight / 2;
        // Maps the row to a scroll offset clamped to ±cameraRange; playAreaHeight must be non-zero.
        int offset = -4 * cameraRange * top / playAreaHeight;
        int clamped = offset < -cameraRange ? -cameraRange : offset > cameraRange ? cameraRange : offset;
        int target;
        if ((target = clamped - (screenHeight - playAreaHeight) / 2) != cameraY) {
            // Speed is three times the remaining distance but never below 75.
            int distance = (cameraY - target < 0 ? -(cameraY - target) : cameraY - target) * 3;
            int speed = 75 > distance ? 75 : distance;
            int speedFixed = speed < 0 ? -(-speed << 16) : speed << 16;
            // distance to move this frame, scaled by the elapsed frame time
            int stepFixed = ((speedFixed ^ Application.frameDelta) & 0x8000000) != 0
                    ? -(int) ((long) -speedFixed * Application.frameDelta >> 16)
                    : (int) ((long) speedFixed * Application.frameDelta >> 16);
            // Whole pixels to move this frame; for example cameraY 0, target -20 gives distance
            // 60, speed 75, and with a frameDelta of 0x1000 the step is 75 × 4096 / 65536 = 4
            // pixels.
            int steps = stepFixed < 0 ? -(-stepFixed >> 16) : stepFixed >> 16;
            // Moves one pixel at a time and stops at the target, so a large step never overshoots.
            for (int i = 0; i < steps; i++) {
                if (target < cameraY) {
                    cameraY--;
                } else if (target > cameraY) {
                    cameraY++;
                }
            }
        }
        // The scrolled viewport is applied and the screen marked for redraw.
        MathUtil2.setViewport(0, cameraY, screenWidth, screenHeight);
        isDirty = true;
    }

    /**
     * Update the view scroll based on state
     */
    private void updateScroll() {
        // Only the top-down view (cameraView 0) scrolls; side cameras are left alone.
        if (cameraView == 0) {
            try {
                // In mode 1 the view always follows activeBall.
                if (SnookerGame.matchType == 1) {
                    scrollToPoint(SnookerGame.ballPos[activeBall]);
                } else if (state.state < 4) {
                        // Before the shot the view scrolls only while the aim is locked, following
                        // the point computeTarget returns.
                        if (aimLocked) {
                            computeTarget(focusPoint, scratchPos);
                            if (aimBallIndex > 0) {
                                // Keeps the focus within 2445933 of the aimed ball's y, so the
                                // ball stays in view.
                                focusPoint[1] = focusPoint[1] < SnookerGame.ballPos[aimBallIndex][1] - 2445933 ? SnookerGame.ballPos[aimBallIndex][1] - 2445933 : focusPoint[1] > SnookerGame.ballPos[aimBallIndex][1] + 2445933 ? SnookerGame.ballPos[aimBallIndex][1] + 2445933 : focusPoint[1];
                            }
                            scrollToPoint(focusPoint);
                        }
                }
                 else if (state.state != 8) {
                    int target = (SnookerGame.activeMask & (1 << SnookerGame.cueBallHit)) != 0
                            ? SnookerGame.cueBallHit
                            : 0;
                        if (SnookerGame.cueBallHit != 0) {
                        int bestSpeed = 0;
                        target = 0;
                        // Candidates are the active balls with bit 0 always set, so the cue ball
                        // is included.
                        int mask = SnookerGame.activeMask & -2 | 0x1;
                            for (int ball = 0; ball < SnookerGame.ballCount; ball++) {
                            int speed;
                            // Follows the fastest candidate ball that is marked in movingMask; with
                            // none, ball 0 is followed.
                            if ((mask & SnookerGame.movingMask & (1 << ball)) != 0
                                    && (speed = VectorMath.length(SnookerGame.ballVel[ball])) > bestSpeed) {
                                target = ball;
                                bestSpeed = speed;
                            }
                        }
                    }
                    scrollToPoint(SnookerGame.ballPos[target]);
                }
            } catch (Exception ex) {
                // Any failure resets the scroll to the top and forces a redraw instead of leaving
                // a partial move.
                cameraY = 0;
                isDirty = true;
                ex.printStackTrace();
                return;
            }
        }
    }

/*
 * Reads the keys each frame and turns them into shot settings for the shared SnookerGame. Each
 * update call first advances timers. Then, in game phase 0, it reads GameScreen.keyState according
 * to state.state and changes the aim angle, cue tip offset, shot power, a ball's position or the
 * camera, and queueState moves play to the next state. These values live in static fields, so the
 * aim (1), tip (2) and power (3) states each leave a value that state 3 combines when it calls
 * state.shoot. After that SnookerGame is stepped, and computeGuideline runs while a shot is being
 * set up by hand.
 */
	public static final int MODE_CAREER = 1;
	public static final int MODE_SAVED_REPLAY = 4;

	public static final int SCALE_SHIFT = 16;

	public static final int SCALE_ONE = 1 << SCALE_SHIFT;


	public static final int KEY_UP = 1;

	public static final int KEY_LEFT = 2;

	public static final int KEY_RIGHT = 4;

	public static final int KEY_DOWN = 8;

	public static final int KEY_FIRE = 16;

	public final void update() {
		// A set swappingImages skips the whole frame, including stepAnimation and state.update.
		if (swappingImages) {
			return;
		}
		if (pausedFrames > 0) {
			// With the frame time at zero, timers and key-driven motion stand still for each
			// paused frame, while stepAnimation and state.update still run.
			Application.frameMillis = 0;
			Application.frameDelta = 0;
			pausedFrames--;
		}
		stepAnimation();
		if (dialogOpen) {
			return;
		}
		blinkTimer += Application.frameMillis;

		// Subtracting keeps the remainder: at blinkTimer 520 with blinkInterval 500, highlightFlag
		// toggles and 20 carries over, so the blink period does not drift.
		if (blinkTimer > blinkInterval) {
			highlightFlag = !highlightFlag;
			blinkTimer -= blinkInterval;
		}
		followCameraTimer -= Application.frameMillis;


		// 16.16 fixed-point frame step; the products below round toward zero
		int frameStep = Application.frameDelta;
		if (gamePhase == 0) {
			switch (state.state) {
				case 9: {
					if ((GameScreen.keyState & KEY_FIRE) != 0) {
						queueState(10);
					}
					break;
				}

				case 0: {
					SnookerGame.updateAiTurn();
					if (SnookerGame.aiTurn && !SnookerGame.frameOver) {
						if (SnookerGame.canWin) {
							state.playAiShot();
						} else SnookerGame.concede(SnookerGame.turnSide);
					} else if (autoRetry) {
					} else if ((GameScreen.keyState & KEY_FIRE) != 0) {
						if (SnookerGame.placeMode) {
							queueState(10);
						} else {
							queueState(1);
						}
					}
					break;
				}
				case 12: {
					if ((GameScreen.keyState & KEY_FIRE) != 0) {
						// 196608 is 3 << 16; until stateTicks passes it, fire is ignored.
						if (state.stateTicks > 196608) {
							if (MODE_CAREER == SnookerGame2.gameMode) {
								// In practice mode the same game restarts only when both framesWon
								// entries are below frameTotal / 2 + 1; with frameTotal 1 both
								// must be 0.
								if (tournamentMatch && (framesWon[0] < (frameTotal / 2 + 1)) && (framesWon[1] < (frameTotal / 2 + 1)))
									beginGame(gameMode);
								else updateScreen();
							} else {
								updateScreen();
							}
						}
					}
					break;
				}
				case 5: {
					if ((GameScreen.keyState & KEY_FIRE) != 0) {
						if (SnookerGame2.gameMode == MODE_SAVED_REPLAY) {
							updateScreen();
						} else if (SnookerGame.frameOver) queueState(12);
						else {
							// preShotSnapshot is the snapshot taken in state 3 just before state.shoot, so
							// loading it puts the balls back as they were before the shot; types 3
							// and 4 fall through to queueState(0).
							switch (SnookerGame.matchType) {
								case 1:
									state.loadState(preShotSnapshot);
									queueState(9);
									break;
								case 3:
								case 4:
									state.loadState(preShotSnapshot);
								default:
									queueState(0);
							}
						}
					}
					// After the fire handling, an assisted turn that was not played plans its own
					// shot once stateTicks passes 163840 (5 << 15).
					if ((SnookerGame.matchType == 0) && (gamePhase == 0) && (state.stateTicks > 163840) && SnookerGame.aiTurn && !SnookerGame.turnOver && !SnookerGame.frameOver && (!(SnookerGame2.gameMode == MODE_SAVED_REPLAY)))
						state.playAiShot();
					break;
				}
				case 6:
				case 4: {
					// followCameraTimer counts down by frameMillis, so this branch waits until it goes
					// negative; followCameraNow forces an immediate pass.
					if ((followCameraTimer >= 0) && !followCameraNow) break;
					// When the magnitude of movingMask reaches 5, aiming stops and the next check
					// waits 4000 timer units.
					if (FixedMath.bitCount(SnookerGame.movingMask) >= 5) {
						cameraView = 0;
						followCameraTimer = 4000;
						break;
					}
					int followBall;
					if ((followBall = state.pickFollowBall()) != lastFollowBall) {
						lastFollowBall = followBall;
					}
					boolean onScreen = isBallOnScreen(followBall);
					// Breaking here leaves followCameraTimer negative, so the check repeats every frame
					// until the chosen ball is no longer in hand.
					if (!followCameraNow && onScreen) break;
					followCameraNow = false;
					cameraView = cameraForMovingBall(followBall);
					followCameraTimer = 1000;
					break;
				}
				case 3: {
					if ((GameScreen.keyState & KEY_FIRE) != 0) {
						shotDirection[0] = -FixedMath.sin(cueAngle << 8);
						shotDirection[1] = FixedMath.sin((cueAngle << 8) + 4194304);
						shotPower = mulDivFixed(shotPower, 28);
						cueOffsetX = mulDivFixed(cueOffsetX, 3);
						cueOffsetY = mulDivFixed(cueOffsetY, 3);
						// The snapshot must be taken before state.shoot; state 5 restores it for
						// shot types 1, 3 and 4.
						preShotSnapshot = state.saveState();
						state.shoot(shotDirection, shotPower, cueOffsetX, cueOffsetY);
						queueState(4);
						break;
					}
					if ((GameScreen.keyState & KEY_UP) != 0) {
						// The step is frameStep * 16384 >> 16, a quarter of frameStep: with frameStep
						// 65536, holding UP adds 16384, so power goes from 0 to full in four such frames.
						shotPower += ((frameStep ^ 0x4000) & 0x8000000) != 0 ? -(int) (-frameStep * 16384L >> 16)
								: (int) (frameStep * 16384L >> 16);
					}
					if ((GameScreen.keyState & KEY_DOWN) != 0) {
						shotPower -= ((frameStep ^ 0x4000) & 0x8000000) != 0 ? -(int) (-frameStep * 16384L >> 16)
								: (int) (frameStep * 16384L >> 16);
					}
					shotPower = ((shotPower < 0) ? 0 : ((shotPower > 65536) ? 65536 : shotPower));
					break;
				}
				case 10: {
					int vx = 0;
					int vy = 0;
					if ((GameScreen.keyState & KEY_LEFT) != 0) {
						// 393216 is 6 << 16, so a held key moves the ball 6 * frameStep per frame.
						// Up/down builds vy, applied along forwardAxis, and left/right builds vx,
						// applied along sideAxis.
						vx = 0 + (((frameStep ^ 0x60000) & 0x8000000) != 0 ? -(int) (-frameStep * 393216L >> 16)
								: (int) (frameStep * 393216L >> 16));
						isDirty = true;
					}
					if ((GameScreen.keyState & KEY_RIGHT) != 0) {
						vx -= ((frameStep ^ 0x60000) & 0x8000000) != 0 ? -(int) (-frameStep * 393216L >> 16)
								: (int) (frameStep * 393216L >> 16);
						isDirty = true;
					}
					if ((GameScreen.keyState & KEY_UP) != 0) {
						vy = 0 + (((frameStep ^ 0x60000) & 0x8000000) != 0 ? -(int) (-frameStep * 393216L >> 16)
								: (int) (frameStep * 393216L >> 16));

						isDirty = true;
					}
					if ((GameScreen.keyState & KEY_DOWN) != 0) {
						vy -= ((frameStep ^ 0x60000) & 0x8000000) != 0 ? -(int) (-frameStep * 393216L >> 16)
								: (int) (frameStep * 393216L >> 16);

						isDirty = true;
					}
					SnookerGame.ballPos[activeBall][0] = SnookerGame.ballPos[activeBall][0] + (((forwardAxis[0] ^ vy) & 0x8000000) != 0
							? -(int) ((long) -forwardAxis[0] * vy >> 16) : (int) ((long) forwardAxis[0] * vy >> 16));
					SnookerGame.ballPos[activeBall][1] = SnookerGame.ballPos[activeBall][1] + (((forwardAxis[1] ^ vy) & 0x8000000) != 0
							? -(int) ((long) -forwardAxis[1] * vy >> 16) : (int) ((long) forwardAxis[1] * vy >> 16));
					SnookerGame.ballPos[activeBall][0] = SnookerGame.ballPos[activeBall][0] + (((sideAxis[0] ^ vx) & 0x8000000) != 0
							? -(int) ((long) -sideAxis[0] * vx >> 16) : (int) ((long) sideAxis[0] * vx >> 16));
					SnookerGame.ballPos[activeBall][1] = SnookerGame.ballPos[activeBall][1] + (((sideAxis[1] ^ vx) & 0x8000000) != 0
							? -(int) ((long) -sideAxis[1] * vx >> 16) : (int) ((long) sideAxis[1] * vx >> 16));
					// Shot type 1 moves activeBall within a wide box. Every other type forces ball
					// 0 and keeps it inside a narrower box whose y range is wholly negative.
					if (SnookerGame.matchType == 1) {
						SnookerGame.ballPos[activeBall][0] = SnookerGame.ballPos[activeBall][0] < -2219980 ? -2219980
								: SnookerGame.ballPos[activeBall][0] > 2219980 ? 2219980 : SnookerGame.ballPos[activeBall][0];
						SnookerGame.ballPos[activeBall][1] = SnookerGame.ballPos[activeBall][1] < -4530460 ? -4530460
								: SnookerGame.ballPos[activeBall][1] > 4530460 ? 4530460 : SnookerGame.ballPos[activeBall][1];
					} else {
						activeBall = 0;
						SnookerGame.ballPos[activeBall][0] = SnookerGame.ballPos[activeBall][0] < -753664 ? -753664
								: SnookerGame.ballPos[activeBall][0] > 753664 ? 753664 : SnookerGame.ballPos[activeBall][0];
						SnookerGame.ballPos[activeBall][1] = SnookerGame.ballPos[activeBall][1] < -3457308 ? -3457308
								: SnookerGame.ballPos[activeBall][1] > -2703644 ? -2703644 : SnookerGame.ballPos[activeBall][1];

						int[] diff = new int[2];
						diff[0] = SnookerGame.ballPos[activeBall][0] - SnookerGame.spots[3][0];
						diff[1] = SnookerGame.ballPos[activeBall][1] - SnookerGame.spots[3][1];
						if (VectorMath.normalize(diff, diff) > 753664) {
							SnookerGame.ballPos[activeBall][0] = SnookerGame.spots[3][0] + (((diff[0] ^ 0xb8000) & 0x8000000) != 0
									? -(int) (-diff[0] * 753664L >> 16) : (int) (diff[0] * 753664L >> 16));
							SnookerGame.ballPos[activeBall][1] = SnookerGame.spots[3][1] + (((diff[1] ^ 0xb8000) & 0x8000000) != 0
									? -(int) (-diff[1] * 753664L >> 16) : (int) (diff[1] * 753664L >> 16));
						}
					}
					// Clamping comes first, so SnookerGame.pushClear always receives the bounded position.
					SnookerGame.pushClear(SnookerGame.ballPos[activeBall], activeBall);
					if ((GameScreen.keyState & KEY_FIRE) != 0) {
						// Shot type 1 returns to state 9 once placed; other types go on to aiming
						// in state 1.
						if (SnookerGame.matchType == 1) {
							queueState(9);
						} else queueState(1);
					}
					break;
				}

				case 2: {
					if ((GameScreen.keyState & KEY_LEFT) != 0) {
						// The factor 65536 is one in 16.16, so each held key shifts the offset by
						// exactly frameStep.
						cueOffsetX -= ((frameStep ^ 0x10000) & 0x8000000) != 0 ? -(int) (-frameStep * 65536L >> 16)
								: (int) (frameStep * 65536L >> 16);
					}
					if ((GameScreen.keyState & KEY_RIGHT) != 0) {
						cueOffsetX += ((frameStep ^ 0x10000) & 0x8000000) != 0 ? -(int) (-frameStep * 65536L >> 16)
								: (int) (frameStep * 65536L >> 16);
					}
					if ((GameScreen.keyState & KEY_UP) != 0) {
						cueOffsetY += ((frameStep ^ 0x10000) & 0x8000000) != 0 ? -(int) (-frameStep * 65536L >> 16)
								: (int) (frameStep * 65536L >> 16);
					}
					if ((GameScreen.keyState & KEY_DOWN) != 0) {
						cueOffsetY -= ((frameStep ^ 0x10000) & 0x8000000) != 0 ? -(int) (-frameStep * 65536L >> 16)
								: (int) (frameStep * 65536L >> 16);
					}
					cueOffsetX = ((cueOffsetX < -(SCALE_ONE)) ? -(SCALE_ONE) : ((cueOffsetX > (SCALE_ONE)) ? (SCALE_ONE) : cueOffsetX));
					cueOffsetY = ((cueOffsetY < -(SCALE_ONE)) ? -(SCALE_ONE) : ((cueOffsetY > (SCALE_ONE)) ? (SCALE_ONE) : cueOffsetY));

					// keep the cue tip offset inside a diamond of radius one
					int ax = (cueOffsetX < 0) ? -cueOffsetX : cueOffsetX;
					int ay = (cueOffsetY < 0) ? -cueOffsetY : cueOffsetY;
					// When the point lies outside the diamond, the smaller axis is cut so |x| +
					// |y| equals one. For x 49152 and y -32768, ax wins, so y becomes -(65536 -
					// 49152) = -16384.
					if ((ax + ay) > (SCALE_ONE)) {
						if (ax > ay) {
							cueOffsetY = (((cueOffsetY > 0) ? 1 : ((cueOffsetY < 0) ? -1 : 0)) * ((SCALE_ONE) - ax));
						} else {
							cueOffsetX = (((cueOffsetX > 0) ? 1 : ((cueOffsetX < 0) ? -1 : 0)) * ((SCALE_ONE) - ay));
						}
					}
					if ((GameScreen.keyState & KEY_FIRE) != 0) {
						queueState(3);
					}
					break;
				}


				case 1: {
					if ((GameScreen.keyState & KEY_LEFT) != 0) {
						// aimTurnRates[aimSpeed] sets the turn speed: with frameStep 65536 a held key moves
						// the angle 256, 2048 or 16384. Turning clears aimLocked, so computeGuideline
						// runs again.
						cueAngle += ((frameStep ^ aimTurnRates[aimSpeed]) & 0x8000000) != 0 ? -(int) ((long) -frameStep * aimTurnRates[aimSpeed] >> 16)
								: (int) ((long) frameStep * aimTurnRates[aimSpeed] >> 16);
						aimLocked = false;
					}

					if ((GameScreen.keyState & KEY_RIGHT) != 0) {
						cueAngle -= ((frameStep ^ aimTurnRates[aimSpeed]) & 0x8000000) != 0 ? -(int) ((long) -frameStep * aimTurnRates[aimSpeed] >> 16)
								: (int) ((long) frameStep * aimTurnRates[aimSpeed] >> 16);

						aimLocked = false;
					}

					// the aim angle wraps around a full turn
					while (cueAngle < 0) {
						// The period is SCALE_ONE + 1: -100 becomes 65437 and 65600 becomes 63.
						cueAngle += SCALE_ONE + 1;
					}
					while (cueAngle > SCALE_ONE) {
						cueAngle -= SCALE_ONE + 1;
					}

					if ((GameScreen.keyState & KEY_FIRE) != 0) {
						queueState(2);
					}

					break;
				}
				case 8: {
					if (cameraView == 0) {
						if (((GameScreen.keyState & KEY_LEFT) != 0)) {
							cameraY += 8;
							isDirty = true;
						}

						if (((GameScreen.keyState & KEY_RIGHT) != 0)) {
							cameraY -= 8;

							isDirty = true;
						}
						// The pan of 8 per frame stays within a window of ±cameraRange that is
						// shifted down by bottomOffset; the viewport then follows cameraY.
						cameraY = ((cameraY < -cameraRange - bottomOffset) ? -cameraRange - bottomOffset : ((cameraY > cameraRange - bottomOffset) ? cameraRange - bottomOffset : cameraY));
						MathUtil2.setViewport(0, cameraY, GameScreen.screenWidth, GameScreen.screenHeight);
					}

					break;
				}
				case 11: {
					if ((GameScreen.keyState & KEY_FIRE) != 0) {
						enterMode();
					}
					break;
				}
				default:
					break;
			}
		}



		// SnookerGame advances only in phase 0, after that state has handled the frame's keys.
		if (gamePhase == 0) state.update();



		// States 1 to 3 are the aim, tip and power steps; assisted turns and a locked aim skip
		// computeGuideline.
		if (((gamePhase == 0) || (gamePhase == 1)) && !aimLocked && !SnookerGame.aiTurn && ((state.state >= 1) && (state.state <= 3))) {
			computeGuideline();
		}
	}

/*
 * Loads camera records from the cameras.bin resource into static arrays, then builds per-view
 * matrices in cameraMatrices by scaling selected records and, for some views, rebuilding their
 * first axis. applyCamera turns one view into viewMatrix and projMatrix plus the forwardAxis and
 * sideAxis vectors, and redoes that work only when the view index changes. findNearestBall
 * scores other balls against a direction, and pickBestCamera scores views against a focus point
 * that computeTarget supplies. The matrices, offsets and cameraFocal values the other methods
 * read come from loadCameras. All state is static and the scratch arrays are shared, so these
 * calls must not interleave.
 */

    /**
     * Reads the record count, then for each record twelve ints and one trailing int, in that
     * order. A read failure is swallowed, leaving later entries at Java defaults (zeros and
     * nulls). The scaling after the loop indexes cameraFocal[0] to [4] directly, so the resource
     * must hold at least five records.
     */
    private static void loadCameras() {
        DataInputStream dataInputStream = new DataInputStream(
                Application.instance.getClass().getResourceAsStream("/cameras.bin"));
        try {
            int recordCount;
            // The count sizes all five per-record arrays at once, so they share one index range.
            rawCameras = new int[recordCount = dataInputStream.readInt()][4][3];
            cameraFocal = new int[recordCount];
            camPaths = new String[recordCount];
            bgcPaths = new String[recordCount];
            bgPaths = new String[recordCount];
            for(int j = 0; j < recordCount; j++)
            {
                for(int k = 0; k < 4; k++)
                {
                    for(int l = 0; l < 3; l++)
                    {
                        rawCameras[j][k][l] = dataInputStream.readInt();
                        // Only component 2 of row 3 is offset, after it is read; every other value
                        // is stored as read.
                        if(k == 3 && l == 2)
                            rawCameras[j][k][l] -= 2580100;
                    }

                }

                // Read after the twelve matrix ints, because the stream stores it at the end of
                // each record.
                cameraFocal[j] = dataInputStream.readInt();
                // Paths embed the record index: record 2 gives /cam_2, /bgc_2a.png and /bg_2a.png;
                // the empty append adds nothing.
                camPaths[j] = (new StringBuffer()).append("/cam_").append(j).toString();
                bgcPaths[j] = (new StringBuffer()).append("/bgc_").append(j).append("").append("a").append(".png").toString();
                bgPaths[j] = (new StringBuffer()).append("/bg_").append(j).append("").append("a").append(".png").toString();
            }

        }
        catch(IOException _ex) { }
        finally
        {
            try
            {
                dataInputStream.close();
            }
            catch(IOException _ex) { }
        }
        // scale the first five entries by 16.16 fixed-point factors
        cameraFocal[0] = ((cameraFocal[0] ^ FixedMath.parse("1.32")) & 0x8000000) != 0
                ? -(int) ((long) -cameraFocal[0] * FixedMath.parse("1.32") >> 16)
                : (int) ((long) cameraFocal[0] * FixedMath.parse("1.32") >> 16);
        // Each product is formed in long and shifted right 16 to stay in 16.16 fixed point. Both
        // branches yield that product and differ only in which way the dropped fraction rounds;
        // for example 0x18000 times 0x20000 gives 0x30000.
        cameraFocal[1] = ((cameraFocal[1] ^ FixedMath.parse("1.27")) & 0x8000000) != 0
                ? -(int) ((long) -cameraFocal[1] * FixedMath.parse("1.27") >> 16)
                : (int) ((long) cameraFocal[1] * FixedMath.parse("1.27") >> 16);
        cameraFocal[2] = ((cameraFocal[2] ^ FixedMath.parse("1.25")) & 0x8000000) != 0
                ? -(int) ((long) -cameraFocal[2] * FixedMath.parse("1.25") >> 16)
                : (int) ((long) cameraFocal[2] * FixedMath.parse("1.25") >> 16);
        cameraFocal[3] = ((cameraFocal[3] ^ FixedMath.parse("1.25")) & 0x8000000) != 0
                ? -(int) ((long) -cameraFocal[3] * FixedMath.parse("1.25") >> 16)
                : (int) ((long) cameraFocal[3] * FixedMath.parse("1.25") >> 16);
        cameraFocal[4] = ((cameraFocal[4] ^ FixedMath.parse("1.25")) & 0x8000000) != 0
                ? -(int) ((long) -cameraFocal[4] * FixedMath.parse("1.25") >> 16)
                : (int) ((long) cameraFocal[4] * FixedMath.parse("1.25") >> 16);
        // Runs once per view after the records are loaded; the switch keys on the view index,
        // not on the record index cameraImageIndex[view].
        for(int view = 0; view < cameraImageIndex.length; view++)
        {
            // Seeds the view from its record before any group scaling, so the scaling below works
            // on what this call leaves.
            MathUtil2.copyCamera(cameraMatrices[view], rawCameras[cameraImageIndex[view]]);
            switch(view)
            {
            case 0x4: 
            case 0x6: 
            case 0x7: 
            case 0x13: 
                // Rows 1 and 2 are scaled by axisB component by component before row 0 is rebuilt,
                // because the cross product below reads the scaled rows.
                cameraMatrices[view][1][0] = ((cameraMatrices[view][1][0] ^ axisB[0]) & 0x8000000) != 0
                        ? -(int) ((long) -cameraMatrices[view][1][0] * axisB[0] >> 16)
                        : (int) ((long) cameraMatrices[view][1][0] * axisB[0] >> 16);
                cameraMatrices[view][1][1] = ((cameraMatrices[view][1][1] ^ axisB[1]) & 0x8000000) != 0
                        ? -(int) ((long) -cameraMatrices[view][1][1] * axisB[1] >> 16)
                        : (int) ((long) cameraMatrices[view][1][1] * axisB[1] >> 16);
                cameraMatrices[view][1][2] = ((cameraMatrices[view][1][2] ^ axisB[2]) & 0x8000000) != 0
                        ? -(int) ((long) -cameraMatrices[view][1][2] * axisB[2] >> 16)
                        : (int) ((long) cameraMatrices[view][1][2] * axisB[2] >> 16);
                cameraMatrices[view][2][0] = ((cameraMatrices[view][2][0] ^ axisB[0]) & 0x8000000) != 0
                        ? -(int) ((long) -cameraMatrices[view][2][0] * axisB[0] >> 16)
                        : (int) ((long) cameraMatrices[view][2][0] * axisB[0] >> 16);
                cameraMatrices[view][2][1] = ((cameraMatrices[view][2][1] ^ axisB[1]) & 0x8000000) != 0
                        ? -(int) ((long) -cameraMatrices[view][2][1] * axisB[1] >> 16)
                        : (int) ((long) cameraMatrices[view][2][1] * axisB[1] >> 16);
                cameraMatrices[view][2][2] = ((cameraMatrices[view][2][2] ^ axisB[2]) & 0x8000000) != 0
                        ? -(int) ((long) -cameraMatrices[view][2][2] * axisB[2] >> 16)
                        : (int) ((long) cameraMatrices[view][2][2] * axisB[2] >> 16);
                // first axis is rebuilt as the cross product of the other two
                cameraMatrices[view][0][0] = ((cameraMatrices[view][1][1] ^ cameraMatrices[view][2][2]) & 0x8000000) != 0
                        ? -(int) ((long) -cameraMatrices[view][1][1] * cameraMatrices[view][2][2] >> 16)
                        : (int) ((long) cameraMatrices[view][1][1] * cameraMatrices[view][2][2] >> 16);
                // Row 0 becomes row 1 crossed with row 2: x = y1*z2 - z1*y2, y = z1*x2 - x1*z2, z
                // = x1*y2 - y1*x2, each product in 16.16, so it ends up perpendicular to both
                // scaled rows.
                cameraMatrices[view][0][0] -= ((cameraMatrices[view][1][2] ^ cameraMatrices[view][2][1]) & 0x8000000) != 0
                        ? -(int) ((long) -cameraMatrices[view][1][2] * cameraMatrices[view][2][1] >> 16)
                        : (int) ((long) cameraMatrices[view][1][2] * cameraMatrices[view][2][1] >> 16);
                cameraMatrices[view][0][1] = ((cameraMatrices[view][1][2] ^ cameraMatrices[view][2][0]) & 0x8000000) != 0
                        ? -(int) ((long) -cameraMatrices[view][1][2] * cameraMatrices[view][2][0] >> 16)
                        : (int) ((long) cameraMatrices[view][1][2] * cameraMatrices[view][2][0] >> 16);
                cameraMatrices[view][0][1] -= ((cameraMatrices[view][1][0] ^ cameraMatrices[view][2][2]) & 0x8000000) != 0
                        ? -(int) ((long) -cameraMatrices[view][1][0] * cameraMatrices[view][2][2] >> 16)
                        : (int) ((long) cameraMatrices[view][1][0] * cameraMatrices[view][2][2] >> 16);
                cameraMatrices[view][0][2] = ((cameraMatrices[view][1][0] ^ cameraMatrices[view][2][1]) & 0x8000000) != 0
                        ? -(int) ((long) -cameraMatrices[view][1][0] * cameraMatrices[view][2][1] >> 16)
                        : (int) ((long) cameraMatrices[view][1][0] * cameraMatrices[view][2][1] >> 16);
                cameraMatrices[view][0][2] -= ((cameraMatrices[view][1][1] ^ cameraMatrices[view][2][0]) & 0x8000000) != 0
                        ? -(int) ((long) -cameraMatrices[view][1][1] * cameraMatrices[view][2][0] >> 16)
                        : (int) ((long) cameraMatrices[view][1][1] * cameraMatrices[view][2][0] >> 16);
                // The position row gets the same per-component scale as the axes, so it moves with
                // them.
                cameraMatrices[view][3][0] = ((cameraMatrices[view][3][0] ^ axisB[0]) & 0x8000000) != 0
                        ? -(int) ((long) -cameraMatrices[view][3][0] * axisB[0] >> 16)
                        : (int) ((long) cameraMatrices[view][3][0] * axisB[0] >> 16);
                cameraMatrices[view][3][1] = ((cameraMatrices[view][3][1] ^ axisB[1]) & 0x8000000) != 0
                        ? -(int) ((long) -cameraMatrices[view][3][1] * axisB[1] >> 16)
                        : (int) ((long) cameraMatrices[view][3][1] * axisB[1] >> 16);
                cameraMatrices[view][3][2] = ((cameraMatrices[view][3][2] ^ axisB[2]) & 0x8000000) != 0
                        ? -(int) ((long) -cameraMatrices[view][3][2] * axisB[2] >> 16)
                        : (int) ((long) cameraMatrices[view][3][2] * axisB[2] >> 16);
                break;

            case 0x8: 
            case 0x9: 
            case 0xa: 
            case 0xc: 
            case 0x11: 
            case 0x12: 
                // This group scales all four rows by axisC, row 0 included, so no axis is rebuilt.
                cameraMatrices[view][0][0] = ((cameraMatrices[view][0][0] ^ axisC[0]) & 0x8000000) != 0
                        ? -(int) ((long) -cameraMatrices[view][0][0] * axisC[0] >> 16)
                        : (int) ((long) cameraMatrices[view][0][0] * axisC[0] >> 16);
                cameraMatrices[view][0][1] = ((cameraMatrices[view][0][1] ^ axisC[1]) & 0x8000000) != 0
                        ? -(int) ((long) -cameraMatrices[view][0][1] * axisC[1] >> 16)
                        : (int) ((long) cameraMatrices[view][0][1] * axisC[1] >> 16);
                cameraMatrices[view][0][2] = ((cameraMatrices[view][0][2] ^ axisC[2]) & 0x8000000) != 0
                        ? -(int) ((long) -cameraMatrices[view][0][2] * axisC[2] >> 16)
                        : (int) ((long) cameraMatrices[view][0][2] * axisC[2] >> 16);
                cameraMatrices[view][1][0] = ((cameraMatrices[view][1][0] ^ axisC[0]) & 0x8000000) != 0
                        ? -(int) ((long) -cameraMatrices[view][1][0] * axisC[0] >> 16)
                        : (int) ((long) cameraMatrices[view][1][0] * axisC[0] >> 16);
                cameraMatrices[view][1][1] = ((cameraMatrices[view][1][1] ^ axisC[1]) & 0x8000000) != 0
                        ? -(int) ((long) -cameraMatrices[view][1][1] * axisC[1] >> 16)
                        : (int) ((long) cameraMatrices[view][1][1] * axisC[1] >> 16);
                cameraMatrices[view][1][2] = ((cameraMatrices[view][1][2] ^ axisC[2]) & 0x8000000) != 0
                        ? -(int) ((long) -cameraMatrices[view][1][2] * axisC[2] >> 16)
                        : (int) ((long) cameraMatrices[view][1][2] * axisC[2] >> 16);
                cameraMatrices[view][2][0] = ((cameraMatrices[view][2][0] ^ axisC[0]) & 0x8000000) != 0
                        ? -(int) ((long) -cameraMatrices[view][2][0] * axisC[0] >> 16)
                        : (int) ((long) cameraMatrices[view][2][0] * axisC[0] >> 16);
                cameraMatrices[view][2][1] = ((cameraMatrices[view][2][1] ^ axisC[1]) & 0x8000000) != 0
                        ? -(int) ((long) -cameraMatrices[view][2][1] * axisC[1] >> 16)
                        : (int) ((long) cameraMatrices[view][2][1] * axisC[1] >> 16);
                cameraMatrices[view][2][2] = ((cameraMatrices[view][2][2] ^ axisC[2]) & 0x8000000) != 0
                        ? -(int) ((long) -cameraMatrices[view][2][2] * axisC[2] >> 16)
                        : (int) ((long) cameraMatrices[view][2][2] * axisC[2] >> 16);
                cameraMatrices[view][3][0] = ((cameraMatrices[view][3][0] ^ axisC[0]) & 0x8000000) != 0
                        ? -(int) ((long) -cameraMatrices[view][3][0] * axisC[0] >> 16)
                        : (int) ((long) cameraMatrices[view][3][0] * axisC[0] >> 16);
                cameraMatrices[view][3][1] = ((cameraMatrices[view][3][1] ^ axisC[1]) & 0x8000000) != 0
                        ? -(int) ((long) -cameraMatrices[view][3][1] * axisC[1] >> 16)
                        : (int) ((long) cameraMatrices[view][3][1] * axisC[1] >> 16);
                cameraMatrices[view][3][2] = ((cameraMatrices[view][3][2] ^ axisC[2]) & 0x8000000) != 0
                        ? -(int) ((long) -cameraMatrices[view][3][2] * axisC[2] >> 16)
                        : (int) ((long) cameraMatrices[view][3][2] * axisC[2] >> 16);
                break;

            case 0xb: 
            case 0xd: 
            case 0xe: 
            case 0x10: 
                // Same steps as the axisB group, using axisA: scale rows 1 and 2, rebuild row 0
                // from them, then scale the position.
                cameraMatrices[view][1][0] = ((cameraMatrices[view][1][0] ^ axisA[0]) & 0x8000000) != 0
                        ? -(int) ((long) -cameraMatrices[view][1][0] * axisA[0] >> 16)
                        : (int) ((long) cameraMatrices[view][1][0] * axisA[0] >> 16);
                cameraMatrices[view][1][1] = ((cameraMatrices[view][1][1] ^ axisA[1]) & 0x8000000) != 0
                        ? -(int) ((long) -cameraMatrices[view][1][1] * axisA[1] >> 16)
                        : (int) ((long) cameraMatrices[view][1][1] * axisA[1] >> 16);
                cameraMatrices[view][1][2] = ((cameraMatrices[view][1][2] ^ axisA[2]) & 0x8000000) != 0
                        ? -(int) ((long) -cameraMatrices[view][1][2] * axisA[2] >> 16)
                        : (int) ((long) cameraMatrices[view][1][2] * axisA[2] >> 16);
                cameraMatrices[view][2][0] = ((cameraMatrices[view][2][0] ^ axisA[0]) & 0x8000000) != 0
                        ? -(int) ((long) -cameraMatrices[view][2][0] * axisA[0] >> 16)
                        : (int) ((long) cameraMatrices[view][2][0] * axisA[0] >> 16);
                cameraMatrices[view][2][1] = ((cameraMatrices[view][2][1] ^ axisA[1]) & 0x8000000) != 0
                        ? -(int) ((long) -cameraMatrices[view][2][1] * axisA[1] >> 16)
                        : (int) ((long) cameraMatrices[view][2][1] * axisA[1] >> 16);
                cameraMatrices[view][2][2] = ((cameraMatrices[view][2][2] ^ axisA[2]) & 0x8000000) != 0
                        ? -(int) ((long) -cameraMatrices[view][2][2] * axisA[2] >> 16)
                        : (int) ((long) cameraMatrices[view][2][2] * axisA[2] >> 16);
                // first axis is rebuilt as the cross product of the other two
                cameraMatrices[view][0][0] = ((cameraMatrices[view][1][1] ^ cameraMatrices[view][2][2]) & 0x8000000) != 0
                        ? -(int) ((long) -cameraMatrices[view][1][1] * cameraMatrices[view][2][2] >> 16)
                        : (int) ((long) cameraMatrices[view][1][1] * cameraMatrices[view][2][2] >> 16);
                cameraMatrices[view][0][0] -= ((cameraMatrices[view][1][2] ^ cameraMatrices[view][2][1]) & 0x8000000) != 0
                        ? -(int) ((long) -cameraMatrices[view][1][2] * cameraMatrices[view][2][1] >> 16)
                        : (int) ((long) cameraMatrices[view][1][2] * cameraMatrices[view][2][1] >> 16);
                cameraMatrices[view][0][1] = ((cameraMatrices[view][1][2] ^ cameraMatrices[view][2][0]) & 0x8000000) != 0
                        ? -(int) ((long) -cameraMatrices[view][1][2] * cameraMatrices[view][2][0] >> 16)
                        : (int) ((long) cameraMatrices[view][1][2] * cameraMatrices[view][2][0] >> 16);
                cameraMatrices[view][0][1] -= ((cameraMatrices[view][1][0] ^ cameraMatrices[view][2][2]) & 0x8000000) != 0
                        ? -(int) ((long) -cameraMatrices[view][1][0] * cameraMatrices[view][2][2] >> 16)
                        : (int) ((long) cameraMatrices[view][1][0] * cameraMatrices[view][2][2] >> 16);
                cameraMatrices[view][0][2] = ((cameraMatrices[view][1][0] ^ cameraMatrices[view][2][1]) & 0x8000000) != 0
                        ? -(int) ((long) -cameraMatrices[view][1][0] * cameraMatrices[view][2][1] >> 16)
                        : (int) ((long) cameraMatrices[view][1][0] * cameraMatrices[view][2][1] >> 16);
                cameraMatrices[view][0][2] -= ((cameraMatrices[view][1][1] ^ cameraMatrices[view][2][0]) & 0x8000000) != 0
                        ? -(int) ((long) -cameraMatrices[view][1][1] * cameraMatrices[view][2][0] >> 16)
                        : (int) ((long) cameraMatrices[view][1][1] * cameraMatrices[view][2][0] >> 16);
                cameraMatrices[view][3][0] = ((cameraMatrices[view][3][0] ^ axisA[0]) & 0x8000000) != 0
                        ? -(int) ((long) -cameraMatrices[view][3][0] * axisA[0] >> 16)
                        : (int) ((long) cameraMatrices[view][3][0] * axisA[0] >> 16);
                cameraMatrices[view][3][1] = ((cameraMatrices[view][3][1] ^ axisA[1]) & 0x8000000) != 0
                        ? -(int) ((long) -cameraMatrices[view][3][1] * axisA[1] >> 16)
                        : (int) ((long) cameraMatrices[view][3][1] * axisA[1] >> 16);
                cameraMatrices[view][3][2] = ((cameraMatrices[view][3][2] ^ axisA[2]) & 0x8000000) != 0
                        ? -(int) ((long) -cameraMatrices[view][3][2] * axisA[2] >> 16)
                        : (int) ((long) cameraMatrices[view][3][2] * axisA[2] >> 16);
                break;

            // Views in no group keep the matrix seeded from their record.
            default:
                break;
            }
        }

    }

    /**
     * Makes a view current: rebuilds viewMatrix from its position and axes, builds projMatrix from
     * the record's offsets and cameraFocal value, combines the two, and refreshes forwardAxis and
     * sideAxis. Nothing happens when index is already current, so edits to that view's
     * cameraMatrices take effect only after another view has been applied.
     */
    private void applyCamera(int index)
    {
        if(currentCamera != index)
        {
            currentCamera = index;
            updateTableImage(index);
            MathUtil2.buildView(viewMatrix, cameraMatrices[index][3], cameraMatrices[index][0], cameraMatrices[index][1], cameraMatrices[index][2]);
            // Offsets and cameraFocal are looked up per record through cameraImageIndex, while the
            // matrices are per view.
            MathUtil2.buildPerspective(projMatrix, cameraNear[cameraImageIndex[index]], cameraFar[cameraImageIndex[index]], cameraFocal[cameraImageIndex[index]], 49152);
            // Must follow both builds above, since it reads projMatrix and the freshly set
            // viewMatrix.
            MathUtil2.setTransform(viewMatrix, projMatrix, cameraMatrices[index][3]);
            // View 0 derives forwardAxis from row 1 and passes cameraY as the second argument of the
            // four-int call; every other view uses row 2 and 0.
            if(index == 0)
            {
                VectorMath.normalize(forwardAxis, cameraMatrices[index][1]);
                MathUtil2.setViewport(0, cameraY, GameScreen.screenWidth, GameScreen.screenHeight);
            } else
            {
                VectorMath.normalize(forwardAxis, cameraMatrices[index][2]);
                MathUtil2.setViewport(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
            }
            // sideAxis always comes from row 0, whatever the view.
            VectorMath.normalize(sideAxis, cameraMatrices[index][0]);
        }
    }

    /**
     * Returns a ball index, not a view: among active balls other than ball, the one nearest to it
     * whose offset points along direction, or against it when opposite is true, by at least the
     * fixed threshold. Returns ball itself when none qualifies, and on equal distances the lower
     * index wins because the comparison is strict.
     */
    private static int findNearestBall(int ball, int[] direction, boolean opposite)
    {
        int bestDist = 0x7fffffff;
        int bestBall = ball;
        for(int i = 0; i < SnookerGame.ballCount; i++)
            if((SnookerGame.activeMask & 1 << i) != 0 && i != ball)
            {
                // Only x and y are used; the offset runs from ball to candidate i.
                deltaVec[0] = SnookerGame.ballPos[i][0] - SnookerGame.ballPos[ball][0];
                deltaVec[1] = SnookerGame.ballPos[i][1] - SnookerGame.ballPos[ball][1];
                // Distance comes from VectorMath.normalize on deltaVec, and the dot product
                // below reads deltaVec as that call leaves it.
                int dist = VectorMath.normalize(deltaVec, deltaVec);
                int dot = ((deltaVec[0] ^ direction[0]) & 0x8000000) != 0
                        ? -(int) ((long) -deltaVec[0] * direction[0] >> 16)
                        : (int) ((long) deltaVec[0] * direction[0] >> 16);
                dot += ((deltaVec[1] ^ direction[1]) & 0x8000000) != 0
                        ? -(int) ((long) -deltaVec[1] * direction[1] >> 16)
                        : (int) ((long) deltaVec[1] * direction[1] >> 16);
                // Negating the dot tests the opposite side without touching the caller's direction
                // array.
                if(opposite)
                    dot = -dot;
                // A candidate below the threshold is skipped even when it is nearer than the
                // current best.
                if(dot >= 46341)
                {
                    if(dist < bestDist)
                    {
                        bestDist = dist;
                        bestBall = i;
                    }
                }
            }

        return bestBall;
    }

    /**
     * Writes the focus point into pos. It measures how far the arc from hitBallStart to hitPathMid points
     * along shotDirection. With no aim ball, or a dot of 16384 or less, pos becomes cueImpactPos;
     * otherwise TableGeometry.findCushion derives pos from hitBallStart and the arc vector in temp.
     * temp is overwritten either way.
     */
    private static void computeTarget(int[] pos, int[] temp)
    {
        temp[0] = hitPathMid[0] - hitBallStart[0];
        temp[1] = hitPathMid[1] - hitBallStart[1];
        VectorMath.normalize(temp, temp);
        int dot = ((temp[0] ^ shotDirection[0]) & 0x8000000) != 0
                ? -(int) ((long) -temp[0] * shotDirection[0] >> 16)
                : (int) ((long) temp[0] * shotDirection[0] >> 16);
        dot += ((temp[1] ^ shotDirection[1]) & 0x8000000) != 0
                ? -(int) ((long) -temp[1] * shotDirection[1] >> 16)
                : (int) ((long) temp[1] * shotDirection[1] >> 16);
        // aimBallIndex of -1 takes this branch whatever the arc, so cueImpactPos is the fallback.
        if(aimBallIndex == -1 || dot <= 16384)
        {
            // The offset from ball 0 to cueImpactPos is left in temp, but pos does not depend on
            // it.
            temp[0] = cueImpactPos[0] - SnookerGame.ballPos[0][0];
            temp[1] = cueImpactPos[1] - SnookerGame.ballPos[0][1];
            VectorMath.normalize(temp, temp);
            pos[0] = cueImpactPos[0];
            pos[1] = cueImpactPos[1];
        } else
        {
            // temp still holds the arc vector as VectorMath.normalize left it, and that is
            // what is passed here.
            TableGeometry.findCushion(pos, hitBallStart, temp);
        }
    }

    /**
     * Returns the view in [start, end) whose forward-projected point lies near the focus from
     * computeTarget and whose direction scores lowest against the offset from hitBallStart. Returns 0
     * when no view qualifies, even if 0 is outside the range, and the first view wins ties.
     */
    private static int pickBestCamera(int start, int end)
    {
        // A view must score below 0x10000, which is one in the 16.16 products used here.
        int bestScore = 0x10000;
        int bestCamera = 0;
        // Fills focusPoint first; it also overwrites scratchPos, which the loop reassigns anyway.
        computeTarget(focusPoint, scratchPos);
        for(int cam = start; cam < end; cam++)
        {
            VectorMath.normalize(dirVec, cameraMatrices[cam][2]);
            // Views 1 and 8 get an extra x-only distance check; the projection is the same in both
            // branches.
            if(cam == 1 || cam == 8)
            {
                // The point lies 1222966 fixed-point units along row 2 from the view position; for
                // example, dirVec[0] of 0x8000 adds 611483 to x.
                projected[0] = cameraMatrices[cam][3][0] + (((dirVec[0] ^ 0x12a936) & 0x8000000) != 0
                        ? -(int) (-dirVec[0] * 1222966L >> 16)
                        : (int) (dirVec[0] * 1222966L >> 16));
                projected[1] = cameraMatrices[cam][3][1] + (((dirVec[1] ^ 0x12a936) & 0x8000000) != 0
                        ? -(int) (-dirVec[1] * 1222966L >> 16)
                        : (int) (dirVec[1] * 1222966L >> 16));
                int dx = focusPoint[0] - projected[0];
                // dx is made absolute inside the condition; views more than 0xc0000 off in x are
                // skipped before scoring.
                if((dx = dx >= 0 ? dx : -dx) > 0xc0000)
                    continue;
            } else
            {
                projected[0] = cameraMatrices[cam][3][0] + (((dirVec[0] ^ 0x12a936) & 0x8000000) != 0
                        ? -(int) (-dirVec[0] * 1222966L >> 16)
                        : (int) (dirVec[0] * 1222966L >> 16));
                projected[1] = cameraMatrices[cam][3][1] + (((dirVec[1] ^ 0x12a936) & 0x8000000) != 0
                        ? -(int) (-dirVec[1] * 1222966L >> 16)
                        : (int) (dirVec[1] * 1222966L >> 16));
            }
            scratchPos[0] = projected[0] - hitBallStart[0];
            scratchPos[1] = projected[1] - hitBallStart[1];
            VectorMath.normalize(scratchPos, scratchPos);
            // Score is the dot of the normalised-by-VectorMath.normalize offset from hitBallStart
            // with the view direction; lower wins.
            int score = ((scratchPos[0] ^ dirVec[0]) & 0x8000000) != 0
                    ? -(int) ((long) -scratchPos[0] * dirVec[0] >> 16)
                    : (int) ((long) scratchPos[0] * dirVec[0] >> 16);
            score += ((scratchPos[1] ^ dirVec[1]) & 0x8000000) != 0
                    ? -(int) ((long) -scratchPos[1] * dirVec[1] >> 16)
                    : (int) ((long) scratchPos[1] * dirVec[1] >> 16);
            int dx = focusPoint[0] - projected[0];
            dx = dx >= 0 ? dx : -dx;
            int dy = focusPoint[1] - projected[1];
            dy = dy >= 0 ? dy : -dy;
            // The x window 0x12a936 is the same number as the projection length 1222966, and the y
            // window is separate.
            if(dx < 0x12a936 && dy < 2378206 && score < bestScore)
            {
                bestScore = score;
                bestCamera = cam;
            }
        }

        return bestCamera;
    }

/*
 * Draws the in-game heads-up display: a 28-row meter, a 3-row meter, a diamond grid that marks the
 * cue offset, and a text label for the current state. All drawing reads public static fields
 * (state, transitionLevel, cueOffsetX/Y, aimSpeed, cameraView, gamePhase, queuedState).
 * transitionLevel acts as a 16.16 fraction that slides each element in from off-screen through
 * scaleFixed. Every drawing
 * step first resets the clip to the full screen whenever Sprite2.clipDirty is set. drawLabel
 * only shows what updateLabel last stored in stateLabel, so updateLabel must run first for the
 * text to match state.state.
 */
// ------------------------------------------------------------------ //
//  In-game HUD
// ------------------------------------------------------------------ //

    // -------------------------------------------------------------- //
    //  Index in [from, to) whose offset anchor lies nearest to point;
    //  entries 1 and 8 use a longer offset along their direction
    // -------------------------------------------------------------- //
    private static int nearestCamera(int[] point, int from, int to) {
        // Strict less-than keeps the first of equal distances. An empty range, or one where no
        // squared distance falls below MAX_VALUE, returns 0 even when from is above 0.
        int bestDist = Integer.MAX_VALUE;
        int bestIndex = 0;
        for (int i = from; i < to; i++) {
            // The direction comes from row 2 of the entry, by way of projected, so the matrix row
            // itself is not written to.
            VectorMath.copy(projected, cameraMatrices[i][2]);
            // Entries 1 and 8 push the anchor about 1.5 times further (3668900 against 2445933).
            // Products are taken in long and shifted by 16, and negatives are negated around the
            // shift so it rounds toward zero.
            if (i == 1 || i == 8) {
                deltaVec[0] = cameraMatrices[i][3][0] + (((projected[0] ^ 0x37FBA4) & 0x8000000) != 0
                        ? -(int) (-projected[0] * 3668900L >> 16)
                        : (int) (projected[0] * 3668900L >> 16));
                deltaVec[1] = cameraMatrices[i][3][1] + (((projected[1] ^ 0x37FBA4) & 0x8000000) != 0
                        ? -(int) (-projected[1] * 3668900L >> 16)
                        : (int) (projected[1] * 3668900L >> 16));
            } else {
                deltaVec[0] = cameraMatrices[i][3][0] + (((projected[0] ^ 0x25526D) & 0x8000000) != 0
                        ? -(int) (-projected[0] * 2445933L >> 16)
                        : (int) (projected[0] * 2445933L >> 16));
                deltaVec[1] = cameraMatrices[i][3][1] + (((projected[1] ^ 0x25526D) & 0x8000000) != 0
                        ? -(int) (-projected[1] * 2445933L >> 16)
                        : (int) (projected[1] * 2445933L >> 16));
            }
            // Vector from the pushed anchor to the point; its dot product with itself gives the
            // squared distance, which ranks the entries without a square root.
            deltaVec[0] = point[0] - deltaVec[0];
            deltaVec[1] = point[1] - deltaVec[1];

            int dist = VectorMath.normalize(deltaVec, deltaVec);
            if (dist < bestDist) {
                bestDist = dist;
                bestIndex = i;
            }
        }
        return bestIndex;
    }

    /**
     * Draws 3-pixel dark rails just outside the left and right edges, a lighter line inside each
     * rail, and marker sprites above and below. Each marker shows frame 1 while its keyState bit
     * (1 for the top marker, 8 for the bottom) is set. bounds.width must already be final when
     * this runs.
     */
    private static void drawMeterFrame(Graphics graphics, Rect bounds) {
        if (Sprite2.clipDirty) {
            graphics.setClip(0, 0, GameScreen.screenWidth * 2, GameScreen.screenHeight * 2);
            Sprite2.clipDirty = false;
        }

        ColorUtil.setColour(graphics, 0);
        graphics.fillRect(bounds.x - 3, bounds.y, 3, bounds.height);
        graphics.fillRect(bounds.x + bounds.width, bounds.y, 3, bounds.height);

        ColorUtil.setColour(graphics, 8618883);
        graphics.drawLine(bounds.x - 2, bounds.y, bounds.x - 2,
                bounds.y + bounds.height);
        graphics.drawLine(bounds.x + bounds.width + 1, bounds.y, bounds.x + bounds.width + 1,
                bounds.y + bounds.height);

        meterEndSprites[0].draw(graphics,
                (GameScreen.keyState & KEY_UP) != 0 ? 1 : 0,
                bounds.x - 3,
                bounds.y - meterEndSprites[0].frameHeight(0));
        meterEndSprites[1].draw(graphics,
                (GameScreen.keyState & KEY_DOWN) != 0 ? 1 : 0,
                bounds.x - 3,
                bounds.y + bounds.height);
    }

    private void drawPowerBar(Graphics graphics) {
        // x is computed from the width before the next line replaces it, so the first call slides
        // using toScreenX(12). transitionLevel 0 puts the bar fully off the left edge, and 65536 puts it
        // at toScreenX(4).
        powerBar.x = (short) scaleFixed(transitionLevel, -powerBar.width,
                toScreenX(4));
        powerBar.width = (short) (meterEndSprites[0].frameWidth(0) - 6);

        drawMeterFrame(graphics, powerBar);

        if (Sprite2.clipDirty) {
            graphics.setClip(0, 0, GameScreen.screenWidth * 2, GameScreen.screenHeight * 2);
            Sprite2.clipDirty = false;
        }

        // +64 biases the value before the 16.16 result is cut to an integer toward zero; the count
        // is then clamped to 0..28 rows.
        int raw = mulDivFixed(shotPower, 28) * 28 + 64;
        int lit = raw < 0 ? -(-raw >> 16) : raw >> 16;
        if (lit < 0) {
            lit = 0;
        }
        if (lit > 28) {
            lit = 28;
        }

        for (int i = 0; i < 28; i++) {
            // 1769472 is 27 × 65536, so frac runs from 0 at i = 0 to 65536 at i = 27. Rows 0–8
            // blend the first colour pair over three times the speed. At i = 9, frac is 21845, so
            // the second pair starts at 0 and reaches 65536 at i = 27.
            int frac = (int) (((long) (i << 16) << 16) / 1769472L);
            int fillColour;
            int edgeColour;

            if (i < lit) {
                if (frac < 21845) {
                    fillColour = ColorUtil.blend(frac * 3, 65280, 16776960);
                    edgeColour = ColorUtil.blend(frac * 3, 32512, 8355584);
                } else {
                    fillColour = ColorUtil.blend((frac - 21845) * 3 / 2, 16776960, 16711680);
                    edgeColour = ColorUtil.blend((frac - 21845) * 3 / 2, 8355584, 8323072);
                }
            } else {
                fillColour = 4144959;
                edgeColour = 2039583;
            }

            ColorUtil.setColour(graphics, edgeColour);
            // Row 0 is drawn at the bottom, so the lit rows fill upward.
            graphics.drawRect(powerBar.x, powerBar.y + (28 - i - 1) * rowHeight,
                    powerBar.width - 1, rowHeight);
            ColorUtil.setColour(graphics, fillColour);
            graphics.fillRect(powerBar.x + 1,
                    powerBar.y + (28 - i - 1) * rowHeight + 1,
                    powerBar.width - 2, rowHeight - 1);
        }
    }

    private void drawSpinBall(Graphics graphics) {
        // Seven cells span the dial width; centreCellX and centreCellY place the centre cell in the middle of
        // the dial.
        int cellSize = spinDial.frameWidth(0) / 7;
        int centreCellX = (spinDial.frameWidth(0) - cellSize) >> 1;
        int centreCellY = (spinDial.frameHeight(0) - cellSize) >> 1;
        int offset = 0;

        // The dial slides in with transitionLevel only in these state and phase combinations; otherwise
        // it stays at x = 0.
        if ((state.previousState == 8 && gamePhase == 1)
                || (queuedState != 2 && queuedState != 3 && gamePhase == 2)
                || (state.previousState == 1 && state.state == 2 && gamePhase == 1)
                || (state.state == 3 && queuedState != 2 && gamePhase == 2)) {
            offset = scaleFixed(transitionLevel, -spinDial.frameWidth(0), 0);
        }

        spinDial.draw(graphics, 0, offset, 0);

        if (Sprite2.clipDirty) {
            graphics.setClip(0, 0, GameScreen.screenWidth * 2, GameScreen.screenHeight * 2);
            Sprite2.clipDirty = false;
        }

        // The offset is scaled, cut from 16.16 toward zero, and then clamped to one of the cell
        // positions −3..3.
        int cueX = mulDivFixed(cueOffsetX, 3) * 4;
        if (cueX < 0) {
            cueX = -(-cueX >> 16);
        } else {
            cueX >>= 16;
        }

        // Negated so that a positive cueOffsetY moves the highlight up the screen.
        int cueY = -mulDivFixed(cueOffsetY, 3) * 4;
        if (cueY < 0) {
            cueY = -(-cueY >> 16);
        } else {
            cueY >>= 16;
        }

        int clampedX = cueX < -3 ? -3 : cueX > 3 ? 3 : cueX;
        int clampedY = cueY < -3 ? -3 : cueY > 3 ? 3 : cueY;

        // Diamond-shaped grid of cells; the cell under the cue offset is highlighted
        for (int row = -3; row < 4; row++) {
            // Row r has 7 − 2|r| cells (7 on row 0, 1 on rows ±3) and is shifted left by 3 − |r|
            // cells to centre it. A cell's column is col − (3 − |r|). A clamped point outside the
            // diamond, such as x = 3 on row 1, lights no cell.
            for (int col = 0; col < 7 - ((row < 0 ? -row : row) * 2); col++) {
                int dotX = centreCellX + col * cellSize
                        - cellSize * (3 - (row < 0 ? -row : row))
                        + offset;
                int dotY = centreCellY + row * cellSize;

                ColorUtil.setColour(graphics,
                        (clampedX == col - (3 - (row < 0 ? -row : row))
                                && clampedY == row) ? 65280 : 6250335);
                graphics.fillRect(dotX, dotY, cellSize, cellSize);

                ColorUtil.setColour(graphics, 0);
                graphics.drawRect(dotX, dotY, cellSize, cellSize);
            }
        }
    }

    // Interpolates from 'from' to 'to' by a 16.16 fraction clamped to [0, 1]
    private static int scaleFixed(int fraction, int from, int to) {
        int clamped = fraction < 0 ? 0 : (fraction > 65536 ? 65536 : fraction);
        // Example: from −20 to 8 with fraction 32768 gives 28 × 32768 >> 16 = 14, and 14 − 20 =
        // −6.
        return (((to - from ^ clamped) & 0x8000000) != 0
                ? -(int) ((long) -(to - from) * clamped >> 16)
                : (int) ((long) (to - from) * clamped >> 16)) + from;
    }

    private void drawAimSpeedBar(Graphics graphics) {
        int fill = transitionLevel;
        // In cameraView 0 the slide is capped by |cameraY + bottomOffset| as a 16.16 share of the bar
        // height. For example, a sum of −10 with a height of 19 gives 655360 / 19 = 34492, about
        // 0.53.
        if (cameraView == 0) {
            int ratio = (((cameraY + bottomOffset < 0
                    ? -(cameraY + bottomOffset)
                    : cameraY + bottomOffset) < 0
                    ? -(-(cameraY + bottomOffset < 0
                    ? -(cameraY + bottomOffset)
                            : cameraY + bottomOffset) << 16)
                                    : (cameraY + bottomOffset < 0
                                    ? -(cameraY + bottomOffset)
                                    : cameraY + bottomOffset) << 16))
                    / aimSpeedBar.height;
            fill = ratio < fill ? ratio : fill;
        }

        aimSpeedBar.x = (short) scaleFixed(fill, -aimSpeedBar.width,
                toScreenX(4));
        aimSpeedBar.width = (short) (meterEndSprites[0].frameWidth(0) - 6);

        drawMeterFrame(graphics, aimSpeedBar);

        // aimSpeed 0 lights only the bottom row; 2 or more lights all three rows.
        int segments = aimSpeed + 1;
        if (Sprite2.clipDirty) {
            graphics.setClip(0, 0, GameScreen.screenWidth * 2, GameScreen.screenHeight * 2);
            Sprite2.clipDirty = false;
        }

        for (int i = 0; i < 3; i++) {
            int fillColour = 0;
            int edgeColour = 0;

            if (i < segments) {
                switch (i) {
                    case 0:
                        fillColour = 8388352;
                        edgeColour = 4161280;
                        break;
                    case 1:
                        fillColour = 16776960;
                        edgeColour = 8355584;
                        break;
                    case 2:
                        fillColour = 16756480;
                        edgeColour = 8347392;
                }
            } else {
                fillColour = 4144959;
                edgeColour = 2039583;
            }

            ColorUtil.setColour(graphics, edgeColour);
            // As with the power meter, row 0 sits at the bottom.
            graphics.drawRect(aimSpeedBar.x, aimSpeedBar.y + (3 - i - 1) * aimSpeedRowHeight,
                    aimSpeedBar.width - 1, aimSpeedRowHeight);
            ColorUtil.setColour(graphics, fillColour);
            graphics.fillRect(aimSpeedBar.x + 1,
                    aimSpeedBar.y + (3 - i - 1) * aimSpeedRowHeight + 1,
                    aimSpeedBar.width - 2, aimSpeedRowHeight - 1);
        }
    }

    /**
     * Fills the triangle in the given colour and then outlines its three edges in colour 0; it is
     * static, so any drawing code can use it without an instance.
     */
    public static void drawTriangle(Graphics graphics,
            int x1, int y1,
            int x2, int y2,
            int x3, int y3,
            int colour) {
        if (Sprite2.clipDirty) {
            graphics.setClip(0, 0, GameScreen.screenWidth * 2, GameScreen.screenHeight * 2);
            Sprite2.clipDirty = false;
        }

        ColorUtil.setColour(graphics, colour);
        ColorUtil.fillTriangle(graphics, x1, y1, x2, y2, x3, y3);

        ColorUtil.setColour(graphics, 0);
        graphics.drawLine(x1, y1, x2, y2);
        graphics.drawLine(x2, y2, x3, y3);
        graphics.drawLine(x3, y3, x1, y1);
    }

    private static void updateLabel() {
        // Any state not listed, such as 4, 6 or 7, clears the label, so drawLabel then draws
        // nothing.
        switch (state.state) {
            case 1:
                stateLabel = "AIM";
                return;
            case 2:
                stateLabel = "SPIN";
                return;
            case 3:
                stateLabel = "POWER";
                return;
            case 5:
                stateLabel = "OUTCOME";
                return;
            case 8:
                stateLabel = "VIEW";
                return;
            case 9:
                stateLabel = "SELECT BALL";
                return;
            case 10:
                stateLabel = "MOVE BALL";
                return;
            case 11:
                // In state 11, shot types 3 and 4 set the label and break. Type 2 returns. Any
                // other type leaves the previous label unchanged.
                if (SnookerGame.matchType == 3) {
                    stateLabel = "TRICK SHOT";
                }
                if (SnookerGame.matchType == 4) {
                    stateLabel = "TALENT";
                }
                if (SnookerGame.matchType == 2) {
                    stateLabel = "TIME CHALLENGE";
                    return;
                }
                break;
            case 12:
                stateLabel = "MATCH SUMMARY";
                return;
            default:
                stateLabel = null;
        }
    }

    private void drawLabel(Graphics graphics) {
        if (stateLabel != null) {
            int height = labelFont.getHeight();
            int fraction = transitionLevel;
            // In states 1–3, once stateTicks passes 196608 (3.0 in 16.16), the fraction falls by
            // the excess and reaches 0 at 262144. The lower of this and transitionLevel wins, so the
            // label slides back out.
            if (state.state >= 1 && state.state <= 3) {
                int shifted = state.stateTicks > 196608
                        ? 65536 - (state.stateTicks - 196608)
                        : 65536;
                fraction = shifted < 0 ? 0 : (shifted > 65536 ? 65536 : shifted);
                fraction = fraction < transitionLevel ? fraction : transitionLevel;
            }
            // The slide runs from −height to half the font height, and the result is passed to
            // drawCenteredLabel as its position argument.
            labelPos = scaleFixed(fraction, -height, height >> 1);
            drawCenteredLabel(graphics, labelFont, stateLabel, labelPos);
        }
    }

/*
 * Paints the in-game overlay for the snooker table: prompts that depend on the current state,
 * result screens, the "NEXT" ball panel and the bottom score bar with both player names. drawHud
 * is the entry point. It draws the labels, then the score bar, then drawStatus, which switches on
 * state.state and shows text rows one at a time as state.stateTicks passes set thresholds, unless
 * gamePhase is 2, which shows every row at once. resetPlayerNames, setPlayerTwoName and
 * updateScoreLine write the shared static strings and their measured Rects, and painting only
 * reads them, so these must run again after a name or score changes. drawNextBall keeps its slide
 * animation in panelTimer, panelOffset and panelBall from one frame to the next.
 */

    /**
     * Draws the overlay for the current state. topMargin is a top margin of one eighth of the
     * screen height, rows below it are spaced one label height apart, and promptY is the bottom
     * prompt row. For example, with screenHeight 320 and label height 16, topMargin is 40, row 3
     * is at 88 and promptY is 264. After the switch it always draws the label, and it may also
     * draw the next-ball panel, the clock and the hint box.
     */
    private void drawStatus(final Graphics graphics) {
        final int topMargin = GameScreen.screenHeight / 8;
        final int height = GameUi.labelFont.getHeight();
        final int promptY = GameScreen.screenHeight - height - topMargin;
        // States 4, 6 and 7 fall to default and draw nothing here, but the footer after the switch
        // still runs for them.
        switch (GameUi.state.state) {
            case 0: {
                if (!SnookerGame.aiTurn) {
                    this.drawCenteredLabel(graphics, GameUi.labelFont, "YOUR SHOT", topMargin);
                }
                // Frame 1 is used only against the computer (aiSides 1) when turnSide is not 0;
                // every other case shows frame 0.
                int portraitFrame = 0;
                if (SnookerGame.aiSides == 1) {
                    portraitFrame = (SnookerGame.turnSide == 0) ? 0 : 1;
                }
                // Subtraction binds tighter than the shift, so this centres the portrait: width
                // 240 with a 64-pixel frame gives (240-64)>>1 = 88.
                final int portraitX = GameScreen.screenWidth - OpponentSelectScreen.portraitImage.frameWidth(0) >> 1;
                final int portraitY = topMargin + height * 3;
                PortraitSprite.drawWithBorder(graphics, OpponentSelectScreen.portraitImage, portraitFrame, portraitX, portraitY, null);
                if (SnookerGame.aiSides == 1) {
                    // The caption under frame 1 is the opponent's short name for the current
                    // level; under frame 0 it is entry 0 of the same table.
                    this.drawCenteredLabel(graphics, Assets.smallFont, OpponentSelectScreen.opponentShortNames[(portraitFrame == 1) ? SnookerGame.level : 0], portraitY + OpponentSelectScreen.portraitImage.frameHeight(0) + 4);
                }
                else {
                    this.drawCenteredLabel(graphics, Assets.smallFont, new StringBuffer().append("PLAYER ").append(SnookerGame.turnSide + 1).toString(), portraitY + OpponentSelectScreen.portraitImage.frameHeight(0) + 4);
                }
                // Only the first true flag among placeMode, freeBall and snookered is shown
                // on row 8; if none is true and canWin is false, row 8 shows the concede
                // text or the points left.
                if (SnookerGame.placeMode) {
                    this.drawCenteredLabel(graphics, Assets.smallFont, "PLACE CUE BALL", topMargin + height * 8);
                }
                else if (SnookerGame.freeBall) {
                    this.drawCenteredLabel(graphics, Assets.smallFont, "FREE BALL", topMargin + height * 8);
                }
                else if (SnookerGame.snookered) {
                    this.drawCenteredLabel(graphics, Assets.smallFont, "SNOOKERED", topMargin + height * 8);
                }
                else if (!SnookerGame.canWin) {
                    if (SnookerGame.aiTurn) {
                        this.drawCenteredLabel(graphics, Assets.smallFont, "I CONCEDE", topMargin + height * 8);
                    }
                    else {
                        final int pointsLeft = SnookerGame.remainingPoints();
                        this.drawCenteredLabel(graphics, Assets.smallFont, new StringBuffer().append(pointsLeft).append(" LEFT ON TABLE").toString(), topMargin + height * 8);
                    }
                }
                // Leaves unless animTime is above 8192 or gamePhase is 0 or 2. After that,
                // aiTurn shows "THINKING..." and otherwise the prompt shows only in phase 0.
                if (GameUi.animTime <= 8192 && GameUi.gamePhase != 0 && GameUi.gamePhase != 2) {
                    break;
                }
                if (SnookerGame.aiTurn) {
                    this.drawCenteredLabel(graphics, Assets.smallFont, "THINKING...", promptY);
                    break;
                }
                if (GameUi.gamePhase == 0) {
                    this.drawCenteredLabel(graphics, Assets.smallFont, "PRESS 5 OR FIRE", promptY);
                }
                break;
            }
            case 1: {
                this.drawAimSpeedBar(graphics);
                break;
            }
            case 2: {
                this.drawSpinBall(graphics);
                break;
            }
            case 3: {
                this.drawSpinBall(graphics);
                // The power overlay is drawn after the cue overlay so it sits on top of it.
                this.drawPowerBar(graphics);
                break;
            }
            case 5: {
                // Result rows for an ordinary frame shot. Each row waits for its own stateTicks
                // threshold, spaced 32768 apart: for a foul, "FOUL" appears after 32768, the
                // opponent's name and points after 65536, "BREAK:" after 98304 and its value after
                // 131072.
                if (SnookerGame.matchType == 0) {
                    if (GameUi.scoreDelta < 0) {
                        if (GameUi.gamePhase == 2 || GameUi.state.stateTicks > 32768) {
                            this.drawCenteredLabel(graphics, GameUi.labelFont, "FOUL", topMargin + height * 2);
                        }
                        if (GameUi.gamePhase == 2 || GameUi.state.stateTicks > 65536) {
                            // The points of a foul go to the other player, so the name is taken
                            // from index 1 - turnSide.
                            this.drawCenteredLabel(graphics, GameUi.labelFont, GameUi.playerNames[1 - SnookerGame.turnSide], topMargin + height * 3);
                            // scoreDelta is negative in this branch, so the ternary always gives
                            // its magnitude: -4 is shown as "+4".
                            this.drawCenteredLabel(graphics, GameUi.labelFont, new StringBuffer().append("+").append((GameUi.scoreDelta < 0) ? (-GameUi.scoreDelta) : GameUi.scoreDelta).toString(), topMargin + height * 4);
                        }
                        if (GameUi.breakScore > 0) {
                            if (GameUi.gamePhase == 2 || GameUi.state.stateTicks > 98304) {
                                this.drawCenteredLabel(graphics, GameUi.labelFont, "BREAK:", topMargin + height * 5);
                            }
                            if (GameUi.gamePhase == 2 || GameUi.state.stateTicks > 131072) {
                                this.drawCenteredLabel(graphics, GameUi.labelFont, new StringBuffer().append("").append(GameUi.breakScore).toString(), topMargin + height * 6);
                            }
                        }
                    }
                    else if (GameUi.scoreDelta == 0) {
                        if (GameUi.breakScore > 0) {
                            if (GameUi.gamePhase == 2 || GameUi.state.stateTicks > 32768) {
                                this.drawCenteredLabel(graphics, GameUi.labelFont, "BREAK:", topMargin + height * 5);
                            }
                            if (GameUi.gamePhase == 2 || GameUi.state.stateTicks > 65536) {
                                this.drawCenteredLabel(graphics, GameUi.labelFont, new StringBuffer().append("").append(GameUi.breakScore).toString(), topMargin + height * 6);
                            }
                        }
                        else {
                            if (GameUi.gamePhase == 2 || GameUi.state.stateTicks > 32768) {
                                this.drawCenteredLabel(graphics, GameUi.labelFont, "NOTHING", topMargin + height * 5);
                                this.drawCenteredLabel(graphics, GameUi.labelFont, "POTTED", topMargin + height * 6);
                            }
                        }
                    }
                    else {
                        if (GameUi.gamePhase == 2 || GameUi.state.stateTicks > 32768) {
                            this.drawCenteredLabel(graphics, GameUi.labelFont, "BREAK:", topMargin + height * 6);
                        }
                        if (GameUi.gamePhase == 2 || GameUi.state.stateTicks > 65536) {
                            this.drawCenteredLabel(graphics, GameUi.labelFont, new StringBuffer().append("").append(GameUi.breakScore).toString(), topMargin + height * 7);
                        }
                    }
                    // The closing prompt shows only in phase 0 after 147456 ticks. It becomes
                    // "THINKING..." only on an ordinary shot with aiTurn on when neither
                    // frameOver nor turnOver is set.
                    if (GameUi.gamePhase == 0 && GameUi.state.stateTicks > 147456) {
                        if (SnookerGame.matchType == 0 && SnookerGame.aiTurn && !SnookerGame.frameOver && !SnookerGame.turnOver) {
                            this.drawCenteredLabel(graphics, Assets.smallFont, "THINKING...", promptY);
                        }
                        else {
                            this.drawCenteredLabel(graphics, Assets.smallFont, "PRESS 5 OR FIRE", promptY);
                        }
                    }
                }
                // The retry panel is shown only for matchType 3, or for matchType 4 when it is not
                // the first turn; every other shot leaves here.
                if (SnookerGame.matchType != 3 && (SnookerGame.matchType != 4 || SnookerGame.frameOver)) {
                    break;
                }
                if (GameUi.state.stateTicks > 32768) {
                    // replayPhase 0 is the first try after the demonstration. Any other value is a
                    // retry, and row 8 gives the reason: the wrong start if samePots is false,
                    // otherwise the wrong cue ball contact if sameCueBallHit is false.
                    if (SnookerGame.replayPhase == 0) {
                        this.drawCenteredLabel(graphics, GameUi.labelFont, "NOW YOU TRY", topMargin + height * 2);
                        this.drawCenteredLabel(graphics, Assets.smallFont, "YOU HAVE", topMargin + height * 4);
                        this.drawCenteredLabel(graphics, Assets.smallFont, new StringBuffer().append("").append(SnookerGame.shotCountdown).toString(), topMargin + height * 5);
                        this.drawCenteredLabel(graphics, Assets.smallFont, "ATTEMPTS LEFT", topMargin + height * 6);
                    }
                    else {
                        this.drawCenteredLabel(graphics, GameUi.labelFont, "BAD LUCK", topMargin + height * 2);
                        this.drawCenteredLabel(graphics, Assets.smallFont, "YOU HAVE", topMargin + height * 4);
                        this.drawCenteredLabel(graphics, Assets.smallFont, new StringBuffer().append("").append(SnookerGame.shotCountdown).toString(), topMargin + height * 5);
                        // The singular wording is used only when exactly one attempt remains.
                        if (SnookerGame.shotCountdown == 1) {
                            this.drawCenteredLabel(graphics, Assets.smallFont, "ATTEMPT LEFT", topMargin + height * 6);
                        }
                        else {
                            this.drawCenteredLabel(graphics, Assets.smallFont, "ATTEMPTS LEFT", topMargin + height * 6);
                        }
                        if (!SnookerGame.samePots) {
                            this.drawCenteredLabel(graphics, Assets.smallFont, "POT CORRECT BALLS!", topMargin + height * 8);
                        }
                        else if (!SnookerGame.sameCueBallHit) {
                            this.drawCenteredLabel(graphics, Assets.smallFont, "HIT RIGHT BALL!", topMargin + height * 8);
                        }
                    }
                }
                // This prompt does not check gamePhase; it waits for 131072 ticks in every phase.
                if (GameUi.state.stateTicks > 131072) {
                    this.drawCenteredLabel(graphics, Assets.smallFont, "PRESS 5 OR FIRE", promptY);
                    break;
                }
                break;
            }
            case 8: {
                // highlightFlag chooses between two packed RGB colours for every arrow drawn in
                // this state.
                final int color = this.highlightFlag ? 16776960 : 12566272;
                // cameraViewState 0 draws only this downward arrow, mode 1 draws all four arrows,
                // and mode 2 draws the upward arrow and the two side arrows. Each position comes
                // from scaleFixed given SnookerGame2.barTop and two end values.
                if (GameUi.cameraViewState == 0 || GameUi.cameraViewState == 1) {
                    final int downArrowY = this.scaleFixed(GameUi.transitionLevel, GameScreen.screenHeight, SnookerGame2.barTop - this.arrowSize);
                    this.drawTriangle(graphics, GameScreen.screenWidth / 2 - this.arrowSize / 2, downArrowY, GameScreen.screenWidth / 2 + this.arrowSize / 2, downArrowY, GameScreen.screenWidth / 2, downArrowY + this.arrowSize, color);
                }
                if (GameUi.cameraViewState == 1 || GameUi.cameraViewState == 2) {
                    final int upArrowY = this.scaleFixed(GameUi.transitionLevel, -this.arrowSize, 0);
                    this.drawTriangle(graphics, GameScreen.screenWidth / 2 - this.arrowSize / 2, upArrowY + this.arrowSize, GameScreen.screenWidth / 2 + this.arrowSize / 2, upArrowY + this.arrowSize, GameScreen.screenWidth / 2, upArrowY, color);
                }
                if (GameUi.cameraViewState == 1 || GameUi.cameraViewState == 2) {
                    final int leftArrowX = this.scaleFixed(GameUi.transitionLevel, -this.arrowSize, 0);
                    final int rightArrowX = this.scaleFixed(GameUi.transitionLevel, GameScreen.screenWidth + this.arrowSize, GameScreen.screenWidth);
                    // Left arrow with its tip at leftArrowX pointing left, and right arrow with its tip at
                    // rightArrowX pointing right, both centred on half the screen height.
                    this.drawTriangle(graphics, leftArrowX + this.arrowSize, GameScreen.screenHeight / 2 - this.arrowSize / 2, leftArrowX + this.arrowSize, GameScreen.screenHeight / 2 + this.arrowSize / 2, leftArrowX, GameScreen.screenHeight / 2, color);
                    this.drawTriangle(graphics, rightArrowX - this.arrowSize, GameScreen.screenHeight / 2 - this.arrowSize / 2, rightArrowX - this.arrowSize, GameScreen.screenHeight / 2 + this.arrowSize / 2, rightArrowX, GameScreen.screenHeight / 2, color);
                    break;
                }
                break;
            }
            case 9: {
                // States 9 and 10 draw the same ring around the active ball; only the fifth
                // argument differs, 147456 here against 110592 in state 10.
                this.drawRing(graphics, SnookerGame.ballPos[GameUi.activeBall][0], SnookerGame.ballPos[GameUi.activeBall][1], 73728, 147456, ballColour(GameUi.activeBall));
                break;
            }
            case 10: {
                this.drawRing(graphics, SnookerGame.ballPos[GameUi.activeBall][0], SnookerGame.ballPos[GameUi.activeBall][1], 73728, 110592, ballColour(GameUi.activeBall));
                break;
            }
            case 11: {
                // The message box waits 32768 ticks unless gamePhase is 2, and the prompt beneath
                // it waits 65536 ticks.
                if (GameUi.gamePhase != 2 && GameUi.state.stateTicks <= 32768) {
                    break;
                }
                GameUi.messageBox.paint(graphics);
                if (GameUi.state.stateTicks > 65536) {
                    this.drawCenteredLabel(graphics, Assets.smallFont, "PRESS 5 OR FIRE", promptY);
                    break;
                }
                break;
            }
            case 12: {
                if (SnookerGame.matchType == 0) {
                    String resultText;
                    // concedingSide -1 means the frame ended without a concession. Ties go to the
                    // first side: scores of 50 and 50 show "PLAYER 1 WINS", or "YOU WIN" against
                    // the computer.
                    if (SnookerGame.concedingSide == -1) {
                        resultText = ((SnookerGame.aiSides == 0) ? ((SnookerGame.scores[0] >= SnookerGame.scores[1]) ? "PLAYER 1 WINS" : "PLAYER 2 WINS") : ((SnookerGame.scores[0] >= SnookerGame.scores[1]) ? "YOU WIN" : "YOU LOSE"));
                        if (GameUi.gamePhase == 2 || GameUi.state.stateTicks > 32768) {
                            this.drawCenteredLabel(graphics, GameUi.labelFont, resultText, topMargin + height * 2);
                        }
                    }
                    else {
                        // In two-player mode the conceding side is named from turnSide; against
                        // the computer it is "YOU" when concedingSide is 0 and the opponent's short
                        // name otherwise.
                        resultText = ((SnookerGame.aiSides == 0) ? ((SnookerGame.turnSide == 0) ? "PLAYER 1" : "PLAYER 2") : (SnookerGame.concedingSide == 0) ? "YOU" : OpponentSelectScreen.opponentShortNames[SnookerGame.level]);
                        if (GameUi.gamePhase == 2 || GameUi.state.stateTicks > 32768) {
                            this.drawCenteredLabel(graphics, GameUi.labelFont, resultText, topMargin + height);
                            this.drawCenteredLabel(graphics, GameUi.labelFont, "CONCEDED!", topMargin + height * 2);
                        }
                    }
                    if (GameUi.gamePhase == 2 || GameUi.state.stateTicks > 98304) {
                        this.drawCenteredLabel(graphics, GameUi.labelFont, "SCORE", topMargin + height * 4);
                    }
                    if (GameUi.gamePhase == 2 || GameUi.state.stateTicks > 131072) {
                        this.drawCenteredLabel(graphics, GameUi.labelFont, new StringBuffer().append("").append(SnookerGame.scores[0]).append(" : ").append(SnookerGame.scores[1]).toString(), topMargin + height * 5);
                        // The two portraits are centred on row 5 at one eighth and seven eighths
                        // of the width: with width 240, eighthWidth is 30, so the centres are at x 30 and x
                        // 210.
                        final int halfPortraitWidth = OpponentSelectScreen.portraitImage.frameWidth(0) >> 1;
                        final int halfPortraitHeight = OpponentSelectScreen.portraitImage.frameHeight(0) >> 1;
                        final int eighthWidth = GameScreen.screenWidth >> 3;
                        PortraitSprite.drawWithBorder(graphics, OpponentSelectScreen.portraitImage, 0, eighthWidth - halfPortraitWidth, topMargin + height * 5 - halfPortraitHeight, null);
                        // The right portrait shows the opponent's frame only against the computer;
                        // in two-player mode both sides show frame 0.
                        PortraitSprite.drawWithBorder(graphics, OpponentSelectScreen.portraitImage, (SnookerGame.aiSides == 1) ? 1 : 0, eighthWidth * 7 - halfPortraitWidth, topMargin + height * 5 - halfPortraitHeight, null);
                    }
                    if (GameUi.tournamentMatch) {
                        if (GameUi.gamePhase == 2 || GameUi.state.stateTicks > 163840) {
                            this.drawCenteredLabel(graphics, GameUi.labelFont, "FRAMES", topMargin + height * 7);
                        }
                        if (GameUi.gamePhase == 2 || GameUi.state.stateTicks > 196608) {
                            this.drawCenteredLabel(graphics, GameUi.labelFont, new StringBuffer().append("").append(GameUi.framesWon[0]).append(" (").append(GameUi.frameTotal).append(") ").append(GameUi.framesWon[1]).toString(), topMargin + height * 8);
                        }
                    }
                }
                if (SnookerGame.matchType == 2) {
                    if (GameUi.gamePhase == 2 || GameUi.state.stateTicks > 32768) {
                        this.drawCenteredLabel(graphics, GameUi.labelFont, "TIME CHALLENGE", topMargin + height);
                    }
                    if (GameUi.gamePhase == 2 || GameUi.state.stateTicks > 98304) {
                        if (SnookerGame.activeMask == 1) {
                            this.drawCenteredLabel(graphics, GameUi.labelFont, "YOU WON", topMargin + height * 3);
                            if (GameUi.gamePhase == 2 || GameUi.state.stateTicks > 131072) {
                                // timeLeft is in milliseconds, and integer division drops the
                                // remainder: 12345 shows "12 SECS SPARE!".
                                this.drawCenteredLabel(graphics, Assets.smallFont, new StringBuffer().append("").append(SnookerGame.timeLeft / 1000).append(" SECS SPARE!").toString(), topMargin + height * 5);
                            }
                        }
                        else if (SnookerGame.concedingSide == 0) {
                            this.drawCenteredLabel(graphics, GameUi.labelFont, "YOU", topMargin + height * 3);
                            this.drawCenteredLabel(graphics, GameUi.labelFont, "CONCEDED!", topMargin + height * 4);
                        }
                        else {
                            this.drawCenteredLabel(graphics, GameUi.labelFont, "OUT OF TIME", topMargin + height * 4);
                        }
                    }
                }
                if (SnookerGame.matchType == 3) {
                    // replayPhase 2 is the success case for both the trick branch and the talent
                    // branch; any other value gives the failure text.
                    if (SnookerGame.replayPhase == 2) {
                        if (GameUi.gamePhase == 2 || GameUi.state.stateTicks > 32768) {
                            this.drawCenteredLabel(graphics, GameUi.labelFont, "WELL DONE", topMargin + height * 2);
                        }
                        if (GameUi.gamePhase == 2 || GameUi.state.stateTicks > 65536) {
                            this.drawCenteredLabel(graphics, GameUi.labelFont, "TRICK COMPLETE", topMargin + height * 4);
                        }
                    }
                    else {
                        if (GameUi.gamePhase == 2 || GameUi.state.stateTicks > 32768) {
                            this.drawCenteredLabel(graphics, GameUi.labelFont, "UNLUCKY", topMargin + height * 2);
                        }
                        if (GameUi.gamePhase == 2 || GameUi.state.stateTicks > 65536) {
                            this.drawCenteredLabel(graphics, GameUi.labelFont, "MAYBE NEXT TIME", topMargin + height * 4);
                        }
                    }
                }
                if (SnookerGame.matchType == 4) {
                    if (SnookerGame.replayPhase == 2) {
                        if (GameUi.gamePhase == 2 || GameUi.state.stateTicks > 32768) {
                            this.drawCenteredLabel(graphics, GameUi.labelFont, "WELL DONE", topMargin + height * 2);
                        }
                        if (GameUi.gamePhase == 2 || GameUi.state.stateTicks > 65536) {
                            this.drawCenteredLabel(graphics, GameUi.labelFont, "TALENT COMPLETE", topMargin + height * 4);
                        }
                    }
                    else {
                        if (GameUi.gamePhase == 2 || GameUi.state.stateTicks > 32768) {
                            this.drawCenteredLabel(graphics, GameUi.labelFont, "MAYBE NEXT TIME", topMargin + height * 2);
                        }
                        if (GameUi.gamePhase == 2 || GameUi.state.stateTicks > 65536) {
                            this.drawCenteredLabel(graphics, GameUi.labelFont, "TALENT FAILED", topMargin + height * 4);
                        }
                    }
                }
                // In practice mode the two player names fill rows 7 and 8, at the same time steps
                // the trick-mode frame totals use.
                if (GameUi.venueMatch) {
                    if (GameUi.gamePhase == 2 || GameUi.state.stateTicks > 163840) {
                        this.drawCenteredLabel(graphics, Assets.smallFont, GameUi.resultLineOne, topMargin + height * 7);
                    }
                    if (GameUi.gamePhase == 2 || GameUi.state.stateTicks > 196608) {
                        this.drawCenteredLabel(graphics, Assets.smallFont, GameUi.resultLineTwo, topMargin + height * 8);
                    }
                }
                // This prompt ignores gamePhase and waits for 196608 ticks, the last of the
                // staggered thresholds above.
                if (GameUi.state.stateTicks > 196608) {
                    this.drawCenteredLabel(graphics, Assets.smallFont, "PRESS 5 OR FIRE", promptY);
                    break;
                }
                break;
            }
            default: {
                break;
            }
        }
        // Runs for every state, after the state-specific text.
        this.drawLabel(graphics);
        if (SnookerGame.matchType == 0 || SnookerGame.matchType == 2) {
            this.drawNextBall(graphics);
        }
        // Clock for matchType 2, hidden from state 11 onward. 125000 ms gives 2 minutes and 5
        // seconds; the seconds are passed to Application.padNumber with 2 and '0' before being
        // appended after the colon.
        if (SnookerGame.matchType == 2 && GameUi.state.state < 11) {
            final int seconds = SnookerGame.timeLeft / 1000 % 60;
            final int minutes = SnookerGame.timeLeft / 60000;
            final String clockText = new StringBuffer().append("").append(minutes).append(":").append(Application.padNumber(seconds, 2, '0')).toString();
            GameUi.labelFont.draw(graphics, clockText, GameUi.spinDial.frameWidth(0), 0, GameScreen.viewport);
        }
        // The hint box shows only while hints are on, the game is aiming, gamePhase is 0 and fewer
        // than 327680 ticks have passed in the current state.
        if (SnookerGame2.hintsOn && isAimingState() && GameUi.gamePhase == 0 && GameUi.state.stateTicks < 327680 && GameUi.messageBox != null) {
            GameUi.messageBox.paint(graphics);
        }
    }

    /**
     * Maps ball indices 0 to 6 each to a fixed packed RGB int for drawRing. Any other index,
     * including 7, falls to the default value.
     */
    private static int ballColour(final int index) {
        switch (index) {
            case 0: {
                return 16777215;
            }
            case 1: {
                return 16776960;
            }
            case 2: {
                return 65280;
            }
            case 3: {
                return 8339200;
            }
            case 4: {
                return 255;
            }
            case 5: {
                return 16711807;
            }
            case 6: {
                return 0;
            }
            default: {
                return 16711680;
            }
        }
    }

    /**
     * Puts the next-ball panel fully off to the side (panelOffset at its 6291456 maximum).
     * panelBall -1 differs from every ball index 0–7, so the next drawNextBall call with a real
     * target restarts panelTimer.
     */
    private static void resetPanelState() {
        GameUi.panelTimer = 0;
        GameUi.panelOffset = 6291456;
        GameUi.panelBall = -1;
    }

    /**
     * Draws the right-hand panel: the sprite of the ball to hit next, a "NEXT:" caption beside it
     * and a name row underneath. It is skipped when autoRetry is set, when queuedState is 5, or in any
     * state from 5 upward other than 10.
     */
    private void drawNextBall(final Graphics graphics) {
        if (GameUi.autoRetry || (GameUi.state.state >= 5 && GameUi.state.state != 10) || GameUi.queuedState == 5) {
            return;
        }
        // Warn when the aimed ball is not the one that should be hit next
        final boolean wrongBall = GameUi.state.state >= 1 && GameUi.state.state <= 3 && GameUi.aimBallIndex != -1 && (SnookerGame.targetBall != 0 || GameUi.aimBallIndex <= 6) && ((SnookerGame.colourOn && GameUi.aimBallIndex > 6) || SnookerGame.targetBall != GameUi.aimBallIndex);
        int shownBall = SnookerGame.targetBall;
        // A target of 0 is shown as index 7, so both the sprite and the name come from the last
        // entries of their arrays.
        if (shownBall == 0) {
            shownBall = 7;
        }
        // The panel moves only in phase 0; in other phases it stays at its last offset.
        if (GameUi.gamePhase == 0) {
            // While the warning flag holds, panelTimer is reset on every call, so the panel stays
            // in view for as long as the wrong ball is aimed at.
            if (shownBall != GameUi.panelBall || wrongBall) {
                GameUi.panelTimer = 0;
                GameUi.panelBall = shownBall;
            }
            // Each call moves the offset by 192 × Application.frameDelta toward 0 during the first
            // 131072 of panelTimer, then back toward the maximum after that.
            GameUi.panelTimer += Application.frameDelta;
            if (GameUi.panelTimer > 131072 && GameUi.panelOffset < 6291456) {
                GameUi.panelOffset += 96 * Application.frameDelta * 2;
            }
            if (GameUi.panelTimer < 131072 && GameUi.panelOffset > 0) {
                GameUi.panelOffset -= 96 * Application.frameDelta * 2;
            }
            // Clamps the offset, because one step can overshoot either end of 0..6291456.
            GameUi.panelOffset = ((GameUi.panelOffset < 0) ? 0 : ((GameUi.panelOffset > 6291456) ? 6291456 : GameUi.panelOffset));
        }
        // 16.16 fixed point to whole pixels
        final int slideX = (GameUi.panelOffset < 0) ? (-(-GameUi.panelOffset >> 16)) : (GameUi.panelOffset >> 16);
        // Frame index for the ball sprites, from integer division: a frameCount of 14 gives frame
        // 8.
        final int frame = GameUi.ballSprites[0].frameCount * 4 / 7;
        final int lineHeight = GameUi.labelFont.getHeight();
        // Puts the sprite against the right screen edge once the offset is 0.
        final int spriteX = GameScreen.screenWidth - GameUi.ballSprites[0].frameWidth(frame);
        if (shownBall != -1) {
            GameUi.ballSprites[shownBall].draw(graphics, frame, slideX + spriteX, 0);
        }
        final short captionWidth = Assets.smallFont.measure("NEXT: ").width;
        // The width is measured with a trailing space, so drawing "NEXT:" that far left of the
        // sprite leaves a gap before the ball.
        Assets.smallFont.draw(graphics, "NEXT:", slideX + spriteX - captionWidth, 0, GameScreen.viewport);
        String nameText = "";
        // For the lower row, FREE BALL comes first, then COLOURS when colourOn is set, then the
        // ball's name. With none of these the string is empty and nothing shows.
        if (SnookerGame.freeBall) {
            nameText = "FREE BALL";
        }
        else if (SnookerGame.colourOn) {
            nameText = "COLOURS";
        }
        else if (shownBall != -1) {
            nameText = GameUi.colourNames[shownBall];
        }
        final short nameWidth = Assets.smallFont.measure(nameText).width;
        Assets.smallFont.draw(graphics, nameText, slideX + GameScreen.screenWidth - nameWidth, lineHeight, GameScreen.viewport);
        // Both markers are centred horizontally over the sprite: "?" when there is no target and
        // "!" when the wrong-ball warning holds.
        if (this.highlightFlag) {
            if (shownBall == -1) {
                final String unknownMark = "?";
                final short unknownWidth = Assets.smallFont.measure(unknownMark).width;
                Assets.smallFont.draw(graphics, unknownMark, slideX + GameScreen.screenWidth - (GameUi.ballSprites[0].frameWidth(frame) >> 1) - (unknownWidth >> 1), 0, GameScreen.viewport);
            }
            else if (wrongBall) {
                final String warningMark = "!";
                final short warningWidth = GameUi.labelFont.measure(warningMark).width;
                GameUi.labelFont.draw(graphics, warningMark, slideX + GameScreen.screenWidth - (GameUi.ballSprites[0].frameWidth(frame) >> 1) - (warningWidth >> 1), 0, GameScreen.viewport);
            }
        }
    }

    /**
     * Sets both bar names for the current mode and measures them again. If no branch matches
     * (two-player mode with stage not 0 and gameMode not 2), playerNames[1] keeps its previous
     * value.
     */
    private static void resetPlayerNames() {
        if (SnookerGame.aiSides == 0) {
            GameUi.playerNames[0] = "P-ONE";
        }
        else {
            GameUi.playerNames[0] = "RONNIE";
        }

        if (SnookerGame2.gameMode == 2) {
            GameUi.playerNames[1] = "SURVIVAL";
        }
        else if (SnookerGame.aiSides == 1) {
            if (SnookerGame2.gameMode == MODE_SAVED_REPLAY) {
                GameUi.playerNames[1] = "REPLAY";
            }
            else {
                GameUi.playerNames[1] = OpponentSelectScreen.opponentShortNames[SnookerGame.level];
            }
        }
        else if (SnookerGame.aiSides == 0 && SnookerGame2.stage == 0) {
            if (SnookerGame.matchType == 1) {
                GameUi.playerNames[1] = "PRACTICE";
            }
            else {
                GameUi.playerNames[1] = "P-TWO";
            }
        }
        // The measured Rects drive the bar layout, so they must be refreshed whenever either name
        // changes.
        GameUi.nameBounds[0] = SnookerGame2.barFont.measure(GameUi.playerNames[0]);
        GameUi.nameBounds[1] = SnookerGame2.barFont.measure(GameUi.playerNames[1]);
    }

    /**
     * Replaces the right-hand name and measures it again so the bar's layout stays consistent with
     * the new text.
     */
    public static void setPlayerTwoName(final String name) {
        GameUi.playerNames[1] = name;
        GameUi.nameBounds[1] = SnookerGame2.barFont.measure(GameUi.playerNames[1]);
    }

    /**
     * Marks whose turn it is by putting an arrow on that player's side: ">12 - 7" when turnSide is
     * 0, "12 - 7<" otherwise. The string is measured so the bar can centre it.
     */
    public static void updateScoreLine() {
        if (SnookerGame.turnSide == 0) {
            GameUi.scoreLine = new StringBuffer().append(">").append(SnookerGame.scores[0]).append(" - ").append(SnookerGame.scores[1]).toString();
        }
        else {
            GameUi.scoreLine = new StringBuffer().append("").append(SnookerGame.scores[0]).append(" - ").append(SnookerGame.scores[1]).append("<").toString();
        }
        GameUi.scoreBounds = SnookerGame2.barFont.measure(GameUi.scoreLine);
    }

    /**
     * Draws the score string in the middle of the bottom strip, the left name just before it and
     * the right name just after it. The vertical position centres a small-font row inside a strip
     * as tall as Assets.buttonSprite.
     */
    private static void drawScoreLine(final Graphics graphics) {
        final int textY = GameScreen.screenHeight - Assets.buttonSprite.frameHeight(0) + (Assets.buttonSprite.frameHeight(0) - Assets.smallFont.getHeight()) / 2;
        final int scoreX = GameScreen.screenWidth - GameUi.scoreBounds.width >> 1;
        GameUi.textBounds.width = GameUi.scoreBounds.width;
        GameUi.textBounds.height = GameUi.scoreBounds.height;
        GameUi.textBounds.x = (short)scoreX;
        GameUi.textBounds.y = (short)textY;
        // Right edge of the score string; the right name starts 2 converted units past it.
        final int scoreRight = scoreX + GameUi.textBounds.width;
        SnookerGame2.barFont.draw(graphics, GameUi.scoreLine, GameUi.textBounds.x, GameUi.textBounds.y, GameUi.textBounds);
        // Name widths are scaled by a 16.16 bounce factor
        final int leftScale = GameUi.leftLabelChanged ? GameUi.bounceAmount : 65536;
        // Scales the left name's width by the 16.16 factor, rounding toward zero for negative
        // products: a factor of 32768 and a width of 60 give 30. Placing it at j minus that width
        // keeps the name's right edge 2 units from the score.
        GameUi.textBounds.width = (short)((leftScale * GameUi.nameBounds[0].width < 0) ? (-(-(leftScale * GameUi.nameBounds[0].width) >> 16)) : (leftScale * GameUi.nameBounds[0].width >> 16));
        GameUi.textBounds.height = GameUi.nameBounds[0].height;
        GameUi.textBounds.x = (short)(scoreX - GameUi.textBounds.width - GameScreen.toScreenX(2));
        GameUi.textBounds.y = (short)textY;
        SnookerGame2.barFont.draw(graphics, GameUi.playerNames[0], GameUi.textBounds.x, GameUi.textBounds.y, GameUi.textBounds);
        // The right name keeps its full width and is instead moved left by (65536 - rightScale) × width >>
        // 16: a factor of 49152 and a width of 40 move it 10 pixels.
        final int rightScale = GameUi.rightLabelChanged ? GameUi.bounceAmount : 65536;
        GameUi.textBounds.width = GameUi.nameBounds[1].width;
        GameUi.textBounds.height = GameUi.nameBounds[1].height;
        GameUi.textBounds.x = (short)(scoreRight + GameScreen.toScreenX(2));
        GameUi.textBounds.y = (short)textY;
        SnookerGame2.barFont.draw(graphics, GameUi.playerNames[1], GameUi.textBounds.x - ((65536 - rightScale) * GameUi.textBounds.width < 0 ? (-(-((65536 - rightScale) * GameUi.textBounds.width) >> 16)) : ((65536 - rightScale) * GameUi.textBounds.width >> 16)), GameUi.textBounds.y, GameUi.textBounds);
    }

    /**
     * The status text is drawn last so that it paints over the labels and the score bar.
     */
    private void drawHud(final Graphics graphics) {
        GameUi.drawLabels(graphics);
        GameUi.drawScoreLine(graphics);
        this.drawStatus(graphics);
    }

/*
 * Works out the aiming guideline for a cue shot by running the shared SnookerGame simulation
 * forward and then putting the balls back. computeGuideline saves the cue ball's position and
 * velocity and launches it along the direction taken from cueAngle. It steps the cue ball, and any
 * ball it hits, until each stops, then clamps every path segment to a length picked from
 * cuePathLengths or hitPathLengths by LocationScreen.currentLevel. The endpoints go into the static
 * arrays for drawing. Because stepping writes straight into SnookerGame.ballPos and ballVel, both
 * moved balls are written back before the method returns.
 */

    /**
     * Computes the aiming guideline: simulates the cue ball and the first ball it hits,
     * then restores the cue ball.
     */
    private static void computeGuideline() {
        // Save cue ball
        savedCuePos[0] = SnookerGame.ballPos[0][0];
        savedCuePos[1] = SnookerGame.ballPos[0][1];
        savedCueVel[0] = SnookerGame.ballVel[0][0];
        savedCueVel[1] = SnookerGame.ballVel[0][1];

        // Clear balls
        state.clearMotion();

        // Aim direction from the cue angle
        shotDirection[0] = -FixedMath.sin(cueAngle << 8);
        // Both components read the same sine table, the second at a fixed angle offset, and the
        // first is negated to give the aim direction.
        shotDirection[1] = FixedMath.sin((cueAngle << 8) + 0x00400000);
        boolean keyHeld;

        // While any of those keys is held, the guideline collapses to the cue ball's first-step
        // position (see the else branch below).
        if (!(keyHeld = (GameScreen.keyState & 0xF) != 0)) {
            aimLocked = true;
        }

        state.launchCueBall(shotDirection, shotPower, cueOffsetX, cueOffsetY);
        // The first step's return value becomes hitIndex; -1 means no ball has been hit yet, as
        // the later check shows.
        int hitIndex = state.moveBall(0, keyHeld);
        int stepResult = 0;
        cueImpactPos[0] = SnookerGame.ballPos[0][0];
        cueImpactPos[1] = SnookerGame.ballPos[0][1];

        int levelIndex, threshold, limit;

        if (!keyHeld) {
            // A level of -1 is mapped to 0 so it can still index cuePathLengths and hitPathLengths.
            levelIndex = LocationScreen.currentLevel;

            if (levelIndex == -1) {
                levelIndex = 0;
            }

            threshold = cuePathLengths[levelIndex];

            // At level 0 only a direction is shown: one more step gives the heading, and the
            // segment is drawn at a fixed threshold length whether or not the ball would go that
            // far.
            if (levelIndex < 1) {
                state.moveBall(0, true);
                cuePathMid[0] = SnookerGame.ballPos[0][0] - cueImpactPos[0];
                cuePathMid[1] = SnookerGame.ballPos[0][1] - cueImpactPos[1];
                VectorMath.normalize(cuePathMid, cuePathMid);
                // Fixed-point multiply of the unit component by threshold, shifting the 64-bit
                // product right by 16; for example 32768 * 100 >> 16 = 50. The branch negates
                // before shifting in one case so the shift does not floor a negative product away
                // from zero: with -1 and 100 it yields 0 instead of -1.
                cuePathMid[0] = cueImpactPos[0] + (((cuePathMid[0] ^ threshold) & 0x08000000) != 0 ? -(int) ((long) -cuePathMid[0] * threshold >> 16) : (int) ((long) cuePathMid[0] * threshold >> 16));
                cuePathMid[1] = cueImpactPos[1] + (((cuePathMid[1] ^ threshold) & 0x08000000) != 0 ? -(int) ((long) -cuePathMid[1] * threshold >> 16) : (int) ((long) cuePathMid[1] * threshold >> 16));
                cuePathEnd[0] = cuePathMid[0];
                cuePathEnd[1] = cuePathMid[1];
            } else {
                int step;

                // Steps repeat while moveBall returns -3; the first other value ends the run and
                // is kept in step.
                while ((step = state.moveBall(0, false)) == -3) {
                }

                cuePathMid[0] = SnookerGame.ballPos[0][0] - cueImpactPos[0];
                cuePathMid[1] = SnookerGame.ballPos[0][1] - cueImpactPos[1];

                // A run longer than threshold is cut down to exactly threshold along the same
                // direction, and no second segment is drawn.
                if ((VectorMath.length(cuePathMid)) > threshold) {
                    VectorMath.normalize(cuePathMid, cuePathMid);
                    cuePathMid[0] = cueImpactPos[0] + (((cuePathMid[0] ^ threshold) & 0x08000000) != 0 ? -(int) ((long) -cuePathMid[0] * threshold >> 16) : (int) ((long) cuePathMid[0] * threshold >> 16));
                    cuePathMid[1] = cueImpactPos[1] + (((cuePathMid[1] ^ threshold) & 0x08000000) != 0 ? -(int) ((long) -cuePathMid[1] * threshold >> 16) : (int) ((long) cuePathMid[1] * threshold >> 16));
                    cuePathEnd[0] = cuePathMid[0];
                    cuePathEnd[1] = cuePathMid[1];
                } else {
                    // A ball hit only during the full run counts as the target, but an earlier hit
                    // from the first step is kept.
                    if (step != -1 && hitIndex == -1) {
                        hitIndex = step;
                    }

                    cuePathMid[0] = SnookerGame.ballPos[0][0];
                    cuePathMid[1] = SnookerGame.ballPos[0][1];

                    // The cue ball keeps moving from where it stopped to draw a second, shorter
                    // segment.
                    while ((stepResult = state.moveBall(0, true)) == -3) {
                    }

                    cuePathEnd[0] = SnookerGame.ballPos[0][0] - cuePathMid[0];
                    cuePathEnd[1] = SnookerGame.ballPos[0][1] - cuePathMid[1];

                    // If the second run is shorter than threshold / 2 its real stop point is used;
                    // otherwise it is cut to threshold / 2.
                    if ((VectorMath.length(cuePathEnd)) < threshold / 2) {
                        cuePathEnd[0] = SnookerGame.ballPos[0][0];
                        cuePathEnd[1] = SnookerGame.ballPos[0][1];
                    } else {
                        VectorMath.normalize(cuePathEnd, cuePathEnd);
                        cuePathEnd[0] = cuePathMid[0] + (((cuePathEnd[0] ^ (threshold / 2)) & 0x08000000) != 0 ? -(int) ((long) -cuePathEnd[0] * (threshold / 2) >> 16) : (int) ((long) cuePathEnd[0] * (threshold / 2) >> 16));
                        cuePathEnd[1] = cuePathMid[1] + (((cuePathEnd[1] ^ (threshold / 2)) & 0x08000000) != 0 ? -(int) ((long) -cuePathEnd[1] * (threshold / 2) >> 16) : (int) ((long) cuePathEnd[1] * (threshold / 2) >> 16));
                    }
                }
            }

            // Index 0 is the cue ball itself, so only a positive hitIndex leads to a deflection
            // path.
            if (hitIndex > 0) {
                hitBallStart[0] = SnookerGame.ballPos[hitIndex][0];
                hitBallStart[1] = SnookerGame.ballPos[hitIndex][1];

                limit = hitPathLengths[levelIndex];  // how far we trace the deflection

                // The hit ball gets the same two-segment treatment as the cue ball, with limit in
                // place of threshold.
                if (levelIndex < 1) {
                    state.moveBall(hitIndex, true);
                    hitPathMid[0] = SnookerGame.ballPos[hitIndex][0] - hitBallStart[0];
                    hitPathMid[1] = SnookerGame.ballPos[hitIndex][1] - hitBallStart[1];
                    VectorMath.normalize(hitPathMid, hitPathMid);
                    hitPathMid[0] = hitBallStart[0] + (((hitPathMid[0] ^ limit) & 0x08000000) != 0 ? -(int) ((long) -hitPathMid[0] * limit >> 16) : (int) ((long) hitPathMid[0] * limit >> 16));
                    hitPathMid[1] = hitBallStart[1] + (((hitPathMid[1] ^ limit) & 0x08000000) != 0 ? -(int) ((long) -hitPathMid[1] * limit >> 16) : (int) ((long) hitPathMid[1] * limit >> 16));
                    hitPathEnd[0] = hitPathMid[0];
                    hitPathEnd[1] = hitPathMid[1];
                } else {
                    int step;

                    while ((step = state.moveBall(hitIndex, false)) == -3) {
                    }

                    hitPathMid[0] = SnookerGame.ballPos[hitIndex][0] - hitBallStart[0];
                    hitPathMid[1] = SnookerGame.ballPos[hitIndex][1] - hitBallStart[1];

                    if ((VectorMath.length(hitPathMid)) > limit) {
                        VectorMath.normalize(hitPathMid, hitPathMid);
                        hitPathMid[0] = hitBallStart[0] + (((hitPathMid[0] ^ limit) & 0x08000000) != 0 ? -(int) ((long) -hitPathMid[0] * limit >> 16) : (int) ((long) hitPathMid[0] * limit >> 16));
                        hitPathMid[1] = hitBallStart[1] + (((hitPathMid[1] ^ limit) & 0x08000000) != 0 ? -(int) ((long) -hitPathMid[1] * limit >> 16) : (int) ((long) hitPathMid[1] * limit >> 16));
                        hitPathEnd[0] = hitPathMid[0];
                        hitPathEnd[1] = hitPathMid[1];
                    } else {
                        hitPathMid[0] = SnookerGame.ballPos[hitIndex][0];
                        hitPathMid[1] = SnookerGame.ballPos[hitIndex][1];

                        while ((stepResult = state.moveBall(hitIndex, true)) == -3) {
                        }

                        hitPathEnd[0] = SnookerGame.ballPos[hitIndex][0] - hitPathMid[0];
                        hitPathEnd[1] = SnookerGame.ballPos[hitIndex][1] - hitPathMid[1];

                        if ((VectorMath.length(hitPathEnd)) < limit / 2) {
                            hitPathEnd[0] = SnookerGame.ballPos[hitIndex][0];
                            hitPathEnd[1] = SnookerGame.ballPos[hitIndex][1];
                        } else {
                            VectorMath.normalize(hitPathEnd, hitPathEnd);
                            hitPathEnd[0] = hitPathMid[0] + (((hitPathEnd[0] ^ (limit / 2)) & 0x08000000) != 0 ? -(int) ((long) -hitPathEnd[0] * (limit / 2) >> 16) : (int) ((long) hitPathEnd[0] * (limit / 2) >> 16));
                            hitPathEnd[1] = hitPathMid[1] + (((hitPathEnd[1] ^ (limit / 2)) & 0x08000000) != 0 ? -(int) ((long) -hitPathEnd[1] * (limit / 2) >> 16) : (int) ((long) hitPathEnd[1] * (limit / 2) >> 16));
                        }
                    }
                }

                // Stepping moved the hit ball, so its start position is written back; its velocity
                // is left to the clearMotion call below.
                SnookerGame.ballPos[hitIndex][0] = hitBallStart[0];
                SnookerGame.ballPos[hitIndex][1] = hitBallStart[1];
            }
        } else {
            // With a key held no guideline length is drawn: every endpoint collapses to its start,
            // so zero-length lines result.
            if (hitIndex > 0) {
                hitBallStart[0] = SnookerGame.ballPos[hitIndex][0];
                hitBallStart[1] = SnookerGame.ballPos[hitIndex][1];
                hitPathMid[0] = SnookerGame.ballPos[hitIndex][0];
                hitPathMid[1] = SnookerGame.ballPos[hitIndex][1];
                hitPathEnd[0] = SnookerGame.ballPos[hitIndex][0];
                hitPathEnd[1] = SnookerGame.ballPos[hitIndex][1];
            }

            cuePathMid[0] = cueImpactPos[0];
            cuePathMid[1] = cueImpactPos[1];
            cuePathEnd[0] = cueImpactPos[0];
            cuePathEnd[1] = cueImpactPos[1];
        }

        // Restore cue ball
        state.clearMotion();
        // The saved values are written after clearMotion, so that call cannot overwrite them.
        SnookerGame.ballPos[0][0] = savedCuePos[0];
        SnookerGame.ballPos[0][1] = savedCuePos[1];
        SnookerGame.ballVel[0][0] = savedCueVel[0];
        SnookerGame.ballVel[0][1] = savedCueVel[1];

        // Remember the ball the guideline hits
        aimBallIndex = hitIndex;

        // With the cue ball in hand, only balls 1 to 6 become the target; any other result,
        // including no hit, sets -1. Outside that state targetBall is left unchanged.
        if (SnookerGame.colourOn) {
            if (hitIndex > 0 && hitIndex < 7) {
                SnookerGame.targetBall = hitIndex;
                return;
            }
            SnookerGame.targetBall = -1;
        }
    }

/*
 * Draws the snooker cue and the aiming guide in 16.16 fixed point, where 65536 is 1.0. drawCueAndGuide
 * reads the shared SnookerGame state and public static vectors filled elsewhere. It builds the cue
 * as a tapered solid running from SnookerGame.contactPos along the negated shotDirection direction, then
 * hands its corner arrays to MathUtil2 for edge and face drawing. The private helpers all write
 * into cornerPoints, a two-slot buffer for MathUtil2 projection and clipping, so its contents are
 * only valid until the next helper call. Projected coordinates become pixels by shifting right 16
 * bits with truncation toward zero.
 */

    /**
     * Skips drawing for states above 6 and for state 5; in every other state it draws the cue, and
     * in states 1 to 3 the guide lines as well.
     */
    private void drawCueAndGuide(Graphics graphics) {
        if (state.state > 6 || state.state == 5) {
            return;
        }
        cueAxis[0] = -shotDirection[0];
        cueAxis[1] = -shotDirection[1];
        cueAxis[2] = 0;
        cueSide[0] = multiply(cueAxis[1], cameraMatrices[cameraView][2][2]) - multiply(cueAxis[2], cameraMatrices[cameraView][2][1]);
        cueSide[1] = multiply(cueAxis[2], cameraMatrices[cameraView][2][0]) - multiply(cueAxis[0], cameraMatrices[cameraView][2][2]);
        cueSide[2] = multiply(cueAxis[0], cameraMatrices[cameraView][2][1]) - multiply(cueAxis[1], cameraMatrices[cameraView][2][0]);
        // Resting distance from the contact point; with shotPower at 32768 this is 786432 + 393216
        // + 73728 = 1253376, about 19.1.
        int dist = 786432 + shotPower * 12 + 73728;
        boolean cueVisible = true;
        int aimT;
        // States 4 and 6 animate the stroke in four phases, each strokeTicks ticks long: pull back,
        // touch the contact point, move out, then hide.
        if (state.state == 4 || state.state == 6) {
            if (state.stateTicks < SnookerGame.strokeTicks) {
                aimT = state.stateTicks;
                if (aimT < 0) {
                    aimT = 0;
                } else if (aimT > SnookerGame.strokeTicks) {
                    aimT = SnookerGame.strokeTicks;
                }
                // Ratio aimT/strokeTicks as 16.16, so it runs from 0 to 65536; widening to long
                // keeps the shift from overflowing.
                int ratio = (int) (((long) aimT << 16) / SnookerGame.strokeTicks);
                // Scales the ratio by 128.0, giving theta from 0 to 8388608.
                int theta = multiply(ratio, 8388608);
                int c = 65536 - FixedMath.sin(theta);
                // Past the midpoint (aimT over half of strokeTicks, since theta reaches 4194304
                // exactly at ratio 32768), the term is doubled before being flipped back.
                if (theta > 4194304) {
                    c *= 2;
                }
                c = 65536 - c;
                // Multiplies dist by (1 + c), so the cue's distance from the contact point follows
                // c.
                dist += multiply(c, dist);
            } else if (state.stateTicks < SnookerGame.strokeTicks * 2) {
                // Second phase puts the cue tip at the contact point.
                dist = 0;
            } else if (state.stateTicks < SnookerGame.strokeTicks * 3) {
                aimT = state.stateTicks - SnookerGame.strokeTicks * 2;
                if (aimT < 0) {
                    aimT = 0;
                } else if (aimT > SnookerGame.strokeTicks) {
                    aimT = SnookerGame.strokeTicks;
                }
                int ratio = (int) (((long) aimT << 16) / SnookerGame.strokeTicks);
                // Scales the ratio by 64.0, giving theta from 0 to 4194304.
                int theta = multiply(ratio, 4194304);
                int s = FixedMath.sin(theta);
                // Adding then subtracting dist leaves dist equal to s times 96.0, independent of
                // the resting distance.
                dist += multiply(s, 6291456) - dist;
            } else {
                cueVisible = false;
            }
        }
        if (cueVisible) {
            // Every cue point is contactPos plus cueAxis scaled by a distance, so the whole cue
            // lies on one line through the contact point.
            cueEnds[0][0] = SnookerGame.contactPos[0] + multiply(cueAxis[0], dist);
            cueEnds[0][1] = SnookerGame.contactPos[1] + multiply(cueAxis[1], dist);
            cueEnds[0][2] = SnookerGame.contactPos[2] + multiply(cueAxis[2], dist);
            cueEnds[1][0] = SnookerGame.contactPos[0] + multiply(cueAxis[0], dist + 3932160);
            cueEnds[1][1] = SnookerGame.contactPos[1] + multiply(cueAxis[1], dist + 3932160);
            cueEnds[1][2] = SnookerGame.contactPos[2] + multiply(cueAxis[2], dist + 3932160);
            projA[0][0] = cueEnds[0][0];
            projA[0][1] = cueEnds[0][1];
            projA[0][2] = cueEnds[0][2];
            projA[3][0] = cueEnds[1][0];
            projA[3][1] = cueEnds[1][1];
            projA[3][2] = cueEnds[1][2];
            projA[1][0] = SnookerGame.contactPos[0] + multiply(cueAxis[0], dist + 2752512);
            projA[1][1] = SnookerGame.contactPos[1] + multiply(cueAxis[1], dist + 2752512);
            projA[1][2] = SnookerGame.contactPos[2] + multiply(cueAxis[2], dist + 2752512);
            projA[2][0] = SnookerGame.contactPos[0] + multiply(cueAxis[0], dist + 3866624);
            projA[2][1] = SnookerGame.contactPos[1] + multiply(cueAxis[1], dist + 3866624);
            projA[2][2] = SnookerGame.contactPos[2] + multiply(cueAxis[2], dist + 3866624);
            projB[0][0] = projA[0][0] + multiply(cueSide[0], cueHalfWidths[0]);
            projB[0][1] = projA[0][1] + multiply(cueSide[1], cueHalfWidths[0]);
            projB[0][2] = projA[0][2] + multiply(cueSide[2], cueHalfWidths[0]);
            projB[1][0] = projA[0][0] + multiply(cueSide[0], -cueHalfWidths[0]);
            projB[1][1] = projA[0][1] + multiply(cueSide[1], -cueHalfWidths[0]);
            projB[1][2] = projA[0][2] + multiply(cueSide[2], -cueHalfWidths[0]);
            projB[2][0] = projA[1][0] + multiply(cueSide[0], -cueHalfWidths[1]);
            projB[2][1] = projA[1][1] + multiply(cueSide[1], -cueHalfWidths[1]);
            projB[2][2] = projA[1][2] + multiply(cueSide[2], -cueHalfWidths[1]);
            projB[3][0] = projA[1][0] + multiply(cueSide[0], cueHalfWidths[1]);
            projB[3][1] = projA[1][1] + multiply(cueSide[1], cueHalfWidths[1]);
            projB[3][2] = projA[1][2] + multiply(cueSide[2], cueHalfWidths[1]);
            projB[4][0] = projA[2][0];
            projB[4][1] = projA[2][1];
            projB[4][2] = projA[2][2];
            projC[0][0] = projA[3][0] + multiply(cueSide[0], cueHalfWidths[3]);
            projC[0][1] = projA[3][1] + multiply(cueSide[1], cueHalfWidths[3]);
            projC[0][2] = projA[3][2] + multiply(cueSide[2], cueHalfWidths[3]);
            projC[1][0] = projA[3][0] + multiply(cueSide[0], -cueHalfWidths[3]);
            projC[1][1] = projA[3][1] + multiply(cueSide[1], -cueHalfWidths[3]);
            projC[1][2] = projA[3][2] + multiply(cueSide[2], -cueHalfWidths[3]);
            projC[2][0] = projA[2][0] + multiply(cueSide[0], -cueHalfWidths[2]);
            projC[2][1] = projA[2][1] + multiply(cueSide[1], -cueHalfWidths[2]);
            projC[2][2] = projA[2][2] + multiply(cueSide[2], -cueHalfWidths[2]);
            projC[3][0] = projA[2][0] + multiply(cueSide[0], cueHalfWidths[2]);
            projC[3][1] = projA[2][1] + multiply(cueSide[1], cueHalfWidths[2]);
            projC[3][2] = projA[2][2] + multiply(cueSide[2], cueHalfWidths[2]);
            projC[4][0] = projB[4][0];
            projC[4][1] = projB[4][1];
            projC[4][2] = projB[4][2];
            projC[5][0] = projB[2][0];
            projC[5][1] = projB[2][1];
            projC[5][2] = projB[2][2];
            projC[6][0] = projB[3][0];
            projC[6][1] = projB[3][1];
            projC[6][2] = projB[3][2];

            // Once per dirty flag, the clip is reset to twice the screen size before drawing;
            // clearing the flag keeps it from being reset each frame.
            if (Sprite2.clipDirty) {
                graphics.setClip(0, 0, GameScreen.screenWidth * 2, GameScreen.screenHeight * 2);
                Sprite2.clipDirty = false;
            }
            // The guide is drawn before the cue, so the cue covers it where they overlap.
            if (state.state >= 1 && state.state < 4) {
                drawRing(graphics, cueImpactPos[0], cueImpactPos[1], 73728, 73728, 255);
                drawSegment(graphics, SnookerGame.ballPos[0], cueImpactPos, 65280);
                // When cuePathEnd equals cuePathMid there is no second leg, so one white segment is
                // drawn; otherwise it is drawn green with a blue ring at the bend, then a white
                // leg to cuePathEnd.
                if (cuePathEnd[0] == cuePathMid[0] && cuePathEnd[1] == cuePathMid[1]) {
                    drawSegment(graphics, cueImpactPos, cuePathMid, 16777215);
                } else {
                    drawSegment(graphics, cueImpactPos, cuePathMid, 65280);
                    drawRing(graphics, cuePathMid[0], cuePathMid[1], 73728, 73728, 255);
                    drawSegment(graphics, cuePathMid, cuePathEnd, 16777215);
                }
                // The extra leg is drawn only for an aim ball index above 0, in that ball's
                // colour; the ring and final segment are skipped when hitPathEnd coincides with
                // hitPathMid.
                if (aimBallIndex > 0) {
                    drawSegment(graphics, hitBallStart, hitPathMid, ballColour(aimBallIndex));
                    if (hitPathEnd[0] != hitPathMid[0] || hitPathEnd[1] != hitPathMid[1]) {
                        drawRing(graphics, hitPathMid[0], hitPathMid[1], 73728, 73728, 16777215);
                        drawSegment(graphics, hitPathMid, hitPathEnd, ballColour(aimBallIndex));
                    }
                }
            }

            // Later calls paint over earlier ones, so this order decides which parts of the cue
            // show on top.
            ColorUtil.setColour(graphics, 10344080);
            MathUtil2.drawEdges(graphics, projB, faceTableB);
            ColorUtil.setColour(graphics, 16128);
            MathUtil2.drawEdges(graphics, projC, faceTableE);
            ColorUtil.setColour(graphics, 14939352);
            MathUtil2.drawFaces(graphics, projB, faceTableA);
            ColorUtil.setColour(graphics, 3092271);
            MathUtil2.drawEdges(graphics, projB, faceTableC);
            ColorUtil.setColour(graphics, 0);
            MathUtil2.drawFaces(graphics, projC, faceTableD);
        }
    }

    /**
     * Projects a 17-sample circle of radius r at height z around (cx, cy) and joins consecutive
     * samples, giving 16 segments.
     */
    private static void drawRing(Graphics graphics, int cx, int cy, int z, int r, int colour) {
        ColorUtil.setColour(graphics, colour);
        int slot = 0;
        for (int i = 0; i < 17; i++) {
            // Angle is i << 20, so i = 16 gives 16777216, four times the 4194304 offset used for
            // the second coordinate.
            int angle = (i < 0 ? -(-i << 16) : (i << 16)) << 4;
            int s = FixedMath.sin(angle);
            int c = FixedMath.sin(angle + 4194304);
            worldPoint[0] = cx + multiply(s, r);
            worldPoint[1] = cy + multiply(c, r);
            worldPoint[2] = z;
            MathUtil2.project(cornerPoints[slot], worldPoint);
            // The first sample has no predecessor, so it is only stored.
            if (i > 0) {
                // A plain >> 16 would round negative values down; negating first truncates toward
                // zero, so -98304 (-1.5) becomes -1, not -2.
                graphics.drawLine(cornerPoints[slot][0] < 0 ? -(-cornerPoints[slot][0] >> 16) : (cornerPoints[slot][0] >> 16),
                        cornerPoints[slot][1] < 0 ? -(-cornerPoints[slot][1] >> 16) : (cornerPoints[slot][1] >> 16),
                        cornerPoints[1 - slot][0] < 0 ? -(-cornerPoints[1 - slot][0] >> 16) : (cornerPoints[1 - slot][0] >> 16),
                        cornerPoints[1 - slot][1] < 0 ? -(-cornerPoints[1 - slot][1] >> 16) : (cornerPoints[1 - slot][1] >> 16));
            }
            // Swapping slots keeps this sample in place as the previous point for the next
            // segment.
            slot = 1 - slot;
        }
    }

    /**
     * Draws a ground-plane segment at the fixed height 73728 (1.125), the same height drawRing is
     * given for guide rings.
     */
    private static void drawSegment(Graphics graphics, int[] start, int[] end, int colour) {
        ColorUtil.setColour(graphics, colour);
        scratchB[0] = start[0];
        scratchB[1] = start[1];
        scratchB[2] = 73728;
        scratchC[0] = end[0];
        scratchC[1] = end[1];
        scratchC[2] = 73728;
        // Draws only when clipping returns 2, meaning both clipped endpoints are in cornerPoints;
        // any other count draws nothing.
        if (MathUtil2.clipSegment(cornerPoints, scratchB, scratchC) == 2) {
            graphics.drawLine(cornerPoints[0][0] < 0 ? -(-cornerPoints[0][0] >> 16) : (cornerPoints[0][0] >> 16),
                    cornerPoints[0][1] < 0 ? -(-cornerPoints[0][1] >> 16) : (cornerPoints[0][1] >> 16),
                    cornerPoints[1][0] < 0 ? -(-cornerPoints[1][0] >> 16) : (cornerPoints[1][0] >> 16),
                    cornerPoints[1][1] < 0 ? -(-cornerPoints[1][1] >> 16) : (cornerPoints[1][1] >> 16));
        }
    }

    /**
     * Projects (x, y) at height 0 and marks that pixel with two colours, the second drawn as a
     * zero-length line.
     */
    private static void drawDot(Graphics graphics, int x, int y) {
        scratchD[0] = x;
        scratchD[1] = y;
        scratchD[2] = 0;
        MathUtil2.project(cornerPoints[0], scratchD);
        int px = cornerPoints[0][0] < 0 ? -(-cornerPoints[0][0] >> 16) : (cornerPoints[0][0] >> 16);
        int py = cornerPoints[0][1] < 0 ? -(-cornerPoints[0][1] >> 16) : (cornerPoints[0][1] >> 16);
        ColorUtil.setColour(graphics, 10344080);
        ColorUtil.plot(graphics, px, py);
        ColorUtil.setColour(graphics, 14939352);
        graphics.drawLine(px, py, px, py);
    }

    /**
     * Draws a polyline through points[first] to points[last - 1] as a light centre line with
     * darker copies one pixel to the left and right.
     */
    private static void drawOutlinedPath(Graphics graphics, int[][] points, int first, int last) {
        int slot = 0;
        // stop is last clamped to points.length, or first when last is below first; first is then
        // clamped into 0..stop-1, so for first 5, last 2 the loop visits only index 4 and draws
        // nothing.
        int stop = last < first ? first : (last > points.length ? points.length : last);
        if (first < 0) first = 0;
        else if (first > stop - 1) first = stop - 1;
        for (int i = first; i < stop; i++) {
            MathUtil2.project(cornerPoints[slot], points[i]);
            depths[slot] = MathUtil2.depthSource.depthOf(points[i]);
            // A segment is drawn only when both its endpoints are deeper than depthLimit; segments
            // touching a shallower point are dropped whole, not clipped.
            if (i > first && depths[slot] > MathUtil2.depthLimit && depths[1 - slot] > MathUtil2.depthLimit) {
                ColorUtil.setColour(graphics, 10344080);
                MathUtil2.drawLine(graphics,
                        (cornerPoints[slot][0] < 0 ? -(-cornerPoints[slot][0] >> 16) : (cornerPoints[slot][0] >> 16)) - 1,
                        cornerPoints[slot][1] < 0 ? -(-cornerPoints[slot][1] >> 16) : (cornerPoints[slot][1] >> 16),
                        (cornerPoints[1 - slot][0] < 0 ? -(-cornerPoints[1 - slot][0] >> 16) : (cornerPoints[1 - slot][0] >> 16)) - 1,
                        cornerPoints[1 - slot][1] < 0 ? -(-cornerPoints[1 - slot][1] >> 16) : (cornerPoints[1 - slot][1] >> 16));
                MathUtil2.drawLine(graphics,
                        (cornerPoints[slot][0] < 0 ? -(-cornerPoints[slot][0] >> 16) : (cornerPoints[slot][0] >> 16)) + 1,
                        cornerPoints[slot][1] < 0 ? -(-cornerPoints[slot][1] >> 16) : (cornerPoints[slot][1] >> 16),
                        (cornerPoints[1 - slot][0] < 0 ? -(-cornerPoints[1 - slot][0] >> 16) : (cornerPoints[1 - slot][0] >> 16)) + 1,
                        cornerPoints[1 - slot][1] < 0 ? -(-cornerPoints[1 - slot][1] >> 16) : (cornerPoints[1 - slot][1] >> 16));
                ColorUtil.setColour(graphics, 14939352);
                MathUtil2.drawLine(graphics,
                        cornerPoints[slot][0] < 0 ? -(-cornerPoints[slot][0] >> 16) : (cornerPoints[slot][0] >> 16),
                        cornerPoints[slot][1] < 0 ? -(-cornerPoints[slot][1] >> 16) : (cornerPoints[slot][1] >> 16),
                        cornerPoints[1 - slot][0] < 0 ? -(-cornerPoints[1 - slot][0] >> 16) : (cornerPoints[1 - slot][0] >> 16),
                        cornerPoints[1 - slot][1] < 0 ? -(-cornerPoints[1 - slot][1] >> 16) : (cornerPoints[1 - slot][1] >> 16));
            }
            // Copying the current point into the other slot before swapping means the next
            // projection overwrites one slot while the other still holds this point.
            cornerPoints[1 - slot][0] = cornerPoints[slot][0];
            cornerPoints[1 - slot][1] = cornerPoints[slot][1];
            depths[1 - slot] = depths[slot];
            slot = 1 - slot;
        }
    }

    // 16.16 fixed-point product; the sign test only looks at bit 27
    private static int multiply(int a, int b) {
        // Negating before the shift truncates toward zero: for a = -1, b = 1, bit 27 differs, so
        // the result is 0 rather than the -1 a plain shift gives.
        return ((a ^ b) & 0x8000000) != 0 ? -(int) ((long) -a * b >> 16) : (int) ((long) a * b >> 16);
    }

/*
 * Runs the in-play snooker screen. It turns key events into changes of camera, cue offset and shot
 * state, draws the table scene and soft-key bar each frame, and saves or restores a match in
 * progress. Painting goes paintScreen → drawScene, which applies the camera for cameraView, draws
 * background images, overlay paths, an optional target ring and then the balls. Nearly all state
 * is static and shared with SnookerGame and SnookerGame2, and values are 16.16 fixed point, so
 * 65536 stands for 1.0. saveState and loadState must write and read the same fields in the same
 * order.
 */

   /**
    * Centres text with half the spare width: text 60 wide on a 240-pixel screen starts at x 90.
    * The measured rect is reused as the draw rect.
    */
   private static void drawCenteredLabel(Graphics graphics, BitmapFont font, String text, int top) {
      Rect bounds;
      (bounds = font.measure(text)).x = (short)(screenWidth - bounds.width >> 1);
      bounds.y = (short)top;
      font.draw(graphics, text, bounds.x, bounds.y, bounds);
   }

   // Precomputes the points of the arc drawn by drawTableMarkings.
   private static void buildBaulkArc() {
      // radius 753664 is 11.5 and step works out to 1048576 (16.0), so point i uses a sine
      // argument of 16*i plus a fixed offset.
      int radius = 753664;
      int step = (int)(549755813888L / (8 << 16));
      int offsetY = -2703644;

      // Index runs 0 to 8 inclusive, so baulkArc needs at least nine rows.
      for(int index = 0; index <= 8; ++index) {
         int angle = index < 0?-(-index << 16):index << 16;
         // 64-bit fixed multiply shifted right 16. When bit 27 of the two operands differs, it
         // shifts the magnitude and negates it, so such products round toward zero.
         int scaled = ((angle ^ step) & 134217728) != 0?-((int)((long)(-angle) * step >> 16)):(int)((long)angle * step >> 16);
         int unitX = FixedMath.sin(scaled + 4194304);
         // The second argument is offset by a further 4194304. x comes from first and y from
         // second, both scaled by radius, with y moved by offsetY; z stays 0.
         int unitY = FixedMath.sin(scaled + 4194304 + 4194304);
         baulkArc[index][0] = (((unitX ^ radius) & 134217728) != 0?-((int)((long)(-unitX) * radius >> 16)):(int)((long)unitX * radius >> 16)) + 0;
         baulkArc[index][1] = (((unitY ^ radius) & 134217728) != 0?-((int)((long)(-unitY) * radius >> 16)):(int)((long)unitY * radius >> 16)) + offsetY;
         baulkArc[index][2] = 0;
      }

   }

   /**
    * Draws both rings over their full length, then three dots on x 0 at fixed y positions.
    */
   private void drawTableMarkings(Graphics graphics) {
      drawOutlinedPath(graphics, baulkLine, 0, baulkLine.length);
      drawOutlinedPath(graphics, baulkArc, 0, baulkArc.length);
      drawDot(graphics, 0, 0);
      drawDot(graphics, 0, 2378206);
      drawDot(graphics, 0, 3768604);
   }

   // Sorts the draw order by depth, largest depth first.
   private static void sortDrawOrder(int[] order, int[][] points) {
      // Bubble sort on index 2 of each point, over the first SnookerGame.ballCount entries only.
      int low = 0;
      int high = SnookerGame.ballCount - 1;

      while(low < high) {
         int end = high;
         int start = low;
         // low starts each pass at order.length, so a pass with no swaps leaves low ≥ high and
         // ends the loop. Otherwise the first swap pulls low back to one before it, and the next
         // pass starts there. Depths 1,3,2 become 3,1,2 then 3,2,1, and a clean pass ends it.
         low = order.length;

         for(int pos = start; pos < end; ++pos) {
            // Strict < keeps equal depths in their current order.
            if(points[order[pos]][2] < points[order[pos + 1]][2]) {
               int swap = order[pos];
               order[pos] = order[pos + 1];
               order[pos + 1] = swap;
               if(pos < low) {
                  if((low = pos - 1) < 0) {
                     low = 0;
                  }
               } else if(pos > high) {
                  high = pos + 1;
               }
            }
         }
      }

   }

   private static void drawBalls(Graphics graphics) {
      // A dirty pass rebuilds visibility from scratch and resets drawOrder to 0..ballCount-1.
      if(isDirty) {
         visibleMask = 0;
      }

      int newlyVisible = 0;

      for(int ball = 0; ball < SnookerGame.ballCount; ++ball) {
         if(isDirty) {
            drawOrder[ball] = ball;
         }

         if((SnookerGame.activeMask & 1 << ball) != 0) {
            // Only balls flagged in SnookerGame.movingMask are reprojected on a clean pass; the rest
            // keep their last projected point.
            if(isDirty || (SnookerGame.movingMask & 1 << ball) != 0) {
               // Large default depth for the case where project fails; such a ball stays hidden.
               ballPoints[ball][2] = 16777216;
               visibleMask &= ~(1 << ball);
               if(MathUtil2.project(ballPoints[ball], SnookerGame.ballPos[ball])) {
                  visibleMask |= 1 << ball;
                  ++newlyVisible;
               }

               // cameraView 0 overwrites the depth with one constant, so every ball uses the same
               // sprite frame.
               if(cameraView == 0) {
                  ballPoints[ball][2] = 54067;
               } else if(SnookerGame.ballPos[ball][2] < 0) {
                  int dx = SnookerGame.ballPos[ball][0] - cameraMatrices[cameraView][3][0] < 0?-(SnookerGame.ballPos[ball][0] - cameraMatrices[cameraView][3][0]):SnookerGame.ballPos[ball][0] - cameraMatrices[cameraView][3][0];
                  int dy = SnookerGame.ballPos[ball][1] - cameraMatrices[cameraView][3][1] < 0?-(SnookerGame.ballPos[ball][1] - cameraMatrices[cameraView][3][1]):SnookerGame.ballPos[ball][1] - cameraMatrices[cameraView][3][1];
                  // A ball whose z is below 0 is hidden when the larger of its x and y distances
                  // from row 3 of the current camera matrix exceeds 2359296 (36.0).
                  if((dx > dy?dx:dy) > 2359296) {
                     visibleMask &= ~(1 << ball);
                     --newlyVisible;
                  }
               }
            }
         } else {
            ballPoints[ball][2] = 16777216;
            visibleMask &= ~(1 << ball);
         }
      }

      // cameraView 0 never clears isDirty here, so every frame in that mode reprojects all active
      // balls and skips the sort.
      if(cameraView == 0) {
         worldPoint[0] = TableGeometry.cushionCorners[0][0];
         worldPoint[1] = TableGeometry.cushionCorners[0][1];
         worldPoint[2] = 73728;
         MathUtil2.project(cornerPoints[0], worldPoint);
         worldPoint[0] = TableGeometry.cushionCorners[1][0];
         worldPoint[1] = TableGeometry.cushionCorners[1][1];
         worldPoint[2] = 73728;
         MathUtil2.project(cornerPoints[1], worldPoint);
         // Pixel values truncate toward zero; the rect spans the two projected corners, grown by 2
         // pixels on each side (hence -2 and +4).
         shadowClip[0] = (cornerPoints[0][0] < 0?-(-cornerPoints[0][0] >> 16):cornerPoints[0][0] >> 16) - 2;
         shadowClip[1] = (cornerPoints[1][1] < 0?-(-cornerPoints[1][1] >> 16):cornerPoints[1][1] >> 16) - 2;
         shadowClip[2] = (cornerPoints[1][0] - cornerPoints[0][0] < 0?-(-(cornerPoints[1][0] - cornerPoints[0][0]) >> 16):cornerPoints[1][0] - cornerPoints[0][0] >> 16) + 4;
         shadowClip[3] = (cornerPoints[0][1] - cornerPoints[1][1] < 0?-(-(cornerPoints[0][1] - cornerPoints[1][1]) >> 16):cornerPoints[0][1] - cornerPoints[1][1] >> 16) + 4;
      } else if(isDirty || newlyVisible > 0) {
         sortDrawOrder(drawOrder, ballPoints);
         isDirty = false;
      }

      // This pass runs before the ball pass, so shadowSprite and topShadowSprite images end up beneath the
      // balls.
      if(shadowSprite != null) {
         for(int slot = 0; slot < SnookerGame.ballCount; ++slot) {
            int ball = cameraView == 0?slot:drawOrder[slot];
            if((visibleMask & 1 << ball) != 0) {
               // 16.16 to pixels, truncating toward zero: -98304 (-1.5) gives -1.
               int screenX = ballPoints[ball][0] < 0?-(-ballPoints[ball][0] >> 16):ballPoints[ball][0] >> 16;
               int screenY = ballPoints[ball][1] < 0?-(-ballPoints[ball][1] >> 16):ballPoints[ball][1] >> 16;
               if(cameraView != 0) {
                  // Only balls whose z equals 73728 get a shadowSprite image, shifted down by half
                  // the height gap between ball frame and shadowSprite frame.
                  if(SnookerGame.ballPos[ball][2] == 73728) {
                     // Depth maps to a frame index: with 8 frames, depth 54067 gives 54067*8>>16 =
                     // 6, clamped to 0..7, and frame 7-6 = 1. Larger depth gives a lower frame.
                     int scaledDepth = ballPoints[ball][2] * shadowSprite.frameCount;
                     int depthFrame = scaledDepth < 0?-(-scaledDepth >> 16):scaledDepth >> 16;
                     int clamped = depthFrame < 0?0:(depthFrame > shadowSprite.frameCount - 1?shadowSprite.frameCount - 1:depthFrame);
                     int frame = shadowSprite.frameCount - 1 - clamped;
                     int drawX = screenX - (shadowSprite.frameWidth(frame) >> 1);
                     int drawY = screenY + (ballSprites[0].frameHeight(frame) - shadowSprite.frameHeight(frame) >> 1);
                     shadowSprite.draw(graphics, frame, drawX, drawY);
                  }
               } else {
                  // In cameraView 0 the topShadowSprite image moves with world position, by x/12 right and
                  // y/18 up in pixels, and is clipped to shadowClip.
                  int drawX = screenX + ((SnookerGame.ballPos[ball][0] < 0?-(-SnookerGame.ballPos[ball][0] >> 16):SnookerGame.ballPos[ball][0] >> 16) / 12 - (topShadowSprite.frameWidth(0) >> 1));
                  int drawY = screenY + (-(SnookerGame.ballPos[ball][1] < 0?-(-SnookerGame.ballPos[ball][1] >> 16):SnookerGame.ballPos[ball][1] >> 16) / 18 - (topShadowSprite.frameHeight(0) >> 1));
                  topShadowSprite.drawClipped(graphics, 0, drawX, drawY, shadowClip);
               }
            }
         }
      }

      // Second pass draws the balls themselves in the same order, centred on their projected
      // point.
      for(int slot = 0; slot < SnookerGame.ballCount; ++slot) {
         int ball = cameraView == 0?slot:drawOrder[slot];
         if((visibleMask & 1 << ball) != 0) {
            int spriteIndex = SnookerGame.clampBallIndex(ball);
            int screenX = ballPoints[ball][0] < 0?-(-ballPoints[ball][0] >> 16):ballPoints[ball][0] >> 16;
            int screenY = ballPoints[ball][1] < 0?-(-ballPoints[ball][1] >> 16):ballPoints[ball][1] >> 16;
            int scaledDepth = ballPoints[ball][2] * ballSprites[spriteIndex].frameCount;
            int depthFrame = scaledDepth < 0?-(-scaledDepth >> 16):scaledDepth >> 16;
            int clamped = depthFrame < 0?0:(depthFrame > ballSprites[spriteIndex].frameCount - 1?ballSprites[spriteIndex].frameCount - 1:depthFrame);
            int frame = ballSprites[spriteIndex].frameCount - 1 - clamped;
            ballSprites[spriteIndex].draw(graphics, frame, screenX - (ballSprites[spriteIndex].frameWidth(frame) >> 1), screenY - (ballSprites[spriteIndex].frameHeight(frame) >> 1));
         }
      }

   }

   /**
    * Draws the scene, then replaySprite at toScreenX(4) for both coordinates when highlightFlag is
    * set.
    */
   private void drawReplayFrame(Graphics graphics) {
      this.drawScene(graphics);
      if(this.highlightFlag) {
         replaySprite.draw(graphics, 0, toScreenX(4), toScreenX(4));
      }

   }

   private void drawScene(Graphics graphics) {
      // The camera is applied before anything is projected, and the aim is frozen while a dialog
      // is open.
      this.applyCamera(cameraView);
      if(!dialogOpen) {
         this.updateScroll();
      }

      if(Sprite2.clipDirty) {
         // Resets the clip to twice the screen size so that a clip left by Sprite2 drawing does
         // not cut off the frame.
         graphics.setClip(0, 0, screenWidth * 2, screenHeight * 2);
         Sprite2.clipDirty = false;
      }

      if(cameraView != 0) {
         // Transform 2 is the MIDP mirror transform, applied when cameraFlipFlags is 0 for this
         // camera; anchor 20 is TOP|LEFT.
         int transform = cameraFlipFlags[cameraView] == 0?2:0;
         if(barImage != null) {
            graphics.drawRegion(barImage, 0, 0, barImage.getWidth(), barImage.getHeight(), transform, 0, 0, 20);
         } else {
            // Without barImage, black fills the area above the overlay band.
            ColorUtil.setColour(graphics, 0);
            graphics.fillRect(0, 0, screenWidth, screenHeight - tableImageHeight);
         }

         if(tableImage != null) {
            graphics.drawRegion(tableImage, 0, 0, screenWidth, tableImageHeight, transform, 0, barImageHeight, 20);
         }
      } else if(tableImage != null) {
         // Scrolls the image with the camera. For example, cameraRange 100, cameraY 20 and
         // bottomOffset 0 put it at y -80; with tableImageHeight 300 it ends at 220, so black fills
         // from 220 down on a 320-high screen.
         int imageY = -cameraRange + cameraY + bottomOffset;
         graphics.drawImage(tableImage, 0, imageY, 20);
         if(imageY + tableImageHeight < screenHeight) {
            ColorUtil.setColour(graphics, 0);
            graphics.fillRect(0, imageY + tableImageHeight, screenWidth, screenHeight);
         }
      }

      this.drawTableMarkings(graphics);
      // For shot type 4 in states 5 and 12, a ring marks savedPos. It is green (0x00FF00) while
      // ball 0 lies within aimTolerance of that point and red (0xFF0000) otherwise.
      if(SnookerGame.matchType == 4 && SnookerGame.aimTolerance > 0 && (state.state == 5 || state.state == 12)) {
         // Squares are shifted back to 16.16 before summing, then square-rooted.
         int distance = FixedMath.sqrt((int)((long)(SnookerGame.savedPos[0] - SnookerGame.ballPos[0][0]) * (SnookerGame.savedPos[0] - SnookerGame.ballPos[0][0]) >> 16) + (int)((long)(SnookerGame.savedPos[1] - SnookerGame.ballPos[0][1]) * (SnookerGame.savedPos[1] - SnookerGame.ballPos[0][1]) >> 16));
         int color = distance < SnookerGame.aimTolerance?65280:16711680;
         drawRing(graphics, SnookerGame.savedPos[0], SnookerGame.savedPos[1], 73728, SnookerGame.aimTolerance, color);
      }

      // Balls are drawn after the background and overlays, and before drawCueAndGuide and drawHud.
      drawBalls(graphics);
      this.drawCueAndGuide(graphics);
      this.drawHud(graphics);
   }

   /**
    * Chooses the soft-key texts and icons for a state. Labels left null hide that button, and
    * icons keep their old value when a label is null.
    */
   private static void setButtonLabels(int mode) {
      String leftText = null;
      String rightText = null;
      switch(mode) {
      case -1:
         rightText = "CLOSE";
         rightIcon = 1;
         break;
      case 1:
      case 2:
      case 3:
         leftText = "VIEW";
         leftIcon = 5;
         // This tests state.state, not the mode argument, to choose MENU or BACK.
         if(state.state <= 1 && !SnookerGame.placeMode) {
            rightText = "MENU";
            rightIcon = 4;
            break;
         }

         rightText = "BACK";
         rightIcon = 2;
         break;
      case 4:
         rightText = "MENU";
         rightIcon = 4;
         break;
      case 5:
         leftText = "OK";
         leftIcon = 0;
         if(SnookerGame2.gameMode != MODE_SAVED_REPLAY) {
            rightText = "REPLAY";
            rightIcon = 3;
         }
         break;
      case 6:
         // SKIP is hidden only for shot types 3 and 4 while replayPhase is 0.
         if(SnookerGame.matchType != 3 && SnookerGame.matchType != 4 || SnookerGame.replayPhase != 0) {
            leftText = "SKIP";
            leftIcon = 6;
         }

         rightText = "MENU";
         rightIcon = 4;
         break;
      case 8:
         leftText = "SHOOT";
         leftIcon = 0;
         rightText = "MENU";
         rightIcon = 4;
         break;
      case 9:
      case 10:
         leftText = "VIEW";
         leftIcon = 5;
         rightText = "MENU";
         rightIcon = 4;
         break;
      case 12:
         leftText = "OK";
         leftIcon = 0;
         rightText = "REPLAY";
         rightIcon = 3;
         break;
      // Unlisted states clear both labels.
      default:
         break;
      }

      // A null label never starts a bounce; a change to new text does.
      if(leftText != null && !leftText.equals(leftLabel)) {
         leftLabelChanged = true;
      }

      if(rightText != null && !rightText.equals(rightLabel)) {
         rightLabelChanged = true;
      }

      leftLabel = leftText;
      rightLabel = rightText;
   }

   private static void drawLabels(Graphics graphics) {
      // Buttons sit one font band above the bottom of the screen.
      int labelY = screenHeight - Assets.buttonSprite.frameHeight(0);
      SnookerGame2.barSprite.draw(graphics, 0, 0, SnookerGame2.barTop);
      if(dialogOpen) {
         // With a dialog open, only the right button shows, drawn with bounce 0.
         bounceAmount = 0;
         Assets.drawSoftKey(graphics, 1, rightLabel, labelY, 0, rightIcon);
         return;
      }

      // Before stateTicks passes 196608 (3.0), the bounce follows 65536 - transitionLevel. After that it
      // ramps with stateTicks: at 229376 (3.5) it is 32768, and it is capped at 65536, which ends
      // the bounce.
      bounceAmount = 65536 - transitionLevel;
      if(state.stateTicks > 196608) {
         bounceAmount = state.stateTicks - 196608 < 0?0:(state.stateTicks - 196608 > 65536?65536:state.stateTicks - 196608);
         if(bounceAmount == 65536) {
            leftLabelChanged = false;
            rightLabelChanged = false;
         }
      }

      if(leftLabel != null) {
         // Only a label that changed uses the bounce value; an unchanged one draws fully placed at
         // 65536.
         Assets.drawSoftKey(graphics, 0, leftLabel, labelY, leftLabelChanged?bounceAmount:65536, leftIcon);
      }

      if(rightLabel != null) {
         Assets.drawSoftKey(graphics, 1, rightLabel, labelY, rightLabelChanged?bounceAmount:65536, rightIcon);
      }

   }

   public final void paintScreen(Graphics graphics) {
      if(state.state == 6 && !SnookerGame.frameOver) {
         this.drawReplayFrame(graphics);
      } else {
         this.drawScene(graphics);
      }

      // Any dialog is painted after the scene, so it sits on top.
      if(dialogOpen) {
         SnookerGame2.paintMenu(graphics, dialog);
         dialog.paint(graphics);
      }

   }

   // Rounds value * scale to a whole 16.16 unit, then divides by scale.
   private static int mulDivFixed(int value, int scale) {
      // Example: 23892*3 = 71676, plus 32768 = 104444, masked to 65536, divided by 3 = 21845.
      // Half-units round away from zero.
      int product;
      if((product = value * scale) < 32768) {
         product -= 32768;
      } else {
         product += 32768;
      }

      // Masks the magnitude, so negative values truncate toward zero before the division.
      return (product < 0?-(-product & -65536):product & -65536) / scale;
   }

   public final void handleKeyPressed(int key) {
      try {
         if(GameScreen.paused) {
            return;
         }

         // If toGameAction throws, -9999 matches none of the action tests below.
         int action = -9999;
         try {
            action = toGameAction(key);
         } catch (Exception ignored) {
         }

         super.handleKeyPressed(key);
         // An open dialog takes every key. -7 closes it and restores the state's labels; any other
         // key passes keyState to the dialog and clears them so they cannot also move the aim.
         if(dialogOpen && !dialogClosing) {
            if(key == -7) {
               dialogOpen = false;
               setButtonLabels(state.state);
               return;
            }

            dialog.handleInput(keyState, -1);
            keyState = 0;
            return;
         }

         // Keys -6 and -7 here match the left and right labels set by setButtonLabels for each
         // state.
         switch(state.state) {
         case 1:
         case 2:
         case 3:
            if(key == -6) {
               this.queueState(8);
               return;
            }

            if(key == -7) {
               if(state.state == 1) {
                  // In state 1, -7 leaves place mode through queueState(10); otherwise it opens the
                  // pause menu. States 2 and 3 step back one state.
                  if(SnookerGame.placeMode) {
                     this.queueState(10);
                     return;
                  }

                  this.refreshPauseMenu();
                  return;
               }

               if(state.state > 1 && state.state < 4) {
                  this.queueState(state.state - 1);
               }

               return;
            }
            break;
         case 4:
            if(key == -7) {
               this.refreshPauseMenu();
               return;
            }
            break;
         case 5:
            if(key == -6) {
               // KEY_FIRE is set here and also tested in states 8 and 12, so -6 can stand in for
               // fire.
               keyState |= KEY_FIRE;
            }

            if(SnookerGame2.gameMode != MODE_SAVED_REPLAY && key == -7) {
               this.showReplayMenu();
            }
            break;
         case 6:
            if(key == -6) {
               handleReplayEnd();
            }

            if(key == -7) {
               this.refreshPauseMenu();
            }
            break;
         case 8:
            if(autoRetry) {
               // With autoRetry, state 8 confirms into the replay menu and does not return, so the
               // camera keys below still run.
               if(key == -6 || (keyState & KEY_FIRE) != 0) {
                  this.showReplayMenu();
               }
            } else if(key == -6 || (keyState & KEY_FIRE) != 0) {
               this.queueState(state.previousState);
               return;
            }

            if(key == -7) {
               this.refreshPauseMenu();
               return;
            }
            break;
         case 9:
            // Left and right search with sideAxis and up and down with forwardAxis; the boolean
            // picks which way along the vector.
            if((keyState & KEY_LEFT) != 0) {
               activeBall = findNearestBall(activeBall, sideAxis, false);
               break;
            }

            if((keyState & KEY_RIGHT) != 0) {
               activeBall = findNearestBall(activeBall, sideAxis, true);
               break;
            }

            if((keyState & KEY_UP) != 0) {
               activeBall = findNearestBall(activeBall, forwardAxis, false);
               break;
            }

            if((keyState & KEY_DOWN) != 0) {
               activeBall = findNearestBall(activeBall, forwardAxis, true);
               break;
            }
            // no direction held: handled like the soft keys of state 10
         case 10:
            if(key == -6) {
               this.queueState(8);
               return;
            }

            if(key == -7) {
               this.refreshPauseMenu();
               return;
            }
            break;
         case 12:
            if(key == -6) {
               keyState |= KEY_FIRE;
               return;
            }

            if(key == -7) {
               this.showReplayMenu();
            }
            break;
         default:
            break;
         }

         if(state.state == 8 && gamePhase == 0) {
            if((keyState & KEY_LEFT) != 0 && cameraViewState == 1) {
               // Cycles cameraView through 1..14 with wraparound: 14 + 1 gives 1 and 1 - 1 gives 14.
               ++cameraView;
               while(cameraView < 1) {
                  cameraView += 14;
               }

               while(cameraView > 14) {
                  cameraView -= 14;
               }
            }

            if((keyState & KEY_RIGHT) != 0 && cameraViewState == 1) {
               --cameraView;
               while(cameraView < 1) {
                  cameraView += 14;
               }

               while(cameraView > 14) {
                  cameraView -= 14;
               }
            }

            if((keyState & KEY_UP) != 0 && cameraViewState == 1) {
               // Up leaves for cameraView 0 and stores the camera in savedCameraView. With hints on,
               // stateTicks resets so the help text starts over.
               cameraViewState = 0;
               savedCameraView = cameraView;
               cameraView = 0;
               if(SnookerGame2.hintsOn) {
                  state.stateTicks = 0;
                  showHelpText();
               }
            }

            // Down first returns to the stored camera; once a camera is shown, it jumps to
            // pickBestCamera's choice over 1..14, unless that returns 0.
            if((keyState & KEY_DOWN) != 0) {
               if(cameraViewState == 0) {
                  ++cameraViewState;
                  cameraView = savedCameraView;
                  if(SnookerGame2.hintsOn) {
                     state.stateTicks = 0;
                     showHelpText();
                  }
               } else {
                  int bestCamera;
                  if(cameraViewState == 1 && (bestCamera = pickBestCamera(1, 14)) != 0) {
                     cameraView = bestCamera;
                  }
               }
            }
         }

         if(gamePhase == 0) {
            if(state.state == 1) {
               // Canvas action 6 or key '8' counts as down, and action 1 or '2' as up. aimSpeed
               // stays within 0..2.
               if((action == 6 || key == 56) && aimSpeed > 0) {
                  --aimSpeed;
               }

               if((action == 1 || key == 50) && aimSpeed < 2) {
                  ++aimSpeed;
               }
            }

            if(state.state == 2) {
               if(action == 6 || key == 56) {
                  // Each press moves the offset by 11946; release snaps the result to thirds of a
                  // unit.
                  cueOffsetY -= 11946;
               }

               if(action == 1 || key == 50) {
                  cueOffsetY += 11946;
               }

               if(action == 2 || key == 52) {
                  cueOffsetX -= 11946;
               }

               if(action == 5 || key == 54) {
                  cueOffsetX += 11946;
               }
            }

            if(state.state == 3) {
               if(action == 6 || key == 56) {
                  shotPower -= 512;
               }

               if(action == 1 || key == 50) {
                  shotPower += 512;
               }
            }
         }
      } catch (Exception exception) {
         exception.printStackTrace();
      }

   }

   public final void handleKeyReleased(int key) {
      try {
         super.handleKeyReleased(key);
         int action = -9999;
         try {
            action = toGameAction(key);
         } catch (Exception ignored) {
         }

         // Releasing an adjust key snaps the value with mulDivFixed and clears aimLocked.
         if(gamePhase == 0) {
            if(state.state == 2) {
               if(action == 6 || key == 56) {
                  cueOffsetY = mulDivFixed(cueOffsetY, 3);
                  aimLocked = false;
               }

               if(action == 1 || key == 50) {
                  cueOffsetY = mulDivFixed(cueOffsetY, 3);
                  aimLocked = false;
               }

               if(action == 2 || key == 52) {
                  cueOffsetX = mulDivFixed(cueOffsetX, 3);
                  aimLocked = false;
               }

               if(action == 5 || key == 54) {
                  cueOffsetX = mulDivFixed(cueOffsetX, 3);
                  aimLocked = false;
               }
            }

            if(state.state == 3) {
               if(action == 6 || key == 56) {
                  // Snaps shotPower to a multiple of 1/28 of a unit.
                  shotPower = mulDivFixed(shotPower, 28);
                  aimLocked = false;
               }

               if(action == 1 || key == 50) {
                  shotPower = mulDivFixed(shotPower, 28);
                  aimLocked = false;
               }
            }
         }
      } catch (Exception exception) {
         exception.printStackTrace();
      }

   }

   public final void saveState(DataOutputStream stream) {
      // The pause menu is refreshed before anything is written.
      this.refreshPauseMenu();

      try {
         // A leading boolean records whether match data follows; loadState reads the rest only
         // when it is true.
         if(isMatchEnded() && SnookerGame2.stage == 0 && SnookerGame2.gameMode != MODE_SAVED_REPLAY) {
            stream.writeBoolean(true);
            // States 6 and 4 first restore the stored snapshot, so the saved balls are those of
            // that snapshot. State 4 also takes one off SnookerGame.shotIndex.
            if(state.state == 6) {
               state.loadState(currentSnapshot);
            }

            if(state.state == 4) {
               state.loadState(preShotSnapshot);
               --SnookerGame.shotIndex;
            }

            // This field order must match the reads in loadState exactly.
            stream.writeInt(gameMode);
            stream.writeBoolean(venueMatch);
            stream.writeBoolean(tournamentMatch);
            stream.writeInt(SnookerGame.matchType);
            stream.writeInt(currentChoice);
            stream.writeInt(frameTotal);
            stream.writeInt(framesWon[0]);
            stream.writeInt(framesWon[1]);
            stream.writeInt(SnookerGame.aiSides);
            stream.writeInt(SnookerGame.level);
            stream.writeBoolean(SnookerGame.turnOver);
            stream.writeInt(SnookerGame.shotIndex);
            stream.writeInt(SnookerGame.pointsRun);
            // timeLeft exists only for shot type 2, and ball, flag and cue data only for shot
            // types other than 3 and 4, on both save and load.
            if(SnookerGame.matchType == 2) {
               stream.writeInt(SnookerGame.timeLeft);
            }

            if(SnookerGame.matchType != 4 && SnookerGame.matchType != 3) {
               SnookerGame.writeBalls(stream);
               SnookerGame.writeScores(stream);
               SnookerGame.writeShot(stream);
            }

            stream.writeInt(bestBreakScore);
            // Each replay is saved while currentReplay holds it: first the current one, then
            // bestBreak swapped in, then the current one copied back from saved.
            GameApp.saveReplay("CurrentReplay", 11);
            Vector saved = new Vector();
            copyVector(currentReplay, saved);
            copyVector(bestBreak, currentReplay);
            GameApp.saveReplay("BestBreak", 10);
            copyVector(saved, currentReplay);
         } else {
            // Write failures are printed and dropped, leaving a partly written stream.
            stream.writeBoolean(false);
         }
      } catch (Exception exception) {
         exception.printStackTrace();
      }

   }

   public final void loadState(DataInputStream stream) throws IOException {
      try {
         if(stream.readBoolean()) {
            // Mode and venue choice go into locals and are applied after setLevel, through
            // beginGame and selectVenue.
            int savedMode = stream.readInt();
            venueMatch = stream.readBoolean();
            tournamentMatch = stream.readBoolean();
            SnookerGame.matchType = stream.readInt();
            int savedChoice = stream.readInt();
            frameTotal = stream.readInt();
            framesWon[0] = stream.readInt();
            framesWon[1] = stream.readInt();
            SnookerGame.aiSides = stream.readInt();
            SnookerGame.setLevel(stream.readInt());
            this.beginGame(savedMode);
            selectVenue(savedChoice);
            // These are read after beginGame and selectVenue, so the restored values are the ones
            // left in place even if those calls set them.
            SnookerGame.turnOver = stream.readBoolean();
            SnookerGame.shotIndex = stream.readInt();
            SnookerGame.pointsRun = stream.readInt();
            if(SnookerGame.matchType == 2) {
               SnookerGame.timeLeft = stream.readInt();
            }

            if(SnookerGame.matchType != 4 && SnookerGame.matchType != 3) {
               state.readBalls(stream);
               SnookerGame.readScores(stream);
               SnookerGame.readShot(stream);
               // State is reset to 0 only when ball data was restored.
               state.setState(0);
            }

            bestBreakScore = stream.readInt();
            // Slot 10 is loaded into currentReplay and copied into bestBreak, and then slot 11
            // refills currentReplay, the reverse of the save order.
            GameApp.loadReplay(10);
            copyVector(currentReplay, bestBreak);
            GameApp.loadReplay(11);
         }
      } catch (Exception exception) {
         exception.printStackTrace();
      }

   }
}
