package com.telvelor.hypertalk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.telvelor.hypertalk.Gui;
import com.telvelor.hypertalk.PropertyManager;
import com.telvelor.hypertalk.ui.panels.NamePanel;

import java.awt.EventQueue;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import org.junit.Test;

public class WizardTest {
	private static final String CABLE = "Cable/DSL/ISDN Broadband";

	private static void showWizard(PropertyManager settings) {
		EventQueue.invokeLater(() -> new ConfigureDialog(null, settings).setVisible(true));
	}

	@Test
	public void wizardRefusesMissingValuesAndKeepsEveryPage() throws Exception {
		Files.deleteIfExists(Paths.get("nettercom.properties"));
		showWizard(new PropertyManager());
		Gui.click("Next");
		assertEquals("First name must not be empty!", Gui.dismissMessage());
		assertEquals(1, Gui.showing(NamePanel.class).size());

		List<JTextField> fields = Gui.showing(JTextField.class);
		Gui.onEdt(() -> {
			fields.get(0).setText("Alice");
			fields.get(1).setText("Smith");
			fields.get(3).setText("alice@example.org");
			return null;
		});
		Gui.click("Next");
		// The microphone's list comes first, then the speaker's.
		JComboBox<?> speaker = Gui.waitFor(() -> Gui.showing(JComboBox.class).get(1));
		int chosen = Gui.onEdt(() -> {
			speaker.setSelectedIndex(speaker.getItemCount() - 1);
			return speaker.getSelectedIndex();
		});
		assertTrue(chosen > 0);
		Gui.click("Next");
		Gui.click("Finish");
		assertEquals("You must select a network type!", Gui.dismissMessage());
		Gui.click(CABLE);
		Gui.click("Finish");
		Gui.waitFor(() -> Gui.showing(ConfigureDialog.class).isEmpty());

		PropertyManager saved = new PropertyManager();
		assertTrue(saved.load());
		assertEquals("Alice", saved.getProperty("username"));
		assertEquals("Smith", saved.getProperty("usersurname"));
		assertEquals("", saved.getProperty("useralias"));
		assertEquals("alice@example.org", saved.getProperty("useremail"));

		showWizard(saved);
		assertEquals("Alice", Gui.waitFor(() -> Gui.showing(JTextField.class).get(0).getText()));
		Gui.click("Next");
		assertEquals(chosen, (int) Gui.waitFor(() -> Gui.showing(JComboBox.class).get(1).getSelectedIndex()));
		Gui.click("Next");
		Gui.waitFor(() -> {
			for (JRadioButton radio : Gui.showing(JRadioButton.class))
				if (radio.getText().equals(CABLE))
					return radio.isSelected();
			return null;
		});
	}
}
