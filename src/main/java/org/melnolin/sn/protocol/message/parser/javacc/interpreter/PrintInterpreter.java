/*
 * Renders a parsed message tree as text and writes each device node's result to an output stream.
 * Call init first: it sets the session, the stream, the Format, the root prefix and the inclusive
 * range of instruction ids. Most visits produce output only when currentMsg lies in that range or
 * when the data argument is Boolean true. Declaration, unit and general-expression visits pass the
 * current parameter name and unit to the enclosing assignment through shared fields. Tab,
 * carriage-return and newline text segments switch on a table mode; in that mode headers and
 * values collect in tableData, and processChildren renders them as one table once a newline ends
 * it.
 */
package org.melnolin.sn.protocol.message.parser.javacc.interpreter;

import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.melnolin.sn.protocol.SNException;
import org.melnolin.sn.protocol.message.DeviceNotificationManager;
import org.melnolin.sn.protocol.message.Variable;
import org.melnolin.sn.protocol.message.parser.DeviceCallable;
import org.melnolin.sn.protocol.message.parser.javacc.Node;
import org.melnolin.sn.protocol.message.parser.javacc.SNPNode;
import org.melnolin.sn.protocol.message.parser.javacc.SimpleNode;
import org.melnolin.sn.protocol.message.parser.javacc.TRArgument;
import org.melnolin.sn.protocol.message.parser.javacc.TRAssignment;
import org.melnolin.sn.protocol.message.parser.javacc.TRDataStructure;
import org.melnolin.sn.protocol.message.parser.javacc.TRDataStructureEnd;
import org.melnolin.sn.protocol.message.parser.javacc.TRDeclaration;
import org.melnolin.sn.protocol.message.parser.javacc.TRDescription;
import org.melnolin.sn.protocol.message.parser.javacc.TRDevice;
import org.melnolin.sn.protocol.message.parser.javacc.TRExpression;
import org.melnolin.sn.protocol.message.parser.javacc.TRFloat;
import org.melnolin.sn.protocol.message.parser.javacc.TRGeneralExpression;
import org.melnolin.sn.protocol.message.parser.javacc.TRHyperLink;
import org.melnolin.sn.protocol.message.parser.javacc.TRInteger;
import org.melnolin.sn.protocol.message.parser.javacc.TRList;
import org.melnolin.sn.protocol.message.parser.javacc.TRPrecision;
import org.melnolin.sn.protocol.message.parser.javacc.TRTextEntry;
import org.melnolin.sn.protocol.message.parser.javacc.TRTextFormat;
import org.melnolin.sn.protocol.message.parser.javacc.TRTextPart;
import org.melnolin.sn.protocol.message.parser.javacc.TRTextPartLite;
import org.melnolin.sn.protocol.message.parser.javacc.TRTextSegment;
import org.melnolin.sn.protocol.message.parser.javacc.TRUnit;
import org.melnolin.utilities.NumUtil;
import org.melnolin.utilities.Severity;
import org.melnolin.utilities.UnitUtil;

public class PrintInterpreter extends MessageInterpreter {
	
	/**
	 * Optional formatter. When it is null, visits return plain text and a finished table is
	 * written as "(Table placeholder)".
	 */
	protected Format form;
	
	private OutputStream outputStream;
	/**
	 * Inclusive range of instruction ids compared with currentMsg. When startId equals endId,
	 * table detection is off.
	 */
	private int startId=0,endId=1024;
	/**
	 * Set on each TRDevice visit to the prefix of the device's only data structure, or to null
	 * when the device has none or has more than one.
	 */
	private String singleDataStructure = null;
	/**
	 * Table state. A tab opens the table and sets rowFinished, so the next header or value starts
	 * a new entry. A second tab while the table is open marks it vertical, and a carriage return
	 * clears that flag. A newline sets tableFinished, and processChildren then emits the table and
	 * resets it.
	 */
	private List<TableEntry> tableData = new ArrayList<>();
	private boolean tableMode = false, tableFinished = false, tableVertical = false, rowFinished = false;
	
