/*
 * One polygon: its vertices, their count, AWT polygon and highlight image.
 */
import java.awt.Image;
import java.awt.Point;
import java.awt.Polygon;

class Poly
{
 Point[] pt;
 int npts;
 Image highlight_image;
 Polygon pol;
}
