/*
 * Builds a settings page for the user's first name, last name, alias and email, pre-filled from
 * stored properties, plus a read-only field showing this machine's host name. validateSettings
 * requires the three fields named in the header text. updateProperties writes all four editable
 * fields back trimmed, while the host name is shown but never saved.
 */
package com.telvelor.hypertalk.ui.panels;

import com.telvelor.hypertalk.PropertyManager;

import java.awt.EventQueue;
import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

public class NamePanel extends ValidatablePanel {
	private static final long serialVersionUID = 1L;
	private JTextField txtFirstName;
	private JTextField txtLastName;
	private JTextField txtAlias;
	private JTextField txtEmail;
	private JTextField txtComputerName;
	
	/**
	 * Looks up the local host name on a new thread, since the lookup can block, then hands the
	 * result to the Swing event thread with invokeLater to set it in t. If the host is unknown,
	 * the field shows a fallback message instead.
	 */
	public void getComputerName( final JTextComponent t )
	{
	    new Thread()
	    {
	        @Override
			public void run()
	        {
	            String computerName = "Could not determine computer name";
	            try
	            {
	                InetAddress localHost = InetAddress.getLocalHost();
	                computerName = localHost.getHostName();
	            }
	            catch (UnknownHostException e)
	            {
	                e.printStackTrace();
	            }
	            // A final copy is needed so the inner Runnable can capture the value, since
	            // computerName is assigned twice.
	            final String name = computerName;
	            EventQueue.invokeLater(new Runnable()
	            {
	                @Override
					public void run()
	                {
	                    t.setText( name );
	                }
	            });
	        }
	    }.start();
	}

	public NamePanel(PropertyManager propManager) {
		setSize(337, 238);
		setLayout(null);
		
		JLabel lblFirstName = new JLabel("First Name:");
		lblFirstName.setBounds(12, 83, 90, 17);
		add(lblFirstName);
		
		// Each field starts with its stored property or empty text, and these keys must match the
		// ones written in updateProperties.
		txtFirstName = new JTextField(propManager.getProperty("username", ""));
		txtFirstName.setBounds(102, 81, 176, 21);
		add(txtFirstName);
		txtFirstName.setColumns(10);
		
		txtLastName = new JTextField(propManager.getProperty("usersurname", ""));
		txtLastName.setColumns(10);
		txtLastName.setBounds(102, 112, 176, 21);
		add(txtLastName);
		
		JLabel lblLastName = new JLabel("Last Name:");
		lblLastName.setBounds(12, 114, 90, 17);
		add(lblLastName);
		
		JLabel lblAlias = new JLabel("Alias:");
		lblAlias.setBounds(12, 145, 90, 17);
		add(lblAlias);
		
		txtAlias = new JTextField(propManager.getProperty("useralias", ""));
		txtAlias.setColumns(10);
		txtAlias.setBounds(102, 145, 176, 21);
		add(txtAlias);
		
		JLabel lblEmail = new JLabel("Email");
		lblEmail.setBounds(12, 176, 90, 17);
		add(lblEmail);
		
		txtEmail = new JTextField(propManager.getProperty("useremail", ""));
		txtEmail.setColumns(10);
		txtEmail.setBounds(102, 174, 176, 21);
		add(txtEmail);
		
		JLabel lblOptionalInfo = new JLabel("<html>Enter information to for Nettercom.<br>\nFirst Name, Last Name, and Email are required.<br>\n</html>");
		lblOptionalInfo.setBounds(12, 12, 336, 34);
		add(lblOptionalInfo);
		
		JLabel lblComputerName = new JLabel("Hostname");
		lblComputerName.setBounds(12, 207, 90, 17);
		add(lblComputerName);
		
		txtComputerName = new JTextField();
		txtComputerName.setEditable(false);
		txtComputerName.setColumns(10);
		txtComputerName.setBounds(102, 205, 176, 21);
		// Starts the background lookup; the field stays empty until the result arrives.
		getComputerName(txtComputerName);
		add(txtComputerName);
	}

	@Override
	public boolean validateSettings() {
		// Checks the first name, the last name and then the email, each after trimming, and shows
		// only the warning for the first failure. Whitespace-only input counts as empty, and the
		// alias is optional.
		String fname = txtFirstName.getText().trim();
		String lname = txtLastName.getText().trim();
		String email = txtEmail.getText().trim();
		// Validate
		if (fname.length() <= 0) {
			JOptionPane.showMessageDialog(this,
					"First name must not be empty!", "Error",
					JOptionPane.WARNING_MESSAGE);
			return (false);
		}
		if (lname.length() <= 0) {
			JOptionPane.showMessageDialog(this, "Last name must not be empty!",
					"Error", JOptionPane.WARNING_MESSAGE);
			return (false);
		}

		if (email.length() <= 0) {
			JOptionPane.showMessageDialog(this, "Email must not be empty!",
					"Error", JOptionPane.WARNING_MESSAGE);
			return (false);
		}
		return true;
	}

	@Override
	public void updateProperties(PropertyManager propManager) {
		// Values are trimmed before saving, so surrounding spaces never reach the stored
		// properties.
		propManager.setProperty("username", txtFirstName.getText().trim());
		propManager.setProperty("usersurname", txtLastName.getText().trim());
		propManager.setProperty("useralias", txtAlias.getText().trim());
		propManager.setProperty("useremail", txtEmail.getText().trim());
	}
}