	/**
	 * A child's output is kept only if currentScope or lastProcessedParameter matches rootPrefix.
	 * The parameter name lasts from the end of one assignment until processChildren checks it.
	 */
	private String rootPrefix = "", lastProcessedParameter = null; 
	/**
	 * textFormat is true while TRTextFormat visits its children, and disableTextFormat is true
	 * while a unit is visited; either flag stops text entries and parts from being formatted on
	 * their own.
	 */
	private boolean listParameter = false, textFormat = false, disableTextFormat = false; 
	
	/**
	 * Set from an assignment's unit child before the value is visited, so the general expression
	 * can convert the value; cleared after each assignment.
	 */
	private String currentUnit = null;
	
	/**
	 * A null form keeps the formatter already set. A null root becomes "", which is then used as
	 * the prefix to match.
	 */
	public void init(DeviceCallable session,OutputStream out,Format form,String root, int start, int end) {
		this.sessionCB = session;
		this.argIndex = 0;
		this.outputStream = out;
		if(form != null)
			this.form = form;
		this.startId = start;
		this.endId = end;
		
		this.singleDataStructure = null;
		
		this.rootPrefix = root != null ? root : "";
	}
	
	@Override
	public Object visit(SimpleNode node, Object data) {
		node.childrenAccept(this, null);
		return null;
	}
	
	@Override
    public Object visit(TRDescription node, Object data) {
        int id = node.getID(); 
        initArgs(id, id >= startId && id <= endId, true, false);
            
        if(this.form != null)
            this.form.setStreamMode(false);
        
        StringBuilder sb = new StringBuilder();
        
        processChildren(node, 0, data, sb);

        arguments = null; //clear arguments
        
        return sb.toString();
    }
    
    @Override
    public Object visit(TRDataStructure node, Object data) {
        if(node.jjtGetNumChildren() > 0){
             StringBuilder sb = new StringBuilder("");
             
             String prefix = (String)node.jjtGetChild(0).jjtAccept(this, true); // Prefix (index 0)
             
             if(currentScope == null)
                currentScope = prefix;
             else
                currentScope += "." + prefix;
            
             String param = "";
             if(data instanceof String){
            	 param = (String)data;
             }
             
             String structure = param + (param.length() > 0 ? "." : "") + prefix;
             
             processChildren(node, 1, structure, sb); // Prefix (index 0) is skipped
            
            return sb.toString();
        }
        
        return null;
    }
    
    /**
     * Visits the children from index inx and decides for each one whether its result reaches sb.
     * In table mode nothing is appended until the table finishes; after that the formatted table
     * is appended once.
     */
    private void processChildren(Node node,int inx,Object data,StringBuilder sb) {
	  	for(int i=inx; i < node.jjtGetNumChildren(); i++){
          	Node n = node.jjtGetChild(i);
          	
          	Object d = n.jjtAccept(this, data);
          	// Data structures and descriptions always pass this filter; other children pass only
          	// under a matching scope or a just-processed matching parameter.
          	boolean includeData = this.matchesPrefix(this.currentScope, rootPrefix) 
          			|| this.matchesPrefix(this.lastProcessedParameter, rootPrefix) 
          			|| (n instanceof TRDataStructure) 
          			|| (n instanceof TRDescription);
          	
          	// Cleared after every child, so one assignment's name admits only that assignment's
          	// own output.
          	lastProcessedParameter = null; // Reset parameter name   
          	
          	// Check if we are in table mode - do not append just yet!!!
            if(tableMode){
            	// In table mode, text parts and entries become header text instead of being
            	// appended.
            	if(d != null)
            		if(n instanceof TRTextPart || n instanceof TRTextEntry)
            			this.checkTableHeader(d.toString()); // append value to table header if needed
            	// Set by a newline segment. The table is appended only if the child that finished
            	// it passes the filter, but the table state is reset in either case.
            	if(this.tableFinished){
            		if(includeData){
            			sb.append(form != null ? form.formatTable(tableData, tableVertical) : "(Table placeholder)");
            		}
            		tableMode = false;
            		tableFinished = false;
            		tableData.clear();
            	}
            }else{
            	if(includeData){
            		// Append data to string builder!
            		formatChildren(d, sb);
            		// Children are separated by one space with none after the last. The static
            		// formatChildren removes that space again when the next text starts with
            		// punctuation.
            		if (i < node.jjtGetNumChildren() - 1) {
                        sb.append(" ");
                    }
            	}
            }
        }
    }
	
