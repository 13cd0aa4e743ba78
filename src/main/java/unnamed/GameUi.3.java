/*
 * Reads the keys each frame and turns them into shot settings for the shared GameState. Each
 * update call first advances timers. Then, in game phase 0, it reads Display.keyState according to
 * state.state and changes the aim angle, cue tip offset, shot power, a ball's position or the
 * camera, and queueShot moves play to the next state. These values live in static fields, so the
 * aim (1), tip (2) and power (3) states each leave a value that state 3 combines when it calls
 * strikeCue. After that GameState is stepped, and computeFrame runs while a shot is being set up
 * by hand.
 */
package unnamed;
import com.slg.j2me.lib.sys.Application;

public final class GameUi extends Display implements MenuListener {
	public static final int MODE_PRACTICE = 1;
	public static final int MODE_TALENT = 4;
	/**
	 * Indexed by mode number: "practice" sits at MODE_PRACTICE (1) and "talent" at MODE_TALENT
	 * (4).
	 */
	public static final String[] MODE_DESCRIPTIONS = {
			"", "practice", "time", "trick", "talent", "venue"
	};

	/**
	 * Cue tip offset in 16.16 fixed point; state 2 keeps each axis within ±SCALE_ONE and the pair
	 * inside |x| + |y| ≤ SCALE_ONE.
	 */
	public static int cueOffsetX = 0;


	public static int cueOffsetY = 0;


	/**
	 * Shot power in 16.16 fixed point; state 3 clamps it to 0..65536, so the starting 32768 is
	 * half power.
	 */
	public static int fixedOne = 32768;

	public static final int SCALE_SHIFT = 16;

	public static final int SCALE_ONE = 1 << SCALE_SHIFT;

	public static int gameMode = -1;




	public static int[] aimDelta = new int[2];




	public static int frameTotal = 1;


	public static GameState state;

	public static boolean conceded = false;


	/**
	 * Aim angle; state 1 wraps it into 0..SCALE_ONE inclusive, and state 3 shifts it left by 8
	 * before taking FixedMath.sin.
	 */
	public static int baseScale = 64;


	public static boolean hasSelection = false;


	public static int currentChoice = 0;

	public static Animation leftImage;

	public static Animation rightImage;


	public static final int KEY_UP = 1;

	public static final int KEY_LEFT = 2;

	public static final int KEY_RIGHT = 4;

	public static final int KEY_DOWN = 8;

	public static final int KEY_FIRE = 16;

