/*
 * Tree table node that shows a Variable's fields on its own seven-column layout, which differs
 * from the model's: unit at 2, precision at 3, accuracy at 4, and the raw status and timestamp
 * objects at 5 and 6. Edits reach the wrapped Variable only for parameter values and status.
 */
package org.melnolin.apps.desktop.idm.swingx;

import java.io.Serializable;

import org.melnolin.sn.protocol.message.MessageStatus;
import org.melnolin.sn.protocol.message.Variable;
import org.jdesktop.swingx.treetable.AbstractMutableTreeTableNode;

public class VariableTreeTableNode extends AbstractMutableTreeTableNode {
	
	public VariableTreeTableNode() {
		super();
	}
	
	public VariableTreeTableNode(Object userObject) {
		super(userObject);
	}
	
	public VariableTreeTableNode(Object userObject, boolean allowChildren) {
		super(userObject, allowChildren);
	}
	
	public Object getValueAt(int column) {
		Object data = getUserObject();
		
		if(data instanceof Variable) {
			Variable var = (Variable)data;
			
			if(var.getType() == Variable.Type.PARAMETER) {
				switch(column) {
				case 0 : return var.getShortName();				//NAME
				case 1 : return var.getFormattedValueString();	//VALUE
				case 2 : return var.getUnit();					//UNIT
				// Zero precision and NaN accuracy show as empty strings instead of numbers.
				case 3 : return var.getPrecision() != 0 ? var.getPrecision() : "";	//SENSITIVITY
				case 4 : return !Double.isNaN(var.getAccuracy()) ? var.getAccuracy() : "";	//ACCURACY
				case 5 : return var.getStatus();				//STATUS
				case 6 : return var.getTimestamp();				//TIMESTAMP
				}
			} else if(var.getType() == Variable.Type.STRUCTURE) {
				// Structures show their full name, not the short one, and nothing in other
				// columns.
				if(column == 0) return var.getName();
			}
			
		}
		
		return null;
	}

	@Override
	public int getColumnCount() {
		return 7;
	}
	
	public boolean isEditable(int column) {
		// Every column reports editable; setValueAt alone decides what actually changes.
		return true;
	}
	
	public void setValueAt(Object value, int column) {
		Object data = getUserObject();
		
		// String user objects, like any other non-Variable data, are left untouched.
		if(data instanceof String) {
			return;
		} else {
			if(data instanceof Variable) {
				Variable var = (Variable)data;
				
				if(var.getType() == Variable.Type.PARAMETER) {
					switch(column) {
					case 1 : if(value instanceof Serializable) var.setValue((Serializable)value, var.getTimestamp());
						break;
					// Input that is not a MessageStatus resets the status to NORMAL.
					case 5 : var.setStatus((value instanceof MessageStatus) ? (MessageStatus)value : MessageStatus.NORMAL);
						break;
					}
				}
			}
		}
		
	}
	
	
}
