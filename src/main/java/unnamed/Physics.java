package unnamed;

/**
 * Ball motion in inches and seconds (16.16). Top spin is kept as the speed the ball would roll at
 * (along the force direction), side spin likewise; a ball rolls when its spin equals its speed.
 * A sliding ball feels cloth friction of 48.0 in/s² against the slip, which changes spin 2.5 times
 * as fast as it changes speed (a solid ball); a rolling ball slows by ROLL in/s².
 */
public final class Physics
{
	private static final int SLIDE = 0x300000;
	private static final int K = 0x28000;
	private static final int SLIP_RATE = 0xa80000;
	private static final int ROLL = 0x100000;
	private static final int SIDE_DECAY = 0x80000;
	private static final int CUSHION_BOUNCE = 0xc000;
	private static final int SIDE_GAIN = 0x4000;

	private static int fmul(int a, int b)
	{
		return (int)((long)a * b >> 16);
	}

	private static int fdiv(int a, int b)
	{
		return (int)(((long)a << 16) / b);
	}

	// the top spin of a ball rolling at `speed`
	public static int rollingSpin(int speed)
	{
		return speed;
	}

	// time until a sliding ball rolls, at least one raw unit
	public static int slideTime(int speed, int spin)
	{
		return Math.max(1, fdiv(Math.abs(spin - rollingSpin(speed)), SLIP_RATE));
	}

	/**
	 * Spin moved toward rolling at `speed` by friction `rate` over dt. It may pass the rolling
	 * value, which is how the caller sees that the slide is over.
	 */
	public static int updateTopSpin(int spin, int speed, int dt, int rate)
	{
		int step = fmul(fmul(rate, K), dt);
		return spin < rollingSpin(speed) ? spin + step : spin - step;
	}

	public static int decaySideSpin(int side, int dt)
	{
		int step = fmul(SIDE_DECAY, dt);
		return side > 0 ? Math.max(side - step, 0) : Math.min(side + step, 0);
	}

	// distance a ball at `speed` with top spin `spin` travels before it rests
	public static int stopDistance(int speed, int spin)
	{
		int t = fdiv(Math.abs(spin - speed), SLIP_RATE);
		int v = speed + fmul(spin > speed ? SLIDE : -SLIDE, t);
		if (v <= 0)
		{
			return (int)((long)speed * speed / (2L * SLIDE));
		}
		return (int)(((long)(speed + v) * t >> 17) + (long)v * v / (2L * ROLL));
	}

	// time a ball at `speed` with top spin `spin` takes to rest
	public static int stopTime(int speed, int spin)
	{
		int t = fdiv(Math.abs(spin - speed), SLIP_RATE);
		int v = speed + fmul(spin > speed ? SLIDE : -SLIDE, t);
		if (v <= 0)
		{
			return fdiv(speed, SLIDE);
		}
		return t + fdiv(v, ROLL);
	}

	/**
	 * Sets velocity and spin to what they are after the ball travels `dist` on from its present
	 * state (sliding, then rolling), and returns the time taken.
	 */
	public static int advance(int vel[], int spin[], int force[], int dist)
	{
		int dir[] = new int[2];
		int speed = VectorMath.normalize(dir, vel);
		int s = spin[1];
		int slide = spin[1] > speed ? SLIDE : -SLIDE;
		int t = fdiv(Math.abs(s - speed), SLIP_RATE);
		int v = speed + fmul(slide, t);
		int reach = v <= 0 ? (int)((long)speed * speed / (2L * SLIDE)) : (int)((long)(speed + v) * t >> 17);
		if (dist <= reach)
		{
			long square = (long)speed * speed + 2L * slide * dist;
			v = square > 0 ? FixedMath.isqrt(square) : 0;
			t = fdiv(v - speed, slide);
			s -= fmul(fmul(K, slide), t);
		}
		else if (v <= 0)
		{
			v = 0;
			t = fdiv(speed, SLIDE);
			s = 0;
		}
		else
		{
			long square = (long)v * v - 2L * ROLL * (dist - reach);
			int rolled = square > 0 ? FixedMath.isqrt(square) : 0;
			t += fdiv(v - rolled, ROLL);
			v = rolled;
			s = v;
		}
		vel[0] = fmul(dir[0], v);
		vel[1] = fmul(dir[1], v);
		spin[1] = s;
		spin[0] = decaySideSpin(spin[0], t);
		return t;
	}

