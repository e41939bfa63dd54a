package org.melnolin.sn.protocol.message.parser.javacc.interpreter;

import org.melnolin.sn.protocol.message.parser.DeviceCallable;
import org.melnolin.sn.protocol.message.parser.javacc.SimpleNode;
import org.melnolin.sn.protocol.message.parser.javacc.TRAssignment;
import org.melnolin.sn.protocol.message.parser.javacc.TRCrossReference;
import org.melnolin.sn.protocol.message.parser.javacc.TRDataStructure;
import org.melnolin.sn.protocol.message.parser.javacc.TRDescription;
import org.melnolin.sn.protocol.message.parser.javacc.TRDevice;
import org.melnolin.sn.protocol.message.parser.javacc.TRExpression;
import org.melnolin.sn.protocol.message.parser.javacc.TRGeneralExpression;
import org.melnolin.sn.protocol.message.parser.javacc.TRList;
import org.melnolin.sn.protocol.message.parser.javacc.TRPrecision;
import org.melnolin.sn.protocol.message.parser.javacc.TRTextFormat;
import org.melnolin.sn.protocol.message.parser.javacc.TRUnit;

/** Finds and decodes a specified message element. The element specified with String
 * {@link #parameter} is searched from the message tree. If found, the numeric value is
 * parsed. Else a null is returned. */
public class ParaInterpreter extends MessageInterpreter {
    protected String parameter;
    boolean processingParameter=false;
    String parameterScope;
    private boolean crossReferenceSkip = false;

    /** Init/reset the interpreter. New parameter name is initiated.
     * @param session the session callback to the EMA/Socket session
     * @param parameter the complete parameter name
     * @param scope the scope of the parameter  
     */
	public void init(DeviceCallable session, String parameter, String scope) {
		sessionCB = session;
		this.parameter = parameter;
		argIndex = 0;
		parameterScope = scope;
		currentScope = null;
		useCache = false;
	}	

    /** Init the interpreter with a new parameter and no separate scope.
     * @param session the session callback to the EMA/Socket session
     * @param parameter the complete parameter name with scope information included
     */
	public void init(DeviceCallable session, String parameter) {
		init(session, parameter, null);
	}

    /** Skip calculating cross reference expressions in case of my numeric value precision
     * determination. Accuracy for calculated cross references is purely read from the 
     * data block. In cases where calculated expression contain constant numeric values 
     * this may produce some small extra error.
     * @param skip true if any cross reference expressions are skipped if calculating my precision 
     */
    public void setAccuracyCrossReferenceSkip(boolean skip) {
        this.crossReferenceSkip = skip;
    }
	

	/* (non-Javadoc)
	 * @see org.melnolin.sn.protocol.message.parser.javacc.interpreter.MessageInterpreter#visit(org.melnolin.sn.protocol.message.parser.javacc.SimpleNode, java.lang.Object)
	 */
	@Override
	public Object visit(SimpleNode node, Object data) {
		node.childrenAccept(this, null);
		return null;
	}

	/* (non-Javadoc)
	 * @see org.melnolin.sn.protocol.message.parser.javacc.interpreter.MessageInterpreter#visit(org.melnolin.sn.protocol.message.parser.javacc.TRDescription, java.lang.Object)
	 */
	@Override
	public Object visit(TRDescription node, Object data) {
		Object result;
		initArgs(node.getID(), true, true, false);
		for (int i=0; i < node.jjtGetNumChildren(); i++) {
			if(node.jjtGetChild(i) instanceof TRAssignment || node.jjtGetChild(i) instanceof TRDataStructure) {
				result = node.jjtGetChild(i).jjtAccept(this, data);
				if (result != null)
					return result;
		    } else {
		    	node.jjtGetChild(i).jjtAccept(this, null);
		    }
		}
		return null;
	}

