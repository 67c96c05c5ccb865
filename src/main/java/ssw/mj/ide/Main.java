/*
 * Starts the IDE. A static initializer sends System.err to an error log, which a shutdown hook
 * deletes if it stayed empty. main shows the splash window, collects -option flags into a bit set
 * and takes the first plain argument as a source file name. It then sets window decorations and
 * the look and feel, picks the configuration, builds an MJFrame and optionally loads the file.
 * Each Main instance is an event-thread task that shows one window and disposes another, which
 * lets the frame replace the splash.
 */
package ssw.mj.ide;

import java.awt.EventQueue;
import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JWindow;
import javax.swing.UIManager;
import javax.swing.plaf.metal.DefaultMetalTheme;
import javax.swing.plaf.metal.MetalLookAndFeel;

public class Main implements Runnable
{
	/**
	 * These are bit flags for the command-line options; createParamMap maps each option name,
	 * without its leading '-', to one of them.
	 */
	private static final int pmDefaults	= 0x01;
	private static final int pmDecorated = 0x02;
	private static final int pmTheme = 0x04;
	private static final int pmMetal = 0x08;
	private static final int pmMac = 0x10;
	private static final int pmMotif = 0x20;
	private static final int pmWin = 0x40;
//--------------------------------------------------------------------------------------------
	private static PrintStream err;
	private static final File errorFile = new File("error.log");
//--------------------------------------------------------------------------------------------
	// direct error stream into file and register shutdown hook
	// to close stream and delete file in case it's empty

	static
	{
		try
		{
			// Opens error.log in append mode and routes System.err into it; if opening fails, the
			// stack trace goes to the previous System.err and no hook is registered.
			err = new PrintStream(new FileOutputStream(errorFile,true));
			System.setErr(err);
			Runtime.getRuntime().addShutdownHook(new Thread()
			{
				public void run()
				{
					err.close();
					// The stream is closed first so that the length check sees all written output.
					if (errorFile.length() == 0L)
						errorFile.delete();
				}
			});
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
		}
	}
//--------------------------------------------------------------------------------------------
	private static Map createParamMap()
	{
		Map map = new HashMap();
		map.put("defaults", new Integer(pmDefaults));
		map.put("decorated", new Integer(pmDecorated));
		map.put("theme", new Integer(pmTheme));
		map.put("metal", new Integer(pmMetal));
		map.put("mac", new Integer(pmMac));
		map.put("motif", new Integer(pmMotif));
		map.put("win", new Integer(pmWin));
		return map;
	}
//--------------------------------------------------------------------------------------------
	private static void setLookAndFeel(String lookClass)
	{
		try
		{
			UIManager.setLookAndFeel(lookClass);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
//--------------------------------------------------------------------------------------------
	public static void main(String[] argv)
	{
		String fileName = null;
		Map paramMap = null;
		String arg;
		Integer param;
		int paramSet = 0;
		Locale.setDefault(Locale.ENGLISH);

		JWindow splash = Util.initLogo(new JWindow(),Const.screen);
		// Queued first, so the splash window shows while arguments, configuration and the frame
		// are prepared on this thread.
		EventQueue.invokeLater(new Main(splash,null));

		for (int i=0; i < argv.length; i++)
		{
			if ((arg = argv[i]).startsWith("-"))
			{
				if (paramMap == null)
					paramMap = createParamMap();
				// Unknown options are ignored, and a repeated option just sets the same bit again.
				if ((param = (Integer) paramMap.get(arg.substring(1))) != null)
					paramSet |= param.intValue();
			}
			else if (fileName == null) // only the first file name is used
				fileName = arg;
		}

		JFrame.setDefaultLookAndFeelDecorated((paramSet & pmDecorated) != 0);
		JDialog.setDefaultLookAndFeelDecorated((paramSet & pmDecorated) != 0);

		// Only the first selected look and feel, in the order metal, mac, motif, win, is applied;
		// -theme has effect only together with -metal.
		if ((paramSet & pmMetal) != 0)
		{
			if ((paramSet & pmTheme) != 0)
				MetalLookAndFeel.setCurrentTheme(new DefaultMetalTheme());
			setLookAndFeel("javax.swing.plaf.metal.MetalLookAndFeel");
		}
		else if ((paramSet & pmMac) != 0)
			setLookAndFeel("com.sun.java.swing.plaf.mac.MacLookAndFeel");
		else if ((paramSet & pmMotif) != 0)
			setLookAndFeel("com.sun.java.swing.plaf.motif.MotifLookAndFeel");
		else if ((paramSet & pmWin) != 0)
			setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");

		Config cfg;
		if ((paramSet & pmDefaults) != 0)
			cfg = Config.defaults().cloneConfig();
		else
			cfg = Config.loadConfig();

		MJFrame frame = new MJFrame(cfg);
		if (fileName != null)
			frame.tryLoad(Util.completeFile(new File(fileName),Const.extSrc));

		// show the frame, then remove the logo
		EventQueue.invokeLater(new Main(frame,splash));
	}
//--------------------------------------------------------------------------------------------
	private Window showWindow, disposeWindow;
//--------------------------------------------------------------------------------------------
	private Main(Window showWindow, Window disposeWindow)
	{
		this.showWindow = showWindow;
		this.disposeWindow = disposeWindow;
	}
//--------------------------------------------------------------------------------------------
	public void run()
	{
		// Showing before disposing keeps a window on screen throughout; either window may be null.
		if (showWindow != null)
			showWindow.setVisible(true);
		if (disposeWindow != null)
			disposeWindow.dispose();
	}
//--------------------------------------------------------------------------------------------
}
