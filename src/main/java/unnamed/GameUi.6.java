/*
 * Paints the in-game overlay for the snooker table: prompts that depend on the current state,
 * result screens, the "NEXT" ball panel and the bottom score bar with both player names. drawFrame
 * is the entry point. It draws the labels, then the score bar, then drawStatus, which switches on
 * state.state and shows text rows one at a time as state.stateTicks passes set thresholds, unless
 * gamePhase is 2, which shows every row at once. resetPlayerNames, setPlayerTwoName and
 * updateScoreLine write the shared static strings and their measured Bounds, and painting only
 * reads them, so these must run again after a name or score changes. drawNextBall keeps its slide
 * animation in dropTimer, dropHeight and labelOffset from one frame to the next.
 */
package unnamed;
import com.slg.j2me.lib.sys.Application;

import javax.microedition.lcdui.Graphics;

public final class GameUi extends GameScreen implements Handler
{
    /**
     * State machine whose state value chooses the drawStatus branch and whose stateTicks value
     * controls when each row of text appears.
     */
    public static GameState state;
    public static boolean practiceMode = false;
    public static boolean trickMode = false;
    public static int selectedBall = -1;
    /**
     * Two totals shown on the trick-mode result screen with powerLevel in brackets between them,
     * for example "3 (1) 2".
     */
    public static int[] shotTotals = new int[2];
    public static int powerLevel = 1;
    public static int cueOffsetX = 0;
    public static int cueOffsetY = 0;
    public static int fixedOne = 1 << 15;

    /**
     * One sprite per ball index 0–7, the same indexing as colourNames; drawNextBall sizes the
     * panel from entry 0 and draws the entry for the target ball.
     */
    private static ClipState[] ballSprites = new ClipState[8];
    private static ClipState cueSprite2;
    private static ClipState aimDial;

    public static BitmapFont label;

    /**
     * Indexed by ball index; drawNextBall shows a target of 0 as index 7, so the last entry is
     * what appears in that case.
     */
    public static final String[] colourNames = {
            "WHITE", 
            "YELLOW", 
            "GREEN", 
            "BROWN", 
            "BLUE", 
            "PINK", 
            "BLACK", 
            "RED"
    };

    public static final String[] gameModeNames = {
            "", 
            "practice", 
            "time", 
            "trick", 
            "talent", 
            "venue"
    };
    public static final int[] messageOffsets = {
            393216, 
            3145728, 
            0, 
            0, 
            0, 
            0, 
            196608, 
            1048576
    };

    public static Sprite messageBox;

    public static MenuItem normalPalette = new MenuItem(false);
    public static MenuItem cameraLook = new MenuItem(true);

    /**
     * Read in two places: it chooses between two packed RGB colours for the state-8 arrows, and it
     * enables the "?" and "!" markers over the next-ball sprite.
     */
    private boolean highlightFlag = false;

    public static int attemptState = 1;
    public static int ballBarMode = 0;
    /**
     * Ball index that chooses both the position from GameState.ballPos and the ring colour from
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
    
    public static String playerNameOne;
    public static String playerNameTwo;

    public int timeLeftMillis = -1;
    /**
     * drawNextBall returns at once while this equals 5, which hides the next-ball panel.
     */
    public static int lastKey = -1;
    
    /**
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
    public static int barTopOffset = 0;
    /**
     * When true, drawNextBall draws nothing.
     */
    public static boolean autoRetry = false;
    
    public static boolean freeBallFlag = false;
    
    public static int dropOffset;
    public static int bottomOffset;

    public static final int[] axisB;
    public static final int[] axisC;
    public static int[] axisD;

    /**
     * Side length of the state-8 arrow triangles, made by converting 10 with GameScreen.toScreenX;
     * it is fixed per instance.
     */
    private int ballSize = GameScreen.toScreenX(10);
    /**
     * Sum of Application.d_2 since the target ball last changed or the warning last fired. Below
     * 131072 the panel slides in; above it the panel slides back out.
     */
    private static int dropTimer;
    /**
     * Horizontal offset of the next-ball panel in 16.16 fixed point, clamped to 0..6291456 (0..96
     * whole pixels). It is added to the x coordinate, so 0 is fully shown and the maximum pushes
     * the panel 96 pixels to the right.
     */
    private static int dropHeight;
    /**
     * Ball index the panel last showed. When the target differs from it, dropTimer restarts.
     */
    private static int labelOffset;

    public static String[] playerNames;
    public static String scoreLine;
    public static Bounds[] nameImages;
    public static Bounds scoreImage;
    /**
     * One scratch Bounds reused for all three bar strings. Each draw overwrites its width, height,
     * x and y before use, so no value carries over between strings.
     */
    private static Bounds textStyle;

    public static int[] anchorPoint;
    public static int[] arcTo;
    public static int[] anchorPos;
    