	/**
	 * Child 0 gives the name, child 1 the value and optional child 2 the unit. The result is "name
	 * = value", formatted unless the parameter is hidden, excluded or in table mode.
	 */
	@Override
	public Object visit(TRAssignment node,Object data) {
		// for instruction range support ...
		if((currentMsg >= startId && currentMsg <= endId) || (data != null && (data instanceof Boolean) && (Boolean)data)){
			Object d;
			listParameter = false;
			listRawValue = null;
			// A "%<" argument reached while visiting the value stores its operand here, and the
			// mask step below uses it as a fallback.
			lastArgValue = null; // must always be null before invoking any task/parameter!!!
			
			if((d = node.jjtGetChild(0).jjtAccept(this,data)) != null){
				String name = d.toString();
				String s = name;
			
				node.setName(name);
				String param = "";
	            if(data != null)
	                param = data.toString();
	            
	            // currentParameter was set by the declaration while child 0 was visited. For
	            // example, data "dev" and parameter "gain" give "dev.gain"; with null data it
	            // stays "gain".
	            String structure = param + (param.length() > 0 ? "." : "") + currentParameter;
	            
	            currentParameter = structure;
	            
	            // The unit is visited before the value, so the general expression sees currentUnit
	            // and can convert it.
	            if(node.jjtGetNumChildren() > 2)
	            	currentUnit = node.jjtGetChild(2).jjtAccept(this,data).toString();
	            
	            Object val = node.jjtGetChild(1).jjtAccept(this,data);
	            if(val != null){	            	
	            	s = s + " = " + val.toString();
	            	
	            	String push = null;
	            	
	            	InterpreterParameterVars vars = sessionCB.getInterpreterVars(currentParameter, currentScope, false);
					// With no interpreter variables for the parameter, the assignment produces no
					// output.
					if(vars == null) return null;
					
					boolean readOnly;
					// Read-only only when every parameter argument counted was read-only, i.e. the
					// two counts are equal.
					if(readOnlyArgCount == parameterArgCount){
						node.setAccess(Variable.Access.READ_ONLY);
						readOnly = true;
					}else{
						node.setAccess(Variable.Access.READ_WRITE);
						readOnly = false;
					}
	            	
	            	// The mask is the static mask of the value's first child, or else the captured
	            	// "%<" argument. Valid list values come from the session cache when they are
	            	// synced; otherwise they are the keys filtered by the mask, or all keys when
	            	// there is no mask. Exactly one remaining value becomes the push value.
	            	if(vars.mask_enabled){
	            		Operand statMask = getStaticMask(node.jjtGetChild(1).jjtGetChild(0));
	            		if(statMask == null)
	            			statMask = lastArgValue;
	            		
	            		Map<String, Operand> lastListValues = vars.list_values;
	            		
	            		if(lastListValues != null && lastListValues.size() > 0){
	            			String[] vals;
	            			boolean calcVals = false;
	            			if(sessionCB.isListValuesSynced(currentParameter))
	            				vals = sessionCB.getCachedListValues(currentParameter);
	            			else{
	            				if(statMask != null)
    	            				calcVals = true;
	            				vals = statMask != null ? filterOutInvalidListValues(lastListValues, statMask) : 
	            						lastListValues.keySet().toArray(new String[lastListValues.size()]);
	            			}
	            			
	            			if(vals.length == 1)
	            				push = vals[0];
	            			
	            			// Only mask-filtered results are cached, and only when caching is
	            			// enabled.
	            			if(useCache && calcVals)
	            				sessionCB.setCachedListValues(currentParameter, vals);
	            		}
	            	}
	            	
	            	// checkTableValueEntry does nothing outside table mode, so this only records
	            	// visible values while a table is open.
	            	if(!excludeMode && (displayHidden || !currentHidden)){
		            	checkTableValueEntry(currentParameter, val.toString(), currentUnit, listParameter, readOnly, push);
		            }
	            	
	            	// A hidden parameter in instruction 0 gives only its value when the format is
	            	// plain or absent. In table mode the raw "name = value" string is kept,
	            	// because the table renders the value.
	            	if(currentHidden && currentMsg == 0 && (form == null || form instanceof PlainFormat))
	            		s = val.toString(); // hidden parameter of the first instruction outputs the value only
	            	else if(form != null && !tableMode)
	                    s = form.format(node, name, val.toString(), currentUnit, currentParameter, readOnly, push);
	            }
	            
	            this.lastProcessedParameter = currentParameter;
	            this.currentParameter = null; // reset parameter name
            	this.currentUnit = null; // reset unit
	            
	            // Excluded or hidden parameters return null unless displayHidden is set, but the
	            // table entry above may still have been recorded.
	            return !excludeMode && (displayHidden || !currentHidden) ? s : null;
			}
		}
		return null;
	}
	
