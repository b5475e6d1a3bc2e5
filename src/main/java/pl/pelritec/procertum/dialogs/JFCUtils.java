/*
 * Swing and AWT helpers for placing windows on screen and for loading images from the class path.
 * Every positioning method measures against getUsableScreenBounds. That method starts from the
 * bounds of a graphics configuration, by default the one of the window that owns keyboard focus,
 * and trims them by insets from a system property, by a taskbar height, or by the toolkit's screen
 * insets. getComponentSize falls back through the preferred, minimum and maximum sizes, so a
 * component that has not been laid out yet still gets a nonzero size to center. Images come either
 * as an Image from the static loadImage or as an ImageIcon from
 * getInstance().getIconFromClassLoader.
 */
package pl.pelritec.procertum.dialogs;

import java.awt.AWTError;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.StringTokenizer;

import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.commons.lang.SystemUtils;

@SuppressWarnings("HardcodedFileSeparator")
public class JFCUtils
{
    private static Logger logger = LoggerFactory.getLogger(JFCUtils.class);


    /**
     * Centers the component on the usable area of the focused screen. A dimension larger than the
     * screen is clamped only for this calculation, so that side of the component lands on the
     * screen's origin; the component itself is not resized.
     */
    public static void centerOnScreen(Component component)
    {
        Dimension screenSize;
        Point screenOrigin = new Point(0, 0);
        final Dimension compSize;

        try
        {
            // The bounds lookup reads system properties, so it runs inside doPrivileged with this
            // class's permissions.
            Rectangle screenBounds = (Rectangle) AccessController.doPrivileged(
                    new PrivilegedAction<Object>()
                    {
                        public Object run()
                        {
                            return getUsableScreenBounds();
                        }
                    });
            screenSize = screenBounds.getSize();
            screenOrigin = screenBounds.getLocation();
        }
        catch (AWTError e)
        {
            // With no usable display, a 640x480 area is assumed, and the origin stays at the (0,
            // 0) it was given above.
            screenSize = new Dimension(640, 480);
        }

        compSize = getComponentSize(component);
        if (compSize.height > screenSize.height)
        {
            compSize.height = screenSize.height;
        }

        if (compSize.width > screenSize.width)
        {
            compSize.width = screenSize.width;
        }

        // Example: a 1920x1040 screen at (0, 0) and a 400x300 component give a location of (760, 370).
        component.setLocation(screenOrigin.x + (screenSize.width / 2) - (compSize.width / 2),
                screenOrigin.y + (screenSize.height / 2) - (compSize.height / 2));
    }


    /**
     * With a null parent, or when running as an applet, this falls back to centerOnScreen.
     * Otherwise it centers the window on the parent and then keeps it inside the focused screen's
     * usable area; for example, a parent at (100, 100) sized 800x600 and a window sized 400x300
     * give (300, 250).
     */
    public static void centerOnParent(Component parent, Component window)
    {
        logger.trace("centerOnParent start");

        if (parent != null && !SystemUtils.IS_APPLET)
        {
            logger.trace("parent != null");

            Dimension parentDim = getComponentSize(parent);
            Dimension windowDim = getComponentSize(window);
            Rectangle screenDim = getUsableScreenBounds(
                    getFocusedGraphicsConfiguration());

            logger.trace("parentSize = " + parentDim.toString());
            logger.trace("parent location x = " + parent.getLocation().x +
                    ", y = " + parent.getLocation().y);
            logger.trace("windowSize = " + windowDim.toString());
            logger.trace("window location x = " +
                    window.getLocation().x + ", y = " +
                    window.getLocation().y);
            logger.trace("screenSize = " + screenDim.toString());

            int newLocX = parent.getLocation().x +
                    (parentDim.width / 2) -
                    (windowDim.width / 2);
            int newLocY = parent.getLocation().y +
                    (parentDim.height / 2) -
                    (windowDim.height / 2);
            logger.trace("x = " + newLocX + ", y = " + newLocY);

            // The right and bottom edges are clamped before the left and top, so when the window
            // is wider or taller than the screen it ends up pinned at the screen's left or top edge.
            if ((newLocX + windowDim.width) > screenDim.x + screenDim.width)
            {
                newLocX = screenDim.x + screenDim.width - windowDim.width;
            }

            if (newLocX < screenDim.x)
            {
                newLocX = screenDim.x;
            }

            if ((newLocY + windowDim.height) > screenDim.y + screenDim.height)
            {
                newLocY = screenDim.y + screenDim.height - windowDim.height;
            }

            if (newLocY < screenDim.y)
            {
                newLocY = screenDim.y;
            }

            logger.trace("x = " + newLocX + ", y = " + newLocY);
            window.setLocation(newLocX, newLocY);
        }
        else
        {
            logger.trace("parent == null lub jestesmy w aplecie");
            centerOnScreen(window);
        }

        logger.trace("centerOnParent end");
    }


