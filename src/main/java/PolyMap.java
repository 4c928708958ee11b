/*
 * Applet that shows an image and turns polygon regions of it into links. init loads the image,
 * reads the same file's raw bytes, finds the PMAP1.0 marker and passes its offset to DoPolymap.
 * DoPolymap decodes the LWZ-coded payload through readPolymapBytes, readLWZ, nextLWZ, nextCode and
 * GetDataBlock into pm, which holds objects with URLs and vertex lists. init then builds the
 * polygons, a grid listing which polygons overlap each cell and, when highlighting is on, a
 * brightened copy of each polygon's area. A mouse move looks up its cell, takes the first polygon
 * that contains the point and swaps the drawn highlight. A mouse release opens that object's URL.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Event;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.image.CropImageFilter;
import java.awt.image.FilteredImageSource;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Vector;

public class PolyMap extends Applet
{
  /**
   * Value of current_obj and current_poly when no polygon is selected.
   */
  static final int NONE = -1;
  
  /**
   * mouseMove sets these; draw_object and erase_object read them.
   */
  Polygon current_polygon;
  int current_obj = NONE;
  int current_poly = NONE;
  MapObj pm;
  
  /**
   * When on, each polygon shows a precomputed brightened image. When off (parameter
   * highlight=off), draw_object outlines the polygon in highlight_color instead.
   */
  boolean highlight;
  Color highlight_color;
  Image baseImage;
  Image highlight_image;
  MediaTracker tracker;
  String which_window;
  URL baseurl;  
  static final int bbox_xstep = 40, bbox_ystep = 40; // decrease to gain speed at the cost of space
  int bbox_nx, bbox_ny;
  /**
   * Indexed [row][column]. Each cell holds Points whose x is an object index and whose y is a
   * polygon index within that object.
   */
  Vector[][] bbox;

  public PolyMap()
  {
   highlight = true;
  }

  public boolean mouseEnter (Event evt, int x, int y)
  {
   return true;
  }

  /**
   * highlight_image is set only while highlighting is on. With highlighting on and no image (a
   * polygon under three points), nothing is drawn.
   */
  public void draw_object()
  {
   Graphics g = getGraphics();

   if (highlight_image != null)
     {
      Rectangle r = current_polygon.getBoundingBox();
      g.clipRect (r.x, r.y, r.width, r.height);
      // The image was cropped to this bounding box, so drawing it at the box origin keeps it
      // aligned.
      g.drawImage (highlight_image, r.x, r.y, this);
     }
   else
     if (highlight == false)
       {
	g.setColor (highlight_color);
	g.drawPolygon (current_polygon);
       }

    g.dispose();
  }


  /**
   * Restores the base image over the selected polygon's box, or over the whole image when nothing
   * is selected; mouseMove calls it before changing the selection.
   */
  public void erase_object()
  {
   Graphics g = getGraphics();
   
   if (current_poly != NONE)
     { // this only erases highlighted object.. not needed for initial painting
      Rectangle r = current_polygon.getBoundingBox();
      // The extra pixel covers the right and bottom edges, which a drawPolygon outline reaches at
      // x+width and y+height.
      g.clipRect (r.x, r.y, r.width+1, r.height+1); 
     }
   else
    {
     g.clipRect (0, 0, baseImage.getWidth(this), baseImage.getHeight(this));
    }
    
   g.drawImage (baseImage, 0, 0, this);
   g.dispose ();
  }

  public boolean mouseExit (Event evt, int x, int y)
  {
   if (current_obj != NONE && current_poly != NONE)
     {
      // The repaint redraws the whole base image, which removes any highlight.
      repaint();
      current_obj = NONE;
      current_poly = NONE;
     }
   showStatus ("Polymap Applet. Copyright \u00a9 1996-1997 Sam Example.");
   return true;
  }

  public void paint (Graphics g)
  {
   if (baseImage == null)
    {
     g.drawString ("No image yet...", 5, 10);
     return;
    }

   g.drawImage (baseImage, 0, 0, this);
  }

  /**
   * Opens the selected object's stored URL in the window named by the target parameter.
   */
  public boolean mouseUp (Event evt, int x, int y)
  {
   if (current_obj != NONE && current_poly != NONE)
     {
      URL url;
      
      try
	{
	 url = new URL(pm.pobj[current_obj].url);
	 System.out.println ("url: "+url.toString());
	 }
      catch (Exception e)
	{
	 e.printStackTrace ();
	 return true;
	}
      super.getAppletContext().showDocument (url, which_window);
     }
     
   return true;
  }

  public void destroy()
  {
  }

  boolean ReadOK (byte[] buf, byte[] out, int out_pos, int len)
  {
   // Copies len bytes from buf at read_pos into out. On any bounds failure it returns
   // false and changes neither read_pos nor out.
   if (len < 0 || read_pos < 0 || read_pos + len > buf.length || out_pos < 0 || out_pos + len > out.length)
     return false;
   for (int j = 0; j < len; j++) 
    out[out_pos+j] = buf[read_pos+j];
   read_pos += len;
   return true;
  }

  /**
   * Replaces the default update, which clears the background first; this one only redraws inside
   * the base image's bounds.
   */
  public void update (Graphics g)
  {
   g.clipRect (0, 0, baseImage.getWidth(this), baseImage.getHeight(this));
   paint(g);
  }

  public String getAppletInfo()
  {
   return "Name: PolyMap 1.2\r\n" + "Author: Sam Example\r\n" + "Copyright \u00a9 1996-1997";
  }

  /**
   * Decoder state kept across calls. read_pos is GetDataBlock's cursor into the whole file, and
   * the bit fields track nextCode's window.
   */
  int read_pos;
  boolean ZeroDataBlock;
  int curbit, lastbit, last_byte;
  boolean return_clear;
  boolean get_done;
  /**
   * Entry n is 2^n-1 and keeps the low n bits; for example, entry 9 is 511.
   */
  int maskTbl[] = { 0, 1, 3, 7, 15, 31, 63, 127, 255, 511, 1023, 2047, 4095,
		    8191, 16383, 32767 };
  /**
   * Bit window for nextCode: two bytes carried over from the previous block, then up to 255 bytes
   * of the current block.
   */
  byte[] buf = new byte[280];
  static final int MAX_LWZ_BITS = 12;
  int stack[], sp, code_size, set_code_size;
  int max_code, max_code_size;
  int clear_code, end_code;
  /**
   * table[0][c] is the prefix code of entry c, and table[1][c] is its last byte.
   */
  int[][] table = new int[2][1<<MAX_LWZ_BITS];
  int firstcode, oldcode;
  boolean inited;

  /**
   * Must run before decoding. Example: input_code_size 8 gives clear_code 256 and end_code 257;
   * codes start 9 bits wide and the first free entry is 258, with the width growing when that
   * entry reaches 512.
   */
  void initLWZ (int input_code_size)
  {
   set_code_size = input_code_size;
   code_size = set_code_size+1;
   clear_code = 1<<set_code_size;
   end_code = clear_code + 1;
   max_code_size = 2*clear_code;
   max_code = clear_code + 2;

   lastbit = 0;
   curbit = 0;

   last_byte = 2;

   get_done = false;

   // Makes the first nextCode return clear_code, so nextLWZ sets up the table before any data
   // code.
   return_clear = true;

   stack = new int[8192];
   sp = 0;
  }

  /**
   * Returns the next code_size-bit code, least significant bit first, or -1 once the blocks run
   * out.
   */
  int nextCode (byte[] data, int code_size)
  {
   int ret;
   if (return_clear)
     {
      return_clear = false;
      return clear_code;
     }
   int end = curbit+code_size;

   if (end >= lastbit)
     {
      int count;
      if (get_done)
	 {
	  if (curbit >= lastbit)
	    System.out.println ("ran off the end of my bits \r\n");
	  return -1;
	 }
      // Keeps the old window's last two bytes at the front so a code that straddles blocks stays
      // contiguous; curbit is moved back so they count as bits 0 to 15.
      buf[0] = buf[last_byte-2];
      buf[1] = buf[last_byte-1];

      if ((count = GetDataBlock (data, buf, 2)) <= 0)
	{
	 get_done = true;
	 if (count < 0)
	   count = 0;
	}
      last_byte = 2 + count;
      // Example: after a 255-byte block lastbit is 2056, so curbit 2050 becomes 2050-2056+16 = 10.
      curbit = (curbit - lastbit) + 16;
      lastbit = (2+count)*8 ;

      end = curbit + code_size;
     }
   // A code of up to 12 bits spans at most three bytes. Example: curbit 20 and code_size 9 use
   // bytes 2 and 3, shifted right 4 and masked to 9 bits.
   int j = end / 8;
   int i = curbit / 8;

   if (i == j)
     ret = (int)buf[i] & 0xff;
   else
     if (i + 1 == j)
       ret = (int)(buf[i]&0xff) | ((int)buf[i + 1]&0xff)<<8;
     else
       ret = (int)(buf[i]&0xff) | ((int)(buf[i + 1]&0xff)<<8) | ((int)(buf[i + 2]&0xff)<<16);

   ret = (ret >> (curbit%8)) & maskTbl[code_size];

   curbit += code_size;
   return ret;
  }

  /**
   * Decodes until it has one output byte and leaves the rest of the string on the stack for
   * readLWZ. Returns -2 on an end code or on corrupt data.
   */
  int nextLWZ(byte[] buf)
  {
   int code, incode;

   while ((code = nextCode(buf, code_size)) >= 0)
     {
      if (code == clear_code)
	{
	 // A clear_code of 4096 or more would leave no free room in the 4096-entry table.
	 if (clear_code >= (1<<MAX_LWZ_BITS))
	   {
	    System.out.println ("Gif Error: probable corrupt gif.");
	    return -2;
	   }

	 int i;
	 for (i = 0; i < clear_code; ++i)
	   {
	    table[0][i] = 0;
	    table[1][i] = i;
	   }

	 for (; i < (1<<MAX_LWZ_BITS); ++i) table[1][i] = table[0][i] = 0;

	 code_size = set_code_size+1;
	 max_code_size = 2*clear_code;
	 max_code = clear_code+2;
	 sp = 0;
	 // Repeated clear codes are skipped; the first real code is a literal and is returned as it
	 // is.
	 do
	   {
	    firstcode = oldcode = nextCode(buf, code_size);
	   }
	 while (firstcode == clear_code);

	 return firstcode;
	}

      if (code == end_code)
	{
	 byte[] buf1 = new byte[260];
	 int count;

	 if (ZeroDataBlock)
	   {
	    System.out.println ("Gif Error?  ZeroDataBlock");
	    return -2;
	   }
	 // Drains the remaining data blocks up to the zero-length one.
	 while ((count = GetDataBlock(buf, buf1, 0)) > 0)
	   ;

	 if (count != 0)
	   System.out.println ("missing EOD in data stream (common occurence)");
	 System.out.println ("GIF:  code==end_code");
	 return -2;
	}

      incode = code;

      // A code not yet in the table stands for oldcode's string followed by that string's first
      // byte, so that byte is pushed and expansion continues from oldcode.
      if (code >= max_code)
	{
	 stack[sp++] = firstcode;
	 code = oldcode;
	}

      // Follows prefix links down to a literal while pushing last bytes, so the stack holds the
      // string reversed and pops it in order.
      while (code >= clear_code)
	{
	 if (sp >= stack.length - 1)
	   {
	    System.out.println ("Gif Error: probable corrupt gif.");
	    return -2;
	   }
	 stack[sp++] = table[1][code];
	 if (code == table[0][code])
	   {
	    System.out.println ("circular table entry BIG ERROR");
	    return code;
	   }

	 code = table[0][code];
	}

      stack[sp++] = firstcode = table[1][code];

      // The new entry is the previous string plus this string's first byte. When max_code reaches
      // max_code_size the code width grows by one bit, up to 12.
      if ((code = max_code) < (1<<MAX_LWZ_BITS))
	{
	 table[0][code] = oldcode;
	 table[1][code] = firstcode;
	 ++max_code;

	 if ((max_code >= max_code_size) && (max_code_size < (1<<MAX_LWZ_BITS)))
 	  {
	   max_code_size *= 2;
	   ++code_size;
	  }
	}

      oldcode = incode;

      if (sp > 0)
	return stack[--sp];
     }

   return code;
  }

  int readLWZ(byte[] buf)
  {
   // Bytes left on the stack from an earlier string come first.
   if (sp > 0)
     return stack[--sp];
   return nextLWZ(buf);
  }

  void ReadPolymapData(byte[] buf, byte[] out, int count, int init_bits)
  {
   int c, out_pos = 0;
   initLWZ (init_bits);

   for (int i = 0; i < count; i++)
     {
      if ((c = readLWZ (buf)) < 0)
	{
	 System.out.println ("Skipping extra LWZ data");
	 return;
	}
      out[out_pos++] = (byte)c;
     }
  }

  /**
   * Decodes up to count bytes starting at read_pos and stops early on a negative result, so the
   * array may be shorter than count. An init_bits of 12 or more gives an empty array, which keeps
   * code_size within maskTbl's 16 entries.
   */
  private byte[] readPolymapBytes (byte[] buf, int count, int init_bits)
  {
   ByteArrayOutputStream out = new ByteArrayOutputStream();
   if (init_bits >= MAX_LWZ_BITS)
     return out.toByteArray();
   int c;
   initLWZ (init_bits);

   for (int i = 0; i < count; i++)
     {
      if ((c = readLWZ (buf)) < 0)
	{
	 System.out.println ("Skipping extra LWZ data");
	 break;
	}
      out.write (c);
     }
   return out.toByteArray();
  }

  /**
   * The marker at ppos is followed, after its seven bytes, by a 4-byte little-endian decoded
   * length, a byte holding the initial code size, and then the data blocks. Returns false on any
   * inconsistency.
   */
  boolean DoPolymap(byte[] buf, int ppos)
  {
   int head_pos = ppos + 7, datalen, init_bits;
   byte h[] = new byte[4];

   if (ppos < 0 || head_pos + 5 > buf.length)
     return false;

   h[0] = buf[head_pos++];
   h[1] = buf[head_pos++];
   h[2] = buf[head_pos++];
   h[3] = buf[head_pos++];

   // Example: bytes 10 02 00 00 give 0x0210, which is 528.
   datalen = ((int)h[0] & 0xff)
     | (((int)h[1]&0xff)<<8)
     | (((int)h[2]&0xff)<<16) |
     (((int)h[3]&0xff)<<24);

   init_bits = (int)buf[head_pos++] & 0xff;

   read_pos = head_pos;

   byte[] polymap_buf = readPolymapBytes(buf, datalen, init_bits);
   datalen = polymap_buf.length;

   if (datalen < 2)
     {
      System.out.println ("Corrupted Polymap data");
      return false;
     }

   h[0] = polymap_buf[0];
   h[1] = polymap_buf[1];

   // Decoded layout: a 16-bit object count, that many zero-terminated URLs, then the polygon
   // records.
   int numobjs = ((int)h[0] & 0xff) | ((int)(h[1]&0xff)<<8);

   if (numobjs <= 0) return false;

   pm = new MapObj();
   pm.pobj = new PolyObj[numobjs];
   pm.npobjs = numobjs;

   byte[] url = new byte[100];
   int bufptr = 2;
   int i = 0;
   int j;
   while (i < numobjs)
     {
      j = 0;
      // A URL longer than 100 bytes is rejected; one that reaches datalen without a zero still
      // counts as complete.
      while (bufptr < datalen && polymap_buf[bufptr] != 0)
	{
	 if (j >= url.length)
	   {
	    System.out.println ("Corrupted Polymap data");
	    return false;
	   }
	 url[j++] = polymap_buf[bufptr++];
	}
      bufptr++;
      pm.pobj[i] = new PolyObj();
      try
	{
	 // This String constructor sets each char's high byte to 0, so bytes map to chars one to one.
	 String surl = new String(url, 0, 0, j);
	 // A URL with one of these prefixes is taken as absolute; any other is resolved against
	 // baseurl.
	 if (surl.startsWith("http://") ||
	     surl.startsWith("file://") ||
	     surl.startsWith("ftp://") ||
	     surl.startsWith("gopher://") ||
	     surl.startsWith("news://"))
	     pm.pobj[i].url = new URL (surl).toString();
	 else
	   pm.pobj[i].url = new URL (baseurl, surl).toString();
	 }
       catch (Exception e)
	{
	 e.printStackTrace (); 
	 return false;
	}
      i++;
     }

   byte[] h4 = new byte[4];
   int objindex = NONE;
   int polyindex = NONE;
   int polybufadd = bufptr;

   // Each record is 0xffff, an object index and a polygon index, followed by x,y pairs, all as
   // 16-bit little-endian values, until the next 0xffff.
   while (polybufadd < datalen)
     {
      if (polybufadd + 1 >= datalen)
	break;
      h4[0] = polymap_buf[polybufadd];
      h4[1] = polymap_buf[polybufadd + 1];

      // terminator check
      if ((((int)h4[0]&0xff) | (((int)h4[1]&0xff)<<8)) == 0xffff)
	{
	 polybufadd+=2;
	 if (polybufadd + 4 > datalen)
	  {
	   System.out.println ("Corrupted Polymap data");
	   return false;
	  }
	 h4[0] = polymap_buf[polybufadd++];
	 h4[1] = polymap_buf[polybufadd++];
	 objindex = ((int)h4[0]&0xff) | ((int)h4[1]&0xff)<<8;
	 h4[0] = polymap_buf[polybufadd++];
	 h4[1] = polymap_buf[polybufadd++];
	 polyindex = ((int)h4[0]&0xff) | ((int)h4[1]&0xff)<<8;
	 // A polygon index above 0 must equal the object's current count, so polygons are appended in
	 // order; index 0 starts a fresh list.
	 if (objindex >= numobjs
	     || (polyindex > 0 && (pm.pobj[objindex].p == null
				   || polyindex != pm.pobj[objindex].nps)))
	  {
	   System.out.println ("Corrupted Polymap data");
	   return false;
	  }
	 if (polyindex > 0)
	  {
	   //allocate new poly
	   Poly[] tmpp = pm.pobj[objindex].p;
	   pm.pobj[objindex].p = new Poly[pm.pobj[objindex].nps + 1];
	   for (j=0; j<pm.pobj[objindex].nps; j++)
	     pm.pobj[objindex].p[j] = tmpp[j];
	   pm.pobj[objindex].nps++;
	  }
	 else
	  {
	   pm.pobj[objindex].nps = 1;
	   pm.pobj[objindex].p = new Poly[pm.pobj[objindex].nps];
	  }
	 pm.pobj[objindex].p[polyindex] = new Poly();
	 pm.pobj[objindex].p[polyindex].npts = 0;
	 continue;
	}
      else
	if (objindex < 0 || polyindex < 0)
	 {
	  System.out.println ("Corrupted Polymap data");
	  return false;
	 }

      if (polybufadd < datalen)
	{
	 h4[0] = polymap_buf[polybufadd];
	 h4[1] = polymap_buf[polybufadd + 1];
	 int x = ((int)h4[0]&0xff)| ((int)(h4[1]&0xff)<<8);
    
	 while (polybufadd < datalen && x != 0xffff)
	  {
	   // With fewer than four bytes left no full pair remains, so parsing ends.
	   if (polybufadd + 3 >= datalen)
	    {
	     polybufadd = datalen;
	     break;
	    }
	   polybufadd+=2;

	   // allocate new vertex
	   if (pm.pobj[objindex].p[polyindex].npts > 0)
	    {
	     Point[] tmppoly = pm.pobj[objindex].p[polyindex].pt;
	     pm.pobj[objindex].p[polyindex].pt = new Point[pm.pobj[objindex].p[polyindex].npts + 1];
	     for (j=0; j<pm.pobj[objindex].p[polyindex].npts; j++)
	       pm.pobj[objindex].p[polyindex].pt[j] = tmppoly[j];
	     pm.pobj[objindex].p[polyindex].npts++;
	    }
	   else
	    {
	     pm.pobj[objindex].p[polyindex].npts = 1;
	     pm.pobj[objindex].p[polyindex].pt = new Point[pm.pobj[objindex].p[polyindex].npts];
	    }

	   pm.pobj[objindex].p[polyindex].pt[pm.pobj[objindex].p[polyindex].npts - 1] = new Point ();
	   pm.pobj[objindex].p[polyindex].pt[pm.pobj[objindex].p[polyindex].npts - 1].x = x;

	   h4[0] = polymap_buf[polybufadd++];
	   h4[1] = polymap_buf[polybufadd++];
	   x = ((int)h4[0]&0xff)| ((int)(h4[1]&0xff)<<8);
	   pm.pobj[objindex].p[polyindex].pt[pm.pobj[objindex].p[polyindex].npts - 1].y = x;
	   if (polybufadd+1 >= datalen)
	     break;
	   h4[0] = polymap_buf[polybufadd];
	   h4[1] = polymap_buf[polybufadd + 1];
	   x = ((int)h4[0]&0xff)| ((int)(h4[1]&0xff)<<8);
	  }
	}
     }
   return true;
  }

  /**
   * Reads one length-prefixed block into out at bufptr. Returns its length (0 to 255), or -1 when
   * the size byte or the data would run past buf.
   */
  int GetDataBlock(byte[] buf, byte[] out, int bufptr)
  {
   byte[] buff = new byte[1];
   buff[0] = 0;

   if (!ReadOK(buf, buff, 0, 1))
    {
     System.out.println ("error in getting DataBlock size");
     return -1;
    }
   // nextLWZ checks this at end_code and reports an error when the last block read was empty.
   ZeroDataBlock = (((int)buff[0]&0xff) == 0);
   if (((int)buff[0]&0xff) != 0 && !ReadOK(buf, out, bufptr, (int)buff[0]&0xff))
    {
     System.out.println ("error in reading DataBlock\r\n");
     return -1;
    }

   return (int)buff[0]&0xff;
  }

  public void init()
  {
   baseImage = getImage (getDocumentBase(), getParameter("img"));
   tracker = new MediaTracker (this);
   tracker.addImage (baseImage, 0);

   String color;

   // Hex RGB; for example, ff0000 gives red. An absent or unparsable value gives blue.
   if ((color = getParameter ("color")) != null)
    {
     try
      {
       Integer i = Integer.valueOf (color, 16);
       highlight_color = new Color (i.intValue());
      }
     catch (NumberFormatException e)
      {
       highlight_color = Color.blue;
      }
    }
   else
    {
     highlight_color = Color.blue;
    }

   if ((which_window = getParameter("target")) == null)
     which_window = "_self";

   String h;
   if ((h = getParameter("highlight")) != null)
    if (h.equalsIgnoreCase("off"))
      highlight = false;
	  
   String sbaseurl;
   if ((sbaseurl=getParameter("baseurl")) == null)
     baseurl = getDocumentBase();
   else
    {
     try
      {
       baseurl = new URL(sbaseurl);
      }
     catch (Exception e)
      {
       e.printStackTrace();
      }
    }   
   System.out.println ("sbaseurl: "+sbaseurl);
   System.out.println ("baseurl: "+baseurl);

   ByteArrayOutputStream concat;
   int i;
   try
   {
      String img;
      int pos=0;
      while ((i=getDocumentBase().toString().indexOf('/',pos)) != -1)
	pos = i+1;
      char[] sbase = new char[pos+1];
      getDocumentBase().toString().getChars(0, pos, sbase, 0);
      String base = new String(sbase, 0, pos);
      img = new URL(getDocumentBase(), getParameter("img")).toString();
      System.out.println ("base: "+base+" img: "+getParameter("img"));
      System.out.println ("full img url: "+img);
      showStatus ("Polymap Applet. Copyright \u00a9 1996-1997 Sam Example.");
      
      InputStream is = new URL(img).openStream();
      byte buf[] = new byte[1024];
      int l;
      concat = new ByteArrayOutputStream();
      
      l = is.read (buf, 0, buf.length);
      concat.write(buf, 0, l);
      while (l > 0)
	{
	 l = is.read (buf, 0, buf.length);
	 if (l <= 0)
	   break;
	 concat.write(buf, 0, l);
	}
      is.close();

      // toString(0) maps each byte to one char, so the index is the marker's byte offset. An
      // offset of 0 counts as not found.
      i = concat.toString(0).indexOf ("PMAP1.0");
      if (i > 0)
	System.out.println ("Location of PMAP: "+i);
    }
  catch (Exception e)
    {
      e.printStackTrace();
      return;
    }

      if (i > 0)
       {
	byte[] file_buf = concat.toByteArray();
	new String(file_buf, 0, i, 20);

	  if (!DoPolymap(file_buf, i))
	    return;
          byte[] wh = new byte[2];
          int w, he;
          // Width and height are 16-bit little-endian values at file bytes 6 to 9.
          wh[0] = file_buf[6];
          wh[1] = file_buf[7];
          w = ((int)wh[0]&0xff) | ((int)(wh[1]&0xff)<<8);
          wh[0] = file_buf[8];
          wh[1] = file_buf[9];
          he = ((int)wh[0]&0xff) | ((int)(wh[1]&0xff)<<8);

          System.out.println ("WxH "+w+'x'+he);

          // Example: a width of 300 gives 300/40+1 = 8 columns, covering x from 0 to 319.
          bbox_nx = w / bbox_xstep + 1;
          bbox_ny = he / bbox_ystep + 1;

	  bbox = new Vector[bbox_ny][bbox_nx];
	  
	  for (int j=0; j<bbox_ny; j++)
	    for (int k2=0; k2<bbox_nx; k2++)
	      bbox[j][k2] = new Vector();

	  System.out.println ("Number of Objects: " + pm.npobjs);

	  //allocate point arrays

	  for (int k1 = pm.npobjs - 1; k1 >= 0; k1--)
	    {
	     int nps = pm.pobj[k1].nps;
	       
	     for (int j = 0; j < nps; j++)
	       {
		int npts = pm.pobj[k1].p[j].npts;
		int[] xs = new int[npts];
		int[] ys = new int[npts];
		
		for (int k3 = 0; k3 < npts; k3++)
		  {
		   xs[k3] = pm.pobj[k1].p[j].pt[k3].x;
		   ys[k3] = pm.pobj[k1].p[j].pt[k3].y;
		  }
		
		pm.pobj[k1].p[j].pol = new Polygon(xs, ys, npts);
		current_polygon = pm.pobj[k1].p[j].pol;
		
		Rectangle r = current_polygon.getBoundingBox();

		// Example: r.x 85 and width 50 give columns 2 to 3; cells beyond the grid are skipped.
		int bbx1 = r.x/bbox_xstep;
		int bbx2 = (r.x + r.width)/bbox_xstep;
		int bby1 = r.y/bbox_ystep;
		int bby2 = (r.y + r.height)/bbox_ystep;
		
		for (int bby = bby1; bby <= bby2 && bby < bbox_ny; bby++)
		  for (int bbx = bbx1; bbx <= bbx2 && bbx < bbox_nx; bbx++)
		    bbox[bby][bbx].addElement (new Point(k1, j));

		if (!highlight) continue;
		
		// The same vertices shifted by the box origin, to match the cropped image's coordinates.
		Polygon imgpol = new Polygon(current_polygon.xpoints,
					     current_polygon.ypoints,
					     current_polygon.npoints);

		for (int k = 0; k < current_polygon.npoints; k++)
		  {
		   imgpol.xpoints[k] -= r.x;
		   imgpol.ypoints[k] -= r.y;
		  }

		// Fewer than three points enclose no area, so no highlight image is built.
		if (current_polygon.npoints < 3)
		  {
		   pm.pobj[k1].p[j].highlight_image = null;
		   continue;
		  }

		// Crops the base image to the box, then brightens the pixels inside imgpol.
		CropImageFilter crf = new CropImageFilter(r.x, r.y,
							  r.width,
							  r.height);

		FilteredImageSource ofis = new FilteredImageSource (baseImage.getSource(), crf);

		HighlightImageFilter hlfil = new HighlightImageFilter (r.width, r.height, imgpol, this);

		FilteredImageSource fis = new FilteredImageSource (createImage(ofis).getSource(), hlfil);
		pm.pobj[k1].p[j].highlight_image = createImage (fis);

		MediaTracker mt = new MediaTracker (this);
		mt.addImage (pm.pobj[k1].p[j].highlight_image, 0);
		// Waits for each highlight image so that mouse moves draw finished images.
		try { mt.waitForID (0); } catch (Exception ex) {ex.printStackTrace();}
	       }
	   }
       }

  }

  public boolean mouseMove (Event evt, int x, int y)
  {

   // Until the base image has loaded, only a loading message is shown; passing true also starts
   // the load.
   if (tracker.statusID(0, true) != MediaTracker.COMPLETE)
    {
     showStatus ("Loading image");
     return true;
    }
    
   try
     {
      // pm stays null when init found no map data; the exception that follows is reported as no
      // data.
      if (pm.npobjs <= 0)
	return true;
     }
   catch (Exception e)
     {  
      showStatus ("No Polymap data");
      return true;
     }

   // Example: x 130 and y 95 give column 3, row 2.
   int xidx = x/bbox_xstep, yidx = y/bbox_ystep;
   // Outside the grid there is no cell to test, so the previous highlight is removed below.
   boolean ingrid = xidx < bbox_nx && yidx < bbox_ny;
   
   for (int i=0; ingrid && i<bbox[yidx][xidx].size(); i++) 
    {
     Point entry=(Point)bbox[yidx][xidx].elementAt(i);
     Polygon pp = pm.pobj[entry.x].p[entry.y].pol;
     if (pp.inside(x,y) == true)
      {
       // Only a change of polygon redraws, so moving within one polygon draws nothing.
       if (current_obj != entry.x || current_poly != entry.y)
	{
	 erase_object ();
	 current_obj = entry.x;
	 current_poly = entry.y;
	 current_polygon = pp;
	 if (highlight) highlight_image = pm.pobj[current_obj].p[current_poly].highlight_image;
	 draw_object ();
	 showStatus (pm.pobj[current_obj].url);
	}
       return true;
      }
    }
   
   if (current_obj !=NONE && current_poly != NONE)
    {
     erase_object ();
     showStatus ("Ready");
     current_obj = NONE;
     current_poly = NONE;
    }

   return true;
  }


  /**
   * Selects the polygon under the press, so mouseUp opens that object's URL.
   */
  public boolean mouseDown (Event evt, int x, int y)
  {
   mouseMove (evt, x, y);
   return true;
  }
}
