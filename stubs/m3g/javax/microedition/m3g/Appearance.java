/* M3G stand-in (see Object3D): the render state of one submesh. */
package javax.microedition.m3g;

public class Appearance extends Object3D {
	private final Texture2D[] textures;

	Appearance(Texture2D texture) {
		textures = new Texture2D[] { texture };
	}

	public void setCompositingMode(CompositingMode compositingMode) {
	}

	public void setPolygonMode(PolygonMode polygonMode) {
	}

	public Texture2D getTexture(int index) {
		return textures[index];
	}
}
