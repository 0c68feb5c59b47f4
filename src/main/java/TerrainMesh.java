/*
 * Builds and draws terrain quads for the visible 8-by-11-cell window of a level, plus a second
 * mesh of crossed upright quads at the level's prop cells. loadHeights caches the height map.
 * allocateBuffers sizes fixed short arrays and M3G vertex arrays from it. rebuildMesh refills
 * those arrays from the current view origin in three passes and uploads them, and render draws
 * both meshes with a shared appearance. Each quad is four vertices forming one triangle strip, and
 * emitTileGeometry and emitTileTexCoords must follow the same cases in the same order so that
 * vertex n and texcoord n describe the same corner. The elevation, shape and tile lookup arrays
 * are public fields that must be filled before rebuildMesh runs, since nothing here sets them.
 */
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

/**
 * Positions use 128 units per cell and per height level, with x from the column, y from the row
 * and z from the height; texcoords are stored in steps of 1/256 of the texture.
 */
public final class TerrainMesh
{
	// terrain elevation data + dimensions
	public Level level = Level.getInstance();
	/**
	 * Set by loadHeights from the length of row 0; the wall tests treat column columns - 1 as the
	 * east map edge.
	 */
	public int columns = 0;
	/**
	 * The wall tests treat row rows - 1 as the north map edge and row 0 as the south edge.
	 */
	public int rows = 0;
	/**
	 * Indexed [row][column]. 0 is flat ground, -128 gets no quad in any rebuildMesh pass, and any
	 * other value is a level count, negative for a sunk cell.
	 */
	public byte[][] heights = null;

	// land mesh vertex arrays + GPU buffers
	public VertexArray positions;
	public VertexArray texCoords;
	public VertexBuffer terrainBuffer;
	/**
	 * Every entry is 4, so each strip is one quad, and the strips together cover every vertex of
	 * positions, used or not.
	 */
	public int[] stripLengths;
	/**
	 * Three shorts (x, y, z) per vertex, twelve per quad, refilled from index 0 by each
	 * rebuildMesh.
	 */
	private short[] positionData = null;
	private short[] texCoordData = null;
	/**
	 * Always four times the quad capacity; rebuildMesh uploads this many vertices however few the
	 * window needs.
	 */
	public int vertexCount = 0;
	/**
	 * Counts emit calls and crossed quads, not individual quads; render draws nothing while it is
	 * zero.
	 */
	public int tileCount = 0;
	public TriangleStripArray strips;

	// second mesh, drawn with its own compositing mode
	public VertexArray waterPositions;
	public VertexArray waterTexCoords;
	public VertexBuffer waterBuffer;
	public int[] waterStripLengths;
	private short[] waterPositionData = null;
	private short[] waterTexCoordData = null;
	public int waterVertexCount = 0;
	/**
	 * Length of level.propCells, which holds column,row pairs; each pair yields two quads, so
	 * exactly waterCount quads fit the second mesh's arrays.
	 */
	public int waterCount = 0;
	public TriangleStripArray waterStrips = null;

	// tile texture lookup data
	public int[][] tileTemplates = null;
	/**
	 * Only element [row][column][0] is read here, as the tileTemplates row for a flat cell.
	 */
	public int[][][] tileIndices = null;

	/**
	 * Per-cell signed offset in levels, added to cap and wall heights and used to choose which
	 * levels get walls; flat cells ignore it.
	 */
	public byte[][] elevations = null;
	public byte[][] shapeKeys = null;

	public byte cellFlag = 0;
	public byte[] cellBytes = null;
	public byte[] scratch = null;
	/**
	 * Per shape, five bytes per level counted down from the cell's height. A nonzero byte means
	 * that face is drawn, and its value is the tileTemplates row used for it.
	 */
	public byte[][] tileTable = null;

	private int lookupTile(int x, int y, int baseLevel, int offset)
	{
		// Row of tileTable is chosen by the cell's shapeKey; each level below the
		// cell's height holds five entries (four sides, then the top cap)
		byte shapeKey = shapeKeys[y][x];
		// Example: height 3, baseLevel 2, offset 1 reads entry 5 * 1 + 1 = 6, the east side one
		// level below the top.
		return tileTable[shapeKey][5 * (heights[y][x] - baseLevel) + offset];
	}

