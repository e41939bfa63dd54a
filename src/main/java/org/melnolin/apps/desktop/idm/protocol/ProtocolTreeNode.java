/*
 * A tree node that carries, besides its user object, rendering hints: an icon, italic, bold and
 * underline flags, a color and a tooltip. It only stores these values and draws nothing; a
 * renderer is expected to read them through the getters.
 */
package org.melnolin.apps.desktop.idm.protocol;

import java.awt.Color;

import javax.swing.ImageIcon;
import javax.swing.tree.DefaultMutableTreeNode;

public class ProtocolTreeNode extends DefaultMutableTreeNode
{

	/**
	 * Becomes true on the first setColor call and is never set back to false.
	 */
	private boolean		customColor	= false;
	private ImageIcon	icon;

	private boolean		italic		= false;
	private boolean		bold		= false;
	private boolean		underline	= false;
	private Color		color		= null;
	private String tooltip = null;
	
	/**
	 * The icon and tooltip may be null; all style flags start false.
	 */
	public ProtocolTreeNode(ImageIcon icon, Object userObject, String tooltip)
	{
	
		super(userObject);
		this.icon = icon;
		this.tooltip = tooltip;
	}
	
	public ImageIcon getIcon()
	{
	
		return icon;
	}
	
	public void setIcon(ImageIcon icon)
	{
	
		this.icon = icon;
	}
	
	public boolean isItalic()
	{
	
		return italic;
	}
	
	public void setItalic(boolean mode)
	{
	
		this.italic = mode;
	}
	
	public boolean isBold()
	{
	
		return bold;
	}
	
	public void setBold(boolean mode)
	{
	
		this.bold = mode;
	}
	
	public void setUndeline(boolean mode)
	{
	
		this.underline = mode;
	}
	
	public boolean isUnderline()
	{
	
		return underline;
	}
	
	public Color getColor()
	{
	
		return color;
	}
	
	/**
	 * Marks the color as custom even when null is passed, so isCustomColor separates an explicit
	 * null from a color that was never set.
	 */
	public void setColor(Color color)
	{
	
		this.color = color;
		customColor = true;
	}
	
	public boolean isCustomColor()
	{
	
		return customColor;
	}
	
	public String getToolTip()
	{
	
		return tooltip;
	}
	
}
