/*
 * Holds shared IDE constants: the default syntax word lists, window geometry, font, insets, file
 * extensions, and icons loaded from the classpath. Every field is static and final and is set when
 * the class is first initialised, so the screen size query and every resource lookup run at that
 * moment. getResource throws on a missing file, so one absent icon or help page makes class
 * initialisation fail and none of these constants can be used.
 */
package ssw.mj.ide;

import java.awt.Font;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.io.File;
import java.net.URL;

import javax.swing.ImageIcon;

/**
 * Constants for the IDE.
 */
class Const
{
    // default syntax
    static final String defaultKeywords =
        "break,class,do,else,final,if,new,print,program,read,return,void,while";
    /**
     * Each list is a single comma-separated string, so any code reading it has to split it on
     * commas.
     */
    static final String defaultSymbols = "int,char,null,chr,ord,len";

    // default values
    static final Font defaultFont = new Font("Monospaced", Font.PLAIN, 12);
    /**
     * A Rectangle holds x, y, width and height in pixels, so the main frame is 730 by 545 at (102,
     * 96). Config copies this rectangle as its default bounds.
     */
    static final Rectangle defaultBounds = new Rectangle(102, 96, 730, 545);
    static final Rectangle helpBounds = new Rectangle(127, 121, 476, 460);
    static final File defaultFile = new File("");
    /**
     * Insets are top, left, bottom and right, so textInsets leaves a 5 pixel margin on every side.
     */
    static final Insets defaultInsets = new Insets(0, 0, 0, 0);
    static final Insets textInsets = new Insets(5, 5, 5, 5);

    // miscellaneous
    static final Rectangle screen = new Rectangle(Toolkit.getDefaultToolkit().getScreenSize());

    // extensions and coding
    static final String extGif = ".gif";
    /**
     * The extensions include the leading dot so they can be appended directly to a base name.
     * formatPng has no dot and names an image format.
     */
    static final String extObj = ".obj";
    static final String extPng = ".png";
    static final String extSrc = ".mj";
    static final String extTxt = ".txt";
    static final String eol = "\n";
    static final String formatPng = "png";

    // resources
    static final String resourcePath = "ssw/mj/ide/resources/";
    /**
     * The help page is resolved during class initialisation, so a missing help.html throws at that
     * point.
     */
    static final URL helpURL = getResource("help.html");

    // IDE icons
    static final ImageIcon arrangeIcon = getResourceImage("arrange.gif", "Arrange Windows");
    static final ImageIcon boldIcon = getResourceImage("bold.gif", "Bold");
    static final ImageIcon colorIcon = getResourceImage("color.gif", "Syntax colors");
    static final ImageIcon compileIcon = getResourceImage("compile.gif", "Compile");
    static final ImageIcon configIcon = getResourceImage("config.gif", "Configuration");
    static final ImageIcon continueIcon = getResourceImage("continue.gif", "Continue");
    static final ImageIcon dumpIcon = getResourceImage("dump.gif", "Dump Symbol Table Text");
    static final ImageIcon fetchIcon = getResourceImage("fetch.gif", "Fetch Symbol Table");
    static final ImageIcon frameIcon = getResourceImage("frame.gif", "Frame");
    static final ImageIcon fontIcon = getResourceImage("font.gif", "Font");
    static final ImageIcon helpIcon = getResourceImage("help.gif", "Help");
    static final ImageIcon indentIcon = getResourceImage("indent.gif", "Indent");
    static final ImageIcon italicIcon = getResourceImage("italic.gif", "Italic");
    static final ImageIcon newIcon = getResourceImage("new.gif", "New");
    static final ImageIcon nextIcon = getResourceImage("next.gif", "Next Scope");
    static final ImageIcon openIcon = getResourceImage("open.gif", "Open");
    static final ImageIcon parentIcon = getResourceImage("parent.gif", "Parent Scope");
    static final ImageIcon previousIcon = getResourceImage("previous.gif", "Previous Scope");
    static final ImageIcon runIcon = getResourceImage("run.gif", "Run");
    static final ImageIcon saveIcon = getResourceImage("save.gif", "Save");
    static final ImageIcon selectIcon = getResourceImage("select.gif", "Select Window");
    /**
     * The splash image is the only JPEG, and every other icon here is a GIF.
     */
    static final ImageIcon splashIcon = getResourceImage("splash.jpg", "Splash");
    static final ImageIcon stopIcon = getResourceImage("stop.gif", "Stop");
    static final ImageIcon unindentIcon = getResourceImage("unindent.gif", "Unindent");
    static final ImageIcon underlineIcon = getResourceImage("underline.gif", "Underline");



    // Returns the specified system resource.

    private static URL getResource(String fileName)
    {
        // The lookup uses the system class loader, so the resources folder must be on the
        // application classpath. A null result becomes a RuntimeException that names the file.
        URL url = ClassLoader.getSystemResource(resourcePath + fileName);
        if (url == null) throw new RuntimeException("Resource not found: " + fileName);
        return url;
    }



    // Returns an ImageIcon for the specified system resource.

    private static ImageIcon getResourceImage(String fileName, String description)
    {
        // The description string is stored as the icon's description.
        return new ImageIcon(getResource(fileName), description);
    }
}
