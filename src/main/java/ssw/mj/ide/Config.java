package ssw.mj.ide;

import java.awt.Color;
import java.awt.Font;
import java.awt.Rectangle;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

/**
 * The IDE's configuration.
 */
class Config implements Serializable, Cloneable
{
    // syntax styles
    static final int plain = 0;
    /**
     * These indexes select entries in both styles and styleNames, so nStyles must match the length
     * of each.
     */
    static final int keyword = 1;
    static final int symbol = 2;
    static final int identifier = 3;
    static final int number = 4;
    static final int charConst = 5;
    static final int comment = 6;
    static final int nStyles = 7;
    static final String[] styleNames = {
        "Default", 	//         0
        "Keywords",  // 1
        "Symbols", 	//  2
        "Identifiers",//  3
        "Numbers", 	//   4
        "Literals", 	//    5
        "Comments" };  //      6
    // program output
    static final int textArea = 1; // a TextArea
    static final int console = 2; // a Console
    static final int both = 3; // both components
    /**
     * Resolved against the process's working directory. Every field must stay serializable.
     * Changing the fields also changes the computed serialVersionUID, so older files then fail to
     * load and loadConfig falls back to defaults without a message.
     */
    private static final File configFile = new File("config.object");
    private static Config defaults = null;
    boolean singleWindow; // activate single window mode?
    boolean persistentInput; // put input in source text area?
    boolean debugOutput = false; // print debugging information?
    boolean useTab;
    boolean useRuntimeLimit; // enable runtime limit?
    boolean useOutputLimit; // enable output limit?
    boolean saveSource; // save files automatically when needed?
    boolean saveConfig; // store IDE configuration on exit?
    boolean checkBuffers; // check for modified buffers?
    int tab; // spaces per tab
    int runtimeLimit; // runtime limit (seconds)
    int outputLimit; // output limit (bytes)
    int output; // program output goes to
    int tabPlaceIn; // where will the Input window be placed?
    int tabPlaceOut; // where will the Out window be placed?
    int tabPlaceBrowser; // where will the Browser window be placed?
    int splitOrientation; // multi-window mode; horizontal or vertical orientation
    int dividerLocation; // multi-window mode; MJFrame area's width or height
    Rectangle bounds; // MJFrame's bounds
    Font font; // default font
    File directory; // IDE's work directory
    SimpleAttributeSet[] styles; // syntax styles


    // Returns the default configuration settings for the IDE.

    static Config defaults()
    {
        // Created on first call and shared afterwards. Callers that need a copy they can change
        // must use cloneConfig.
        return (defaults == null) ? (defaults = new Config()) : defaults;
    }



    // Reads a stored configuration file. Returns the default configuration if
    // no such file exists or if something goes wrong during reading.

    static Config loadConfig()
    {
        // The IOException branch also covers a missing or incompatible file and stays silent.
        // Other failures, such as an unknown class or a wrong cast, print a trace.
        try
        {
            ObjectInputStream in = new ObjectInputStream(new FileInputStream(configFile));
            Config config = (Config)in.readObject();
            in.close();
            return config;
        } catch (IOException e)
        {
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }
        // Returns a copy, so the caller's edits never reach the shared defaults.
        return defaults().cloneConfig();
    }



    // Saves the specified configuration to a file.

    static void saveConfig(Config config)
    {
        // Write errors are ignored, so a failed save leaves no trace.
        try
        {
            ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(configFile));
            out.writeObject(config);
            out.close();
        } catch (IOException e)
        {
        }
    }



    // Creates new uninitialized syntax styles.

    static SimpleAttributeSet[] newStyles()
    {
        SimpleAttributeSet[] styles = new SimpleAttributeSet[nStyles];
        for (int i = 0; i < nStyles; i++)
            styles[i] = new SimpleAttributeSet();
        return styles;
    }



    // Initializes the specified styles and returns them.

    static SimpleAttributeSet[] defaultStyles(SimpleAttributeSet[] styles)
    {
        styles[plain].addAttribute(StyleConstants.Foreground, Color.black);
        styles[keyword].addAttribute(StyleConstants.Foreground, Color.blue);
        styles[keyword].addAttribute(StyleConstants.Bold, Boolean.TRUE);
        styles[symbol].addAttribute(StyleConstants.Foreground, Color.blue);
        styles[identifier].addAttribute(StyleConstants.Foreground, Color.black);
        styles[number].addAttribute(StyleConstants.Foreground, Color.magenta.darker());
        styles[charConst].addAttribute(StyleConstants.Foreground, Color.magenta.darker());
        styles[comment].addAttribute(StyleConstants.Foreground, Color.green.darker());
        return styles;
    }



    // Creates a new configuration with default values.

    private Config()
    {
        persistentInput = false;
        singleWindow = false;
        useOutputLimit = true;
        useRuntimeLimit = true;
        useTab = true;
        saveSource = false;
        checkBuffers = true;
        saveConfig = true;
        tab = 2;
        runtimeLimit = 60;
        // 64 * 1024 = 65536 bytes.
        outputLimit = 64 * 1024; // 64KB
        output = textArea;
        tabPlaceBrowser = 1;
        tabPlaceOut = 1;
        tabPlaceIn = 1;
        splitOrientation = 0;
        dividerLocation = 215;
        // These objects are shared with Const, not copied. setup replaces them rather than
        // mutating them.
        bounds = Const.defaultBounds;
        font = Const.defaultFont;
        directory = Const.defaultFile;
        styles = defaultStyles(newStyles());
    }



    // Returns a deep copy of this configuration.

    Config cloneConfig()
    {
        try
        {
            Config c = (Config)clone();
            // clone() is shallow. The array and each attribute set are copied so that style edits
            // don't leak between configs. bounds, font and directory stay shared.
            c.styles = styles.clone();
            for (int i = 0; i < nStyles; i++)
                c.styles[i] = (SimpleAttributeSet)styles[i].clone();
            return c;
        } catch (CloneNotSupportedException e)
        {
            // Cannot happen while Config implements Cloneable.
            throw new Error(e);
        }
    }



    // Sets the frame bounds and divider location of this configuration.

    void setup(Rectangle bounds, int dividerLocation)
    {
        this.bounds = bounds;
        this.dividerLocation = dividerLocation;
    }
}
