package unnamed;

/**
 * The table in inches (16.16), x across and y along with the baulk end at y < 0: pockets, the six
 * cushions as lines a ball centre cannot cross (the rail box ±33.874, ±69.129), and the line,
 * angle and cushion geometry the physics and the computer's shot search use.
 */
public final class TableGeometry
{
	private static final int X = 2219980;
	private static final int Y = 4530460;
	/**
	 * How far each cushion stops short of a corner of the rail box, and of the middle line: the
	 * pocket openings.
	 */
	private static final int CORNER_GAP = 131072;
	private static final int MIDDLE_GAP = 131072;
	/**
	 * Bottom left, bottom right, middle left, middle right, top left, top right as {x, y,
	 * radius}. A resting ball drops when its centre is more than a ball radius inside.
	 */
	public static final int pockets[][] = {
		{ -X - 98304, -Y - 98304, 262144 }, { X + 98304, -Y - 98304, 262144 },
		{ -X - 131072, 0, 229376 }, { X + 131072, 0, 229376 },
		{ -X - 98304, Y + 98304, 262144 }, { X + 98304, Y + 98304, 262144 }
	};
	/**
	 * The point an object ball is sent through to drop in each pocket.
	 */
	public static final int pocketMouths[][] = {
		{ -X, -Y }, { X, -Y }, { -X, 0 }, { X, 0 }, { -X, Y }, { X, Y }
	};
	/**
	 * The direction each pocket faces into the table, as an angleOf angle.
	 */
	public static final int pocketAngles[] = { 0x200000, -0x200000, 0x400000, -0x400000, 0x600000, -0x600000 };
	/**
	 * Two opposite corners of the cushion faces.
	 */
	public static final int cushionCorners[][] = { { -2293708, -4604188 }, { 2293708, 4604188 } };
	/**
	 * Per cushion: the axis its line is constant on (0 = x, 1 = y), that value, the span along
	 * the other axis, and the pockets at the low and high ends.
	 */
	private static final int cushions[][] = {
		{ 1, -Y, -X + CORNER_GAP, X - CORNER_GAP, 0, 1 },
		{ 1, Y, -X + CORNER_GAP, X - CORNER_GAP, 4, 5 },
		{ 0, -X, -Y + CORNER_GAP, -MIDDLE_GAP, 0, 2 },
		{ 0, -X, MIDDLE_GAP, Y - CORNER_GAP, 2, 4 },
		{ 0, X, -Y + CORNER_GAP, -MIDDLE_GAP, 1, 3 },
		{ 0, X, MIDDLE_GAP, Y - CORNER_GAP, 3, 5 }
	};
	private static final int adjacent[][] = { { 2, 4 }, { 3, 5 }, { 0, 3 }, { 2, 1 }, { 0, 5 }, { 4, 1 } };

	private static int fmul(int a, int b)
	{
		return (int)((long)a * b >> 16);
	}

	/**
	 * Where the line p + t·d crosses the line q + s·e: written to out only when the crossing is
	 * ahead (t >= 0), which is then the result.
	 */
	public static boolean intersect(int out[], int p[], int d[], int q[], int e[])
	{
		long den = (long)d[0] * e[1] - (long)d[1] * e[0];
		if (den == 0)
		{
			return false;
		}
		long num = (long)(q[0] - p[0]) * e[1] - (long)(q[1] - p[1]) * e[0];
		long t = (num << 16) / den;
		if (t < 0 || t > 0x40000000)
		{
			return false;
		}
		out[0] = p[0] + fmul(d[0], (int)t);
		out[1] = p[1] + fmul(d[1], (int)t);
		return true;
	}

	/**
	 * Centre of a ball travelling from `from` through `closest` when it first touches the ball at
	 * `pos`.
	 */
	public static void contactPoint(int hit[], int from[], int closest[], int pos[], int r1, int r2)
	{
		int dir[] = { closest[0] - from[0], closest[1] - from[1] };
		VectorMath.normalize(dir, dir);
		int dx = pos[0] - closest[0];
		int dy = pos[1] - closest[1];
		int reach = r1 + r2;
		int back = FixedMath.sqrt(fmul(reach, reach) - fmul(dx, dx) - fmul(dy, dy));
		hit[0] = closest[0] - fmul(dir[0], back);
		hit[1] = closest[1] - fmul(dir[1], back);
	}

	/**
	 * Where the ray from a point inside the rail box first meets it: written to out, with the
	 * side as the result (0 top, 1 bottom, 2 left, 3 right), or -1.
	 */
	public static int findCushion(int out[], int origin[], int dir[])
	{
		long best = 0x40000000;
		int side = -1;
		for (int i = 0; i < 4; i++)
		{
			int axis = i < 2 ? 1 : 0;
			int edge = (i & 1) == 0 ? (axis == 1 ? Y : -X) : (axis == 1 ? -Y : X);
			if (dir[axis] != 0 && (edge > 0) == (dir[axis] > 0) && Math.abs(origin[axis]) <= Math.abs(edge))
			{
				long t = ((long)(edge - origin[axis]) << 16) / dir[axis];
				if (t < best)
				{
					best = t;
					side = i;
				}
			}
		}
		if (side != -1)
		{
			out[0] = origin[0] + fmul(dir[0], (int)best);
			out[1] = origin[1] + fmul(dir[1], (int)best);
		}
		return side;
	}

