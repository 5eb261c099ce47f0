/*
 * Reads a wall as six shorts, start x, y, z then end x, y, z, and caches the start-to-end
 * direction. slideAlong uses that direction to redirect a motion vector along the wall and pull a
 * position onto the wall's line.
 */
import java.io.DataInputStream;

public class WallSegment
{
  private float startX;
  private float startY;
  private float startZ;
  private float endX;
  private float endY;
  private float endZ;
  private Vec3 direction;
  
  public WallSegment(DataInputStream s)
  {
    try
    {
      this.startX = s.readShort();
      this.startY = s.readShort();
      this.startZ = s.readShort();
      this.endX = s.readShort();
      this.endY = s.readShort();
      this.endZ = s.readShort();
      this.direction = new Vec3(this.endX - this.startX, this.endY - this.startY, this.endZ - this.startZ);
    }
    catch (Exception e) {}
  }
  
  // Turns result along the wall keeping its length, and projects v onto the wall line in x/y.
  public void slideAlong(Vec3 v, Vec3 result)
  {
    float len = result.length();
    // The new direction always follows start to end, whichever way result pointed before.
    result.copy(this.direction);
    result.normalize();
    result.scale(len);
    float dx = this.endX - this.startX;
    float dy = this.endY - this.startY;
    float lenSq = dx * dx + dy * dy;
    float vx = v.x;
    float vy = v.y;
    float vz = v.z;
    // t is the x/y projection parameter, 0 at start and 1 at end, unclamped: start (0,0), end
    // (10,0) and v (4,3) give t 0.4 and v (4,0), with z kept.
    float t = ((vx - this.startX) * (this.endX - this.startX) + (vy - this.startY) * (this.endY - this.startY)) / lenSq;
    v.set(this.startX + t * dx, this.startY + t * dy, vz);
  }
}
