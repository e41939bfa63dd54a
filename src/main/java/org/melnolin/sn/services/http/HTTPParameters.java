/*
 * Turns request parameters, given as a name-to-value map, into an HTTPParameters holding read
 * options (wait, timeout, mode, an after/until window) and the access and record options kept in
 * its AccessParameters and RecordParameters. parseParameters first reads each option from the map,
 * then copies the named settings into the caller's Properties, and last, when json is true and a
 * postData entry exists, parses that body as JSON so its "$"-prefixed keys overwrite what the map
 * gave. Bad values raise IllegalArgumentException naming the offending parameter.
 */
package org.melnolin.sn.services.http;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.melnolin.sn.io.AccessParameters;
import org.melnolin.sn.io.AttributeRequest;
import org.melnolin.sn.io.record.RecordParameters;
import org.melnolin.utilities.NumUtil;

public class HTTPParameters {
	
	/**
	 * Defaults used when a request leaves an option out; the timeout is 5000 unless overridden,
	 * and after/until stay 0.
	 */
	public boolean wait=false;
	public int timeout=5000;
	public long after=0;
	public long until=0;
	public String mode="force";
	
	/**
	 * record_access becomes true whenever limit, scale, from or to is supplied; custom_limit and
	 * custom_scale record which of limit or scale set rps.limit.
	 */
	public boolean active=false;
	public boolean record_access=false;
	public boolean custom_limit=false;
	public boolean custom_scale=false;
	
	public AccessParameters aps;
	public RecordParameters rps;

	/**
	 * Both holders are created here so parseParameters can assign into their fields without null
	 * checks.
	 */
	public HTTPParameters(){
		aps=new AccessParameters();
		rps=new RecordParameters();
	}

	static final String POST_DATA = "postData";
	public static final String SEND_MODE="send";
	public static final String ACK_MODE="ack";
	public static final String FORCE_MODE="force";
	public static final String ADVANCED = "advanced";
	public static final String DEVELOPMENT = "development";
	public static final String HIDDEN = "hidden";
	public static final String ABSOLUTE = "absolute";
	public static final String ARGS = "args";
	public static final String STATUS = "status";
	
