package com.telvelor.hypertalk.util;

import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.Window;
import java.util.Collections;

import javax.swing.UIManager;
import javax.swing.plaf.FontUIResource;

/**
 * Scales fonts and absolute layouts for high-density screens; the scale is 1 until set.
 */
public class DPIUtil {
	private static float scale = 1f;

	public static void setNewScale(float newScale) {
		scale = newScale;
	}

	public static void setDefaultUIFontsToScale() {
		for (Object key : Collections.list(UIManager.getDefaults().keys())) {
			Object value = UIManager.get(key);
			if (value instanceof Font) {
				Font font = (Font) value;
				UIManager.put(key, new FontUIResource(font.deriveFont(font.getSize2D() * scale)));
			}
		}
	}

	/**
	 * Multiplies the bounds of the component and of all its children by the scale. A window keeps
	 * its place on the screen and grows.
	 */
	public static void scaleComponentTree(Component component) {
		Rectangle r = component.getBounds();
		if (component instanceof Window) {
			component.setSize(Math.round(r.width * scale), Math.round(r.height * scale));
		} else {
			component.setBounds(Math.round(r.x * scale), Math.round(r.y * scale),
					Math.round(r.width * scale), Math.round(r.height * scale));
		}
		if (component instanceof Container) {
			for (Component child : ((Container) component).getComponents()) {
				scaleComponentTree(child);
			}
		}
	}
}
