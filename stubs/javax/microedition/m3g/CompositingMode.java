// Stand-in for the phone's JSR 184 (Mobile 3D Graphics) class: holds the blending of a draw.
package javax.microedition.m3g;

public class CompositingMode
{
	public static final int ALPHA = 64;
	public static final int REPLACE = 68;

	private int blending = REPLACE;

	public void setBlending(int mode)
	{
		blending = mode;
	}

	public int getBlending()
	{
		return blending;
	}
}