	private boolean isTileSet(int x, int y, int baseLevel, int offset)
	{
		// Check whether a specific face (offset 0-3) or cap (offset 4) should be emitted
		// at a given terrain level
		byte shapeKey = shapeKeys[y][x];
		// Same index as lookupTile. Callers test this first so that a zero entry emits neither
		// geometry nor texcoords.
		return tileTable[shapeKey][5 * (heights[y][x] - baseLevel) + offset] != 0;
	}

	/**
	 * Must run before allocateBuffers and rebuildMesh, which read rows, columns and heights; an
	 * empty height map makes heights[0] throw.
	 */
	public final void loadHeights()
	{
		// Cache the level's height map and its dimensions
		heights = Level.getInstance().heightMap;
		rows = heights.length;
		columns = heights[0].length;
	}

	/**
	 * Writes one cell's quads into buffer starting at vIndex and returns the index after the last
	 * short written; a type other than -1, 0 or 1 writes nothing. Corners go in strip order, so
	 * corners 0-1-2 and 1-2-3 form each quad's two triangles.
	 */
	private int emitTileGeometry(int x, int y, int type, short[] buffer, int vIndex)
	{
		// Example: column 5 gives vx = 640, so the quad spans x 640 to 768. Positions are shorts,
		// so columns and rows up to 254 keep every corner below 32768.
		short vx = (short)(x << 7);
		short vy = (short)(y << 7);
		// elevation offset of this cell, added to every z
		byte elevation = elevations[y][x];
		switch (type)
		{
			case -1:
				// Cliff tile: emit vertical cliff faces on exposed sides + top cap if present
				int capZ = (heights[y][x] << 7) + (elevation << 7);
				// Offset 4 at the cell's own height reads entry 4 of the shape's row, the top cap.
				if (isTileSet(x, y, heights[y][x], 4))
				{
					buffer[vIndex++] = (short)(0 + vx);
					buffer[vIndex++] = (short)(0 + vy);
					buffer[vIndex++] = (short)capZ;
					buffer[vIndex++] = (short)(128 + vx);
					buffer[vIndex++] = (short)(0 + vy);
					buffer[vIndex++] = (short)capZ;
					buffer[vIndex++] = (short)(0 + vx);
					buffer[vIndex++] = (short)(128 + vy);
					buffer[vIndex++] = (short)capZ;
					buffer[vIndex++] = (short)(128 + vx);
					buffer[vIndex++] = (short)(128 + vy);
					buffer[vIndex++] = (short)capZ;
				}
				// Walls come only from levels above height + elevation, so this case emits none
				// unless elevation is negative. For example, height 3 with elevation -2 builds
				// levels 3 and 2.
				for (int lv = heights[y][x]; lv > 0; --lv)
				{
					if (lv > heights[y][x] + elevation)
					{
						// Level lv spans z from (lv - 1 + elevation) * 128 up to 128 units higher.
						int wallZ = (lv - 1 << 7) + (elevation << 7);
						// A side gets a wall when the neighbour across it has a lower height, or
						// when the cell lies on that map edge. Neighbours' elevations are not
						// compared, and the y >= 1 test keeps heights[y - 1] from being read in
						// row 0.
						if (isTileSet(x, y, lv, 0) && (y >= 1 && heights[y - 1][x] < heights[y][x] || y == 0))
						{
							// South face
							buffer[vIndex++] = (short)(0 + vx);
							buffer[vIndex++] = (short)(0 + vy);
							buffer[vIndex++] = (short)(0 + wallZ);
							buffer[vIndex++] = (short)(128 + vx);
							buffer[vIndex++] = (short)(0 + vy);
							buffer[vIndex++] = (short)(0 + wallZ);
							buffer[vIndex++] = (short)(0 + vx);
							buffer[vIndex++] = (short)(0 + vy);
							buffer[vIndex++] = (short)(128 + wallZ);
							buffer[vIndex++] = (short)(128 + vx);
							buffer[vIndex++] = (short)(0 + vy);
							buffer[vIndex++] = (short)(128 + wallZ);
						}
						// The x <= columns - 2 test keeps heights[y][x + 1] in range; the last
						// column always counts as exposed.
						if (isTileSet(x, y, lv, 1) && (x <= this.columns - 2 && heights[y][x + 1] < heights[y][x] || x == this.columns - 1))
						{
							// East face
							buffer[vIndex++] = (short)(128 + vx);
							buffer[vIndex++] = (short)(0 + vy);
							buffer[vIndex++] = (short)(0 + wallZ);
							buffer[vIndex++] = (short)(128 + vx);
							buffer[vIndex++] = (short)(128 + vy);
							buffer[vIndex++] = (short)(0 + wallZ);
							buffer[vIndex++] = (short)(128 + vx);
							buffer[vIndex++] = (short)(0 + vy);
							buffer[vIndex++] = (short)(128 + wallZ);
							buffer[vIndex++] = (short)(128 + vx);
							buffer[vIndex++] = (short)(128 + vy);
							buffer[vIndex++] = (short)(128 + wallZ);
						}
						// The y <= rows - 2 test guards heights[y + 1]; the last row always counts
						// as exposed.
						if (isTileSet(x, y, lv, 2) && (y <= this.rows - 2 && heights[y + 1][x] < heights[y][x] || y == this.rows - 1))
						{
							// North face
							buffer[vIndex++] = (short)(0 + vx);
							buffer[vIndex++] = (short)(128 + vy);
							buffer[vIndex++] = (short)(0 + wallZ);
							buffer[vIndex++] = (short)(128 + vx);
							buffer[vIndex++] = (short)(128 + vy);
							buffer[vIndex++] = (short)(0 + wallZ);
							buffer[vIndex++] = (short)(0 + vx);
							buffer[vIndex++] = (short)(128 + vy);
							buffer[vIndex++] = (short)(128 + wallZ);
							buffer[vIndex++] = (short)(128 + vx);
							buffer[vIndex++] = (short)(128 + vy);
							buffer[vIndex++] = (short)(128 + wallZ);
						}
						if (isTileSet(x, y, lv, 3) && (x >= 1 && heights[y][x - 1] < heights[y][x] || x == 0))
						{
							// West face
							buffer[vIndex++] = (short)(0 + vx);
							buffer[vIndex++] = (short)(0 + vy);
							buffer[vIndex++] = (short)(0 + wallZ);
							buffer[vIndex++] = (short)(0 + vx);
							buffer[vIndex++] = (short)(128 + vy);
							buffer[vIndex++] = (short)(0 + wallZ);
							buffer[vIndex++] = (short)(0 + vx);
							buffer[vIndex++] = (short)(0 + vy);
							buffer[vIndex++] = (short)(128 + wallZ);
							buffer[vIndex++] = (short)(0 + vx);
							buffer[vIndex++] = (short)(128 + vy);
							buffer[vIndex++] = (short)(128 + wallZ);
						}
					}
				}
				break;

			case 0:
				// Flat ground tile: emit a single horizontal quad at Z=0
				buffer[vIndex++] = (short)(0 + vx);
				buffer[vIndex++] = (short)(0 + vy);
				// Flat cells sit at z = 0 whatever their elevation entry holds.
				buffer[vIndex++] = 0;
				buffer[vIndex++] = (short)(128 + vx);
				buffer[vIndex++] = (short)(0 + vy);
				buffer[vIndex++] = 0;
				buffer[vIndex++] = (short)(0 + vx);
				buffer[vIndex++] = (short)(128 + vy);
				buffer[vIndex++] = 0;
				buffer[vIndex++] = (short)(128 + vx);
				buffer[vIndex++] = (short)(128 + vy);
				buffer[vIndex++] = 0;
				break;

			case 1:
				// Raised tile: emit top cap + side walls over the full height
				int topZ = (heights[y][x] << 7) + (elevation << 7);
				if (isTileSet(x, y, heights[y][x], 4))
				{
					buffer[vIndex++] = (short)(0 + vx);
					buffer[vIndex++] = (short)(0 + vy);
					buffer[vIndex++] = (short)topZ;
					buffer[vIndex++] = (short)(128 + vx);
					buffer[vIndex++] = (short)(0 + vy);
					buffer[vIndex++] = (short)topZ;
					buffer[vIndex++] = (short)(0 + vx);
					buffer[vIndex++] = (short)(128 + vy);
					buffer[vIndex++] = (short)topZ;
					buffer[vIndex++] = (short)(128 + vx);
					buffer[vIndex++] = (short)(128 + vy);
					buffer[vIndex++] = (short)topZ;
				}
				int topLevel = heights[y][x] + elevation;
				// Unlike the cliff case, every level from height + elevation down to 1 gets walls.
				// emitTileTexCoords must start its loop at the same level.
				for (int lv = topLevel; lv > 0; --lv)
				{
					// Example: height 2, elevation 0 walls level 2 from z 128 to 256 and level 1
					// from 0 to 128, under a cap at 256.
					int wallH = (lv - 1 << 7) + (elevation << 7);
					if (isTileSet(x, y, lv, 0) && (y >= 1 && heights[y - 1][x] < heights[y][x] || y == 0))
					{
						buffer[vIndex++] = (short)(0 + vx);
						buffer[vIndex++] = (short)(0 + vy);
						buffer[vIndex++] = (short)(0 + wallH);
						buffer[vIndex++] = (short)(128 + vx);
						buffer[vIndex++] = (short)(0 + vy);
						buffer[vIndex++] = (short)(0 + wallH);
						buffer[vIndex++] = (short)(0 + vx);
						buffer[vIndex++] = (short)(0 + vy);
						buffer[vIndex++] = (short)(128 + wallH);
						buffer[vIndex++] = (short)(128 + vx);
						buffer[vIndex++] = (short)(0 + vy);
						buffer[vIndex++] = (short)(128 + wallH);
					}
					if (isTileSet(x, y, lv, 1) && (x <= this.columns - 2 && heights[y][x + 1] < heights[y][x] || x == this.columns - 1))
					{
						buffer[vIndex++] = (short)(128 + vx);
						buffer[vIndex++] = (short)(0 + vy);
						buffer[vIndex++] = (short)(0 + wallH);
						buffer[vIndex++] = (short)(128 + vx);
						buffer[vIndex++] = (short)(128 + vy);
						buffer[vIndex++] = (short)(0 + wallH);
						buffer[vIndex++] = (short)(128 + vx);
						buffer[vIndex++] = (short)(0 + vy);
						buffer[vIndex++] = (short)(128 + wallH);
						buffer[vIndex++] = (short)(128 + vx);
						buffer[vIndex++] = (short)(128 + vy);
						buffer[vIndex++] = (short)(128 + wallH);
					}
					if (isTileSet(x, y, lv, 2) && (y <= this.rows - 2 && heights[y + 1][x] < heights[y][x] || y == this.rows - 1))
					{
						buffer[vIndex++] = (short)(0 + vx);
						buffer[vIndex++] = (short)(128 + vy);
						buffer[vIndex++] = (short)(0 + wallH);
						buffer[vIndex++] = (short)(128 + vx);
						buffer[vIndex++] = (short)(128 + vy);
						buffer[vIndex++] = (short)(0 + wallH);
						buffer[vIndex++] = (short)(0 + vx);
						buffer[vIndex++] = (short)(128 + vy);
						buffer[vIndex++] = (short)(128 + wallH);
						buffer[vIndex++] = (short)(128 + vx);
						buffer[vIndex++] = (short)(128 + vy);
						buffer[vIndex++] = (short)(128 + wallH);
					}
					if (isTileSet(x, y, lv, 3) && (x >= 1 && heights[y][x - 1] < heights[y][x] || x == 0))
					{
						// This west quad starts at the +y corner, so its triangles wind the
						// opposite way from the cliff case's west quad.
						buffer[vIndex++] = (short)(0 + vx);
						buffer[vIndex++] = (short)(128 + vy);
						buffer[vIndex++] = (short)(0 + wallH);
						buffer[vIndex++] = (short)(0 + vx);
						buffer[vIndex++] = (short)(0 + vy);
						buffer[vIndex++] = (short)(0 + wallH);
						buffer[vIndex++] = (short)(0 + vx);
						buffer[vIndex++] = (short)(128 + vy);
						buffer[vIndex++] = (short)(128 + wallH);
						buffer[vIndex++] = (short)(0 + vx);
						buffer[vIndex++] = (short)(0 + vy);
						buffer[vIndex++] = (short)(128 + wallH);
					}
				}
				break;
		}
		return vIndex;
	}

