/* M3G stand-in (see Object3D): the renderer. Binding, clearing and rendering draw nothing. */
package javax.microedition.m3g;

/**
 * Unlike M3G, rendering without a bound target does not throw here.
 */
public class Graphics3D {
	private static Graphics3D instance;

	private Graphics3D() {
	}

	public static Graphics3D getInstance() {
		if (instance == null)
			instance = new Graphics3D();
		return instance;
	}

	public void resetLights() {
	}

	public void bindTarget(Object target) {
	}

	public void bindTarget(Object target, boolean depthBuffer, int hints) {
	}

	public void releaseTarget() {
	}

	public void setCamera(Camera camera, Transform transform) {
	}

	public void clear(Background background) {
	}

	public void render(Node node, Transform transform) {
		if (node == null)
			throw new NullPointerException();
	}
}