	@Override
	public Object visit(TRUnit node,Object data) {
		if(excludeMode) return null;
		if((currentMsg >= startId && currentMsg <= endId) || (data != null && (data instanceof Boolean) && (Boolean)data)){
			this.disableTextFormat = true;
			
			String s = " ";
			if(node.jjtGetNumChildren() > 0) {
				Object d = node.jjtGetChild(0).jjtAccept(this,data);
				s = UnitUtil.formatUnit(d.toString());
			}
			
			this.disableTextFormat = false;
			
			return s;
		}
		return null;
	}

	@Override
	public Object visit(TRGeneralExpression node,Object data) {
		this.missingArg = false;
		if((currentMsg >= startId && currentMsg <= endId) || (data != null && (data instanceof Boolean) && (Boolean)data)){
			String text = null;
			boolean enumMode = false;
			if(node.jjtGetNumChildren() > 0 && node.jjtGetChild(0) instanceof TRExpression){
				Object ap = data;
				if(node.jjtGetNumChildren() > 1 && node.jjtGetChild(1) instanceof TRList){ // list
					ap = node.jjtGetChild(1); // pass list node as additional parameter!!!
					listParameter = true;
				}
				Object d = node.jjtGetChild(0).jjtAccept(this,ap);
				text = d != null  ? d.toString() : "";
				
				double accuracy = Double.NaN;
				if(node.jjtGetNumChildren() > 1 && node.jjtGetChild(1) instanceof TRPrecision){
					accuracy = (Double)node.jjtGetChild(1).jjtAccept(this,data);
					// The accuracy is cached under the current parameter name, even when arguments
					// are missing.
					sessionCB.setCachedAccuracy(currentParameter, accuracy);
				}
				
				if(d instanceof Operand){
					Operand op = (Operand)d;
					if(hexArg > 0)
						op.setHexMode(this.argLen);
					
					if(!Double.isNaN(accuracy) && !missingArg) // only set accuracy if arguments are available
						op.setAccuracy(accuracy);
					
					// Both the converted value and the new unit are derived from the original raw
					// value, because setValue runs last. On SNException the operand and the unit
					// stay unchanged.
					if(currentUnit != null && this.convertUnit){
						Serializable val = null;
						try {
							val = UnitUtil.processValue(op.getRawValue(), currentUnit);
							currentUnit = UnitUtil.processUnit(op.getRawValue(), currentUnit);
							op.setValue(val);
						} catch (SNException e) {
						}
					}
					
					text = op.toString();
					// A String raw value marks an enum, which gets no ± suffix.
					if(op.getRawValue() instanceof String)
						enumMode = true;
					
					// The suffix uses the operand's accuracy as it stands after the steps above.
					accuracy = op.getAccuracy();
				}
				
				text += (!Double.isNaN(accuracy) && !Variable.isNaNValue(text) && !enumMode) ? " \u00b1" + NumUtil.getFormattedPrecision(accuracy) : "";
			}
			
			// Inside a parameter the expression is not formatted, because the assignment formats
			// the whole line.
			if(this.form != null && !tableMode && this.currentParameter == null) { // exclude formatting for parameters
				text = this.form.format(node,text);
			}
			
			return excludeMode ? null : text;
		}
		return null;
	}
	
