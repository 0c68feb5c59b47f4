import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Collections;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.VertexArray;
import org.junit.Test;

public class TerrainMeshTest
{
	private final Level level = Level.getInstance();

	// Fills the level and the tile data as the game does, then loads and allocates. Cells take
	// tileTable row 0 (table), but the x,y pairs in blank take row 1, all zeros. Template t holds
	// texcoord t eight times, and ground cells take template 40.
	private TerrainMesh mesh(byte[][] heights, int[] props, byte[] table, int... blank)
	{
		level.heightMap = heights;
		level.propCells = props;
		level.viewX = 0;
		level.viewY = 0;
		int rows = heights.length;
		int columns = heights[0].length;
		TerrainMesh mesh = new TerrainMesh();
		mesh.tileTemplates = new int[41][8];
		for (int t = 0; t < 41; ++t)
		{
			Arrays.fill(mesh.tileTemplates[t], t);
		}
		mesh.tileIndices = new int[rows][columns][];
		for (int[][] row : mesh.tileIndices)
		{
			Arrays.fill(row, new int[] { 40 });
		}
		mesh.shapeKeys = new byte[rows][columns];
		for (int i = 0; i < blank.length; i += 2)
		{
			mesh.shapeKeys[blank[i + 1]][blank[i]] = 1;
		}
		mesh.tileTable = new byte[][] { table, new byte[15] };
		mesh.elevations = new byte[rows][columns];
		mesh.loadHeights();
		mesh.allocateBuffers();
		return mesh;
	}

	// One line a land quad up to the first empty one: its x, y and z extent, then the template
	// of its texcoords.
	private static String quads(TerrainMesh mesh)
	{
		short[] p = new short[3 * mesh.vertexCount];
		short[] t = new short[2 * mesh.vertexCount];
		mesh.positions.get(0, mesh.vertexCount, p);
		mesh.texCoords.get(0, mesh.vertexCount, t);
		StringBuilder out = new StringBuilder();
		for (int q = 0; q < mesh.vertexCount / 4; ++q)
		{
			short[] quad = Arrays.copyOfRange(p, 12 * q, 12 * q + 12);
			if (Arrays.equals(quad, new short[12]) && t[8 * q] == 0)
			{
				break;
			}
			for (int axis = 0; axis < 3; ++axis)
			{
				int lo = Math.min(Math.min(quad[axis], quad[axis + 3]), Math.min(quad[axis + 6], quad[axis + 9]));
				int hi = Math.max(Math.max(quad[axis], quad[axis + 3]), Math.max(quad[axis + 6], quad[axis + 9]));
				out.append(lo).append("..").append(hi).append(' ');
			}
			out.append('t').append(t[8 * q]).append('\n');
		}
		return out.toString();
	}

	// Land quads built at 0,0 for a map all of one height, whose tiles are caps alone
	private int capsBuilt(int rows, int columns, int height)
	{
		byte[][] heights = new byte[rows][columns];
		for (byte[] row : heights)
		{
			Arrays.fill(row, (byte)height);
		}
		TerrainMesh mesh = mesh(heights, null, new byte[] { 0, 0, 0, 0, 5 });
		mesh.rebuildMesh();
		return quads(mesh).split("\n").length;
	}

	private static short[] values(VertexArray array, int components)
	{
		short[] values = new short[array.getVertexCount() * components];
		array.get(0, array.getVertexCount(), values);
		return values;
	}

	// What the renderer was handed, one line a draw
	private static String draw(TerrainMesh mesh)
	{
		PrintStream out = System.out;
		ByteArrayOutputStream drawn = new ByteArrayOutputStream();
		System.setOut(new PrintStream(drawn, true));
		try
		{
			mesh.render(Graphics3D.getInstance());
		}
		finally
		{
			System.setOut(out);
		}
		return drawn.toString();
	}

