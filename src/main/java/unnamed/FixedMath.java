package unnamed;

/**
 * 16.16 fixed-point helpers (65536 = 1.0; angles 256.0 a turn) and bit-mask helpers.
 */
public final class FixedMath
{
	/**
	 * Sine over a quarter turn, 1024 steps of 4096 raw angle units, plus the end point.
	 */
	private static final int quarterSine[] = new int[1025];

	static
	{
		for (int i = 0; i <= 1024; i++)
		{
			quarterSine[i] = (int)(Math.sin(i * Math.PI / 2048) * 65536 + 0.5);
		}
	}

	// sine of a 16.16 angle, 256.0 a turn
	public static int sin(int angle)
	{
		angle &= 0xffffff;
		int r = angle & 0x3fffff;
		if ((angle & 0x400000) != 0)
		{
			r = 0x400000 - r;
		}
		int i = r >> 12;
		int v = quarterSine[i];
		if (i < 1024)
		{
			v += (quarterSine[i + 1] - v) * (r & 0xfff) >> 12;
		}
		return (angle & 0x800000) != 0 ? -v : v;
	}

	// arc sine of a 16.16 value, as an angle of -64.0 to 64.0
	public static int asin(int x)
	{
		int a = Math.abs(x);
		if (a >= 65536)
		{
			return x < 0 ? -0x400000 : 0x400000;
		}
		int lo = 0;
		int hi = 1024;
		while (hi - lo > 1)
		{
			int mid = (lo + hi) >> 1;
			if (quarterSine[mid] <= a)
			{
				lo = mid;
			}
			else
			{
				hi = mid;
			}
		}
		int r = (lo << 12) + (int)(((long)(a - quarterSine[lo]) << 12) / (quarterSine[hi] - quarterSine[lo]));
		return x < 0 ? -r : r;
	}

	// square root of a non-negative 16.16 value
	public static int sqrt(int x)
	{
		if (x <= 0)
		{
			return 0;
		}
		return isqrt((long)x << 16);
	}

	// integer square root, rounded down
	static int isqrt(long v)
	{
		long r = 0;
		long bit = 1L << 62;
		while (bit > v)
		{
			bit >>= 2;
		}
		while (bit != 0)
		{
			if (v >= r + bit)
			{
				v -= r + bit;
				r = (r >> 1) + bit;
			}
			else
			{
				r >>= 1;
			}
			bit >>= 2;
		}
		return (int)r;
	}

	// decimal text such as "-1.25" to 16.16
	public static int parse(String s)
	{
		boolean negative = s.startsWith("-");
		int dot = s.indexOf('.');
		int whole = 0;
		long frac = 0;
		long scale = 1;
		for (int i = negative ? 1 : 0; i < s.length(); i++)
		{
			int digit = s.charAt(i) - '0';
			if (i == dot)
			{
				continue;
			}
			if (dot != -1 && i > dot)
			{
				frac = frac * 10 + digit;
				scale *= 10;
			}
			else
			{
				whole = whole * 10 + digit;
			}
		}
		int value = (whole << 16) + (int)(((frac << 16) + scale / 2) / scale);
		return negative ? -value : value;
	}

	// lowest set bit above `after`, or -1
	public static int nextBit(int mask, int after)
	{
		for (int i = after + 1; i < 32; i++)
		{
			if ((mask & 1 << i) != 0)
			{
				return i;
			}
		}
		return -1;
	}

	// highest set bit below `before` (-1 starts from the top), or -1
	public static int prevBit(int mask, int before)
	{
		for (int i = before < 0 ? 31 : before - 1; i >= 0; i--)
		{
			if ((mask & 1 << i) != 0)
			{
				return i;
			}
		}
		return -1;
	}

	public static int bitCount(int mask)
	{
		int count = 0;
		while (mask != 0)
		{
			mask &= mask - 1;
			count++;
		}
		return count;
	}

	// the 32 bits of a word as binary digits, highest first
	public static String format(int word)
	{
		StringBuffer text = new StringBuffer(32);
		for (int i = 31; i >= 0; i--)
		{
			text.append((word & 1 << i) != 0 ? '1' : '0');
		}
		return text.toString();
	}
}
