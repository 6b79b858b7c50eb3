/*
 * Runs a modal setup wizard that steps through the name, audio and network panels with Previous
 * and Next. Next advances only when the current panel's validateSettings passes. On the last panel
 * the button becomes Finish, which copies every panel's values into the PropertyManager, stores
 * them and closes. Cancel exits the whole application.
 */
package com.telvelor.hypertalk.ui;

import com.telvelor.hypertalk.PropertyManager;
import com.telvelor.hypertalk.ui.panels.AudioPanel;
import com.telvelor.hypertalk.ui.panels.NamePanel;
import com.telvelor.hypertalk.ui.panels.NetworkPanel;
import com.telvelor.hypertalk.ui.panels.ValidatablePanel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

public class ConfigureDialog extends JDialog implements ActionListener {

	private static final long serialVersionUID = 1L;
	private final JPanel contentPanel = new JPanel();
	private final PropertyManager propManager;

	/**
	 * The array order is the wizard order; screenIndex always stays within 0 to screens.length -
	 * 1.
	 */
	private ValidatablePanel[] screens;
	private int screenIndex = 0;
	private final JButton btnPrevious = new JButton("Previous");
	private final JButton btnNext = new JButton("Next");
	private final JLabel label = new JLabel("");
	private final JSeparator separator = new JSeparator();
	private final JButton btnCancel = new JButton("Cancel");

	/**
	 * Create the dialog.
	 */
	public ConfigureDialog(Frame parent, PropertyManager propManager) {
		super(parent, "HyperTalk - Initial Setup");
		this.screens = new ValidatablePanel[] {
				new NamePanel(propManager),
				new AudioPanel(propManager),
				new NetworkPanel(propManager)
		};
		
		this.setResizable(false);
		this.label.setBorder(new EmptyBorder(5,5,5,5));
		this.propManager = propManager;
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		setModal(true);
		setBounds(100, 100, 465, 348);
		BorderLayout borderLayout = new BorderLayout();
		borderLayout.setHgap(10);
		getContentPane().setLayout(borderLayout);
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		contentPanel.setLayout(new BorderLayout());
		
		// Starts on the first panel, which is why Previous is disabled below.
		contentPanel.add(screens[0]);
		getContentPane().add(label, BorderLayout.WEST);
		
		label.setIcon(
				new ImageIcon(
						ConfigureDialog.class
								.getResource("/bitmap.png")));
		{
			JPanel buttonPane = new JPanel();
			buttonPane.setBorder(new MatteBorder(1, 0, 0, 0, UIManager.getColor("ToolBar.borderColor")));
			buttonPane.setLayout(new FlowLayout(FlowLayout.RIGHT));
			getContentPane().add(buttonPane, BorderLayout.SOUTH);
			buttonPane.add(btnCancel);
			this.separator.setOrientation(SwingConstants.VERTICAL);
			this.separator.setPreferredSize(new Dimension(2, 24));
			buttonPane.add(this.separator);
			this.btnPrevious.setEnabled(false);
			buttonPane.add(this.btnPrevious);
			// Enter presses Next, so it also validates the current panel.
			getRootPane().setDefaultButton(this.btnNext);
			buttonPane.add(this.btnNext);
			this.btnNext.addActionListener(this);
			this.btnPrevious.addActionListener(this);
			this.btnCancel.addActionListener(this);
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == this.btnCancel) {
			// Ends the JVM, not just this dialog.
			System.exit(0);
		}
		else if (e.getSource() == this.btnNext) {
			// Next and Finish validate the current panel, and going back never does. On the last
			// panel the button reads Finish and saves.
			if (!screens[screenIndex].validateSettings()) {
				return;
			}
			// With three panels, Next moves 0 to 1 to 2, and Next on 2 calls finish instead.
			if (screenIndex < screens.length - 1) {
				screenIndex++;
			} else {
				finish();
				return;
			}
		} else if (e.getSource() == this.btnPrevious) {
			if (screenIndex > 0) {
				screenIndex--;
			} else {
				return;
			}
		}
		
		// Swaps in the selected panel; revalidate re-lays out the panel and repaint redraws it.
		contentPanel.removeAll();
		contentPanel.add(screens[screenIndex]);
		contentPanel.revalidate();
		repaint();

		// With three panels, index 2 shows Finish and indexes 0 and 1 show Next.
		if (screenIndex >= screens.length - 1) {
			this.btnNext.setText("Finish");
		} else {
			this.btnNext.setText("Next");
		}
		
		if (screenIndex <= 0) {
			this.btnPrevious.setEnabled(false);
		} else {
			this.btnPrevious.setEnabled(true);
		}
		
	}
	
	/**
	 * Writes every panel's settings, then persists them with a single store before closing.
	 */
	private void finish() {
		for (ValidatablePanel p : screens) {
			p.updateProperties(this.propManager);
		}
		this.propManager.store();
		this.dispose();
	}

}
