package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The 3D pipeline of the game screen, all static and in 16.16 fixed point (65536 = 1.0, world
 * units in inches). A camera is rows L (screen-left), U (screen-up), F (forward) and P (position);
 * the view matrix takes a world point to camera coordinates, the perspective matrix scales x and y
 * by the focal length and maps the camera depth from near to far onto 0..1, and the viewport turns
 * the result into 16.16 screen pixels. Also clips segments and triangles to the near plane and
 * draws them.
 */
public final class MathUtil2 {

	/**
	 * Holder of depthOf, the camera depth of a world point.
	 */
	public static final MathUtil2 depthSource = new MathUtil2();
	/**
	 * Near-plane depth of the current camera; nothing nearer is drawn.
	 */
	public static int depthLimit;

	// current transform: perspective times view
	private static int[][] matrix = new int[4][4];
	// forward axis and position of the current camera
	private static int[] forward = new int[3];
	private static int[] eye = new int[3];
	private static int viewX;
	private static int viewY;
	private static int viewWidth;
	private static int viewHeight;

	// scratch for clipping: world points, and their projections
	private static int[][] clipped = new int[4][3];
	private static int[][] screen = new int[4][3];
	private static int[] cut = new int[3];

	// 16.16 product
	private static int mul(int a, int b) {
		return (int) ((long) a * b >> 16);
	}

	// 16.16 to whole pixels, truncating toward zero
	private static int pixel(int v) {
		return v < 0 ? -(-v >> 16) : v >> 16;
	}

	// Copies a camera record: 4 rows of 3.
	public static void copyCamera(int[][] dst, int[][] src) {
		for (int i = 0; i < 4; i++) {
			for (int j = 0; j < 3; j++) {
				dst[i][j] = src[i][j];
			}
		}
	}

	// View matrix: rows (L, -L.P), (U, -U.P), (F, -F.P), (0, 0, 0, 1).
	public static void buildView(int[][] view, int[] pos, int[] left, int[] up, int[] fwd) {
		int[][] axes = { left, up, fwd };
		for (int i = 0; i < 3; i++) {
			view[i][0] = axes[i][0];
			view[i][1] = axes[i][1];
			view[i][2] = axes[i][2];
			view[i][3] = -(int) (((long) axes[i][0] * pos[0] + (long) axes[i][1] * pos[1] + (long) axes[i][2] * pos[2]) >> 16);
		}
		view[3][0] = 0;
		view[3][1] = 0;
		view[3][2] = 0;
		view[3][3] = 65536;
	}

	// Perspective matrix: x by -focal/aspect (+L is screen-left), y by focal, depth 0 at near and 1
	// at far after the divide by w = camera depth.
	public static void buildPerspective(int[][] proj, int near, int far, int focal, int aspect) {
		int q = (int) (((long) far << 16) / (far - near));
		for (int i = 0; i < 4; i++) {
			for (int j = 0; j < 4; j++) {
				proj[i][j] = 0;
			}
		}
		proj[0][0] = -(int) (((long) focal << 16) / aspect);
		proj[1][1] = focal;
		proj[2][2] = q;
		proj[2][3] = -mul(q, near);
		proj[3][2] = 65536;
		depthLimit = near;
	}

	// Makes proj times view the current transform, and keeps the camera's forward axis and eye
	// for depths.
	public static void setTransform(int[][] view, int[][] proj, int[] pos) {
		for (int i = 0; i < 4; i++) {
			for (int j = 0; j < 4; j++) {
				long sum = 0;
				for (int k = 0; k < 4; k++) {
					sum += (long) proj[i][k] * view[k][j];
				}
				matrix[i][j] = (int) (sum >> 16);
			}
		}
		for (int i = 0; i < 3; i++) {
			forward[i] = view[2][i];
			eye[i] = pos[i];
		}
	}

	// Screen rectangle that the projection fills.
	public static void setViewport(int x, int y, int w, int h) {
		viewX = x;
		viewY = y;
		viewWidth = w;
		viewHeight = h;
	}

	// Camera depth of a world point: F.(p - eye).
	private static int depth(int[] p) {
		return (int) (((long) forward[0] * (p[0] - eye[0]) + (long) forward[1] * (p[1] - eye[1]) + (long) forward[2] * (p[2] - eye[2])) >> 16);
	}

