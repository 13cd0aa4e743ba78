/*
 * Runs a cue-sports frame in 16.16 fixed point. Ball 0 is the cue ball, balls 1 to 6 start on
 * `spots`, and balls 7 and up are racked and tracked in redMask. A shot runs shoot, then
 * launchCueBall, then update in state 4 or 6. That calls updatePhysics, which runs simulate in
 * fixed steps until nothing moves, and then endShot scores the shot, respots balls and queues the
 * next state through GameUi. The rule state lives in shared statics: turnScore, targetBall,
 * colourOn, freeBall, foul and respotMask. launchCueBall, endShot and setState(0) reset and read
 * these in that order. playAiShot takes a shot from GridPathFinder and adds errors from the
 * opponent's stats, and saveState and loadState serialize balls, scores and the last shot.
 */
package unnamed;

import com.slg.j2me.lib.sys.Application;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class SnookerGame
{
    /**
     * Bits of balls 7 and up. rackBalls only ORs bits in, so bits from an earlier rack stay set.
     */
    public static int redMask = 0;
    /**
     * Current state id, changed only through setState. update runs physics only in states 4 and 6.
     */
    public int state;
    public int previousState;
    /**
     * Sum of Application.frameDelta since the last setState. update compares it with strokeTicks
     * to delay the start of the physics.
     */
    public int stateTicks;
    /**
     * random and shotQueue are static, so every new SnookerGame replaces them for all code that
     * uses them.
     */
    public static RandomSource random;
    public ObstacleMap board;
    public static GridPathFinder shotQueue;
    /**
     * Per ball x, y, z in 16.16. Only the first ballCount of the 22 slots are used. z is 73728
     * while a ball sits on the table; dropInPocket lowers it, and simulate pots the ball once z
     * falls below -589824.
     */
    public static int ballPos[][] = new int[22][3];
    public static int ballVel[][] = new int[22][3];
    /**
     * Index 0 is side spin and index 1 is top spin. launchCueBall sets them from the cue offsets,
     * and Physics decays and transfers them.
     */
    public static int ballSpin[][] = new int[22][2];
    /**
     * Unit direction per ball. moveBall compares it with the direction of travel to tell sliding
     * from rolling. Collisions and cushions reset it to the velocity direction.
     */
    public static int ballForce[][] = new int[22][2];
    /**
     * Bit j is set when this ball has collided with ball j and they are still close. findSweptHit
     * skips such pairs and separateBalls pushes them apart.
     */
    public static int ballContacts[] = new int[22];
    /**
     * Balls touching this one when the shot was launched, filled by findTouching. resolveCollision
     * passes an impact on to them.
     */
    public static int ballNeighbours[] = new int[22];
    /**
     * rackBalls snaps this to 13, 17 or 22. readBalls may set any value read from the stream.
     */
    public static int ballCount = 17;
    /**
     * Bit per ball still on the table. potBall clears it and respotBalls sets it again.
     */
    public static int activeMask = 0;
    /**
     * Bit per ball that Physics.applySpin reports as rolling. A collision clears the bits of both
     * balls, and a cushion hit sets the ball's bit.
     */
    public static int rollingMask = 0;
    public static int movingMask = 0;
    /**
     * Union of movingMask over the shot. endShot passes it to board.setBalls so the board
     * refreshes only the balls that moved, and then clears it.
     */
    public static int movedMask = 0;
    public static int aiSides = 1;
    public static int matchType = 0;
    public static int level = 1;
    public static int turnSide = 0;
    /**
     * -1 means any of balls 1 to 6 is on, 0 means the racked balls are on, and a positive value is
     * that one ball. judgeFirstContact, potBall and endShot use the value of the ball on as the
     * minimum foul.
     */
    public static int targetBall = -1;
    /**
     * Delay before physics starts in states 4 and 6. launchCueBall sets it to 98304 minus power,
     * so power 65536 gives 32768 and power 0 gives 98304.
     */
    public static int strokeTicks = 65536;
    public static boolean aiTurn = false;
    public static boolean frameOver = true;
    public static boolean canWin = true;
    /**
     * Side that conceded, or -1 while neither side has conceded. newFrame resets it.
     */
    public static int concedingSide = -1;
    public static int scores[] = new int[2];
    public static int shotIndex = 0;
    public static int pointsRun = 0;
    public static int pottedCount = 0;
    /**
     * Points this shot, set from 0 by launchCueBall. A negative value is a foul, and endShot gives
     * its absolute value to the other side.
     */
    public static int turnScore = 0;
    /**
     * First ball struck by ball 0 this shot, or 0 when it struck none. simulate sets it once per
     * shot, and endShot treats 0 in matchType 0 as a miss.
     */
    public static int cueBallHit = 0;
    public static boolean colourOn = false;
    public static boolean turnOver = false;
    public static boolean foul = false;
    public static boolean cuePotted = false;
    public static boolean cueMissed = false;
    public static boolean freeBall = false;
    public static boolean snookered = false;
    public static boolean placeMode = false;
    public static int simTicks = 0;
    /**
     * Progress of a matchType 3 or 4 challenge. 0 records the first shot as the target,
     * setState(0) sets 1, and endShot sets 3 on a retry and 2 on a match.
     */
    public static int replayPhase = 0;
    /**
     * activeMask, cueBallHit and the cue ball spot after the recorded shot. challengeMatched
     * compares later shots with them.
     */
    public static int savedMask = 0;
    public static int savedCueBallHit = 0;
    public static int shotCountdown = 0;
    public static int savedPos[] = new int[2];
    public static int aimTolerance = 0;
    public static int timeLeft = 0;
    /**
     * Rows 0 to 6 are the spots of balls 0 to 6, used by resetBall, respotPosition and nearSpot.
     * The table is shared, so callers must copy from it and never write to it.
     */
    public static final int spots[][] = {
        {
            376832, -2851100
        }, {
            753664, -2703644
        }, {
            -753664, -2703644
        }, {
            0, -2703644
        }, {
            0, 0
        }, {
            0, 2378206
        }, {
            0, 3768604
        }
    };
    /**
     * Two cue ball starting points. playAiShot picks one at random for an opening shot.
     */
    public static final int cueStarts[][] = {
        {
            376832, -2703644
        }, {
            -458752, -2703644
        }
    };
    /**
     * Balls 1 to 6 potted this shot. On a foul endShot adds them to respotMask, and respotBalls
     * clears the mask.
     */
    public int pottedColours = 0;
    /**
     * Balls to put back at the end of the shot. potBall also reads it to skip a ball it already
     * handled this shot.
     */
    public int respotMask = 0;
    /**
     * Position of the cue ball at launch.
     */
    public static int contactPos[] = new int[3];
    public static boolean strikeSoundPending = false;
    /**
     * Shared scratch vectors. Each is overwritten by the methods that use it, so its contents do
     * not survive a call into another method that uses it.
     */
    private static int tmpHit[] = new int[2];
    private static int tmpDiff[] = new int[2];
    public int totalTime = 0;
    private static int tmpTarget[] = new int[2];
    private static int tmpEscape[] = new int[2];
    private static int unitDir[] = new int[2];
    private static int tmpDir[] = new int[2];
    private static int tmpOffset[] = new int[2];
    private static int tmpPrev[] = new int[2];
    public static int tmpCushion[] = new int[2];
    private static int tmpPocket[] = new int[2];
    /**
     * Counts simulate steps. Nothing in this class reads it.
     */
    private static int calls = 0;
    private static int tmpRel[] = new int[2];
    private static int tmpNear[] = new int[2];
    /**
     * Frame time not yet spent on fixed physics steps. launchCueBall resets it to 0.
     */
    private static int accum = 0;
    /**
     * Side whose turn first ended in the last frame. newFrame gives the break to the other side.
     */
    public int openingSide = 1;
    public static boolean openingTurn = true;
    /**
     * 331776 is 2.25 squared (5.0625). nearSpot compares squared distances with it, which avoids a
     * sqrt.
     */
    private static int ballDiameterSq = 331776;
    public static boolean samePots = false;
    public static boolean sameCueBallHit = false;
    /**
     * Four lines as a point and a direction: y = ±4756413 running along x, and x = ±2445933
     * running along y. These are the same outer bounds isOffTable and checkPockets use.
     * predictPocket intersects a ball's path with them.
     */
    public static final int edgeLines[][][] = {
        {
            {
                -2445933, 4756413, 0
            }, {
                65536, 0, 0
            }
        }, {
            {
                -2445933, -4756413, 0
            }, {
                65536, 0, 0
            }
        }, {
            {
                -2445933, -4756413, 0
            }, {
                0, 65536, 0
            }
        }, {
            {
                2445933, -4756413, 0
            }, {
                0, 65536, 0
            }
        }
    };
    private static int tmpSightDir[] = new int[2];
    private static int tmpLeftAim[] = new int[2];
    private static int tmpRightAim[] = new int[2];
    private static int tmpHitPoint[] = new int[2];

    /**
     * A new game starts in state -1 until setState is called. It seeds the shared random source
     * from the clock and links the path finder to the board and to this game.
     */
    public SnookerGame()
    {
        state = -1;
        previousState = -1;
        random = new RandomSource();
        board = new ObstacleMap();
        shotQueue = new GridPathFinder();
        random.setSeed((int)System.currentTimeMillis());
        shotQueue.setContext(board, this);
    }

    // 16.16 fixed-point multiply; the sign test looks at bit 27
    private static int fmul(int a, int b)
    {
        // Example: fmul(-1, 32768) takes the first branch because only -1 has bit 27 set. It gives
        // -((1 * 32768) >> 16) = 0, where the plain shift would give -1, so mixed-sign products
        // round toward zero.
        return ((a ^ b) & 0x8000000) != 0 ? -(int)((long)-a * b >> 16) : (int)((long)a * b >> 16);
    }

    // 16.16 fixed-point divide
    private static int fdiv(int a, long b)
    {
        // a is widened before the shift, so it cannot overflow. Example: fdiv(65536, 131072) =
        // 32768, which is 1.0 / 2.0 = 0.5. A b of 0 throws ArithmeticException.
        return (int)(((long)a << 16) / b);
    }

    // squared length of a fixed-point offset
    private static int sqDist(int dx, int dy)
    {
        // Each square is shifted before adding. The int result holds sums up to about 32767.0,
        // which is an offset of about 181 units.
        return (int)((long)dx * dx >> 16) + (int)((long)dy * dy >> 16);
    }

    public static boolean isOpeningShot()
    {
        // openingTurn is cleared by markTurnOver, so this is true only for the first shot of the
        // frame's first turn.
        return openingTurn && shotIndex == 0;
    }

    /**
     * Reads the row of opponentStats for the level. The search depth passed on is 6 for skill
     * under 30, 4 under 70 and 2 otherwise. For example skill 50 gives depth 4 and a last argument
     * of 5.
     */
    public static void setLevel(int newLevel)
    {
        level = newLevel;
        int maxCost = OpponentSelectScreen.opponentStats[level][0];
        int maxDistance = OpponentSelectScreen.opponentStats[level][7];
        int skill = OpponentSelectScreen.opponentStats[level][3];
        int depth = 2;
        if (skill < 30)
        {
            depth = 6;
        }
        else if (skill < 70)
        {
            depth = 4;
        }
        GridPathFinder.configure(maxCost, maxDistance, depth, skill / 10);
    }

    /**
     * Ball 0 is worth 0, balls 1 to 6 are worth 2 to 7, and every higher index is worth 1.
     */
    public static final int ballValue(int ball)
    {
        if (ball == 0)
        {
            return 0;
        }
        if (ball <= 6)
        {
            return ball + 1;
        }
        return 1;
    }

    public static final int randomRange(int min, int max)
    {
        // The result is between min and max inclusive. For example randomRange(-65536, 65536)
        // takes a value modulo 131073 and adds -65536.
        return Math.abs(random.nextInt()) % (max - min + 1) + min;
    }

    /**
     * 126 (0x7e) is balls 1 to 6. With balls 7 and up gone and colourOn clear, only the lowest
     * remaining of balls 1 to 6 is legal.
     */
    public final int legalTargetMask()
    {
        if (redsCleared())
        {
            if (colourOn)
            {
                return 126;
            }
            return 1 << lowestColour();
        }
        if (colourOn)
        {
            return 126;
        }
        // Reds remain and no colour is on, so the legal targets are the racked balls still on the
        // table.
        return redMask & activeMask;
    }

    /**
     * Keeps an index within 0 to 7.
     */
    public static int clampBallIndex(int index)
    {
        if (index < 0)
        {
            return 0;
        }
        if (index > 7)
        {
            return 7;
        }
        return index;
    }

    /**
     * Puts balls 0 to 6 on their spots, lays the racked balls in a triangle, zeroes every ball's
     * motion and marks them active. Row r holds r balls, so 4, 5 or 6 rows give 6, 10 or 15 racked
     * balls plus 7, which is why ballCount snaps to 13, 17 or 22.
     */
    public final void rackBalls()
    {
        for (int i = 0; i < 7; i++)
        {
            resetBall(i);
        }
        int index = 7;
        // Rows are 2.25 (0x24000) times 0.886 apart, so balls in neighbouring rows touch.
        int rowStep = fmul(0x24000, FixedMath.parse("0.886"));
        int rows;
        if (ballCount >= 22)
        {
            rows = 6;
            ballCount = 22;
        }
        else if (ballCount <= 13)
        {
            rows = 4;
            ballCount = 13;
        }
        else
        {
            rows = 5;
            ballCount = 17;
        }
        // Row 1 holds the single apex ball at 2451934 + rowStep. Each later row is one rowStep
        // further and holds one more ball.
        for (int row = 1; row < rows; row++)
        {
            layRow(index, row, 2451934 + rowStep * row);
            index += row;
        }
        activeMask = 0;
        for (int i = 0; i < ballCount; i++)
        {
            ballVel[i][0] = 0;
            ballVel[i][1] = 0;
            ballVel[i][2] = 0;
            ballSpin[i][0] = 0;
            ballSpin[i][1] = 0;
            activeMask |= 1 << i;
        }
        for (int i = 7; i < ballCount; i++)
        {
            redMask |= 1 << i;
        }
        shotIndex = 0;
        if (matchType == 0)
        {
            // The mask covers ball 0, every racked ball and balls 1 to 6, so the board refreshes
            // every ball position.
            board.setBalls(ballPos, 1 | redMask | 0x7e, activeMask);
        }
    }

    /**
     * Only balls 0 to 6 have a spot to return to. Higher balls keep their x and y, but z and
     * motion are still reset.
     */
    private static void resetBall(int ball)
    {
        if (ball < 7)
        {
            ballPos[ball][0] = spots[ball][0];
            ballPos[ball][1] = spots[ball][1];
        }
        ballPos[ball][2] = 73728;
        ballVel[ball][0] = 0;
        ballVel[ball][1] = 0;
        ballVel[ball][2] = 0;
        ballSpin[ball][0] = 0;
        ballSpin[ball][1] = 0;
    }

    private static boolean isSpotOccupied(int ball)
    {
        // A spot counts as taken when any active ball's centre is within 155648 (2.375) of it.
        return findBallAt(spots[ball], activeMask, 0) != -1;
    }

    /**
     * Centres the row on x = 0 with 147456 (2.25) between centres. For count 3, x is -147456, 0
     * and 147456.
     */
    private static void layRow(int first, int count, int y)
    {
        for (int n = 0; n < count; n++)
        {
            ballPos[first + n][0] = -147456 * (count - 1) / 2 + 147456 * n;
            ballPos[first + n][1] = y;
            ballPos[first + n][2] = 73728;
        }
    }

    private static boolean redsCleared()
    {
        return (activeMask & redMask) == 0;
    }

    /**
     * Returns the lowest active ball of 1 to 6 once no racked balls remain. It returns 0 while
     * racked balls remain or when none of 1 to 6 is left.
     */
    public final int lowestColour()
    {
        if (redsCleared())
        {
            for (int i = 1; i < 7; i++)
            {
                if ((activeMask & 1 << i) != 0)
                {
                    return i;
                }
            }
            return 0;
        }
        return 0;
    }

    /**
     * Fouls only apply when matchType is 0 and it is not a free ball. A foul costs at least 4, or
     * the value of the ball on or the ball hit if that is higher. turnScore below 0 is the foul
     * value given to the opponent.
     */
    private static void judgeFirstContact(int ball)
    {
        if (matchType == 0 && !freeBall)
        {
            // Ball on is a racked ball but a colour was hit first. For example a first hit on ball
            // 5 gives min(-4, -6) = -6.
            if (targetBall == 0 && ball < 7)
            {
                turnScore = Math.min(-4, -ball - 1);
                return;
            }
            // For example with ball 2 on and ball 1 hit first, min(-4, -3) = -4 and then min(-4,
            // -2) = -4. A racked ball hit instead of a colour keeps the value from the line below.
            if (targetBall > 0 && ball != targetBall)
            {
                turnScore = Math.min(-4, -targetBall - 1);
                if (ball <= 6)
                {
                    turnScore = Math.min(turnScore, -ball - 1);
                    return;
                }
            }
            else if (targetBall == -1 && ball >= 7)
            {
                turnScore = -4;
            }
        }
    }

    /**
     * Each pot is counted once per shot. The ball always leaves activeMask, and respotBalls puts
     * back any ball whose bit is in respotMask.
     */
    private void potBall(int ball)
    {
        // Repeat calls for a ball already marked for respot return at once, so it is counted and
        // scored only once.
        if ((respotMask & 1 << ball) != 0)
        {
            return;
        }
        pottedCount++;
        if (matchType == 0 && !freeBall)
        {
            if (ball == 0)
            {
                // The cue ball is always respotted. With targetBall -1 the penalty term
                // -targetBall - 1 is 0, so the foul is 4.
                respotMask |= 1;
                int penalty = Math.min(-4, -targetBall - 1);
                turnScore = Math.min(penalty, turnScore);
                cuePotted = true;
            }
            else if (ball > 6)
            {
                // Potting a ball of index 7 or more while colourOn is set is a foul. Otherwise each
                // one adds 1, as long as no foul has been recorded this shot.
                if (colourOn)
                {
                    int penalty = Math.min(-4, -targetBall - 1);
                    turnScore = Math.min(penalty, turnScore);
                }
                else if (turnScore >= 0)
                {
                    turnScore++;
                }
            }
            else
            {
                pottedColours |= 1 << ball;
                // This reads as (wrong ball with a specific ball on) or (something already scored
                // this shot). Example: with targetBall -1, potting ball 3 scores 4. A second
                // colour, say ball 5, then finds turnScore 4, so the foul becomes min(min(-6, 0),
                // -4) = -6.
                if (ball != targetBall && targetBall != -1 || turnScore != 0)
                {
                    int penalty = Math.min(Math.min(-ball - 1, -targetBall - 1), -4);
                    turnScore = Math.min(penalty, turnScore);
                    respotMask |= 1 << ball;
                }
                else
                {
                    // A legal colour scores its value. It goes back on its spot while colourOn is
                    // set, and it stays down while the colours are being cleared in order.
                    turnScore = ball + 1;
                    if (colourOn)
                    {
                        respotMask |= 1 << ball;
                    }
                }
            }
        }
        else if (matchType == 2)
        {
            if (ball == 0)
            {
                cuePotted = true;
                respotMask |= 1 << ball;
            }
            else if (ball > 6)
            {
                turnScore++;
            }
            else
            {
                // In matchType 2, balls 1 to 6 must drop in index order. A ball is respotted while
                // any lower one is still on the table, and ball 6 also while any ball of index 7
                // or more remains.
                boolean lowerOnTable = false;
                for (int i = 1; i < ball; i++)
                {
                    if ((activeMask & 1 << i) != 0)
                    {
                        lowerOnTable = true;
                    }
                }
                if (lowerOnTable)
                {
                    respotMask |= 1 << ball;
                }
                else if (ball == 6)
                {
                    if ((activeMask & redMask) > 0)
                    {
                        respotMask |= 1 << ball;
                    }
                    else
                    {
                        turnScore++;
                    }
                }
                else
                {
                    turnScore++;
                }
            }
        }
        else if (freeBall && turnScore >= 0)
        {
            if (ball == 0)
            {
                turnScore = Math.min(-4, turnScore);
                cuePotted = true;
            }
            else if (ball > 6)
            {
                turnScore = 1;
            }
            else
            {
                turnScore = 1;
                respotMask |= 1 << ball;
            }
        }
        // Every potted ball leaves the table here. respotBalls restores the balls marked in
        // respotMask after the shot.
        activeMask &= ~(1 << ball);
    }

    /**
     * Builds the cue direction from two sines of the angle, with the second shifted by 4194304,
     * and shoots along it.
     */
    private void shootAtAngle(int angle, int power, int side, int top)
    {
        ballForce[0][0] = -FixedMath.sin(angle);
        ballForce[0][1] = FixedMath.sin(angle + 4194304);
        shoot(ballForce[0], power, side, top);
    }

    /**
     * Records direction, power and cue offsets in GameUi and takes its snapshot. It then clears
     * this shot's flags, counts the shot, and launches. Use this for a new shot, since
     * launchCueBall alone leaves the flags as they are.
     */
    public final void shoot(int dir[], int power, int side, int top)
    {
        strikeSoundPending = true;
        GameUi.shotDirection[0] = dir[0];
        GameUi.shotDirection[1] = dir[1];
        GameUi.shotPower = power;
        GameUi.cueOffsetX = side;
        GameUi.cueOffsetY = top;
        GameUi.saveSnapshot();
        cuePotted = false;
        cueMissed = false;
        placeMode = false;
        foul = false;
        shotIndex++;
        launchCueBall(dir, power, side, top);
    }

    public final void launchCueBall(int dir[], int power, int side, int top)
    {
        // 0x960000 is 150.0, so power 32768 (0.5) gives a cue ball speed of 75.0. Both spins are
        // also scaled by power and 150.0, and side spin is negated.
        int speed = fmul(power, 0x960000);
        int sideSpin = fmul(side, power);
        int topSpin = fmul(top, power);
        ballForce[0][0] = ballVel[0][0] = dir[0];
        ballForce[0][1] = ballVel[0][1] = dir[1];
        ballVel[0][2] = 0;
        ballVel[0][0] = fmul(ballVel[0][0], speed);
        ballVel[0][1] = fmul(ballVel[0][1], speed);
        ballSpin[0][0] = fmul(-sideSpin, 0x960000);
        ballSpin[0][1] = fmul(topSpin, 0x960000);
        contactPos[0] = ballPos[0][0];
        contactPos[1] = ballPos[0][1];
        cueBallHit = 0;
        turnScore = 0;
        accum = 0;
        simTicks = 0;
        // Only the cue ball starts moving. movingMask set to 1 keeps updatePhysics from ending the
        // shot before the first step.
        movingMask = 1;
        rollingMask = 0;
        movedMask = 1;
        // Harder shots wait less before the physics runs. For example power 32768 waits 65536
        // ticks.
        strokeTicks = 65536 - power + 32768;
        // Records which balls touch at rest, so resolveCollision can pass an impact through a
        // touching group.
        findTouching();
    }

    /**
     * Casts a ray from `from` along the unit vector dir. Among balls 1 to ballCount-1 in mask that
     * lie ahead of it and that the ray passes within 147456 (2.25) of, it returns the one with the
     * nearest centre and writes the contact point to hit. It returns -1 when none qualifies. Ball
     * 0 is never a candidate.
     */
    public static int findFirstHit(int balls[][], int from[], int dir[], int hit[], int mask)
    {
        // Starts at 16777216 (256.0), farther than any centre on the table.
        int best = 16777216;
        int bestBall = -1;
        for (int i = 1; i < ballCount; i++)
        {
            if ((mask & 1 << i) != 0)
            {
                int pos[] = balls[i];
                tmpDiff[0] = pos[0] - from[0];
                tmpDiff[1] = pos[1] - from[1];
                VectorMath.normalize(tmpDiff, tmpDiff);
                int dist;
                if (fmul(tmpDiff[0], dir[0]) + fmul(tmpDiff[1], dir[1]) > 0 && hitsBall(tmpHit, from, dir, pos)
                        && (dist = FixedMath.sqrt(sqDist(from[0] - pos[0], from[1] - pos[1]))) < best)
                {
                    best = dist;
                    bestBall = i;
                    hit[0] = tmpHit[0];
                    hit[1] = tmpHit[1];
                }
            }
        }
        return bestBall;
    }

    /**
     * Projects pos onto the line through from along dir by intersecting it with the perpendicular
     * through pos. A gap under two radii (147456) is a hit, and contactPoint then finds where a
     * 73728 ball meets the 73728 ball at pos. Allocates two arrays per call.
     */
    private static boolean hitsBall(int hit[], int from[], int dir[], int pos[])
    {
        int closest[] = new int[2];
        TableGeometry.intersect(closest, from, dir, pos, new int[] { -dir[1], dir[0] });
        if (FixedMath.sqrt(sqDist(pos[0] - closest[0], pos[1] - closest[1])) < 147456)
        {
            TableGeometry.contactPoint(hit, from, closest, pos, 73728, 73728);
            return true;
        }
        return false;
    }

    /**
     * Zeroes motion, force and contacts for all 22 slots and puts every ball, potted ones
     * included, back to z 73728. Positions and masks are kept.
     */
    public final void clearMotion()
    {
        totalTime = 0;
        for (int i = 0; i < 22; i++)
        {
            ballContacts[i] = 0;
            ballSpin[i][0] = 0;
            ballSpin[i][1] = 0;
            ballVel[i][0] = 0;
            ballVel[i][1] = 0;
            ballVel[i][2] = 0;
            ballForce[i][0] = 0;
            ballForce[i][1] = 0;
            ballPos[i][2] = 73728;
        }
    }

    // moves a ball one step along its path; returns the ball hit, -1 on a cushion, -2 or -3 otherwise
    public final int moveBall(int ball, boolean probe)
    {
        // Stop distance and time come from speed and top spin. When force and travel point the
        // same way within 64880 (about 0.99), the whole remaining run is one step: the result is
        // -2 and the velocity is zeroed. Otherwise the ball is sliding: the step lasts at most
        // 8192 (0.125) or the slide time, and the result is -3. probe moves the ball without
        // changing velocity, spin or totalTime on a ball or cushion hit.
        int pos[] = ballPos[ball];
        int spin[] = ballSpin[ball];
        int vel[] = ballVel[ball];
        int speed = VectorMath.normalize(unitDir, vel);
        int alignment;
        if (Math.abs(alignment = fmul(ballForce[ball][0], unitDir[0]) + fmul(ballForce[ball][1], unitDir[1])) >= 64880)
        {
            // While rolling aligned, each call also scales velocity by 0xf333 (about 0.95).
            vel[0] = fmul(vel[0], 0xf333);
            vel[1] = fmul(vel[1], 0xf333);
        }
        if (speed == 0)
        {
            return -2;
        }
        int distance = Physics.stopDistance(speed, spin[1]);
        int time = Physics.stopTime(speed, spin[1]);
        int result = -2;
        if (Math.abs(alignment) < 64880)
        {
            time = Math.min(8192, Physics.slideTime(speed, spin[1]));
            result = -3;
            // The kick is 48.0 times the step time, applied along ballForce toward rolling speed.
            // Its sign comes from whether the top spin is above or below the rolling spin for the
            // current speed.
            int kick = fmul(0x300000, time);
            int spinDelta = spin[1] - Physics.rollingSpin(speed);
            int sign = spinDelta > 0 ? 1 : spinDelta < 0 ? -1 : 0;
            int push = kick * sign;
            vel[0] += fmul(ballForce[ball][0], push);
            vel[1] += fmul(ballForce[ball][1], push);
            int newSpeed = VectorMath.normalize(tmpDir, vel);
            // Distance is limited to the step time times the average of the old and new speeds.
            // For example time 8192 (0.125) with speeds 40.0 and 36.0 gives 4.75.
            distance = Math.min(distance, (int)((long)time * ((speed + newSpeed) / 2) >> 16));
            spin[1] = Physics.updateTopSpin(spin[1], speed, time, 3145728);
            spin[0] = Physics.decaySideSpin(spin[0], time);
            // If the kick reversed the velocity, the top spin sign is flipped to match.
            if (fmul(unitDir[0], tmpDir[0]) + fmul(unitDir[1], tmpDir[1]) < 0)
            {
                spin[1] = -spin[1];
            }
            else
            {
                int rolling = Physics.rollingSpin(newSpeed);
                // The spin excess changed sign, so the ball reached rolling speed during the step.
                // Snapping force and spin to rolling makes the next call take the aligned path.
                if (sign != (spin[1] - rolling > 0 ? 1 : spin[1] - rolling < 0 ? -1 : 0))
                {
                    VectorMath.normalize(ballForce[ball], vel);
                    spin[1] = rolling;
                }
            }
            unitDir[0] = tmpDir[0];
            unitDir[1] = tmpDir[1];
        }
        tmpTarget[0] = pos[0] + fmul(unitDir[0], distance);
        tmpTarget[1] = pos[1] + fmul(unitDir[1], distance);
        int other;
        // findSweptHit shortens tmpTarget to the contact point of the nearest ball on the path,
        // and the ball is moved there only when that point is closer than the full distance.
        if ((other = findSweptHit(pos, tmpTarget, 0)) != -1)
        {
            int dx = pos[0] - tmpTarget[0];
            int dy = pos[1] - tmpTarget[1];
            int travelled;
            if (Math.abs(dx) < distance && Math.abs(dy) < distance
                    && (travelled = FixedMath.sqrt(sqDist(pos[0] - tmpTarget[0], pos[1] - tmpTarget[1]))) < distance)
            {
                pos[0] = tmpTarget[0];
                pos[1] = tmpTarget[1];
                if (!probe)
                {
                    totalTime += Physics.advance(vel, spin, ballForce[ball], travelled);
                    resolveCollision(ball, other);
                    VectorMath.normalize(ballForce[other], ballVel[other]);
                }
                return other;
            }
        }
        else
        {
            // tmpTarget is read back as findCushion leaves it. The ball is placed 16384 (0.25)
            // short of the point travelled and bounced with collideCushion.
            if (TableGeometry.findCushion(tmpTarget, pos, unitDir) != -1)
            {
                int dx = pos[0] - tmpTarget[0];
                int dy = pos[1] - tmpTarget[1];
                int travelled;
                if (Math.abs(dx) < distance && Math.abs(dy) < distance
                        && (travelled = FixedMath.sqrt(sqDist(pos[0] - tmpTarget[0], pos[1] - tmpTarget[1]))) < distance)
                {
                    int reach = travelled + 304450;
                    tmpEscape[0] = pos[0] + fmul(unitDir[0], reach);
                    tmpEscape[1] = pos[1] + fmul(unitDir[1], reach);
                    int ahead = Math.max(travelled + 16384, distance);
                    tmpTarget[0] = pos[0] + fmul(unitDir[0], ahead);
                    tmpTarget[1] = pos[1] + fmul(unitDir[1], ahead);
                    pos[0] += fmul(unitDir[0], travelled - 16384);
                    pos[1] += fmul(unitDir[1], travelled - 16384);
                    if (TableGeometry.collideCushion(pos, tmpCushion, pos, tmpTarget))
                    {
                        if (!probe)
                        {
                            totalTime += Physics.advance(vel, spin, ballForce[ball], travelled);
                            spin[0] = Physics.cushionSpin(spin[0], vel, tmpCushion);
                            VectorMath.normalize(ballForce[ball], vel);
                        }
                    }
                    else
                    {
                        // No bounce was found, so the ball stops at the target. If that is off the
                        // table it is pushed a further 304450 along its path so it stays clear of
                        // the table, and -2 is returned.
                        pos[0] = tmpTarget[0];
                        pos[1] = tmpTarget[1];
                        vel[0] = 0;
                        vel[1] = 0;
                        if (isOffTable(ball))
                        {
                            pos[0] = tmpEscape[0];
                            pos[1] = tmpEscape[1];
                            return -2;
                        }
                    }
                    return -1;
                }
            }
        }
        pos[0] += fmul(unitDir[0], distance);
        pos[1] += fmul(unitDir[1], distance);
        // -2 means the step covered the whole run to rest, so the velocity is zeroed. A -3 slide
        // keeps its kicked velocity.
        if (result == -2)
        {
            vel[0] = 0;
            vel[1] = 0;
        }
        totalTime += time;
        return result;
    }

    private static void dropInPocket(int ball)
    {
        ballVel[ball][0] = 0;
        ballVel[ball][1] = 0;
        // Falls at -48.0 in z from 69632 (1.0625). Since z is no longer 73728, collision and spin
        // are skipped from now on, and simulate pots the ball once z goes below -589824 (-9.0).
        ballVel[ball][2] = -3145728;
        ballPos[ball][2] = 69632;
        SoundPlayer.schedulePlay(1, 2, false);
    }

    /**
     * Returns the lowest-index ball in mask, and not in ignoreMask, whose centre is within 155648
     * (2.375) of point, or -1. The box test skips the sqrt for far balls.
     */
    public static int findBallAt(int point[], int mask, int ignoreMask)
    {
        for (int i = 0; i < ballCount; i++)
        {
            if ((mask & 1 << i) != 0 && (ignoreMask & 1 << i) == 0)
            {
                int pos[] = ballPos[i];
                if (Math.abs(point[0] - pos[0]) < 155648 && Math.abs(point[1] - pos[1]) < 155648
                        && FixedMath.sqrt(sqDist(point[0] - pos[0], point[1] - pos[1])) < 155648)
                {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * The test is the same in both directions, so ballNeighbours is symmetric for active balls.
     * Inactive balls get 0.
     */
    private static void findTouching()
    {
        for (int i = 0; i < ballCount; i++)
        {
            ballNeighbours[i] = 0;
            if ((activeMask & 1 << i) != 0)
            {
                int pos[] = ballPos[i];
                for (int j = 0; j < ballCount; j++)
                {
                    if ((activeMask & 1 << j) != 0 && i != j)
                    {
                        int other[] = ballPos[j];
                        if (Math.abs(pos[0] - other[0]) < 155648 && Math.abs(pos[1] - other[1]) < 155648
                                && FixedMath.sqrt(sqDist(pos[0] - other[0], pos[1] - other[1])) < 155648)
                        {
                            ballNeighbours[i] |= 1 << j;
                        }
                    }
                }
            }
        }
    }

    /**
     * Nudges pos until no active ball other than `ball` lies within 147456 of it. The loop makes
     * at most 100 passes and stops after a pass that moves nothing, so crowded spots can still
     * overlap. Table bounds are not checked.
     */
    public static void pushClear(int pos[], int ball)
    {
        int tries = 100;
        boolean moved;
        do
        {
            moved = false;
            for (int i = 0; i < ballCount; i++)
            {
                if ((activeMask & 1 << i) != 0 && ball != i)
                {
                    tmpOffset[0] = pos[0] - ballPos[i][0];
                    tmpOffset[1] = pos[1] - ballPos[i][1];
                    // Points within 16 raw units of a centre have no usable direction, so a random
                    // offset of up to ±1.0 per axis is used instead.
                    if (tmpOffset[0] > -16 && tmpOffset[0] < 16 && tmpOffset[1] > -16 && tmpOffset[1] < 16)
                    {
                        tmpOffset[0] = randomRange(-65536, 65536);
                        tmpOffset[1] = randomRange(-65536, 65536);
                    }
                    int dist;
                    if (Math.abs(tmpOffset[0]) < 147456 && Math.abs(tmpOffset[1]) < 147456
                            && (dist = VectorMath.normalize(tmpOffset, tmpOffset)) < 147456)
                    {
                        // Pushes out to 180224 (2.75) rather than 2.25, which leaves a gap.
                        // Example: dist 65536 (1.0) gives overlap -114688, so pos moves 1.75
                        // further out and ends at 2.75.
                        int overlap = dist - 180224;
                        pos[0] += fmul(tmpOffset[0], -overlap);
                        pos[1] += fmul(tmpOffset[1], -overlap);
                        moved = true;
                    }
                }
            }
        }
        while (moved && --tries > 0);
    }

    /**
     * Only pairs marked in each other's ballContacts are checked. A pair closer than 145408
     * (2.21875) is pushed apart by half the shortfall each, to exactly 147456. For example dist
     * 2.0 moves each ball 0.125. Both positions are then clamped to the playing area.
     */
    private static void separateBalls()
    {
        for (int i = 0; i < ballCount; i++)
        {
            if ((activeMask & 1 << i) != 0)
            {
                int pos[] = ballPos[i];
                for (int j = 0; j < ballCount; j++)
                {
                    if ((activeMask & 1 << j) != 0 && i != j && (ballContacts[i] & 1 << j) != 0
                            && (ballContacts[j] & 1 << i) != 0)
                    {
                        int other[] = ballPos[j];
                        if (Math.abs(pos[0] - other[0]) < 145408 && Math.abs(pos[1] - other[1]) < 145408)
                        {
                            tmpOffset[0] = pos[0] - other[0];
                            tmpOffset[1] = pos[1] - other[1];
                            int dist;
                            if ((dist = VectorMath.normalize(tmpOffset, tmpOffset)) < 145408)
                            {
                                // The pair is visited again as (j, i), but it is already at 2.25
                                // by then, which is not under 145408, so it is not moved twice.
                                int half = (dist - 147456) / 2;
                                pos[0] += fmul(tmpOffset[0], -half);
                                pos[1] += fmul(tmpOffset[1], -half);
                                other[0] += fmul(tmpOffset[0], half);
                                other[1] += fmul(tmpOffset[1], half);
                                pos[0] = pos[0] < -2219916 ? -2219916 : pos[0] > 2219916 ? 2219916 : pos[0];
                                pos[1] = pos[1] < -4530396 ? -4530396 : pos[1] > 4530396 ? 4530396 : pos[1];
                                other[0] = other[0] < -2219916 ? -2219916 : other[0] > 2219916 ? 2219916 : other[0];
                                other[1] = other[1] < -4530396 ? -4530396 : other[1] > 4530396 ? 4530396 : other[1];
                            }
                        }
                    }
                }
            }
        }
    }

    private static void updateContacts(int ball)
    {
        // A ball is treated as still when both horizontal velocity components are within 16 raw
        // units of 0.
        boolean still = ballVel[ball][0] > -16 && ballVel[ball][0] < 16 && ballVel[ball][1] > -16 && ballVel[ball][1] < 16;
        int pos[] = ballPos[ball];
        for (int i = 0; i < ballCount; i++)
        {
            if ((ballContacts[ball] & 1 << i) != 0)
            {
                if ((activeMask & 1 << i) != 0 && ball != i)
                {
                    int other[] = ballPos[i];
                    // A contact is dropped when either axis gap, and so the distance, exceeds
                    // 180224, when both balls are nearly still, or when the other ball is gone.
                    if (Math.abs(pos[0] - other[0]) > 180224 || Math.abs(pos[1] - other[1]) > 180224)
                    {
                        tmpOffset[0] = pos[0] - other[0];
                        tmpOffset[1] = pos[1] - other[1];
                        if (VectorMath.normalize(tmpOffset, tmpOffset) > 180224)
                        {
                            ballContacts[ball] &= ~(1 << i);
                        }
                    }
                    else if (still && ballVel[i][0] > -16 && ballVel[i][0] < 16 && ballVel[i][1] > -16 && ballVel[i][1] < 16)
                    {
                        ballContacts[ball] &= ~(1 << i);
                    }
                }
                else
                {
                    ballContacts[ball] &= ~(1 << i);
                }
            }
        }
    }

    /**
     * Returns false inside the inner rectangle (2219980, 4530460) and true beyond the outer bounds
     * (2445933, 4756413). In the band between them it returns true only inside one of the six
     * pocket radii.
     */
    public static boolean isOffTable(int ball)
    {
        int pos[] = ballPos[ball];
        if (Math.abs(pos[0]) > 2219980 || Math.abs(pos[1]) > 4530460)
        {
            if (Math.abs(pos[0]) > 2445933 || Math.abs(pos[1]) > 4756413)
            {
                return true;
            }
            for (int i = 0; i < 6; i++)
            {
                tmpPocket[0] = TableGeometry.pockets[i][0] - pos[0];
                tmpPocket[1] = TableGeometry.pockets[i][1] - pos[1];
                int radius = TableGeometry.pockets[i][2];
                if (VectorMath.normalize(tmpPocket, tmpPocket) < radius)
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Inside the outer bounds, a resting ball deeper than radius minus 73728 into any pocket
     * drops. One nearer the edge of a pocket is pulled toward its centre, and a ball already
     * dropping loses its horizontal speed. Beyond the outer bounds a resting ball drops at once.
     */
    private static void checkPockets(int ball, int step)
    {
        int pos[] = ballPos[ball];
        int vel[] = ballVel[ball];
        if (Math.abs(pos[0]) <= 2445933 && Math.abs(pos[1]) <= 4756413)
        {
            for (int i = 0; i < 6; i++)
            {
                tmpPocket[0] = TableGeometry.pockets[i][0] - pos[0];
                tmpPocket[1] = TableGeometry.pockets[i][1] - pos[1];
                int radius = TableGeometry.pockets[i][2];
                int dist;
                if (Math.abs(tmpPocket[0]) < radius && Math.abs(tmpPocket[1]) < radius
                        && (dist = VectorMath.normalize(tmpPocket, tmpPocket)) < radius)
                {
                    if (ballPos[ball][2] == 73728)
                    {
                        if (dist < radius - 73728)
                        {
                            dropInPocket(ball);
                        }
                        else
                        {
                            // The pull is 48.0 times the step. At the fixed step of 3276 (about
                            // 0.05) that adds about 2.4 to the velocity toward the pocket.
                            int pull = fmul(0x300000, step);
                            vel[0] += fmul(tmpPocket[0], pull);
                            vel[1] += fmul(tmpPocket[1], pull);
                        }
                    }
                    else
                    {
                        vel[0] = 0;
                        vel[1] = 0;
                    }
                }
            }
            return;
        }
        if (pos[2] == 73728)
        {
            dropInPocket(ball);
            return;
        }
        ballVel[ball][0] = 0;
        ballVel[ball][1] = 0;
    }

    // advances every moving ball by one step; true when a ball or cushion was hit
    private boolean simulate(int step)
    {
        // movingMask is rebuilt every step as the mask of balls still moving. updatePhysics ends the
        // shot when it comes back 0.
        movingMask = 0;
        boolean collided = false;
        boolean cushioned = false;
        calls++;
        for (int i = 0; i < ballCount; i++)
        {
            if ((activeMask & 1 << i) != 0)
            {
                int pos[] = ballPos[i];
                int vel[] = ballVel[i];
                int spin[] = ballSpin[i];
                // A ball counts as still when every velocity component and its top spin are within
                // 16 raw units (about 0.00024). Its side spin is then dropped and it is left out
                // of movingMask.
                if (vel[0] > -16 && vel[0] < 16 && vel[1] > -16 && vel[1] < 16 && vel[2] > -16 && vel[2] < 16
                        && spin[1] > -16 && spin[1] < 16)
                {
                    spin[0] = 0;
                }
                else
                {
                    movingMask |= 1 << i;
                    if (pos[2] == 73728)
                    {
                        // Spin and the rolling test run only while the ball rests on the table,
                        // and the result updates the ball's bit in rollingMask.
                        if (Physics.applySpin(step, vel, spin, ballForce[i], (rollingMask & 1 << i) != 0))
                        {
                            rollingMask |= 1 << i;
                        }
                        else
                        {
                            rollingMask &= ~(1 << i);
                        }
                    }
                    tmpPrev[0] = pos[0];
                    tmpPrev[1] = pos[1];
                    pos[0] += fmul(vel[0], step);
                    pos[1] += fmul(vel[1], step);
                    pos[2] += fmul(vel[2], step);
                    if (pos[2] < -589824)
                    {
                        // The ball has fallen through the pocket: it is scored and removed from
                        // activeMask here, and left out of movingMask.
                        potBall(i);
                        vel[2] = 0;
                        vel[1] = 0;
                        vel[0] = 0;
                        movingMask &= ~(1 << i);
                    }
                    else
                    {
                        int other;
                        // findSweptHit moves pos back to the contact point. The first ball the cue
                        // ball strikes is recorded once, forced into movingMask for this step and
                        // judged for a foul.
                        if (ballPos[i][2] == 73728 && (other = findSweptHit(tmpPrev, pos, i)) != -1)
                        {
                            collided = true;
                            resolveCollision(i, other);
                            if (i == 0 && cueBallHit == 0)
                            {
                                cueBallHit = other;
                                movingMask |= 1 << cueBallHit;
                                GameUi.resetFollowCamera();
                                judgeFirstContact(other);
                            }
                        }
                        // Cushion and pocket tests run only once a ball reaches the inner
                        // rectangle's edge.
                        if ((Math.abs(pos[0]) >= 2219980 || Math.abs(pos[1]) >= 4530460)
                                && TableGeometry.collideCushion(pos, tmpCushion, tmpPrev, pos))
                        {
                            spin[0] = Physics.cushionSpin(spin[0], vel, tmpCushion);
                            rollingMask |= 1 << i;
                            cushioned = true;
                        }
                        if (Math.abs(pos[0]) >= 2219980 || Math.abs(pos[1]) >= 4530460)
                        {
                            checkPockets(i, step);
                        }
                    }
                }
                if (ballContacts[i] != 0)
                {
                    updateContacts(i);
                }
            }
        }
        movedMask |= movingMask;
        // Overlaps are resolved only after every ball has moved this step.
        separateBalls();
        if (collided)
        {
            SoundPlayer.schedulePlay(1, 0, false);
        }
        return collided || cushioned;
    }

    /**
     * Finds the nearest active resting ball, other than self or a ball already in contact with it,
     * whose path from `from` toward `to` comes within two radii. It overwrites `to` with the
     * contact point, which also changes the caller's array, and returns the ball or -1. The box
     * widened by 147456 skips far balls.
     */
    private static int findSweptHit(int from[], int to[], int self)
    {
        int best = Integer.MAX_VALUE;
        int bestBall = -1;
        boolean needDir = true;
        int minX = Math.min(from[0], to[0]) - 147456;
        int minY = Math.min(from[1], to[1]) - 147456;
        int maxX = Math.max(from[0], to[0]) + 147456;
        int maxY = Math.max(from[1], to[1]) + 147456;
        for (int i = 0; i < ballCount; i++)
        {
            int pos[] = ballPos[i];
            if (i != self && (activeMask & 1 << i) != 0 && pos[2] == 73728 && (ballContacts[i] & 1 << self) == 0
                    && pos[0] > minX && pos[0] < maxX && pos[1] > minY && pos[1] < maxY)
            {
                // The direction is normalized only once a ball passes the box test, so steps with
                // nothing nearby skip the work.
                if (needDir)
                {
                    tmpRel[0] = to[0] - from[0];
                    tmpRel[1] = to[1] - from[1];
                    VectorMath.normalize(tmpRel, tmpRel);
                    needDir = false;
                }
                int dist;
                if (hitsBall(tmpNear, from, tmpRel, pos)
                        && (dist = FixedMath.sqrt(sqDist(from[0] - tmpNear[0], from[1] - tmpNear[1]))) < best)
                {
                    best = dist;
                    bestBall = i;
                    to[0] = tmpNear[0];
                    to[1] = tmpNear[1];
                }
            }
        }
        return bestBall;
    }

    private static void resolveCollision(int ball, int other)
    {
        // After Physics.collide the mover keeps 0xe666 (about 0.9) of its velocity.
        Physics.collide(ballVel[ball], ballVel[other], ballPos[ball], ballPos[other]);
        ballVel[ball][0] = fmul(ballVel[ball][0], 0xe666);
        ballVel[ball][1] = fmul(ballVel[ball][1], 0xe666);
        ballVel[ball][2] = fmul(ballVel[ball][2], 0xe666);
        // If the struck ball was part of a touching group at launch, the impact passes to each
        // other member, and the mover is removed from its neighbour bits first.
        if (ballNeighbours[other] != 0)
        {
            ballNeighbours[other] &= ~(1 << ball);
            for (int i = 0; i < ballCount; i++)
            {
                if ((ballNeighbours[other] & 1 << i) != 0 && other != ball)
                {
                    Physics.collide(ballVel[other], ballVel[i], ballPos[other], ballPos[i]);
                }
            }
        }
        Physics.transferSpin(ballSpin[ball], ballSpin[other]);
        ballContacts[ball] |= 1 << other;
        ballContacts[other] |= 1 << ball;
        // Both balls leave the rolling state and are marked in contact, so they are not found
        // colliding again until updateContacts drops the pair.
        rollingMask &= ~(1 << other | 1 << ball);
    }

    private void updatePhysics()
    {
        // A frame adds at most 6553 (about 0.1) of time, so a long stall runs at most two fixed
        // steps of 3276. For example, a frameDelta of 6553 gives two steps and leaves 1 in accum.
        accum += Math.min(Application.frameDelta, 6553);
        while (accum > 3276)
        {
            simTicks += 3276;
            boolean bounced = simulate(3276);
            accum -= 3276;
            if (bounced)
            {
                GameUi.isDirty = true;
            }
        }
        // launchCueBall sets movingMask to 1, so a frame that runs no step cannot end the shot
        // before the ball moves. In state 6 the shot waits for GameScreen to finish, except when
        // matchType is 5.
        if (movingMask == 0)
        {
            clearMotion();
            if (state == 6)
            {
                // In the replay state 6, the shot ends only when matchType is 5 or
                // GameUi.playNextSnapshot returns false. Otherwise it is not ended here.
                if (matchType == 5 || !GameUi.playNextSnapshot())
                {
                    endShot();
                    return;
                }
            }
            else
            {
                endShot();
            }
        }
    }

    public final void newFrame()
    {
        scores[0] = 0;
        scores[1] = 0;
        pointsRun = 0;
        shotIndex = 0;
        // The side that broke last frame is stored in openingSide by markTurnOver, so this makes
        // the break alternate.
        turnSide = 1 - openingSide;
        updateAiTurn();
        colourOn = false;
        targetBall = 0;
        turnScore = 0;
        pottedCount = 0;
        openingTurn = true;
        frameOver = false;
        freeBall = false;
        foul = false;
        cueMissed = false;
        cuePotted = false;
        canWin = true;
        concedingSide = -1;
        // In matchType 0 the frame starts with placeMode set, and checkSnookered skips its test
        // while placeMode is set.
        if (matchType == 0)
        {
            placeMode = true;
        }
        else
        {
            placeMode = false;
        }
        rackBalls();
        // matchType 1 goes to state 9 instead of 0.
        if (matchType == 1)
        {
            setState(9);
            return;
        }
        setState(0);
    }

    private void markTurnOver()
    {
        turnOver = true;
        if (openingTurn)
        {
            // The first shot that ends a turn in the frame fixes openingSide.
            openingSide = turnSide;
            openingTurn = false;
        }
    }

    public static boolean nearSpot(int pos[])
    {
        // Checks spots 0 to 5 only, within 2.25 of a spot centre.
        for (int i = 0; i < 6; i++)
        {
            if (sqDist(pos[0] - spots[i][0], pos[1] - spots[i][1]) <= ballDiameterSq)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Tries the ball's own spot first. A colour then takes the highest free spot from 6 down to 1.
     * Otherwise, as for ball 0 or when every spot is taken, it uses a copy of its own spot pushed
     * clear of other balls. The first two cases return a row of spots itself.
     */
    public final int[] respotPosition(int ball)
    {
        if (!isSpotOccupied(ball))
        {
            return spots[ball];
        }
        if (ball > 0)
        {
            for (int i = 6; i > 0; i--)
            {
                if (!isSpotOccupied(i))
                {
                    return spots[i];
                }
            }
        }
        int pos[] = new int[2];
        pos[0] = spots[ball][0];
        pos[1] = spots[ball][1];
        pushClear(pos, ball);
        return pos;
    }

    private void respotBalls()
    {
        if (respotMask > 0)
        {
            GameUi.isDirty = true;
        }
        // Balls from the highest index down. activeMask is updated only after the loop, so balls
        // respotted in the same pass do not see each other as occupying a spot.
        for (int i = ballCount - 1; i >= 0; i--)
        {
            if ((respotMask & 1 << i) != 0)
            {
                int pos[] = respotPosition(i);
                ballPos[i][0] = pos[0];
                ballPos[i][1] = pos[1];
                // A respotted ball is no longer counted as potted.
                pottedCount--;
            }
        }
        activeMask |= respotMask;
        respotMask = 0;
        pottedColours = 0;
    }

    private void endShot()
    {
        if (matchType == 5)
        {
            setState(5);
            return;
        }
        if (frameOver)
        {
            GameUi.queueState(12);
            return;
        }
        GameUi.queueState(5);
        // A miss in matchType 0 costs 4 or the value of the lowest colour. For example, with reds
        // gone and ball 5 lowest, it costs min(-4, -6) = -6.
        if (cueBallHit == 0 && matchType == 0)
        {
            cueMissed = true;
            if (redsCleared())
            {
                turnScore = Math.min(-4, -lowestColour() - 1);
            }
            else
            {
                turnScore = -4;
            }
        }
        foul = false;
        if (turnScore > 0)
        {
            // A free ball's score is replaced by the value of lowestColour() when only balls 1 to
            // 6 remain, and by 1 otherwise.
            if (freeBall)
            {
                if (redsCleared())
                {
                    turnScore = lowestColour() + 1;
                }
                else
                {
                    turnScore = 1;
                }
            }
            scores[turnSide] += turnScore;
        }
        else if (turnScore < 0)
        {
            // Foul points go to the other side, colours potted this shot go back, and foul is left
            // set for setState(0) to grant ball in hand or a free ball.
            scores[1 - turnSide] += -turnScore;
            respotMask |= pottedColours;
            foul = true;
        }
        // Replayed shots in state 6 do not add to the break.
        if (state != 6 && turnScore > 0)
        {
            pointsRun += turnScore;
        }
        respotBalls();
        if (matchType == 0)
        {
            board.setBalls(ballPos, movedMask, activeMask);
        }
        movedMask = 0;
        if (matchType == 0)
        {
            // In matchType 0 the frame ends when only the cue ball is left. It also ends when only
            // balls 0 and 6 remain (mask 65), this shot scored nothing, and the lead is more than
            // 7.
            if (activeMask != 1 && (turnScore != 0 || activeMask != 65 || Math.abs(scores[0] - scores[1]) <= 7))
            {
                if (turnScore > 0)
                {
                    // After a free ball while reds remain, any colour is on next, as after a red.
                    if (freeBall && !redsCleared())
                    {
                        colourOn = true;
                        targetBall = -1;
                    }
                    else if (redsCleared() && turnScore != 1)
                    {
                        colourOn = false;
                        targetBall = lowestColour();
                    }
                    else
                    {
                        // After a scoring pot, colourOn toggles between a colour on (targetBall -1)
                        // and index 7+ balls on (targetBall 0). It stays set once those balls are
                        // gone, so the last one is followed by any colour.
                        colourOn = !colourOn || redsCleared();
                        targetBall = colourOn ? -1 : 0;
                    }
                }
                else
                {
                    markTurnOver();
                }
            }
            else
            {
                int winner = scores[0] > scores[1] ? 0 : scores[0] < scores[1] ? 1 : 2;
                if (winner == 2)
                {
                    // tie: the black goes back on its spot
                    respotMask |= 0x40;
                    respotBalls();
                }
                else
                {
                    // Only side 0's break is offered to updateBestBreak.
                    if (turnSide == 0)
                    {
                        GameUi.updateBestBreak(pointsRun);
                    }
                    GameUi.onFrameEnd(winner);
                }
            }
        }
        else if (matchType == 2)
        {
            // In matchType 2, scores[0] counts balls potted. The match ends when only the cue ball
            // is left (side 0 wins) or when timeLeft runs out (side 1 wins).
            if (activeMask != 1 && timeLeft != 0)
            {
                scores[0] = pottedCount;
                colourOn = false;
                targetBall = lowestColour();
                GameUi.queueState(0);
            }
            else if (activeMask == 1)
            {
                GameUi.onFrameEnd(0);
            }
            else
            {
                GameUi.onFrameEnd(1);
            }
        }
        else if (matchType == 3 || matchType == 4)
        {
            // The first completed shot of a challenge sets the target result: balls left, first
            // ball struck and, in matchType 4, where the cue ball stopped.
            if (replayPhase == 0)
            {
                if (savedMask == 0)
                {
                    savedMask = activeMask;
                    savedCueBallHit = cueBallHit;
                    if (matchType == 4)
                    {
                        savedPos[0] = ballPos[0][0];
                        savedPos[1] = ballPos[0][1];
                    }
                    shotIndex = 0;
                }
            }
            else if (state != 6)
            {
                // Each later shot outside replay counts down the attempts. Matching the target
                // wins for side 0, and running out of attempts ends it for side 1.
                replayPhase = 3;
                shotCountdown--;
                if (challengeMatched())
                {
                    replayPhase = 2;
                    GameUi.onFrameEnd(0);
                }
                else if (shotCountdown == 0)
                {
                    GameUi.onFrameEnd(1);
                }
                markTurnOver();
            }
        }
        // A free ball lasts only one shot.
        freeBall = false;
        GameUi.updateScoreLine();
        if (turnOver && state != 6 && turnSide == 0)
        {
            GameUi.updateBestBreak(pointsRun);
        }
        // While the same side keeps the turn in matchType 0, the next shot is queued at once,
        // except in the saved replay mode.
        if (!frameOver && !turnOver && matchType == 0
                && SnookerGame2.gameMode != GameUi.MODE_SAVED_REPLAY)
        {
            GameUi.queueState(0);
        }
    }

    /**
     * Matches when the same balls remain, the cue ball first struck the same ball, and the cue
     * ball was not potted. In matchType 4 with a positive aimTolerance, the cue ball must also stop
     * within that distance of the stored spot.
     */
    private static boolean challengeMatched()
    {
        // Results are kept in the public statics samePots and sameCueBallHit after the call.
        samePots = savedMask == activeMask;
        sameCueBallHit = savedCueBallHit == cueBallHit;
        if (samePots && sameCueBallHit && !cuePotted)
        {
            if (matchType == 4 && aimTolerance > 0)
            {
                return FixedMath.sqrt(sqDist(savedPos[0] - ballPos[0][0], savedPos[1] - ballPos[0][1])) < aimTolerance;
            }
            return true;
        }
        return false;
    }

    /**
     * Balls 1 to 6 count their values of 2 to 7, and each racked ball counts 8, one for itself
     * plus 7 for a colour after it. All 15 racked balls and all colours give 120 + 27 = 147.
     */
    public static int remainingPoints()
    {
        int total = 0;
        for (int i = 1; i <= 6; i++)
        {
            if ((activeMask & 1 << i) != 0)
            {
                total += i + 1;
            }
        }
        for (int i = 7; i < ballCount; i++)
        {
            if ((activeMask & 1 << i) != 0)
            {
                total += 8;
            }
        }
        return total;
    }

    private boolean canStillWin(int side)
    {
        // Example: side 0 on 10 and side 1 on 60 with only colours left (27) gives 50 <= 35, which
        // is false, so side 0 cannot win.
        return scores[1 - side] - scores[side] <= remainingPoints() + 8;
    }

    public static void concede(int side)
    {
        concedingSide = side;
        // The frame goes to the other side.
        GameUi.onFrameEnd(side == 0 ? 1 : 0);
    }

    private void switchTurn()
    {
        // Outside matchType 0 the turn always stays with side 0.
        if (matchType == 0)
        {
            // The new side starts with a racked ball on, or the lowest colour once the reds are
            // gone.
            turnSide = 1 - turnSide;
            colourOn = false;
            if (redsCleared())
            {
                targetBall = lowestColour();
            }
            else
            {
                targetBall = 0;
            }
            updateAiTurn();
        }
        else
        {
            turnSide = 0;
        }
        turnOver = false;
        shotIndex = 0;
        pointsRun = 0;
    }

    public static void updateAiTurn()
    {
        if (matchType == 0)
        {
            // aiSides 2 assists both sides, and aiSides 1 only side 1.
            aiTurn = aiSides == 2 || aiSides == 1 && turnSide == 1;
            return;
        }
        aiTurn = false;
    }

    private static int scoreBall(int ball)
    {
        // Speed is divided by 150.0 and weighted by 3, so a ball at full cue speed scores 3.0. The
        // ball the cue struck first adds 3.0, and a ball predicted into a pocket within 5.0 time
        // adds 6.0.
        int speed = fdiv(VectorMath.length(ballVel[ball]), 9830400L);
        int score = 0 + fmul(speed, 0x30000);
        if (ball == cueBallHit)
        {
            score += 196608;
        }
        if (predictPocket(ball, 327680) != -1)
        {
            score += 393216;
        }
        return score;
    }

    /**
     * Chooses which ball to follow: the highest scoreBall among the moving balls, or among the
     * balls in savedMask in a recorded challenge. It returns 0 when nothing moves. best starts at
     * -1.0, so the first ball scored always replaces the default.
     */
    public final int pickFollowBall()
    {
        if (movingMask == 0)
        {
            return 0;
        }
        int mask;
        if (matchType == 3 && savedMask != 0)
        {
            mask = savedMask;
        }
        else
        {
            mask = movingMask;
        }
        int best = -65536;
        int bestBall = 0;
        int i = -1;
        while ((i = FixedMath.nextBit(mask, i)) != -1)
        {
            int score;
            if ((score = scoreBall(i)) > best)
            {
                best = score;
                bestBall = i;
            }
        }
        return bestBall;
    }

    /**
     * Projects the ball's velocity over `time`, finds the nearest crossing of the four outer edge
     * lines in edgeLines within that reach (measured as the larger axis gap), and returns the
     * pocket whose target lies within 12.0 of the crossing, or -1.
     */
    public static int predictPocket(int ball, int time)
    {
        int vel[] = new int[3];
        vel[0] = ballVel[ball][0];
        vel[1] = ballVel[ball][1];
        vel[2] = 0;
        int pos[] = ballPos[ball];
        int ahead[] = new int[3];
        ahead[0] = pos[0] + fmul(vel[0], time);
        ahead[1] = pos[1] + fmul(vel[1], time);
        ahead[2] = pos[2] + fmul(vel[2], time);
        int speed = VectorMath.normalize(vel, vel);
        int reach = fmul(speed, time);
        int hit[] = new int[3];
        int point[] = new int[3];
        boolean found = false;
        // nearest starts at the projected travel, so edge crossings farther than the ball would
        // travel in `time` are ignored.
        int nearest = reach;
        for (int i = 0; i < 4; i++)
        {
            int gap;
            if (TableGeometry.intersect(point, pos, vel, edgeLines[i][0], edgeLines[i][1])
                    && (gap = Math.max(Math.abs(pos[0] - point[0]), Math.abs(pos[1] - point[1]))) < nearest)
            {
                nearest = gap;
                hit[0] = point[0];
                hit[1] = point[1];
                found = true;
            }
        }
        if (found)
        {
            int range = 786432;
            int pocket = TableGeometry.nearestPocket(hit);
            if (FixedMath.sqrt(sqDist(TableGeometry.pocketMouths[pocket][0] - hit[0], TableGeometry.pocketMouths[pocket][1] - hit[1])) < range)
            {
                return pocket;
            }
        }
        return -1;
    }

    private static int randomError(int scale, int skill)
    {
        // roll is a whole number from -100 to 100. amount is roll percent of scale, then reduced
        // by skill, a 16.16 percentage. Example: scale 0.5, roll 50, skill 80 gives 0.25 and then
        // 0.25 * 20 / 100 = 0.05.
        int roll = (100 - randomRange(0, 200)) << 16;
        int amount = fdiv(fmul(roll, scale), 6553600L);
        int miss = 6553600 - skill;
        return fdiv(fmul(amount, miss), 6553600L);
    }

    private static int randomBias(int scale, int skill)
    {
        // Like randomError but with a roll from 0 to 100, so the result is never negative while
        // skill stays at or below 100.
        int roll = randomRange(0, 100) << 16;
        int amount = fdiv(fmul(roll, scale), 6553600L);
        int miss = 6553600 - skill;
        return fdiv(fmul(amount, miss), 6553600L);
    }

    public final void playAiShot()
    {
        turnScore = 0;
        // The pre-shot state is saved before anything moves, including the cue ball placement
        // below.
        GameUi.preShotSnapshot = saveState();
        if (isOpeningShot())
        {
            // The board's copy of the cue ball is moved too, so the search starts from the new
            // spot.
            int start[] = cueStarts[randomRange(0, cueStarts.length - 1)];
            ballPos[0][0] = start[0];
            ballPos[0][1] = start[1];
            board.positions[0][0] = start[0];
            board.positions[0][1] = start[1];
        }
        shotQueue.search(activeMask);
        if (shotQueue.hasCandidates())
        {
            Unit shot = shotQueue.peekBest();
            // When any colour is on, the ball the search chose becomes the ball on for foul
            // judging.
            if (targetBall == -1)
            {
                targetBall = shot.targetIndex;
            }
            int aim[] = new int[2];
            aim[0] = shot.aimCoords[0];
            aim[1] = shot.aimCoords[1];
            // accuracy is a 16.16 percentage. For example stats[1] of 80 and stats[8] of 90 on a
            // colour give 0.8 × 90 = 72, so a roll from 0 to 100 above 72 produces an error. At
            // 100 no roll exceeds it.
            int accuracy = OpponentSelectScreen.opponentStats[level][1] << 16;
            if (shot.mode == 3)
            {
                accuracy = OpponentSelectScreen.opponentStats[level][2] << 16;
                if (isOpeningShot())
                {
                    shot.power -= 3276;
                }
            }
            if (shot.targetIndex <= 6 || shot.mode == 1)
            {
                int fraction = fdiv(accuracy, 6553600L);
                int factor = OpponentSelectScreen.opponentStats[level][8] << 16;
                if (shot.mode == 1)
                {
                    factor = fdiv(factor, 131072L);
                }
                accuracy = fmul(fraction, factor);
            }
            if (GameUi.venueMatch && SnookerGame2.handicap != 100)
            {
                int fraction = fdiv(accuracy, 6553600L);
                accuracy = fmul(fraction, SnookerGame2.handicap << 16);
            }
            int skill;
            if (SnookerGame2.gameMode == GameUi.MODE_CAREER
                    && (skill = LocationScreen.skillPercent()) < 100)
            {
                int fraction = fdiv(accuracy, 6553600L);
                accuracy = fmul(fraction, skill << 16);
            }
            int powerError = 0;
            int spinError = 0;
            if (randomRange(0, 100) > accuracy >> 16)
            {
                int errorX = randomError(32768, accuracy);
                int errorY = randomError(32768, accuracy);
                // The aim error grows with the distance to the target, divided by 9512826 (about
                // 145.2).
                int reach = fdiv(FixedMath.sqrt(sqDist(ballPos[0][0] - ballPos[shot.targetIndex][0],
                        ballPos[0][1] - ballPos[shot.targetIndex][1])), 9512826L);
                aim[0] += fmul(errorX, reach);
                aim[1] += fmul(errorY, reach);
                powerError = randomBias(13107, OpponentSelectScreen.opponentStats[level][1] << 16);
                // The same spin error is added to both side and top spin.
                spinError = randomError(21845, OpponentSelectScreen.opponentStats[level][3] << 16);
            }
            int dir[] = new int[2];
            dir[0] = aim[0] - ballPos[0][0];
            dir[1] = aim[1] - ballPos[0][1];
            VectorMath.normalize(dir, dir);
            shoot(dir, shot.power + powerError, shot.sideSpin + spinError, shot.topSpin + spinError);
        }
        else
        {
            // When the search finds no shot, the AI plays half power along angle 0 with no spin.
            shootAtAngle(0, 32768, 0, 0);
        }
        GameUi.queueState(4);
    }

    // true when the cue ball can reach one of the target balls directly or past either edge
    private static boolean hasClearShot(int targets)
    {
        // For each ball in targets, tries the line to its centre and then lines to points 2.0
        // either side of it, perpendicular to the sight line. It returns true as soon as
        // findFirstHit reports that ball as the first struck on any of them.
        int cue[] = ballPos[0];
        for (int i = 0; i < ballCount; i++)
        {
            if ((targets & 1 << i) != 0)
            {
                int pos[] = ballPos[i];
                tmpSightDir[0] = pos[0] - cue[0];
                tmpSightDir[1] = pos[1] - cue[1];
                VectorMath.normalize(tmpSightDir, tmpSightDir);
                if (findFirstHit(ballPos, cue, tmpSightDir, tmpHitPoint, activeMask) == i)
                {
                    return true;
                }
                tmpSightDir[0] = fmul(tmpSightDir[0], 0x20000);
                tmpSightDir[1] = fmul(tmpSightDir[1], 0x20000);
                tmpLeftAim[0] = -tmpSightDir[1];
                tmpLeftAim[1] = tmpSightDir[0];
                tmpLeftAim[0] = tmpLeftAim[0] + pos[0];
                tmpLeftAim[1] = tmpLeftAim[1] + pos[1];
                tmpLeftAim[0] = tmpLeftAim[0] - cue[0];
                tmpLeftAim[1] = tmpLeftAim[1] - cue[1];
                VectorMath.normalize(tmpLeftAim, tmpLeftAim);
                if (findFirstHit(ballPos, cue, tmpLeftAim, tmpHitPoint, activeMask) == i)
                {
                    return true;
                }
                tmpRightAim[0] = tmpSightDir[1];
                tmpRightAim[1] = -tmpSightDir[0];
                tmpRightAim[0] = tmpRightAim[0] + pos[0];
                tmpRightAim[1] = tmpRightAim[1] + pos[1];
                tmpRightAim[0] = tmpRightAim[0] - cue[0];
                tmpRightAim[1] = tmpRightAim[1] - cue[1];
                VectorMath.normalize(tmpRightAim, tmpRightAim);
                if (findFirstHit(ballPos, cue, tmpRightAim, tmpHitPoint, activeMask) == i)
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * With targetBall -1 the ball on is any of 1 to 6. With 0 it is the balls in redMask.
     * Otherwise it is that one ball.
     */
    private boolean isSnookered()
    {
        if (targetBall == -1)
        {
            return !hasClearShot(activeMask & 0x7e);
        }
        if (targetBall == 0)
        {
            return !hasClearShot(activeMask & redMask);
        }
        return !hasClearShot(1 << targetBall);
    }

    /**
     * Only matchType 0 outside cue ball placement can be snookered, and every other case clears
     * the flag.
     */
    private void checkSnookered()
    {
        if (matchType == 0 && !placeMode)
        {
            snookered = isSnookered();
            return;
        }
        snookered = false;
    }

    public final void setState(int newState)
    {
        // Clears a held fire key so a press from the old state is not read in the new one.
        GameScreen.keyState &= ~GameUi.KEY_FIRE;
        previousState = state;
        state = newState;
        stateTicks = 0;
        int next = -1;
        switch (state)
        {
        case 0:
            cueBallHit = 0;
            turnScore = 0;
            // A turn that ended switches sides before the snooker test, so the test uses the new
            // side's ball on.
            if (turnOver)
            {
                switchTurn();
                checkSnookered();
            }
            else
            {
                checkSnookered();
                updateAiTurn();
                if (!aiTurn && !snookered && !placeMode)
                {
                    if (GameUi.autoAim)
                    {
                        next = 1;
                    }
                    else
                    {
                        // state is set to 1 directly, so GameUi.setPhase still reports 0 and the
                        // recursive call to 8 records 1 as previousState.
                        state = 1;
                        next = 8;
                    }
                }
            }
            // Whether the side to play can still catch up with the points left.
            canWin = canStillWin(turnSide);
            if (foul)
            {
                // After a foul a human whose cue ball was potted places it by hand, and then no
                // snooker applies. Otherwise a snookered side gets a free ball with any colour on.
                if (!aiTurn && cuePotted)
                {
                    placeMode = true;
                    snookered = false;
                }
                else if (snookered)
                {
                    freeBall = true;
                    colourOn = true;
                    targetBall = -1;
                }
            }
            if (matchType != 3 && matchType != 4)
            {
                break;
            }
            // Challenge modes mark that a retry is in progress.
            replayPhase = 1;
            break;
        default:
            break;
        }
        // GameUi is told the state requested here, before any chained state runs.
        GameUi.setPhase(newState);
        if (next != -1)
        {
            setState(next);
        }
    }

    public final void update()
    {
        stateTicks += Application.frameDelta;
        // matchType 2 runs on timeLeft in milliseconds. When it reaches 0 outside the shot state
        // 4, the shot or match is ended at once.
        if (matchType == 2 && state != 5 && state != 6 && state != 11 && state != 12 && activeMask != 1)
        {
            timeLeft = Math.max(timeLeft - Application.frameMillis, 0);
            if (timeLeft == 0 && state != 4)
            {
                endShot();
            }
        }
        switch (state)
        {
        case 0:
        case 1:
        case 2:
        // States 0 to 3 have no per-frame game work here.
        case 3:
            return;
        case 4:
        case 6:
            // Physics starts only after strokeTicks of the state have passed.
            if (stateTicks > strokeTicks)
            {
                // The strike sound plays once, on the first physics frame after shoot() set
                // strikeSoundPending.
                if (strikeSoundPending)
                {
                    SoundPlayer.schedulePlay(1, 1, false);
                    strikeSoundPending = false;
                }
                updatePhysics();
            }
            break;
        default:
            break;
        }
    }

    /**
     * Bytes for ballCount and activeMask, two ints per ball, five score ints and five shot ints.
     * 17 balls give (2 + 34 + 10) * 4 = 184. It is only the starting buffer size.
     */
    private static int stateSize()
    {
        return (2 + 2 * ballCount + 5 + 5) * 4;
    }

    /**
     * The order of balls, scores and then shot must match readState.
     */
    public final byte[] saveState()
    {
        ByteArrayOutputStream stream = new ByteArrayOutputStream(stateSize());
        DataOutputStream out = new DataOutputStream(stream);
        writeBalls(out);
        writeScores(out);
        writeShot(out);
        return stream.toByteArray();
    }

    /**
     * Every error is caught and printed inside the readers, so a short array leaves the state
     * partly read.
     */
    public final void loadState(byte data[])
    {
        readState(new DataInputStream(new ByteArrayInputStream(data)));
        GameUi.isDirty = true;
    }

    private void readState(DataInputStream stream)
    {
        readBalls(stream);
        readScores(stream);
        readShot(stream);
    }

    public final void readBalls(DataInputStream stream)
    {
        try
        {
            // Motion is cleared first because the stream holds only positions and the active mask.
            clearMotion();
            ballCount = stream.readInt();
            activeMask = stream.readInt();
            for (int i = 0; i < ballCount; i++)
            {
                ballPos[i][0] = stream.readInt();
                ballPos[i][1] = stream.readInt();
            }
            // All balls are passed as moved, so the board reloads every position.
            board.setBalls(ballPos, 1 | redMask | 0x7e, activeMask);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public static void readScores(DataInputStream stream)
    {
        try
        {
            turnSide = stream.readInt();
            scores[0] = stream.readInt();
            scores[1] = stream.readInt();
            targetBall = stream.readInt();
            // The flag bits are colourOn 1, foul 2, cuePotted 4, cueMissed 8, freeBall 0x10,
            // placeMode 0x20, openingTurn 0x40. They must match writeScores.
            int flags = stream.readInt();
            colourOn = (flags & 1) != 0;
            foul = (flags & 2) != 0;
            cuePotted = (flags & 4) != 0;
            cueMissed = (flags & 8) != 0;
            freeBall = (flags & 0x10) != 0;
            placeMode = (flags & 0x20) != 0;
            openingTurn = (flags & 0x40) != 0;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // The score line is refreshed even when reading failed.
        GameUi.updateScoreLine();
    }

    public static void writeScores(DataOutputStream stream)
    {
        try
        {
            stream.writeInt(turnSide);
            stream.writeInt(scores[0]);
            stream.writeInt(scores[1]);
            stream.writeInt(targetBall);
            int flags = 0;
            if (colourOn)
            {
                flags = 1;
            }
            if (foul)
            {
                flags |= 2;
            }
            if (cuePotted)
            {
                flags |= 4;
            }
            if (cueMissed)
            {
                flags |= 8;
            }
            if (freeBall)
            {
                flags |= 0x10;
            }
            if (placeMode)
            {
                flags |= 0x20;
            }
            if (openingTurn)
            {
                flags |= 0x40;
            }
            stream.writeInt(flags);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Only x and y are written; z, velocities and spins are not stored.
     */
    public static void writeBalls(DataOutputStream stream)
    {
        try
        {
            stream.writeInt(ballCount);
            stream.writeInt(activeMask);
            for (int i = 0; i < ballCount; i++)
            {
                stream.writeInt(ballPos[i][0]);
                stream.writeInt(ballPos[i][1]);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * The field order must match writeShot.
     */
    public static void readShot(DataInputStream stream)
    {
        try
        {
            GameUi.shotDirection[0] = stream.readInt();
            GameUi.shotDirection[1] = stream.readInt();
            GameUi.cueOffsetX = stream.readInt();
            GameUi.cueOffsetY = stream.readInt();
            GameUi.shotPower = stream.readInt();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public static void writeShot(DataOutputStream stream)
    {
        try
        {
            stream.writeInt(GameUi.shotDirection[0]);
            stream.writeInt(GameUi.shotDirection[1]);
            stream.writeInt(GameUi.cueOffsetX);
            stream.writeInt(GameUi.cueOffsetY);
            stream.writeInt(GameUi.shotPower);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
