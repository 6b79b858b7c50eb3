/*
 * Walks the ConfigureDialog wizard as a user would. The first test provokes the refusals of an
 * empty first name and a missing network type. It then fills the pages, finishes and reads the
 * saved settings back, and opens the wizard again on them to see that each page keeps its values.
 * The second test presses the microphone Test with no device, then again with a FIFO fed in real
 * time, and waits for the countdown to run through.
 */
package com.telvelor.hypertalk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.telvelor.hypertalk.Gui;
import com.telvelor.hypertalk.PropertyManager;
import com.telvelor.hypertalk.ui.panels.NamePanel;

import java.awt.EventQueue;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import org.junit.BeforeClass;
import org.junit.Test;

public class WizardTest {
	private static final String CABLE = "Cable/DSL/ISDN Broadband";
	/**
	 * HYPERTALK_MIC must be set before the class loads.
	 */
	private static final Path MIC = Paths.get(System.getenv("HYPERTALK_MIC"));

	/** Java Sound lists the devices once, so the microphone is there from the start. */
	@BeforeClass
	public static void linkMicrophone() throws Exception {
		Files.deleteIfExists(MIC);
		Files.createSymbolicLink(MIC, Paths.get("/dev/zero"));
	}

	private static void showWizard(PropertyManager settings) {
		// Shown later on the event thread, so the test thread goes on while the dialog is up.
		EventQueue.invokeLater(() -> new ConfigureDialog(null, settings).setVisible(true));
	}

	@Test
	public void wizardRefusesMissingValuesAndKeepsEveryPage() throws Exception {
		// Removing the file means load can succeed only from what Finish writes.
		Files.deleteIfExists(Paths.get("nettercom.properties"));
		showWizard(new PropertyManager());
		Gui.click("Next");
		assertEquals("First name must not be empty!", Gui.dismissMessage());
		// The refusal keeps the wizard on the name page.
		assertEquals(1, Gui.showing(NamePanel.class).size());

		List<JTextField> fields = Gui.showing(JTextField.class);
		Gui.onEdt(() -> {
			fields.get(0).setText("Alice");
			// The fields are first name, surname, alias and email; the alias stays empty.
			fields.get(1).setText("Smith");
			fields.get(3).setText("alice@example.org");
			return null;
		});
		Gui.click("Next");
		// The microphone's list comes first, then the speaker's.
		JComboBox<?> speaker = Gui.waitFor(() -> Gui.showing(JComboBox.class).get(1));
		int chosen = Gui.onEdt(() -> {
			// The last entry is chosen so that the check after reopening cannot pass on the
			// default selection.
			speaker.setSelectedIndex(speaker.getItemCount() - 1);
			return speaker.getSelectedIndex();
		});
		// An index above 0 means the list holds more than one device.
		assertTrue(chosen > 0);
		Gui.click("Next");
		Gui.click("Finish");
		// Finish is refused until a network type is picked.
		assertEquals("You must select a network type!", Gui.dismissMessage());
		Gui.click(CABLE);
		Gui.click("Finish");
		// A successful Finish closes the dialog.
		Gui.waitFor(() -> Gui.showing(ConfigureDialog.class).isEmpty());

		PropertyManager saved = new PropertyManager();
		assertTrue(saved.load());
		assertEquals("Alice", saved.getProperty("username"));
		assertEquals("Smith", saved.getProperty("usersurname"));
		// The empty alias is saved as an empty string, not left out.
		assertEquals("", saved.getProperty("useralias"));
		assertEquals("alice@example.org", saved.getProperty("useremail"));

		showWizard(saved);
		assertEquals("Alice", Gui.waitFor(() -> Gui.showing(JTextField.class).get(0).getText()));
		Gui.click("Next");
		// Reopening on the saved settings restores the chosen speaker.
		assertEquals(chosen, (int) Gui.waitFor(() -> Gui.showing(JComboBox.class).get(1).getSelectedIndex()));
		Gui.click("Next");
		// Polls until the broadband radio is found selected; false or not found keeps waiting
		// until the timeout.
		Gui.waitFor(() -> {
			for (JRadioButton radio : Gui.showing(JRadioButton.class))
				if (radio.getText().equals(CABLE))
					return radio.isSelected();
			return null;
		});
	}

	@Test
	public void microphoneTestCountsDownAndRunsAgainAfterAFailure() throws Exception {
		PropertyManager settings = new PropertyManager();
		settings.setProperty("username", "Alice");
		settings.setProperty("usersurname", "Smith");
		settings.setProperty("useremail", "alice@example.org");
		showWizard(settings);
		Gui.click("Next");
		// The speaker's Test button comes first, then the microphone's.
		JButton test = Gui.waitFor(() -> Gui.showing(JButton.class).stream()
				.filter(b -> b.getText().equals("Test")).skip(1).findFirst().orElse(null));
		// With the link gone, the first press has no device and must fail.
		Files.delete(MIC);
		EventQueue.invokeLater(test::doClick);
		// Gives the failing run time to end before the FIFO appears.
		Thread.sleep(1000);
		// A microphone that runs in real time: a FIFO fed 16,000 bytes a second.
		new ProcessBuilder("mkfifo", MIC.toString()).start().waitFor();
		Thread feeder = new Thread(() -> {
			// Opening a FIFO for writing waits until the test's reader opens it. 60 writes of 1600
			// bytes last about six seconds.
			try (OutputStream out = Files.newOutputStream(MIC)) {
				for (int i = 0; i < 60; i++) {
					out.write(new byte[1600]);
					Thread.sleep(100);
				}
			} catch (Exception e) {
			}
		});
		feeder.setDaemon(true);
		feeder.start();
		EventQueue.invokeLater(test::doClick);
		// The button shows "4" while counting down and "Test" again at the end, so the test did
		// run after the failure.
		Gui.waitFor(() -> test.getText().equals("4"));
		Gui.waitFor(() -> test.getText().equals("Test"));
		Gui.onEdt(() -> {
			// Closing the wizard keeps it from lingering into other tests.
			Gui.showing(ConfigureDialog.class).get(0).dispose();
			return null;
		});
	}
}