	@Override
	public Object visit(TRTextFormat node,Object data) {
		this.textFormat = true;
		
		StringBuilder sb = new StringBuilder(node.toString() + "{");
		for(int i=0; i < node.jjtGetNumChildren(); i++) {
			Object d = node.jjtGetChild(i).jjtAccept(this,data);
	        if(d instanceof String) sb.append(d);
		}
		sb.append("}");
		
		this.textFormat = false;
		
		if(excludeMode) return null;
		
		if((currentMsg >= startId && currentMsg <= endId) || (data != null && (data instanceof Boolean) && (Boolean)data)){
        	Optional<DeviceNotificationManager> manager = sessionCB.getDeviceReference().getNotificationManager();
        	int warnings = manager.map(deviceNotificationManager -> deviceNotificationManager.getIssueCount(Severity.WARNING)).orElse(0);
        	int errors = manager.map(deviceNotificationManager -> deviceNotificationManager.getIssueCount(Severity.ERROR)).orElse(0);
        	return this.form != null && !tableMode ? this.form.format(node,sb.toString(), errors, warnings) : sb.toString();
        }
        return null;
	}
	
	@Override
	public Object visit(TRTextSegment node,Object data) {
		String s = node.toString();
		
		// table support ...
		this.checkTableDelimeters(node.toString()); 
		
		if(excludeMode) return null;
		
		if(s.equals("%#") && this.form != null){ // %# switches the format to stream mode
			this.form.setStreamMode(true);
			s = "";
		}
		
		if((currentMsg >= startId && currentMsg <= endId) || (data != null && (data instanceof Boolean) && (Boolean)data))
        	return this.form != null ? this.form.format(node,s) : s;
        return null;
	}
	
	@Override
    public Object visit(TRDevice node,Object data) {
		this.singleDataStructure = getSingleDataStructure(node);
		StringBuilder sb = new StringBuilder();
		formatChildren(node, data, sb);
		try {
			String entry = sb.toString();
			if(form != null){
				entry = form.format(node, entry);
            }
			outputStream.write(entry.getBytes());
		} catch (Exception e) {
		}
		return null;
    }
	
	@Override
    public Object visit(TRDataStructureEnd node,Object data) {
		super.visit(node, data);
		return "";
    }
    
    @Override
    public Object visit(TRDeclaration node,Object data) {
    	if(excludeMode) return null;
    	if((currentMsg >= startId && currentMsg <= endId) || (data != null && (data instanceof Boolean) && (Boolean)data)){
    		String s = null;
	        String entry = node.toString();
	        if(entry != null){
	            this.currentHidden = entry.startsWith("#");
	            s = entry.substring(1);
	        }
	        this.currentParameter = s;
	        return s;
    	}
    	return null;
    }
    
    @Override
    public Object visit(TRExpression node,Object data) {
    	Object res = super.visit(node, data);
    	return excludeMode ? null : res;
    }
    
