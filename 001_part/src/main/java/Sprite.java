import java.io.DataInputStream;

public class Sprite extends Point3 {
	
	private int meshIndex;
	private int frame;
	private int state = 0;
	/**
	 * Values from 4096 up mean the item is hidden. clearFlags masks them back to 0..4095.
	 */
	public int flags; // item type; 4096 is added once it has been picked up
	
	/**
	 * A read failure leaves mesh index and frame at their current values.
	 */
	public void readFrom(DataInputStream in) {
		super.readFrom(in);
		
		try {
			meshIndex = in.readShort();
			frame = in.readShort();
		} catch (Exception e) {}
	}
	
	public int getMeshIndex() {
		return meshIndex;
	}
}
