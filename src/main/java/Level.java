public final class Level
{
	private static final Level instance = new Level();

	// cell heights, rows of columns
	public byte[][] heightMap = null;
	// x,y cell pairs, two entries a prop; null when the level has no props
	public int[] propCells = null;
	// top-left cell of the visible window
	public int viewX = 0;
	public int viewY = 0;

	public static Level getInstance()
	{
		return instance;
	}
}
