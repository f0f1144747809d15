import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageCache {
    private static Vector cache;
    public Image image;
    public String name;
    /**
     * Width and height are accepted but not kept.
     */
    private ImageCache(String name, int w, int h, Image i) {
        this.name = name;
        image = i;
    }

    // initialize cache
    public static final void reset() {
        cache = new Vector();
    }

    // check if name exists in cache
    public static final ImageCache find(String name) {
        ImageCache image;
        for (Enumeration e = cache.elements(); e.hasMoreElements(); ) {
            // Linear search over cached entries; cost grows with the number of distinct images.
            if ((image = (ImageCache)e.nextElement()).name.compareTo(name) == 0) {
                return image;
            }
        }
        return null;
    }

    // return image by name, load if needed
    public static final Image getImage(String name) {
        ImageCache image;
        // A failed load leaves image null, so the following dereference throws for a missing file.
        if ((image = find(name)) == null) {
            try {
                // if requested image doesn't exist, add it to ImageCache vector
                Image img;
                // Names are mapped to "/name.png" at the resource root.
                int w = (img = Image.createImage(name.getClass().getResourceAsStream("/" + name + ".png"))).getWidth();
                int h = img.getHeight();
                image = new ImageCache(name, w, h, img);
                cache.addElement(image);
            } catch (Exception e) {
                System.out.println("Error loading image GameImage :: createImage(String) " + name);
            }
        }
        return image.image;
    }

    // draw image by name at x, y
    public static final void drawImage(Graphics g, String name, int x, int y) {
        g.drawImage(getImage(name), x, y, Graphics.TOP | Graphics.LEFT);
    }
}
