import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;

public final class Materials
{
	public static final CompositingMode defaultMode = new CompositingMode();
	// props are alpha blended over the land
	public static final CompositingMode overlayMode = new CompositingMode();
	// shared by every draw; it rests on defaultMode
	public static final Appearance appearance = new Appearance();

	static
	{
		overlayMode.setBlending(CompositingMode.ALPHA);
		appearance.setCompositingMode(defaultMode);
	}
}
