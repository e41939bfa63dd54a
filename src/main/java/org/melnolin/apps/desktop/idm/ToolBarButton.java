package org.melnolin.apps.desktop.idm;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.SwingConstants;

/**
 * Tool bar button showing its text below the icon.
 */
public class ToolBarButton extends JButton
{
	public ToolBarButton(String text, ImageIcon icon)
	{
		super(text, icon);
		setToolBarLayout(this);
	}

	/**
	 * Places the text of a tool bar button below its icon.
	 */
	static void setToolBarLayout(AbstractButton button)
	{
		button.setVerticalTextPosition(SwingConstants.BOTTOM);
		button.setHorizontalTextPosition(SwingConstants.CENTER);
		// Clicks leave keyboard focus where it was, e.g. in the terminal input.
		button.setFocusable(false);
	}
}
