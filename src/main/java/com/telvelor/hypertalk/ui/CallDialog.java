/*
 * Runs one active voice call once a peer has accepted. beginCall shows the window and starts a
 * background thread in run(), which opens the speaker and microphone, compresses each captured
 * chunk with uLaw and sends it through the CallProcessor. Incoming audio arrives through voice(),
 * which decodes it into the shared speaker line and refreshes lastPacketTime. A one-second Swing
 * timer ends the call when the peer has been silent too long. hangUp sets the volatile hungup flag
 * that stops the capture loop, then notifies the CallProcessor and disposes the window.
 */
package com.telvelor.hypertalk.ui;

import com.telvelor.hypertalk.CallProcessor;
import com.telvelor.hypertalk.uLaw;
import com.telvelor.hypertalk.util.SfxPlayer;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.SocketAddress;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;

public class CallDialog extends JFrame implements Runnable {

	private static final long serialVersionUID = 1L;
	private JPanel contentPane;
	/**
	 * Starts true so beginCall can run; it is false only while a call is active.
	 */
	public volatile boolean hungup = true;
	CallProcessor callProcessor;
	SocketAddress socketAddress;
	SourceDataLine speaker = null;
	Thread parentThread = null;
	Timer timer;

	/**
	 * Create the frame.
	 */
	public CallDialog(CallProcessor callProcessor, String identifier,
			SocketAddress socketAddress) {
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		setBounds(100, 100, 318, 70);

		this.callProcessor = callProcessor;
		this.socketAddress = socketAddress;
		contentPane = new JPanel();
		contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
		contentPane.setLayout(new BorderLayout(0, 0));
		setContentPane(contentPane);

		JLabel lblInCallWith = new JLabel("In call with " + identifier);
		contentPane.add(lblInCallWith, BorderLayout.WEST);

		JButton btnHangUp = new JButton("Hang Up");
		btnHangUp.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				CallDialog.this.callProcessor.sendHangup(CallDialog.this.socketAddress);
				hangUp();
			}
		});
		contentPane.add(btnHangUp, BorderLayout.EAST);
	}
	
	long lastPacketTime = 0;

	public void beginCall() {
		// Refuses to start while a call is active or while a speaker line from an earlier run is
		// still open.
		if (!hungup || speaker != null) {
			return;
		}
		
		SfxPlayer.play(getClass().getResource("/pup.wav"));
		// Seeds the watchdog; left at 0, the first timer tick would see a huge gap and hang up at
		// once.
		lastPacketTime = System.currentTimeMillis();
		hungup = false;
		
		// Ticks on the event thread every 1000 ms, so a peer that goes silent is dropped three to
		// four seconds after its last packet.
		timer = new Timer(1000, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (System.currentTimeMillis() - lastPacketTime > 3000) {
					CallDialog.this.hangUpUser();
				}
			}
		});
		
		// The timer must already be assigned here, because run() starts it on the new thread.
		parentThread = new Thread(this);
		parentThread.start();
		
		
		EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {
				CallDialog.this.setVisible(true);
			}
		});
	}

	public void hangUp() {
		// Makes repeat calls harmless, for example when run() calls hangUp after a hang-up already
		// ended its loop.
		if (hungup) {
			return;
		}
		SfxPlayer.play(getClass().getResource("/hup.wav"));
		hungup = true;
		timer.stop();
		timer = null;
		if (parentThread != null) {
			// Interrupts the capture thread, and callHungUp lets the CallProcessor drop this
			// dialog and its socket.
			parentThread.interrupt();
			callProcessor.callHungUp();

			EventQueue.invokeLater(new Runnable() {
				@Override
				public void run() {
					CallDialog.this.dispose();
				}
			});
		}
	}

	@Override
	public void run() {

		// The timer starts on the capture thread just before the audio lines open.
		timer.start();
		
		// 8000 Hz, 16-bit, mono, signed, little-endian, so each 1024-byte read below holds 512
		// samples, which is 64 ms of audio.
		AudioFormat format = new AudioFormat(8000, 16, 1, true, false);
		
		TargetDataLine microphone = null;

		try {
			// open speaker
			speaker = AudioSystem.getSourceDataLine(format);

			// open microphone
			microphone = AudioSystem.getTargetDataLine(format);

			// start listening
			speaker.open(format);
			speaker.start();

			microphone.open(format);
			microphone.start();

			byte[] buffer = new byte[1024];

			System.out.println("Recording...");
			// microphone is now active

			while (!hungup) {
				// The read blocks until the buffer fills, so the hungup flag is seen at most one
				// chunk late.
				int count = microphone.read(buffer, 0, buffer.length);
				if (count > 0) {
					byte[] compressed = uLaw.encode(buffer, count);
					callProcessor.sendVoicePacket(compressed, compressed.length,
							socketAddress);
				}
			}

		} catch (Exception ex) {
			// Any failure while opening the lines or sending audio tells the peer the call is
			// over.
			callProcessor.sendHangup(socketAddress);
		} finally {
			// clean up
			if (microphone != null) {
				microphone.stop();
				microphone.close();
			}
			if (speaker != null) {
				speaker.stop();
				speaker.close();
				// Clearing the field makes voice() drop late packets and lets beginCall pass its
				// check again.
				speaker = null;
			}
		}
		
		// If a hang-up ended the loop, this returns at once; if an exception ended it, this
		// performs the full hang-up.
		hangUp();
		parentThread = null;

		System.out.println("Recording stopped");

	}

	/**
	 * Takes the parameters from datagramPacket and plays that voice data
	 * 
	 * @param data
	 * @param offset
	 * @param length
	 */
	public void voice(byte[] data, int offset, int length) {
		// A local copy keeps the null check and the write on the same line even if run() clears
		// the field meanwhile.
		SourceDataLine speaker = this.speaker;
		if (speaker == null) {
			return;
		}
		lastPacketTime = System.currentTimeMillis();

		// Copies only the payload range, because decode takes a whole array.
		byte[] array = new byte[length];
		System.arraycopy(data, offset, array, 0, length);
		array = uLaw.decode(array);
		
		speaker.write(array, 0, array.length);
	}

	
	/**
	 * Called by the silence watchdog; it ends the call, then shows a blocking notice.
	 */
	public void hangUpUser() {
		hangUp();
		JOptionPane.showMessageDialog(null, "User hung up", "Call comlete",
				JOptionPane.INFORMATION_MESSAGE);
	}
}
