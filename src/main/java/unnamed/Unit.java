package unnamed;

/**
 * Holds one candidate's state plus its derived score and priority. Values shifted by 16 are 16.16
 * fixed point, so 1 << 16 is 1.0.
 */
public final class Unit {

	public int power;
	public int topSpin;
	public int sideSpin;
	public int[] aimCoords = new int[2];
	public int[] restCoords = new int[2];
	public int cueTravel;
	public int cueHitMask;
	public short targetIndex;
	public short pocketIndex;
	public short secondTarget = -1;
	public short secondPocket;
	public short kind;
	public int statusFlags;
	public int score;
	public int mode;
	public int priority;
	/**
	 * Starts at 100.0. In modes 3 and 4, updatePriority adds 100.0 minus this value.
	 */
	public int baseValue = 100 << 16;

	// Copy all fields from this unit into a new instance
	public final Unit copy() {
		// The new instance has its own arrays, and coordinates are copied element by element, so
		// the copy shares no arrays with this unit.
		Unit copy = new Unit();
		copy.power = power;
		copy.topSpin = topSpin;
		copy.sideSpin = sideSpin;
		copy.aimCoords[0] = aimCoords[0];
		copy.aimCoords[1] = aimCoords[1];
		copy.restCoords[0] = restCoords[0];
		copy.restCoords[1] = restCoords[1];
		copy.targetIndex = targetIndex;
		copy.secondTarget = secondTarget;
		copy.secondPocket = secondPocket;
		copy.pocketIndex = pocketIndex;
		copy.priority = priority;
		copy.mode = mode;
		copy.score = score;
		copy.cueTravel = cueTravel;
		copy.cueHitMask = cueHitMask;
		copy.statusFlags = statusFlags;
		copy.kind = kind;
		copy.baseValue = baseValue;
		return copy;
	}

	// Compute weighted score from position, cue travel, and proximity factors
	public final void computeScore(ObstacleMap table) {

		// Modes 3 and 4 skip the weighted sum. They score 50.0 per set bit of cueHitMask, and only when
		// SnookerGame.isOpeningShot() holds; otherwise the score is 0.
		if (mode == 3 || mode == 4) {
			score = 0;
			if (SnookerGame.isOpeningShot()) {
				if (cueHitMask != 0)
					score += (FixedMath.bitCount(cueHitMask) << 16) * 50;
			}
			return;
		}

		// 16.16 fixed-point products; the sign test looks at bit 27 of factor ^ value
		int total = 0;
		// Worked example: power 1.0 (0x10000) adds 20.0, so power has weight 20.
		total += ((0x140000 ^ power) & 0x8000000) != 0 ? -(int)((long)(-0x140000) * power >> 16) : (int)((long)0x140000 * power >> 16);
		int absSideSpin = sideSpin < 0 ? -sideSpin : sideSpin;
		total += ((0x50000 ^ absSideSpin) & 0x8000000) != 0 ? -(int)((long)(-0x50000) * absSideSpin >> 16) : (int)((long)0x50000 * absSideSpin >> 16);
		int absTopSpin = topSpin < 0 ? -topSpin : topSpin;
		total += ((0x50000 ^ absTopSpin) & 0x8000000) != 0 ? -(int)((long)(-0x50000) * absTopSpin >> 16) : (int)((long)0x50000 * absTopSpin >> 16);
		// Any nonzero cueHitMask adds a flat 10.0, however many bits are set.
		if (cueHitMask != 0) total += (10 << 16);
		int travelNorm = (int)(((long)cueTravel << 16) / 19025652L);
		total += ((travelNorm ^ 0x1E0000) & 0x8000000) != 0 ? -(int)((long)(-travelNorm) * 0x1E0000 >> 16) : (int)((long)travelNorm * 0x1E0000 >> 16);
		// The cut-angle term needs both a set pocketIndex and mode 0. The proximity term below
		// is always added, and a pocketIndex of -1 only drops its pocket part.
		if (pocketIndex != -1)
			if (mode == 0) {
				total += cutAngleScore(table.positions[0], table.positions[targetIndex], TableGeometry.pocketMouths[pocketIndex]);
			}
		total += proximityScore(table.positions[0], table.positions[targetIndex], pocketIndex);
		if (secondTarget != -1) {
			total += proximityScore(restCoords, table.positions[secondTarget], secondPocket);
			total += cutAngleScore(restCoords, table.positions[secondTarget], TableGeometry.pocketMouths[secondPocket]);
		}
		// Divides by 190.0 and then multiplies by 100. Example: a total of 95.0 gives 0.5, which
		// gives a score of 50.0.
		score = (int)(((long)total << 16) / 0xBE0000L) * 100;
	}

