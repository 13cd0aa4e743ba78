package unnamed;

import java.io.FileOutputStream;

/**
 * Writes the bundled tables of the time challenges, trick shots and talents
 * (src/main/resources/<mode>_<variant>.replay, GameUi.buildReplayPath) with the game's own code:
 * the balls are placed on SnookerGame, snapshot 0 is its saveState and the file is
 * GameUi.serializeSnapshots. A trick shot or talent stores with its table the shot that the
 * game plays first as the demonstration. Balls are {index, x, y} in inches (x across, y along
 * the table, baulk at y < 0), the cue ball first; 0 is the cue ball, 1..6 yellow..black, 7 and
 * up reds. Run from the project folder: writes into src/main/resources.
 */
public class ReplayFiles
{
	static final double L = -35.4, R = 35.4, T = 70.6, MX = 35.9;

	public static void main(String[] args) throws Exception
	{
		String dir = args.length > 0 ? args[0] : "src/main/resources";
		double[][] sixReds = { { 0, 5.75, -43.5 }, { 7, -20, 20 }, { 8, 20, 20 }, { 9, -10, 40 }, { 10, 10, 40 },
				{ 11, -20, -20 }, { 12, 20, -20 } };
		write(dir, 2, 0, sixReds, null);
		write(dir, 2, 1, plus(sixReds, new double[] { 6, 0, 57.5 }), null);
		write(dir, 2, 2, spots(), null);
		write(dir, 2, 3, new double[][] { { 0, 5.75, -43.5 }, { 7, -17, -20 }, { 8, 17, -20 }, { 9, -17, 0 },
				{ 10, 17, 0 }, { 11, -17, 20 }, { 12, 17, 20 }, { 13, -17, 40 }, { 14, 17, 40 } }, null);
		write(dir, 2, 4, new double[][] { { 0, 5.75, -43.5 }, { 1, -25, 20 }, { 2, -15, 20 }, { 3, -5, 20 },
				{ 4, 5, 20 }, { 5, 15, 20 }, { 6, 25, 20 } }, null);
		write(dir, 2, 5, new double[][] { { 0, 5.75, -43.5 }, { 1, -28, -63 }, { 2, 28, -63 }, { 3, -28, 63 },
				{ 4, 28, 63 }, { 5, -23, 58 }, { 6, 23, 58 } }, null);
		write(dir, 2, 6, new double[][] { { 0, -15, -50 }, { 1, 0, -25 }, { 2, -1.125, -26.95 }, { 3, 1.125, -26.95 },
				{ 4, 0, 25 }, { 5, -1.125, 26.95 }, { 6, 1.125, 26.95 } }, null);

		// trick shots
		// the two reds at the tip of the V, a little apart, split to the top corners
		double[] tip = { 7, 0, 32.7 };
		write(dir, 3, 0, new double[][] { { 0, 0, 24.7 }, { 7, -1.5, 32.7 }, { 8, 1.5, 32.7 }, near(9, tip, 6, 235),
				near(10, tip, 6, 305), near(11, tip, 11, 235), near(12, tip, 11, 305), near(13, tip, 16, 235),
				near(14, tip, 16, 305) }, shot(-0.04, tip[2], 28, 0, 0));
		// the red semicircle covers the black over the bottom right pocket from the cue ball
		double[] black = { 6, 33, -67.5 };
		write(dir, 3, 1, new double[][] { { 0, 25, -20 }, black, near(7, black, 4.5, 60), near(8, black, 4.5, 90),
				near(9, black, 4.5, 120) }, shot(-33.87, -41.1, 28, 0, 0));
		double[] blue = { 4, 28, 63 };
		write(dir, 3, 2, new double[][] { along(0, blue, R, T, -15), blue, along(7, blue, R, T, -2.25),
				along(8, blue, R, T, -4.5), along(9, blue, R, T, -6.75), { 10, -20, 30 }, { 11, 20, -30 } },
				shot(blue[1], blue[2], 14, 0, 0));
		black = new double[] { 6, 25, 55 };
		write(dir, 3, 3, new double[][] { along(0, black, R, T, -25), along(5, black, R, T, -8), black, besideLine(7, black, -4, 5),
				besideLine(8, black, -4, -5), besideLine(9, black, -12, 5), besideLine(10, black, -12, -5), besideLine(11, black, -18, 5),
				besideLine(12, black, -18, -5), { 13, -10, 20 }, { 14, 0, 50 }, { 15, 10, 10 } }, shot(black[1], black[2], 18, 0, 0));
		// the cue ball comes back off the bottom cushion to the black over the top left pocket
		write(dir, 3, 4, new double[][] { { 0, -20, 45 }, { 6, -33, 67.5 }, { 7, -26, 56 } }, shot(-24.6, -69.13, 28, 0, 0));
		write(dir, 3, 5, new double[][] { { 0, 0, 0 }, { 7, 25, 0 }, { 8, -31, 0 } }, shot(25, 0, 28, 0, -1));
		double[] pink = { 5, 20, 50 };
		write(dir, 3, 6, new double[][] { along(0, pink, R, T, -30), pink, near(7, pink, 5, 0), near(8, pink, 5, 90),
				near(9, pink, 5, 135), near(10, pink, 5, 180), near(11, pink, 5, 270), near(12, pink, 5, 315),
				near(13, pink, 10, 20), near(14, pink, 10, 90), near(15, pink, 10, 160), near(16, pink, 10, 200),
				near(17, pink, 10, 270), near(18, pink, 10, 300) }, shot(pink[1], pink[2], 16, 0, 0));
		write(dir, 3, 7, new double[][] { { 0, 0, 0 }, { 1, -25, 0 }, { 7, 15, 0 }, { 6, 28, 0 } }, shot(15, 0, 28, 0, -1));
		black = new double[] { 6, -28, 62 };
		write(dir, 3, 8, new double[][] { along(0, black, L, T, -40), black, { 7, -24, 40 }, { 8, -19.5, 40 }, { 9, -15, 40 },
				{ 10, -3, 40 }, { 11, 1.5, 40 }, { 12, 6, 40 }, { 13, -31, 52 }, { 14, -27, 52 }, { 15, -12, 52 },
				{ 16, -7.5, 52 }, { 17, -3, 52 }, { 18, 1.5, 52 } }, shot(black[1], black[2], 14, 0, 0));

		// talents
		write(dir, 4, 0, new double[][] { { 0, 10, 0 }, { 7, 24, 0 }, { 4, 0, 0 } }, shot(24, 0, 10, 0, -1 / 3.0));
		double[] red = { 7, -25, 55 };
		write(dir, 4, 1, new double[][] { along(0, red, L, T, -20), red }, shot(red[1], red[2], 16, 0, -1));
		write(dir, 4, 2, new double[][] { { 0, 20, 0 }, { 4, 20, 15 }, { 7, 20, 30 } }, shot(33.87, 11.9, 14, 2 / 3.0, 0));
		red = new double[] { 7, 20, 8 };
		double[] aim = pot(red, 2 * 33.87 + MX, 0);
		write(dir, 4, 3, new double[][] { { 0, 5, 12 }, red, { 4, 29, 3 } }, shot(aim[0], aim[1], 18, 0, 0));
		// the red goes off the left cushion round the green into the top right pocket
		write(dir, 4, 4, new double[][] { { 0, 0, 35 }, { 7, -15, 40 }, { 2, 0.1, 49.2 } }, shot(-12.82, 39.43, 23, 0, 0));
		write(dir, 4, 5, new double[][] { { 0, 10, 8 }, { 7, 25.75, 0 }, { 8, 28, 0 } }, shot(25.75, 0, 12, 0, 0));
		write(dir, 4, 6, new double[][] { { 0, 0, -58.9 }, { 3, 0, -41.25 }, { 7, -2, 55 }, { 8, 2, 55 }, { 9, 0, 58.5 } },
				shot(0, 0, 5, 0, 0));
		write(dir, 4, 7, new double[][] { { 0, 0, 0 }, { 7, 10, 60 } }, shot(5.9, 60, 24, 0, 0));
	}

