/* M3G stand-in (see Object3D). */
package javax.microedition.m3g;

public abstract class Node extends Transformable {
}
