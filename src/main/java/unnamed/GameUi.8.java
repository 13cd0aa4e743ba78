/*
 * Draws the snooker cue and the aiming guide in 16.16 fixed point, where 65536 is 1.0. paintShape
 * reads the shared SnookerGame state and public static vectors filled elsewhere. It builds the cue
 * as a tapered solid running from SnookerGame.contactPos along the negated ballIds direction, then
 * hands its corner arrays to MathUtil2 for edge and face drawing. The private helpers all write
 * into cornerPoints, a two-slot buffer for MathUtil2 projection and clipping, so its contents are
 * only valid until the next helper call. Projected coordinates become pixels by shifting right 16
 * bits with truncation toward zero.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class GameUi extends GameScreen implements Handler {
    // === state ===
    public static SnookerGame state;

    /**
     * Selects the camera matrix in cameraMatrices whose row 2 is crossed with the cue direction to
     * get the sideways axis.
     */
    public static int aimMode = 0;
    /**
     * Slot 0 holds the cue end nearest the contact point; slot 1 holds the point 60.0 further
     * along the same direction.
     */
    public static int[][] screenPoints = new int[2][3];
    /**
     * Sideways offsets along cross: basis[0] widens projA[0], basis[1] widens projA[1], basis[2]
     * widens projA[2] and basis[3] widens projA[3]; each is applied with both signs.
     */
    private static final int[] basis;
    /**
     * Each unit adds 12 to the cue's resting distance; the default 32768 contributes 393216, which
     * is 6.0.
     */
    public static int maxPower = 32768;
    public static int activeBall = 0;

    /**
     * Two reusable output points; drawRing and drawOutlinedPath alternate between slot 0 and slot
     * 1 so the previous point stays available.
     */
    private static int[][] cornerPoints;
    private static int[] scratchB;
    private static int[] scratchC;
    private static int[] scratchD;
    /**
     * Depth of the point in the matching cornerPoints slot, used only by drawOutlinedPath.
     */
    private static int[] depths;
    private static int[] projectedCorners;
    public static int[] lineSlot;
    public static int[] anchorPoint;
    public static int[] moveVector;
    public static int[] lastPos;
    public static int[] arcFrom;
    public static int[] arcTo;
    public static int[] anchorPos;
    private static int aimBallIndex;
    /**
     * Cue direction from the negated first two entries of ballIds, with z always 0.
     */
    private static int[] rotated;
    /**
     * Cross product of rotated with row 2 of the active camera matrix; it is the axis along which
     * the basis widths are applied.
     */
    private static int[] cross;
    /**
     * Four centre points on the cue axis, at dist, dist+42.0, dist+59.0 and dist+60.0 from the
     * contact point.
     */
    private static int[][] projA;
    private static final short[] faceTableA;
    private static final short[] faceTableD;
    private static final short[] faceTableE;
    /**
     * Five-point section: both sides of projA[0] and projA[1], plus the centre projA[2].
     */
    private static int[][] projB;
    private static final short[] faceTableB;
    private static final short[] faceTableC;
    public static int[][][] cameraMatrices;
    /**
     * Seven-point section: both sides of projA[3] and projA[2], plus copies of projB[4], projB[2]
     * and projB[3] so its face tables can reach those points.
     */
    private static int[][] projC;

    public static int[] ballIds;

    /**
     * Skips drawing for states above 6 and for state 5; in every other state it draws the cue, and
     * in states 1 to 3 the guide lines as well.
     */
    private void paintShape(Graphics graphics) {
        if (state.state > 6 || state.state == 5) {
            return;
        }
        rotated[0] = -ballIds[0];
        rotated[1] = -ballIds[1];
        rotated[2] = 0;
        cross[0] = multiply(rotated[1], cameraMatrices[aimMode][2][2]) - multiply(rotated[2], cameraMatrices[aimMode][2][1]);
        cross[1] = multiply(rotated[2], cameraMatrices[aimMode][2][0]) - multiply(rotated[0], cameraMatrices[aimMode][2][2]);
        cross[2] = multiply(rotated[0], cameraMatrices[aimMode][2][1]) - multiply(rotated[1], cameraMatrices[aimMode][2][0]);
        // Resting distance from the contact point; with maxPower at 32768 this is 786432 + 393216
        // + 73728 = 1253376, about 19.1.
        int dist = 786432 + maxPower * 12 + 73728;
        boolean cueVisible = true;
        int aimT;
        // States 4 and 6 animate the stroke in four phases, each powerScale ticks long: pull back,
        // touch the contact point, move out, then hide.
        if (state.state == 4 || state.state == 6) {
            if (state.stateTicks < SnookerGame.powerScale) {
                aimT = state.stateTicks;
                if (aimT < 0) {
                    aimT = 0;
                } else if (aimT > SnookerGame.powerScale) {
                    aimT = SnookerGame.powerScale;
                }
                // Ratio aimT/powerScale as 16.16, so it runs from 0 to 65536; widening to long
                // keeps the shift from overflowing.
                int ratio = (int) (((long) aimT << 16) / (long) SnookerGame.powerScale);
                // Scales the ratio by 128.0, giving theta from 0 to 8388608.
                int theta = multiply(ratio, 8388608);
                int c = 65536 - BitIndex.sin(theta);
                // Past the midpoint (aimT over half of powerScale, since theta reaches 4194304
                // exactly at ratio 32768), the term is doubled before being flipped back.
                if (theta > 4194304) {
                    c *= 2;
                }
                c = 65536 - c;
                // Multiplies dist by (1 + c), so the cue's distance from the contact point follows
                // c.
                dist += multiply(c, dist);
            } else if (state.stateTicks < SnookerGame.powerScale * 2) {
                // Second phase puts the cue tip at the contact point.
                dist = 0;
            } else if (state.stateTicks < SnookerGame.powerScale * 3) {
                aimT = state.stateTicks - SnookerGame.powerScale * 2;
                if (aimT < 0) {
                    aimT = 0;
                } else if (aimT > SnookerGame.powerScale) {
                    aimT = SnookerGame.powerScale;
                }
                int ratio = (int) (((long) aimT << 16) / (long) SnookerGame.powerScale);
                // Scales the ratio by 64.0, giving theta from 0 to 4194304.
                int theta = multiply(ratio, 4194304);
                int s = BitIndex.sin(theta);
                // Adding then subtracting dist leaves dist equal to s times 96.0, independent of
                // the resting distance.
                dist += multiply(s, 6291456) - dist;
            } else {
                cueVisible = false;
            }
        }
        if (cueVisible) {
            // Every cue point is contactPos plus rotated scaled by a distance, so the whole cue
            // lies on one line through the contact point.
            screenPoints[0][0] = SnookerGame.contactPos[0] + multiply(rotated[0], dist);
            screenPoints[0][1] = SnookerGame.contactPos[1] + multiply(rotated[1], dist);
            screenPoints[0][2] = SnookerGame.contactPos[2] + multiply(rotated[2], dist);
            screenPoints[1][0] = SnookerGame.contactPos[0] + multiply(rotated[0], dist + 3932160);
            screenPoints[1][1] = SnookerGame.contactPos[1] + multiply(rotated[1], dist + 3932160);
            screenPoints[1][2] = SnookerGame.contactPos[2] + multiply(rotated[2], dist + 3932160);
            projA[0][0] = screenPoints[0][0];
            projA[0][1] = screenPoints[0][1];
            projA[0][2] = screenPoints[0][2];
            projA[3][0] = screenPoints[1][0];
            projA[3][1] = screenPoints[1][1];
            projA[3][2] = screenPoints[1][2];
            projA[1][0] = SnookerGame.contactPos[0] + multiply(rotated[0], dist + 2752512);
            projA[1][1] = SnookerGame.contactPos[1] + multiply(rotated[1], dist + 2752512);
            projA[1][2] = SnookerGame.contactPos[2] + multiply(rotated[2], dist + 2752512);
            projA[2][0] = SnookerGame.contactPos[0] + multiply(rotated[0], dist + 3866624);
            projA[2][1] = SnookerGame.contactPos[1] + multiply(rotated[1], dist + 3866624);
            projA[2][2] = SnookerGame.contactPos[2] + multiply(rotated[2], dist + 3866624);
            projB[0][0] = projA[0][0] + multiply(cross[0], basis[0]);
            projB[0][1] = projA[0][1] + multiply(cross[1], basis[0]);
            projB[0][2] = projA[0][2] + multiply(cross[2], basis[0]);
            projB[1][0] = projA[0][0] + multiply(cross[0], -basis[0]);
            projB[1][1] = projA[0][1] + multiply(cross[1], -basis[0]);
            projB[1][2] = projA[0][2] + multiply(cross[2], -basis[0]);
            projB[2][0] = projA[1][0] + multiply(cross[0], -basis[1]);
            projB[2][1] = projA[1][1] + multiply(cross[1], -basis[1]);
            projB[2][2] = projA[1][2] + multiply(cross[2], -basis[1]);
            projB[3][0] = projA[1][0] + multiply(cross[0], basis[1]);
            projB[3][1] = projA[1][1] + multiply(cross[1], basis[1]);
            projB[3][2] = projA[1][2] + multiply(cross[2], basis[1]);
            projB[4][0] = projA[2][0];
            projB[4][1] = projA[2][1];
            projB[4][2] = projA[2][2];
            projC[0][0] = projA[3][0] + multiply(cross[0], basis[3]);
            projC[0][1] = projA[3][1] + multiply(cross[1], basis[3]);
            projC[0][2] = projA[3][2] + multiply(cross[2], basis[3]);
            projC[1][0] = projA[3][0] + multiply(cross[0], -basis[3]);
            projC[1][1] = projA[3][1] + multiply(cross[1], -basis[3]);
            projC[1][2] = projA[3][2] + multiply(cross[2], -basis[3]);
            projC[2][0] = projA[2][0] + multiply(cross[0], -basis[2]);
            projC[2][1] = projA[2][1] + multiply(cross[1], -basis[2]);
            projC[2][2] = projA[2][2] + multiply(cross[2], -basis[2]);
            projC[3][0] = projA[2][0] + multiply(cross[0], basis[2]);
            projC[3][1] = projA[2][1] + multiply(cross[1], basis[2]);
            projC[3][2] = projA[2][2] + multiply(cross[2], basis[2]);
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
            if (Sprite2.dirty) {
                graphics.setClip(0, 0, GameScreen.screenWidth * 2, GameScreen.screenHeight * 2);
                Sprite2.dirty = false;
            }
            // The guide is drawn before the cue, so the cue covers it where they overlap.
            if (state.state >= 1 && state.state < 4) {
                drawRing(graphics, anchorPoint[0], anchorPoint[1], 73728, 73728, 255);
                drawSegment(graphics, SnookerGame.ballPos[0], anchorPoint, 65280);
                // When lastPos equals moveVector there is no second leg, so one white segment is
                // drawn; otherwise it is drawn green with a blue ring at the bend, then a white
                // leg to lastPos.
                if (lastPos[0] == moveVector[0] && lastPos[1] == moveVector[1]) {
                    drawSegment(graphics, anchorPoint, moveVector, 16777215);
                } else {
                    drawSegment(graphics, anchorPoint, moveVector, 65280);
                    drawRing(graphics, moveVector[0], moveVector[1], 73728, 73728, 255);
                    drawSegment(graphics, moveVector, lastPos, 16777215);
                }
                // The extra leg is drawn only for an aim ball index above 0, in that ball's
                // colour; the ring and final segment are skipped when anchorPos coincides with
                // arcTo.
                if (aimBallIndex > 0) {
                    drawSegment(graphics, arcFrom, arcTo, ballColour(aimBallIndex));
                    if (anchorPos[0] != arcTo[0] || anchorPos[1] != arcTo[1]) {
                        drawRing(graphics, arcTo[0], arcTo[1], 73728, 73728, 16777215);
                        drawSegment(graphics, arcTo, anchorPos, ballColour(aimBallIndex));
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
            int angle = (i < 0 ? -((int) (-i << 16)) : (int) (i << 16)) << 4;
            int s = BitIndex.sin(angle);
            int c = BitIndex.sin(angle + 4194304);
            projectedCorners[0] = cx + multiply(s, r);
            projectedCorners[1] = cy + multiply(c, r);
            projectedCorners[2] = z;
            MathUtil2.projectPoint(cornerPoints[slot], projectedCorners);
            // The first sample has no predecessor, so it is only stored.
            if (i > 0) {
                // A plain >> 16 would round negative values down; negating first truncates toward
                // zero, so -98304 (-1.5) becomes -1, not -2.
                graphics.drawLine(cornerPoints[slot][0] < 0 ? -((int) (-cornerPoints[slot][0] >> 16)) : (int) (cornerPoints[slot][0] >> 16),
                        cornerPoints[slot][1] < 0 ? -((int) (-cornerPoints[slot][1] >> 16)) : (int) (cornerPoints[slot][1] >> 16),
                        cornerPoints[1 - slot][0] < 0 ? -((int) (-cornerPoints[1 - slot][0] >> 16)) : (int) (cornerPoints[1 - slot][0] >> 16),
                        cornerPoints[1 - slot][1] < 0 ? -((int) (-cornerPoints[1 - slot][1] >> 16)) : (int) (cornerPoints[1 - slot][1] >> 16));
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
            graphics.drawLine(cornerPoints[0][0] < 0 ? -((int) (-cornerPoints[0][0] >> 16)) : (int) (cornerPoints[0][0] >> 16),
                    cornerPoints[0][1] < 0 ? -((int) (-cornerPoints[0][1] >> 16)) : (int) (cornerPoints[0][1] >> 16),
                    cornerPoints[1][0] < 0 ? -((int) (-cornerPoints[1][0] >> 16)) : (int) (cornerPoints[1][0] >> 16),
                    cornerPoints[1][1] < 0 ? -((int) (-cornerPoints[1][1] >> 16)) : (int) (cornerPoints[1][1] >> 16));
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
        MathUtil2.projectPoint(cornerPoints[0], scratchD);
        int px = cornerPoints[0][0] < 0 ? -((int) (-cornerPoints[0][0] >> 16)) : (int) (cornerPoints[0][0] >> 16);
        int py = cornerPoints[0][1] < 0 ? -((int) (-cornerPoints[0][1] >> 16)) : (int) (cornerPoints[0][1] >> 16);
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
            MathUtil2.projectPoint(cornerPoints[slot], points[i]);
            depths[slot] = MathUtil2.depthSource.depthOf(points[i]);
            // A segment is drawn only when both its endpoints are deeper than depthLimit; segments
            // touching a shallower point are dropped whole, not clipped.
            if (i > first && depths[slot] > MathUtil2.depthLimit && depths[1 - slot] > MathUtil2.depthLimit) {
                ColorUtil.setColour(graphics, 10344080);
                MathUtil2.drawLine(graphics,
                        (cornerPoints[slot][0] < 0 ? -((int) (-cornerPoints[slot][0] >> 16)) : (int) (cornerPoints[slot][0] >> 16)) - 1,
                        cornerPoints[slot][1] < 0 ? -((int) (-cornerPoints[slot][1] >> 16)) : (int) (cornerPoints[slot][1] >> 16),
                        (cornerPoints[1 - slot][0] < 0 ? -((int) (-cornerPoints[1 - slot][0] >> 16)) : (int) (cornerPoints[1 - slot][0] >> 16)) - 1,
                        cornerPoints[1 - slot][1] < 0 ? -((int) (-cornerPoints[1 - slot][1] >> 16)) : (int) (cornerPoints[1 - slot][1] >> 16));
                MathUtil2.drawLine(graphics,
                        (cornerPoints[slot][0] < 0 ? -((int) (-cornerPoints[slot][0] >> 16)) : (int) (cornerPoints[slot][0] >> 16)) + 1,
                        cornerPoints[slot][1] < 0 ? -((int) (-cornerPoints[slot][1] >> 16)) : (int) (cornerPoints[slot][1] >> 16),
                        (cornerPoints[1 - slot][0] < 0 ? -((int) (-cornerPoints[1 - slot][0] >> 16)) : (int) (cornerPoints[1 - slot][0] >> 16)) + 1,
                        cornerPoints[1 - slot][1] < 0 ? -((int) (-cornerPoints[1 - slot][1] >> 16)) : (int) (cornerPoints[1 - slot][1] >> 16));
                ColorUtil.setColour(graphics, 14939352);
                MathUtil2.drawLine(graphics,
                        cornerPoints[slot][0] < 0 ? -((int) (-cornerPoints[slot][0] >> 16)) : (int) (cornerPoints[slot][0] >> 16),
                        cornerPoints[slot][1] < 0 ? -((int) (-cornerPoints[slot][1] >> 16)) : (int) (cornerPoints[slot][1] >> 16),
                        cornerPoints[1 - slot][0] < 0 ? -((int) (-cornerPoints[1 - slot][0] >> 16)) : (int) (cornerPoints[1 - slot][0] >> 16),
                        cornerPoints[1 - slot][1] < 0 ? -((int) (-cornerPoints[1 - slot][1] >> 16)) : (int) (cornerPoints[1 - slot][1] >> 16));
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
}