	public final void update() {
		// A set freeBallFlag skips the whole frame, including preUpdate and state.update.
		if (freeBallFlag) {
			return;
		}
		if (pauseFrames > 0) {
			// With the frame time at zero, timers and key-driven motion stand still for each
			// paused frame, while preUpdate and state.update still run.
			Application.frameMillis = 0;
			Application.frameDelta = 0;
			pauseFrames--;
		}
		preUpdate();
		if (dialogOpen) {
			return;
		}
		modeTimer += Application.frameMillis;

		// Subtracting keeps the remainder: at modeTimer 520 with flashInterval 500, flashState
		// toggles and 20 carries over, so the blink period does not drift.
		if (modeTimer > flashInterval) {
			flashState = !flashState;
			modeTimer -= flashInterval;
		}
		idleTimer -= Application.frameMillis;


		// 16.16 fixed-point frame step; the products below round toward zero
		int dy = Application.frameDelta;
		if (gamePhase == 0) {
			switch (state.state) {
				case 9: {
					if ((Display.keyState & KEY_FIRE) != 0) {
						queueShot(10);
					}
					break;
				}

				case 0: {
					GameState.updateAimMode();
					if (GameState.aimAssist && !GameState.firstTurn) {
						if (GameState.ready) {
							state.planShot();
						} else GameState.setReplyTarget(GameState.turnSide);
					} else if (autoRetry) {
					} else if ((Display.keyState & KEY_FIRE) != 0) {
						if (GameState.placeMode) {
							queueShot(10);
						} else {
							queueShot(1);
						}
					}
					break;
				}
				case 12: {
					if ((Display.keyState & KEY_FIRE) != 0) {
						// 196608 is 3 << 16; until stateTicks passes it, fire is ignored.
						if (state.stateTicks > 196608) {
							if (MODE_PRACTICE == SnookerGame2.gameMode) {
								// In practice mode the same game restarts only when both aimDelta
								// entries are below frameTotal / 2 + 1; with frameTotal 1 both
								// must be 0.
								if (hasSelection && (aimDelta[0] < (frameTotal / 2 + 1)) && (aimDelta[1] < (frameTotal / 2 + 1)))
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
					if ((Display.keyState & KEY_FIRE) != 0) {
						if (SnookerGame2.gameMode == MODE_TALENT) {
							updateScreen();
						} else if (GameState.firstTurn) queueShot(12);
						else {
							// frameData is the snapshot taken in state 3 just before strikeCue, so
							// loading it puts the balls back as they were before the shot; types 3
							// and 4 fall through to queueShot(0).
							switch (GameState.shotType) {
								case 1:
									state.loadState(frameData);
									queueShot(9);
									break;
								case 3:
								case 4:
									state.loadState(frameData);
								default:
									queueShot(0);
							}
						}
					}
					// After the fire handling, an assisted turn that was not played plans its own
					// shot once stateTicks passes 163840 (5 << 15).
					if ((GameState.shotType == 0) && (gamePhase == 0) && (state.stateTicks > 163840) && GameState.aimAssist && !GameState.played && !GameState.firstTurn && (!(SnookerGame2.gameMode == MODE_TALENT)))
						state.planShot();
					break;
				}
				case 6:
				case 4: {
					// idleTimer counts down by frameMillis, so this branch waits until it goes
					// negative; planTimer forces an immediate pass.
					if ((idleTimer >= 0) && !planTimer) break;
					int count;
					// When the magnitude of hitCount reaches 5, aiming stops and the next check
					// waits 4000 timer units.
					if ((count = FixedMath.magnitude(GameState.hitCount)) >= 5) {
						aimMode = 0;
						idleTimer = 4000;
						break;
					}
					int b;
					if ((b = state.chooseBestBall()) != lastState) {
						lastState = b;
					}
					boolean inHand = isInHand(b);
					// Breaking here leaves idleTimer negative, so the check repeats every frame
					// until the chosen ball is no longer in hand.
					if (!planTimer && inHand) break;
					planTimer = false;
					int index = 0;
					aimMode = pickAimMode(b);
					idleTimer = 1000;
					break;
				}
				case 3: {
					if ((Display.keyState & KEY_FIRE) != 0) {
						aimDir[0] = -FixedMath.sin(baseScale << 8);
						aimDir[1] = FixedMath.sin((baseScale << 8) + 4194304);
						fixedOne = mulDivFixed(fixedOne, 28);
						cueOffsetX = mulDivFixed(cueOffsetX, 3);
						cueOffsetY = mulDivFixed(cueOffsetY, 3);
						// The snapshot must be taken before strikeCue; state 5 restores it for
						// shot types 1, 3 and 4.
						frameData = state.saveState();
						state.strikeCue(aimDir, fixedOne, cueOffsetX, cueOffsetY);
						queueShot(4);
						break;
					}
					if ((Display.keyState & KEY_UP) != 0) {
						// The step is dy * 16384 >> 16, a quarter of dy: with dy 65536, holding UP
						// adds 16384, so power goes from 0 to full in four such frames.
						fixedOne += ((dy ^ 0x4000) & 0x8000000) != 0 ? -(int) (-dy * 16384L >> 16)
								: (int) (dy * 16384L >> 16);
					}
					if ((Display.keyState & KEY_DOWN) != 0) {
						fixedOne -= ((dy ^ 0x4000) & 0x8000000) != 0 ? -(int) (-dy * 16384L >> 16)
								: (int) (dy * 16384L >> 16);
					}
					fixedOne = ((fixedOne < 0) ? 0 : ((fixedOne > 65536) ? 65536 : fixedOne));
					break;
				}
				case 10: {
					int vx = 0;
					int vy = 0;
					if ((Display.keyState & KEY_LEFT) != 0) {
						// 393216 is 6 << 16, so a held key moves the ball 6 * dy per frame.
						// Up/down builds vy, applied along forwardAxis, and left/right builds vx,
						// applied along sideAxis.
						vx = 0 + (((dy ^ 0x60000) & 0x8000000) != 0 ? -(int) (-dy * 393216L >> 16)
								: (int) (dy * 393216L >> 16));
						isDirty = true;
					}
					if ((Display.keyState & KEY_RIGHT) != 0) {
						vx -= ((dy ^ 0x60000) & 0x8000000) != 0 ? -(int) (-dy * 393216L >> 16)
								: (int) (dy * 393216L >> 16);
						isDirty = true;
					}
					if ((Display.keyState & KEY_UP) != 0) {
						vy = 0 + (((dy ^ 0x60000) & 0x8000000) != 0 ? -(int) (-dy * 393216L >> 16)
								: (int) (dy * 393216L >> 16));

						isDirty = true;
					}
					if ((Display.keyState & KEY_DOWN) != 0) {
						vy -= ((dy ^ 0x60000) & 0x8000000) != 0 ? -(int) (-dy * 393216L >> 16)
								: (int) (dy * 393216L >> 16);

						isDirty = true;
					}
					GameState.ballPos[activeBall][0] = GameState.ballPos[activeBall][0] + (((forwardAxis[0] ^ vy) & 0x8000000) != 0
							? -(int) ((long) -forwardAxis[0] * vy >> 16) : (int) ((long) forwardAxis[0] * vy >> 16));
					GameState.ballPos[activeBall][1] = GameState.ballPos[activeBall][1] + (((forwardAxis[1] ^ vy) & 0x8000000) != 0
							? -(int) ((long) -forwardAxis[1] * vy >> 16) : (int) ((long) forwardAxis[1] * vy >> 16));
					GameState.ballPos[activeBall][0] = GameState.ballPos[activeBall][0] + (((sideAxis[0] ^ vx) & 0x8000000) != 0
							? -(int) ((long) -sideAxis[0] * vx >> 16) : (int) ((long) sideAxis[0] * vx >> 16));
					GameState.ballPos[activeBall][1] = GameState.ballPos[activeBall][1] + (((sideAxis[1] ^ vx) & 0x8000000) != 0
							? -(int) ((long) -sideAxis[1] * vx >> 16) : (int) ((long) sideAxis[1] * vx >> 16));
					// Shot type 1 moves activeBall within a wide box. Every other type forces ball
					// 0 and keeps it inside a narrower box whose y range is wholly negative.
					if (GameState.shotType == 1) {
						GameState.ballPos[activeBall][0] = GameState.ballPos[activeBall][0] < -2219980 ? -2219980
								: GameState.ballPos[activeBall][0] > 2219980 ? 2219980 : GameState.ballPos[activeBall][0];
						GameState.ballPos[activeBall][1] = GameState.ballPos[activeBall][1] < -4530460 ? -4530460
								: GameState.ballPos[activeBall][1] > 4530460 ? 4530460 : GameState.ballPos[activeBall][1];
					} else {
						activeBall = 0;
						GameState.ballPos[activeBall][0] = GameState.ballPos[activeBall][0] < -753664 ? -753664
								: GameState.ballPos[activeBall][0] > 753664 ? 753664 : GameState.ballPos[activeBall][0];
						GameState.ballPos[activeBall][1] = GameState.ballPos[activeBall][1] < -3457308 ? -3457308
								: GameState.ballPos[activeBall][1] > -2703644 ? -2703644 : GameState.ballPos[activeBall][1];

						int[] diff = new int[2];
						diff[0] = GameState.ballPos[activeBall][0] - TableLayout.centre[0];
						diff[1] = GameState.ballPos[activeBall][1] - TableLayout.centre[1];
						int dist;
						if ((dist = VectorMath.dot(diff, diff)) > 753664) {
							GameState.ballPos[activeBall][0] = TableLayout.centre[0] + (((diff[0] ^ 0xb8000) & 0x8000000) != 0
									? -(int) (-diff[0] * 753664L >> 16) : (int) (diff[0] * 753664L >> 16));
							GameState.ballPos[activeBall][1] = TableLayout.centre[1] + (((diff[1] ^ 0xb8000) & 0x8000000) != 0
									? -(int) (-diff[1] * 753664L >> 16) : (int) (diff[1] * 753664L >> 16));
						}
					}
					// Clamping comes first, so separateBall always receives the bounded position.
					GameState.separateBall(GameState.ballPos[activeBall], activeBall);
					if ((Display.keyState & KEY_FIRE) != 0) {
						// Shot type 1 returns to state 9 once placed; other types go on to aiming
						// in state 1.
						if (GameState.shotType == 1) {
							queueShot(9);
						} else queueShot(1);
					}
					break;
				}

				case 2: {
					if ((Display.keyState & KEY_LEFT) != 0) {
						// The factor 65536 is one in 16.16, so each held key shifts the offset by
						// exactly dy.
						cueOffsetX -= ((dy ^ 0x10000) & 0x8000000) != 0 ? -(int) (-dy * 65536L >> 16)
								: (int) (dy * 65536L >> 16);
					}
					if ((Display.keyState & KEY_RIGHT) != 0) {
						cueOffsetX += ((dy ^ 0x10000) & 0x8000000) != 0 ? -(int) (-dy * 65536L >> 16)
								: (int) (dy * 65536L >> 16);
					}
					if ((Display.keyState & KEY_UP) != 0) {
						cueOffsetY += ((dy ^ 0x10000) & 0x8000000) != 0 ? -(int) (-dy * 65536L >> 16)
								: (int) (dy * 65536L >> 16);
					}
					if ((Display.keyState & KEY_DOWN) != 0) {
						cueOffsetY -= ((dy ^ 0x10000) & 0x8000000) != 0 ? -(int) (-dy * 65536L >> 16)
								: (int) (dy * 65536L >> 16);
					}
					cueOffsetX = ((cueOffsetX < -(SCALE_ONE)) ? -(SCALE_ONE) : ((cueOffsetX > (SCALE_ONE)) ? (SCALE_ONE) : cueOffsetX));
					cueOffsetY = ((cueOffsetY < -(SCALE_ONE)) ? -(SCALE_ONE) : ((cueOffsetY > (SCALE_ONE)) ? (SCALE_ONE) : cueOffsetY));

					// keep the cue tip offset inside a diamond of radius one
					int ax = (cueOffsetX < 0) ? -cueOffsetX : cueOffsetX;
					int ay = (cueOffsetY < 0) ? -cueOffsetY : cueOffsetY;
					int ma;
					// When the point lies outside the diamond, the smaller axis is cut so |x| +
					// |y| equals one. For x 49152 and y -32768, ax wins, so y becomes -(65536 -
					// 49152) = -16384.
					if ((ma = (ax + ay)) > (SCALE_ONE)) {
						if (ax > ay) {
							cueOffsetY = (((cueOffsetY > 0) ? 1 : ((cueOffsetY < 0) ? -1 : 0)) * ((SCALE_ONE) - ax));
						} else {
							cueOffsetX = (((cueOffsetX > 0) ? 1 : ((cueOffsetX < 0) ? -1 : 0)) * ((SCALE_ONE) - ay));
						}
					}
					if ((Display.keyState & KEY_FIRE) != 0) {
						queueShot(3);
					}
					break;
				}


				case 1: {
					if ((Display.keyState & KEY_LEFT) != 0) {
						// spinX[cameraMode] sets the turn speed: with dy 65536 a held key moves
						// the angle 256, 2048 or 16384. Turning clears aimLocked, so computeFrame
						// runs again.
						baseScale += ((dy ^ spinX[cameraMode]) & 0x8000000) != 0 ? -(int) ((long) -dy * spinX[cameraMode] >> 16)
								: (int) ((long) dy * spinX[cameraMode] >> 16);
						aimLocked = false;
					}

					if ((Display.keyState & KEY_RIGHT) != 0) {
						baseScale -= ((dy ^ spinX[cameraMode]) & 0x8000000) != 0 ? -(int) ((long) -dy * spinX[cameraMode] >> 16)
								: (int) ((long) dy * spinX[cameraMode] >> 16);

						aimLocked = false;
					}

					// the aim angle wraps around a full turn
					while (baseScale < 0) {
						// The period is SCALE_ONE + 1: -100 becomes 65437 and 65600 becomes 63.
						baseScale += SCALE_ONE + 1;
					}
					while (baseScale > SCALE_ONE) {
						baseScale -= SCALE_ONE + 1;
					}

					if ((Display.keyState & KEY_FIRE) != 0) {
						queueShot(2);
					}

					break;
				}
				case 8: {
					if (aimMode == 0) {
						if (((Display.keyState & KEY_LEFT) != 0)) {
							cameraY += 8;
							isDirty = true;
						}

						if (((Display.keyState & KEY_RIGHT) != 0)) {
							cameraY -= 8;

							isDirty = true;
						}
						// The pan of 8 per frame stays within a window of ±cameraRange that is
						// shifted down by bottomOffset; the viewport then follows cameraY.
						cameraY = ((cameraY < -cameraRange - bottomOffset) ? -cameraRange - bottomOffset : ((cameraY > cameraRange - bottomOffset) ? cameraRange - bottomOffset : cameraY));
						Viewport.setViewport(0, cameraY, Display.screenWidth, Display.screenHeight);
					}

					break;
				}
				case 11: {
					if ((Display.keyState & KEY_FIRE) != 0) {
						onConfirm();
					}
					break;
				}
				default:
					break;
			}
		}



		// GameState advances only in phase 0, after that state has handled the frame's keys.
		if (gamePhase == 0) state.update();



		// States 1 to 3 are the aim, tip and power steps; assisted turns and a locked aim skip
		// computeFrame.
		if (((gamePhase == 0) || (gamePhase == 1)) && !aimLocked && !GameState.aimAssist && ((state.state >= 1) && (state.state <= 3))) {
			computeFrame();
		}
	}

	/**
	 * The last ball chosen by chooseBestBall in states 4 and 6.
	 */
	private int lastState = 0;

	/**
	 * When set, states 4 and 6 skip the idleTimer wait and the in-hand check once, and then clear
	 * it.
	 */
	private static boolean planTimer = false;

	public static MenuItem musicPlayer = new MenuItem(true);

	public static boolean dialogOpen = false;


	public static MenuItem normalPalette = new MenuItem(false);

	private static ClipState layerA;

	private int modeTimer = 0;

	private int flashInterval = 500;

	private boolean flashState = false;

	public static int cameraMode = 0;

	public static int aimMode = 0;

	private static ClipState cueSprite2;

	public static int targetX = 0;

	public static int ballAnimState = 0;


	public static int activeBall = 0;

	public static int cueDir = -1;

	public static int gamePhase = 1;


	public static boolean autoRetry = false;

	/**
	 * The table snapshot from state.saveState, taken as each shot is struck.
	 */
	public static byte[] frameData;

	private static int idleTimer = 0;

	/**
	 * Turn speed per cameraMode; cameraMode must stay within 0..2 to index it.
	 */
	public static final int[] spinX = new int[]{
			256, 2048, 16384
	};

	public static int pauseFrames = 0;

	public static boolean freeBallFlag = false;

	/**
	 * Directions along which state 10 moves a ball; vy is applied along forwardAxis and vx along
	 * sideAxis.
	 */
	private static int[] forwardAxis = new int[2];

	private static int[] sideAxis = new int[2];

	public static MenuItem menuPlayer = new MenuItem(true);


	public static MenuItem cameraLook = new MenuItem(true);

	public static int cameraY;

	public static int cameraRange;

	public static int bottomOffset;

	public static final int[] axisC;

	public static int[] arcPoints;

	public static int[] arcX;

	public static int[] arcY;

	public static boolean aimLocked;

	public static int[] aimDir;

	public static boolean isDirty;

	private static int[] labelOffsets;
}
