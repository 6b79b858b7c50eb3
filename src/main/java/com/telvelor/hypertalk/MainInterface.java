/*
 * Main window with a query field and two buttons, placed by absolute pixel bounds. The constructor
 * only builds the widgets. init must follow once a username is stored, because it starts the
 * discovery and message servers under that name and then shows the window. Place Call hands the
 * typed query to a CallInitializer, and Reconfigure edits the settings and passes the new username
 * on to discovery.
 */
package com.telvelor.hypertalk;

import com.telvelor.hypertalk.ui.CallInitializer;
import com.telvelor.hypertalk.ui.ConfigureDialog;
import com.telvelor.hypertalk.util.SfxPlayer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class MainInterface extends JFrame implements ActionListener {

	private static final long serialVersionUID = 1L;
	private JTextField textField;
	PropertyManager propertyManager;
	JButton btnPlaceCall = new JButton("Place Call");
	private JButton btnReconfigure;
	DiscoveryServer discoveryServer;
	MessageServer messageServer;
	/**
	 * Create the frame.
	 */
	public MainInterface(PropertyManager propertyManager) {
		super("HyperTalk");
		setResizable(false);
		setSize(344, 125);
		this.propertyManager = propertyManager;
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		// With a null layout, every component needs the explicit bounds set below.
		getContentPane().setLayout(null);
		
		JLabel lblUserQuery = new JLabel("User Query:");
		lblUserQuery.setBounds(12, 12, 98, 17);
		getContentPane().add(lblUserQuery);
		
		textField = new JTextField();
		textField.setBounds(92, 10, 231, 21);
		getContentPane().add(textField);
		textField.setColumns(10);
		btnPlaceCall.setBounds(218, 49, 105, 27);
		
		getContentPane().add(btnPlaceCall);
		
		btnReconfigure = new JButton("Reconfigure");
		btnReconfigure.addActionListener(this);
		btnReconfigure.setBounds(92, 49, 115, 27);
		getContentPane().add(btnReconfigure);
		btnPlaceCall.addActionListener(this);
		setLocationRelativeTo(null);
	}
	
	public void init() {
		discoveryServer = new DiscoveryServer(propertyManager.getProperty("username"));
		messageServer = new MessageServer();
		discoveryServer.startDiscovery();
		messageServer.startRinger();
		this.setVisible(true);
		SfxPlayer.play(this.getClass().getResource("/blip.wav"));
	}
	
	public void setCallable(boolean val) {
		btnPlaceCall.setEnabled(val);
		
	}


	/**
	 * Both buttons share this listener, so the event source decides the action.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		if(e.getSource() == btnPlaceCall) {
			String identifier = textField.getText().trim();
			CallInitializer ci = new CallInitializer(this, identifier, propertyManager.getProperty("username"));
			ci.beginCalling();
		} else if(e.getSource() == btnReconfigure) {
			this.setVisible(false);
			ConfigureDialog dialog = new ConfigureDialog(this, propertyManager);
			dialog.setVisible(true);
			this.setVisible(true);
			// Pushes the possibly changed username into the running discovery server, so it
			// answers requests for the new name.
			discoveryServer.updateIdentifier(propertyManager.getProperty("username"));
		}
	}
}
