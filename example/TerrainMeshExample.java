import java.util.Arrays;
import javax.microedition.m3g.Graphics3D;

// Does the game's part: fills a small level and the mesh's tile data, then builds, draws,
// scrolls and frees the terrain. Start it after the build with
//   java -cp target/classes example/TerrainMeshExample.java
public class TerrainMeshExample
{
	public static void main(String[] args)
	{
		// 14 rows of 10 columns: ground, a hill of height 2, a pit of height 3 sunk by 2, a gap (-128)
		byte[][] heights = new byte[14][10];
		heights[2][3] = 2;
		heights[5][5] = 3;
		heights[8][1] = -128;
		Level level = Level.getInstance();
		level.heightMap = heights;
		level.propCells = new int[] { 4, 6, 9, 13 };
		level.viewX = 0;
		level.viewY = 0;

		TerrainMesh mesh = new TerrainMesh();
		// texcoords of each tile: grass, cliff side, cap
		mesh.tileTemplates = new int[][] {
			{ 0, 0, 63, 0, 0, 63, 63, 63 },
			{ 64, 0, 127, 0, 64, 63, 127, 63 },
			{ 128, 0, 191, 0, 128, 63, 191, 63 } };
		mesh.tileIndices = new int[14][10][1];
		mesh.shapeKeys = new byte[14][10];
		// five entries a level (four sides, then the cap), for heights up to 3
		mesh.tileTable = new byte[][] { { 1, 1, 1, 1, 2, 1, 1, 1, 1, 2, 1, 1, 1, 1, 2 } };
		mesh.elevations = new byte[14][10];
		mesh.elevations[5][5] = -2;

		mesh.loadHeights();
		mesh.allocateBuffers();
		mesh.rebuildMesh();
		mesh.render(Graphics3D.getInstance());
		short[] quad = new short[12];
		mesh.positions.get(0, 4, quad);
		System.out.println("tileCount " + mesh.tileCount + ", first quad " + Arrays.toString(quad));

		level.viewX = 4;
		level.viewY = 6;
		mesh.rebuildMesh();
		mesh.render(Graphics3D.getInstance());
		System.out.println("tileCount after scrolling to 4,6: " + mesh.tileCount);
		mesh.dispose();
	}
}
