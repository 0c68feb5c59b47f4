// Stand-in for the phone's JSR 184 (Mobile 3D Graphics) class: the base of the index buffers.
package javax.microedition.m3g;

public abstract class IndexBuffer
{
}
