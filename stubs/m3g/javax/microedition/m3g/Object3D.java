/*
 * M3G (JSR 184) stand-in for this suite: no M3G library is served anywhere, and a renderer is not
 * rebuilt. Only the classes and members the game calls are here; rendering draws nothing, and
 * Loader gives back worlds of blank meshes found by user ID. It runs on the emulator's classpath,
 * beside the suite jar.
 */
package javax.microedition.m3g;

public abstract class Object3D {
	int userID;

	public int getUserID() {
		return userID;
	}

	/**
	 * Unlike M3G, searches no referenced objects.
	 */
	public Object3D find(int userID) {
		return this.userID == userID ? this : null;
	}

	/** No animation tracks exist in a blank object, so nothing changes. */
	public int animate(int time) {
		return 0x7FFFFFFF;
	}
}