	/**
	 * Map values are looked up by plain name first and "$"-prefixed name second, then JSON body
	 * values are applied on top, so a body value wins over the same option in the map.
	 */
	public static HTTPParameters parseParameters(Map<String,String> parms,boolean json,Properties filters) throws JsonParseException, JsonMappingException, IOException, IllegalArgumentException {
		
		HTTPParameters p=new HTTPParameters();
		
		String m=null;
		
		m = getValue("unit", parms);
		if(m!=null) p.aps.unit=parseBoolean(m,"unit");
		
		m = getValue("accuracy", parms);
		if(m!=null) p.aps.accuracy=parseBoolean(m,"accuracy");
		
		m = getValue("options", parms);
		if(m!=null) p.aps.options=parseBoolean(m,"options");
		
		m = getValue("attributes", parms);
		if(m!=null) p.aps.attributeRequest = new AttributeRequest(m);
		
		m = getValue("active", parms);
		if(m!=null) p.active=parseBoolean(m,"active");
		
		m = getValue("timeout", parms);
		if(m!=null) p.timeout=parseInteger(m,"timeout");
		
		m = getValue("limit", parms);
		if(m!=null){
			int limit=parseInteger(m,"limit");
			p.rps.limit = limit;
			p.custom_limit=true;
			p.record_access=true;
		}

		// scale is read after limit and writes the same rps.limit field, so for limit=10&scale=50
		// the result is rps.limit=50 with scale, custom_limit and custom_scale all true.
		m = getValue("scale", parms);
		if(m!=null){
			int scale=parseInteger(m,"scale");
			p.rps.scale=true;
			p.rps.limit = scale;
			p.custom_scale=true;
			p.record_access=true;
		}		
		
		m = getValue("average", parms);
		if(m!=null){
			p.rps.average_limit = NumUtil.parseTimestamp(m,"average");
			p.rps.average = true;
		}
		
		m = getValue("interpolate", parms);
		if(m!=null){
			int inter=parseInteger(m,"interpolate");
			p.rps.interpolate=inter;
		}		
		
		// "first" or "start" is stored as -1 rather than a timestamp; "last" or "end" does the
		// same for to.
		m = getValue("from", parms);
		if(m!=null){
			if(m.equals("first")||m.equals("start")) p.rps.from=-1;
			else p.rps.from = NumUtil.parseTimestamp(m,"from");
			p.record_access=true;
		}
		
		m = getValue("to", parms);
		if(m!=null){
			if(m.equals("last")||m.equals("end")) p.rps.to=-1;
			else p.rps.to = NumUtil.parseTimestamp(m,"to");
			p.record_access=true;
		}
		
		m = getValue("calc", parms);
		if(m!=null){
			p.rps.calculationFunction=m;
		}
		
		m = getValue("mode", parms);
		if(m!=null){
			p.mode=m;
		}
		
		// "now" is resolved to the current epoch milliseconds at parse time, so it does not move
		// later.
		m = getValue("after", parms);
		if(m!=null){
			if(m.equals("now")) p.after=System.currentTimeMillis();
			else p.after=NumUtil.parseTimestamp(m, "after");
		}
		
		m = getValue("until", parms);
		if(m!=null){
			if(m.equals("now")) p.until=System.currentTimeMillis();
			else p.until=NumUtil.parseTimestamp(m, "until");
		}
		
		
		
		// Settings are read by their plain name only, without the "$" fallback of getValue; "true"
		// or "false" in any letter case is accepted and stored as given in filters.
		for(String s:settings) {
			m = parms.get(s);
			if(m!=null) {
				if(!m.equalsIgnoreCase("true") && !m.equalsIgnoreCase("false")) throw new IllegalArgumentException("Unable to process parameter '"+s+"', '"+m+"' is not a valid value.");
				filters.setProperty(s, m);
			}
		}		
		
		
		String input = parms.get(POST_DATA);
		
		// The body is only parsed when the caller says it is JSON; readValue throws the declared
		// Jackson exceptions on malformed text.
		if(input!=null&&json) {
		
	        ObjectMapper mapper=new ObjectMapper();
	        
	        JsonNode rootNode = null;
	        
        	rootNode = mapper.readValue(input, JsonNode.class);
	        
        	// Boolean options here need a real JSON boolean, so the string "true" is rejected by
        	// parseJsonBoolean.
        	JsonNode n = rootNode.get("$unit");
	        if (n!=null) p.aps.unit=parseJsonBoolean(n, "$unit");
	        n = rootNode.get("$accuracy");
	        if (n!=null) p.aps.accuracy=parseJsonBoolean(n,"$accuracy");
	        n = rootNode.get("$options");
	        if (n!=null) p.aps.options=parseJsonBoolean(n,"$options");
	        n = rootNode.get("$attributes");
	        if (n!=null) p.aps.attributeRequest = new AttributeRequest(n.asText());
	        n = rootNode.get("$wait");
	        if (n!=null) p.wait=parseJsonBoolean(n,"$wait");
	        n = rootNode.get("$active");
	        if (n!=null) p.active=parseJsonBoolean(n, "$active");
	        n = rootNode.get("$timeout");
	        if (n!=null&&n.isInt()) {
				if(n.isInt()){
					p.timeout=n.asInt(p.timeout);
				} else throw new IllegalArgumentException("Unable to process parameter '"+"$timeout"+"', '"+n.asText()+"' is not a valid integer value.");
	        }
	        n = rootNode.get("$limit");
	        if (n!=null) {
				if(n.isInt()){
					p.rps.limit=n.asInt(p.rps.limit);
					p.custom_limit=true;
					p.record_access=true;
				} else throw new IllegalArgumentException("Unable to process parameter '"+"$limit"+"', '"+n.asText()+"' is not a valid integer value.");
	        }
	        // As in the map branch, $scale is applied after $limit and overwrites rps.limit.
	        n = rootNode.get("$scale");
	        if (n!=null) {
				if(n.isInt()){
					p.rps.limit=n.asInt(p.rps.limit);
					p.rps.scale=true;
					p.custom_scale=true;
					p.record_access=true;
				} else throw new IllegalArgumentException("Unable to process parameter '"+"$scale"+"', '"+n.asText()+"' is not a valid integer value.");
	        }    
	        n = rootNode.get("$average");
	        if (n!=null) {
	        	// Both a JSON integer and a string are passed to parseTimestamp as text, so 3600
	        	// and "3600" give the same result.
	        	if(n.isIntegralNumber()||n.isTextual()){
	        		String in = n.asText();
	        		p.rps.average_limit=NumUtil.parseTimestamp(in,"$average");
	        		p.rps.average=true;
	        	} else throw new IllegalArgumentException("Unable to process parameter '"+"$average"+"', '"+n.asText()+"' is not a valid integer value.");
	        }
	        n = rootNode.get("$from");
	        if (n!=null&&n.isTextual()&&(n.asText().equals("start")||n.asText().equals("first"))){
	        	p.rps.from=-1;
	        	p.record_access=true;
	        } else if (n!=null){
	        		String in = n.asText();
	        		p.rps.from=NumUtil.parseTimestamp(in,"$from");
	        		p.record_access=true;
	        }
	        n = rootNode.get("$to");
	        if (n!=null&&n.isTextual()&&(n.asText().equals("end")||n.asText().equals("last"))){
	        	p.rps.to=-1;
	        	p.record_access=true;
	        } else if (n!=null){
	        		String in = n.asText();
	        		p.rps.to=NumUtil.parseTimestamp(in,"$to");
	        		p.record_access=true;
	        }
	        n = rootNode.get("$after");
	        if (n!=null&&n.isTextual()&&n.asText().equals("now")){
	        	p.after=System.currentTimeMillis();
	        } else if (n!=null){
        		String in = n.asText();
        		p.after=NumUtil.parseTimestamp(in,"$after");
	        }
	        n = rootNode.get("$until");
	        if (n!=null&&n.isTextual()&&n.asText().equals("now")){
	        	p.until=System.currentTimeMillis();
	        } else if (n!=null){
        		String in = n.asText();
        		p.until=NumUtil.parseTimestamp(in,"$until");
	        }
	        // The mode text is taken as given; it is not compared against the known mode names.
	        n = rootNode.get("$mode");
	        if (n!=null) {
        		String in = n.asText();
        		p.mode=in;
	        }	       
			// Unlike the map branch, body settings are not checked for true/false; a JSON boolean
			// true is stored as "true" through asText.
			for(String s:settings) {
	        	n = rootNode.get("$"+s);
	        	if(n!=null) filters.setProperty(s, n.asText());
	        }
		}		
		return p;
	}