    @Override
    public Object visit(TRHyperLink node,Object data) {
    	if(excludeMode) return null;
    	if((currentMsg >= startId && currentMsg <= endId) || (data != null && (data instanceof Boolean) && (Boolean)data)){
	    	String s = (String)super.visit(node, data);
	    	return this.form != null ? this.form.format(node,s) : s;
    	}
    	return null;
    }
    
    @Override
    public Object visit(TRInteger node,Object data) {
    	if(excludeMode) return null;
    	if((currentMsg >= startId && currentMsg <= endId) || (data != null && (data instanceof Boolean) && (Boolean)data))
    		return super.visit(node, data);
    	return null;
    }
    
    @Override
    public Object visit(TRFloat node,Object data) {
    	if(excludeMode) return null;
    	if((currentMsg >= startId && currentMsg <= endId) || (data != null && (data instanceof Boolean) && (Boolean)data))
    		return super.visit(node, data);
    	return null;
    }
    
    @Override
    public Object visit(TRTextEntry node,Object data) {
    	if(excludeMode) return null;
    	if((currentMsg >= startId && currentMsg <= endId) || (data != null && (data instanceof Boolean) && (Boolean)data)){
    		StringBuilder sb = new StringBuilder();
    		formatChildren(node, data, sb);
    		return (this.form != null && !this.textFormat && !this.disableTextFormat) ? this.form.format(node,sb.toString()) : sb.toString();
    	}
    	return null;
    }
    
    @Override
    public Object visit(TRTextPart node,Object data) {
    	if(excludeMode) return null;
    	if((currentMsg >= startId && currentMsg <= endId) || (data != null && (data instanceof Boolean) && (Boolean)data))
    		return (form != null && !this.textFormat && !this.disableTextFormat) ? form.format(node,node.toString()) : node.toString();
    	return null;
    }
    
    @Override
    public Object visit(TRTextPartLite node,Object data) {
    	if(excludeMode) return null;
    	if((currentMsg >= startId && currentMsg <= endId) || (data != null && (data instanceof Boolean) && (Boolean)data))
    		return node.toString();
    	return null;
    }
    
    @Override
    public Object visit(TRArgument node,Object data){
    	if((currentMsg >= startId && currentMsg <= endId) || (data != null && (data instanceof Boolean) && (Boolean)data)){
    		Operand op = (Operand)super.visit(node,data);
    		if(processMode == ProcessMode.DEFAULT && (node.toString().startsWith("%<")))
    			lastArgValue = new Operand(op.getRawValue(), op.getSensitivity(), op.getAccuracy());
    		return excludeMode ? null : op; // return null if we are in exclude mode 
    	}
    	return null;
    }
    
    /**
     * Both the control character and its two-character escaped form are accepted. Carriage return
     * and newline only act while a table is open.
     */
    private void checkTableDelimeters(String delimeter){
    	if(startId == endId) return; // single instruction range, disable table support!!!
    	if((delimeter.equalsIgnoreCase("\t") || delimeter.equals("\\t"))){
    		this.rowFinished = true;
    		if(tableMode)
    			this.tableVertical = true; // transposed table
    		else{
    			tableData.clear();
	    		this.tableMode = true;
	    		this.tableFinished = false;
    		}
    	}else if((delimeter.equalsIgnoreCase("\r") || delimeter.equals("\\r")) && tableMode){
    		this.tableVertical = false;
    		this.rowFinished = true; // entry finished, do not append next value to the same!
    	}else if((delimeter.equalsIgnoreCase("\n") || delimeter.equals("\\n")) && tableMode){
    		this.tableFinished = true;
    	}
    }
    
