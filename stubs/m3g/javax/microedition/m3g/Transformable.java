/* M3G stand-in (see Object3D): a node's own transform. */
package javax.microedition.m3g;

public abstract class Transformable extends Object3D {
	final Transform transform = new Transform();

	public void setTransform(Transform transform) {
		if (transform == null)
			this.transform.setIdentity();
		else
			this.transform.set(transform);
	}
}
