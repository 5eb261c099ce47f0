/* M3G stand-in (see Object3D): a node's own transform, which draws nothing. */
package javax.microedition.m3g;

public abstract class Transformable extends Object3D {
	public void setTransform(Transform transform) {
	}
}