    /**
     * Returns a point offset from the location of c's root window, kept on the usable screen. offX
     * and offY are unboxed, so they must be non-null. For example, on a 1920x1040 screen at (0,
     * 0), a root sized 800x600 at (100, 100) with offsets 20 gives (120, 120); the same root at
     * (1200, 100) gives x = 1120, because 800 + 20 + 1200 exceeds 1920.
     */
    public static Point getCascadeLocation(Component c, Integer offX, Integer offY)
    {
        Point retPoint = new Point(0, 0);

        Component parent = SwingUtilities.getRoot(c);

        Point curPoint = parent.getLocation();

        Rectangle screenDim = JFCUtils.getUsableScreenBounds(
                JFCUtils.getFocusedGraphicsConfiguration());

        Dimension parentDim = parent.getSize();

        if (((parentDim.width + offX) + curPoint.x) > screenDim.x + screenDim.width)
        {
            retPoint.x = screenDim.x + screenDim.width - parentDim.width;
        }
        else
        {
            // A root window that starts off-screen to the left snaps to the screen's left edge, and
            // the offset is dropped.
            if (curPoint.x < screenDim.x)
            {
                retPoint.x = screenDim.x;
            }
            else
            {
                retPoint.x = curPoint.x + offX;
            }
        }

        if (((parentDim.height + offY) + curPoint.y) > screenDim.y + screenDim.height)
        {
            // On bottom overflow, the root's bottom edge is placed a further 60 pixels above the
            // bottom of the usable area.
            retPoint.y = screenDim.y + screenDim.height - parentDim.height - 60;
        }
        else
        {
            retPoint.y = curPoint.y + offY;
        }

        return retPoint;
    }


    /**
     * The name is resolved by the class loader, so it is a class-path path with no leading slash.
     * A missing resource yields an image built from an empty byte array rather than null.
     * Toolkit.createImage returns at once and loads the pixels later.
     */
    public static Image loadImage(String name)
    {
        logger.debug("Wczytywanie obrazka: " + name);
        Image result;
        ClassLoader cl = JFCUtils.class.getClassLoader();

        URL url = cl.getResource(name);

        if (url != null)
        {
            logger.debug("Wczytywanie obrazka z URL: {}", url);
            result = Toolkit.getDefaultToolkit().createImage(url);
            logger.debug("Wczytano obrazek: " + name);
        }
        else
        {
            logger.warn("Nie udało się wczytać obrazka: {}", name);
            result = Toolkit.getDefaultToolkit().createImage(new byte[0]);
        }

        return result;
    }


    /**
     * Each call creates a new instance; the instance is only needed to call
     * getIconFromClassLoader.
     */
    public static JFCUtils getInstance()
    {
        return new JFCUtils();
    }


    /**
     * Returns null when the resource is missing or cannot be read. The stream is closed before returning.
     */
    public ImageIcon getIconFromClassLoader(String name)
    {
        InputStream istream = null;
        ImageIcon imageIcon = null;
        try
        {
            ClassLoader cl = getClass().getClassLoader();
            istream = cl.getResourceAsStream(name);
            if (istream != null)
            {
                // The whole resource is read into memory, and the icon is built from those bytes.
                byte[] imageData = IOUtils.toByteArray(istream);
                imageIcon = new ImageIcon(imageData);
            }
        }
        catch (IOException ex)
        {
            logger.error("",ex);
        }
        finally
        {
            IOUtils.closeQuietly(istream);
        }

        return imageIcon;
    }


