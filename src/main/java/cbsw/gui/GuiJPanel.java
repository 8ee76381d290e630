package cbsw.gui;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import java.awt.BorderLayout;

public class GuiJPanel {
	/*
	 * Put a component in a panel with a titled border.
	 */
	public static JPanel addBorder(JComponent c,String title) {
		JPanel panel=new JPanel(new BorderLayout());
		panel.setBorder(BorderFactory.createTitledBorder(title));
		panel.add(c);
		return panel;
	}
}