	public int depthOf(int[] p) {
		return depth(p);
	}

	/**
	 * Projects world point p: out[0], out[1] screen x, y and out[2] depth (0 at near, 1 at far),
	 * all 16.16. Returns false when p is not beyond the near plane.
	 */
	public static boolean project(int[] out, int[] p) {
		int w = depth(p);
		int x = mul(matrix[0][0], p[0]) + mul(matrix[0][1], p[1]) + mul(matrix[0][2], p[2]) + matrix[0][3];
		int y = mul(matrix[1][0], p[0]) + mul(matrix[1][1], p[1]) + mul(matrix[1][2], p[2]) + matrix[1][3];
		int z = mul(matrix[2][0], p[0]) + mul(matrix[2][1], p[1]) + mul(matrix[2][2], p[2]) + matrix[2][3];
		out[0] = (viewX << 16) + (viewWidth << 15) + (int) ((long) x * (viewWidth << 15) / w);
		out[1] = (viewY << 16) + (viewHeight << 15) - (int) ((long) y * (viewHeight << 15) / w);
		out[2] = (int) (((long) z << 16) / w);
		return w > depthLimit;
	}

	// Point where segment a-b crosses the near plane, given their depths.
	private static void nearPoint(int[] out, int[] a, int[] b, int da, int db) {
		int t = (int) (((long) (depthLimit - da) << 16) / (db - da));
		for (int i = 0; i < 3; i++) {
			out[i] = a[i] + mul(t, b[i] - a[i]);
		}
	}

	/**
	 * Clips segment a-b to the near plane and projects what is left into out[0] and out[1].
	 * Returns the number of points written: 2, or 0 when the segment lies wholly nearer.
	 */
	public static int clipSegment(int[][] out, int[] a, int[] b) {
		int da = depth(a);
		int db = depth(b);
		if (da < depthLimit && db < depthLimit) {
			return 0;
		}
		if (da < depthLimit) {
			nearPoint(cut, a, b, da, db);
			project(out[0], cut);
		} else {
			project(out[0], a);
		}
		if (db < depthLimit) {
			nearPoint(cut, a, b, da, db);
			project(out[1], cut);
		} else {
			project(out[1], b);
		}
		return 2;
	}

	public static void drawLine(Graphics g, int x1, int y1, int x2, int y2) {
		g.drawLine(x1, y1, x2, y2);
	}

	// Open polyline through pts[idx[0]], pts[idx[1]], ..., clipped to the near plane.
	public static void drawEdges(Graphics g, int[][] pts, short[] idx) {
		for (int i = 1; i < idx.length; i++) {
			if (clipSegment(screen, pts[idx[i - 1]], pts[idx[i]]) == 2) {
				drawLine(g, pixel(screen[0][0]), pixel(screen[0][1]), pixel(screen[1][0]), pixel(screen[1][1]));
			}
		}
	}

	// Filled triangles, idx in groups of three, each cut to the near plane (a cut leaves three or
	// four corners).
	public static void drawFaces(Graphics g, int[][] pts, short[] idx) {
		for (int i = 0; i + 2 < idx.length; i += 3) {
			int n = 0;
			for (int j = 0; j < 3; j++) {
				int[] a = pts[idx[i + j]];
				int[] b = pts[idx[i + (j + 1) % 3]];
				int da = depth(a);
				int db = depth(b);
				if (da >= depthLimit) {
					clipped[n][0] = a[0];
					clipped[n][1] = a[1];
					clipped[n][2] = a[2];
					n++;
				}
				if ((da >= depthLimit) != (db >= depthLimit)) {
					nearPoint(clipped[n], a, b, da, db);
					n++;
				}
			}
			for (int j = 0; j < n; j++) {
				project(screen[j], clipped[j]);
			}
			for (int j = 2; j < n; j++) {
				g.fillTriangle(pixel(screen[0][0]), pixel(screen[0][1]), pixel(screen[j - 1][0]), pixel(screen[j - 1][1]), pixel(screen[j][0]), pixel(screen[j][1]));
			}
		}
	}
}
