/*
 * Starts the whole program with --scale=2 and checks that the Place Call button's bounds and font
 * are doubled.
 */
package com.telvelor.hypertalk;

import static org.junit.Assert.assertEquals;

import java.awt.Rectangle;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.swing.JButton;
import javax.swing.UIManager;

import org.junit.Test;

public class ScaleTest {

	@Test
	public void scaleTwoDoublesFontsAndMainWindowLayout() throws Exception {
		// Writes a settings file that names the user before startup.
		Files.write(Paths.get("nettercom.properties"), "username=Alice\n".getBytes());
		StartupClass.main(new String[] { "--scale=2" });
		JButton placeCall = Gui.waitFor(() -> {
			for (JButton button : Gui.showing(JButton.class))
				if (button.getText().equals("Place Call"))
					return button;
			return null;
		});
		// Math.round of an int times 2 is exact, so every figure is even and twice the layout
		// before scaling.
		assertEquals(new Rectangle(436, 98, 210, 54), placeCall.getBounds());
		// The look and feel builds its defaults anew, untouched by the scaled fonts put into
		// UIManager.
		float unscaled = UIManager.getLookAndFeel().getDefaults().getFont("Button.font").getSize2D();
		assertEquals(2 * unscaled, placeCall.getFont().getSize2D(), 0.01);
	}
}
