package org.melnolin.apps.desktop.idm;

import javax.swing.ImageIcon;
import javax.swing.JToggleButton;

/**
 * Tool bar toggle button showing its text below the icon.
 */
public class ToggleToolBarButton extends JToggleButton
{
	public ToggleToolBarButton(String text, ImageIcon icon)
	{
		super(text, icon);
		// Shares the layout of ToolBarButton.
		ToolBarButton.setToolBarLayout(this);
	}
}
