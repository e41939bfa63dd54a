/*
 * Renders ProtocolTreeNode values with one shared panel: an icon label on the left and a text
 * label beside it, with font, icon, tooltip and selection background set again on each call. The
 * font is two points larger than the tree's; an underlined node is drawn plain, otherwise bold
 * takes precedence over italic. Any other value, or an exception thrown before the panel is
 * chosen, falls back to a DefaultTreeCellRenderer.
 */
package org.melnolin.apps.desktop.idm.protocol;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.SwingConstants;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeCellRenderer;

/**
 * Tree cell renderer of {@link ProtocolTreeNode}s: the node's icon on the left, its text (bold, italic or plain) beside it.
 */
public class ImageCellRenderer implements TreeCellRenderer {
	public ImageCellRenderer() {
		imageLabel = new JLabel(null, null, SwingConstants.LEFT);
		renderer.add(imageLabel, BorderLayout.WEST);
		devLabel = new JLabel(" ", SwingConstants.LEFT);
		renderer.add(devLabel, BorderLayout.CENTER);
		// Selection colours are taken from the default renderer, so the custom panel matches the
		// look and feel's own tree selection.
		backgroundSelectionColor = defaultRenderer
				.getBackgroundSelectionColor();
		backgroundNonSelectionColor = defaultRenderer
				.getBackgroundNonSelectionColor();
	}

	@Override
	public Component getTreeCellRendererComponent(JTree tree, Object value,
			boolean selected, boolean expanded, boolean leaf, int row,
			boolean hasFocus) {

		// Stays null for a value that is not a ProtocolTreeNode, or when an exception occurs
		// before the panel is chosen; null selects the default renderer below.
		JComponent returnValue = null;

		try {
			if (value instanceof ProtocolTreeNode) {
				ProtocolTreeNode node = (ProtocolTreeNode) value;
				devLabel.setText(node.toString());
				Font newLabelFont = new Font(devLabel.getFont().getName(),
						node.isUnderline() ? Font.PLAIN : node.isBold() ? Font.BOLD : node.isItalic() ? Font.ITALIC
								: Font.PLAIN, tree.getFont().getSize() + 2);

				devLabel.setFont(newLabelFont);
				imageLabel.setIcon(node.getIcon());

				if (selected) {
					renderer.setBackground(backgroundSelectionColor);
				} else {
					renderer.setBackground(backgroundNonSelectionColor);
				}
				renderer.setEnabled(tree.isEnabled());
				returnValue = renderer;
				returnValue.setToolTipText(node.getToolTip());
			}

		} catch (Exception e) {
			e.printStackTrace();

		}

		if (returnValue == null) {
			// The cast holds because DefaultTreeCellRenderer returns itself, which is a JLabel.
			returnValue = (JComponent) defaultRenderer
					.getTreeCellRendererComponent(tree, value, selected,
							expanded, leaf, row, hasFocus);
		}
		return returnValue;
	}

	/**
	 * These field initializers run before the constructor body even though they are written after
	 * it, so the constructor can already add labels to renderer and read colours from
	 * defaultRenderer.
	 */
	DefaultTreeCellRenderer defaultRenderer = new DefaultTreeCellRenderer();
	JLabel devLabel;
	JLabel imageLabel;
	JPanel renderer = new JPanel(new BorderLayout(5, 0));
	Color backgroundSelectionColor, backgroundNonSelectionColor;
}
