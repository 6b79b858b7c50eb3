/*
 * Defines a settings page that can check its input and then copy its values into a
 * PropertyManager.
 */
package com.telvelor.hypertalk.ui.panels;

import com.telvelor.hypertalk.PropertyManager;

import javax.swing.JPanel;

public abstract class ValidatablePanel extends JPanel {
	private static final long serialVersionUID = 1L;
	
	public abstract boolean validateSettings();
	public abstract void updateProperties(PropertyManager propManager);
}