	 /**
	  * Turns a NumberFormatException into an IllegalArgumentException whose message names the
	  * parameter.
	  */
	 public static int parseInteger(String input,String param) throws IllegalArgumentException{
		 try {
			 int res = Integer.parseInt(input);
			 return res;
		 } catch (NumberFormatException e){
			 throw new IllegalArgumentException("Unable to process parameter '"+param+"', '"+input+"' is not a valid integer value.");
		 }
	 }
	 
	 /**
	  * Returns defaultValue both when input is null and when it is not a valid int, so callers
	  * cannot tell those two cases apart.
	  */
	 public static int parseInteger(String input,int defaultValue) {
		 try {
			if(input!=null){
				int res = Integer.parseInt(input);
				return res;
			}
		 } catch (NumberFormatException e){
		 }
		 return defaultValue;
	 }
	 
	 public static boolean parseJsonBoolean(JsonNode n,String param) throws IllegalArgumentException{
		 if(n.isBoolean()){
			 return n.asBoolean();
		 } throw new IllegalArgumentException("Unable to process parameter '"+param+"', '"+n.asText()+"' is not a valid boolean value.");
	 }
	 
	 /**
	  * Matching is exact and case-sensitive: "True" or "1" is rejected.
	  */
	 public static boolean parseBoolean(String m,String param) throws IllegalArgumentException{
		 if(m.equals("true")) return true;
		 else if(m.equals("false")) return false;
		 throw new IllegalArgumentException("Unable to process parameter '"+param+"', '"+m+"' is not a valid boolean value.");
	 }
	 
	 /**
	  * The plain name wins when both it and its "$"-prefixed form are present; null means neither
	  * was sent.
	  */
	 public static String getValue(String param,Map<String,String> parms){
		 String m=parms.get(param);
		 if(m==null) m=parms.get("$"+param);
		 return m;
	 }
	 
	
	private static final List<String> modes = Arrays.asList(new String[]{SEND_MODE,ACK_MODE,FORCE_MODE});
	/**
	 * Names of the boolean-valued settings copied into the filters Properties by both branches of
	 * parseParameters.
	 */
	private static final List<String> settings = Arrays.asList(new String[]{ADVANCED,DEVELOPMENT,ABSOLUTE, HIDDEN, ARGS});
	
}
