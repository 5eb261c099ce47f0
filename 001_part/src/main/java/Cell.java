import java.io.DataInputStream;

/**
 * One drawable piece of the level: a mesh placed at the cell's position, and the sprites (indices
 * into the scene's sprite list) that are drawn and collected with it.
 */
public class Cell extends Point3 {
	
	private int meshIndex;
	public int count;
	public int[] indices = new int[0];
	
	/**
	 * The position, then short mesh index, short count and count shorts of sprite indices. A read
	 * failure leaves the cell without sprites.
	 */
	public void readFrom(DataInputStream in) {
		super.readFrom(in);
		
		try {
			meshIndex = in.readShort();
			int n = in.readShort();
			int[] list = new int[n];
			
			for (int i = 0; i < n; i++)
				list[i] = in.readShort();
			
			// Assigned only once every index has been read, so a failed read keeps the earlier
			// indices and count, still matching each other.
			indices = list;
			count = n;
		} catch (Exception e) {}
	}
	
	public int getMeshIndex() {
		return meshIndex;
	}
}
