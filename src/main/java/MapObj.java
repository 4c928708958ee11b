/**
 * Holds the decoded map's objects and how many there are.
 */
class MapObj
{
 PolyObj[] pobj; // objects
 int npobjs;
}
