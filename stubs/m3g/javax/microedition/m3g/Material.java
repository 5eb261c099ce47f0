/* M3G stand-in (see Object3D): colours by target bit (1024 ambient, 2048 diffuse, 4096 emissive). */
package javax.microedition.m3g;

public class Material extends Object3D {
	private final int[] colors = new int[4];

	public void setColor(int target, int argb) {
		for (int i = 0; i < 4; i++)
			if ((target & (1024 << i)) != 0)
				colors[i] = argb;
	}
}
