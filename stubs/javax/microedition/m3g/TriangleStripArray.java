// Stand-in for the phone's JSR 184 (Mobile 3D Graphics) class: keeps its strips, with implicit indices.
package javax.microedition.m3g;

public class TriangleStripArray extends IndexBuffer
{
	final int[] stripLengths;

	public TriangleStripArray(int firstIndex, int[] stripLengths)
	{
		this.stripLengths = stripLengths.clone();
	}
}
