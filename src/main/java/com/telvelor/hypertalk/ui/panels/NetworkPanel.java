/*
 * Builds a settings page where the user picks one connection type from five radio buttons, stored
 * under the networktype property as the chosen button's label text. The ButtonGroup keeps the
 * choice exclusive, and validation rejects saving with none chosen.
 */
package com.telvelor.hypertalk.ui.panels;

import com.telvelor.hypertalk.PropertyManager;

import java.util.Collections;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;

public class NetworkPanel extends ValidatablePanel {

	private static final long serialVersionUID = 1L;
	
	ButtonGroup bg = new ButtonGroup();
	JRadioButton rdbtn144kModem = new JRadioButton("14.4K Modem");
	JRadioButton rdbtn336kModem = new JRadioButton("33.6K Modem or Faster");
	JRadioButton rdbtnCableisdn = new JRadioButton("Cable/DSL/ISDN Broadband");
	JRadioButton rdbtnSatelliteInternet = new JRadioButton("Satellite Internet");
	JRadioButton rdbtnFtthFiberInternet = new JRadioButton("FTTH Fiber Internet");
	
	public NetworkPanel(PropertyManager propManager) {
		setSize(337, 238);
		setLayout(null);
		
		JLabel lblConnectionSpeed = new JLabel("<html>\n\tEnter the speed of the connection over which you will be making calls.\n</html>");
		lblConnectionSpeed.setBounds(12, 12, 313, 43);
		add(lblConnectionSpeed);
		
		rdbtn144kModem.setBounds(22, 63, 130, 25);
		add(rdbtn144kModem);
		
		rdbtn336kModem.setBounds(22, 92, 303, 25);
		add(rdbtn336kModem);
		
		rdbtnCableisdn.setBounds(22, 121, 303, 25);
		add(rdbtnCableisdn);
		
		rdbtnSatelliteInternet.setBounds(22, 150, 303, 25);
		add(rdbtnSatelliteInternet);
		
		rdbtnFtthFiberInternet.setBounds(22, 179, 303, 25);
		add(rdbtnFtthFiberInternet);
		
		bg.add(rdbtnCableisdn);
		bg.add(rdbtn144kModem);
		bg.add(rdbtnSatelliteInternet);
		bg.add(rdbtn336kModem);
		bg.add(rdbtnFtthFiberInternet);
		// Restores the saved choice by comparing each label to the stored text. A missing or
		// unmatched value leaves every button unselected, which validateSettings then rejects, and
		// the add order does not matter since matching is by text.
		for (AbstractButton button : Collections.list(bg.getElements())) {
			button.setSelected(button.getText().equals(propManager.getProperty("networktype")));
		}
	}

	@Override
	public boolean validateSettings() {
		if(bg.getSelection()==null){
			JOptionPane.showMessageDialog(this, "You must select a network type!","Error", JOptionPane.WARNING_MESSAGE);
			return(false);
		}
		return true;
	}

	@Override
	public void updateProperties(PropertyManager propManager) {
		// At most one button in the group is selected, so at most one value is written; with none
		// selected, the property is left unchanged.
		for (AbstractButton button : Collections.list(bg.getElements())) {
			if (button.isSelected()) {
				propManager.setProperty("networktype", button.getText());
			}
		}
	}

}
