import java.io.DataInputStream;

import javax.microedition.m3g.Transform;

/**
 * A position in the world (z points up), the base of everything the scene places.
 */
public class Point3 {
	
	protected float x;
	protected float y;
	protected float z;
	protected Transform transform = new Transform();
	
	public void set(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}
	
	public void setPosition(Vec3 v) {
		set(v.x, v.y, v.z);
	}
	
	public void copyPositionTo(Vec3 v) {
		v.set(x, y, z);
	}
	
	/**
	 * Three shorts: x, y and z. A read failure leaves the position as it was.
	 */
	public void readFrom(DataInputStream in) {
		try {
			// Read into locals first, so a short stream cannot move the position halfway.
			short px = in.readShort();
			short py = in.readShort();
			short pz = in.readShort();
			set(px, py, pz);
		} catch (Exception e) {}
	}
	
	/**
	 * The squared distance, as the callers compare it with squared radii.
	 */
	public float distanceTo(Point3 p) {
		return squaredDistanceTo(p);
	}
	
	/**
	 * Squared, so callers compare it with squared radii.
	 */
	public float squaredDistanceTo(Point3 p) {
		float dx = p.x - x;
		float dy = p.y - y;
		float dz = p.z - z;
		return dx * dx + dy * dy + dz * dz;
	}
	
	/**
	 * The world transform that places a mesh at this position.
	 */
	public Transform getTransform() {
		// Rebuilt on every call in one shared object, so a caller's earlier result changes too.
		transform.setIdentity();
		transform.postTranslate(x, y, z);
		return transform;
	}
}
