/* M3G stand-in (see Object3D): the clear settings; clearing draws nothing. */
package javax.microedition.m3g;

public class Background extends Object3D {
	public void setColorClearEnable(boolean enable) {
	}

	public void setDepthClearEnable(boolean enable) {
	}
}
