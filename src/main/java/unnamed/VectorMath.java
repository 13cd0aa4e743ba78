package unnamed;

/**
 * 16.16 vector helpers over int arrays of 2 or 3 components.
 */
public final class VectorMath
{
	/**
	 * Writes the unit vector of `in` to `out` (it may be `in`) over the components both have, and
	 * returns the length. A zero vector gives 0 and a zero `out`.
	 */
	public static int normalize(int out[], int in[])
	{
		int n = Math.min(out.length, in.length);
		int length = length(in, n);
		for (int i = 0; i < n; i++)
		{
			out[i] = length == 0 ? 0 : (int)(((long)in[i] << 16) / length);
		}
		return length;
	}

	public static int length(int v[])
	{
		return length(v, v.length);
	}

	private static int length(int v[], int n)
	{
		long sum = 0;
		for (int i = 0; i < n; i++)
		{
			sum += (long)v[i] * v[i];
		}
		return FixedMath.isqrt(sum);
	}

	public static void copy(int out[], int in[])
	{
		for (int i = 0; i < 3; i++)
		{
			out[i] = in[i];
		}
	}
}
