/*
 * Brightens the pixels of an image that lie inside a polygon. The constructor paints the polygon
 * white on a black offscreen image and grabs that image's pixels as a mask, and filterRGB then
 * checks the mask at each pixel's coordinates.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Polygon;
import java.awt.image.ImageObserver;
import java.awt.image.PixelGrabber;
import java.awt.image.RGBImageFilter;

class HighlightImageFilter extends RGBImageFilter {
    int[] mask_pix;
    int width, height;

    public int filterRGB(int x, int y, int rgb)  {
	// Pixels outside width by height, and pixels whose mask low byte (blue, which is zero on the
	// black fill) is zero, pass through unchanged.
	if (x>=0 && x<width && y>= 0 && y<height) {
	    int gsval = mask_pix[y*width + x]&0xff;
	    if (gsval != 0)
		return (new Color(rgb).brighter().getRGB());
	}
	return rgb;
    }

    HighlightImageFilter (int width, int height, Polygon pol, Applet app)  {
	this.width = width; this.height = height;

        // Forces filtering pixel by pixel: palette filtering would call filterRGB with -1
        // coordinates, and the mask could not apply.
        canFilterIndexColorModel = false;

        Image img = app.createImage (this.width, this.height);
	Graphics g = img.getGraphics ();
        g.setColor (new Color (0));
        g.fillRect (0,0,this.width, this.height);
        g.setColor (new Color (0xffffffff));
	g.fillPolygon (pol);
	g.dispose ();

	MediaTracker mt = new MediaTracker (app);
	mt.addImage (img, 0);

	try {
	  mt.waitForID (0);
	}
	catch (Exception e) {
	  e.printStackTrace();
	}

	mask_pix = new int [this.width * this.height];
	PixelGrabber pg = new PixelGrabber(img.getSource(), 0, 0, this.width, this.height, mask_pix, 0, this.width);
	try {
	  pg.grabPixels();
	}
	catch (Exception ex) {
	  ex.printStackTrace();
	  return;
	}

	// After an abort or an exception mask_pix keeps its zero fill, so no pixel is brightened.
	if ((pg.status() & ImageObserver.ABORT) != 0) {
	    System.err.println ("Masking image fetch aborted or errored");
	    return;
	  }
    }
}