    /**
     * Trimmed header text starts a new entry after a row ends, or is appended to the last entry's
     * description. The tab that opens a table sets rowFinished, so the first header creates the
     * first entry.
     */
    private void checkTableHeader(String header){
    	if(tableMode && !this.tableFinished){
    		header = header.trim(); // remove whitespaces from start and end of the string
    		if(this.rowFinished){
    			TableEntry entry = new TableEntry(header, null);
        		tableData.add(entry);
        		this.rowFinished = false;
    		}else{
    			TableEntry entry = (TableEntry)tableData.get(tableData.size()-1);
    			entry.appendDescription(header);
    		}
    	}
    }
    
    /**
     * After a row ends, a new entry gets only the name. Otherwise the last entry, which is usually
     * opened by a header, gets the name and the unit. The value is added in both cases.
     */
    private void checkTableValueEntry(String name, String value, String unit, boolean list, boolean readOnly, String push){
    	if(tableMode && !this.tableFinished){
    		TableEntry entry;
    		if(this.rowFinished){
    			entry = new TableEntry(null, name);
        		tableData.add(entry);
        		this.rowFinished = false;
    		}else{
    			entry = (TableEntry)tableData.get(tableData.size()-1);
    			entry.setName(name);
    			entry.setUnit(unit);
    		}
    		entry.addValue(value, readOnly, list, push);
    	}
    }
    
    /**
     * A null child result adds nothing, but the separating space is still added; for example, "a",
     * null, "b" give "a  b".
     */
    private <T extends SNPNode> void formatChildren(T node, Object data,StringBuilder sb) {
    	if(node == null) return;
    	for(int i=0; i < node.jjtGetNumChildren(); i++){
            Object o = node.jjtGetChild(i).jjtAccept(this,data);
            if(o != null)
                sb.append(o.toString());
            // append a space between the two elements except to the last one in the sequence
            if(i < node.jjtGetNumChildren() - 1){
                sb.append(" ");
            }
        }
    }
    
    /**
     * Drops one trailing space before text that starts with ',', '.', '!' or '?'; for example,
     * "value " plus ", next" gives "value, next".
     */
    private static void formatChildren(Object data,StringBuilder sb) {
    	if(data instanceof String){
    		String res = (String)data;
    		if(sb.length() > 0 && sb.charAt(sb.length() - 1) == ' ' && (res.startsWith(",") || res.startsWith(".") || res.startsWith("!") || res.startsWith("?")))
                sb.deleteCharAt(sb.length() - 1);
            sb.append(res);
    	}else if(data != null)
    		sb.append(data.toString());
    }
    
    /**
     * Returns the prefix only if no instruction has an assignment or a data structure before its
     * last child, at most one instruction ends in a data structure, and none ends in a bare
     * assignment. Any exception, such as a child that is not a TRDescription or a description with
     * no children, gives null.
     */
    private String getSingleDataStructure(TRDevice node){
    	try{
    		boolean detectedStructure = false;
    		String prefix = null;
    		for(int i=0; i < node.jjtGetNumChildren(); i++) {// Iterate through all instructions
    			TRDescription desc = (TRDescription)node.jjtGetChild(i);
    			for(int j=0; j < desc.jjtGetNumChildren() - 1; j++) { // in each instruction iterate through arguments, except the last one!
    				if((desc.jjtGetChild(j) instanceof TRAssignment) || (desc.jjtGetChild(j) instanceof TRDataStructure))
    					return null;
    			}
    			// Let's take a look at last child (argument or data structure)
    			Node lastChild = desc.jjtGetChild(desc.jjtGetNumChildren()-1);
    			
    			if (lastChild instanceof TRDataStructure) {
    				if(detectedStructure)
    					return null; // More than one data structure, invalid!
    				// Visited with null data, so the range checks in the visits apply to the
    				// prefix.
    				prefix = (String)lastChild.jjtGetChild(0).jjtAccept(this, null); // Prefix (index 0)
    				detectedStructure = true;
    			}else if(lastChild instanceof TRAssignment)
    				return null; // Parameter outside data structure not allowed!        
    		}
    		return prefix;
    	}catch(Exception e){
    	}
    	return null;
    }
	
}
