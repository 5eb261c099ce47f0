import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the 3D game's one level into 001_part/src/main/resources (run from the repo root as
 * java tools/Level3D.java). z points up and the slope runs down along +y.
 *  25      level stream: mesh count, cells, sprites, camera paths (none), rail guards, waypoints
 *  26/27/28 placeholders for the M3G files: the user IDs of their blank meshes (see the M3G
 *          stand-in's Loader): the level's meshes, the rider, the scene extras
 *  29      terrain grid: width, height, then per grid cell its triangle offsets (index * 4)
 *  30      terrain: vertices (x, y, z shorts), triangles (3 vertex indices and a zone byte)
 *  31      base path: the camera rail, 300 units above the snow along x = 0, to y 10000; the
 *          snow goes on to y 12000, so a rider that gets ahead of the path is put back on the
 *          snow
 * The slope has a kicker at y 4750..5000 dropping onto a landing zone (zone 2) to y 6000, and a
 * rail (zone 20, guard 0) across the middle at y 7000..7500; everything else is track (zone 1).
 * The snow is 3000 wide, wider than the track the rider is kept on.
 */
public class Level3D {
    static final String OUT = "001_part/src/main/resources/";
    /**
     * The grid spans x -1500..1500 in four 750-wide quads and y -1000..12000 in 52 rows of 250 (52
     * * 250 = 13000).
     */
    static final int MIN_X = -1500, STEP_X = 750, NX = 5;
    static final int MIN_Y = -1000, STEP_Y = 250, NY = 53;
    static final int RAIL_STEP = 10;

    /**
     * Snow height at y: a fall of 1 in 4, plus a kicker offset interpolated between the points
     * below, then a flat -200 from y 5500 on. That matches the last kicker point, so the slope
     * stays continuous. Example: y 5000 gives 3000 - 1250 + 60 = 1810.
     */
    static int height(int y) {
        double z = 3000 - 0.25 * y;
        double[][] kicker = {{4750, 0}, {5000, 60}, {5250, -150}, {5500, -200}};
        if (y >= 5500) {
            z -= 200;
        } else {
            // Only i 0..2 are segments. The ranges are half-open, so at most one adds its offset,
            // and below 4750 none does.
            for (int i = 0; i < 3; i++) {
                if (y >= kicker[i][0] && y < kicker[i + 1][0]) {
                    double t = (y - kicker[i][0]) / (kicker[i + 1][0] - kicker[i][0]);
                    z += kicker[i][1] + t * (kicker[i + 1][1] - kicker[i][1]);
                }
            }
        }
        return (int) Math.round(z);
    }

    /**
     * A quad takes its zone from its low corner. So the landing covers rows 5000..5750, and the
     * rail covers only the two middle columns (x0 -750 and 0) of rows 7000 and 7250.
     */
    static int zone(int qx, int qy) {
        int y0 = MIN_Y + qy * STEP_Y;
        int x0 = MIN_X + qx * STEP_X;
        if (y0 >= 5000 && y0 < 6000) {
            return 2;
        }
        if (y0 >= 7000 && y0 < 7500 && x0 >= -750 && x0 < 750) {
            return 20;
        }
        return 1;
    }

    static DataOutputStream open(String name) throws IOException {
        return new DataOutputStream(new FileOutputStream(OUT + name));
    }

    static void point(DataOutputStream s, int x, int y, int z) throws IOException {
        s.writeShort(x);
        s.writeShort(y);
        s.writeShort(z);
    }

    public static void main(String[] args) throws IOException {
        // Quad counts per axis: 4 and 52.
        int qx = NX - 1, qy = NY - 1;

        // 30: terrain, two CCW triangles per quad (seen from +z); the rail quads have their own
        // corners, 10 units above the snow, so a rider coming off the snow is below the rail top
        java.util.List<int[]> verts = new java.util.ArrayList<>();
        for (int j = 0; j < NY; j++) {
            for (int i = 0; i < NX; i++) {
                int y = MIN_Y + j * STEP_Y;
                verts.add(new int[] {MIN_X + i * STEP_X, y, height(y)});
            }
        }
        java.util.List<int[]> tris = new java.util.ArrayList<>();
        for (int j = 0; j < qy; j++) {
            for (int i = 0; i < qx; i++) {
                int a = j * NX + i, b = a + 1, c = a + NX + 1, d = a + NX;
                if (zone(i, j) == 20) {
                    // Rail corners are appended after the 265 grid vertices, so grid vertex (i, j)
                    // stays at j * NX + i. No neighbour shares them, which leaves the 10-unit step
                    // at the rail quads' edges.
                    int first = verts.size();
                    for (int v : new int[] {a, b, c, d}) {
                        int[] p = verts.get(v);
                        verts.add(new int[] {p[0], p[1], p[2] + RAIL_STEP});
                    }
                    a = first;
                    b = first + 1;
                    c = first + 2;
                    d = first + 3;
                }
                // Every quad adds exactly two triangles in row order, rail or not. Quad (i, j)
                // therefore owns triangles 2 * (j * qx + i) and the next, and file 29 relies on
                // this order.
                tris.add(new int[] {a, b, c, zone(i, j)});
                tris.add(new int[] {a, c, d, zone(i, j)});
            }
        }
        DataOutputStream s = open("30");
        // Counts and coordinates go out as signed big-endian shorts: 281 vertices, 416 triangles,
        // heights from 3250 down to -200.
        s.writeShort(verts.size());
        for (int[] v : verts) {
            point(s, v[0], v[1], v[2]);
        }
        s.writeShort(tris.size());
        for (int[] t : tris) {
            s.writeShort(t[0]);
            s.writeShort(t[1]);
            s.writeShort(t[2]);
            s.writeByte(t[3]);
        }
        s.close();

        // 29: one grid cell per quad; each lists the triangles of every quad it touches, with the
        // same bounds and rounding as TerrainMesh (bounds include 0, span is max - min + 1)
        int minY = Math.min(0, MIN_Y), maxY = MIN_Y + qy * STEP_Y;
        int minX = Math.min(0, MIN_X), maxX = MIN_X + qx * STEP_X;
        // The +1 makes cells slightly wider than quads: spanX 3001 over 4 cells is 750.25. With
        // the 1-unit margin, cell column 1 runs x -750.75..1.5 and lists quads 0, 1 and 2, so both
        // sides of every shared edge are found.
        double spanX = maxX - minX + 1, spanY = maxY - minY + 1;
        s = open("29");
        s.writeShort(qx);
        s.writeShort(qy);
        for (int cy = 0; cy < qy; cy++) {
            for (int cx = 0; cx < qx; cx++) {
                double gx0 = minX + cx * spanX / qx - 1, gx1 = minX + (cx + 1) * spanX / qx + 1;
                double gy0 = minY + cy * spanY / qy - 1, gy1 = minY + (cy + 1) * spanY / qy + 1;
                java.util.List<Integer> list = new java.util.ArrayList<>();
                for (int j = 0; j < qy; j++) {
                    for (int i = 0; i < qx; i++) {
                        int x0 = MIN_X + i * STEP_X, y0 = MIN_Y + j * STEP_Y;
                        if (x0 <= gx1 && x0 + STEP_X >= gx0 && y0 <= gy1 && y0 + STEP_Y >= gy0) {
                            // The largest offset, 415 * 4 = 1660, fits a short.
                            list.add((j * qx + i) * 2 * 4);
                            list.add(((j * qx + i) * 2 + 1) * 4);
                        }
                    }
                }
                s.writeShort(list.size());
                for (int off : list) {
                    s.writeShort(off);
                }
            }
        }
        s.close();

        // 31: base path every 100 units
        s = open("31");
        // (10000 + 1000) / 100 + 1 = 111 points, y -1000..10000.
        int np = (10000 - MIN_Y) / 100 + 1;
        s.writeShort(np);
        for (int k = 0; k < np; k++) {
            int y = MIN_Y + k * 100;
            point(s, 0, y, height(y) + 300);
        }
        s.close();

        // 25: level stream
        int[][] sprites = { // x, y, mesh, flags (1 coin, 2 power-up)
            {0, 1500, 1, 1}, {0, 2000, 1, 1}, {0, 2500, 1, 1}, {0, 3000, 1, 1}, {0, 3500, 2, 2},
            {-300, 4400, 1, 1}, {300, 6500, 1, 1}, {0, 8500, 1, 1}, {0, 8900, 1, 1}};
        s = open("25");
        s.writeShort(3); // meshes 100 slope piece, 101 coin, 102 power-up
        s.writeShort(5); // cells every 2000 units, each holding the sprites within 1000 of it
        // Cells sit at y 0..8000 and their half-open windows of -1000..1000 are contiguous, so
        // each sprite from y -1000 up to 9000 falls in exactly one cell.
        for (int c = 0; c < 5; c++) {
            point(s, 0, c * 2000, height(c * 2000));
            s.writeShort(0);
            java.util.List<Integer> held = new java.util.ArrayList<>();
            for (int i = 0; i < sprites.length; i++) {
                int d = sprites[i][1] - c * 2000;
                if (d >= -1000 && d < 1000) {
                    held.add(i);
                }
            }
            s.writeShort(held.size());
            for (int i : held) {
                // These are indices into the sprite list written next, so that list's order must
                // stay as it is.
                s.writeShort(i);
            }
        }
        s.writeShort(sprites.length);
        for (int[] sp : sprites) {
            point(s, sp[0], sp[1], height(sp[1]) + 50);
            s.writeShort(sp[2]);
            s.writeShort(0);
            s.writeByte(sp[3]);
        }
        s.writeShort(0); // camera paths
        s.writeShort(1); // guard 0: the rail of zone 20
        // The guard ends sit on the rail quads' raised top: height(7000) = 1050 gives 1060, and
        // height(7500) = 925 gives 935.
        point(s, 0, 7000, height(7000) + RAIL_STEP);
        point(s, 0, 7500, height(7500) + RAIL_STEP);
        int[] waypoints = {500, 4000, 8000}; // spawn and respawn spots; the rider is put 100 below
        s.writeShort(waypoints.length);
        for (int y : waypoints) {
            point(s, 0, y, height(y) + 100);
        }
        s.close();

        // Each placeholder holds the IDs as ASCII text, separated by spaces and ending with a
        // newline.
        String[][] models = {{"26", "100 101 102"}, {"27", "100"}, {"28", "100 101 102 103 104 105"}};
        for (String[] m : models) {
            s = open(m[0]);
            s.writeBytes(m[1] + "\n");
            s.close();
        }
    }
}
