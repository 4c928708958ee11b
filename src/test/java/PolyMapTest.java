/*
 * Drives PolyMap end to end against the example GIF and checks its parsed map, its hover and click
 * behaviour and its fallbacks for damaged input. Each call to start builds a fresh applet and
 * writes the GIF into a new temporary directory, so base changes between calls. A dynamic proxy
 * acts as both stub and context. It records the last status text in status and the last
 * showDocument call in opened, and the tests read these after move, click or mouseExit. pixels
 * copies an image region so highlight output can be compared with the base image.
 */
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Color;
import java.awt.Event;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.PixelGrabber;
import java.io.File;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * Runs PolyMap as its host does: a Frame makes it displayable, a stub hands it its parameters and
 * document base, init() reads the GIF, then the 1.0 mouse handlers are called.
 */
public class PolyMapTest
{
  /**
   * Expected status once the pointer leaves the applet, and also after a click when the GIF can't
   * be parsed.
   */
  static final String COPYRIGHT = "Polymap Applet. Copyright \u00a9 1996-1997 Sam Example.";

  PolyMap app;
  URL base;
  /**
   * Set only by the proxy: status is the last showStatus text, and opened is the url and target
   * joined by a space. start resets neither.
   */
  String status, opened;

  static byte[] example () throws Exception
  {
   // The path is relative to the working directory, so tests must run from the project root.
   return Files.readAllBytes (new File ("example/map.gif").toPath());
  }

  // The host's part: parameters, document base, images, status line and showDocument.
  void start (byte[] gif, String... params) throws Exception
  {
   // The target directory must already exist or createTempDirectory throws.
   File dir = Files.createTempDirectory (new File ("target").toPath (), "map").toFile ();
   Files.write (new File (dir, "map.gif").toPath(), gif);
   base = dir.toURI().toURL();
   Map<String, String> p = new HashMap<String, String>();
   // img defaults to map.gif beside the base. params are name/value pairs laid over that default,
   // so an odd count throws ArrayIndexOutOfBoundsException.
   p.put ("img", "map.gif");
   for (int i = 0; i < params.length; i += 2)
     p.put (params[i], params[i + 1]);
   app = new PolyMap();
   Object host = Proxy.newProxyInstance (getClass().getClassLoader(),
     new Class<?>[] { AppletStub.class, AppletContext.class }, (proxy, m, a) -> {
       switch (m.getName())
	 {
	 case "getParameter": return p.get (a[0]);
	 case "getDocumentBase": case "getCodeBase": return base;
	 // The proxy is also the context, so the applet's showStatus and showDocument calls reach this
	 // same handler.
	 case "getAppletContext": return proxy;
	 case "getImage": return Toolkit.getDefaultToolkit().getImage ((URL)a[0]);
	 case "showStatus": status = (String)a[0]; return null;
	 case "showDocument": opened = a[0] + " " + a[1]; return null;
	 case "isActive": return true;
	 }
       // Any other method returns null, and the proxy throws if that method has a primitive return
       // type.
       return null;
     });
   app.setStub ((AppletStub)host);
   Frame f = new Frame ();
   f.add (app);
   f.pack ();
   app.init ();
   // Waits on the tracker's id 0 so that no assertion runs before the image is loaded.
   app.tracker.waitForID (0);
  }

  void move (int x, int y)
  {
   app.mouseMove (new Event (app, Event.MOUSE_MOVE, null), x, y);
  }

  void click (int x, int y)
  {
   app.mouseDown (new Event (app, Event.MOUSE_DOWN, null), x, y);
   app.mouseUp (new Event (app, Event.MOUSE_UP, null), x, y);
  }

  static int[] pixels (Image img, int x, int y, int w, int h) throws Exception
  {
   int[] pix = new int[w * h];
   // grabPixels blocks until the copy is done. Rows are w wide from offset 0, so pixel (x+i, y+j)
   // lands at pix[j*w+i].
   new PixelGrabber (img, x, y, w, h, pix, 0, w).grabPixels ();
   return pix;
  }