	/**
	 * One time step of friction. A sliding ball's slip (velocity less the spin's rolling velocity
	 * along `force`) is cut by friction; once it is gone the ball rolls (force along the velocity,
	 * spin at the speed) and the result is true. A rolling ball slows and stops.
	 */
	public static boolean applySpin(int dt, int vel[], int spin[], int force[], boolean rolling)
	{
		spin[0] = decaySideSpin(spin[0], dt);
		if (rolling)
		{
			int dir[] = new int[2];
			int speed = Math.max(VectorMath.normalize(dir, vel) - fmul(ROLL, dt), 0);
			vel[0] = fmul(dir[0], speed);
			vel[1] = fmul(dir[1], speed);
			spin[1] = VectorMath.normalize(force, vel);
			return true;
		}
		int roll[] = { fmul(spin[1], force[0]), fmul(spin[1], force[1]) };
		int slip[] = { vel[0] - roll[0], vel[1] - roll[1] };
		int amount = VectorMath.normalize(slip, slip);
		int t = Math.min(dt, fdiv(amount, SLIP_RATE));
		int dv = fmul(SLIDE, t);
		vel[0] -= fmul(slip[0], dv);
		vel[1] -= fmul(slip[1], dv);
		if (t < dt)
		{
			spin[1] = VectorMath.normalize(force, vel);
			return true;
		}
		roll[0] += fmul(slip[0], fmul(K, dv));
		roll[1] += fmul(slip[1], fmul(K, dv));
		// The spin keeps its sign against the force direction, so back spin stays negative.
		int sign = fmul(roll[0], force[0]) + fmul(roll[1], force[1]) < 0 ? -1 : 1;
		spin[1] = sign * VectorMath.normalize(roll, roll);
		if (spin[1] != 0)
		{
			force[0] = sign * roll[0];
			force[1] = sign * roll[1];
		}
		return false;
	}

	/**
	 * Two equal balls meet: the part of the closing velocity along the line of centres passes
	 * from a to b.
	 */
	public static void collide(int va[], int vb[], int pa[], int pb[])
	{
		int n[] = { pb[0] - pa[0], pb[1] - pa[1] };
		VectorMath.normalize(n, n);
		int j = fmul(va[0] - vb[0], n[0]) + fmul(va[1] - vb[1], n[1]);
		if (j > 0)
		{
			va[0] -= fmul(j, n[0]);
			va[1] -= fmul(j, n[1]);
			vb[0] += fmul(j, n[0]);
			vb[1] += fmul(j, n[1]);
		}
	}

	/**
	 * Balls touch without grip on top spin; an eighth of the striker's side spin passes to the
	 * other ball the opposite way round.
	 */
	public static void transferSpin(int sa[], int sb[])
	{
		int gear = sa[0] >> 3;
		sa[0] -= gear;
		sb[0] -= gear;
	}

	/**
	 * Bounces `vel` off a cushion with unit normal `normal` (into the table): the normal part
	 * comes back at 0.75 and side spin pushes the ball along the cushion. Returns the side spin
	 * left.
	 */
	public static int cushionSpin(int side, int vel[], int normal[])
	{
		int into = fmul(vel[0], normal[0]) + fmul(vel[1], normal[1]);
		if (into < 0)
		{
			int push = -into - fmul(into, CUSHION_BOUNCE);
			vel[0] += fmul(normal[0], push);
			vel[1] += fmul(normal[1], push);
		}
		int kick = fmul(side, SIDE_GAIN);
		vel[0] -= fmul(normal[1], kick);
		vel[1] += fmul(normal[0], kick);
		return side >> 1;
	}

	/**
	 * The top input, times power, of a stun shot: at `speed` the cue ball's back spin is spent
	 * just as it has travelled `dist`, so it meets the object ball without spin.
	 */
	public static int stunSpin(int speed, int dist)
	{
		long square = (long)speed * speed - 2L * SLIDE * dist;
		int t = square > 0 ? fdiv(speed - FixedMath.isqrt(square), SLIDE) : fdiv(speed, SLIDE);
		return fdiv(-fmul(fmul(K, SLIDE), t), 0x960000);
	}
}