	/**
	 * Whether the move from `from` to `to` crosses a cushion. If so posOut is the ball on the
	 * cushion line where it crossed and normalOut the cushion's unit normal into the table.
	 */
	public static boolean collideCushion(int posOut[], int normalOut[], int from[], int to[])
	{
		for (int c = 0; c < 6; c++)
		{
			int cushion[] = cushions[c];
			int a = cushion[0];
			int b = 1 - a;
			int edge = cushion[1];
			int sign = edge > 0 ? 1 : -1;
			if ((to[a] - edge) * sign > 0)
			{
				int along = to[b];
				if ((from[a] - edge) * sign < 0)
				{
					along = from[b] + (int)((long)(to[b] - from[b]) * (edge - from[a]) / (to[a] - from[a]));
				}
				if (along >= cushion[2] && along <= cushion[3])
				{
					posOut[a] = edge - sign * 64;
					posOut[b] = along;
					normalOut[a] = -sign << 16;
					normalOut[b] = 0;
					return true;
				}
			}
		}
		return false;
	}

	public static int nearestPocket(int p[])
	{
		long best = Long.MAX_VALUE;
		int pocket = 0;
		for (int i = 0; i < 6; i++)
		{
			long dx = pockets[i][0] - p[0];
			long dy = pockets[i][1] - p[1];
			long dist = dx * dx + dy * dy;
			if (dist < best)
			{
				best = dist;
				pocket = i;
			}
		}
		return pocket;
	}

	/**
	 * Angle a of a direction (sin a, cos a), -128.0 to 128.0.
	 */
	public static int angleOf(int dir[])
	{
		int unit[] = new int[2];
		VectorMath.normalize(unit, dir);
		int a = FixedMath.asin(unit[0]);
		if (unit[1] < 0)
		{
			a = (unit[0] < 0 ? -0x800000 : 0x800000) - a;
		}
		return a;
	}

	public static boolean isOnTable(int p[])
	{
		return Math.abs(p[0]) <= X && Math.abs(p[1]) <= Y;
	}

	/**
	 * Mask of the cushions within `range` of pos.
	 */
	public static int cushionsNear(int pos[], int range)
	{
		int mask = 0;
		for (int c = 0; c < 6; c++)
		{
			int cushion[] = cushions[c];
			int b = 1 - cushion[0];
			int along = Math.max(cushion[2], Math.min(cushion[3], pos[b]));
			int dx = (cushion[0] == 0 ? cushion[1] : along) - pos[0];
			int dy = (cushion[0] == 0 ? along : cushion[1]) - pos[1];
			if (Math.abs(dx) < range && Math.abs(dy) < range && FixedMath.sqrt(fmul(dx, dx) + fmul(dy, dy)) < range)
			{
				mask |= 1 << c;
			}
		}
		return mask;
	}

	// the cushions that share a pocket with c
	public static int[] adjacentCushions(int c)
	{
		return adjacent[c];
	}

	// the pocket where cushions a and b meet
	public static int pocketBetween(int a, int b)
	{
		if (cushions[a][4] == cushions[b][4] || cushions[a][4] == cushions[b][5])
		{
			return cushions[a][4];
		}
		return cushions[a][5];
	}

	/**
	 * The end of `cushion` at the pocket it shares with `neighbour`, a ball radius into the table:
	 * an object ball sent through it runs past the jaw into the pocket.
	 */
	public static void cornerPoint(int out[], int neighbour, int cushion)
	{
		int c[] = cushions[cushion];
		int a = c[0];
		int pocket = pocketBetween(neighbour, cushion);
		out[a] = c[1] - (c[1] > 0 ? 73728 : -73728);
		out[1 - a] = pocket == c[4] ? c[2] : c[3];
	}

	/**
	 * Reflects p across a side of the rail box (0 top, 1 bottom, 2 left, 3 right).
	 */
	public static void mirror(int p[], int side)
	{
		if (side < 2)
		{
			p[1] = (side == 0 ? 2 * Y : -2 * Y) - p[1];
		}
		else
		{
			p[0] = (side == 2 ? -2 * X : 2 * X) - p[0];
		}
	}

	/**
	 * How far along the line origin + s·axis (axis one of {±1, 0}, {0, ±1}) the ray from + t·dir
	 * crosses it, or -1 when it never does.
	 */
	public static int edgeDistance(int origin[], int axis[], int from[], int dir[])
	{
		int a = axis[0] == 0 ? 0 : 1;
		if (dir[a] == 0)
		{
			return -1;
		}
		long t = ((long)(origin[a] - from[a]) << 16) / dir[a];
		if (t < 0 || t > 0x40000000)
		{
			return -1;
		}
		int b = 1 - a;
		return (from[b] + fmul(dir[b], (int)t) - origin[b]) * axis[b];
	}

	/**
	 * The angle at `a` between the directions to b and to c, 0 to 128.0.
	 */
	public static int angleAt(int a[], int b[], int c[])
	{
		int ab[] = { b[0] - a[0], b[1] - a[1] };
		int ac[] = { c[0] - a[0], c[1] - a[1] };
		VectorMath.normalize(ab, ab);
		VectorMath.normalize(ac, ac);
		return 0x400000 - FixedMath.asin(fmul(ab[0], ac[0]) + fmul(ab[1], ac[1]));
	}
}
