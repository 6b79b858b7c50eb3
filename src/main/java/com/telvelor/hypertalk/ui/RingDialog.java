/*
 * Shows an always-on-top incoming-call prompt in the bottom-right corner of the screen.
 * startDialog starts a one-second countdown from timeout, and resetTimeout refills it to 3. When
 * the count reaches zero, stopDialog reports ringStopped to the MessageServer and disposes the
 * window. Accept and Cancel forward the caller's address to the MessageServer's acceptCall or
 * sendHangup, and neither button closes the window here.
 */
package com.telvelor.hypertalk.ui;

import com.telvelor.hypertalk.MessageServer;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.SocketAddress;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.Timer;

public class RingDialog extends JFrame implements ActionListener {

	private static final long serialVersionUID = 1L;
	/**
	 * Measured in one-second timer ticks.
	 */
	long timeout = 3;
	MessageServer messageServer;
	SocketAddress address;
	String name;
	Timer timer = null;

	JButton btnAccept = new JButton("Accept");
	JButton btnDecline = new JButton("Cancel");

	/**
	 * Create the frame.
	 */
	public RingDialog(MessageServer messageServer, SocketAddress address,
			String name) {
		this.messageServer = messageServer;
		this.address = address;
		this.name = name;
		setBounds(100, 100, 450, 73);
		getContentPane().setLayout(new BorderLayout());
		JPanel buttonPane = new JPanel();
		buttonPane.setLayout(new FlowLayout(FlowLayout.RIGHT));
		getContentPane().add(buttonPane, BorderLayout.CENTER);
		{
			{
				btnAccept.setActionCommand("OK");
				buttonPane.add(btnAccept);
				getRootPane().setDefaultButton(btnAccept);
			}
			{
				btnDecline.setActionCommand("Cancel");
				buttonPane.add(btnDecline);
			}
		}
		{
			JLabel lblIncomingCallFrom = new JLabel("Incoming call from "
					+ name);
			getContentPane().add(lblIncomingCallFrom, BorderLayout.WEST);
		}

		// The window's close button does nothing, so the prompt ends only through the buttons'
		// handling or the countdown.
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);

		Dimension scrSize = Toolkit.getDefaultToolkit().getScreenSize();
		Insets screenInsets = Toolkit.getDefaultToolkit().getScreenInsets(
				this.getGraphicsConfiguration());

		// With a 1920-pixel screen, the 450-pixel width and no right inset give x = 1470.
		int x = scrSize.width - this.getWidth() - screenInsets.right;
		int y = scrSize.height - this.getHeight() - screenInsets.bottom;
		setLocation(x, y);
		setAlwaysOnTop(true);
		
		btnDecline.addActionListener(this);
		btnAccept.addActionListener(this);
	}

	public void startDialog() {
		setVisible(true);

		timer = new Timer(1000, new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent arg0) {
				RingDialog.this.repaint();
				timeout -= 1;
				// From 3 the count goes 2, 1, 0, so the prompt closes on the third tick unless
				// resetTimeout runs first.
				if (timeout <= 0) {
					RingDialog.this.stopDialog();
				}
			}

		});
		timer.start();
	}

	public void stopDialog() {
		// timer is null when stopDialog runs before startDialog.
		if (timer != null) {
			timer.stop();
		}

		this.messageServer.ringStopped(address);
		dispose();
	}

	public void resetTimeout() {
		this.timeout = 3;
	}

	public SocketAddress getAddress() {
		return this.address;
	}

	@Override
	public void actionPerformed(ActionEvent arg0) {
		if (arg0.getSource() == btnDecline) {
			this.messageServer.sendHangup(address);
		} else if (arg0.getSource() == btnAccept) {
			this.messageServer.acceptCall(address, name);
		}
	}

}
