/*
 * Loads camera records from the cameras.bin resource into static arrays, then builds per-view
 * matrices in cameraMatrices by scaling selected records and, for some views, rebuilding their
 * first axis. applyCamera turns one view into viewMatrix and projMatrix plus the baseVec and
 * rightKeys vectors, and redoes that work only when the view index changes. findNearestCamera
 * scores other balls against a direction, and pickBestCamera scores views against a focus point
 * that computeTarget supplies. The matrices, offsets and ballRowIndex values the other methods
 * read come from loadCameras. All state is static and the scratch arrays are shared, so these
 * calls must not interleave.
 */
package unnamed;
import com.slg.j2me.lib.sys.Application;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class GameUi extends GameScreen implements Handler
{

    public static SnookerGame game;
    private static Sprite2[] barSprites = new Sprite2[2];
    public static int venueIndex = 0;
    /**
     * Filled by loadCameras with one path per record, in record order.
     */
    public static String camPaths[];
    public static String bgPaths[];
    public static String bgcPaths[];
    private static int[] baseVec = new int[2];
    private static int[] rightKeys = new int[2];
    /**
     * Built by applyCamera from the current view's position and three axis rows, then combined
     * with projMatrix; both keep their values while the same view index is reapplied.
     */
    private static int[][] viewMatrix;
    private static int[][] projMatrix;
    /**
     * Indexed by raw record through cameraIndices[view], not by view, and passed with ballRowIndex
     * to build projMatrix.
     */
    public static final int[] offsetX;
    public static final int[] offsetY;
    public static int cameraY;
    /**
     * One 4x3 fixed-point matrix per view: applyCamera passes rows 0 to 2 as axes and row 3 as the
     * position, and loadCameras fills it from rawCameras.
     */
    public static int[][][] cameraMatrices;
    /**
     * Maps each view index to its record in rawCameras, so several views may start from the same
     * record.
     */
    public static final int[] cameraIndices;
    /**
     * Per-component factors that loadCameras multiplies into the axis and position rows of views
     * 11, 13, 14 and 16; axisB and axisC serve the other two groups.
     */
    public static final int[] axisA;
    public static final int[] axisB;
    public static final int[] axisC;
    /**
     * Four rows of three ints per record, as read from cameras.bin, with the last component of row
     * 3 reduced by a fixed amount on load.
     */
    public static int[][][] rawCameras;
    /**
     * One int per record, read after its twelve matrix ints; the value reaches projMatrix through
     * applyCamera.
     */
    public static int[] ballRowIndex;
    /**
     * Index of the view last applied; applyCamera compares against it to skip rebuilding.
     */
    private static int currentCamera;
    /**
     * Scratch vectors shared by computeTarget and pickBestCamera; computeTarget overwrites
     * scratchPos, which pickBestCamera then reassigns, so no contents outlive a single call.
     */
    private static int[] focusPoint;
    private static int[] scratchPos;
    private static int[] dirVec;
    private static int[] deltaVec;
    private static int[] projected;
    public static int[] anchorPoint;
    public static int[] arcFrom;
    public static int[] arcTo;
    public static int[] anchorPos;
    /**
     * When -1, computeTarget ignores the arc and always targets anchorPoint.
     */
    private static int aimBallIndex;
    /**
     * Read as a two-component direction in computeTarget's dot product with the arc.
     */
    public static int[] ballIds;

    /**
     * Reads the record count, then for each record twelve ints and one trailing int, in that
     * order. A read failure is swallowed, leaving later entries at Java defaults (zeros and
     * nulls). The scaling after the loop indexes ballRowIndex[0] to [4] directly, so the resource
     * must hold at least five records.
     */
    private static void loadCameras() {
        InputStream inputStream = Application.instance.getClass().getResourceAsStream("/cameras.bin");
        DataInputStream dataInputStream = new DataInputStream(inputStream);
        try {
            int i;
            // The count sizes all five per-record arrays at once, so they share one index range.
            rawCameras = new int[i = dataInputStream.readInt()][4][3];
            ballRowIndex = new int[i];
            camPaths = new String[i];
            bgcPaths = new String[i];
            bgPaths = new String[i];
            for(int j = 0; j < i; j++)
            {
                for(int k = 0; k < 4; k++)
                {
                    for(int l = 0; l < 3; l++)
                    {
                        rawCameras[j][k][l] = dataInputStream.readInt();
                        // Only component 2 of row 3 is offset, after it is read; every other value
                        // is stored as read.
                        if(k == 3 && l == 2)
                            rawCameras[j][k][l] -= 2580100;
                    }

                }

                // Read after the twelve matrix ints, because the stream stores it at the end of
                // each record.
                ballRowIndex[j] = dataInputStream.readInt();
                // Paths embed the record index: record 2 gives /cam_2, /bgc_2a.png and /bg_2a.png;
                // the empty append adds nothing.
                camPaths[j] = (new StringBuffer()).append("/cam_").append(j).toString();
                bgcPaths[j] = (new StringBuffer()).append("/bgc_").append(j).append("").append("a").append(".png").toString();
                bgPaths[j] = (new StringBuffer()).append("/bg_").append(j).append("").append("a").append(".png").toString();
            }

        }
        catch(IOException _ex) { }
        // scale the first five entries by 16.16 fixed-point factors
        ballRowIndex[0] = ((ballRowIndex[0] ^ BitIndex.a("1.32")) & 0x8000000) != 0
                ? -(int) ((long) -ballRowIndex[0] * BitIndex.a("1.32") >> 16)
                : (int) ((long) ballRowIndex[0] * BitIndex.a("1.32") >> 16);
        // Each product is formed in long and shifted right 16 to stay in 16.16 fixed point. Both
        // branches yield that product and differ only in which way the dropped fraction rounds;
        // for example 0x18000 times 0x20000 gives 0x30000.
        ballRowIndex[1] = ((ballRowIndex[1] ^ BitIndex.a("1.27")) & 0x8000000) != 0
                ? -(int) ((long) -ballRowIndex[1] * BitIndex.a("1.27") >> 16)
                : (int) ((long) ballRowIndex[1] * BitIndex.a("1.27") >> 16);
        ballRowIndex[2] = ((ballRowIndex[2] ^ BitIndex.a("1.25")) & 0x8000000) != 0
                ? -(int) ((long) -ballRowIndex[2] * BitIndex.a("1.25") >> 16)
                : (int) ((long) ballRowIndex[2] * BitIndex.a("1.25") >> 16);
        ballRowIndex[3] = ((ballRowIndex[3] ^ BitIndex.a("1.25")) & 0x8000000) != 0
                ? -(int) ((long) -ballRowIndex[3] * BitIndex.a("1.25") >> 16)
                : (int) ((long) ballRowIndex[3] * BitIndex.a("1.25") >> 16);
        ballRowIndex[4] = ((ballRowIndex[4] ^ BitIndex.a("1.25")) & 0x8000000) != 0
                ? -(int) ((long) -ballRowIndex[4] * BitIndex.a("1.25") >> 16)
                : (int) ((long) ballRowIndex[4] * BitIndex.a("1.25") >> 16);
        // Runs once per view after the records are loaded; the switch keys on the view index k1,
        // not on the record index cameraIndices[k1].
        for(int k1 = 0; k1 < cameraIndices.length; k1++)
        {
            // Seeds the view from its record before any group scaling, so the scaling below works
            // on what this call leaves.
            MathUtil2.a(cameraMatrices[k1], rawCameras[cameraIndices[k1]]);
            switch(k1)
            {
            case 0x4: 
            case 0x6: 
            case 0x7: 
            case 0x13: 
                // Rows 1 and 2 are scaled by axisB component by component before row 0 is rebuilt,
                // because the cross product below reads the scaled rows.
                cameraMatrices[k1][1][0] = ((cameraMatrices[k1][1][0] ^ axisB[0]) & 0x8000000) != 0
                        ? -(int) ((long) -cameraMatrices[k1][1][0] * axisB[0] >> 16)
                        : (int) ((long) cameraMatrices[k1][1][0] * axisB[0] >> 16);
                cameraMatrices[k1][1][1] = ((cameraMatrices[k1][1][1] ^ axisB[1]) & 0x8000000) != 0
                        ? -(int) ((long) -cameraMatrices[k1][1][1] * axisB[1] >> 16)
                        : (int) ((long) cameraMatrices[k1][1][1] * axisB[1] >> 16);
                cameraMatrices[k1][1][2] = ((cameraMatrices[k1][1][2] ^ axisB[2]) & 0x8000000) != 0
                        ? -(int) ((long) -cameraMatrices[k1][1][2] * axisB[2] >> 16)
                        : (int) ((long) cameraMatrices[k1][1][2] * axisB[2] >> 16);
                cameraMatrices[k1][2][0] = ((cameraMatrices[k1][2][0] ^ axisB[0]) & 0x8000000) != 0
                        ? -(int) ((long) -cameraMatrices[k1][2][0] * axisB[0] >> 16)
                        : (int) ((long) cameraMatrices[k1][2][0] * axisB[0] >> 16);
                cameraMatrices[k1][2][1] = ((cameraMatrices[k1][2][1] ^ axisB[1]) & 0x8000000) != 0
                        ? -(int) ((long) -cameraMatrices[k1][2][1] * axisB[1] >> 16)
                        : (int) ((long) cameraMatrices[k1][2][1] * axisB[1] >> 16);
                cameraMatrices[k1][2][2] = ((cameraMatrices[k1][2][2] ^ axisB[2]) & 0x8000000) != 0
                        ? -(int) ((long) -cameraMatrices[k1][2][2] * axisB[2] >> 16)
                        : (int) ((long) cameraMatrices[k1][2][2] * axisB[2] >> 16);
                // first axis is rebuilt as the cross product of the other two
                cameraMatrices[k1][0][0] = ((cameraMatrices[k1][1][1] ^ cameraMatrices[k1][2][2]) & 0x8000000) != 0
                        ? -(int) ((long) -cameraMatrices[k1][1][1] * cameraMatrices[k1][2][2] >> 16)
                        : (int) ((long) cameraMatrices[k1][1][1] * cameraMatrices[k1][2][2] >> 16);
                // Row 0 becomes row 1 crossed with row 2: x = y1*z2 - z1*y2, y = z1*x2 - x1*z2, z
                // = x1*y2 - y1*x2, each product in 16.16, so it ends up perpendicular to both
                // scaled rows.
                cameraMatrices[k1][0][0] -= ((cameraMatrices[k1][1][2] ^ cameraMatrices[k1][2][1]) & 0x8000000) != 0
                        ? -(int) ((long) -cameraMatrices[k1][1][2] * cameraMatrices[k1][2][1] >> 16)
                        : (int) ((long) cameraMatrices[k1][1][2] * cameraMatrices[k1][2][1] >> 16);
                cameraMatrices[k1][0][1] = ((cameraMatrices[k1][1][2] ^ cameraMatrices[k1][2][0]) & 0x8000000) != 0
                        ? -(int) ((long) -cameraMatrices[k1][1][2] * cameraMatrices[k1][2][0] >> 16)
                        : (int) ((long) cameraMatrices[k1][1][2] * cameraMatrices[k1][2][0] >> 16);
                cameraMatrices[k1][0][1] -= ((cameraMatrices[k1][1][0] ^ cameraMatrices[k1][2][2]) & 0x8000000) != 0
                        ? -(int) ((long) -cameraMatrices[k1][1][0] * cameraMatrices[k1][2][2] >> 16)
                        : (int) ((long) cameraMatrices[k1][1][0] * cameraMatrices[k1][2][2] >> 16);
                cameraMatrices[k1][0][2] = ((cameraMatrices[k1][1][0] ^ cameraMatrices[k1][2][1]) & 0x8000000) != 0
                        ? -(int) ((long) -cameraMatrices[k1][1][0] * cameraMatrices[k1][2][1] >> 16)
                        : (int) ((long) cameraMatrices[k1][1][0] * cameraMatrices[k1][2][1] >> 16);
                cameraMatrices[k1][0][2] -= ((cameraMatrices[k1][1][1] ^ cameraMatrices[k1][2][0]) & 0x8000000) != 0
                        ? -(int) ((long) -cameraMatrices[k1][1][1] * cameraMatrices[k1][2][0] >> 16)
                        : (int) ((long) cameraMatrices[k1][1][1] * cameraMatrices[k1][2][0] >> 16);
                // The position row gets the same per-component scale as the axes, so it moves with
                // them.
                cameraMatrices[k1][3][0] = ((cameraMatrices[k1][3][0] ^ axisB[0]) & 0x8000000) != 0
                        ? -(int) ((long) -cameraMatrices[k1][3][0] * axisB[0] >> 16)
                        : (int) ((long) cameraMatrices[k1][3][0] * axisB[0] >> 16);
                cameraMatrices[k1][3][1] = ((cameraMatrices[k1][3][1] ^ axisB[1]) & 0x8000000) != 0
                        ? -(int) ((long) -cameraMatrices[k1][3][1] * axisB[1] >> 16)
                        : (int) ((long) cameraMatrices[k1][3][1] * axisB[1] >> 16);
                cameraMatrices[k1][3][2] = ((cameraMatrices[k1][3][2] ^ axisB[2]) & 0x8000000) != 0
                        ? -(int) ((long) -cameraMatrices[k1][3][2] * axisB[2] >> 16)
                        : (int) ((long) cameraMatrices[k1][3][2] * axisB[2] >> 16);
                break;

            case 0x8: 
            case 0x9: 
            case 0xa: 
            case 0xc: 
            case 0x11: 
            case 0x12: 
                // This group scales all four rows by axisC, row 0 included, so no axis is rebuilt.
                cameraMatrices[k1][0][0] = ((cameraMatrices[k1][0][0] ^ axisC[0]) & 0x8000000) != 0
                        ? -(int) ((long) -cameraMatrices[k1][0][0] * axisC[0] >> 16)
                        : (int) ((long) cameraMatrices[k1][0][0] * axisC[0] >> 16);
                cameraMatrices[k1][0][1] = ((cameraMatrices[k1][0][1] ^ axisC[1]) & 0x8000000) != 0
                        ? -(int) ((long) -cameraMatrices[k1][0][1] * axisC[1] >> 16)
                        : (int) ((long) cameraMatrices[k1][0][1] * axisC[1] >> 16);
                cameraMatrices[k1][0][2] = ((cameraMatrices[k1][0][2] ^ axisC[2]) & 0x8000000) != 0
                        ? -(int) ((long) -cameraMatrices[k1][0][2] * axisC[2] >> 16)
                        : (int) ((long) cameraMatrices[k1][0][2] * axisC[2] >> 16);
                cameraMatrices[k1][1][0] = ((cameraMatrices[k1][1][0] ^ axisC[0]) & 0x8000000) != 0
                        ? -(int) ((long) -cameraMatrices[k1][1][0] * axisC[0] >> 16)
                        : (int) ((long) cameraMatrices[k1][1][0] * axisC[0] >> 16);
                cameraMatrices[k1][1][1] = ((cameraMatrices[k1][1][1] ^ axisC[1]) & 0x8000000) != 0
                        ? -(int) ((long) -cameraMatrices[k1][1][1] * axisC[1] >> 16)
                        : (int) ((long) cameraMatrices[k1][1][1] * axisC[1] >> 16);
                cameraMatrices[k1][1][2] = ((cameraMatrices[k1][1][2] ^ axisC[2]) & 0x8000000) != 0
                        ? -(int) ((long) -cameraMatrices[k1][1][2] * axisC[2] >> 16)
                        : (int) ((long) cameraMatrices[k1][1][2] * axisC[2] >> 16);
                cameraMatrices[k1][2][0] = ((cameraMatrices[k1][2][0] ^ axisC[0]) & 0x8000000) != 0
                        ? -(int) ((long) -cameraMatrices[k1][2][0] * axisC[0] >> 16)
                        : (int) ((long) cameraMatrices[k1][2][0] * axisC[0] >> 16);
                cameraMatrices[k1][2][1] = ((cameraMatrices[k1][2][1] ^ axisC[1]) & 0x8000000) != 0
                        ? -(int) ((long) -cameraMatrices[k1][2][1] * axisC[1] >> 16)
                        : (int) ((long) cameraMatrices[k1][2][1] * axisC[1] >> 16);
                cameraMatrices[k1][2][2] = ((cameraMatrices[k1][2][2] ^ axisC[2]) & 0x8000000) != 0
                        ? -(int) ((long) -cameraMatrices[k1][2][2] * axisC[2] >> 16)
                        : (int) ((long) cameraMatrices[k1][2][2] * axisC[2] >> 16);
                cameraMatrices[k1][3][0] = ((cameraMatrices[k1][3][0] ^ axisC[0]) & 0x8000000) != 0
                        ? -(int) ((long) -cameraMatrices[k1][3][0] * axisC[0] >> 16)
                        : (int) ((long) cameraMatrices[k1][3][0] * axisC[0] >> 16);
                cameraMatrices[k1][3][1] = ((cameraMatrices[k1][3][1] ^ axisC[1]) & 0x8000000) != 0
                        ? -(int) ((long) -cameraMatrices[k1][3][1] * axisC[1] >> 16)
                        : (int) ((long) cameraMatrices[k1][3][1] * axisC[1] >> 16);
                cameraMatrices[k1][3][2] = ((cameraMatrices[k1][3][2] ^ axisC[2]) & 0x8000000) != 0
                        ? -(int) ((long) -cameraMatrices[k1][3][2] * axisC[2] >> 16)
                        : (int) ((long) cameraMatrices[k1][3][2] * axisC[2] >> 16);
                break;

            case 0xb: 
            case 0xd: 
            case 0xe: 
            case 0x10: 
                // Same steps as the axisB group, using axisA: scale rows 1 and 2, rebuild row 0
                // from them, then scale the position.
                cameraMatrices[k1][1][0] = ((cameraMatrices[k1][1][0] ^ axisA[0]) & 0x8000000) != 0
                        ? -(int) ((long) -cameraMatrices[k1][1][0] * axisA[0] >> 16)
                        : (int) ((long) cameraMatrices[k1][1][0] * axisA[0] >> 16);
                cameraMatrices[k1][1][1] = ((cameraMatrices[k1][1][1] ^ axisA[1]) & 0x8000000) != 0
                        ? -(int) ((long) -cameraMatrices[k1][1][1] * axisA[1] >> 16)
                        : (int) ((long) cameraMatrices[k1][1][1] * axisA[1] >> 16);
                cameraMatrices[k1][1][2] = ((cameraMatrices[k1][1][2] ^ axisA[2]) & 0x8000000) != 0
                        ? -(int) ((long) -cameraMatrices[k1][1][2] * axisA[2] >> 16)
                        : (int) ((long) cameraMatrices[k1][1][2] * axisA[2] >> 16);
                cameraMatrices[k1][2][0] = ((cameraMatrices[k1][2][0] ^ axisA[0]) & 0x8000000) != 0
                        ? -(int) ((long) -cameraMatrices[k1][2][0] * axisA[0] >> 16)
                        : (int) ((long) cameraMatrices[k1][2][0] * axisA[0] >> 16);
                cameraMatrices[k1][2][1] = ((cameraMatrices[k1][2][1] ^ axisA[1]) & 0x8000000) != 0
                        ? -(int) ((long) -cameraMatrices[k1][2][1] * axisA[1] >> 16)
                        : (int) ((long) cameraMatrices[k1][2][1] * axisA[1] >> 16);
                cameraMatrices[k1][2][2] = ((cameraMatrices[k1][2][2] ^ axisA[2]) & 0x8000000) != 0
                        ? -(int) ((long) -cameraMatrices[k1][2][2] * axisA[2] >> 16)
                        : (int) ((long) cameraMatrices[k1][2][2] * axisA[2] >> 16);
                // first axis is rebuilt as the cross product of the other two
                cameraMatrices[k1][0][0] = ((cameraMatrices[k1][1][1] ^ cameraMatrices[k1][2][2]) & 0x8000000) != 0
                        ? -(int) ((long) -cameraMatrices[k1][1][1] * cameraMatrices[k1][2][2] >> 16)
                        : (int) ((long) cameraMatrices[k1][1][1] * cameraMatrices[k1][2][2] >> 16);
                cameraMatrices[k1][0][0] -= ((cameraMatrices[k1][1][2] ^ cameraMatrices[k1][2][1]) & 0x8000000) != 0
                        ? -(int) ((long) -cameraMatrices[k1][1][2] * cameraMatrices[k1][2][1] >> 16)
                        : (int) ((long) cameraMatrices[k1][1][2] * cameraMatrices[k1][2][1] >> 16);
                cameraMatrices[k1][0][1] = ((cameraMatrices[k1][1][2] ^ cameraMatrices[k1][2][0]) & 0x8000000) != 0
                        ? -(int) ((long) -cameraMatrices[k1][1][2] * cameraMatrices[k1][2][0] >> 16)
                        : (int) ((long) cameraMatrices[k1][1][2] * cameraMatrices[k1][2][0] >> 16);
                cameraMatrices[k1][0][1] -= ((cameraMatrices[k1][1][0] ^ cameraMatrices[k1][2][2]) & 0x8000000) != 0
                        ? -(int) ((long) -cameraMatrices[k1][1][0] * cameraMatrices[k1][2][2] >> 16)
                        : (int) ((long) cameraMatrices[k1][1][0] * cameraMatrices[k1][2][2] >> 16);
                cameraMatrices[k1][0][2] = ((cameraMatrices[k1][1][0] ^ cameraMatrices[k1][2][1]) & 0x8000000) != 0
                        ? -(int) ((long) -cameraMatrices[k1][1][0] * cameraMatrices[k1][2][1] >> 16)
                        : (int) ((long) cameraMatrices[k1][1][0] * cameraMatrices[k1][2][1] >> 16);
                cameraMatrices[k1][0][2] -= ((cameraMatrices[k1][1][1] ^ cameraMatrices[k1][2][0]) & 0x8000000) != 0
                        ? -(int) ((long) -cameraMatrices[k1][1][1] * cameraMatrices[k1][2][0] >> 16)
                        : (int) ((long) cameraMatrices[k1][1][1] * cameraMatrices[k1][2][0] >> 16);
                cameraMatrices[k1][3][0] = ((cameraMatrices[k1][3][0] ^ axisA[0]) & 0x8000000) != 0
                        ? -(int) ((long) -cameraMatrices[k1][3][0] * axisA[0] >> 16)
                        : (int) ((long) cameraMatrices[k1][3][0] * axisA[0] >> 16);
                cameraMatrices[k1][3][1] = ((cameraMatrices[k1][3][1] ^ axisA[1]) & 0x8000000) != 0
                        ? -(int) ((long) -cameraMatrices[k1][3][1] * axisA[1] >> 16)
                        : (int) ((long) cameraMatrices[k1][3][1] * axisA[1] >> 16);
                cameraMatrices[k1][3][2] = ((cameraMatrices[k1][3][2] ^ axisA[2]) & 0x8000000) != 0
                        ? -(int) ((long) -cameraMatrices[k1][3][2] * axisA[2] >> 16)
                        : (int) ((long) cameraMatrices[k1][3][2] * axisA[2] >> 16);
                break;

            // Views in no group keep the matrix seeded from their record.
            default:
                break;
            }
        }

    }

    /**
     * Makes a view current: rebuilds viewMatrix from its position and axes, builds projMatrix from
     * the record's offsets and ballRowIndex value, combines the two, and refreshes baseVec and
     * rightKeys. Nothing happens when index is already current, so edits to that view's
     * cameraMatrices take effect only after another view has been applied.
     */
    private void applyCamera(int index)
    {
        if(currentCamera != index)
        {
            currentCamera = index;
            updateTableImage(index);
            MathUtil2.a(viewMatrix, cameraMatrices[index][3], cameraMatrices[index][0], cameraMatrices[index][1], cameraMatrices[index][2]);
            // Offsets and ballRowIndex are looked up per record through cameraIndices, while the
            // matrices are per view.
            MathUtil2.a(projMatrix, offsetX[cameraIndices[index]], offsetY[cameraIndices[index]], ballRowIndex[cameraIndices[index]], 49152);
            // Must follow both builds above, since it reads projMatrix and the freshly set
            // viewMatrix.
            MathUtil2.a(viewMatrix, projMatrix, cameraMatrices[index][3]);
            // View 0 derives baseVec from row 1 and passes cameraY as the second argument of the
            // four-int call; every other view uses row 2 and 0.
            if(index == 0)
            {
                VectorMath.b(baseVec, cameraMatrices[index][1]);
                MathUtil2.a(0, cameraY, GameScreen.screenWidth, GameScreen.screenHeight);
            } else
            {
                VectorMath.b(baseVec, cameraMatrices[index][2]);
                MathUtil2.a(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
            }
            // rightKeys always comes from row 0, whatever the view.
            VectorMath.b(rightKeys, cameraMatrices[index][0]);
        }
    }

    /**
     * Returns a ball index, not a view: among active balls other than ball, the one nearest to it
     * whose offset points along direction, or against it when opposite is true, by at least the
     * fixed threshold. Returns ball itself when none qualifies, and on equal distances the lower
     * index wins because the comparison is strict.
     */
    private static int findNearestCamera(int ball, int[] direction, boolean opposite)
    {
        int bestDist = 0x7fffffff;
        int bestBall = ball;
        for(int i = 0; i < SnookerGame.ballCount; i++)
            if((SnookerGame.activeMask & 1 << i) != 0 && i != ball)
            {
                // Only x and y are used; the offset runs from ball to candidate i.
                deltaVec[0] = SnookerGame.ballPos[i][0] - SnookerGame.ballPos[ball][0];
                deltaVec[1] = SnookerGame.ballPos[i][1] - SnookerGame.ballPos[ball][1];
                // Distance comes from VectorMath.b on deltaVec, and the dot product below reads
                // deltaVec as that call leaves it.
                int dist = VectorMath.b(deltaVec, deltaVec);
                int dot = ((deltaVec[0] ^ direction[0]) & 0x8000000) != 0
                        ? -(int) ((long) -deltaVec[0] * direction[0] >> 16)
                        : (int) ((long) deltaVec[0] * direction[0] >> 16);
                dot += ((deltaVec[1] ^ direction[1]) & 0x8000000) != 0
                        ? -(int) ((long) -deltaVec[1] * direction[1] >> 16)
                        : (int) ((long) deltaVec[1] * direction[1] >> 16);
                // Negating the dot tests the opposite side without touching the caller's direction
                // array.
                if(opposite)
                    dot = -dot;
                // A candidate below the threshold is skipped even when it is nearer than the
                // current best.
                if(dot >= 46341)
                {
                    if(dist < bestDist)
                    {
                        bestDist = dist;
                        bestBall = i;
                    }
                }
            }

        return bestBall;
    }

    /**
     * Writes the focus point into pos. It measures how far the arc from arcFrom to arcTo points
     * along ballIds. With no aim ball, or a dot of 16384 or less, pos becomes anchorPoint;
     * otherwise GeometryUtil.a derives pos from arcFrom and the arc vector in temp. temp is
     * overwritten either way.
     */
    private static void computeTarget(int[] pos, int[] temp)
    {
        temp[0] = arcTo[0] - arcFrom[0];
        temp[1] = arcTo[1] - arcFrom[1];
        VectorMath.b(temp, temp);
        int dot = ((temp[0] ^ ballIds[0]) & 0x8000000) != 0
                ? -(int) ((long) -temp[0] * ballIds[0] >> 16)
                : (int) ((long) temp[0] * ballIds[0] >> 16);
        dot += ((temp[1] ^ ballIds[1]) & 0x8000000) != 0
                ? -(int) ((long) -temp[1] * ballIds[1] >> 16)
                : (int) ((long) temp[1] * ballIds[1] >> 16);
        // aimBallIndex of -1 takes this branch whatever the arc, so anchorPoint is the fallback.
        if(aimBallIndex == -1 || dot <= 16384)
        {
            // The offset from ball 0 to anchorPoint is left in temp, but pos does not depend on
            // it.
            temp[0] = anchorPoint[0] - SnookerGame.ballPos[0][0];
            temp[1] = anchorPoint[1] - SnookerGame.ballPos[0][1];
            VectorMath.b(temp, temp);
            pos[0] = anchorPoint[0];
            pos[1] = anchorPoint[1];
        } else
        {
            // temp still holds the arc vector as VectorMath.b left it, and that is what is passed
            // here.
            GeometryUtil.a(pos, arcFrom, temp);
        }
    }

    /**
     * Returns the view in [start, end) whose forward-projected point lies near the focus from
     * computeTarget and whose direction scores lowest against the offset from arcFrom. Returns 0
     * when no view qualifies, even if 0 is outside the range, and the first view wins ties.
     */
    private static int pickBestCamera(int start, int end)
    {
        // A view must score below 0x10000, which is one in the 16.16 products used here.
        int bestScore = 0x10000;
        int bestCamera = 0;
        // Fills focusPoint first; it also overwrites scratchPos, which the loop reassigns anyway.
        computeTarget(focusPoint, scratchPos);
        for(int cam = start; cam < end; cam++)
        {
            VectorMath.b(dirVec, cameraMatrices[cam][2]);
            // Views 1 and 8 get an extra x-only distance check; the projection is the same in both
            // branches.
            if(cam == 1 || cam == 8)
            {
                // The point lies 1222966 fixed-point units along row 2 from the view position; for
                // example, dirVec[0] of 0x8000 adds 611483 to x.
                projected[0] = cameraMatrices[cam][3][0] + (((dirVec[0] ^ 0x12a936) & 0x8000000) != 0
                        ? -(int) (-dirVec[0] * 1222966L >> 16)
                        : (int) (dirVec[0] * 1222966L >> 16));
                projected[1] = cameraMatrices[cam][3][1] + (((dirVec[1] ^ 0x12a936) & 0x8000000) != 0
                        ? -(int) (-dirVec[1] * 1222966L >> 16)
                        : (int) (dirVec[1] * 1222966L >> 16));
                int dx = focusPoint[0] - projected[0];
                // dx is made absolute inside the condition; views more than 0xc0000 off in x are
                // skipped before scoring.
                if((dx = dx >= 0 ? dx : -dx) > 0xc0000)
                    continue;
            } else
            {
                projected[0] = cameraMatrices[cam][3][0] + (((dirVec[0] ^ 0x12a936) & 0x8000000) != 0
                        ? -(int) (-dirVec[0] * 1222966L >> 16)
                        : (int) (dirVec[0] * 1222966L >> 16));
                projected[1] = cameraMatrices[cam][3][1] + (((dirVec[1] ^ 0x12a936) & 0x8000000) != 0
                        ? -(int) (-dirVec[1] * 1222966L >> 16)
                        : (int) (dirVec[1] * 1222966L >> 16));
            }
            scratchPos[0] = projected[0] - arcFrom[0];
            scratchPos[1] = projected[1] - arcFrom[1];
            VectorMath.b(scratchPos, scratchPos);
            // Score is the dot of the normalised-by-VectorMath.b offset from arcFrom with the view
            // direction; lower wins.
            int score = ((scratchPos[0] ^ dirVec[0]) & 0x8000000) != 0
                    ? -(int) ((long) -scratchPos[0] * dirVec[0] >> 16)
                    : (int) ((long) scratchPos[0] * dirVec[0] >> 16);
            score += ((scratchPos[1] ^ dirVec[1]) & 0x8000000) != 0
                    ? -(int) ((long) -scratchPos[1] * dirVec[1] >> 16)
                    : (int) ((long) scratchPos[1] * dirVec[1] >> 16);
            int dx = focusPoint[0] - projected[0];
            dx = dx >= 0 ? dx : -dx;
            int dy = focusPoint[1] - projected[1];
            dy = dy >= 0 ? dy : -dy;
            // The x window 0x12a936 is the same number as the projection length 1222966, and the y
            // window is separate.
            if(dx < 0x12a936 && dy < 2378206 && score < bestScore)
            {
                bestScore = score;
                bestCamera = cam;
            }
        }

        return bestCamera;
    }
}
