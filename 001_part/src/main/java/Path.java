import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Transform;

/**
 * A camera path: a list of points with a cursor, and the camera that it aims. The inherited
 * position is the camera's eye. Point indices are clamped to the ends of the list.
 */
public class Path extends Point3 {
	
	private float[] points = new float[0];
	private int cursor;
	private Camera camera = new Camera();
	private float[] matrix = new float[16];
	private Vec3 forward = new Vec3(0.0f, 1.0f, 0.0f);
	private Vec3 side = new Vec3();
	private Vec3 up = new Vec3();
	
	/**
	 * The same layout as readPath. A read failure leaves the path as it was.
	 */
	public void readFrom(DataInputStream in) {
		try {
			readPath(in);
		} catch (Exception e) {}
	}
	
	/**
	 * short n, then n points of three shorts (x, y, z).
	 */
	public void readPath(DataInputStream in) throws IOException {
		int n = in.readShort();
		// A negative count throws here; readFrom catches it and the old points stay.
		float[] list = new float[n * 3];
		
		for (int i = 0; i < list.length; i++)
			list[i] = in.readShort();
		
		points = list;
		// The old cursor may lie past the end of the new list.
		cursor = 0;
	}
	
	/**
	 * Near and far clipping distances and the vertical field of view in degrees.
	 */
	public void setLimits(float near, float far, float fovy) {
		// Float division keeps the aspect fractional, as with 240 by 320, which gives 0.75.
		camera.setPerspective(fovy, (float)GameMIDlet.screenWidth / GameMIDlet.screenHeight, near, far);
	}
	
	/**
	 * Aims the camera from the eye at target, with (ux, uy, uz) as the world's up direction.
	 */
	public void setUpVector(Point3 target, float ux, float uy, float uz) {
		// The target must differ from the eye and not lie straight along up from it, or side has
		// no length.
		forward.set(target.x - x, target.y - y, target.z - z);
		forward.normalize();
		side.copy(forward);
		up.set(ux, uy, uz);
		side.cross(up);
		side.normalize();
		// side is forward crossed with up, and up becomes side crossed with forward, making the
		// three orthogonal.
		up.copy(side);
		up.cross(forward);
		// The camera looks down its own -z axis with +y up, so the columns are side, up and
		// -forward, and the eye is the translation.
		matrix[0] = side.x;
		matrix[1] = up.x;
		matrix[2] = -forward.x;
		matrix[3] = x;
		matrix[4] = side.y;
		matrix[5] = up.y;
		matrix[6] = -forward.y;
		matrix[7] = y;
		matrix[8] = side.z;
		matrix[9] = up.z;
		matrix[10] = -forward.z;
		matrix[11] = z;
		// Transform.set reads the 16 values row by row; entries 12 to 14 stay 0 from allocation.
		matrix[15] = 1.0f;
		transform.set(matrix);
	}
	
	public Camera getCamera() {
		return camera;
	}
	
	/**
	 * The camera's transform, as the last setUpVector left it.
	 */
	public Transform getTransform() {
		return transform;
	}
	
	/**
	 * The unit vector the camera looks along.
	 */
	public void projectPoint(Vec3 out) {
		out.copy(forward);
	}
	
	public int size() {
		return points.length / 3;
	}
	
	private int clamp(int i) {
		// On an empty list this still returns 0, so callers need at least one point.
		if (i > size() - 1)
			i = size() - 1;
		
		return i < 0 ? 0 : i;
	}
	
	public void getPoint(int i, Vec3 out) {
		i = clamp(i) * 3;
		out.set(points[i], points[i + 1], points[i + 2]);
	}
	
	/**
	 * The point at t of the way from point i to point i + 1.
	 */
	public void interpolate(int i, float t, Vec3 out) {
		int a = clamp(i) * 3;
		int b = clamp(i + 1) * 3;
		// At the last point both ends clamp to it, so the result is that point for any t.
		out.set(points[a] + t * (points[b] - points[a]), points[a + 1] + t * (points[b + 1] - points[a + 1]), points[a + 2] + t * (points[b + 2] - points[a + 2]));
	}
	
	public void seek(int i) {
		cursor = clamp(i);
	}
	
	/**
	 * The squared distance from the point at the cursor, not from the eye.
	 */
	public float distanceTo(Point3 p) {
		int i = cursor * 3;
		float dx = p.x - points[i];
		float dy = p.y - points[i + 1];
		float dz = p.z - points[i + 2];
		return dx * dx + dy * dy + dz * dz;
	}
}
