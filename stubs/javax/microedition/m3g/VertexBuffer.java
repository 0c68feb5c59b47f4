// Stand-in for the phone's JSR 184 (Mobile 3D Graphics) class: keeps the arrays it is handed.
package javax.microedition.m3g;

public class VertexBuffer
{
	private VertexArray positions;
	private VertexArray texCoords;

	public void setPositions(VertexArray positions, float scale, float[] bias)
	{
		this.positions = positions;
	}

	public void setTexCoords(int index, VertexArray texCoords, float scale, float[] bias)
	{
		this.texCoords = texCoords;
	}

	public int getVertexCount()
	{
		return positions == null ? 0 : positions.getVertexCount();
	}
}
