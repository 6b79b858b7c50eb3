/*
 * Entry point. On the Swing event thread it applies the system look and feel and an optional scale
 * argument, and loads the settings. It then insists on a username through the configuration dialog
 * and starts the main window.
 */
package com.telvelor.hypertalk;

import com.telvelor.hypertalk.ui.ConfigureDialog;
import com.telvelor.hypertalk.util.DPIUtil;

import java.awt.EventQueue;
import java.util.Map;

import javax.swing.UIManager;

public class StartupClass {


	/**
	 * Launch the application.
	 */
	public static void main(final String[] args) {
		final Map<String, String> parsedArgs = Util.parseArgs(args, true);
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				try {
					UIManager.setLookAndFeel(UIManager
							.getSystemLookAndFeelClassName());
				} catch (Exception e) {
					e.printStackTrace();
				}
				if(parsedArgs.containsKey("scale")) {
					// A scale value that is not a number is ignored, and the default scale stays.
					try {
						System.out.println("Scale: " + parsedArgs.get("scale"));
						DPIUtil.setNewScale(Float.parseFloat(parsedArgs.get("scale")));
						DPIUtil.setDefaultUIFontsToScale();
					} catch(NumberFormatException e) {
						
					}
				}
				PropertyManager propManager = new PropertyManager();
				MainInterface mainInterface = new MainInterface(propManager);
				propManager.load();
				// A blank or absent username opens the configuration dialog. If the username is
				// still blank afterwards, the program exits with status 1.
				if(propManager.getProperty("username", "").trim().length() <= 0) {
					ConfigureDialog configureDialog = new ConfigureDialog(mainInterface, propManager);
					configureDialog.setVisible(true);
					if(propManager.getProperty("username", "").trim().length() <= 0) {
						System.out.println(":(");
						System.exit(1);
					}
				}
				mainInterface.init();
				DPIUtil.scaleComponentTree(mainInterface);
			}
		});
	}
}
