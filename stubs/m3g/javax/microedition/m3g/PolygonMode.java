/* M3G stand-in (see Object3D): face and shading settings. */
package javax.microedition.m3g;

public class PolygonMode extends Object3D {
	private boolean perspectiveCorrection;
	private int winding = 168;
	private int culling = 160;
	private int shading = 165;

	public void setPerspectiveCorrectionEnable(boolean enable) {
		perspectiveCorrection = enable;
	}

	public void setWinding(int mode) {
		winding = mode;
	}

	public void setCulling(int mode) {
		culling = mode;
	}

	public void setShading(int mode) {
		shading = mode;
	}
}