	/**
	 * Writes eight shorts, u and v for each of a quad's four corners, from one tileTemplates row
	 * per quad, and returns the next free index. Its case and face tests mirror emitTileGeometry,
	 * so for any cell it writes 8 shorts for every 12 the geometry writes. Changing a condition in
	 * one method without the other shifts every later texcoord onto the wrong quad.
	 */
	private int emitTileTexCoords(int x, int y, int type, short[] buffer, int tIndex)
	{
		// elevation offset of this cell
		byte elevation = elevations[y][x];
		switch (type)
		{
			case -1:
				// Cliff tile: emit texcoords for exposed wall faces + top cap
				byte topLevel = heights[y][x];
				if (isTileSet(x, y, heights[y][x], 4))
				{
					for (int i = 0; i < 8; i++)
					{
						// lookupTile with baseLevel equal to the height reads entry 4 of the shape
						// row, the cap template.
						buffer[tIndex++] = (short)tileTemplates[lookupTile(x, y, topLevel, 4)][i];
					}
				}
				for (int lv = topLevel; lv > 0; --lv)
				{
					// Same lv > height + elevation filter as the cliff walls in emitTileGeometry.
					if (lv > topLevel + elevation)
					{
						if (isTileSet(x, y, lv, 0) && (y >= 1 && heights[y - 1][x] < heights[y][x] || y == 0))
						{
							for (int i = 0; i < 8; i++)
							{
								buffer[tIndex++] = (short)tileTemplates[lookupTile(x, y, lv, 0)][i];
							}
						}
						if (isTileSet(x, y, lv, 1) && (x <= this.columns - 2 && heights[y][x + 1] < heights[y][x] || x == this.columns - 1))
						{
							for (int i = 0; i < 8; i++)
							{
								buffer[tIndex++] = (short)tileTemplates[lookupTile(x, y, lv, 1)][i];
							}
						}
						if (isTileSet(x, y, lv, 2) && (y <= this.rows - 2 && heights[y + 1][x] < heights[y][x] || y == this.rows - 1))
						{
							for (int i = 0; i < 8; i++)
							{
								buffer[tIndex++] = (short)tileTemplates[lookupTile(x, y, lv, 2)][i];
							}
						}
						if (isTileSet(x, y, lv, 3) && (x >= 1 && heights[y][x - 1] < heights[y][x] || x == 0))
						{
							for (int i = 0; i < 8; i++)
							{
								buffer[tIndex++] = (short)tileTemplates[lookupTile(x, y, lv, 3)][i];
							}
						}
					}
				}
				break;

			case 0:
				// Flat ground tile: texcoords of the single horizontal quad
				for (int i = 0; i < 8; i++)
				{
					// Flat cells take their template from tileIndices, so shapeKeys and tileTable
					// are not read for them.
					buffer[tIndex++] = (short)tileTemplates[tileIndices[y][x][0]][i];
				}
				break;

			case 1:
				// Raised tile: texcoords for top cap + side walls over the full height
				if (isTileSet(x, y, heights[y][x], 4))
				{
					for (int i = 0; i < 8; i++)
					{
						buffer[tIndex++] = (short)tileTemplates[lookupTile(x, y, heights[y][x], 4)][i];
					}
				}
				// Starts at height + elevation to match the case 1 wall loop in emitTileGeometry.
				for (int lv = heights[y][x] + elevation; lv > 0; --lv)
				{
					if (isTileSet(x, y, lv, 0) && (y >= 1 && heights[y - 1][x] < heights[y][x] || y == 0))
					{
						for (int i = 0; i < 8; i++)
						{
							buffer[tIndex++] = (short)tileTemplates[lookupTile(x, y, lv, 0)][i];
						}
					}
					if (isTileSet(x, y, lv, 1) && (x <= this.columns - 2 && heights[y][x + 1] < heights[y][x] || x == this.columns - 1))
					{
						for (int i = 0; i < 8; i++)
						{
							buffer[tIndex++] = (short)tileTemplates[lookupTile(x, y, lv, 1)][i];
						}
					}
					if (isTileSet(x, y, lv, 2) && (y <= this.rows - 2 && heights[y + 1][x] < heights[y][x] || y == this.rows - 1))
					{
						for (int i = 0; i < 8; i++)
						{
							buffer[tIndex++] = (short)tileTemplates[lookupTile(x, y, lv, 2)][i];
						}
					}
					if (isTileSet(x, y, lv, 3) && (x >= 1 && heights[y][x - 1] < heights[y][x] || x == 0))
					{
						for (int i = 0; i < 8; i++)
						{
							buffer[tIndex++] = (short)tileTemplates[lookupTile(x, y, lv, 3)][i];
						}
					}
				}
				break;
		}
		return tIndex;
	}

