/*
 * M3G stand-in (see Object3D): instead of parsing the M3G file format, load reads the named
 * resource as a placeholder that lists the user IDs of its meshes (decimal numbers apart by white
 * space), and gives back one World holding a blank mesh for each: one submesh, its appearance
 * and a blank texture in unit 0.
 */
package javax.microedition.m3g;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.microemu.MIDletBridge;

public class Loader {
	private Loader() {
	}

	public static Object3D[] load(String name) throws IOException {
		// The suite's resources sit in the MIDlet's jar, which the emulator gives its own class
		// loader.
		InputStream in = Loader.class.getResourceAsStream(name);
		if (in == null && MIDletBridge.getCurrentMIDlet() != null)
			in = MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
		if (in == null)
			throw new IOException("no resource " + name);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		for (int b = in.read(); b != -1; b = in.read())
			bytes.write(b);
		in.close();
		World world = new World();
		String[] ids = new String(bytes.toByteArray(), "US-ASCII").trim().split("\\s+");
		for (int i = 0; i < ids.length; i++) {
			Mesh mesh = new Mesh(new Appearance[] { new Appearance(new Texture2D()) });
			mesh.userID = Integer.parseInt(ids[i]);
			world.children.addElement(mesh);
		}
		return new Object3D[] { world };
	}
}
