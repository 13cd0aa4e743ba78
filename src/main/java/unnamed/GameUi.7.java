/*
 * Works out the aiming guideline for a cue shot by running the shared GameState simulation forward
 * and then putting the balls back. computeFrame saves the cue ball's position and velocity and
 * launches it along the direction taken from baseScale. It steps the cue ball, and any ball it
 * hits, until each stops, then clamps every path segment to a length picked from thresholdTable or
 * limitTable by TiltSensor.level. The endpoints go into the static arrays for drawing. Because
 * stepping writes straight into GameState.ballPos and ballVel, both moved balls are written back
 * before the method returns.
 */
package unnamed;

/**
 * Only static state and a private helper are shown, so every guideline array is shared by all
 * instances.
 */
public final class GameUi extends Display implements MenuListener {
    public static GameState state;  // houses the game state (ball positions, velocities, shot state)

    public static int baseScale = 64;  // cue angle, fed to FixedMath.sin for the aim direction
    /**
     * Passed with cueOffsetY as the last two arguments of startShot when the guideline shot is
     * simulated.
     */
    public static int cueOffsetX = 0;
    public static int cueOffsetY = 0;
    public static int fixedOne = 32768;  // shot strength passed to startShot for the guideline

    public static int activeBall = 0;

    // Endpoints of the aiming guidelines.
    public static int[] anchorPoint;
    /**
     * Reused in computeFrame, first as a scratch displacement and then as the end of the cue
     * ball's first segment.
     */
    public static int[] moveVector;
    /**
     * End of the cue ball's second segment, or equal to moveVector when that segment is left out.
     */
    public static int[] lastPos;
    public static int[] arcFrom;  // start position of the ball hit by the cue ball
    /**
     * End of the hit ball's first segment; anchorPos holds the end of its second.
     */
    public static int[] arcTo;
    public static int[] anchorPos;

    /**
     * savedA and savedB keep the cue ball's position and velocity across the simulation, so
     * nothing else may write them during computeFrame.
     */
    private static int[] savedA;
    private static int[] savedB;

    // Fields related to shooting.
    private static int aimBallIndex;  // ball index the guideline hits
    /**
     * Set true whenever computeFrame runs with no key in the low four bits of Display.keyState
     * held; never cleared in this code.
     */
    public static boolean aimLocked;

    // Guideline lengths per level: cue ball path and hit ball path
    public static final int[] thresholdTable;
    public static final int[] limitTable;

    public static int[] ballIds;  // shot direction vector
    private static int[] labelOffsets;

