// Stand-in for the phone's JSR 184 (Mobile 3D Graphics) class: TerrainMesh only passes null.
package javax.microedition.m3g;

public class Transform
{
}