	/* (non-Javadoc)
	 * @see org.melnolin.sn.protocol.message.parser.javacc.interpreter.MessageInterpreter#visit(org.melnolin.sn.protocol.message.parser.javacc.TRDataStructure, java.lang.Object)
	 */
	@Override
	public Object visit(TRDataStructure node, Object data) {
		String prefix, param, structure;
		Object result;
		if (node.jjtGetNumChildren() > 0) {
			/* get data structure root */
			prefix = (String)node.jjtGetChild(0).jjtAccept(this, data);
			if(currentScope == null)
				currentScope = prefix;
			else
				currentScope = currentScope + "." + prefix;
			param = "";
			if(data instanceof String)
				param = (String)data;
			structure = param  + (param.length() > 0 ? "." : "") + prefix; /* full name */
			for (int i=1; i < node.jjtGetNumChildren(); i++) {
					if(node.jjtGetChild(i) instanceof TRAssignment || node.jjtGetChild(i) instanceof TRDescription || node.jjtGetChild(i) instanceof TRDataStructure) {
						result = node.jjtGetChild(i).jjtAccept(this, param);
						if (result != null)
							return result;
					} else {
						node.jjtGetChild(i).jjtAccept(this, param);
					}
			}
		}
		return null;
	}

	/* (non-Javadoc)
	 * @see org.melnolin.sn.protocol.message.parser.javacc.interpreter.MessageInterpreter#visit(org.melnolin.sn.protocol.message.parser.javacc.TRAssignment, java.lang.Object)
	 */
	@Override
	public Object visit(TRAssignment node, Object data) {
		currentParameter = null;
		if (node.jjtGetNumChildren() > 0) {
			Object d = node.jjtGetChild(0).jjtAccept(this, data);
			if(d instanceof String) {
				if (node.jjtGetNumChildren() > 1) {
					/* check the parent - children relations and the declarations before proceeding */
					String scope = getParameterScope(parameter);
					currentParameter = (currentScope != null) ? currentScope + "." + d.toString() : currentParameter;
					if((data instanceof String && (d.equals(data) || data.equals(parameter))) || (parameter != null && !parameter.contains(".") && d.equals(parameter)) 
							|| (parameter != null && leadingDots(parameter) > 0 && isMatchingScope(parameter, currentScope, parameterScope, (String)d))
							|| (scope != null && scope.length() > 0 && currentScope != null && currentScope.contains(scope) && d.equals(getParameterName(parameter)))) {
						processingParameter = true;
						argTimestamp = sessionCB.getLastUpdated(currentMsg); /* take current argument timestamp */
						Object value = node.jjtGetChild(1).jjtAccept(this, data);
						processingParameter = false;
						return value;			
					} else
						node.jjtGetChild(1).jjtAccept(this,null);
				}
			}
		}
		return null;
	}

    /* (non-Javadoc)
     * @see org.melnolin.sn.protocol.message.parser.javacc.interpreter.MessageInterpreter#visit(org.melnolin.sn.protocol.message.parser.javacc.TRUnit, java.lang.Object)
     */
	@Override
	public Object visit(TRUnit node, Object data) {
		/* No processing needed. */
		return null;
	}

    @Override
    public Object visit(TRGeneralExpression node, Object data) {
        missingArg = false; /* reset missing argument flag */
        if (node.jjtGetNumChildren() > 0 && node.jjtGetChild(0) instanceof TRExpression) {
            Object ap = data; /* use as data for children */
            /* Use explicit method argument list if defined. Else use calculation method default. */
            if (node.jjtGetNumChildren() > 1 && node.jjtGetChild(1) instanceof TRList)
                ap = node.jjtGetChild(1);
            Object d = node.jjtGetChild(0).jjtAccept(this, ap);
            double accuracy = Double.NaN;
            if (node.jjtGetNumChildren() > 1 && node.jjtGetChild(1) instanceof TRPrecision)
                accuracy = (Double)node.jjtGetChild(1).jjtAccept(this, data);
            if (d instanceof Operand) {
                Operand operand = (Operand)d;
                if (!Double.isNaN(accuracy) && !missingArg)
                    operand.setAccuracy(accuracy); /* use assigned accuracy if no arguments are missing */
                return operand;
            }
            return d;
        }
        return null;
    }

