/*
 * Plans a cue-ball shot by generating candidate Units, testing each one with the game's own ball
 * motion on the shared SnookerGame.ballPos arrays, and keeping the ones that pass in a list ranked
 * by priority. setContext supplies the ObstacleMap and SnookerGame, and then search runs. It tries
 * direct pots first, then cushion-corner pots. When both fail, it builds edge and mirrored shots
 * and steers their cue ball toward the cheapest cell of a 3 by 6 grid. Each simulation saves the
 * cue ball state and, once it has been struck, the target ball state, launches the cue ball, steps
 * moveBall, then restores those states and clears motion before it returns. The scratch arrays,
 * bestCost, bestPower and the tuning limits are static, so every instance shares them, and two
 * searches running at once would overwrite each other's values; callers read the outcome through
 * hasCandidates and peekBest.
 */
package unnamed;

import java.util.Vector;

// Builds candidate shots by simulating them on the table and ranks them by priority.
public final class GridPathFinder
{
    /**
     * Snapshot of candidates in descending priority, rebuilt by sortCandidates; expandAlongPath
     * and the fallback loop in search iterate over it while new candidates are appended to
     * candidates.
     */
    private Unit[] sortedCandidates = null;
    /**
     * These static scratch arrays are shared by every instance, so their contents only mean
     * something between the write and the read inside a single method call.
     */
    private final static int[] tmpPoint = new int[2];
    private final static int[] tmpVec = new int[2];
    private final static int[] tmpVec2 = new int[2];
    /**
     * Filled by computeOffsets: two contact points beside a target ball and the side spin that
     * goes with each, indexed by side 0 and 1.
     */
    private final static int[][] candidatePoints = new int[2][2];
    private final static int[] candidateSideSpins = new int[2];
    private final static int[] tmpTriple = new int[3];
    /**
     * Direction or offset vector reused by most methods; each method overwrites it before use, so
     * no value carries from one call to the next.
     */
    private int[] tmpDelta = new int[2];
    /**
     * Cue ball state (three values) before a simulated shot, restored on every return path of the
     * simulation methods.
     */
    private final static int[] savedState = new int[3];
    /**
     * Target ball state captured before the target is run or left, restored before the simulation
     * methods return.
     */
    private final static int[] savedTarget = new int[3];
    private final static int[] savedPrev = new int[3];
    private final static int[] currentState = new int[3];
    /**
     * Crossing point written by tryPath and compared with the second ball's aim point in
     * testCandidate.
     */
    private final static int[] crossPoint = new int[3];
    private final static int[] secondAimPoint = new int[2];
    private final static int[] secondAngleRange = new int[2];
    /**
     * Corners of the grid cell chosen for a positional shot: setBoundsFromIndex writes them and
     * segmentCrossesBox reads them.
     */
    private final static int[] boundsMin = new int[2];
    private final static int[] boundsMax = new int[2];
    /**
     * Centre of that cell, written by setProbeCell; computeCost and scoreCandidate measure
     * distances to it.
     */
    private final static int[] probePoint = new int[2];
    /**
     * Unit axis directions paired with the cell corners in segmentCrossesBox.
     */
    private final static int[] dirUp = new int[]{0, 1};
    private final static int[] dirDown = new int[]{0, -1};
    private final static int[] dirLeft = new int[]{-1, 0};
    private final static int[] dirRight = new int[]{1, 0};
    /**
     * Cost of each of the 18 cells (3 columns by 6 rows, index col + row * 3), filled by
     * bestCellFor and read by cellCostAt.
     */
    private final static int[] cellCosts = new int[18];

    /**
     * Lowest rest-cell cost and its power found during one searchCandidate call; because they are
     * static, each such call resets them first.
     */
    private static int bestCost;
    private static int bestPower;
    
    /**
     * Every candidate accepted by addCandidate in the current search; search empties it first.
     */
    private Vector candidates = new Vector(3, 3);
    /**
     * Bitmask of the balls the cue ball may hit now, taken from legalTargetMask.
     */
    private int legalTargets;
    /**
     * Bitmask of the balls to consider after the first pot, set by chooseTarget and in the
     * fallback branch of search.
     */
    private int nextTargets;
    /**
     * Copy of the table used to check the second ball after the first pot, so board itself is not
     * changed.
     */
    private ObstacleMap scratchBoard = new ObstacleMap();
    /**
     * secondTarget of the last mode 0 Unit returned by peekBest, passed to updatePriority for
     * later candidates; -1 before any.
     */
    private int lastSecondTarget = -1;

    private ObstacleMap board;
    private SnookerGame game;

    /**
     * Limits in 16.16 fixed point. The defaults equal configure(100, 10, 2, 1), since 100 << 16 =
     * 6553600 and 10 << 16 = 655360. They are static, so every instance shares them.
     */
    public static int maxCost = 6553600;
    public static int maxDistance = 655360;
    /**
     * stepIncrement is in power steps out of 28; branchLimit caps how many second balls with open
     * pockets expandAlongPath tries per candidate.
     */
    public static int stepIncrement = 2;
    public static int branchLimit = 1;

    /**
     * Must be called before search, since every search step reads board and game.
     */
    public final void setContext(ObstacleMap board, SnookerGame game)
    {
        this.board = board;
        this.game = game;
    }

    private void chooseTarget(int mask)
    {
        // legalTargets is refreshed on every search, so the straight, diagonal and fallback passes
        // all see the mask the game reports now. Example of the last branch: legalTargets 0x08
        // (ball 3) gives 0x10 (ball 4); with bit 6 set, nextTargets is 0 and no second ball is
        // tried.
        this.legalTargets = this.game.legalTargetMask();
        // nextTargets is a ball bitmask: bits 1 to 6 (0x7e), colours allowed by mask, ball 1 alone,
        // or legalTargets shifted up one ball.
        if ((this.legalTargets & SnookerGame.redMask) != 0)
            this.nextTargets = 0x7e;
        else if (SnookerGame.colourOn)
        {
            if ((SnookerGame.redMask & mask) == 0)
                this.nextTargets = 2;
            else
                this.nextTargets = SnookerGame.redMask & mask;
        }
        else if ((this.legalTargets & 0x40) != 0)
            this.nextTargets = 0;
        else
            this.nextTargets = this.legalTargets << 1;
    }

    /**
     * Orders candidates by descending priority into sortedCandidates with a selection sort, so the
     * cost grows with the square of the candidate count.
     */
    private void sortCandidates()
    {
        this.sortedCandidates = new Unit[this.candidates.size()];

        // Sort them by priority with a selection sort.
        int sorted = 0x00000000; // bitfield indicating if the node is sorted or not.
        // The sorted bitfield has one bit per index, and Java uses only the low five bits of a
        // shift count, so the sort holds for at most 32 candidates.
        for (int slot = 0; slot < this.candidates.size(); slot++)
        {
            int bestPriority = 0x80000001;
            int bestIndex = -1;
            int index;
            for (index = 0; index < this.candidates.size(); index++)
            {
                if ((sorted & 1 << index) == 0)
                {
                    Unit cand = (Unit)this.candidates.elementAt(index);
                    // The strict comparison keeps the lower index on ties, so equal priorities
                    // stay in insertion order.
                    if (cand.priority > bestPriority)
                    {
                        bestIndex = index;
                        bestPriority = cand.priority;
                    }
                }
            }
            // Mark it as sorted.
            sorted |= 1 << bestIndex;
            this.sortedCandidates[slot] = (Unit)this.candidates.elementAt(bestIndex);
        }
    }

