/*
 * Draws the in-game heads-up display: a 28-row meter, a 3-row meter, a diamond grid that marks the
 * cue offset, and a text label for the current state. All drawing reads public static fields
 * (state, aimAngle, cueOffsetX/Y, cameraMode, aimMode, gamePhase, lastKey). aimAngle acts as a
 * 16.16 fraction that slides each element in from off-screen through scaleFixed. Every drawing
 * step first resets the clip to the full screen whenever Sprite2.clipChanged is set. drawLabel
 * only shows what updateLabel last stored in stateLabel, so updateLabel must run first for the
 * text to match state.state.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

// ------------------------------------------------------------------ //
//  In-game HUD
// ------------------------------------------------------------------ //
public final class GameUi extends GameScreen implements Handler {

    public static GameState state;
    public static int cueOffsetX = 0;
    public static int cueOffsetY = 0;

    /**
     * Public and mutable; drawPowerBar derives its lit-row count from this value alone, so
     * changing it changes the meter fill.
     */
    public static int fixedOne = 32768;
    private static Sprite2 aimDial;
    private static Sprite2[] markerSprites = new Sprite2[2];
    public static BitmapFont label;

    /**
     * Index 0 is empty, so the non-empty names start at index 1.
     */
    public static final String[] gameModeNames = {
        "", "practice", "time", "trick", "talent", "venue"
    };

    public static int cameraMode = 0;
    public static int aimMode = 0;
    public static int activeBall = 0;
    public static int lastKey = -1;
    public static int gamePhase = 1;
    public static int aimAngle = 0;
    public static int cameraY;
    public static int cameraRange;
    public static int bottomOffset;
    /**
     * nearestPocket reads, for each entry i, row 2 as a direction and row 3 as an anchor point.
     */
    public static int[][][] cameraMatrices;
    /**
     * Scratch buffers that nearestPocket writes on every loop pass; both must be allocated before
     * it is called.
     */
    private static int[] deltaVec;
    private static int[] projected;
    /**
     * Height of one power-meter row; the frame is 28 rows plus one pixel so the last outline fits
     * inside it.
     */
    private final int rowHeight = toScreenY(4);

    private final Bounds powerBar = new Bounds(
            toScreenX(6), toScreenY(60),
            toScreenX(12), rowHeight * 28 + 1);

    /**
     * Same layout rule as rowHeight, but for the three rows of spinBar.
     */
    private final int barRowHeight = toScreenY(6);
    private final Bounds spinBar = new Bounds(
            toScreenX(4), toScreenY(95),
            toScreenX(12), barRowHeight * 3 + 1);

    private static String stateLabel;
    private static int labelX;
    private static int labelOffset;
    public static int[] sortOrder;

    // -------------------------------------------------------------- //
    //  Index in [from, to) whose offset anchor lies nearest to point;
    //  entries 1 and 8 use a longer offset along their direction
    // -------------------------------------------------------------- //
    private static int nearestPocket(int[] point, int from, int to) {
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

            int dist = VectorMath.dot(deltaVec, deltaVec);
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
    private static void drawMeterFrame(Graphics graphics, Bounds bounds) {
        if (Sprite2.clipChanged) {
            graphics.setClip(0, 0, GameScreen.halfWidth * 2, GameScreen.halfHeight * 2);
            Sprite2.clipChanged = false;
        }

        GfxUtil.setColour(graphics, 0);
        graphics.fillRect(bounds.x - 3, bounds.y, 3, bounds.height);
        graphics.fillRect(bounds.x + bounds.width, bounds.y, 3, bounds.height);

        GfxUtil.setColour(graphics, 8618883);
        graphics.drawLine(bounds.x - 2, bounds.y, bounds.x - 2,
                bounds.y + bounds.height);
        graphics.drawLine(bounds.x + bounds.width + 1, bounds.y, bounds.x + bounds.width + 1,
                bounds.y + bounds.height);

        markerSprites[0].draw(graphics,
                (GameScreen.keyState & 1) != 0 ? 1 : 0,
                bounds.x - 3,
                bounds.y - markerSprites[0].getHeight(0));
        markerSprites[1].draw(graphics,
                (GameScreen.keyState & 8) != 0 ? 1 : 0,
                bounds.x - 3,
                bounds.y + bounds.height);
    }

    private void drawPowerBar(Graphics graphics) {
        // x is computed from the width before the next line replaces it, so the first call slides
        // using toScreenX(12). aimAngle 0 puts the bar fully off the left edge, and 65536 puts it
        // at toScreenX(4).
        powerBar.x = (short) scaleFixed(aimAngle, -powerBar.width,
                toScreenX(4));
        powerBar.width = (short) (markerSprites[0].getWidth(0) - 6);

        drawMeterFrame(graphics, powerBar);

        if (Sprite2.clipChanged) {
            graphics.setClip(0, 0, GameScreen.halfWidth * 2, GameScreen.halfHeight * 2);
            Sprite2.clipChanged = false;
        }

        // +64 biases the value before the 16.16 result is cut to an integer toward zero; the count
        // is then clamped to 0..28 rows.
        int raw = mulDivFixed(fixedOne, 28) * 28 + 64;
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
                    fillColour = GfxUtil.blend(frac * 3, 65280, 16776960);
                    edgeColour = GfxUtil.blend(frac * 3, 32512, 8355584);
                } else {
                    fillColour = GfxUtil.blend((frac - 21845) * 3 / 2, 16776960, 16711680);
                    edgeColour = GfxUtil.blend((frac - 21845) * 3 / 2, 8355584, 8323072);
                }
            } else {
                fillColour = 4144959;
                edgeColour = 2039583;
            }

            GfxUtil.setColour(graphics, edgeColour);
            // Row 0 is drawn at the bottom, so the lit rows fill upward.
            graphics.drawRect(powerBar.x, powerBar.y + (28 - i - 1) * rowHeight,
                    powerBar.width - 1, rowHeight);
            GfxUtil.setColour(graphics, fillColour);
            graphics.fillRect(powerBar.x + 1,
                    powerBar.y + (28 - i - 1) * rowHeight + 1,
                    powerBar.width - 2, rowHeight - 1);
        }
    }

    private void drawSpinBall(Graphics graphics) {
        // Seven cells span the dial width; ballX and ballY place the centre cell in the middle of
        // the dial.
        int ballSize = aimDial.getWidth(0) / 7;
        int ballX = (aimDial.getWidth(0) - ballSize) >> 1;
        int ballY = (aimDial.getHeight(0) - ballSize) >> 1;
        int offset = 0;

        // The dial slides in with aimAngle only in these state and phase combinations; otherwise
        // it stays at x = 0.
        if ((state.previousState == 8 && gamePhase == 1)
                || (lastKey != 2 && lastKey != 3 && gamePhase == 2)
                || (state.previousState == 1 && state.state == 2 && gamePhase == 1)
                || (state.state == 3 && lastKey != 2 && gamePhase == 2)) {
            offset = scaleFixed(aimAngle, -aimDial.getWidth(0), 0);
        }

        aimDial.draw(graphics, 0, offset, 0);

        if (Sprite2.clipChanged) {
            graphics.setClip(0, 0, GameScreen.halfWidth * 2, GameScreen.halfHeight * 2);
            Sprite2.clipChanged = false;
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
                int dotX = ballX + col * ballSize
                        - ballSize * (3 - (row < 0 ? -row : row))
                        + offset;
                int dotY = ballY + row * ballSize;

                GfxUtil.setColour(graphics,
                        (clampedX == col - (3 - (row < 0 ? -row : row))
                                && clampedY == row) ? 65280 : 6250335);
                graphics.fillRect(dotX, dotY, ballSize, ballSize);

                GfxUtil.setColour(graphics, 0);
                graphics.drawRect(dotX, dotY, ballSize, ballSize);
            }
        }
    }

    // Interpolates from 'from' to 'to' by a 16.16 fraction clamped to [0, 1]
    private static int scaleFixed(int fraction, int from, int to) {
        int i = fraction < 0 ? 0 : (fraction > 65536 ? 65536 : fraction);
        // Example: from −20 to 8 with fraction 32768 gives 28 × 32768 >> 16 = 14, and 14 − 20 =
        // −6.
        return (((to - from ^ i) & 0x8000000) != 0
                ? -(int) ((long) -(to - from) * (long) i >> 16)
                : (int) ((long) (to - from) * (long) i >> 16)) + from;
    }

    private void drawShotBar(Graphics graphics) {
        int fill = aimAngle;
        // In aimMode 0 the slide is capped by |cameraY + bottomOffset| as a 16.16 share of the bar
        // height. For example, a sum of −10 with a height of 19 gives 655360 / 19 = 34492, about
        // 0.53.
        if (aimMode == 0) {
            int ratio = (((cameraY + bottomOffset < 0
                    ? -(cameraY + bottomOffset)
                    : cameraY + bottomOffset) < 0
                    ? -(-(cameraY + bottomOffset < 0
                    ? -(cameraY + bottomOffset)
                            : cameraY + bottomOffset) << 16)
                                    : (cameraY + bottomOffset < 0
                                    ? -(cameraY + bottomOffset)
                                    : cameraY + bottomOffset) << 16))
                    / spinBar.height;
            fill = ratio < fill ? ratio : fill;
        }

        spinBar.x = (short) scaleFixed(fill, -spinBar.width,
                toScreenX(4));
        spinBar.width = (short) (markerSprites[0].getWidth(0) - 6);

        drawMeterFrame(graphics, spinBar);

        // cameraMode 0 lights only the bottom row; 2 or more lights all three rows.
        int segments = cameraMode + 1;
        if (Sprite2.clipChanged) {
            graphics.setClip(0, 0, GameScreen.halfWidth * 2, GameScreen.halfHeight * 2);
            Sprite2.clipChanged = false;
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

            GfxUtil.setColour(graphics, edgeColour);
            // As with the power meter, row 0 sits at the bottom.
            graphics.drawRect(spinBar.x, spinBar.y + (3 - i - 1) * barRowHeight,
                    spinBar.width - 1, barRowHeight);
            GfxUtil.setColour(graphics, fillColour);
            graphics.fillRect(spinBar.x + 1,
                    spinBar.y + (3 - i - 1) * barRowHeight + 1,
                    spinBar.width - 2, barRowHeight - 1);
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
        if (Sprite2.clipChanged) {
            graphics.setClip(0, 0, GameScreen.halfWidth * 2, GameScreen.halfHeight * 2);
            Sprite2.clipChanged = false;
        }

        GfxUtil.setColour(graphics, colour);
        GfxUtil.fillTriangle(graphics, x1, y1, x2, y2, x3, y3);

        GfxUtil.setColour(graphics, 0);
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
                if (GameState.shotType == 3) {
                    stateLabel = "TRICK SHOT";
                }
                if (GameState.shotType == 4) {
                    stateLabel = "TALENT";
                }
                if (GameState.shotType == 2) {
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
            int height = label.getHeight();
            int angle = aimAngle;
            // In states 1–3, once stateTicks passes 196608 (3.0 in 16.16), the fraction falls by
            // the excess and reaches 0 at 262144. The lower of this and aimAngle wins, so the
            // label slides back out.
            if (state.state >= 1 && state.state <= 3) {
                int shifted = state.stateTicks > 196608
                        ? 65536 - (state.stateTicks - 196608)
                        : 65536;
                angle = shifted < 0 ? 0 : (shifted > 65536 ? 65536 : shifted);
                angle = angle < aimAngle ? angle : aimAngle;
            }
            // The slide runs from −height to half the font height, and the result is passed to
            // drawCenteredLabel as its position argument.
            labelX = scaleFixed(angle, -height, height >> 1);
            drawCenteredLabel(graphics, label, stateLabel, labelX);
        }
    }
}