    /**
     * Returns the first of the actual, preferred, minimum and maximum sizes whose width and height
     * are both nonzero; if none qualifies, the maximum size is returned unchecked. For example, an
     * unpacked frame sized 0x0 with a preferred size of 400x300 yields 400x300. A null component
     * throws IllegalArgumentException.
     */
    public static Dimension getComponentSize(Component c)
    {
        Dimension compSize;
        if (c == null)
        {
            throw new IllegalArgumentException("Component is null");
        }

        compSize = c.getSize();
        if ((compSize.width != 0) && (compSize.height != 0))
        {
            return compSize;
        }

        compSize = c.getPreferredSize();
        if ((compSize.width != 0) && (compSize.height != 0))
        {
            return compSize;
        }

        compSize = c.getMinimumSize();
        if ((compSize.width != 0) && (compSize.height != 0))
        {
            return compSize;
        }

        compSize = c.getMaximumSize();
        if ((compSize.width != 0) && (compSize.height != 0))
        {
            return compSize;
        }

        return compSize;
    }


    /**
     * Uses the graphics configuration of the window that holds keyboard focus, so positioning
     * follows that window's screen. With no focus owner, or no window above it, the default
     * screen's default configuration is used.
     */
    private static GraphicsConfiguration getFocusedGraphicsConfiguration()
    {
        KeyboardFocusManager kfm = KeyboardFocusManager.getCurrentKeyboardFocusManager();
        Component focused = kfm.getFocusOwner();
        if (focused != null)
        {
            Window w = SwingUtilities.getWindowAncestor(focused);
            if (w != null)
            {
                return w.getGraphicsConfiguration();
            }
        }

        return GraphicsEnvironment.getLocalGraphicsEnvironment()
                .getDefaultScreenDevice().getDefaultConfiguration();
    }


    public static Rectangle getUsableScreenBounds()
    {
        return getUsableScreenBounds(getFocusedGraphicsConfiguration());
    }


    /**
     * A null gc means the default screen.
     */
    public static Rectangle getUsableScreenBounds(GraphicsConfiguration gc)
    {
        if (gc == null)
        {
            gc = GraphicsEnvironment.getLocalGraphicsEnvironment().
                    getDefaultScreenDevice().getDefaultConfiguration();
        }

        // sb is a fresh copy, so the adjustments below change only the returned rectangle.
        final Rectangle sb = new Rectangle(gc.getBounds());
        // When this property is set, it takes precedence over both other sources. It must hold
        // four integers separated by commas or spaces, in the order top, left, bottom, right; any
        // other token count leaves the bounds untouched.
        final String propValue = System.getProperty("netbeans.screen.insets");
        if (propValue != null)
        {
            StringTokenizer tok = new StringTokenizer(propValue, ", ");
            if (tok.countTokens() == 4)
            {
                try
                {
                    // The top and left insets replace the screen's origin rather than adding to
                    // it. For example, "0,0,30,0" on a 1920x1080 screen gives (0, 0, 1920, 1050).
                    // A bad number part-way through leaves the fields already assigned changed.
                    sb.y = Integer.parseInt(tok.nextToken());
                    sb.x = Integer.parseInt(tok.nextToken());
                    sb.height -= sb.y + Integer.parseInt(tok.nextToken());
                    sb.width -= sb.x + Integer.parseInt(tok.nextToken());
                }
                catch (NumberFormatException e)
                {
                    logger.warn("", e);
                }
            }
        }
        else
        {
            // The taskbar height only shrinks the height; the origin and width stay as they are.
            String prop = System.getProperty("netbeans.taskbar.height");

            if (prop != null)
            {
                // The number in prop is parsed; a value that is not a number leaves the height as is.
                try
                {
                    sb.height -= Integer.parseInt(prop.trim());
                }
                catch (NumberFormatException e)
                {
                    logger.warn("", e);
                }
            }
            else
            {
                try
                {
                    // For example, a 40-pixel taskbar at the bottom of a 1920x1080 screen gives a
                    // height of 1040. If the toolkit throws, the full screen bounds are returned.
                    Insets si = Toolkit.getDefaultToolkit().getScreenInsets(gc);
                    sb.y += si.top;
                    sb.x += si.left;
                    sb.height -= si.top + si.bottom;
                    sb.width -= si.left + si.right;
                }
                catch (Exception e)
                {
                    logger.warn("", e);
                }
            }
        }

        return sb;
    }
}