    /**
     * Rebuilds candidates from scratch for the current table; the red bits of mask decide which
     * balls count after the first pot.
     */
    public final void search(int mask)
    {
        candidates.removeAllElements();
        chooseTarget(mask);

        // First look for straightforward pots of every target ball.
        expandStraight(board.targetBalls(this.legalTargets));
        
        // Corner pots are only tried when no direct pot survived both placeCandidate and
        // addCandidate.
        if (!hasCandidates())
            expandDiagonal(this.legalTargets);
        // On reds, expandAlongPath scans the second balls from the highest bit down.
        boolean onReds = (this.legalTargets & SnookerGame.redMask) != 0;
        if (hasCandidates())
        {
            sortCandidates();
            // Each direct or corner pot is extended with second-ball follow-ups; the originals
            // stay in candidates, so one-ball and two-ball versions compete in peekBest.
            expandAlongPath(this.nextTargets, onReds);
        }
        else
        {
            // With no pot found, the positional search aims for a cell suited to the reds in mask
            // when not on reds, and otherwise to the currently legal balls.
            if (!onReds && ((mask & SnookerGame.redMask) != 0))
                this.nextTargets = mask & SnookerGame.redMask;
            else
                this.nextTargets = this.legalTargets;
            // Add some likely candidates.
            addEdgeCandidates(this.legalTargets);
            // Mirrored cushion shots are skipped on the opening shot and whenever an edge
            // candidate was already accepted.
            if (!SnookerGame.isOpeningShot() && !hasCandidates())
                addCornerCandidates(this.legalTargets);
            sortCandidates();

            // bestCellFor leaves the cell bounds at the last cell it scored, so they are set here
            // to the chosen cell; searchCandidate sets them again for each candidate.
            int bestCell;
            setBoundsFromIndex(bestCell = bestCellFor(this.nextTargets));
            for (int n = 0; n < this.sortedCandidates.length; n++)
            {
                Unit cand = this.sortedCandidates[n];
                // The copy is searched so the sorted entry keeps its own power; a trial that finds
                // a rest spot is added beside the original.
                Unit trial = cand.copy();
                if (searchCandidate(trial, bestCell))
                {
                    // secondTarget is set to 0 only after searchCandidate, so the value takes
                    // effect from addCandidate onward.
                    trial.secondTarget = 0;
                    addCandidate(trial);
                }
            }
        }
    }

