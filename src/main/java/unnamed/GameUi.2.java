/*
 * Runs the snooker match screen: it starts games and venues, drives timed transitions between game
 * states, records and plays back shot replays, and moves the camera to follow the action. Shared
 * static state ties it together: state is the SnookerGame whose state number selects the help
 * text, camera behaviour and transitions, and SnookerGame.moving is the replay cursor. queueShot
 * arms a transition, stepAnimation ramps aimAngle and applies the queued state when the ramp ends,
 * and setPhase prepares fields for whichever state is entered. Replays are lists of byte[]
 * snapshots from state.saveState(), stored in currentReplay, copied to bestBreak and serialized
 * with one-byte counts and lengths. updateAim picks a world point each frame and aimAtPoint
 * scrolls the viewport toward it at a speed scaled by Application.frameDelta.
 */
package unnamed;

import com.slg.j2me.game.GameApp;
import com.slg.j2me.lib.sys.Application;

import java.io.DataInputStream;
import java.util.Vector;
import javax.microedition.lcdui.Image;

public final class GameUi
extends
GameScreen
implements
Handler {
    public static SnookerGame state;
    public static boolean practiceMode = false;
    public static int frameCounter = 0;
    public static int selectedBall = -1;
    /**
     * Two running totals, both cleared together by resetAimDelta.
     */
    public static int[] shotTotals = new int[2];

    public static int powerLevel = 1;
    public static int aimStep = 64;
    public static int cueOffsetX = 0;
    public static int cueOffsetY = 0;
    /**
     * Passed to state.startShot with the cue offsets on every replayed shot; resetSpin and
     * setPhase(0) restore it to 0x8000.
     */
    public static int fixedOne = 0x8000;
    public static Overlay overlay;
    public static Image mainImage;
    public static Image altImage;
    private static Sprite2 layerA;
    private static Sprite2 cueSprite2;

    private static Sprite2 aimDial;
    public static BitmapFont label;

    /**
     * Indexed by the mode argument of buildReplayPath; entry 0 is an empty name.
     */
    public static final String[] gameModeNames = new String[]{"", "practice", "time", "trick", "talent", "venue"};
    /**
     * Read by selectVenue as the bail timer for mode 2, indexed by the venue number.
     */
    public static final int[] modeScores = new int[]{140000, 150000, 115000, 160000, 100000, 90000, 100000};
    /**
     * Read by selectVenue as the aim tolerance for mode 4, indexed by the venue number.
     */
    public static final int[] messageOffsets = new int[]{393216, 3145728, 0, 0, 0, 0, 196608, 1048576};
    private static int[] scratchVec = new int[4];
    public static boolean dialogOpen = false;
    public static boolean dialogClosing = false;
    public static InfoPanel messageBox;

    public static ClipView normalPalette = new ClipView(false);
    public static ClipView menuPlayer = new ClipView(true);
    public static ClipView cameraLook = new ClipView(true);
    public static int cameraMode = 0;
    public static int aimMode = 0;
    public static boolean autoAim = true;
    public static int attemptState = 1;
    public static int ballAnimState = 0;
    public static int activeBall = 0;
    public static int scoreDelta = 0;
    public static int breakScore = 0;
    /**
     * Only ever set to zero, by beginGame.
     */
    private static int pendingShots = 0;
    public int currentBall = -1;

    public static int lastKey = -1;
    /**
     * Transition phase read by stepAnimation: 1 ramps aimAngle up, 2 ramps it down and then
     * applies lastKey, 0 holds aimAngle at 65536.
     */
    public static int gamePhase = 1;
    public static int animTime = 0;
    public static int aimAngle = 0;
    public static byte[] frameData;
    public static int maxFrame = 0;
    public static byte[] lastSnapshot;
    public static byte[] currentSnapshot;
    /**
     * Snapshots of the current break, each a byte[] from state.saveState(); SnookerGame.moving
     * indexes it during playback.
     */
    public static Vector currentReplay = new Vector();
    /**
     * Holds the same byte[] objects as currentReplay at the moment the highest maxFrame was
     * reached.
     */
    public static Vector bestBreak = new Vector();

    public static int idleTicks = 0;
    private static int idleTicks2 = 0;
    private static boolean idleFlag = false;
    public static int clipTimer = 0;
    /**
     * Groups of camera indexes; pickBestPocket picks one camera from the group that findPocketHit
     * returns.
     */
    private static final int[][] tableBallIndexes;
    public static int cameraY;
    public static int cameraRange;
    public static int dropOffset;
    public static int bottomOffset;
    /**
     * Per camera, row 2 is read as the viewing direction and row 3 as the camera position by
     * isNearPocket.
     */
    public static int[][][] cameraMatrices;
    private static int currentCamera;
    private static int[] focusPoint;
    private static int[] scratchPos;
    public static int[] anchorPoint;
    public static int[] anchorPos;
    private static int aimBallIndex;
    public static boolean aimLocked;
    public static int[] ballIds;
    private static int[] projectedCorners;
    private static int[][] cornerPoints;
    public static boolean isDirty;

    /**
     * Clear both shot totals
     */
    public static void resetAimDelta() {
        shotTotals[0] = 0;
        shotTotals[1] = 0;
    }

    /**
     * Pick a random aim step and clear the cue offsets
     */
    private static void resetSpin() {
        aimStep = SnookerGame.randomInRange(60, 68);
        cueOffsetX = 0;
        cueOffsetY = 0;
        fixedOne = 0x8000;
    }

    /**
     * Reset the match state and start a new game
     *
     * @param mode selection to start with
     */
    public final void beginGame(int mode) {
        // The selection doubles as the flag isMatchEnded tests for -1.
        selectedBall = mode;
        dialogOpen = false;
        dialogClosing = false;
        isDirty = true;
        currentReplay.removeAllElements();
        maxFrame = 0;
        resetSpin();
        currentCamera = -1;
        aimMode = 0;
        attemptState = 1;
        ballAnimState = 0;
        pendingShots = 0;
        // The turn starts only after replay, spin, camera and aim fields are reset above.
        state.startTurn();
        // Power is kept only in game mode 1 at a location selection of 3 or more; every other
        // start resets it to 1.
        if (SnookerGame2.gameMode != 1
                || LocationScreen.getSelected() < 3) {
            powerLevel = 1;
        }
        loadPlayerNames();
        // Timing is reset after all setup work is done.
        Application.resetTiming();
    }

    /**
     * Cancel pending sound on channel 0
     */
    public static void updateCameraView() {
        if (SnookerGame2.stage == 0) {
            SoundPlayer.cancelPending(0);
        } else {
            SoundPlayer.cancelPending(0);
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
        if (!SnookerGame.firstTurn && selectedBall != -1 || SnookerGame2.busy) {
            return true;
        }
        return false;
    }

    /**
     * Queue a transition to the given state unless it is already current or queued
     *
     * @param id state identifier
     */
    public static void queueShot(int id) {
        // Ignores a request for the state that is already queued, so a repeated key does not
        // restart the fade.
        if (gamePhase == 2 && lastKey == id) {
            return;
        }
        // Outside a pending transition, a request for the current state is also ignored.
        if (gamePhase != 2 && state.state == id) {
            return;
        }
        // gamePhase 2 makes stepAnimation ramp aimAngle back down and call setState(lastKey) once
        // the timer fills.
        lastKey = id;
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
                // The 16.16 multiply by 262144 works out to animTime × 4, so aimAngle runs from 0
                // to 65536 as animTime runs from 0 to 0x4000; for example animTime 0x1000 gives
                // 0x4000.
                aimAngle = ((animTime ^ 0x40000) & 0x8000000) != 0 ? -(int) (-animTime * 262144L >> 16) : (int) (animTime * 262144L >> 16);
            } else {
                // The same ramp inverted, so a pending transition fades aimAngle from 65536 down
                // to 0.
                aimAngle = 65536 - (((animTime ^ 0x40000) & 0x8000000) != 0 ? -(int) (-animTime * 262144L >> 16) : (int) (animTime * 262144L >> 16));
            }
            // At the end of the ramp a pending transition applies the queued state; a fade-in
            // simply settles into phase 0.
            if (animTime >= 0x4000) {
                animTime = 0;
                if (gamePhase == 2) {
                    state.setState(lastKey);
                    return;
                }
                gamePhase = 0;
                return;
            }
        } else {
            aimAngle = 65536;
        }
    }

    /**
     * Prepare the screen for the given state
     *
     * @param id state index
     */
    public static void setPhase(int id) {
        if (GameApp.deviceType == 2) {
            // Clears bit 16 of keyState on device type 2 before the new state starts.
            keyState &= -17;
        }
        // Every state entry restarts the fade-in ramp from aimAngle 0.
        animTime = 0;
        gamePhase = 1;
        aimAngle = 0;
        switch (id) {
            case 4:
                if (!SnookerGame.aimAssist) {
                    // Auto aim stays on only while the top-down view (aimMode 0) is in use, unless
                    // aim assist is on.
                    autoAim = aimMode == 0;
                }
                SnookerGame2.hintsOn = false;
                break;
            case 10:
                frameData = null;
                // Keeps the layout at entry to state 10; the replay start methods restore this
                // layout for mode 3.
                frameData = state.saveState();
                break;
            case 0:
                resetDropState();
                cueOffsetX = 0;
                cueOffsetY = 0;
                fixedOne = 0x8000;
                cameraMode = 2;
                aimLocked = false;
                updateScoreLine();
                if (autoAim && !SnookerGame.aimAssist) {
                    aimMode = 0;
                    ballAnimState = 0;
                } else {
                    // Without auto aim the view starts on a side camera chosen by nearestPocket
                    // for the cue ball, searching 1..14.
                    aimMode = nearestPocket(SnookerGame.ballPos[0], 1, 14);
                    ballAnimState = 1;
                }
                break;
            case 1:
                // The aim view is chosen again only when coming straight from state 0.
                if (state.previousState == 0) {
                    if (autoAim && !SnookerGame.aimAssist) {
                        aimMode = 0;
                    } else {
                        aimMode = nearestPocket(SnookerGame.ballPos[0], 1, 14);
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
                if (SnookerGame2.gameMode == 4) {
                    scoreDelta = SnookerGame.turnScore;
                    // In mode 4 the break is measured against idleTicks, the side's score recorded
                    // when the first replay snapshot was played.
                    breakScore = SnookerGame.scores[SnookerGame.turnSide] - idleTicks;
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
    private static boolean isBallOnTable(int id) {
        MathUtil2.mulPoint(scratchVec, SnookerGame.ballPos[id]);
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
     * @param id  camera index
     * @param id1 ball index
     * @return {@code true} if inside the cone
     */
    private static boolean isNearPocket(int id, int id1) {
        // Direction from the camera position (row 3) to the ball, made unit length before
        // comparing with the camera's row 2.
        int[] delta;
        (delta = new int[3])[0] = SnookerGame.ballPos[id1][0]
                - cameraMatrices[id][3][0];
        delta[1] = SnookerGame.ballPos[id1][1]
                - cameraMatrices[id][3][1];
        delta[2] = SnookerGame.ballPos[id1][2]
                - cameraMatrices[id][3][2];
        VectorMath.normalize(delta, delta);
        int angle;
        // The dot product with row 2 is passed to BitIndex.normalizeDot; the ball counts as inside
        // when 4194304 minus that result falls below 1572864.
        if ((angle = 4194304 - BitIndex.normalizeDot((((delta[0]
                ^ cameraMatrices[id][2][0]) & 0x8000000) != 0 ? -((int) ((long) (-delta[0])
                * cameraMatrices[id][2][0]
                >> 16)) : (int) ((long) delta[0]
                * cameraMatrices[id][2][0]
                >> 16)) + (((delta[1]
                        ^ cameraMatrices[id][2][1]) & 0x8000000) != 0 ? -((int) ((long) (-delta[1])
                * cameraMatrices[id][2][1]
                >> 16)) : (int) ((long) delta[1]
                * cameraMatrices[id][2][1]
                >> 16)) + (((delta[2]
                        ^ cameraMatrices[id][2][2]) & 0x8000000) != 0 ? -((int) ((long) (-delta[2])
                * cameraMatrices[id][2][2]
                >> 16)) : (int) ((long) delta[2]
                * cameraMatrices[id][2][2]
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
    private static int getPocketForBall(int id) {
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
     * @param id1 ball index
     * @param i   camera group index
     * @return camera index
     */
    private int pickBestPocket(int id1, int i) {
        int n = tableBallIndexes[i].length;
        int bestScore = 0;
        int bestPocket = -1;
        for (int k = 0; k < n; k++) {
            int id = tableBallIndexes[i][k];
            // Each camera scores 0, 1 or 2 by whether it sees the target ball and the cue ball
            // (ball 0).
            int score = (isNearPocket(id, id1) ? 1 : 0)
                    + (isNearPocket(id, 0) ? 1 : 0);
            // A strict comparison keeps the earliest camera among equal scores.
            if (score > bestScore) {
                bestPocket = id;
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
    private int findTargetPocket(int id) {
        int pocket;
        // A predicted pocket hit selects a group of cameras; without one the camera comes from the
        // ball's position and direction.
        if ((pocket = SnookerGame.findPocketHit(id, 327680)) != -1) {
            return pocket = pickBestPocket(id, pocket);
        }
        return getPocketForBall(id);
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
     * @param snapshot new frame value
     */
    public static void updateMaxFrame(int snapshot) {
        // Only a strictly larger value replaces the record, so a tie keeps the earlier best
        // replay.
        if (snapshot > maxFrame) {
            maxFrame = snapshot;
            copyVector(currentReplay, bestBreak);
        }
    }

    /**
     * Append the current state to the replay as the latest snapshot
     */
    public static void saveSnapshot() {
        // Cursor 0 means a new sequence is starting, so old snapshots are dropped before this one
        // is added.
        if (SnookerGame.moving == 0) {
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
            n += ((byte[]) (byte[]) currentReplay.elementAt(i)).length + 1;
        }
        byte[] array;
        (array = new byte[n + 1])[0] = (byte) currentReplay.size();
        int off = 1;
        for (int i = 0; i < currentReplay.size(); i++) {
            byte[] r;
            array[off] = (byte) (r = (byte[]) (byte[]) currentReplay.elementAt(i)).length;
            // The pre-increment skips past the length byte before the data is copied.
            System.arraycopy(r, 0, array, ++off, r.length);
            off += r.length;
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
        if (SnookerGame.shotType == 3) {
            currentSnapshot = frameData;
        } else {
            currentSnapshot = state.saveState();
        }
        SnookerGame.moving = 0;
        playNextSnapshot();
    }

    /**
     * Start replay from the end
     */
    private static void startReplayFromEnd() {
        if (SnookerGame.shotType == 3) {
            currentSnapshot = frameData;
        } else {
            currentSnapshot = state.saveState();
        }
        // Starts at the last snapshot, so only the final shot is played.
        SnookerGame.moving = currentReplay.size() - 1;
        playNextSnapshot();
    }

    /**
     * Play next snapshot in replay
     *
     * @return {@code true} if played
     */
    public static boolean playNextSnapshot() {
        // SnookerGame.moving is the replay cursor; once it passes the last snapshot nothing is
        // played and false is returned.
        if (SnookerGame.moving < currentReplay.size()) {
            // Pending pot counters are cleared before loading so they do not carry over into the
            // replayed shot.
            state.pendingPots = 0;
            state.pendingPot = 0;
            state.loadState((byte[]) (byte[]) currentReplay
                    .elementAt(SnookerGame.moving));
            // State 6 marks playback; setPhase(5) checks for it to keep the pre-replay scores.
            state.setState(6);
            SnookerGame.pauseFlag = true;
            // On the first snapshot of a mode 4 replay, the side's current score is stored in
            // idleTicks as the base for the break total.
            if (SnookerGame.moving == 0 && SnookerGame2.gameMode == 4) {
                SnookerGame.pointsRun = 0;
                idleTicks = SnookerGame.scores[SnookerGame.turnSide];
            }
            // The shot is replayed with the current ballIds, fixedOne and cue offsets, and the
            // cursor then moves on.
            state.startShot(ballIds, fixedOne, cueOffsetX, cueOffsetY);
            SnookerGame.moving++;
            return true;
        }
        return false;
    }

    /**
     * Handle replay end and restore state
     */
    private static void handleReplayEnd() {
        // Restoring is skipped only for modes 3 and 4 while their replay phase is still 0.
        if (SnookerGame.shotType != 3 && SnookerGame.shotType != 4 || SnookerGame.replayPhase != 0) {
            if (currentSnapshot != null) {
                if (SnookerGame.firstTurn) {
                    // On the first turn the move to state 12 is queued with a fade, otherwise
                    // state 5 is set at once; the saved table is loaded after the state is chosen.
                    queueShot(12);
                } else {
                    state.setState(5);
                }
                state.loadState(currentSnapshot);
            }
            if (SnookerGame2.gameMode == 4) {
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
        SnookerGame.moving = start;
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
        // The index is clamped to the list for the current SnookerGame.shotType, so out-of-range
        // values give the first or last title.
        if (index < 0) {
            index = 0;
        } else if (index > variantTitles[SnookerGame.shotType].length - 1) {
            index = variantTitles[SnookerGame.shotType].length - 1;
        }
        return variantTitles[SnookerGame.shotType][index].toUpperCase();
    }

    /**
     * Fetch venue description
     *
     * @param index venue index
     * @return upper-case description
     */
    private static String getVenueDescription(int index) {
        // Clamped the same way as getVenueTitle, against the help texts for the current shotType.
        if (index < 0) {
            index = 0;
        } else if (index > helpTexts[SnookerGame.shotType].length - 1) {
            index = helpTexts[SnookerGame.shotType].length - 1;
        }
        return helpTexts[SnookerGame.shotType][index].toUpperCase();
    }

    /**
     * Number of venues for the mode
     *
     * @param index mode index
     * @return number of venues
     */
    public static int getCountForVenue(int index) {
        // Unlike the title lookups, this indexes by the argument rather than by the current
        // shotType.
        return variantNames[index].length;
    }

    /**
     * Load a venue and setup rules
     *
     * @param index venue/frame index
     */
    public static void selectVenue(int index) {
        frameCounter = index;
        if (SnookerGame.shotType == 3 || SnookerGame.shotType == 4 || SnookerGame.shotType == 2) {
            // Modes 2, 3 and 4 load a replay file for the venue; the steps below read its first
            // snapshot from currentReplay, so it must not be empty.
            GameApp.loadReplay(buildReplayPath(SnookerGame.shotType, index));
        }
        if (SnookerGame.shotType == 0) {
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
            state.resetTable();
        }
        if (SnookerGame.shotType == 3 || SnookerGame.shotType == 4) {
            // The first snapshot becomes frameData, the layout that mode 3 playback later
            // restores.
            frameData = (byte[]) (byte[]) currentReplay.elementAt(0);
            state.loadState(frameData);
            SnookerGame.turnSide = 1;
            SnookerGame.savedMask = 0;
            SnookerGame.savedCueBall = 0;
            SnookerGame.replayPhase = 0;
            SnookerGame.shotCountdown = 3;
            if (SnookerGame.shotType == 4) {
                // Mode 4 takes its aim tolerance from messageOffsets for this venue.
                SnookerGame.aimTolerance = messageOffsets[index];
            }
        }
        if (SnookerGame.shotType == 2) {
            state.loadState(
                    (byte[]) (byte[]) currentReplay.elementAt(0));
            SnookerGame.turnSide = 0;
            SnookerGame.targetBall = state.firstRedIndex();
            SnookerGame.inHand = false;
            // Indexed by frameCounter, which was just set to the venue index.
            SnookerGame.bailTimer = modeScores[frameCounter];
            resetSpin();
        }
        if (SnookerGame.shotType == 3 || SnookerGame.shotType == 4 || SnookerGame.shotType == 2) {
            messageBox.clear();
            messageBox.addLine(label,
                    getVenueTitle(index));
            // Two newlines separate the description from the title line.
            messageBox.addLine(Assets.smallFont, new StringBuffer().append("\n\n").append(getVenueDescription(index)).toString());
            messageBox.show();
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
                    messageBox.addLine(Assets.smallFont, "UP,DOWN OR 2,8 TO CHANGE AIM SPEED\n\nLEFT,RIGHT OR 4,6 TO AIM");
                    break;
                case 2:
                    messageBox.addLine(Assets.smallFont, "JOYSTICK OR 2,4,6,8 TO CHANGE BALL SPIN");
                    break;
                case 3:
                    messageBox.addLine(Assets.smallFont, "UP,DOWN OR 2,8 TO CHANGE POWER");
                    break;
                case 10:
                    messageBox.addLine(Assets.smallFont, "JOYSTICK OR 2,4,6,8 TO MOVE BALL\n\n5 OR FIRE TO PLACE BALL");
                    break;
                case 8:
                    // In state 8 the text depends on the view: aimMode 0 is the scrolling table
                    // view, any other value a side camera.
                    if (aimMode == 0) {
                        messageBox.addLine(Assets.smallFont, "LEFT,RIGHT OR 4,6 TO SCROLL TABLE\n\nDOWN OR 8 FOR SIDE CAMERA");
                    } else {
                        messageBox.addLine(Assets.smallFont, "LEFT,RIGHT OR 4,6 TO CHANGE SIDE CAMERA\n\nUP OR 2 TO CHANGE TO TOPDOWN CAMERA\n\nDOWN OR 8 FOR POCKET YOU'RE AIMING AT");
                    }
            }
            messageBox.show();
        }
    }

    /**
     * Start replay modes when entering the view
     */
    private static void enterMode() {
        // Modes 3 and 4 begin by playing their replay from the first snapshot, while mode 2 queues
        // a fade into state 1.
        if (SnookerGame.shotType == 3 || SnookerGame.shotType == 4) {
            startReplayAt(0);
        }
        if (SnookerGame.shotType == 2) {
            queueShot(1);
        }
        messageBox.clear();
    }

    /**
     * Reset idle timer and raise the idle flag
     */
    public static void resetIdleTimer() {
        // Sets the second idle counter to 2000 and raises the flag.
        idleTicks2 = 2000;
        idleFlag = true;
    }

    /**
     * Scroll the view vertically toward a world position
     *
     * @param point world position to follow
     */
    private static void aimAtPoint(int[] point) {
        // The point is projected at a fixed height of 0x12000 using an unscrolled viewport, so its
        // screen row does not depend on the current scroll.
        projectedCorners[0] = point[0];
        projectedCorners[1] = point[1];
        projectedCorners[2] = 0x12000;
        MathUtil2.setViewport(0, 0, screenWidth, screenHeight);
        MathUtil2.mulPoint(cornerPoints[0], projectedCorners);
        // Screen row of the point in whole pixels, measured from half of dropOffset.
        int top = (cornerPoints[0][1] < 0 ? -((-cornerPoints[0][1]) >> 16)
                : cornerPoints[0][1] >> 16)
                - dropOffset / 2;
        // Maps the row to a scroll offset clamped to ±cameraRange; dropOffset must be non-zero.
        int offset = -4 * cameraRange * top / dropOffset;
        int clamped = offset < -cameraRange ? -cameraRange : offset > cameraRange ? cameraRange : offset;
        int target;
        if ((target = clamped - (screenHeight - dropOffset) / 2) != cameraY) {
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
    private void updateAim() {
        // Only the top-down view (aimMode 0) scrolls; side cameras are left alone.
        if (aimMode == 0) {
            try {
                // In mode 1 the view always follows activeBall.
                if (SnookerGame.shotType == 1) {
                    aimAtPoint(SnookerGame.ballPos[activeBall]);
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
                            aimAtPoint(focusPoint);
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
                            // Follows the fastest candidate ball that is marked in hitCount; with
                            // none, ball 0 is followed.
                            if ((mask & SnookerGame.hitCount & (1 << ball)) != 0
                                    && (speed = VectorMath.magnitude(SnookerGame.ballVel[ball])) > bestSpeed) {
                                target = ball;
                                bestSpeed = speed;
                            }
                        }
                    }
                    aimAtPoint(SnookerGame.ballPos[target]);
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

}