  @Test
  public void readsImageAndMap () throws Exception
  {
   start (example ());
   assertEquals (200, app.baseImage.getWidth (app));
   assertEquals (3, app.pm.npobjs);
   assertEquals ("http://example.org/blue.html", app.pm.pobj[0].url);
   // Only the second url is expected resolved against base; the others stay absolute.
   assertEquals (new URL (base, "green.html").toString (), app.pm.pobj[1].url);
   assertEquals ("ftp://example.org/red.txt", app.pm.pobj[2].url);
   String pts = "";
   for (PolyObj o : app.pm.pobj)
     for (int j = 0; j < o.nps; j++)
       {
	for (int k = 0; k < o.p[j].npts; k++)
	  pts += o.p[j].pt[k].x + "," + o.p[j].pt[k].y + " ";
	pts += "/ ";
       }
   // Four point lists over three objects, so one object carries two polygons.
   assertEquals ("10,10 70,10 70,60 10,60 / 100,30 180,30 180,100 100,100 / "
		 + "20,80 60,80 40,110 / 150,5 190,5 190,25 150,25 / ", pts);

   // baseurl replaces the document base when relative urls are resolved.
   start (example (), "baseurl", "http://localhost:8765/");
   assertEquals ("http://localhost:8765/green.html", app.pm.pobj[1].url);

   // An absolute img url is loaded as it is, not beside the base.
   start (example (), "img", new File ("example/map.gif").toURI ().toString ());
   assertEquals (3, app.pm.npobjs);
  }

  @Test
  public void hoverHighlightsAndShowsUrl () throws Exception
  {
   start (example ());
   move (30, 30);
   assertEquals ("http://example.org/blue.html", status);
   assertEquals (0, app.current_obj);
   // (90,110) lies outside every polygon listed above, so the status falls back to Ready.
   move (90, 110);
   assertEquals ("Ready", status);
   assertEquals (PolyMap.NONE, app.current_obj);

   // The triangle's box is (20,80) 40x30: (40,90) is inside it, the box's lower left corner is not.
   int[] hl = pixels (app.pm.pobj[2].p[0].highlight_image, 0, 0, 40, 30);
   int[] img = pixels (app.baseImage, 20, 80, 40, 30);
   // Index 10*40+20 is (40,90) in both grabs, and a highlighted pixel is the base colour after
   // brighter().
   assertEquals (new Color (img[10 * 40 + 20]).brighter ().getRGB (), hl[10 * 40 + 20]);
   assertEquals (img[29 * 40], hl[29 * 40]);
  }

  @Test
  public void clickOpensUrlInTarget () throws Exception
  {
   start (example (), "target", "_blank");
   // (120,50) lies inside the second object's rectangle, which spans 100..180 by 30..100.
   click (120, 50);
   assertEquals (new URL (base, "green.html") + " _blank", opened);
   start (example ());
   click (120, 50);
   assertEquals (new URL (base, "green.html") + " _self", opened);
   // Beyond the image and its grid no object is under the pointer.
   opened = null;
   click (300, 50);
   assertNull (opened);
  }

  @Test
  public void leavingShowsCopyright () throws Exception
  {
   start (example ());
   move (30, 30);
   app.mouseExit (new Event (app, Event.MOUSE_EXIT, null), 300, 300);
   assertEquals (COPYRIGHT, status);
  }

  @Test
  public void badMapsShowImageAndOpenNothing () throws Exception
  {
   byte[] nomap = example ();
   // Each damaged copy changes one byte at a fixed offset. The image must still load at 200 wide,
   // yet no map is built.
   nomap[784] = 'X';
   byte[] bigcode = example ();
   bigcode[795] = 12;
   byte[] corrupt = getClass ().getResourceAsStream ("/corrupt.gif").readAllBytes ();
   for (byte[] gif : new byte[][] { nomap, bigcode, corrupt })
     {
      start (gif);
      assertEquals (200, app.baseImage.getWidth (app));
      assertNull (app.bbox);
      click (30, 30);
      assertEquals (gif == corrupt ? COPYRIGHT : "No Polymap data", status);
      assertEquals (PolyMap.NONE, app.current_obj);
      assertNull (opened);
     }
   // A relative url in the map can't be resolved against a malformed baseurl.
   start (example (), "baseurl", "::bad");
   assertNull (app.bbox);
  }

  @Test
  public void highlightOffAndBadColor () throws Exception
  {
   start (example (), "highlight", "off", "color", "zz");
   // With an unparseable colour the highlight colour stays blue. Turning highlight off builds no
   // highlight image, yet hovering still shows the url.
   assertEquals (Color.blue, app.highlight_color);
   assertNull (app.pm.pobj[0].p[0].highlight_image);
   move (30, 30);
   assertEquals ("http://example.org/blue.html", status);
   start (example (), "color", "ff0000");
   assertEquals (Color.red, app.highlight_color);
  }
}
