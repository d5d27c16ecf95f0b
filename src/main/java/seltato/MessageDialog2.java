/*
 * Declares a JOptionPane subclass that adds no fields or methods of its own.
 */
package seltato;

import javax.swing.JOptionPane;

@SuppressWarnings("serial")
public class MessageDialog2 extends JOptionPane {
	
	
}