    /**
     * Ball currently aimed at, or -1 for none. It feeds the wrong-ball warning in drawNextBall.
     */
    private static int aimBallIndex;
    /**
     * When true, the left name is drawn at a width scaled by bounceAmount instead of its full
     * measured width.
     */
    public static boolean leftLabelChanged;
    
    /**
     * When true, the right name is shifted by a share of its width set by bounceAmount.
     */
    public static boolean playerTwoBounce;
    /**
     * 16.16 scale factor for the name bounce; 65536 means full size and no shift.
     */
    private static int bounceAmount;

    /**
     * Draws the overlay for the current state. l5 is a top margin of one eighth of the screen
     * height, rows below it are spaced one label height apart, and i6 is the bottom prompt row.
     * For example, with screenHeight 320 and label height 16, l5 is 40, row 3 is at 88 and i6 is
     * 264. After the switch it always draws the label, and it may also draw the next-ball panel,
     * the clock and the hint box.
     */
    private void drawStatus(final Graphics graphics) {
        final int l5 = GameScreen.screenHeight / 8;
        final int height = GameUi.label.getHeight();
        final int i6 = GameScreen.screenHeight - height - l5;
        // States 4, 6 and 7 fall to default and draw nothing here, but the footer after the switch
        // still runs for them.
        switch (GameUi.state.state) {
            case 0: {
                if (!GameState.aimAssist) {
                    this.drawCenteredLabel(graphics, GameUi.label, "YOUR SHOT", l5);
                }
                // Frame 1 is used only against the computer (aimMode 1) when turnSide is not 0;
                // every other case shows frame 0.
                int portraitFrame = 0;
                if (GameState.aimMode == 1) {
                    portraitFrame = (GameState.turnSide == 0) ? 0 : 1;
                }
                // Subtraction binds tighter than the shift, so this centres the portrait: width
                // 240 with a 64-pixel frame gives (240-64)>>1 = 88.
                final int portraitX = GameScreen.screenWidth - Opponents.portraitImage.frameWidth(0) >> 1;
                final int portraitY = l5 + height * 3;
                PortraitSprite.drawWithBorder(graphics, Opponents.portraitImage, portraitFrame, portraitX, portraitY, null);
                if (GameState.aimMode == 1) {
                    // The caption under frame 1 is the opponent's short name for the current
                    // level; under frame 0 it is entry 0 of the same table.
                    this.drawCenteredLabel(graphics, Assets.smallFont, Opponents.opponentShortNames[(portraitFrame == 1) ? GameState.level : 0], portraitY + Opponents.portraitImage.frameHeight(0) + 4);
                }
                else {
                    this.drawCenteredLabel(graphics, Assets.smallFont, new StringBuffer().append("PLAYER ").append(GameState.turnSide + 1).toString(), portraitY + Opponents.portraitImage.frameHeight(0) + 4);
                }
                // Only the first true flag among placingCueBall, freeBall and snookered is shown
                // on row 8; if none is true and hideRemaining is false, row 8 shows the concede
                // text or the points left.
                if (GameState.placingCueBall) {
                    this.drawCenteredLabel(graphics, Assets.smallFont, "PLACE CUE BALL", l5 + height * 8);
                }
                else if (GameState.freeBall) {
                    this.drawCenteredLabel(graphics, Assets.smallFont, "FREE BALL", l5 + height * 8);
                }
                else if (GameState.snookered) {
                    this.drawCenteredLabel(graphics, Assets.smallFont, "SNOOKERED", l5 + height * 8);
                }
                else if (!GameState.hideRemaining) {
                    if (GameState.aimAssist) {
                        this.drawCenteredLabel(graphics, Assets.smallFont, "I CONCEDE", l5 + height * 8);
                    }
                    else {
                        final int pointsLeft = GameState.pointsLeftOnTable();
                        this.drawCenteredLabel(graphics, Assets.smallFont, new StringBuffer().append(pointsLeft).append(" LEFT ON TABLE").toString(), l5 + height * 8);
                    }
                }
                // Leaves unless animTime is above 8192 or gamePhase is 0 or 2. After that,
                // aimAssist shows "THINKING..." and otherwise the prompt shows only in phase 0.
                if (GameUi.animTime <= 8192 && GameUi.gamePhase != 0 && GameUi.gamePhase != 2) {
                    break;
                }
                if (GameState.aimAssist) {
                    this.drawCenteredLabel(graphics, Assets.smallFont, "THINKING...", i6);
                    break;
                }
                if (GameUi.gamePhase == 0) {
                    this.drawCenteredLabel(graphics, Assets.smallFont, "PRESS 5 OR FIRE", i6);
                }
                break;
            }
            case 1: {
                this.drawAimOverlay(graphics);
                break;
            }
            case 2: {
                this.drawCueOverlay(graphics);
                break;
            }
            case 3: {
                this.drawCueOverlay(graphics);
                // The power overlay is drawn after the cue overlay so it sits on top of it.
                this.drawPowerOverlay(graphics);
                break;
            }
            case 5: {
                // Result rows for an ordinary frame shot. Each row waits for its own stateTicks
                // threshold, spaced 32768 apart: for a foul, "FOUL" appears after 32768, the
                // opponent's name and points after 65536, "BREAK:" after 98304 and its value after
                // 131072.
                if (GameState.shotType == 0) {
                    if (GameUi.scoreDelta < 0) {
                        if (GameUi.gamePhase == 2 || GameUi.state.stateTicks > 32768) {
                            this.drawCenteredLabel(graphics, GameUi.label, "FOUL", l5 + height * 2);
                        }
                        if (GameUi.gamePhase == 2 || GameUi.state.stateTicks > 65536) {
                            // The points of a foul go to the other player, so the name is taken
                            // from index 1 - turnSide.
                            this.drawCenteredLabel(graphics, GameUi.label, GameUi.playerNames[1 - GameState.turnSide], l5 + height * 3);
                            // scoreDelta is negative in this branch, so the ternary always gives
                            // its magnitude: -4 is shown as "+4".
                            this.drawCenteredLabel(graphics, GameUi.label, new StringBuffer().append("+").append((GameUi.scoreDelta < 0) ? (-GameUi.scoreDelta) : GameUi.scoreDelta).toString(), l5 + height * 4);
                        }
                        if (GameUi.breakScore > 0) {
                            if (GameUi.gamePhase == 2 || GameUi.state.stateTicks > 98304) {
                                this.drawCenteredLabel(graphics, GameUi.label, "BREAK:", l5 + height * 5);
                            }
                            if (GameUi.gamePhase == 2 || GameUi.state.stateTicks > 131072) {
                                this.drawCenteredLabel(graphics, GameUi.label, new StringBuffer().append("").append(GameUi.breakScore).toString(), l5 + height * 6);
                            }
                        }
                    }
                    else if (GameUi.scoreDelta == 0) {
                        if (GameUi.breakScore > 0) {
                            if (GameUi.gamePhase == 2 || GameUi.state.stateTicks > 32768) {
                                this.drawCenteredLabel(graphics, GameUi.label, "BREAK:", l5 + height * 5);
                            }
                            if (GameUi.gamePhase == 2 || GameUi.state.stateTicks > 65536) {
                                this.drawCenteredLabel(graphics, GameUi.label, new StringBuffer().append("").append(GameUi.breakScore).toString(), l5 + height * 6);
                            }
                        }
                        else {
                            if (GameUi.gamePhase == 2 || GameUi.state.stateTicks > 32768) {
                                this.drawCenteredLabel(graphics, GameUi.label, "NOTHING", l5 + height * 5);
                                this.drawCenteredLabel(graphics, GameUi.label, "POTTED", l5 + height * 6);
                            }
                        }
                    }
                    else {
                        if (GameUi.gamePhase == 2 || GameUi.state.stateTicks > 32768) {
                            this.drawCenteredLabel(graphics, GameUi.label, "BREAK:", l5 + height * 6);
                        }
                        if (GameUi.gamePhase == 2 || GameUi.state.stateTicks > 65536) {
                            this.drawCenteredLabel(graphics, GameUi.label, new StringBuffer().append("").append(GameUi.breakScore).toString(), l5 + height * 7);
                        }
                    }
                    // The closing prompt shows only in phase 0 after 147456 ticks. It becomes
                    // "THINKING..." only on an ordinary shot with aimAssist on when neither
                    // firstTurn nor played is set.
                    if (GameUi.gamePhase == 0 && GameUi.state.stateTicks > 147456) {
                        if (GameState.shotType == 0 && GameState.aimAssist && !GameState.firstTurn && !GameState.played) {
                            this.drawCenteredLabel(graphics, Assets.smallFont, "THINKING...", i6);
                        }
                        else {
                            this.drawCenteredLabel(graphics, Assets.smallFont, "PRESS 5 OR FIRE", i6);
                        }
                    }
                }
                // The retry panel is shown only for shotType 3, or for shotType 4 when it is not
                // the first turn; every other shot leaves here.
                if (GameState.shotType != 3 && (GameState.shotType != 4 || GameState.firstTurn)) {
                    break;
                }
                if (GameUi.state.stateTicks > 32768) {
                    // replayPhase 0 is the first try after the demonstration. Any other value is a
                    // retry, and row 8 gives the reason: the wrong start if sameStart is false,
                    // otherwise the wrong cue ball contact if sameCue is false.
                    if (GameState.replayPhase == 0) {
                        this.drawCenteredLabel(graphics, GameUi.label, "NOW YOU TRY", l5 + height * 2);
                        this.drawCenteredLabel(graphics, Assets.smallFont, "YOU HAVE", l5 + height * 4);
                        this.drawCenteredLabel(graphics, Assets.smallFont, new StringBuffer().append("").append(GameState.shotCountdown).toString(), l5 + height * 5);
                        this.drawCenteredLabel(graphics, Assets.smallFont, "ATTEMPTS LEFT", l5 + height * 6);
                    }
                    else {
                        this.drawCenteredLabel(graphics, GameUi.label, "BAD LUCK", l5 + height * 2);
                        this.drawCenteredLabel(graphics, Assets.smallFont, "YOU HAVE", l5 + height * 4);
                        this.drawCenteredLabel(graphics, Assets.smallFont, new StringBuffer().append("").append(GameState.shotCountdown).toString(), l5 + height * 5);
                        // The singular wording is used only when exactly one attempt remains.
                        if (GameState.shotCountdown == 1) {
                            this.drawCenteredLabel(graphics, Assets.smallFont, "ATTEMPT LEFT", l5 + height * 6);
                        }
                        else {
                            this.drawCenteredLabel(graphics, Assets.smallFont, "ATTEMPTS LEFT", l5 + height * 6);
                        }
                        if (!GameState.sameStart) {
                            this.drawCenteredLabel(graphics, Assets.smallFont, "POT CORRECT BALLS!", l5 + height * 8);
                        }
                        else if (!GameState.sameCue) {
                            this.drawCenteredLabel(graphics, Assets.smallFont, "HIT RIGHT BALL!", l5 + height * 8);
                        }
                    }
                }
                // This prompt does not check gamePhase; it waits for 131072 ticks in every phase.
                if (GameUi.state.stateTicks > 131072) {
                    this.drawCenteredLabel(graphics, Assets.smallFont, "PRESS 5 OR FIRE", i6);
                    break;
                }
                break;
            }
            case 8: {
                // highlightFlag chooses between two packed RGB colours for every arrow drawn in
                // this state.
                final int color = this.highlightFlag ? 16776960 : 12566272;
                // ballBarMode 0 draws only this downward arrow, mode 1 draws all four arrows, and
                // mode 2 draws the upward arrow and the two side arrows. Each position comes from
                // scaleFixed given barTopOffset and two end values.
                if (GameUi.ballBarMode == 0 || GameUi.ballBarMode == 1) {
                    final int i7 = this.scaleFixed(GameUi.barTopOffset, GameScreen.screenHeight, SnookerGame2.barTop - this.ballSize);
                    this.drawTriangle(graphics, GameScreen.screenWidth / 2 - this.ballSize / 2, i7, GameScreen.screenWidth / 2 + this.ballSize / 2, i7, GameScreen.screenWidth / 2, i7 + this.ballSize, color);
                }
                if (GameUi.ballBarMode == 1 || GameUi.ballBarMode == 2) {
                    final int j7 = this.scaleFixed(GameUi.barTopOffset, -this.ballSize, 0);
                    this.drawTriangle(graphics, GameScreen.screenWidth / 2 - this.ballSize / 2, j7 + this.ballSize, GameScreen.screenWidth / 2 + this.ballSize / 2, j7 + this.ballSize, GameScreen.screenWidth / 2, j7, color);
                }
                if (GameUi.ballBarMode == 1 || GameUi.ballBarMode == 2) {
                    final int k7 = this.scaleFixed(GameUi.barTopOffset, -this.ballSize, 0);
                    final int l7 = this.scaleFixed(GameUi.barTopOffset, GameScreen.screenWidth + this.ballSize, GameScreen.screenWidth);
                    // Left arrow with its tip at k7 pointing left, and right arrow with its tip at
                    // l7 pointing right, both centred on half the screen height.
                    this.drawTriangle(graphics, k7 + this.ballSize, GameScreen.screenHeight / 2 - this.ballSize / 2, k7 + this.ballSize, GameScreen.screenHeight / 2 + this.ballSize / 2, k7, GameScreen.screenHeight / 2, color);
                    this.drawTriangle(graphics, l7 - this.ballSize, GameScreen.screenHeight / 2 - this.ballSize / 2, l7 - this.ballSize, GameScreen.screenHeight / 2 + this.ballSize / 2, l7, GameScreen.screenHeight / 2, color);
                    break;
                }
                break;
            }
            case 9: {
                // States 9 and 10 draw the same ring around the active ball; only the fifth
                // argument differs, 147456 here against 110592 in state 10.
                this.drawRing(graphics, GameState.ballPos[GameUi.activeBall][0], GameState.ballPos[GameUi.activeBall][1], 73728, 147456, ballColour(GameUi.activeBall));
                break;
            }
            case 10: {
                this.drawRing(graphics, GameState.ballPos[GameUi.activeBall][0], GameState.ballPos[GameUi.activeBall][1], 73728, 110592, ballColour(GameUi.activeBall));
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
                    this.drawCenteredLabel(graphics, Assets.smallFont, "PRESS 5 OR FIRE", i6);
                    break;
                }
                break;
            }
            case 12: {
                if (GameState.shotType == 0) {
                    String s1;
                    // foulTarget -1 means the frame ended without a concession. Ties go to the
                    // first side: scores of 50 and 50 show "PLAYER 1 WINS", or "YOU WIN" against
                    // the computer.
                    if (GameState.foulTarget == -1) {
                        s1 = ((GameState.aimMode == 0) ? ((GameState.scores[0] >= GameState.scores[1]) ? "PLAYER 1 WINS" : "PLAYER 2 WINS") : ((GameState.scores[0] >= GameState.scores[1]) ? "YOU WIN" : "YOU LOSE"));
                        if (GameUi.gamePhase == 2 || GameUi.state.stateTicks > 32768) {
                            this.drawCenteredLabel(graphics, GameUi.label, s1, l5 + height * 2);
                        }
                    }
                    else {
                        // In two-player mode the conceding side is named from turnSide; against
                        // the computer it is "YOU" when foulTarget is 0 and the opponent's short
                        // name otherwise.
                        s1 = ((GameState.aimMode == 0) ? ((GameState.turnSide == 0) ? "PLAYER 1" : "PLAYER 2") : (GameState.foulTarget == 0) ? "YOU" : Opponents.opponentShortNames[GameState.level]);
                        if (GameUi.gamePhase == 2 || GameUi.state.stateTicks > 32768) {
                            this.drawCenteredLabel(graphics, GameUi.label, s1, l5 + height);
                            this.drawCenteredLabel(graphics, GameUi.label, "CONCEDED!", l5 + height * 2);
                        }
                    }
                    if (GameUi.gamePhase == 2 || GameUi.state.stateTicks > 98304) {
                        this.drawCenteredLabel(graphics, GameUi.label, "SCORE", l5 + height * 4);
                    }
                    if (GameUi.gamePhase == 2 || GameUi.state.stateTicks > 131072) {
                        this.drawCenteredLabel(graphics, GameUi.label, new StringBuffer().append("").append(GameState.scores[0]).append(" : ").append(GameState.scores[1]).toString(), l5 + height * 5);
                        // The two portraits are centred on row 5 at one eighth and seven eighths
                        // of the width: with width 240, l8 is 30, so the centres are at x 30 and x
                        // 210.
                        final int j8 = Opponents.portraitImage.frameWidth(0) >> 1;
                        final int k8 = Opponents.portraitImage.frameHeight(0) >> 1;
                        final int l8 = GameScreen.screenWidth >> 3;
                        PortraitSprite.drawWithBorder(graphics, Opponents.portraitImage, 0, l8 - j8, l5 + height * 5 - k8, null);
                        // The right portrait shows the opponent's frame only against the computer;
                        // in two-player mode both sides show frame 0.
                        PortraitSprite.drawWithBorder(graphics, Opponents.portraitImage, (GameState.aimMode == 1) ? 1 : 0, l8 * 7 - j8, l5 + height * 5 - k8, null);
                    }
                    if (GameUi.trickMode) {
                        if (GameUi.gamePhase == 2 || GameUi.state.stateTicks > 163840) {
                            this.drawCenteredLabel(graphics, GameUi.label, "FRAMES", l5 + height * 7);
                        }
                        if (GameUi.gamePhase == 2 || GameUi.state.stateTicks > 196608) {
                            this.drawCenteredLabel(graphics, GameUi.label, new StringBuffer().append("").append(GameUi.shotTotals[0]).append(" (").append(GameUi.powerLevel).append(") ").append(GameUi.shotTotals[1]).toString(), l5 + height * 8);
                        }
                    }
                }
                if (GameState.shotType == 2) {
                    if (GameUi.gamePhase == 2 || GameUi.state.stateTicks > 32768) {
                        this.drawCenteredLabel(graphics, GameUi.label, "TIME CHALLENGE", l5 + height);
                    }
                    if (GameUi.gamePhase == 2 || GameUi.state.stateTicks > 98304) {
                        if (GameState.challengeResult == 1) {
                            this.drawCenteredLabel(graphics, GameUi.label, "YOU WON", l5 + height * 3);
                            if (GameUi.gamePhase == 2 || GameUi.state.stateTicks > 131072) {
                                // bailTimer is in milliseconds, and integer division drops the
                                // remainder: 12345 shows "12 SECS SPARE!".
                                this.drawCenteredLabel(graphics, Assets.smallFont, new StringBuffer().append("").append(GameState.bailTimer / 1000).append(" SECS SPARE!").toString(), l5 + height * 5);
                            }
                        }
                        else if (GameState.foulTarget == 0) {
                            this.drawCenteredLabel(graphics, GameUi.label, "YOU", l5 + height * 3);
                            this.drawCenteredLabel(graphics, GameUi.label, "CONCEDED!", l5 + height * 4);
                        }
                        else {
                            this.drawCenteredLabel(graphics, GameUi.label, "OUT OF TIME", l5 + height * 4);
                        }
                    }
                }
                if (GameState.shotType == 3) {
                    // replayPhase 2 is the success case for both the trick branch and the talent
                    // branch; any other value gives the failure text.
                    if (GameState.replayPhase == 2) {
                        if (GameUi.gamePhase == 2 || GameUi.state.stateTicks > 32768) {
                            this.drawCenteredLabel(graphics, GameUi.label, "WELL DONE", l5 + height * 2);
                        }
                        if (GameUi.gamePhase == 2 || GameUi.state.stateTicks > 65536) {
                            this.drawCenteredLabel(graphics, GameUi.label, "TRICK COMPLETE", l5 + height * 4);
                        }
                    }
                    else {
                        if (GameUi.gamePhase == 2 || GameUi.state.stateTicks > 32768) {
                            this.drawCenteredLabel(graphics, GameUi.label, "UNLUCKY", l5 + height * 2);
                        }
                        if (GameUi.gamePhase == 2 || GameUi.state.stateTicks > 65536) {
                            this.drawCenteredLabel(graphics, GameUi.label, "MAYBE NEXT TIME", l5 + height * 4);
                        }
                    }
                }
                if (GameState.shotType == 4) {
                    if (GameState.replayPhase == 2) {
                        if (GameUi.gamePhase == 2 || GameUi.state.stateTicks > 32768) {
                            this.drawCenteredLabel(graphics, GameUi.label, "WELL DONE", l5 + height * 2);
                        }
                        if (GameUi.gamePhase == 2 || GameUi.state.stateTicks > 65536) {
                            this.drawCenteredLabel(graphics, GameUi.label, "TALENT COMPLETE", l5 + height * 4);
                        }
                    }
                    else {
                        if (GameUi.gamePhase == 2 || GameUi.state.stateTicks > 32768) {
                            this.drawCenteredLabel(graphics, GameUi.label, "MAYBE NEXT TIME", l5 + height * 2);
                        }
                        if (GameUi.gamePhase == 2 || GameUi.state.stateTicks > 65536) {
                            this.drawCenteredLabel(graphics, GameUi.label, "TALENT FAILED", l5 + height * 4);
                        }
                    }
                }
                // In practice mode the two player names fill rows 7 and 8, at the same time steps
                // the trick-mode frame totals use.
                if (GameUi.practiceMode) {
                    if (GameUi.gamePhase == 2 || GameUi.state.stateTicks > 163840) {
                        this.drawCenteredLabel(graphics, Assets.smallFont, GameUi.playerNameOne, l5 + height * 7);
                    }
                    if (GameUi.gamePhase == 2 || GameUi.state.stateTicks > 196608) {
                        this.drawCenteredLabel(graphics, Assets.smallFont, GameUi.playerNameTwo, l5 + height * 8);
                    }
                }
                // This prompt ignores gamePhase and waits for 196608 ticks, the last of the
                // staggered thresholds above.
                if (GameUi.state.stateTicks > 196608) {
                    this.drawCenteredLabel(graphics, Assets.smallFont, "PRESS 5 OR FIRE", i6);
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
        if (GameState.shotType == 0 || GameState.shotType == 2) {
            this.drawNextBall(graphics);
        }
        // Clock for shotType 2, hidden from state 11 onward. 125000 ms gives 2 minutes and 5
        // seconds; the seconds are passed to Application.a with 2 and '0' before being appended
        // after the colon.
        if (GameState.shotType == 2 && GameUi.state.state < 11) {
            final int k6 = GameState.bailTimer / 1000 % 60;
            final int i5 = GameState.bailTimer / 60000;
            final String s2 = new StringBuffer().append("").append(i5).append(":").append(Application.a(k6, 2, '0')).toString();
            GameUi.label.draw(graphics, s2, GameUi.aimDial.frameWidth(0), 0, GameScreen.viewport);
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
     * Puts the next-ball panel fully off to the side (dropHeight at its 6291456 maximum).
     * labelOffset -1 differs from every ball index 0–7, so the next drawNextBall call with a real
     * target restarts dropTimer.
     */
    private static void resetDropState() {
        GameUi.dropTimer = 0;
        GameUi.dropHeight = 6291456;
        GameUi.labelOffset = -1;
    }

    /**
     * Draws the right-hand panel: the sprite of the ball to hit next, a "NEXT:" caption beside it
     * and a name row underneath. It is skipped when autoRetry is set, when lastKey is 5, or in any
     * state from 5 upward other than 10.
     */
    private void drawNextBall(final Graphics graphics) {
        if (GameUi.autoRetry || (GameUi.state.state >= 5 && GameUi.state.state != 10) || GameUi.lastKey == 5) {
            return;
        }
        // Warn when the aimed ball is not the one that should be hit next
        final boolean flag = GameUi.state.state >= 1 && GameUi.state.state <= 3 && GameUi.aimBallIndex != -1 && (GameState.targetBall != 0 || GameUi.aimBallIndex <= 6) && ((GameState.inHand && GameUi.aimBallIndex > 6) || GameState.targetBall != GameUi.aimBallIndex);
        int i = GameState.targetBall;
        // A target of 0 is shown as index 7, so both the sprite and the name come from the last
        // entries of their arrays.
        if (i == 0) {
            i = 7;
        }
        // The panel moves only in phase 0; in other phases it stays at its last offset.
        if (GameUi.gamePhase == 0) {
            // While the warning flag holds, dropTimer is reset on every call, so the panel stays
            // in view for as long as the wrong ball is aimed at.
            if (i != GameUi.labelOffset || flag) {
                GameUi.dropTimer = 0;
                GameUi.labelOffset = i;
            }
            // Each call moves the offset by 192 × Application.d_2 toward 0 during the first 131072
            // of dropTimer, then back toward the maximum after that.
            GameUi.dropTimer += Application.d_2;
            if (GameUi.dropTimer > 131072 && GameUi.dropHeight < 6291456) {
                GameUi.dropHeight += 96 * Application.d_2 * 2;
            }
            if (GameUi.dropTimer < 131072 && GameUi.dropHeight > 0) {
                GameUi.dropHeight -= 96 * Application.d_2 * 2;
            }
            // Clamps the offset, because one step can overshoot either end of 0..6291456.
            GameUi.dropHeight = ((GameUi.dropHeight < 0) ? 0 : ((GameUi.dropHeight > 6291456) ? 6291456 : GameUi.dropHeight));
        }
        // 16.16 fixed point to whole pixels
        final int j = (GameUi.dropHeight < 0) ? (-(-GameUi.dropHeight >> 16)) : (GameUi.dropHeight >> 16);
        // Frame index for the ball sprites, from integer division: a spriteWidth of 14 gives frame
        // 8.
        final int k = GameUi.ballSprites[0].spriteWidth * 4 / 7;
        final int l = GameUi.label.getHeight();
        // Puts the sprite against the right screen edge once the offset is 0.
        final int i2 = GameScreen.screenWidth - GameUi.ballSprites[0].frameWidth(k);
        if (i != -1) {
            GameUi.ballSprites[i].draw(graphics, k, j + i2, 0);
        }
        final String s = "NEXT: ";
        final short word0 = Assets.smallFont.measure(s).width;
        // The width is measured with a trailing space, so drawing "NEXT:" that far left of the
        // sprite leaves a gap before the ball.
        Assets.smallFont.draw(graphics, "NEXT:", j + i2 - word0, 0, GameScreen.viewport);
        String s2 = "";
        // For the lower row, FREE BALL comes first, then COLOURS when inHand is set, then the
        // ball's name. With none of these the string is empty and nothing shows.
        if (GameState.freeBall) {
            s2 = "FREE BALL";
        }
        else if (GameState.inHand) {
            s2 = "COLOURS";
        }
        else if (i != -1) {
            s2 = GameUi.colourNames[i];
        }
        final short word2 = Assets.smallFont.measure(s2).width;
        Assets.smallFont.draw(graphics, s2, j + GameScreen.screenWidth - word2, l, GameScreen.viewport);
        // Both markers are centred horizontally over the sprite: "?" when there is no target and
        // "!" when the wrong-ball warning holds.
        if (this.highlightFlag) {
            if (i == -1) {
                final String s3 = "?";
                final short word3 = Assets.smallFont.measure(s3).width;
                Assets.smallFont.draw(graphics, s3, j + GameScreen.screenWidth - (GameUi.ballSprites[0].frameWidth(k) >> 1) - (word3 >> 1), 0, GameScreen.viewport);
            }
            else if (flag) {
                final String s4 = "!";
                final short word4 = GameUi.label.measure(s4).width;
                GameUi.label.draw(graphics, s4, j + GameScreen.screenWidth - (GameUi.ballSprites[0].frameWidth(k) >> 1) - (word4 >> 1), 0, GameScreen.viewport);
            }
        }
    }

    /**
     * Sets both bar names for the current mode and measures them again. If no branch matches
     * (two-player mode with stage not 0 and gameMode not 2), playerNames[1] keeps its previous
     * value.
     */
    private static void resetPlayerNames() {
        if (GameState.aimMode == 0) {
            GameUi.playerNames[0] = "P-ONE";
        }
        else {
            GameUi.playerNames[0] = "RONNIE";
        }

        if (SnookerGame2.gameMode == 2) {
            GameUi.playerNames[1] = "SURVIVAL";
        }
        else if (GameState.aimMode == 1) {
            if (SnookerGame2.gameMode == 4) {
                GameUi.playerNames[1] = "REPLAY";
            }
            else {
                GameUi.playerNames[1] = Opponents.opponentShortNames[GameState.level];
            }
        }
        else if (GameState.aimMode == 0 && SnookerGame2.stage == 0) {
            if (GameState.shotType == 1) {
                GameUi.playerNames[1] = "PRACTICE";
            }
            else {
                GameUi.playerNames[1] = "P-TWO";
            }
        }
        // The measured Bounds drive the bar layout, so they must be refreshed whenever either name
        // changes.
        GameUi.nameImages[0] = SnookerGame2.barFont.measure(GameUi.playerNames[0]);
        GameUi.nameImages[1] = SnookerGame2.barFont.measure(GameUi.playerNames[1]);
    }

    /**
     * Replaces the right-hand name and measures it again so the bar's layout stays consistent with
     * the new text.
     */
    public static void setPlayerTwoName(final String s) {
        GameUi.playerNames[1] = s;
        GameUi.nameImages[1] = SnookerGame2.barFont.measure(GameUi.playerNames[1]);
    }

    /**
     * Marks whose turn it is by putting an arrow on that player's side: ">12 - 7" when turnSide is
     * 0, "12 - 7<" otherwise. The string is measured so the bar can centre it.
     */
    public static void updateScoreLine() {
        if (GameState.turnSide == 0) {
            GameUi.scoreLine = new StringBuffer().append(">").append(GameState.scores[0]).append(" - ").append(GameState.scores[1]).toString();
        }
        else {
            GameUi.scoreLine = new StringBuffer().append("").append(GameState.scores[0]).append(" - ").append(GameState.scores[1]).append("<").toString();
        }
        GameUi.scoreImage = SnookerGame2.barFont.measure(GameUi.scoreLine);
    }

    /**
     * Draws the score string in the middle of the bottom strip, the left name just before it and
     * the right name just after it. The vertical position centres a small-font row inside a strip
     * as tall as titleSprite.
     */
    private static void drawScoreLine(final Graphics graphics) {
        final int i = GameScreen.screenHeight - Assets.titleSprite.frameHeight(0) + (Assets.titleSprite.frameHeight(0) - Assets.smallFont.getHeight()) / 2;
        final int j = GameScreen.screenWidth - GameUi.textStyle.width >> 1;
        final int k = 0;
        GameUi.textStyle.width = GameUi.scoreImage.width;
        GameUi.textStyle.height = GameUi.scoreImage.height;
        GameUi.textStyle.x = (short)j;
        GameUi.textStyle.y = (short)i;
        // Right edge of the score string; the right name starts 2 converted units past it.
        final int l = j + GameUi.textStyle.width;
        SnookerGame2.barFont.draw(graphics, GameUi.scoreLine, GameUi.textStyle.x, GameUi.textStyle.y, GameUi.textStyle);
        // Name widths are scaled by a 16.16 bounce factor
        final int i2 = GameUi.leftLabelChanged ? GameUi.bounceAmount : 65536;
        // Scales the left name's width by the 16.16 factor, rounding toward zero for negative
        // products: a factor of 32768 and a width of 60 give 30. Placing it at j minus that width
        // keeps the name's right edge 2 units from the score.
        GameUi.textStyle.width = (short)((i2 * GameUi.nameImages[0].width < 0) ? (-(-(i2 * GameUi.nameImages[0].width) >> 16)) : (i2 * GameUi.nameImages[0].width >> 16));
        GameUi.textStyle.height = GameUi.nameImages[0].height;
        GameUi.textStyle.x = (short)(j - GameUi.textStyle.width - GameScreen.toScreenX(2));
        GameUi.textStyle.y = (short)i;
        SnookerGame2.barFont.draw(graphics, GameUi.playerNames[0], GameUi.textStyle.x, GameUi.textStyle.y, GameUi.textStyle);
        // The right name keeps its full width and is instead moved left by (65536 - j2) × width >>
        // 16: a factor of 49152 and a width of 40 move it 10 pixels.
        final int j2 = GameUi.playerTwoBounce ? GameUi.bounceAmount : 65536;
        GameUi.textStyle.width = GameUi.nameImages[1].width;
        GameUi.textStyle.height = GameUi.nameImages[1].height;
        GameUi.textStyle.x = (short)(l + GameScreen.toScreenX(2));
        GameUi.textStyle.y = (short)i;
        SnookerGame2.barFont.draw(graphics, GameUi.playerNames[1], GameUi.textStyle.x - ((65536 - j2) * GameUi.textStyle.width < 0 ? (-(-((65536 - j2) * GameUi.textStyle.width) >> 16)) : ((65536 - j2) * GameUi.textStyle.width >> 16)), GameUi.textStyle.y, GameUi.textStyle);
    }

    /**
     * The status text is drawn last so that it paints over the labels and the score bar.
     */
    private void drawFrame(final Graphics graphics) {
        GameUi.drawLabels(graphics);
        GameUi.drawScoreLine(graphics);
        this.drawStatus(graphics);
    }
}
