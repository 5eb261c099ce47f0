/* M3G stand-in (see Object3D): a blank mesh, holding only its appearances. */
package javax.microedition.m3g;

public class Mesh extends Node {
	private final Appearance[] appearances;

	Mesh(Appearance[] appearances) {
		this.appearances = appearances;
	}

	public int getSubmeshCount() {
		return appearances.length;
	}

	public Appearance getAppearance(int index) {
		return appearances[index];
	}
}