	/* (non-Javadoc)
	 * @see org.melnolin.sn.protocol.message.parser.javacc.interpreter.MessageInterpreter#visit(org.melnolin.sn.protocol.message.parser.javacc.TRTextFormat, java.lang.Object)
	 */
	@Override
	public Object visit(TRTextFormat node, Object data) {
		/* No formatting but allow accepting children so probe expressions are handled. */
		StringBuilder s = new StringBuilder(node.toString() + "{");
	    for (int i=0; i < node.jjtGetNumChildren(); i++) {
			Object d = node.jjtGetChild(i).jjtAccept(this, data);
			if(d instanceof String)
				s.append(d);
	    }
	    s.append("}");
		return s.toString();
	}

	/* (non-Javadoc)
	 * @see org.melnolin.sn.protocol.message.parser.javacc.interpreter.MessageInterpreter#visit(org.melnolin.sn.protocol.message.parser.javacc.TRDevice, java.lang.Object)
	 */
	@Override
	public Object visit(TRDevice node, Object data) {
		Object result;
		InterpreterParameterVars vars = sessionCB.getInterpreterVars(parameter, parameterScope, true); /* get interpreter variables */
		if (vars != null && vars.root != null) {
			initArgs(vars.msgno, true, true, false); /* init preprocessor arguments */
			argIndex = vars.arg_index;
			endianMode = vars.endian; /* use the parameter's endian mode */
			currentScope = vars.parent_structure;
			result = vars.root.jjtAccept(this, parameter);
			if (result != null)
				return result;
		} else {
			for (int i=0; i < node.jjtGetNumChildren(); i++) {
				if (node.jjtGetChild(i) instanceof TRDescription || node.jjtGetChild(i) instanceof TRDataStructure) {
					result = node.jjtGetChild(i).jjtAccept(this, data);
					if (result != null)
						return result;
				}
			}
		}
		return null;
	}

	@Override
	public Object visit(TRCrossReference node, Object data) {
		if(node.jjtGetNumChildren() < 1) 
			return null; /* true/false, but not text */
		if (accuracyCalculation && crossReferenceSkip)
			return null;
		return processingParameter ? super.visit(node, data) : null;
	}


	protected String getParameterScope(String parameter) {
		if(parameter != null) {
		    int inx = parameter.lastIndexOf('.');
		    if(inx >= 0)
		    	return parameter.substring(0, inx);
		}
		return null;
	}

	protected String getParameterName(String parameter) {
		if(parameter != null) {
		    int inx = parameter.lastIndexOf('.');
		    if(inx >= 0)
		    	return parameter.substring(inx+1);
		}
		return null;
	}
	
	protected int leadingDots(String parameter) {
		int dots = 0;
		if(parameter != null) {
			char[] data = parameter.toCharArray();
			for(char c : data) {
				if(c == '.')
					dots++;
				else 
					break;
			}
		}
		return dots;
	}

	protected synchronized boolean isMatchingScope(String parameter, String currentScope, String parameterScope, String assignmentName) {
		String name = getParameterName(parameter);
		int dots = leadingDots(parameter);
		if(assignmentName.equals(name)) {
			if(parameterScope == null || currentScope == null)
				return true; /* Same name is taken as matching name match, because no scope is defined. */
			if(this.parameterScope != null && this.currentScope != null) {
				for(int i=0; i<dots; i++) {
					if(currentScope.endsWith(parameterScope))
						return true;
					int inx = parameterScope.lastIndexOf('.');
			    	if(inx < 0)
			    		return false;
			    	parameterScope = parameterScope.substring(0, inx);
				}
			}
		}
		return false;
	}
}
