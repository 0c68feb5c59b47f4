// Stand-in for the phone's JSR 184 (Mobile 3D Graphics) class: holds the compositing mode of a draw.
package javax.microedition.m3g;

public class Appearance
{
	private CompositingMode compositingMode;

	public void setCompositingMode(CompositingMode compositingMode)
	{
		this.compositingMode = compositingMode;
	}

	public CompositingMode getCompositingMode()
	{
		return compositingMode;
	}
}