	/** Ball i r inches from a ball at an angle in degrees. */
	static double[] near(int i, double[] ball, double r, double degrees)
	{
		double a = Math.toRadians(degrees);
		return new double[] { i, ball[1] + r * Math.cos(a), ball[2] + r * Math.sin(a) };
	}

	/** Ball i t inches along the line from a ball to the top right pocket and s to its side. */
	static double[] besideLine(int i, double[] ball, double t, double s)
	{
		double[] p = along(i, ball, R, T, t);
		double[] q = along(i, ball, R, T, 1);
		double ux = q[1] - ball[1], uy = q[2] - ball[2];
		return new double[] { i, p[1] - uy * s, p[2] + ux * s };
	}

	/** Where the cue ball must be, 2.25 inches short of a ball, to send it to (px, py). */
	static double[] pot(double[] ball, double px, double py)
	{
		double[] p = along(0, ball, px, py, -2.25);
		return new double[] { p[1], p[2] };
	}

	/** The cue ball in the D and the six colours on their spots. */
	static double[][] spots()
	{
		double[][] balls = new double[7][];
		for (int i = 0; i < 7; i++)
		{
			balls[i] = new double[] { i, SnookerGame.spots[i][0] / 65536.0, SnookerGame.spots[i][1] / 65536.0 };
		}
		return balls;
	}

