/*
 * Builds a settings page for choosing the speaker and microphone devices, with buttons to play a
 * looping test sound and to record up to five seconds from the microphone and play it back. The
 * device lists come from the Java Sound mixers at construction, with a null entry first for the
 * system default. Each combo box index maps straight to the same index in the outputs or inputs
 * array. The chosen entries' display strings are what get saved and later reselected, and the
 * microphone test runs on its own thread through the inner TestRecording class.
 */
package com.telvelor.hypertalk.ui.panels;

import com.telvelor.hypertalk.PropertyManager;
import com.telvelor.hypertalk.Util;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collection;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.Mixer.Info;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;

public class AudioPanel extends ValidatablePanel implements ActionListener {

	private static final long serialVersionUID = 1L;

	private Info inputs[] = new Info[0];
	private Info outputs[] = new Info[0];

	/**
	 * Returns null first, standing for the system default, then every mixer that supports a line
	 * assignable to lineType. TargetDataLine selects capture lines and any other class selects
	 * playback lines. A mixer with several matching lines is added only once because of the
	 * contains check.
	 */
	private Collection<Info> listAudioDevices(Class<?> lineType) {
		ArrayList<Info> ret = new ArrayList<Info>();
		ret.add(null);
		for (Mixer.Info mixerInfo : AudioSystem.getMixerInfo()) {
			Mixer mixer = AudioSystem.getMixer(mixerInfo);
			Line.Info[] lineInfos;
			if (lineType.equals(TargetDataLine.class)) {
				lineInfos = mixer.getTargetLineInfo();
			} else {
				lineInfos = mixer.getSourceLineInfo();
			}

			for (Line.Info lineInfo : lineInfos) {
				if (ret.contains(mixerInfo))
					continue;

				if (mixer.isLineSupported(lineInfo)
						&& lineInfo.getLineClass().isAssignableFrom(lineType)) {
					ret.add(mixerInfo);
				}
			}
		}
		return (ret);
	}

	/**
	 * Produces combo box labels in array order, so label i always describes info[i]. A null entry
	 * becomes "System Default"; otherwise the label is the name followed by the description in
	 * parentheses, e.g. a mixer named X described as Y gives "X(Y)".
	 */
	public String[] getFormattedNames(Info... info) {
		String[] ret = new String[info.length];
		for (int i = 0; i < ret.length; i++) {
			if (info[i] == null) {
				ret[i] = "System Default";
			} else {
				ret[i] = info[i].getName() + "(" + info[i].getDescription()
						+ ")";
			}
		}
		return (ret);
	}

	JButton btnTestSpeaker = new JButton("Test");
	JButton btnTestMic = new JButton("Test");
	JComboBox cmbSpeaker;
	JComboBox cmbMicrophone;

	public AudioPanel(PropertyManager propManager) {
		setSize(337, 238);
		setLayout(null);

		JLabel lblMicrophone = new JLabel("Microphone:");
		lblMicrophone.setBounds(12, 142, 100, 17);
		add(lblMicrophone);

		JLabel lblSpeaker = new JLabel("Speaker:");
		lblSpeaker.setBounds(12, 63, 60, 17);
		add(lblSpeaker);

		// Enumerate the audio output and input devices

		outputs = listAudioDevices(SourceDataLine.class).toArray(outputs);
		inputs = listAudioDevices(TargetDataLine.class).toArray(inputs);

		cmbMicrophone = new JComboBox(getFormattedNames(inputs));
		cmbMicrophone.setBounds(12, 161, 313, 26);
		add(cmbMicrophone);

		cmbSpeaker = new JComboBox(getFormattedNames(outputs));
		cmbSpeaker.setBounds(12, 82, 313, 26);
		add(cmbSpeaker);
		// The saved strings are the labels written by updateProperties. A non-editable combo box
		// ignores a value that is not in its list, which leaves index 0, the system default,
		// selected.
		cmbMicrophone.setSelectedItem(propManager.getProperty("microphone", ""));
		cmbSpeaker.setSelectedItem(propManager.getProperty("speaker", ""));

		btnTestSpeaker.addActionListener(this);
		btnTestSpeaker.setBounds(255, 122, 70, 27);
		add(btnTestSpeaker);
		btnTestMic.addActionListener(this);
		btnTestMic.setBounds(255, 199, 70, 27);
		add(btnTestMic);

		lblEnterSettingsFor = new JLabel("Enter settings for your audio devices.");
		lblEnterSettingsFor.setBounds(12, 12, 313, 17);
		add(lblEnterSettingsFor);
	}

	private Clip clip = null;
	private AudioInputStream inputStream = null;
	TestRecording testRecording = new TestRecording(this);
	private JLabel lblEnterSettingsFor;