	// Score based on the cut angle at the ball between the pocket and the cue ball
	private static int cutAngleScore(int[] pos1, int[] pos2, int[] pocket) {
		// The angle is measured against 128.0 (8 << 20), a straight line. The result is divided by
		// 64.0 and weighted by 20, so an angle of 0 at the ball gives 40.0.
		int cutAngle = (8 << 20) - TableGeometry.angleAt(pos2, pocket, pos1);
		int norm = (int)(((long)cutAngle << 16) / 0x400000L);
		return ((norm ^ 0x140000) & 0x8000000) != 0 ? -(int)((long)(-norm) * 0x140000 >> 16) : (int)((long)norm * 0x140000 >> 16);
	}

	// Score based on Euclidean distance between two positions and optional pocket distance
	private static int proximityScore(int[] pos1, int[] pos2, int pocketIdx) {
		int dx = pos2[0] - pos1[0];
		int dy = pos2[1] - pos1[1];
		// Each square goes through long and is shifted back by 16, so it stays 16.16 before the
		// square root.
		int magnitude = FixedMath.sqrt((int)((long)dx * dx >> 16) + (int)((long)dy * dy >> 16));
		int penalty = (int)(((long)magnitude << 16) / 9512826L);
		int score = ((penalty ^ 0x1E0000) & 0x8000000) != 0 ? -(int)((long)(-penalty) * 0x1E0000 >> 16) : (int)((long)penalty * 0x1E0000 >> 16);
		// A pocketIdx of -1 skips the pocket term. Otherwise the pocket distance is divided by
		// 84.0 and weighted by 10.
		if (pocketIdx != -1) {
			dx = pos2[0] - TableGeometry.pockets[pocketIdx][0];
			dy = pos2[1] - TableGeometry.pockets[pocketIdx][1];
			magnitude = FixedMath.sqrt((int)((long)dx * dx >> 16) + (int)((long)dy * dy >> 16));
			int pocketPenalty = (int)(((long)magnitude << 16) / 0x540000L);
			score += ((pocketPenalty ^ 0xA0000) & 0x8000000) != 0 ? -(int)((long)(-pocketPenalty) * 0xA0000 >> 16) : (int)((long)pocketPenalty * 0xA0000 >> 16);
		}
		return score;
	}

	// Compute the priority from ball scores, flags and the shot score
	public final void updatePriority(ObstacleMap table, int scoreDivisor, int focusIndex) {

		priority = 0;
		// Ball scores are converted to 16.16 with their sign kept.
		priority = (secondTarget != -1) ? (SnookerGame.ballValue(secondTarget) < 0 ? -(-SnookerGame.ballValue(secondTarget) << 16) : (SnookerGame.ballValue(secondTarget) << 16)) : 0;
		priority += SnookerGame.ballValue(targetIndex) < 0 ? -(-SnookerGame.ballValue(targetIndex) << 16) : (SnookerGame.ballValue(targetIndex) << 16);
		// Candidates with a second target get an extra 10.0.
		if (secondTarget != -1) priority += 0xA0000;
		if (targetIndex > 6) {
			// For targetIndex above 6, each open pocket of the ball adds 1.0.
			priority += FixedMath.bitCount(table.openPocketMasks[targetIndex]) << 16;
		}
		if (focusIndex != -1)
			if (targetIndex == focusIndex) priority += 0x10000;
		if (mode == 3 || mode == 4)
			priority += (100 << 16) - baseValue;
		int redsLeft = table.ballsOnTable(SnookerGame.redMask);
		if (mode == 0 || mode == 1) {
			if (FixedMath.bitCount(redsLeft) < 2) {
				int colors = table.colorsLeft(SnookerGame.redMask);
				int diffBits = FixedMath.bitCount(cueHitMask ^ colors);
				if (diffBits > 0)
					priority += diffBits << 16;
			}
		}
		// Flags 0 and 1 each cost 2.0, and flag 2 costs 1.0.
		if (hasFlag(0)) priority -= 0x20000;
		if (hasFlag(1)) priority -= 0x20000;
		if (hasFlag(2)) priority -= 0x10000;
		// scoreDivisor must be nonzero, or the long division throws ArithmeticException.
		priority -= (int)(((long)score << 16) / scoreDivisor);
	}

	// Check whether a specific status flag is set for this unit
	private boolean hasFlag(int flagIndex) {
		if ((statusFlags & (1 << flagIndex)) != 0) return true;
		return false;
	}

	// Mark a unit flag
	public final void setFlag(int flagIndex) {
		// flagIndex should be 0 to 31, because Java uses only the low five bits of an int shift.
		statusFlags |= (1 << flagIndex);
	}
}
