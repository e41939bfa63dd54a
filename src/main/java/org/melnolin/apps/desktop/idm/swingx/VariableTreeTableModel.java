/*
 * Adapts a tree of Variable objects to a SwingX tree table by copying an SNTreeNode hierarchy into
 * VariableTreeTableNodes that share the original user objects. Columns follow the eight-entry
 * names layout: the Sensitivity column is dropped unless enabled and the MQTT column appears only
 * when enabled, so getColumnCount, getColumnName and getValueAt all shift visible columns onto
 * that layout. Edits go through setValueAt, which updates the Variable, mirrors the change into
 * the node and fires a path change event. Node-taking methods first check that the node hangs
 * under this model's root by walking its parents.
 */
package org.melnolin.apps.desktop.idm.swingx;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.tree.TreePath;

import org.melnolin.sn.protocol.SNTreeNode;
import org.melnolin.sn.protocol.message.MessageStatus;
import org.melnolin.sn.protocol.message.Variable;
import org.melnolin.sn.services.mqtt.MQTTManager;
import org.melnolin.utilities.NumUtil;
import org.jdesktop.swingx.treetable.AbstractTreeTableModel;
import org.jdesktop.swingx.treetable.MutableTreeTableNode;
import org.jdesktop.swingx.treetable.TreeTableNode;

public class VariableTreeTableModel extends AbstractTreeTableModel {
	
	/**
	 * Formats for the Updated column: the full date for older timestamps and time only for today;
	 * date is a single instance reset by each getValueAt call.
	 */
	private DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS");
	private DateFormat sameDayFormat = new SimpleDateFormat("HH:mm:ss.SSS");
	private Date date = new Date();
	private boolean sensitivity = false;
	private boolean mqtt = false;
	private String label = null;
	private MQTTManager mqttManager = null;
	
	private final String[] names = {"Parameter", "Value", "Uncertainty", "Unit",
			"Sensitivity", "Status", "Updated", "MQTT"};
	
	public VariableTreeTableModel(boolean sensitivity, boolean mqtt, String label) {
		super(null);
		this.sensitivity = sensitivity;
		this.mqtt = mqtt;
		this.label = label;
		// mqttManager is looked up only when mqtt is set, and getValueAt reads it only in that
		// case.
		if(mqtt) mqttManager = MQTTManager.getInstance();
	}
	
	public VariableTreeTableModel(TreeTableNode treeTableNode, boolean sensitivity, boolean mqtt, String label) {
		super(treeTableNode);
		this.sensitivity = sensitivity;
		this.mqtt = mqtt;
		this.label = label;
		if(mqtt) mqttManager = MQTTManager.getInstance();
	}
	
	public VariableTreeTableModel(SNTreeNode snTreeNode, boolean sensitivity, boolean mqtt, String label) {
		this(duplicateTree(snTreeNode), sensitivity, mqtt, label);
	}

	public int getColumnCount() {
		// Six base columns, plus one each for MQTT and Sensitivity; with both on there are eight,
		// matching names.
		int count = (mqtt) ? 7:6;
		return sensitivity ? count+1 : count; 
	}

	public boolean isCellEditable(Object node, int column) {
		// Only the Value column or, with mqtt on, the last visible column can be edited, and only
		// on VariableTreeTableNodes holding a Variable.
		if((column == 1 || (mqtt && (column == getColumnCount()-1))) && node != null && node instanceof VariableTreeTableNode) {
			Object object = ((VariableTreeTableNode)node).getUserObject();
			if(object instanceof Variable) {
				Variable var = (Variable)object;
				// Read-only variables stay editable at column 7, and structures only when they are
				// vectors; e.g. with both options on, a read-only parameter is editable in column
				// 7 but not in column 1.
				if((var.getAccess() != Variable.Access.READ_ONLY || column == 7) &&
						(var.getType() != Variable.Type.STRUCTURE  || var.isVector())) {
					return true;
				}
			}
		}
		return false;
	}

	public String getColumnName(int column) {
		// Without sensitivity, column 4 reads names[5], Status, and column 6 reads names[7], MQTT;
		// columns 0 to 3 never shift.
		return (sensitivity || column < 4) ? names[column] : names[column + 1];
	}

	public Object getValueAt(Object node, int column) {
		if(node instanceof TreeTableNode) {
			Object data = ((TreeTableNode)node).getUserObject();
			// maps the visible column onto the full layout when the sensitivity column is hidden
			int index = column + (sensitivity ? 0 : 1);
			
			if(data instanceof Variable) {
				Variable var = (Variable)data;
				
				if(var.getType() == Variable.Type.PARAMETER) {
					if(column == 0) {
						//NAME
						return var.getShortName();
					} else if(column == 1) {
						//VALUE
						return var.getFormattedValueStringWithModifier();
					} else if(column == 2) {
						//UNCERTAINTY
						return !Double.isNaN(var.getAccuracy())  && !Variable.isNaNValue(var.getFormattedValueString())
								? NumUtil.getFormattedPrecision(var.getAccuracy()) : "";
					} else if(column == 3) {
						return var.getUnit();
					} else if(column == 4 && sensitivity) {
						//SENSITIVITY
						return var.getPrecision() != 0 ? NumUtil.getFormattedPrecision(var.getPrecision()) 
								: "";
					} else if(index == 5) {
						//STATUS
						return var.getStatus().toString();
					} else if(index == 6) {
						//TIMESTAMP
						date.setTime(var.getTimestamp());
						
						// A value updated earlier today shows only its time, while one from
						// yesterday shows the full date.
						return NumUtil.isSameDay(System.currentTimeMillis(), var.getTimestamp()) ? sameDayFormat.format(date) : dateFormat.format(date);
					} else if(index == 7 && label != null && mqtt) {
						//MQTT TOPIC
						String topic = mqttManager.getMappingTopic(label, var.getName());
						
						// An empty string stands in when the manager has no topic mapped for this
						// label and variable name.
						return topic != null ? topic : "";
					}
				} else if(var.getType() == Variable.Type.STRUCTURE) {
					// Structures fill only the name and a blank Value cell; their other columns,
					// and any other variable type, give null.
					if(column == 0) {
						//NAME
						return var.getShortName();
					} else if(column == 1) {
						return "";
					}
				} 
			}
		}
		
		return null;
	}