	static double[][] plus(double[][] balls, double[] ball)
	{
		double[][] more = new double[balls.length + 1][];
		System.arraycopy(balls, 0, more, 0, balls.length);
		more[balls.length] = ball;
		return more;
	}

	/** Ball i on the line from a ball to the point (px, py), d inches beyond the ball. */
	static double[] along(int i, double[] ball, double px, double py, double d)
	{
		double dx = px - ball[1], dy = py - ball[2], n = Math.sqrt(dx * dx + dy * dy);
		return new double[] { i, ball[1] + dx / n * d, ball[2] + dy / n * d };
	}

	/** A shot at the point (x, y): power in 28ths, side and top from -1 to 1. */
	static double[] shot(double x, double y, double power, double side, double top)
	{
		return new double[] { x, y, power / 28, side, top };
	}

	static void write(String dir, int mode, int variant, double[][] balls, double[] shot) throws Exception
	{
		SnookerGame.ballCount = 0;
		SnookerGame.activeMask = 0;
		for (int i = 0; i < balls.length; i++)
		{
			int b = (int) balls[i][0];
			SnookerGame.ballPos[b][0] = (int) Math.round(balls[i][1] * 65536);
			SnookerGame.ballPos[b][1] = (int) Math.round(balls[i][2] * 65536);
			SnookerGame.ballCount = Math.max(SnookerGame.ballCount, b + 1);
			SnookerGame.activeMask |= 1 << b;
		}
		if (shot != null)
		{
			double dx = shot[0] - balls[0][1], dy = shot[1] - balls[0][2], n = Math.sqrt(dx * dx + dy * dy);
			GameUi.shotDirection[0] = (int) Math.round(dx / n * 65536);
			GameUi.shotDirection[1] = (int) Math.round(dy / n * 65536);
			GameUi.shotPower = (int) Math.round(shot[2] * 65536);
			GameUi.cueOffsetX = (int) Math.round(shot[3] * 65536);
			GameUi.cueOffsetY = (int) Math.round(shot[4] * 65536);
		}
		GameUi.currentReplay.removeAllElements();
		GameUi.currentReplay.addElement(new SnookerGame().saveState());
		FileOutputStream out = new FileOutputStream(dir + GameUi.buildReplayPath(mode, variant));
		out.write(GameUi.serializeSnapshots());
		out.close();
	}
}
