/**
 * One clickable object: its link url and its nps polygons in p.
 */
class PolyObj
{
 Poly[] p;
 int nps; // no of polygons
 String url;
}
