// Stand-in for the phone's JSR 184 (Mobile 3D Graphics) class: stores 16-bit vertex components.
package javax.microedition.m3g;

public class VertexArray
{
	private final int components;
	private final short[] values;

	public VertexArray(int numVertices, int numComponents, int componentSize)
	{
		// as on the device, an array holds at most 65535 vertices
		if (numVertices > 65535)
		{
			throw new IllegalArgumentException("numVertices " + numVertices);
		}
		components = numComponents;
		values = new short[numVertices * numComponents];
	}

	public int getVertexCount()
	{
		return values.length / components;
	}

	public void set(int firstVertex, int numVertices, short[] values)
	{
		System.arraycopy(values, 0, this.values, firstVertex * components, numVertices * components);
	}

	public void get(int firstVertex, int numVertices, short[] values)
	{
		System.arraycopy(this.values, firstVertex * components, values, 0, numVertices * components);
	}
}
