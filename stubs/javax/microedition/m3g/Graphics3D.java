// Stand-in for the phone's JSR 184 (Mobile 3D Graphics) renderer, which is not rebuilt here:
// it draws nothing and prints one line per draw saying what it was handed.
package javax.microedition.m3g;

public class Graphics3D
{
	private static final Graphics3D instance = new Graphics3D();

	private Graphics3D()
	{
	}

	public static Graphics3D getInstance()
	{
		return instance;
	}

	public void render(VertexBuffer vertices, IndexBuffer triangles, Appearance appearance, Transform transform)
	{
		System.out.println("render: " + vertices.getVertexCount() + " vertices, "
			+ ((TriangleStripArray)triangles).stripLengths.length + " strips, blending "
			+ appearance.getCompositingMode().getBlending());
	}
}
