package unnamed;

/**
 * The computer's copy of the table: ball positions and which balls are on it, with the questions
 * its shot search asks (open pockets, aim points, pot angles, blocking balls).
 */
public final class ObstacleMap
{
	/**
	 * The widest cut the computer plays, 56 degrees.
	 */
	private static final int MAX_CUT = 0x280000;

	public int positions[][] = new int[22][2];
	public int activeMask = 0;
	/**
	 * Per ball, the pockets it had a clear path to when the table was last set.
	 */
	public int openPocketMasks[] = new int[22];

	public void setBalls(int src[][], int updateMask, int active)
	{
		for (int i = 0; i < 22; i++)
		{
			if ((updateMask & 1 << i) != 0)
			{
				positions[i][0] = src[i][0];
				positions[i][1] = src[i][1];
			}
		}
		activeMask = active;
		for (int i = 0; i < 22; i++)
		{
			openPocketMasks[i] = openPockets(i);
		}
	}

	public void copyPositions(int src[][])
	{
		for (int i = 0; i < 22; i++)
		{
			positions[i][0] = src[i][0];
			positions[i][1] = src[i][1];
		}
	}

	// the balls of `flags` still on the table
	public int targetBalls(int flags)
	{
		return flags & activeMask;
	}

	// the pockets the ball can roll into without meeting another ball
	public int openPockets(int ball)
	{
		int mask = 0;
		if ((activeMask & 1 << ball) != 0)
		{
			for (int i = 0; i < 6; i++)
			{
				if (firstBlocker(positions[ball], TableGeometry.pocketMouths[i], ball) == -1)
				{
					mask |= 1 << i;
				}
			}
		}
		return mask;
	}

	// where the cue ball's centre must be to send the ball into the pocket
	public void aimPoint(int out[], int ball, int pocket)
	{
		int pos[] = positions[ball];
		int dir[] = { TableGeometry.pocketMouths[pocket][0] - pos[0], TableGeometry.pocketMouths[pocket][1] - pos[1] };
		VectorMath.normalize(dir, dir);
		out[0] = pos[0] - (int)((long)dir[0] * 147456 >> 16);
		out[1] = pos[1] - (int)((long)dir[1] * 147456 >> 16);
	}

	public boolean canPotFrom(int from[], int ball, int pocket)
	{
		int aim[] = new int[2];
		aimPoint(aim, ball, pocket);
		int dir[] = { from[0] - aim[0], from[1] - aim[1] };
		return angleInRange(TableGeometry.angleOf(dir), minAngle(ball, pocket), maxAngle(ball, pocket));
	}

	// the directions, seen from the aim point, the cue ball may come from: the line from the
	// pocket through the ball, widened by the widest cut
	public int minAngle(int ball, int pocket)
	{
		return potAngle(ball, pocket) - MAX_CUT;
	}

	public int maxAngle(int ball, int pocket)
	{
		return potAngle(ball, pocket) + MAX_CUT;
	}

	private int potAngle(int ball, int pocket)
	{
		int dir[] = { positions[ball][0] - TableGeometry.pocketMouths[pocket][0], positions[ball][1] - TableGeometry.pocketMouths[pocket][1] };
		return TableGeometry.angleOf(dir);
	}

	public static boolean angleInRange(int angle, int min, int max)
	{
		return (angle - min & 0xffffff) <= (max - min & 0xffffff);
	}

	/**
	 * The nearest ball on the table (not `ignore`) whose centre is within a ball diameter of the
	 * path from `from` to `to`, or -1. A ball at `from` itself does not block.
	 */
	public int firstBlocker(int from[], int to[], int ignore)
	{
		int dir[] = { to[0] - from[0], to[1] - from[1] };
		int length = VectorMath.normalize(dir, dir);
		int best = Integer.MAX_VALUE;
		int blocker = -1;
		for (int i = 0; i < 22; i++)
		{
			if ((activeMask & 1 << i) != 0 && i != ignore)
			{
				int dx = positions[i][0] - from[0];
				int dy = positions[i][1] - from[1];
				int along = (int)((long)dx * dir[0] + (long)dy * dir[1] >> 16);
				int across = (int)((long)dy * dir[0] - (long)dx * dir[1] >> 16);
				if (along > 16384 && along < length && Math.abs(across) < 147456 && along < best)
				{
					best = along;
					blocker = i;
				}
			}
		}
		return blocker;
	}

	// the ball lies within 6.0 of the cushion, so it can be run along it
	public boolean canUseCushion(int cushion, int ball)
	{
		int mask = TableGeometry.cushionsNear(positions[ball], 393216);
		return (mask & 1 << cushion) != 0;
	}

	// the balls of `mask` still on the table
	public int ballsOnTable(int mask)
	{
		return activeMask & mask;
	}

	// the colours (balls 1 to 6) still on the table, outside `mask`
	public int colorsLeft(int mask)
	{
		return activeMask & ~mask & 0x7e;
	}
}
