/* M3G stand-in (see Object3D): the root group that Loader gives back. */
package javax.microedition.m3g;

public class World extends Group {
}