	public void setValueAt(Object value, Object node, int column) {
		// A node outside this tree or a column outside the visible count throws
		// IllegalArgumentException.
		if(isValidTreeTableNode(node)) {
			if(column >= 0 && column < getColumnCount()) {
				TreeTableNode ttn = (TreeTableNode)node;
				
				Object data = ttn.getUserObject();
				if(data != null && data instanceof Variable) {
					// Columns 1 and 5 change the Variable; column 7 changes nothing on it and only
					// reaches the node update below.
					if(column == 1 || column == 5 || column == 7) {
						Variable var = (Variable)data;
						if(column == 1 && value instanceof Serializable) {
							// The new value keeps the variable's existing timestamp.
							var.setValue((Serializable)value, var.getTimestamp());
						} else if(column == 5) {
							// Any value that is not a MessageStatus resets the status to NORMAL.
							var.setStatus((value instanceof MessageStatus) ? (MessageStatus)value : MessageStatus.NORMAL);
						}
						
						ttn.setUserObject(var);
						
						// Columns at or beyond the node's own count skip both the node update and
						// the event; a VariableTreeTableNode has seven, so column 7 fires nothing.
						if(column < ttn.getColumnCount()) {
							ttn.setValueAt(value, column);
							modelSupport.firePathChanged(new TreePath(getPathToRoot(ttn)));
						}
					}
					
				}
			} else {
				throw new IllegalArgumentException("column must be a valid index");
			}
		} else {
			throw new IllegalArgumentException("node must be a valid node managed by this model");
		}
	}
	
	public Object getChild(Object parent, int index) {
		if(isValidTreeTableNode(parent)) {
			return ((TreeTableNode)parent).getChildAt(index);
		} else {
			throw new IllegalArgumentException("parent must be a TreeTableNode managed by this model");
		}
	}

	public int getChildCount(Object parent) {
		if(isValidTreeTableNode(parent)) {
			return ((TreeTableNode)parent).getChildCount();
		} else {
			throw new IllegalArgumentException("parent must be a TreeTableNode managed by this model");
		}
	}

	public int getIndexOfChild(Object parent, Object child) {
		// Unlike getChild and getChildCount, a node from another tree yields -1 instead of an
		// exception.
		if(isValidTreeTableNode(parent) && isValidTreeTableNode(child)) {
			return ((TreeTableNode)parent).getIndex((TreeTableNode)child);
		} else {
			return -1;
		}
	}

	public void valueForPathChanged(TreePath path, Object newValue) {
		// The path must start at this model's root, compared by identity.
		if(path.getPathComponent(0) == root) {
			TreeTableNode node = (TreeTableNode)path.getLastPathComponent();
			node.setUserObject(newValue);
			modelSupport.firePathChanged(path);
		} else {
			throw new IllegalArgumentException("invalid path");
		}
	}

	public void setUserObject(TreeTableNode node, Object userObject) {
		// Builds the root-first path that valueForPathChanged expects, so node must lie under
		// root.
		valueForPathChanged(new TreePath(getPathToRoot(node)), userObject);
	}
	
	private boolean isValidTreeTableNode(Object node) {
		boolean result = false;
		if(node instanceof TreeTableNode) {
			TreeTableNode ttn = (TreeTableNode)node;
			// Walks up the parents until root is met or the chain ends, so the cost grows with the
			// node's depth.
			while(!result && ttn != null) {
				result = (ttn == root);
				ttn = ttn.getParent();
			}
		}
		return result;
	}
	
	private static TreeTableNode duplicateTree(SNTreeNode source) {
		// A null source gives a null root and therefore an empty model.
		if(source == null) {
			return null;
		}
		
		Object var = source.getUserObject();
		MutableTreeTableNode root = new VariableTreeTableNode(var);
		
		traverse(source, root);
		
		return root;
	}
	
	/**
	 * Recursive, so tree depth is bounded by the call stack; each copied child is inserted at the
	 * index it had in the source.
	 */
	private static void traverse(SNTreeNode source, MutableTreeTableNode dest) {
		if(source != null && dest != null) {
			dest.setUserObject(source.getUserObject());
			if(source.getChildCount() > 0) {
				for(int i = 0; i < source.getChildCount(); i++) {
					SNTreeNode child = source.getChildAt(i);
					MutableTreeTableNode new_child = new VariableTreeTableNode(child.getUserObject());
					dest.insert(new_child, i);
					traverse(child, new_child);
				}
			}
		}
	}
	
	public TreeTableNode[] getPathToRoot(TreeTableNode aNode) {
        List<TreeTableNode> path = new ArrayList<>();
        TreeTableNode node = aNode;

        // Prepends each ancestor, so root→A→B yields [root, A, B]; aNode must lie under root, or
        // the walk runs past the top of its chain.
        while (node != root) {
            path.add(0, node);
            node = node.getParent();
        }
        if (node == root) {
            path.add(0, node);
        }
        return path.toArray(new TreeTableNode[] {});
    }

}