	@Override
	public void actionPerformed(ActionEvent e) {
		// The speaker button toggles: clip is null when idle, so the first press starts a looping
		// test sound on the chosen output and the next press stops and closes it.
		if (e.getSource() == btnTestSpeaker) {
			if (clip == null) {
				btnTestSpeaker.setText("Stop");
				int sel = cmbSpeaker.getSelectedIndex();
				try {
					inputStream = AudioSystem.getAudioInputStream(getClass()
							.getResource("/testsnd.wav"));
					// sel indexes outputs directly because the combo box was built from that
					// array; index 0 is null, which asks AudioSystem for the default mixer.
					clip = AudioSystem.getClip(outputs[sel]);
					clip.open(inputStream);
					clip.loop(Integer.MAX_VALUE);
					clip.start();
				} catch (Exception ex) {
					ex.printStackTrace();
					btnTestSpeaker.setText("Test");
					Util.cleanClose(clip);
					Util.cleanClose(inputStream);
					clip = null;
				}
			} else {
				btnTestSpeaker.setText("Test");
				clip.stop();
				Util.cleanClose(clip);
				Util.cleanClose(inputStream);
				clip = null;
			}
		} else if (e.getSource() == btnTestMic) {
			// The microphone button starts a test when none is running; otherwise it only flags
			// the running test to stop early.
			if (!testRecording.isTestRunning()) {
				testRecording.runTest();
			} else {
				testRecording.end();
			}
		}
	}

	/**
	 * self is non-null while a test is running and is the only running-state flag. cancelled is
	 * set from the button handler and read by the recording loop on the worker thread.
	 */
	class TestRecording implements Runnable {

		private boolean cancelled = false;
		private AudioPanel soundPanel;
		private Thread self = null;

		public TestRecording(AudioPanel soundPanel) {
			this.soundPanel = soundPanel;
		}

		@Override
		public void run() {
			recordAndPlay();
		}

		public void runTest() {
			// A call made while a thread already exists is ignored, so only one test records at a
			// time.
			if (self != null)
				return;
			cancelled = false;
			self = new Thread(this);
			self.start();
		}

		public boolean isTestRunning() {
			if (self != null) {
				return true;
			}
			return false;
		}

		public void end() {
			this.cancelled = true;
		}

		private void recordAndPlay() {
			try {

				int sel = cmbMicrophone.getSelectedIndex();
				Mixer mixer = AudioSystem.getMixer(soundPanel.inputs[sel]);

				// 8000 Hz, 16-bit, mono, signed, little-endian gives 16000 bytes per second, so
				// each 4096-byte read holds 0.256 s and a full five-second take is about 80000
				// bytes.
				AudioFormat format = new AudioFormat(8000.0f, 16, 1, true,
						false);
				DataLine.Info lineInfo = new DataLine.Info(
						TargetDataLine.class, format);
				TargetDataLine microphone = (TargetDataLine) mixer
						.getLine(lineInfo);
				microphone.open(format);

				microphone.start();

				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				int count;
				long end = System.currentTimeMillis() + 5000;

				System.out.println("Recording...");
				// Stops at the five-second deadline or when end() sets cancelled. The button shows
				// the whole seconds left, e.g. 4300 ms remaining gives "4".
				while (System.currentTimeMillis() < end && !cancelled) {
					count = microphone.read(buffer, 0, buffer.length);
					if (count > 0) {
						out.write(buffer, 0, count);
					}

					soundPanel.btnTestMic.setText(""
							+ (end - System.currentTimeMillis()) / 1000);
				}

				microphone.stop();
				microphone.close();
				System.out.println("Recording stopped");

				byte[] audioData = out.toByteArray();
				play(format, audioData);

			} catch (Exception ex) {
				ex.printStackTrace();
				// Clearing self on failure lets the next button press start a fresh test.
				self = null;
				soundPanel.btnTestMic.setText("Test");
			}
		}

		private void play(AudioFormat format, byte[] data) throws Exception {

			// self is cleared before playback, so the test counts as finished once recording ends;
			// the clip closes itself when its STOP event arrives.
			self = null;
			int sel = cmbSpeaker.getSelectedIndex();
			Clip clip = AudioSystem.getClip(soundPanel.outputs[sel]);
			clip.open(format, data, 0, data.length);
			clip.addLineListener(event -> {
				if (event.getType() == LineEvent.Type.STOP)
					clip.close();
			});
			clip.start();
			soundPanel.btnTestMic.setText("Test");
		}

	}

	@Override
	public boolean validateSettings() {
		return true;
	}

	@Override
	public void updateProperties(PropertyManager propManager) {
		// Saves the displayed labels rather than indexes, and the constructor matches these labels
		// back against the rebuilt lists.
		propManager.setProperty("microphone", (String) cmbMicrophone.getSelectedItem());
		propManager.setProperty("speaker", (String) cmbSpeaker.getSelectedItem());
	}
}