    /**
     * Computes the aiming guideline: simulates the cue ball and the first ball it hits,
     * then restores the cue ball.
     */
    private static void computeFrame() {
        // Save cue ball
        savedA[0] = GameState.ballPos[0][0];
        savedA[1] = GameState.ballPos[0][1];
        savedB[0] = GameState.ballVel[0][0];
        savedB[1] = GameState.ballVel[0][1];

        // Clear balls
        state.clearBallState();

        // Aim direction from the cue angle
        ballIds[0] = -FixedMath.sin(baseScale << 8);
        // Both components read the same sine table, the second at a fixed angle offset, and the
        // first is negated to give the aim direction.
        ballIds[1] = FixedMath.sin((baseScale << 8) + 0x00400000);
        boolean keyHeld;

        // While any of those keys is held, the guideline collapses to the cue ball's first-step
        // position (see the else branch below).
        if (!(keyHeld = (Display.keyState & 0xF) != 0)) {
            aimLocked = true;
        }

        state.startShot(ballIds, fixedOne, cueOffsetX, cueOffsetY);
        // The first step's return value becomes hitIndex; -1 means no ball has been hit yet, as
        // the later check shows.
        int hitIndex = state.stepBall(0, keyHeld);
        int index = 0;
        anchorPoint[0] = GameState.ballPos[0][0];
        anchorPoint[1] = GameState.ballPos[0][1];

        int levelIndex, threshold, limit;

        if (!keyHeld) {
            // A level of -1 is mapped to 0 so it can still index thresholdTable and limitTable.
            levelIndex = TiltSensor.level;

            if (levelIndex == -1) {
                levelIndex = 0;
            }

            threshold = thresholdTable[levelIndex];

            // At level 0 only a direction is shown: one more step gives the heading, and the
            // segment is drawn at a fixed threshold length whether or not the ball would go that
            // far.
            if (levelIndex < 1) {
                state.stepBall(0, true);
                moveVector[0] = GameState.ballPos[0][0] - anchorPoint[0];
                moveVector[1] = GameState.ballPos[0][1] - anchorPoint[1];
                VectorMath.normalize(moveVector, moveVector);
                // Fixed-point multiply of the unit component by threshold, shifting the 64-bit
                // product right by 16; for example 32768 * 100 >> 16 = 50. The branch negates
                // before shifting in one case so the shift does not floor a negative product away
                // from zero: with -1 and 100 it yields 0 instead of -1.
                moveVector[0] = anchorPoint[0] + (((moveVector[0] ^ threshold) & 0x08000000) != 0 ? -(int) ((long) -moveVector[0] * threshold >> 16) : (int) ((long) moveVector[0] * threshold >> 16));
                moveVector[1] = anchorPoint[1] + (((moveVector[1] ^ threshold) & 0x08000000) != 0 ? -(int) ((long) -moveVector[1] * threshold >> 16) : (int) ((long) moveVector[1] * threshold >> 16));
                lastPos[0] = moveVector[0];
                lastPos[1] = moveVector[1];
            } else {
                int step;

                // Steps repeat while stepBall returns -3; the first other value ends the run and
                // is kept in step.
                while ((step = state.stepBall(0, false)) == -3) {
                }

                moveVector[0] = GameState.ballPos[0][0] - anchorPoint[0];
                moveVector[1] = GameState.ballPos[0][1] - anchorPoint[1];

                // A run longer than threshold is cut down to exactly threshold along the same
                // direction, and no second segment is drawn.
                if ((VectorMath.length(moveVector)) > threshold) {
                    VectorMath.normalize(moveVector, moveVector);
                    moveVector[0] = anchorPoint[0] + (((moveVector[0] ^ threshold) & 0x08000000) != 0 ? -(int) ((long) -moveVector[0] * threshold >> 16) : (int) ((long) moveVector[0] * threshold >> 16));
                    moveVector[1] = anchorPoint[1] + (((moveVector[1] ^ threshold) & 0x08000000) != 0 ? -(int) ((long) -moveVector[1] * threshold >> 16) : (int) ((long) moveVector[1] * threshold >> 16));
                    lastPos[0] = moveVector[0];
                    lastPos[1] = moveVector[1];
                } else {
                    // A ball hit only during the full run counts as the target, but an earlier hit
                    // from the first step is kept.
                    if (step != -1 && hitIndex == -1) {
                        hitIndex = step;
                    }

                    moveVector[0] = GameState.ballPos[0][0];
                    moveVector[1] = GameState.ballPos[0][1];

                    // The cue ball keeps moving from where it stopped to draw a second, shorter
                    // segment.
                    while ((index = state.stepBall(0, true)) == -3) {
                    }

                    lastPos[0] = GameState.ballPos[0][0] - moveVector[0];
                    lastPos[1] = GameState.ballPos[0][1] - moveVector[1];

                    // If the second run is shorter than threshold / 2 its real stop point is used;
                    // otherwise it is cut to threshold / 2.
                    if ((VectorMath.length(lastPos)) < threshold / 2) {
                        lastPos[0] = GameState.ballPos[0][0];
                        lastPos[1] = GameState.ballPos[0][1];
                    } else {
                        VectorMath.normalize(lastPos, lastPos);
                        lastPos[0] = moveVector[0] + (((lastPos[0] ^ (threshold / 2)) & 0x08000000) != 0 ? -(int) ((long) -lastPos[0] * (threshold / 2) >> 16) : (int) ((long) lastPos[0] * (threshold / 2) >> 16));
                        lastPos[1] = moveVector[1] + (((lastPos[1] ^ (threshold / 2)) & 0x08000000) != 0 ? -(int) ((long) -lastPos[1] * (threshold / 2) >> 16) : (int) ((long) lastPos[1] * (threshold / 2) >> 16));
                    }
                }
            }

            // Index 0 is the cue ball itself, so only a positive hitIndex leads to a deflection
            // path.
            if (hitIndex > 0) {
                arcFrom[0] = GameState.ballPos[hitIndex][0];
                arcFrom[1] = GameState.ballPos[hitIndex][1];

                limit = limitTable[levelIndex];  // how far we trace the deflection

                // The hit ball gets the same two-segment treatment as the cue ball, with limit in
                // place of threshold.
                if (levelIndex < 1) {
                    state.stepBall(hitIndex, true);
                    arcTo[0] = GameState.ballPos[hitIndex][0] - arcFrom[0];
                    arcTo[1] = GameState.ballPos[hitIndex][1] - arcFrom[1];
                    VectorMath.normalize(arcTo, arcTo);
                    arcTo[0] = arcFrom[0] + (((arcTo[0] ^ limit) & 0x08000000) != 0 ? -(int) ((long) -arcTo[0] * limit >> 16) : (int) ((long) arcTo[0] * limit >> 16));
                    arcTo[1] = arcFrom[1] + (((arcTo[1] ^ limit) & 0x08000000) != 0 ? -(int) ((long) -arcTo[1] * limit >> 16) : (int) ((long) arcTo[1] * limit >> 16));
                    anchorPos[0] = arcTo[0];
                    anchorPos[1] = arcTo[1];
                } else {
                    int step;

                    while ((step = state.stepBall(hitIndex, false)) == -3) {
                    }

                    arcTo[0] = GameState.ballPos[hitIndex][0] - arcFrom[0];
                    arcTo[1] = GameState.ballPos[hitIndex][1] - arcFrom[1];

                    if ((VectorMath.length(arcTo)) > limit) {
                        VectorMath.normalize(arcTo, arcTo);
                        arcTo[0] = arcFrom[0] + (((arcTo[0] ^ limit) & 0x08000000) != 0 ? -(int) ((long) -arcTo[0] * limit >> 16) : (int) ((long) arcTo[0] * limit >> 16));
                        arcTo[1] = arcFrom[1] + (((arcTo[1] ^ limit) & 0x08000000) != 0 ? -(int) ((long) -arcTo[1] * limit >> 16) : (int) ((long) arcTo[1] * limit >> 16));
                        anchorPos[0] = arcTo[0];
                        anchorPos[1] = arcTo[1];
                    } else {
                        arcTo[0] = GameState.ballPos[hitIndex][0];
                        arcTo[1] = GameState.ballPos[hitIndex][1];

                        while ((index = state.stepBall(hitIndex, true)) == -3) {
                        }

                        anchorPos[0] = GameState.ballPos[hitIndex][0] - arcTo[0];
                        anchorPos[1] = GameState.ballPos[hitIndex][1] - arcTo[1];

                        if ((VectorMath.length(anchorPos)) < limit / 2) {
                            anchorPos[0] = GameState.ballPos[hitIndex][0];
                            anchorPos[1] = GameState.ballPos[hitIndex][1];
                        } else {
                            VectorMath.normalize(anchorPos, anchorPos);
                            anchorPos[0] = arcTo[0] + (((anchorPos[0] ^ (limit / 2)) & 0x08000000) != 0 ? -(int) ((long) -anchorPos[0] * (limit / 2) >> 16) : (int) ((long) anchorPos[0] * (limit / 2) >> 16));
                            anchorPos[1] = arcTo[1] + (((anchorPos[1] ^ (limit / 2)) & 0x08000000) != 0 ? -(int) ((long) -anchorPos[1] * (limit / 2) >> 16) : (int) ((long) anchorPos[1] * (limit / 2) >> 16));
                        }
                    }
                }

                // Stepping moved the hit ball, so its start position is written back; its velocity
                // is left to the clearBallState call below.
                GameState.ballPos[hitIndex][0] = arcFrom[0];
                GameState.ballPos[hitIndex][1] = arcFrom[1];
            }
        } else {
            // With a key held no guideline length is drawn: every endpoint collapses to its start,
            // so zero-length lines result.
            if (hitIndex > 0) {
                arcFrom[0] = GameState.ballPos[hitIndex][0];
                arcFrom[1] = GameState.ballPos[hitIndex][1];
                arcTo[0] = GameState.ballPos[hitIndex][0];
                arcTo[1] = GameState.ballPos[hitIndex][1];
                anchorPos[0] = GameState.ballPos[hitIndex][0];
                anchorPos[1] = GameState.ballPos[hitIndex][1];
            }

            moveVector[0] = anchorPoint[0];
            moveVector[1] = anchorPoint[1];
            lastPos[0] = anchorPoint[0];
            lastPos[1] = anchorPoint[1];
        }

        // Restore cue ball
        state.clearBallState();
        // The saved values are written after clearBallState, so that call cannot overwrite them.
        GameState.ballPos[0][0] = savedA[0];
        GameState.ballPos[0][1] = savedA[1];
        GameState.ballVel[0][0] = savedB[0];
        GameState.ballVel[0][1] = savedB[1];

        // Remember the ball the guideline hits
        aimBallIndex = hitIndex;

        // With the cue ball in hand, only balls 1 to 6 become the target; any other result,
        // including no hit, sets -1. Outside that state targetBall is left unchanged.
        if (GameState.inHand) {
            if (hitIndex > 0 && hitIndex < 7) {
                GameState.targetBall = hitIndex;
                return;
            }
            GameState.targetBall = -1;
        }
    }

}
