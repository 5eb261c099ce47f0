/**
 * Mutable float 3-vector whose operations overwrite the receiver, letting callers such as
 * TerrainMesh reuse a few instances instead of allocating.
 */
public class Vec3
{
  public float x;
  public float y;
  public float z;
  
  public Vec3()
  {
    this.x = 0.0F;
    this.y = 0.0F;
    this.z = 0.0F;
  }
  
  public Vec3(float x, float y, float z)
  {
    set(x, y, z);
  }
  
  public void set(float x, float y, float z)
  {
    this.x = x;
    this.y = y;
    this.z = z;
  }
  
  public void copy(Vec3 v)
  {
    this.x = v.x;
    this.y = v.y;
    this.z = v.z;
  }
  
  public void cross(Vec3 v)
  {
    // Temporaries keep the old components until all three are computed; v.cross(v) gives zero.
    float ax = this.y * v.z - this.z * v.y;
    float ay = this.z * v.x - this.x * v.z;
    float az = this.x * v.y - this.y * v.x;
    this.x = ax;
    this.y = ay;
    this.z = az;
  }
  
  public float dot(Vec3 v)
  {
    return this.x * v.x + this.y * v.y + this.z * v.z;
  }
  
  public void add(Vec3 v)
  {
    this.x += v.x;
    this.y += v.y;
    this.z += v.z;
  }
  
  public void subtract(Vec3 v)
  {
    this.x -= v.x;
    this.y -= v.y;
    this.z -= v.z;
  }
  
  public void scale(float s)
  {
    this.x *= s;
    this.y *= s;
    this.z *= s;
  }
  
  public void normalize()
  {
    float len = (float)Math.sqrt(this.x * this.x + this.y * this.y + this.z * this.z);
    // Below 1e-5 the divisor becomes 1, so a zero vector stays zero instead of turning into NaN.
    if (len < 1.0E-005F) {
      len = 1.0F;
    }
    this.x /= len;
    this.y /= len;
    this.z /= len;
  }
  
  public float length()
  {
    return (float)Math.sqrt(this.x * this.x + this.y * this.y + this.z * this.z);
  }
}
