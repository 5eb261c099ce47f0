/* M3G stand-in (see Object3D): a node holding child nodes, searched by find. */
package javax.microedition.m3g;

import java.util.Vector;

public class Group extends Node {
	final Vector children = new Vector();

	public Object3D find(int userID) {
		Object3D found = super.find(userID);
		for (int i = 0; found == null && i < children.size(); i++)
			found = ((Object3D)children.elementAt(i)).find(userID);
		return found;
	}
}
