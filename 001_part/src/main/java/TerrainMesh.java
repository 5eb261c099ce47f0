/*
 * Holds a triangulated ground mesh and answers height queries from x/y positions. load reads
 * vertices and triangles, derives one plane per triangle, then reads a uniform grid listing
 * candidate triangles per cell; planes need the geometry, so the order matters. findTriangle
 * locates the triangle under a position and stores that position, and projectOntoPlane must follow
 * with the returned offset to get the ground point, normal and the triangle's flag. Read errors
 * are swallowed, leaving later arrays unset.
 */
import java.io.DataInputStream;

public class TerrainMesh
{
  private int[] vertices;
  private int[] triangleIndices;
  private float[] planes;
  private float hitX;
  private float hitY;
  private int gridWidth;
  private int gridHeight;
  private int minX;
  private int maxX;
  private int minY;
  private int maxY;
  private int spanX;
  private int spanY;
  private int[][] cells;
  
  public void load()
  {
    try
    {
      // An exception escaping any step lands in this catch, so the remaining steps are skipped.
      loadGeometry();
      computeNormals();
      loadCells();
    }
    catch (Exception e) {}
  }
  
  private void loadGeometry()
  {
    try
    {
      DataInputStream s = ResourceLoader.openStream(-2147483618);
      short nv = s.readShort();
      this.vertices = new int[nv * 3];
      int i = 0;
      for (int n = nv * 3; i < n;)
      {
        short vx = s.readShort();
        short vy = s.readShort();
        short vz = s.readShort();
        this.vertices[(i++)] = vx;
        this.vertices[(i++)] = vy;
        this.vertices[(i++)] = vz;
        // Bounds start at zero, so the box always includes the origin; cellIndex maps positions
        // across it.
        if (vx < this.minX) {
          this.minX = vx;
        }
        if (vx > this.maxX) {
          this.maxX = vx;
        }
        if (vy < this.minY) {
          this.minY = vy;
        }
        if (vy > this.maxY) {
          this.maxY = vy;
        }
      }
      this.spanX = (this.maxX - this.minX + 1);
      this.spanY = (this.maxY - this.minY + 1);
      short nt = s.readShort();
      // Four ints per triangle: three vertex offsets premultiplied by 3 so they index vertices
      // directly, then a flag byte.
      this.triangleIndices = new int[nt * 4];
      int j = 0;
      for (int k = 0; k < nt; k++)
      {
        this.triangleIndices[(j++)] = (s.readShort() * 3);
        this.triangleIndices[(j++)] = (s.readShort() * 3);
        this.triangleIndices[(j++)] = (s.readShort() * 3);
        this.triangleIndices[(j++)] = s.readByte();
      }
      s.close();
    }
    catch (Exception e) {}
  }
  
  // One plane (normal x, y, z and distance) per triangle, at the same offset as in triangleIndices.
  private void computeNormals()
  {
    this.planes = new float[this.triangleIndices.length];
    Vec3 a = new Vec3();
    Vec3 b = new Vec3();
    Vec3 c = new Vec3();
    int k = 0;
    for (int i = 0; i < this.triangleIndices.length;)
    {
      int ia = this.triangleIndices[i];
      i++;
      int ib = this.triangleIndices[i];
      i++;
      int ic = this.triangleIndices[i];
      i++;
      int flags = this.triangleIndices[i];
      i++;
      float ax = this.vertices[(ia++)];float ay = this.vertices[(ia++)];float az = this.vertices[ia];
      float bx = this.vertices[(ib++)];float by = this.vertices[(ib++)];float bz = this.vertices[ib];
      float cx = this.vertices[(ic++)];float cy = this.vertices[(ic++)];float cz = this.vertices[ic];
      a.set(ax, ay, az);
      b.set(bx - ax, by - ay, bz - az);
      c.set(cx - ax, cy - ay, cz - az);
      // The normal is (b-a) x (c-a), so vertex winding sets which way it faces; a degenerate
      // triangle keeps a zero normal because normalize leaves near-zero vectors unchanged.
      b.cross(c);
      b.normalize();
      this.planes[(k++)] = b.x;
      this.planes[(k++)] = b.y;
      this.planes[(k++)] = b.z;
      // d = -n·a, so n·p + d is zero for every point on the plane.
      this.planes[(k++)] = (-b.dot(a));
    }
  }
  
  private void loadCells()
  {
    try
    {
      DataInputStream s = ResourceLoader.openStream(-2147483619);
      this.gridWidth = s.readShort();
      this.gridHeight = s.readShort();
      // Cells are row-major and hold offsets into triangleIndices; cells with a count of zero stay
      // null.
      this.cells = new int[this.gridWidth * this.gridHeight][];
      for (int i = 0; i < this.gridWidth * this.gridHeight; i++)
      {
        short count = s.readShort();
        if (count > 0)
        {
          this.cells[i] = new int[count];
          for (int j = 0; j < count; j++)
          {
            this.cells[i][j] = s.readShort();
          }
        }
      }
      s.close();
    }
    catch (Exception e) {}
  }
  
  /**
   * Linear map across the bounds: minX -100, maxX 99 (span 200) and gridWidth 10 put x 50 in
   * column 150*10/200 = 7. There is no range check, so positions must lie within the bounds.
   */
  private int cellIndex(int ix, int iy)
  {
    int cx = (ix - this.minX) * this.gridWidth / this.spanX;
    int cy = (iy - this.minY) * this.gridHeight / this.spanY;
    return cy * this.gridWidth + cx;
  }
  
  public int findTriangle(Vec3 pos)
  {
    int ix = (int)pos.x;
    int iy = (int)pos.y;
    int cell = cellIndex(ix, iy);
    for (int ti : this.cells[cell])
    {
      int i0 = this.triangleIndices[(ti++)];
      int i1 = this.triangleIndices[(ti++)];
      int i2 = this.triangleIndices[ti];
      int x0 = this.vertices[i0];
      int y0 = this.vertices[(i0 + 1)];
      int x1 = this.vertices[i1];
      int y1 = this.vertices[(i1 + 1)];
      // 2D edge function on the truncated position; a point on an edge counts as inside, and only
      // triangles whose winding makes all three tests non-negative can match.
      if ((ix - x0) * (y0 - y1) + (iy - y0) * (x1 - x0) >= 0)
      {
        int x2 = this.vertices[i2];
        int y2 = this.vertices[(i2 + 1)];
        if ((ix - x1) * (y1 - y2) + (iy - y1) * (x2 - x1) >= 0)
        {
          x0 = this.vertices[i0];
          y0 = this.vertices[(i0 + 1)];
          if ((ix - x2) * (y2 - y0) + (iy - y2) * (x0 - x2) >= 0)
          {
            this.hitX = pos.x;
            this.hitY = pos.y;
            // ti was advanced twice, so ti - 2 is the triangle's start offset; -1 below means no
            // match.
            return ti - 2;
          }
        }
      }
    }
    return -1;
  }
  
  public int projectOntoPlane(int offset, Vec3 ground, Vec3 normal)
  {
    if (offset == -1) {
      return -1;
    }
    float px = this.planes[(offset++)];
    float py = this.planes[(offset++)];
    float pz = this.planes[(offset++)];
    float pd = this.planes[offset];
    normal.set(px, py, pz);
    // Solves n·p + d = 0 for z at the stored hit position: z = -(d + nx·x + ny·y)/nz.
    float negZ = (pd + px * this.hitX + py * this.hitY) / pz;
    ground.set(this.hitX, this.hitY, -negZ);
    // offset now sits on the fourth slot, so this returns the triangle's flag byte.
    return this.triangleIndices[offset];
  }
}
