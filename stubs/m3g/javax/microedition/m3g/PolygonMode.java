/* M3G stand-in (see Object3D): face and shading settings, which draw nothing. */
package javax.microedition.m3g;

public class PolygonMode extends Object3D {
	public void setPerspectiveCorrectionEnable(boolean enable) {
	}

	public void setWinding(int mode) {
	}

	public void setCulling(int mode) {
	}

	public void setShading(int mode) {
	}
}
