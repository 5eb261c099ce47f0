/* M3G stand-in (see Object3D): colours, which draw nothing. */
package javax.microedition.m3g;

public class Material extends Object3D {
	public void setColor(int target, int argb) {
	}
}