	/**
	 * Sizes every array once from the whole map, not the window, so rebuildMesh never reallocates
	 * as the view moves. An exception from an M3G constructor is printed and leaves that field and
	 * the ones after it unassigned.
	 */
	public final void allocateBuffers()
	{
		int maxTiles = 0;
		// Upper bound on quads: one cap plus four walls per height level of each raised cell
		for (int y = 0; y < rows; ++y)
		{
			for (int x = 0; x < columns; ++x)
			{
				if (heights[y][x] > 0)
				{
					// Example: a height-3 cell adds 1 + 3 * 4 = 13 quads.
					maxTiles += 1 + heights[y][x] * 4;
				}
				else if (heights[y][x] < 0 && heights[y][x] != -128)
				{
					// A sunk cell has no walls, but passes 2 and 3 each give it a cap.
					maxTiles += 2;
				}
			}
		}
		int maxWaterTiles = 0;
		// Adds the same count again for each raised cell, so a height-3 cell reserves 26 quads in
		// all.
		for (int y = 0; y < rows; ++y)
		{
			for (int x = 0; x < columns; ++x)
			{
				if (heights[y][x] > 0)
				{
					maxWaterTiles += 1 + heights[y][x] * 4;
				}
			}
		}
		// 88 gives one ground quad to each of the 8 x 11 visible cells. Each quad needs 12
		// position shorts and 8 texcoord shorts. A vertex array holds at most 65535 vertices,
		// 16383 quads, which is more than one window of a large map needs.
		int maxQuads = Math.min(88 + maxTiles + maxWaterTiles, 65535 / 4);
		positionData = new short[12 * maxQuads];
		texCoordData = new short[8 * maxQuads];
		// Four vertices per quad: with maxQuads 100, positionData holds 1200 shorts and
		// vertexCount is 400.
		vertexCount = positionData.length / 3;
		stripLengths = new int[vertexCount / 4];
		for (int strip = 0; strip < stripLengths.length; ++strip)
		{
			stripLengths[strip] = 4;
		}
		try {
			// Three 2-byte components per position and two per texcoord match the short arrays.
			// The strip array uses implicit indices from 0, so strip k covers vertices 4k to 4k +
			// 3.
			positions = new VertexArray(vertexCount, 3, 2);
			texCoords = new VertexArray(vertexCount, 2, 2);
			terrainBuffer = new VertexBuffer();
			strips = new TriangleStripArray(0, stripLengths);
		} catch (Exception err) {
			err.printStackTrace();
		}
		waterCount = 0;
		// A null or empty propCells leaves waterCount 0, which rebuildMesh and render take to mean
		// there is no second mesh.
		if (level.propCells != null)
		{
			waterCount = level.propCells.length;
			if (waterCount > 0)
			{
				waterPositionData = new short[12 * waterCount];
				waterTexCoordData = new short[8 * waterCount];
				waterVertexCount = waterPositionData.length / 3;
				waterStripLengths = new int[waterVertexCount / 4];
				for (int strip = 0; strip < waterStripLengths.length; ++strip)
				{
					waterStripLengths[strip] = 4;
				}
				try {
					waterPositions = new VertexArray(waterVertexCount, 3, 2);
					waterTexCoords = new VertexArray(waterVertexCount, 2, 2);
					waterBuffer = new VertexBuffer();
					waterStrips = new TriangleStripArray(0, waterStripLengths);
				} catch (Exception err) {
					err.printStackTrace();
				}
			}
		}
	}