    /**
     * For every ball bit and every open pocket with a clear cue line, tries spin kinds 0 to 3 in
     * order and keeps only the first one placeCandidate accepts. Each kind gets a fresh Unit
     * because placeCandidate overwrites power and topSpin.
     */
    private void expandStraight(int balls)
    {
        int ball = -1;
        while ((ball = FixedMath.nextBit(balls, ball)) != -1)
        {
            int pockets = board.openPockets(ball);
            int pocket = -1;
            while ((pocket = FixedMath.nextBit(pockets, pocket)) != -1)
            {
                if (isValidLink(ball, pocket))
                {
                    for (int kind = 0; kind < 4; kind++)
                    {
                        Unit cand = new Unit();
                        cand.mode = 0;
                        cand.topSpin = 0;
                        // aimCoords is fixed at the board's aim point for this ball and pocket;
                        // placeCandidate searches only power, not direction.
                        board.aimPoint(cand.aimCoords, ball, pocket);
                        cand.targetIndex = (short)ball;
                        cand.pocketIndex = (short)pocket;
                        cand.secondTarget = -1;
                        cand.kind = (short)kind;
                        if (placeCandidate(cand))
                        {
                            addCandidate(cand);
                            break; // if found one, no more kinds
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds cushion-assisted pots. For each cushion within 1572864 (24.0) of a ball and each
     * neighbouring cushion, the pocket between them is targeted if the ball's path to its mouth is
     * clear.
     */
    private void expandDiagonal(int balls)
    {
        int ball = -1;
        while ((ball = FixedMath.nextBit(balls, ball)) != -1)
        {
            int mask = TableGeometry.cushionsNear(board.positions[ball], 1572864);
            int cushion = -1;
            while ((cushion = FixedMath.nextBit(mask, cushion)) != -1)
            {
                int[] neighbours = TableGeometry.adjacentCushions(cushion);
                for (int n = 0; n < neighbours.length; n++)
                {
                    int neighbour;
                    int pocket = TableGeometry.pocketBetween(neighbour = neighbours[n], cushion);
                    if (((board.canUseCushion(cushion, ball))
                            && (board.firstBlocker(board.positions[ball], TableGeometry.pocketMouths[pocket], 0) == -1)))
                    {
                        // The aim point lies 2.25 (147456) from the ball centre on the side away
                        // from the corner point. Example: a ball at (10, 0) and a corner at (0, 0)
                        // give unit vector (1, 0) and aim point (12.25, 0).
                        TableGeometry.cornerPoint(tmpPoint, neighbour, cushion);
                        tmpVec[0] = board.positions[ball][0] - tmpPoint[0];
                        tmpVec[1] = board.positions[ball][1] - tmpPoint[1];
                        VectorMath.normalize(tmpVec, tmpVec);
                        // Both branches form the 16.16 product of the component and 2.25; they
                        // differ only in which way the shift rounds.
                        tmpVec[0] = ((tmpVec[0] ^ 0x24000) & 0x8000000) != 0
                                            ? -(int)(-tmpVec[0] * 147456L >> 16)
                                            : (int)(tmpVec[0] * 147456L >> 16);
                        tmpVec[1] = ((tmpVec[1] ^ 0x24000) & 0x8000000) != 0
                                            ? -(int)(-tmpVec[1] * 147456L >> 16)
                                            : (int)(tmpVec[1] * 147456L >> 16);
                        tmpVec[0] += board.positions[ball][0];
                        tmpVec[1] += board.positions[ball][1];
                        // The cue ball's line to the aim point must be free of every ball but the
                        // target, or the corner pot is dropped.
                        if ((board.firstBlocker(board.positions[0], tmpVec, ball) == -1))
                        {
                            Unit cand = new Unit();
                            cand.mode = 1;
                            cand.topSpin = 0;
                            cand.aimCoords[0] = tmpVec[0];
                            cand.aimCoords[1] = tmpVec[1];
                            cand.targetIndex = (short)ball;
                            cand.pocketIndex = (short)pocket;
                            cand.secondTarget = -1;
                            // Corner pots always use spin kind 1 and get a single call to
                            // placeCandidate.
                            cand.kind = 1;
                            if (placeCandidate(cand))
                                addCandidate(cand);
                        }
                    }
                }
            }
        }
    }

    // Next set bit after the given one, scanning downwards when reverse is set.
    private static int nextIndex(int mask, int after, boolean reverse)
    {
        // With reverse set, prevBit visits the bits from the high end down instead of from the low
        // end up.
        if (reverse)
            return FixedMath.prevBit(mask, after);
        return FixedMath.nextBit(mask, after);
    }

    /**
     * For each sorted pot, prepares scratchBoard as the table after that pot, then tries second
     * balls and their pockets, adding every follow-up that refineCandidate accepts.
     */
    private void expandAlongPath(int secondBalls, boolean reverse)
    {
        // sortedCandidates is a snapshot, so candidates added during this loop are not themselves
        // expanded.
        for (int n = 0; n < this.sortedCandidates.length; n++)
        {
            Unit cand = this.sortedCandidates[n];
            // mask starts again from board.activeMask on each pass, so removing one candidate's
            // target does not carry over to the next.
            int mask = this.board.activeMask;
            this.scratchBoard.copyPositions(this.board.positions);
            // For a ball of index 6 or below, when colourOn is set, the ball is put back on its
            // start spot. Otherwise it is removed from the active mask. In both cases the
            // second-ball check sees the table as it would be after the first pot.
            if (cand.targetIndex <= 6 && SnookerGame.colourOn)
            {
                int[] start = this.game.respotPosition(cand.targetIndex);
                this.scratchBoard.positions[cand.targetIndex][0] = start[0];
                this.scratchBoard.positions[cand.targetIndex][1] = start[1];
            }
            else
                mask &= ~ (1 << cand.targetIndex);

            this.scratchBoard.activeMask = mask;
            int second = -1;
            // With the default branchLimit of 1, only the first second ball that has an open
            // pocket is expanded; balls with no open pocket are skipped without using up the
            // limit.
            int branches = this.branchLimit;
            // remaining is checked only before each second ball, so one ball's pockets and spin
            // kinds can push the additions past 5. For example, with remaining at 1, two pockets
            // and kinds 0 to 3 can add up to 8.
            int remaining = 5;
            while ((second = nextIndex(secondBalls, second, reverse)) != -1)
            {
                if (branches <= 0 || remaining <= 0)
                    break;
                int pockets;
                if ((pockets = this.scratchBoard.openPockets(second)) != 0)
                    branches--;
                int pocket = -1;
                while ((pocket = FixedMath.nextBit(pockets, pocket)) != -1)
                    for (int spinKind = cand.kind; spinKind < 4; spinKind++)
                    {
                        // Spin kinds start at the first shot's kind, so a follow-up never uses a
                        // lower kind than the pot it extends.
                        Unit next = cand.copy();
                        next.secondTarget = (short)second;
                        next.secondPocket = (short)pocket;
                        next.kind = (short)spinKind;
                        if (refineCandidate(next))
                        {
                            addCandidate(next);
                            remaining--;
                        }
                    }
            }
        }
    }

    public final boolean hasCandidates()
    {
        // True when at least one candidate has been accepted since the last search.
        return ((this.candidates.isEmpty()) == true) ? false : true;
    }

    /**
     * Scores the unit against board; a unit whose score exceeds maxCost is discarded, otherwise
     * its priority is set and it is appended. Callers ignore the return value.
     */
    private boolean addCandidate(Unit unit)
    {
        unit.computeScore(this.board);
        if (unit.score > this.maxCost)
            return false;
        unit.updatePriority(this.board, this.maxDistance, this.lastSecondTarget);
        this.candidates.addElement(unit);
        return true;
    }

    /**
     * Returns the highest-priority candidate, the earliest one on ties, or null when there is
     * none; it does not remove the candidate from the list.
     */
    public final Unit peekBest()
    {
        Unit result = null;
        int bestPriority = 0x80000001;
        for (int index = 0; index < this.candidates.size(); index++)
        {
            Unit cand = (Unit)this.candidates.elementAt(index);
            if (cand.priority > bestPriority)
            {
                result = cand;
                bestPriority = cand.priority;
            }
        }
        // The second target of a direct pot is remembered here and reaches updatePriority through
        // addCandidate in later searches.
        if (result != null && result.mode == 0)
            this.lastSecondTarget = result.secondTarget;
        return result;
    }

    /**
     * A pot link needs canPotFrom from the cue position and a clear line from the cue to the aim
     * point, ignoring the ball itself.
     */
    private boolean isValidLink(int ball, int pocket)
    {
        if (!this.board.canPotFrom(this.board.positions[0], ball, pocket))
            return false;
        this.board.aimPoint(tmpVec, ball, pocket);
        if (this.board.firstBlocker(this.board.positions[0], tmpVec, ball) != -1)
            return false;
        return true;
    }

    /**
     * Top spin in 16.16 for a spin kind. Kind 0 gives none, kind 2 gives -0.75 (-49152), kind 3
     * gives +0.75, and kind 1 derives a stun value from the cue-to-point distance.
     */
    private int topSpinFor(int[] point, int power, int kind)
    {
        int result = 0;
        switch (kind)
        {
            case 1:
            {
                // dist is the cue-to-point distance; each squared difference is shifted back to
                // 16.16 before the square root.
                int dist = FixedMath.sqrt((int)(
                        ((long)(point[0] - this.board.positions[0][0])
                         * (long)(point[0] - this.board.positions[0][0])) >> 16)
                                    + (int)(((long)(point[1] - this.board.positions[0][1])
                                             * (long)(point[1] - this.board.positions[0][1])) >> 16));
                int scaled = ((power ^ 0x960000) & 0x8000000) != 0
                                     ? -(int)(-power * 9830400L >> 16)
                                     : (int)(power * 9830400L >> 16);
                // power must be non-zero. scaled is power times 150 (9830400 / 65536), and the
                // result is clamped at -1.0.
                result = (int)(((long)Physics.stunSpin(scaled, dist) << 16) / power);
                if (result < -65536)
                    result = -65536;
                break;
            }
            case 2:
                result = -49152;
                break;
            case 3:
                result = 49152;
                break;
        }
        return result;
    }

    /**
     * When b lies below a, reports whether b is also left of a; otherwise reports whether b is
     * right of a. computeOffsets uses it to pick which perpendicular gets -1.0 side spin.
     */
    private static boolean isUpperRight(int[] a, int[] b)
    {
        if (b[1] < a[1])
        {
            if (b[0] < a[0])
                return true;
            return false;
        }
        if (b[0] > a[0])
            return true;
        return false;
    }

    /**
     * Writes two contact points 2.0 (131072) from the ball centre, perpendicular to the
     * cue-to-ball line, with side spins -1.0 and +1.0. Example: with the cue at (0, 0) and the
     * ball at (10, 0), tmpDelta becomes (2, 0) and isUpperRight is false, so side is 1. That gives
     * points[1] = (10, 2) with -1.0 and points[0] = (10, -2) with +1.0.
     */
    private void computeOffsets(int[] cue, int ball, int[] sideSpins, int[][] points)
    {
        this.tmpDelta[0] = this.board.positions[ball][0] - cue[0];
        this.tmpDelta[1] = this.board.positions[ball][1] - cue[1];
        VectorMath.normalize(this.tmpDelta, this.tmpDelta);
        // As in expandDiagonal, both branches give the 16.16 product, here with 2.0, rounded in
        // different directions.
        this.tmpDelta[0]
                = ((this.tmpDelta[0] ^ 0x20000) & 0x8000000) != 0
                          ? -(int)(-this.tmpDelta[0] * 131072L >> 16)
                          : (int)(this.tmpDelta[0] * 131072L >> 16);
        this.tmpDelta[1]
                = ((this.tmpDelta[1] ^ 0x20000) & 0x8000000) != 0
                          ? -(int)(-this.tmpDelta[1] * 131072L >> 16)
                          : (int)(this.tmpDelta[1] * 131072L >> 16);

        // The perpendicular on the side chosen here gets side spin -1.0, and the opposite one gets
        // +1.0.
        int side = isUpperRight(this.board.positions[ball], cue) ? 0 : 1;
        this.tmpVec2[0] = -this.tmpDelta[1];
        this.tmpVec2[1] = this.tmpDelta[0];

        this.tmpVec2[0] += this.board.positions[ball][0];
        this.tmpVec2[1] += this.board.positions[ball][1];
        points[side][0] = this.tmpVec2[0];
        points[side][1] = this.tmpVec2[1];
        sideSpins[side] = -65536;

        int other = 1 - side;
        this.tmpVec2[0] = this.tmpDelta[1];
        this.tmpVec2[1] = -this.tmpDelta[0];

        this.tmpVec2[0] += this.board.positions[ball][0];
        this.tmpVec2[1] += this.board.positions[ball][1];
        points[other][0] = this.tmpVec2[0];
        points[other][1] = this.tmpVec2[1];
        sideSpins[other] = 65536;
    }

    /**
     * Mode 3 candidates: for each ball, every side contact point with a clear cue line becomes a
     * Unit with the matching side spin, kept if tryFallback finds a power.
     */
    private void addEdgeCandidates(int balls)
    {
        int ball = -1;
        while ((ball = FixedMath.nextBit(balls, ball)) != -1)
        {
            computeOffsets(this.board.positions[0], ball, candidateSideSpins, candidatePoints);
            for (int side = 0; side < 2; side++)
            {
                if (this.board.firstBlocker(this.board.positions[0], candidatePoints[side], ball) == -1)
                {
                    Unit cand = new Unit();
                    cand.aimCoords[0] = candidatePoints[side][0];
                    cand.aimCoords[1] = candidatePoints[side][1];
                    cand.sideSpin = candidateSideSpins[side];
                    cand.targetIndex = (short)ball;
                    // pocketIndex -1 marks a candidate that aims at no pocket.
                    cand.pocketIndex = -1;
                    cand.secondTarget = -1;
                    cand.mode = 3;
                    cand.kind = 0;
                    if (tryFallback(cand))
                        addCandidate(cand);
                }
            }
        }
    }

    /**
     * Mode 4 candidates aim at a side contact point mirrored in each of the four cushions, up to
     * eight per ball. There is no blocker check here, so the simulation in tryFallback alone
     * decides.
     */
    private void addCornerCandidates(int balls)
    {
        int ball = -1;
        while ((ball = FixedMath.nextBit(balls, ball)) != -1)
        {
            computeOffsets(this.board.positions[0], ball, candidateSideSpins, candidatePoints);
            for (int side = 0; side < 2; side++)
            {
                for (int cushion = 0; cushion < 4; cushion++)
                {
                    // Mirror the contact point in each cushion.
                    tmpPoint[0] = candidatePoints[side][0];
                    tmpPoint[1] = candidatePoints[side][1];
                    TableGeometry.mirror(tmpPoint, cushion);
                    Unit cand = new Unit();
                    cand.aimCoords[0] = tmpPoint[0];
                    cand.aimCoords[1] = tmpPoint[1];
                    cand.targetIndex = (short)ball;
                    cand.pocketIndex = -1;
                    cand.secondTarget = -1;
                    cand.mode = 4;
                    cand.sideSpin = 0;
                    if (tryFallback(cand))
                        addCandidate(cand);
                }
            }
        }
    }

    /**
     * Builds a direction from the sine of angle and of a shifted angle. Succeeds when
     * TableGeometry.intersect reports a point for that direction from start against from and
     * delta, and that point lies on the table.
     */
    private static boolean tryPath(int[] start, int angle, int[] from, int[] delta, int[] out)
    {
        tmpTriple[0] = FixedMath.sin(angle);
        tmpTriple[1] = FixedMath.sin(angle + 4194304);
        tmpTriple[2] = 0;
        if ((TableGeometry.intersect(out, start, tmpTriple, from, delta)) && (TableGeometry.isOnTable(out)))
            return true;
        return false;
    }

    /**
     * Normalises the segment from from to to, then tries the two angles in the order given,
     * stopping at the first one that writes an on-table crossing to out.
     */
    private boolean tryDirections(int[] from, int[] to, int[] start, int[] angles, int[] out)
    {
        tmpDelta[0] = to[0] - from[0];
        tmpDelta[1] = to[1] - from[1];
        VectorMath.normalize(tmpDelta, tmpDelta);

        for (int i = 0; i < 2; i++)
            if (tryPath(start, angles[i], from, tmpDelta, out))
                return true;
        return false;
    }

    /**
     * Simulates cand during second-ball refinement. Returns 3 when the first contact is not the
     * target, and 4 when the target is not pocketed (with requirePocket) or the cue ball leaves
     * the table. Returns 1 when the cue ball stops within 48.0 (3145728) of aimPoint inside
     * angleRange, 2 when only its path passed that close, else 0.
     */
    private int testCandidate(Unit cand, int[] aimPoint, int[] angleRange, boolean requirePocket)
    {
        this.game.clearMotion();
        this.tmpDelta[0] = cand.aimCoords[0] - SnookerGame.ballPos[0][0];
        this.tmpDelta[1] = cand.aimCoords[1] - SnookerGame.ballPos[0][1];
        VectorMath.normalize(this.tmpDelta, this.tmpDelta);
        savedState[0] = SnookerGame.ballPos[0][0];
        savedState[1] = SnookerGame.ballPos[0][1];
        savedState[2] = SnookerGame.ballPos[0][2];
        this.game.launchCueBall(this.tmpDelta, cand.power, cand.sideSpin, cand.topSpin);
        // Only one moveBall step is taken before the contact check here, whereas verifySafety,
        // verifyMove and scoreCandidate repeat the step while it returns -1 or -3.
        int hit;
        // moveBall returns the index of the ball contacted. The loops here treat -2 as the end of
        // motion, and -1 and -3 as steps with no contact.
        if ((hit = this.game.moveBall(0, false)) != cand.targetIndex)
        {
            SnookerGame.ballPos[0][0] = savedState[0];
            SnookerGame.ballPos[0][1] = savedState[1];
            SnookerGame.ballPos[0][2] = savedState[2];
            this.game.clearMotion();
            return 3;
        }
        savedTarget[0] = SnookerGame.ballPos[cand.targetIndex][0];
        savedTarget[1] = SnookerGame.ballPos[cand.targetIndex][1];
        savedTarget[2] = SnookerGame.ballPos[cand.targetIndex][2];
        // The target ball is run to rest before the cue ball continues, so the pocket check below
        // sees where the target ends up.
        for (hit = this.game.moveBall(cand.targetIndex, false); hit != -2; hit
               = this.game.moveBall(cand.targetIndex, false))
            ;
        if ((requirePocket) && (!SnookerGame.isOffTable(cand.targetIndex)))
        {
            SnookerGame.ballPos[cand.targetIndex][0] = savedTarget[0];
            SnookerGame.ballPos[cand.targetIndex][1] = savedTarget[1];
            SnookerGame.ballPos[cand.targetIndex][2] = savedTarget[2];
            SnookerGame.ballPos[0][0] = savedState[0];
            SnookerGame.ballPos[0][1] = savedState[1];
            SnookerGame.ballPos[0][2] = savedState[2];
            this.game.clearMotion();
            return 4;
        }
        // savedPrev holds the previous cue state; each step adds the straight-line length from it
        // to travelled and forms the segment tested against the aim line.
        savedPrev[0] = SnookerGame.ballPos[0][0];
        savedPrev[1] = SnookerGame.ballPos[0][1];
        savedPrev[2] = SnookerGame.ballPos[0][2];
        int travelled = 0;
        int mask = 0;
        int result = 0;
        do
        {
            hit = this.game.moveBall(0, false);
            currentState[0] = SnookerGame.ballPos[0][0];
            currentState[1] = SnookerGame.ballPos[0][1];
            currentState[2] = SnookerGame.ballPos[0][2];
            if (SnookerGame.isOffTable(0))
            {
                SnookerGame.ballPos[cand.targetIndex][0] = savedTarget[0];
                SnookerGame.ballPos[cand.targetIndex][1] = savedTarget[1];
                SnookerGame.ballPos[cand.targetIndex][2] = savedTarget[2];
                SnookerGame.ballPos[0][0] = savedState[0];
                SnookerGame.ballPos[0][1] = savedState[1];
                SnookerGame.ballPos[0][2] = savedState[2];
                this.game.clearMotion();
                return 4;
            }
            // Flag 0 marks a cue path that came near a pocket and flag 1 a contact with the second
            // target. Flag 2 marks a step whose result was 0 or below, other than -1 and -3, taken
            // while the cue ball was near a spot.
            if (isNearPocket(0, SnookerGame.ballPos[0]))
                cand.setFlag(0);
            travelled += FixedMath.sqrt((int)(((long)(currentState[0] - savedPrev[0])
                                        * (long)(currentState[0] - savedPrev[0])) >> 16)
                               + (int)(((long)(currentState[1] - savedPrev[1])
                                        * (long)(currentState[1] - savedPrev[1])) >> 16));
            if (hit > 0)
            {
                mask |= 1 << hit;
                if (hit == cand.secondTarget)
                    cand.setFlag(1);
            }
            else if ((hit != -1) && (hit != -3) && (SnookerGame.nearSpot(SnookerGame.ballPos[0])))
                cand.setFlag(2);
            int miss;
            // result == 0 keeps only the first crossing. With requirePocket, the crossing must
            // also lie farther than 3.0 (196608) from the aim point, so a crossing 10.0 away gives
            // 2 and one 2.0 away does not.
            if ((result == 0) && (tryDirections(savedPrev, currentState, aimPoint, angleRange, crossPoint))
                    && ((miss = FixedMath.sqrt((int)(((long)(crossPoint[0] - aimPoint[0])
                                         * (long)(crossPoint[0] - aimPoint[0])) >> 16)
                                    + (int)(((long)(crossPoint[1] - aimPoint[1]) * (long)(crossPoint[1]
                                                                                        - aimPoint[1])) >> 16))) < 3145728)
                        && ((!requirePocket) || (miss > 196608)))
                result = 2;
            savedPrev[0] = currentState[0];
            savedPrev[1] = currentState[1];
            savedPrev[2] = currentState[2];
        }
        while (hit != -2);
        cand.restCoords[0] = SnookerGame.ballPos[0][0];
        cand.restCoords[1] = SnookerGame.ballPos[0][1];
        cand.cueTravel = travelled;
        cand.cueHitMask = mask;
        this.tmpDelta[0] = SnookerGame.ballPos[0][0] - aimPoint[0];
        this.tmpDelta[1] = SnookerGame.ballPos[0][1] - aimPoint[1];
        // ballDist is the rest position's distance to aimPoint, taken as normalize's return value;
        // a stop within 48.0 and inside the angle range sets result 1, overriding 2.
        int ballDist = VectorMath.normalize(this.tmpDelta, this.tmpDelta);
        int angle = TableGeometry.angleOf(this.tmpDelta);
        if ((ballDist < 3145728) && (ObstacleMap.angleInRange(angle, angleRange[0], angleRange[1]))
                && ((!requirePocket) || (this.scratchBoard.firstBlocker(cand.restCoords, aimPoint, cand.secondTarget) == -1)))
            result = 1;
        // The cue and target are restored on this path too, so repeated calls within
        // refineCandidate start from the same table.
        SnookerGame.ballPos[0][0] = savedState[0];
        SnookerGame.ballPos[0][1] = savedState[1];
        SnookerGame.ballPos[0][2] = savedState[2];
        SnookerGame.ballPos[cand.targetIndex][0] = savedTarget[0];
        SnookerGame.ballPos[cand.targetIndex][1] = savedTarget[1];
        SnookerGame.ballPos[cand.targetIndex][2] = savedTarget[2];
        this.game.clearMotion();
        return result;
    }

    // Converts a step count to a fixed point fraction of 28 steps.
    private static int stepsToPower(int value)
    {
        return (int)(((long)(value << 16) << 16) / 1835008L);
    }

    /**
     * Searches power steps between the first shot's power and 28 for one where testCandidate
     * returns 1 against the second ball's aim point and angle range. It relies on scratchBoard
     * having been prepared by expandAlongPath.
     */
    private boolean refineCandidate(Unit cand)
    {
        int high = 28;
        // Converts power back to a step count out of 28 by multiplying by 28.0 and dropping the
        // fraction. For example, power 32768 (0.5) gives low = 14.
        int low = ((0x1c0000 ^ cand.power) & 0x8000000) != 0
                          ? -(int)(-1835008L * cand.power >> 16)
                          : (int)(1835008L * cand.power >> 16);
        low >>= 16;
        cand.power = stepsToPower(low);
        // topSpin is computed once from the starting power and kept for every power tried.
        cand.topSpin = topSpinFor(cand.aimCoords, cand.power, cand.kind);
        int mid = low;
        int spare = 0;
        this.secondAngleRange[0] = this.board.minAngle(cand.secondTarget, cand.secondPocket);
        this.secondAngleRange[1] = this.board.maxAngle(cand.secondTarget, cand.secondPocket);
        this.board.aimPoint(this.secondAimPoint, cand.secondTarget, cand.secondPocket);

        int result;
        // The first trial is at low itself. Results 0, 3 and 4 raise low, and any other result (2)
        // lowers high. Example with low 10 and stepIncrement 2: a 0 at 10 makes low 12, so the
        // next trial is at 12 + (28 - 12) / 2 = 20.
        do
        {
            cand.power = stepsToPower(mid);
            if ((result = testCandidate(cand, this.secondAimPoint, this.secondAngleRange, true)) == 1)
                return true;
            if (result == 0)
                low = mid + this.stepIncrement;
            else if (result == 3)
                low = mid + this.stepIncrement;
            else if (result == 4)
                low = mid + this.stepIncrement;
            else if (result == 4)
                high = mid - this.stepIncrement;
            else
                high = mid - this.stepIncrement;
            mid = low + (high - low) / 2;
        }
        while ((result != 1) && (low < high));
        return false;
    }

    /**
     * Check for the edge and mirrored shots. Skips no-contact steps, then returns 3 if motion ends
     * before any contact, 7 if another ball is hit first, and 4 if the cue ball leaves the table.
     * Otherwise returns 6, after setting flag 0 when the cue ball passed near a pocket.
     */
    private int verifySafety(Unit cand)
    {
        int hit = -1;
        this.game.clearMotion();
        this.tmpDelta[0] = cand.aimCoords[0] - SnookerGame.ballPos[0][0];
        this.tmpDelta[1] = cand.aimCoords[1] - SnookerGame.ballPos[0][1];
        VectorMath.normalize(this.tmpDelta, this.tmpDelta);
        savedState[0] = SnookerGame.ballPos[0][0];
        savedState[1] = SnookerGame.ballPos[0][1];
        savedState[2] = SnookerGame.ballPos[0][2];
        this.game.launchCueBall(this.tmpDelta, cand.power, cand.sideSpin, cand.topSpin);

        // hit starts at -1, so the loop runs at least once and continues while steps report -1 or
        // -3.
        while ((hit == -1) || (hit == -3))
            hit = this.game.moveBall(0, false);
        if (hit == -2)
        {
            SnookerGame.ballPos[0][0] = savedState[0];
            SnookerGame.ballPos[0][1] = savedState[1];
            SnookerGame.ballPos[0][2] = savedState[2];
            this.game.clearMotion();
            return 3;
        }
        if (hit != cand.targetIndex)
        {
            SnookerGame.ballPos[0][0] = savedState[0];
            SnookerGame.ballPos[0][1] = savedState[1];
            SnookerGame.ballPos[0][2] = savedState[2];
            this.game.clearMotion();
            return 7;
        }
        int result;
        if ((result = scanCollisions()) == 4)
        {
            SnookerGame.ballPos[0][0] = savedState[0];
            SnookerGame.ballPos[0][1] = savedState[1];
            SnookerGame.ballPos[0][2] = savedState[2];
            this.game.clearMotion();
            return 4;
        }
        if (result == 8)
            cand.setFlag(0);
        SnookerGame.ballPos[0][0] = savedState[0];
        SnookerGame.ballPos[0][1] = savedState[1];
        SnookerGame.ballPos[0][2] = savedState[2];
        this.game.clearMotion();
        return 6;
    }

    /**
     * Pot check for direct and corner pots: 3 if the first contact is not the target, 4 if the cue
     * ball leaves the table or the target is not pocketed, and 5 when the target is pocketed.
     */
    private int verifyMove(Unit cand)
    {
        int hit = -1;
        this.game.clearMotion();
        this.tmpDelta[0] = cand.aimCoords[0] - SnookerGame.ballPos[0][0];
        this.tmpDelta[1] = cand.aimCoords[1] - SnookerGame.ballPos[0][1];
        VectorMath.normalize(this.tmpDelta, this.tmpDelta);
        savedState[0] = SnookerGame.ballPos[0][0];
        savedState[1] = SnookerGame.ballPos[0][1];
        savedState[2] = SnookerGame.ballPos[0][2];
        this.game.launchCueBall(this.tmpDelta, cand.power, cand.sideSpin, cand.topSpin);

        while ((hit == -1) || (hit == -3))
            hit = this.game.moveBall(0, false);
        if (hit != cand.targetIndex)
        {
            SnookerGame.ballPos[0][0] = savedState[0];
            SnookerGame.ballPos[0][1] = savedState[1];
            SnookerGame.ballPos[0][2] = savedState[2];
            this.game.clearMotion();
            return 3;
        }
        int result;
        if ((result = scanCollisions()) == 4)
        {
            SnookerGame.ballPos[0][0] = savedState[0];
            SnookerGame.ballPos[0][1] = savedState[1];
            SnookerGame.ballPos[0][2] = savedState[2];
            this.game.clearMotion();
            return 4;
        }
        if (result == 8)
            cand.setFlag(0);
        // The cue rest position comes from the full cue run and is recorded before the cue ball is
        // put back.
        cand.restCoords[0] = SnookerGame.ballPos[0][0];
        cand.restCoords[1] = SnookerGame.ballPos[0][1];
        // The cue ball is restored before the target ball is run on its own, so the target's run
        // sees the cue ball at its start position.
        SnookerGame.ballPos[0][0] = savedState[0];
        SnookerGame.ballPos[0][1] = savedState[1];
        SnookerGame.ballPos[0][2] = savedState[2];
        savedTarget[0] = SnookerGame.ballPos[cand.targetIndex][0];
        savedTarget[1] = SnookerGame.ballPos[cand.targetIndex][1];
        savedTarget[2] = SnookerGame.ballPos[cand.targetIndex][2];
        // state starts at 0 only to enter the loop; moveBall is then stepped until it returns -2.
        for (int state = 0; state != -2; state = this.game.moveBall(cand.targetIndex, false));
        // Was the target ball pocketed?
        if (!SnookerGame.isOffTable(cand.targetIndex))
        {
            SnookerGame.ballPos[cand.targetIndex][0] = savedTarget[0];
            SnookerGame.ballPos[cand.targetIndex][1] = savedTarget[1];
            SnookerGame.ballPos[cand.targetIndex][2] = savedTarget[2];
            this.game.clearMotion();
            return 4;
        }
        SnookerGame.ballPos[cand.targetIndex][0] = savedTarget[0];
        SnookerGame.ballPos[cand.targetIndex][1] = savedTarget[1];
        SnookerGame.ballPos[cand.targetIndex][2] = savedTarget[2];
        this.game.clearMotion();
        return 5;
    }

    /**
     * Finds the weakest power step that pots the ball according to verifyMove. The cap is 28
     * steps, or 21 when the ball-to-pocket direction differs from the pocket's angle by at least
     * 2097152, and the shot must first work at the cap.
     */
    private boolean placeCandidate(Unit cand)
    {
        this.tmpDelta[0] = this.board.positions[cand.targetIndex][0]
                                   - TableGeometry.pockets[cand.pocketIndex][0];
        this.tmpDelta[1] = this.board.positions[cand.targetIndex][1]
                                   - TableGeometry.pockets[cand.pocketIndex][1];
        VectorMath.normalize(this.tmpDelta, this.tmpDelta);
        int off = TableGeometry.angleOf(this.tmpDelta)
                          - TableGeometry.pocketAngles[cand.pocketIndex];
        off = off < 0 ? -off : off;
        int limit = 28;
        if (off >= 2097152)
            limit = 21;
        int step = 4;
        cand.power = stepsToPower(limit);
        cand.topSpin = topSpinFor(cand.aimCoords, cand.power, cand.kind);
        
        // Failure at the cap rejects the candidate without trying any lower power.
        if (verifyMove(cand) != 5)
            return false;

        int result;
        // Climbs from step 4 by stepIncrement while verifyMove returns 3 or 4. verifyMove never
        // returns 1, so the loop ends when step reaches limit. With limit 28 and stepIncrement 2,
        // steps 4, 6, ..., 26 are tried, and a candidate that works only at 28 is not kept.
        do
        {
            int current = step;
            cand.power = stepsToPower(current);
            if ((result = verifyMove(cand)) == 5)
                return true;
            if (result == 3)
                step = current + this.stepIncrement;
            else if (result == 4)
                step = current + this.stepIncrement;
            else if (result == 4)
                return false;
        }
        while ((result != 1) && (step < limit));
        return false;
    }

    /**
     * Sets the tuning statics; cost and distance arrive as whole numbers and are shifted into
     * 16.16, so configure(100, 10, 2, 1) restores the defaults.
     */
    public static void configure(int maxCostValue, int maxDistValue, int stepSize, int branches)
    {
        maxCost = maxCostValue << 16;
        maxDistance = maxDistValue << 16;
        stepIncrement = stepSize;
        branchLimit = branches;
    }

    /**
     * Compares point with the pocket nearest ballPos[ball]. It counts as near only when both axis
     * distances are under 6.75 (442368).
     */
    private boolean isNearPocket(int ball, int[] point)
    {
        // Every caller in this class passes ball 0 and ballPos[0], so the nearest pocket is found
        // from the same point that is then measured.
        int pocket = TableGeometry.nearestPocket(SnookerGame.ballPos[ball]);
        int dx = (point[0] - TableGeometry.pockets[pocket][0]) < 0
                         ? -(point[0] - TableGeometry.pockets[pocket][0])
                         : point[0] - TableGeometry.pockets[pocket][0];
        int dy = (point[1] - TableGeometry.pockets[pocket][1]) < 0
                         ? -(point[1] - TableGeometry.pockets[pocket][1])
                         : point[1] - TableGeometry.pockets[pocket][1];
        if ((dx < 442368) && (dy < 442368))
            return true;
        return false;
    }

    /**
     * Runs the cue ball to rest. Returns 4 as soon as the ball leaves the table, 8 if any step
     * ended near a pocket, otherwise 9.
     */
    private int scanCollisions()
    {
        int hit = 0;
        int result = 9;
        while (hit != -2)
        {
            hit = this.game.moveBall(0, false);
            if (SnookerGame.isOffTable(0))
                return 4;
            if (isNearPocket(0, SnookerGame.ballPos[0]))
                result = 8;
        }
        return result;
    }

    /**
     * verifySafety results: 6 accepts, 7 and 4 reject at once, and 3 climbs by stepIncrement.
     */
    private boolean tryFallback(Unit cand)
    {
        int step = 3;
        if (SnookerGame.isOpeningShot())
            step = 14;
        cand.power = stepsToPower(16);
        cand.topSpin = 0;
        // Like placeCandidate, this rejects the candidate unless it works at 16 steps. It then
        // climbs from 3 steps (or 14 when isOpeningShot) toward 16 to find the weakest power that
        // works.
        if (verifySafety(cand) != 6)
            return false;
        int again;
        // On the opening shot with stepIncrement 2, only step 14 is tried before step reaches 16
        // and the loop ends.
        do
        {
            int current = step;
            cand.power = stepsToPower(current);
            if ((again = verifySafety(cand)) == 6)
                return true;
            if (again == 7)
                return false;
            if (again == 3)
                step = current + this.stepIncrement;
            else if (again == 4)
                return false;
        }
        while ((again != 1) && (step < 16));
        return false;
    }

    /**
     * Cell i spans 1572864 from col * 1572864 - 2445933 in x and from row * 1572864 - 4756413 in
     * y, where col = i % 3 and row = i / 3. Example: i = 4 gives col 1, row 1 and boundsMin
     * (-873069, -3183549).
     */
    private static void setBoundsFromIndex(int i)
    {
        int col = i % 3;
        int row = i / 3;
        boundsMin[0] = col * 1572864 - 2445933;
        boundsMin[1] = row * 1572864 - 4756413;
        boundsMax[0] = boundsMin[0] + 1572864;
        boundsMax[1] = boundsMin[1] + 1572864;
    }

    /**
     * Uses the same index-to-column-and-row mapping as setBoundsFromIndex.
     */
    private void setProbeFromIndex(int i)
    {
        setProbeCell(i % 3, i / 3);
    }

    /**
     * Centre of cell (x, y): its minimum corner plus half the 1572864 cell width.
     */
    private static void setProbeCell(int x, int y)
    {
        probePoint[0] = x * 1572864 - 2445933 + 1572864 / 2;
        probePoint[1] = y * 1572864 - 4756413 + 1572864 / 2;
    }

    /**
     * Inverse of setBoundsFromIndex. The 16.16 quotient is shifted down to a whole cell number and
     * clamped to columns 0 to 2 and rows 0 to 5, so points off the grid take the cost of the
     * clamped edge cell.
     */
    private static int cellCostAt(int[] point)
    {
        int col = (int)(((long)(2445933 + point[0]) << 16) / 1572864) >> 16;
        int row = (int)(((long)(4756413 + point[1]) << 16) / 1572864) >> 16;
        if (col < 0)
            col = 0;
        else if (col >= 3)
            col = 2;
        if (row < 0)
            row = 0;
        else if (row >= 6)
            row = 5;
        return cellCosts[col + row * 3];
    }

    /**
     * Cost of cell (px, py) for the given balls. Each ball adds 5.0 times (1 - d / 9512826), where
     * d is its distance to the cell centre. Each open pocket it can be potted into from the centre
     * adds 10.0 times (1 - d / 6291456). Balls beyond those distances make their term negative.
     */
    private int computeCost(int balls, int px, int py)
    {
        int ball = -1;
        int total = 0;
        setProbeCell(px, py);

        while ((ball = FixedMath.nextBit(balls, ball)) != -1)
        {
            int[] pos;
            int weightA = (int)(((long)(9512826 - FixedMath.sqrt((int)(
                    ((long)((pos = this.board.positions[ball])[0]
                            - probePoint[0]) * (long)(pos[0] - probePoint[0])) >> 16)
                                                        + (int)(((long)(pos[1] - probePoint[1])
                                                                 * (long)(pos[1] - probePoint[1])) >> 16)))
                              << 16) / 9512826);
            // Both branches give 5.0 (327680) times weightA in 16.16, differing only in the
            // rounding of the shift.
            total += ((0x00050000 ^ weightA) & 0x08000000) != 0
                             ? -(int)(-327680L * weightA >> 16)
                             : (int)((long)327680 * weightA >> 16);

            int pockets = this.board.openPockets(ball);
            int pocket = -1;
            while ((pocket = FixedMath.nextBit(pockets, pocket)) != -1)
            {
                if (this.board.canPotFrom(probePoint, ball, pocket))
                {
                    // pos was assigned inside the weightA expression above and still holds this
                    // ball's position.
                    int weightB = (int)(((long)((6291456 - FixedMath.sqrt((int)(
                            ((long)(probePoint[0] - pos[0]) * (long)(probePoint[0] - pos[0])) >> 16)
                                                              + (int)(((long)(probePoint[1] - pos[1])
                                                                       * (long)(probePoint[1] - pos[1])) >> 16))))
                                        << 16) / 6291456);
                    total += ((0x000a0000 ^ weightB) & 0x08000000) != 0
                                     ? -(int)(-655360L * weightB >> 16)
                                     : (int)((long)655360 * weightB >> 16);
                }
            }
        }
        return total;
    }

    /**
     * Reports whether the segment from from to to enters the current cell box. Segments lying
     * wholly beyond one side are rejected first. Otherwise each edge is tested with edgeDistance,
     * and a non-negative result under the 1572864 cell width counts as a crossing.
     */
    private boolean segmentCrossesBox(int[] from, int[] to)
    {
        if ((from[0] < boundsMin[0]) && (to[0] < boundsMin[0]))
            return false;
        if ((from[0] >= boundsMax[0]) && (to[0] >= boundsMax[0]))
            return false;
        if ((from[1] < boundsMin[1]) && (to[1] < boundsMin[1]))
            return false;
        if ((from[1] >= boundsMax[1]) && (to[1] >= boundsMax[1]))
            return false;
        tmpDelta[0] = to[0] - from[0];
        tmpDelta[1] = to[1] - from[1];
        VectorMath.normalize(tmpDelta, tmpDelta);

        int hitUp;
        if (((hitUp = TableGeometry.edgeDistance(boundsMin, dirUp, from, tmpDelta)) >= 0)
                    && (hitUp < 1572864))
            return true;

        int hitRight;
        if (((hitRight = TableGeometry.edgeDistance(boundsMin, dirRight, from, tmpDelta)) >= 0)
                    && (hitRight < 1572864))
            return true;

        int hitDown;
        if (((hitDown = TableGeometry.edgeDistance(boundsMax, dirDown, from, tmpDelta)) >= 0)
                    && (hitDown < 1572864))
            return true;

        int hitLeft;
        if (((hitLeft = TableGeometry.edgeDistance(boundsMax, dirLeft, from, tmpDelta)) >= 0)
                    && (hitLeft < 1572864))
            return true;
        return false;
    }

    /**
     * Scores all 18 cells column by column, storing each cost in cellCosts for cellCostAt, and
     * returns the cheapest. Ties keep the first cell in that order, and the bounds left behind are
     * those of cell 17.
     */
    private int bestCellFor(int balls)
    {
        int bestIdx = -1;
        int bestVal = 2147483647;
        for (int col = 0; col < 3; col++)
            for (int row = 0; row < 6; row++)
            {
                int cell = col + row * 3;
                int cost = computeCost(balls, col, row);
                setBoundsFromIndex(cell);
                cellCosts[cell] = cost;
                if (cost < bestVal)
                {
                    bestIdx = cell;
                    bestVal = cost;
                }
            }
        return bestIdx;
    }

    /**
     * Simulates a positional shot. Returns 3 when the first contact is not the target, 4 when the
     * cue ball leaves the table, and 1 when it stops within 1572864 of the probe point. Otherwise
     * returns 2 if its path crossed the cell box, or 0, and in those two cases also updates
     * bestCost and bestPower when the rest cell's cost is lower.
     */
    private int scoreCandidate(Unit cand)
    {
        this.game.clearMotion();
        this.tmpDelta[0] = cand.aimCoords[0] - SnookerGame.ballPos[0][0];
        this.tmpDelta[1] = cand.aimCoords[1] - SnookerGame.ballPos[0][1];
        VectorMath.normalize(this.tmpDelta, this.tmpDelta);
        savedState[0] = SnookerGame.ballPos[0][0];
        savedState[1] = SnookerGame.ballPos[0][1];
        savedState[2] = SnookerGame.ballPos[0][2];
        this.game.launchCueBall(this.tmpDelta, cand.power, cand.sideSpin, cand.topSpin);
        int hit = -1;
        while ((hit == -1) || (hit == -3))
            hit = this.game.moveBall(0, false);
        if (hit != cand.targetIndex)
        {
            SnookerGame.ballPos[0][0] = savedState[0];
            SnookerGame.ballPos[0][1] = savedState[1];
            SnookerGame.ballPos[0][2] = savedState[2];
            this.game.clearMotion();
            return 3;
        }
        // The target is saved and restored, but only the cue ball is stepped in this method.
        savedTarget[0] = SnookerGame.ballPos[cand.targetIndex][0];
        savedTarget[1] = SnookerGame.ballPos[cand.targetIndex][1];
        savedTarget[2] = SnookerGame.ballPos[cand.targetIndex][2];
        savedPrev[0] = SnookerGame.ballPos[0][0];
        savedPrev[1] = SnookerGame.ballPos[0][1];
        savedPrev[2] = SnookerGame.ballPos[0][2];
        int travelled = 0;
        int mask = 0;
        int result = 0;
        do
        {
            hit = this.game.moveBall(0, false);
            currentState[0] = SnookerGame.ballPos[0][0];
            currentState[1] = SnookerGame.ballPos[0][1];
            currentState[2] = SnookerGame.ballPos[0][2];
            if (SnookerGame.isOffTable(0))
            {
                SnookerGame.ballPos[cand.targetIndex][0] = savedTarget[0];
                SnookerGame.ballPos[cand.targetIndex][1] = savedTarget[1];
                SnookerGame.ballPos[cand.targetIndex][2] = savedTarget[2];
                SnookerGame.ballPos[0][0] = savedState[0];
                SnookerGame.ballPos[0][1] = savedState[1];
                SnookerGame.ballPos[0][2] = savedState[2];
                this.game.clearMotion();
                return 4;
            }
            if (isNearPocket(0, SnookerGame.ballPos[0]))
                cand.setFlag(0);
            travelled += FixedMath.sqrt((int)(((long)(currentState[0] - savedPrev[0])
                                        * (long)(currentState[0] - savedPrev[0])) >> 16)
                               + (int)(((long)(currentState[1] - savedPrev[1])
                                        * (long)(currentState[1] - savedPrev[1])) >> 16));
            if (hit > 0)
                mask |= 1 << hit;
            // Only the first crossing counts; later steps cannot set result back to 0.
            if ((result == 0) && (segmentCrossesBox(savedPrev, currentState)))
                result = 2;
            savedPrev[0] = currentState[0];
            savedPrev[1] = currentState[1];
            savedPrev[2] = currentState[2];
        }
        while (hit != -2);
        cand.restCoords[0] = SnookerGame.ballPos[0][0];
        cand.restCoords[1] = SnookerGame.ballPos[0][1];
        cand.cueTravel = travelled;
        cand.cueHitMask = mask;
        // Distance from the rest spot to the cell centre; within 1572864 the shot counts as
        // reaching the cell outright.
        if (FixedMath.sqrt((int)(
                ((long)(SnookerGame.ballPos[0][0] - probePoint[0])
                 * (long)(SnookerGame.ballPos[0][0] - probePoint[0])) >> 16)
                                          + (int)(((long)(SnookerGame.ballPos[0][1]
                                                          - probePoint[1])
                                                   * (long)(SnookerGame.ballPos[0][1]
                                                            - probePoint[1])) >> 16)) <= 1572864)
        {
            result = 1;
        }
        else
        {
            int cost;
            if ((cost = cellCostAt(SnookerGame.ballPos[0])) < bestCost)
            {
                bestCost = cost;
                bestPower = cand.power;
            }
        }
        SnookerGame.ballPos[0][0] = savedState[0];
        SnookerGame.ballPos[0][1] = savedState[1];
        SnookerGame.ballPos[0][2] = savedState[2];
        SnookerGame.ballPos[cand.targetIndex][0] = savedTarget[0];
        SnookerGame.ballPos[cand.targetIndex][1] = savedTarget[1];
        SnookerGame.ballPos[cand.targetIndex][2] = savedTarget[2];
        this.game.clearMotion();
        return result;
    }

    /**
     * Binary search over power steps for a positional shot toward cell. Returns true when a trial
     * reaches the cell; otherwise falls back to the power whose rest spot had the lowest cell
     * cost.
     */
    private boolean searchCandidate(Unit cand, int cell)
    {
        setBoundsFromIndex(cell);
        setProbeFromIndex(cell);
        // bestCost and bestPower are static, so this reset must come before the search, and
        // scoreCandidate updates them as a side effect. If no simulated rest spot beats the start
        // value, the method returns false.
        bestCost = 2147483647;
        bestPower = -1;
        int high = 22;
        // Starts from the candidate's current power in steps out of 28, or from 16 when
        // isOpeningShot. The search never goes above 22 steps.
        int low = ((0x1c0000 ^ cand.power) & 0x8000000) != 0
                          ? -(int)(-1835008L * cand.power >> 16)
                          : (int)(1835008L * cand.power >> 16);
        low >>= 16;
        if (SnookerGame.isOpeningShot())
            low = 16;
        cand.power = stepsToPower(low);
        cand.topSpin = 0;
        int current = low;
        int spare = 0;

        int result;
        // Results 0 and 3 raise low by stepIncrement, 4 lowers high by stepIncrement, and 2 lowers
        // it by one step. Example with low 10, high 22 and stepIncrement 2: a 0 at 10 moves the
        // next trial to 12 + (22 - 12) / 2 = 17, and a 4 there sets high to 15, giving a trial at
        // 13. A start at 22 steps or more gets a single trial.
        do
        {
            cand.power = stepsToPower(current);
            if ((result = scoreCandidate(cand)) == 1)
                return true;
            if (result == 0)
                low = current + this.stepIncrement;
            else if (result == 3)
                low = current + this.stepIncrement;
            else if (result == 4)
                high = current - this.stepIncrement;
            else
                high = current - 1;
            current = low + (high - low) / 2;
        }
        while ((result != 1) && (low < high));
        if (bestCost < 2147483647)
        {
            // bestPower holds a power value. On fallback the candidate takes the power
            // whose rest spot had the lowest stored cell cost.
            cand.power = bestPower;
            // The stored cell cost travels with the candidate as baseValue, next to the power that
            // produced it.
            cand.baseValue = bestCost;
            return true;
        }
        return false;
    }
}