	@Test
	public void buildsGroundThenCapsAndWallsOfTheWindowAndSkipsGaps()
	{
		TerrainMesh mesh = mesh(new byte[][] { { 0, 2, 0 }, { 0, 0, -128 } }, null,
			new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10 });
		mesh.rebuildMesh();
		assertEquals("0..128 0..128 0..0 t40\n256..384 0..128 0..0 t40\n"
			+ "0..128 128..256 0..0 t40\n128..256 128..256 0..0 t40\n"
			// type 1: cap, then south, east, north and west walls of level 2, then of level 1
			+ "128..256 0..128 256..256 t5\n"
			+ "128..256 0..0 128..256 t1\n256..256 0..128 128..256 t2\n"
			+ "128..256 128..128 128..256 t3\n128..128 0..128 128..256 t4\n"
			+ "128..256 0..0 0..128 t6\n256..256 0..128 0..128 t7\n"
			+ "128..256 128..128 0..128 t8\n128..128 0..128 0..128 t9\n"
			// type -1: the cap alone
			+ "128..256 0..128 256..256 t5\n", quads(mesh));
		assertEquals(6, mesh.tileCount);
		// a window of 48 sunk cells, two caps each
		assertEquals(96, capsBuilt(6, 8, -1));
		// a map whose raised cells add up to more vertices than a vertex array holds
		assertEquals(2 * 88, capsBuilt(40, 41, 1));
	}

	@Test
	public void wallsOnlyFaceLowerNeighboursOrTheEdgeAndZeroEntriesSkipFacesAndCaps()
	{
		// (1,1) has a higher neighbour south, an equal one north; (2,2) is in the corner;
		// (1,0) and (1,2) take the zero row; the west entry is zero
		TerrainMesh mesh = mesh(new byte[][] { { 0, 2, 0 }, { 0, 1, 0 }, { 0, 1, 1 } }, null,
			new byte[] { 1, 2, 3, 0, 5 }, 1, 0, 1, 2);
		mesh.rebuildMesh();
		assertEquals("0..128 0..128 0..0 t40\n256..384 0..128 0..0 t40\n"
			+ "0..128 128..256 0..0 t40\n256..384 128..256 0..0 t40\n0..128 256..384 0..0 t40\n"
			+ "128..256 128..256 128..128 t5\n256..256 128..256 0..128 t2\n"
			+ "256..384 256..384 128..128 t5\n256..384 256..256 0..128 t1\n"
			+ "384..384 256..384 0..128 t2\n256..384 384..384 0..128 t3\n"
			+ "128..256 128..256 128..128 t5\n256..384 256..384 128..128 t5\n", quads(mesh));
		assertEquals(13, mesh.tileCount);
	}

	@Test
	public void negativeElevationSplitsWallsBetweenTypeOneAndTypeMinusOne()
	{
		// height 3 sunk by 2: its top at 128, level 1 from type 1, levels 3 and 2 from type -1
		TerrainMesh mesh = mesh(new byte[][] { { 3, 0 } }, null,
			new byte[] { 1, 0, 0, 0, 5, 6, 0, 0, 0, 0, 11, 0, 0, 0, 0 });
		mesh.elevations[0][0] = -2;
		mesh.rebuildMesh();
		assertEquals("128..256 0..128 0..0 t40\n"
			+ "0..128 0..128 128..128 t5\n0..128 0..0 -256..-128 t11\n"
			+ "0..128 0..128 128..128 t5\n0..128 0..0 0..128 t1\n0..128 0..0 -128..0 t6\n", quads(mesh));
	}

	@Test
	public void buildsCrossedQuadsForPropsInsideTheWindowOnly()
	{
		TerrainMesh mesh = mesh(new byte[13][10], new int[] { 1, 1, 9, 5, 2, 12, 0, 3, 3, 0, 8, 11 }, new byte[5]);
		// first the window at 0,0, with three props
		mesh.rebuildMesh();
		level.viewX = 1;
		level.viewY = 1;
		mesh.rebuildMesh();
		// the props at 1,1 and 8,11, then nothing for the four outside the window
		short[] cross = { 0, 0, 200, 0, 0, 0, 100, 100, 200, 100, 100, 0, 0, 100, 200, 0, 100, 0, 100, 0, 200, 100, 0, 0 };
		short[] quadTexCoords = { 0, 191, 0, 255, 31, 191, 31, 255 };
		int[] cells = { 128, 128, 1024, 1408 };
		short[] positions = new short[12 * 12];
		short[] texCoords = new short[8 * 12];
		for (int i = 0; i < 48; ++i)
		{
			positions[i] = (short)(cross[i % 24] + (i % 3 == 2 ? 0 : cells[i / 24 * 2 + i % 3]));
			texCoords[i % 32] = quadTexCoords[i % 8];
		}
		assertEquals(Arrays.toString(positions), Arrays.toString(values(mesh.waterPositions, 3)));
		assertEquals(Arrays.toString(texCoords), Arrays.toString(values(mesh.waterTexCoords, 2)));
		assertEquals(88 + 4, mesh.tileCount);
	}

	@Test
	public void drawsLandThenPropsWithTheOverlayModeAndRestoresTheDefault()
	{
		TerrainMesh mesh = mesh(new byte[2][2], new int[] { 1, 1 }, new byte[5]);
		mesh.rebuildMesh();
		assertEquals("render: " + mesh.vertexCount + " vertices, " + mesh.vertexCount / 4
			+ " strips, blending 68\nrender: 8 vertices, 2 strips, blending 64\n", draw(mesh));
		assertSame(Materials.defaultMode, Materials.appearance.getCompositingMode());
	}

	@Test
	public void drawsLandAloneWithoutPropsAndNothingWithoutTiles()
	{
		TerrainMesh mesh = mesh(new byte[][] { { 0, -128 } }, null, new byte[5]);
		mesh.rebuildMesh();
		assertNull(mesh.waterBuffer);
		assertEquals("render: " + mesh.vertexCount + " vertices, " + mesh.vertexCount / 4
			+ " strips, blending 68\n", draw(mesh));
		assertSame(Materials.defaultMode, Materials.appearance.getCompositingMode());
		mesh = mesh(new byte[][] { { -128 } }, new int[] { 8, 0 }, new byte[5]);
		mesh.rebuildMesh();
		assertEquals("", draw(mesh));
	}

	@Test
	public void scrollingBuildsTheNewWindowIntoTheSameBuffersUpToTheMapEdge()
	{
		byte[][] heights = new byte[12][10];
		// raised cells just past the first window's right and bottom edges
		heights[0][8] = 1;
		heights[11][0] = 1;
		TerrainMesh mesh = mesh(heights, null, new byte[5]);
		mesh.rebuildMesh();
		assertEquals(88, mesh.tileCount);
		VertexArray positions = mesh.positions;
		level.viewX = 5;
		level.viewY = 4;
		mesh.rebuildMesh();
		assertSame(positions, mesh.positions);
		assertEquals(5 * 8, mesh.tileCount);
		String[] built = quads(mesh).split("\n");
		assertEquals(5 * 8, built.length);
		assertEquals("640..768 512..640 0..0 t40", built[0]);
		assertEquals("1152..1280 1408..1536 0..0 t40", built[39]);
	}

	@Test
	public void releasingDropsTheArraysAndAllocatingBuildsTheSameMeshAgain()
	{
		TerrainMesh mesh = mesh(new byte[][] { { 0, 1 } }, new int[] { 0, 0 }, new byte[] { 1, 2, 3, 4, 5 });
		mesh.rebuildMesh();
		String land = quads(mesh);
		String props = Arrays.toString(values(mesh.waterPositions, 3));
		mesh.releaseArrays();
		assertEquals(Collections.nCopies(10, null), Arrays.asList(mesh.positions, mesh.texCoords, mesh.terrainBuffer,
			mesh.stripLengths, mesh.strips, mesh.waterPositions, mesh.waterTexCoords, mesh.waterBuffer,
			mesh.waterStripLengths, mesh.waterStrips));
		mesh.allocateBuffers();
		mesh.rebuildMesh();
		mesh.dispose();
		assertNull(mesh.positions);
		assertNull(mesh.waterBuffer);
		mesh.allocateBuffers();
		mesh.rebuildMesh();
		assertEquals(land, quads(mesh));
		assertEquals(props, Arrays.toString(values(mesh.waterPositions, 3)));
	}
}