	/**
	 * Needs allocateBuffers first and a view origin in level.viewX and level.viewY; rows and
	 * columns clip only the window's far edges. Pass order fixes quad order in the buffer: all
	 * flat cells first, then each non-flat cell's type 1 quads, then its type -1 quads.
	 */
	public final void rebuildMesh()
	{
		tileCount = 0;
		int pos = 0;
		int tex = 0;
		// Only the visible area of 8 columns by 11 rows is built

		// --- Pass 1: ground tiles (type 0) ---
		for (int y = level.viewY; y < level.viewY + 11 && y < rows; ++y)
		{
			for (int x = level.viewX; x < level.viewX + 8 && x < columns; ++x)
			{
				// Only an exact zero is flat; sunk and raised cells go to passes 2 and 3.
				if (heights[y][x] == 0)
				{
					pos = emitTileGeometry(x, y, 0, positionData, pos);
					tex = emitTileTexCoords(x, y, 0, texCoordData, tex);
					++tileCount;
				}
			}
		}
		// --- Pass 2: tiles with nonzero height (type 1) ---
		for (int y = level.viewY; y < level.viewY + 11 && y < rows; ++y)
		{
			for (int x = level.viewX; x < level.viewX + 8 && x < columns; ++x)
			{
				if (heights[y][x] != 0)
				{
					// Cells of height -128 are skipped here and in pass 3, so they get no quad at
					// all.
					if (heights[y][x] != -128)
					{
						pos = emitTileGeometry(x, y, 1, positionData, pos);
						tex = emitTileTexCoords(x, y, 1, texCoordData, tex);
						++tileCount;
					}
				}
			}
		}
		// --- Pass 3: tiles with nonzero height (type -1) ---
		for (int y = level.viewY; y < level.viewY + 11 && y < rows; ++y)
		{
			for (int x = level.viewX; x < level.viewX + 8 && x < columns; ++x)
			{
				if (heights[y][x] != 0)
				{
					if (heights[y][x] != -128)
					{
						// With an elevation of zero or more, type -1 adds only a cap at the same z
						// as the one pass 2 emitted, so such raised cells hold two overlapping
						// caps.
						pos = emitTileGeometry(x, y, -1, positionData, pos);
						tex = emitTileTexCoords(x, y, -1, texCoordData, tex);
						++tileCount;
					}
				}
			}
		}
		// Zero what a larger previous window left, so that those quads draw nothing.
		for (int i = pos; i < positionData.length; ++i)
		{
			positionData[i] = 0;
		}
		for (int i = tex; i < texCoordData.length; ++i)
		{
			texCoordData[i] = 0;
		}
		short pj = 0;
		short tj = 0;
		if (waterCount > 0)
		{
			// Two crossed vertical quads per visible (column, row) pair
			for (int w = 0; w < level.propCells.length; w += 2)
			{
				if (level.propCells[w] >= level.viewX)
				{
					if (level.propCells[w] < level.viewX + 8)
					{
						if (level.propCells[w + 1] >= level.viewY)
						{
							if (level.propCells[w + 1] < level.viewY + 11)
							{
								// Each pair becomes two upright quads, 200 units tall, along the
								// diagonals of a 100-unit square at the cell's low corner: (sx,
								// sy) to (sx + 100, sy + 100), then (sx, sy + 100) to (sx + 100,
								// sy). Corners alternate top and bottom so the strip's two
								// triangles fill each quad.
								short sx = (short)(level.propCells[w] << 7);
								short sy = (short)(level.propCells[w + 1] << 7);
								waterPositionData[pj++] = sx;
								waterPositionData[pj++] = sy;
								waterPositionData[pj++] = 200;
								waterPositionData[pj++] = sx;
								waterPositionData[pj++] = sy;
								waterPositionData[pj++] = 0;
								waterPositionData[pj++] = (short)(sx + 100);
								waterPositionData[pj++] = (short)(sy + 100);
								waterPositionData[pj++] = 200;
								waterPositionData[pj++] = (short)(sx + 100);
								waterPositionData[pj++] = (short)(sy + 100);
								waterPositionData[pj++] = 0;
								waterPositionData[pj++] = sx;
								waterPositionData[pj++] = (short)(sy + 100);
								waterPositionData[pj++] = 200;
								waterPositionData[pj++] = sx;
								waterPositionData[pj++] = (short)(sy + 100);
								waterPositionData[pj++] = 0;
								waterPositionData[pj++] = (short)(sx + 100);
								waterPositionData[pj++] = sy;
								waterPositionData[pj++] = 200;
								waterPositionData[pj++] = (short)(sx + 100);
								waterPositionData[pj++] = sy;
								waterPositionData[pj++] = 0;
								// Both quads use u 0 to 31 and v 191 to 255, which the 1/256 scale
								// turns into a texture region about 0.12 wide and 0.25 high.
								waterTexCoordData[tj++] = 0;
								waterTexCoordData[tj++] = 191;
								waterTexCoordData[tj++] = 0;
								waterTexCoordData[tj++] = 255;
								waterTexCoordData[tj++] = 31;
								waterTexCoordData[tj++] = 191;
								waterTexCoordData[tj++] = 31;
								waterTexCoordData[tj++] = 255;
								waterTexCoordData[tj++] = 0;
								waterTexCoordData[tj++] = 191;
								waterTexCoordData[tj++] = 0;
								waterTexCoordData[tj++] = 255;
								waterTexCoordData[tj++] = 31;
								waterTexCoordData[tj++] = 191;
								waterTexCoordData[tj++] = 31;
								waterTexCoordData[tj++] = 255;
								// render gates both meshes on tileCount, so these quads count
								// toward it as well.
								tileCount += 2;
							}
						}
					}
				}
			}
			for (int i = pj; i < waterPositionData.length; ++i)
			{
				waterPositionData[i] = 0;
			}
			for (int i = tj; i < waterTexCoordData.length; ++i)
			{
				waterTexCoordData[i] = 0;
			}
		}
		try {
			// Uploads all vertexCount vertices on every rebuild, zeroed tail included, because the
			// strip array always spans the full buffer.
			positions.set(0, vertexCount, positionData);
			texCoords.set(0, vertexCount, texCoordData);
			terrainBuffer.setPositions(positions, 1.0f, null);
			// The scale 0.00390625 is 1/256, so a stored value of 256 spans the full texture
			// width.
			terrainBuffer.setTexCoords(0, texCoords, 0.00390625f, null);
			if (waterCount > 0)
			{
				waterPositions.set(0, waterVertexCount, waterPositionData);
				waterTexCoords.set(0, waterVertexCount, waterTexCoordData);
				waterBuffer.setPositions(waterPositions, 1.0f, null);
				waterBuffer.setTexCoords(0, waterTexCoords, 0.00390625f, null);
			}
		} catch (Exception err) {
			err.printStackTrace();
		}
	}

	/**
	 * Needs rebuildMesh to have filled the buffers; M3G errors are printed, not thrown.
	 */
	public final void render(Graphics3D gfx)
	{
		// Draw the land mesh, then the second mesh with its own compositing mode
		try {
			if (tileCount > 0)
			{
				// Materials.appearance is shared, so the second draw sets overlayMode on it, and
				// the line after that draw puts defaultMode back for later users of that
				// appearance.
				gfx.render(terrainBuffer, strips, Materials.appearance, null);
				if (waterCount > 0)
				{
					Materials.appearance.setCompositingMode(Materials.overlayMode);
					gfx.render(waterBuffer, waterStrips, Materials.appearance, null);
					Materials.appearance.setCompositingMode(Materials.defaultMode);
				}
			}
		} catch (Exception err) {
			err.printStackTrace();
		}
	}

	/**
	 * Drops every mesh array and M3G object so they can be collected. tileCount and waterCount
	 * keep their values, so allocateBuffers must run again before the next rebuildMesh or render.
	 */
	public final void releaseArrays()
	{
		positionData = null;
		texCoordData = null;
		positions = null;
		texCoords = null;
		terrainBuffer = null;
		stripLengths = null;
		strips = null;
		waterPositionData = null;
		waterTexCoordData = null;
		waterPositions = null;
		waterTexCoords = null;
		waterBuffer = null;
		waterStripLengths = null;
		waterStrips = null;
	}

	private void releaseAll()
	{
		releaseArrays();
	}

	public final void dispose()
	{
		// Teardown: releases the mesh arrays only
		releaseAll();
	}

}
