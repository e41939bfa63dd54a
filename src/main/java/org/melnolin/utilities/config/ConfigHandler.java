/*
 * Keeps the program's settings as a JSON object tree loaded from one file, and writes the whole
 * tree back to that file after changes. One shared instance is built through getInstance, whose
 * constructor runs initialize. initialize resolves the path, creates a default file when none
 * exists, parses the file, falls back to a .bak copy when allowed, and marks the tree valid.
 * Settings live either under named entries of the presets object (serial port settings,
 * directories, aliases, mode flags) or under the misc object for program-wide values. Most setters
 * edit rootNode in memory and then call saveConfig, which does nothing while the tree is missing
 * or invalid.
 */
package org.melnolin.utilities.config;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.melnolin.sn.io.AliasHandler;
import org.melnolin.sn.protocol.phy.SerialDriverSettings;
import org.melnolin.utilities.Notification;
import org.melnolin.utilities.Severity;

/*
 * Configuration Handler - Controls a configuration setting file and provides objects reading and interpreting that information
 * 
 * The purpose of this class is to manage the parameters which interact with the program.  These parameters may be set at
 * startup or changed while running.   This class provides an interface for reading and writing those variables.
 * 
 * This version represents data in JSON format
 * 
 * The singleton property isolates the design so that classes using this don't require a reference
 */
public class ConfigHandler implements PresetConfig
{
	//--------------------------------------------------------
	// Properties
	//--------------------------------------------------------
	private final static Logger logger = LogManager.getLogger(ConfigHandler.class);

	/**
	 * Relative default name; setFilename resolves it against the working directory, so "idm.conf"
	 * run from "/opt/app" becomes "/opt/app/idm.conf".
	 */
	private static final String DEFAULT_FILENAME = "idm.conf";
	/**
	 * Appended to the full config path to name the copy that initialize refreshes and restores
	 * from, e.g. "/opt/app/idm.conf.bak".
	 */
	private static final String BACKUP_FILE_SUFFIX = ".bak";
	/**
	 * Inserted before the extension by backupNetworkFile, so "/opt/app/idm.conf" is copied to
	 * "/opt/app/idm_net_backup.conf" before setConfigString replaces the tree.
	 */
	private static final String BACKUP_NETWORK_FILE_SUFFIX = "_net_backup";

	/**
	 * Key of the root object that holds one child object per preset name; getPresetNode looks
	 * presets up here.
	 */
	private static final String PRESETS = "presets";
	/**
	 * Preset that the string, boolean, integer, timestamp and alias getters read when given a null
	 * preset; getPresets and clearPresets skip it.
	 */
	private static final String DEFAULT_PRESET = "default_preset";
	private static final String PORT = "port";
	private static final String COMM_SETTINGS = "comm_settings";
	private static final String BAUD_RATE = "baud_rate";
	private static final String DATA_BITS = "data_bits";
	private static final String STOP_BITS = "stop_bits";
	private static final String PARITY = "parity";
	private static final String FLOW_CONTROL = "flow_control";
	private static final String LINE_BREAK = "line_break";
	private static final String LINE_DELAY = "line_delay";
	private static final String CHAR_DELAY = "char_delay";
	private static final String FRAME_TIMEOUT = "frame_timeout";
	private static final String TIMESTAMP = "timestamp";
	private static final String DUMP_SNP_MODE = "dump_snp";
	private static final String DUMP_PHY_MODE = "dump_phy";
	private static final String ECHO_MODE = "echo_input";
	private static final String CRC_MODE = "crc_mode";
	private static final String HEARTBEAT_PING_MODE = "heartbeat_ping";
	private static final String SENDFILE_DIR = "sendfile_dir";
	private static final String DESCRIPTION_DIR = "description_dir";
	private static final String SCRIPT_DIR = "script_dir";
	private static final String ALIASES = "aliases";
	private static final String ALIAS_DESCRIPTION = "description";
	private static final String ALIAS_COMMAND = "command";
	private static final String ALIAS_INDEX = "index";
	private static final String LAST_ALIAS = "last_alias";
	/**
	 * Root-level object for program-wide values, created on demand by getMiscNode.
	 */
	private static final String MISC = "misc";
	private static final String TAG = "Configuration Utility";
	private static final String ATTACH_STREAM_PROTOCOL = "attach_stream_protocol";

	/**
	 * Shared by all instances; after setFilename it holds an absolute path, and saveConfig and
	 * backupNetworkFile write to it.
	 */
	private static String filename = DEFAULT_FILENAME;
	private static ConfigHandler instance = null;

	/**
	 * Parsed configuration, null until initialize succeeds and also when the file's top-level JSON
	 * is not an object; getters and setters read and change this tree directly.
	 */
	private ObjectNode rootNode;
	/**
	 * Gate for saveConfig and getConfigString; initialize sets it true only once rootNode holds an
	 * object.
	 */
	private boolean validFile;
	
	//--------------------------------------------------------
	// Public Methods
	//--------------------------------------------------------
	public static synchronized ConfigHandler getInstance()
	{
		// Lazy creation under the class lock, using whatever path filename currently holds, with
		// recovery from the backup turned off.
		if (instance == null)
		{
			try
			{
				instance = new ConfigHandler(filename, false);
			} catch (IOException e)
			{
				// Construction failures are logged and returned as null, so callers of this
				// overload must check the result.
				logger.error("Unable to initialize config handler: {}", e.getMessage());
				return null;
			}
		}

		return instance;
	}

	/**
	 * A non-null file replaces the stored path. A new handler is built when none exists or when
	 * the resulting absolute path differs from the one in use. With a null file and an existing
	 * instance, the same object is returned and autoRecover is ignored.
	 */
	public static synchronized ConfigHandler getInstance(String file, boolean autoRecover) throws IOException
	{
		String previous = getFilename();
		if (file != null)
		{
			filename = file;
		}
		
		// getAbsolutePath resolves relative names against the working directory, as setFilename
		// does, so "idm.conf" and "/opt/app/idm.conf" compare equal when run from "/opt/app".
		if (instance == null || !new File(filename).getAbsolutePath().equals(previous))
		{
			setFilename(filename);
			instance = new ConfigHandler(filename, autoRecover);
		}
		return instance;
	}
	
	public boolean isValid()
	{
		return validFile;
	}
	
	/**
	 * Returns the whole tree as pretty-printed JSON, or null when no valid tree is loaded or
	 * serialisation fails.
	 */
	@Nullable
	public String getConfigString()
	{
		if (rootNode == null || !validFile)
			return null;
		
		try
		{
			ObjectMapper mapper = new ObjectMapper();
			
			return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(rootNode);
		} catch (IOException e)
		{
			logger.error(e);
		}
		
		return null;
	}
	
	/**
	 * Replaces the entire configuration with the given JSON text and saves it. Returns false
	 * without changing anything when the text does not parse or its top level is not an object,
	 * e.g. "[1,2]".
	 */
	public boolean setConfigString(@Nonnull String config)
	{
		Objects.requireNonNull(config);
		
		try
		{
			ObjectMapper mapper = new ObjectMapper();
			JsonNode node = mapper.readValue(config, JsonNode.class);
			if (!node.isObject())
				return false;
			
			// The backup is taken before rootNode is replaced, so it holds the file content from
			// before this call.
			backupNetworkFile();
			
			rootNode = (ObjectNode)node;
			saveConfig();
			return true;

		} catch (JsonMappingException e)
		{
			// JsonMappingException and JsonParseException are subclasses of IOException, so they
			// must be caught first; all three only report a warning and fall through to return
			// false.
			Notification.report(this.toString(), Severity.WARNING, "JsonMappingException while parsing configuration string: " + e.getMessage());
		}
		catch (JsonParseException e)
		{
			Notification.report(this.toString(), Severity.WARNING, "JsonParseException while parsing configuration string: " + e.getMessage());			 
		} catch (IOException e)
		{
			Notification.report(this.toString(), Severity.WARNING, "IOException while parsing configuration string: " + e.getMessage());
		}

		return false;
	}
	
	/*
	 * Process configuration settings extracted from the command line of the program.   Search for args which start with --config-
	 */
	public int processConfigSettings(String[] settings)
	{
		// Counts the settings applied. Only arguments of the form --config-misc.<key>=<value>
		// change anything; other --config- arguments are skipped and not counted.
		int c = 0;
		for (String s: settings)
		{
			if (s.startsWith("--config-"))
			{
				try
				{					
					String set = s.substring("--config-".length());
					int change = c;
					
					//Check for parameter=value
					int inx = set.indexOf('=');
					// The first '=' splits key from value, so "--config-misc.path=a=b" stores
					// "a=b" under "path".
					if (inx >= 0)
					{
						String param = set.substring(0, inx);
						String val = set.substring(inx + 1);
						
						if (param.startsWith("misc."))
						{
							// Drops the five characters of "misc.", e.g. "misc.retries" becomes
							// "retries".
							param = param.substring(5);
							
							//Boolean Test
							if (val.equalsIgnoreCase("true") || val.equalsIgnoreCase("false"))
							{
								// The match ignores case, so "TRUE" stores the JSON boolean true
								// rather than a string.
								setMiscBooleanValue(param, Boolean.parseBoolean(val));
								c++;
							}
							else //Integer test
							{
								try
								{
									// Other values are tried as an int first, so "3" stores the
									// number 3. "3.5" or "99999999999" fail to parse and are
									// stored as text.
									int num = Integer.parseInt(val);
									setMiscIntegerValue(param, num);
								}
								catch (NumberFormatException ne)
								{
									setMiscStringValue(param, val);  //Else string
								}
								c++;
							}							
							
							// change holds the count from before this argument, so the notice goes
							// out only when this argument was applied.
							if (c > change)
								Notification.report(TAG, Severity.INFO, "Set parameter " + param + " to: " + val);
						}
					}
				}
				catch (Exception e)
				{
					// A failure while applying one argument is logged, and the loop continues with
					// the next argument.
					logger.error(e);
				}
			}
		}
		
		return c;
	}
	
	public void setSendDir(String preset, String dir)
	{
		// Null or empty directories are ignored and any stored value stays; the other directory
		// setters follow the same rule.
		if (dir == null || dir.length() == 0)
			return;
		
		// setString stores nothing for a null or unknown preset. For an unknown preset it still
		// rewrites the file.
		setString(preset, SENDFILE_DIR, dir);
	}
	
	public String getSendDir(String preset)
	{
		return getString(preset, SENDFILE_DIR);
	}
	
	public void setDescriptionDir(String preset, String dir)
	{
		if (dir == null || dir.length() == 0)
			return;
		
		setString(preset, DESCRIPTION_DIR, dir);
	}
	
	public String getDescriptionDir(String preset)
	{
		return getString(preset, DESCRIPTION_DIR);
	}
	
	public void setScriptDir(String preset, String dir)
	{
		if (dir == null || dir.length() == 0)
			return;
		
		setString(preset, SCRIPT_DIR, dir);
	}
	
	public String getScriptDir(String preset)
	{
		return getString(preset, SCRIPT_DIR);
	}
	
	/**
	 * Builds entries from the preset's aliases object: each field name is the alias, and its value
	 * holds command, description and index. Fields without a command are skipped. Returns an empty
	 * array, not null, when the preset or its aliases are absent.
	 */
	@Nonnull
	public AliasHandler.AliasEntry[] getAliasList(@Nullable String preset)
	{
		if (preset == null)
			preset = DEFAULT_PRESET;
		
		ArrayList<AliasHandler.AliasEntry> list = new ArrayList<>();
		ObjectNode node = getPresetNode(preset);
		if (node == null)
			return new AliasHandler.AliasEntry[0];

		JsonNode aliases = node.get(ALIASES);
		if (aliases != null)
		{
			Iterator<String> iter = aliases.fieldNames();
			while (iter.hasNext())
			{
				String alias = iter.next();
				JsonNode n = aliases.get(alias);
				if (n != null)
				{
					JsonNode com = n.get(ALIAS_COMMAND);
					JsonNode desc = n.get(ALIAS_DESCRIPTION);
					JsonNode inx = n.get(ALIAS_INDEX);
					
					if (com != null)
					{										
						// The description stays null when absent. The index is applied only when
						// present, and non-numeric values are read as 0.
						AliasHandler.AliasEntry entry = new AliasHandler.AliasEntry(alias, com.asText(), desc != null? desc.asText() : null);
						if (inx != null)
							entry.setIndex(inx.asInt(0));
						list.add(entry);
					}
				}
			}
		}
		
		// Entries come out in the field order of the JSON object.
		return list.toArray(new AliasHandler.AliasEntry[list.size()]);
	}
	
	/**
	 * Replaces the preset's aliases with the given array rather than merging. A null array leaves
	 * everything as is, while an empty array clears them.
	 */
	public void setAliasList(@Nullable String preset, @Nullable AliasHandler.AliasEntry[] aliases)
	{
		if (aliases == null)
			return;
		
		if (preset == null)
			preset = DEFAULT_PRESET;
		
		ObjectNode node = getPresetNode(preset);
		if (node == null)
		{
			// A missing preset is created with no port, so aliases can exist for a preset that
			// getCommunicationPreset still returns null for.
			addPreset(preset, null);
			node = getPresetNode(preset);
		}
		
		ObjectNode aliasesNode = (ObjectNode)node.get(ALIASES);
		if (aliasesNode == null)
			aliasesNode = node.putObject(ALIASES);
		aliasesNode.removeAll();

		
		for (AliasHandler.AliasEntry e: aliases)
		{
			ObjectNode entry = aliasesNode.putObject(e.getName());
			entry.put(ALIAS_COMMAND, e.getCommand());
			if (e.getDescription() != null)
				entry.put(ALIAS_DESCRIPTION, e.getDescription());
			entry.put(ALIAS_INDEX, e.getIndex());		
		}
		
		saveConfig();
	}
	
	public String getLastAlias(String preset)
	{
		return getString(preset, LAST_ALIAS);
	}
	
	/**
	 * Unlike getLastAlias, a null preset here stores nothing, since setString returns early.
	 */
	public void setLastAlias(String preset, String alias)
	{
		setString(preset, LAST_ALIAS, alias);
	}
	
	/*
	 * Get the names of all presets except the default preset
	 */
	@Override
	public String[] getPresets()
	{
		JsonNode presets = rootNode.get(PRESETS);
		ArrayList<String> list = new ArrayList<>();
		
		if (presets != null)
		{
			Iterator<String> iter = presets.fieldNames();
			while (iter.hasNext())
			{
				String preset = iter.next();
				// The default preset is left out, so a file holding only default_preset gives an
				// empty array.
				if (preset.equals(DEFAULT_PRESET)) continue;
				list.add(preset);
			}
			
			String[] data = new String[list.size()];
			return list.toArray(data);
		}
		
		return new String[0];
	}
	
	/*
	 * Get the communication settings associated with the preset.   Returns null if preset doesn't exist
	 */
	@Override
	public SerialDriverSettings getCommunicationPreset(String preset)
	{
		if (preset == null)
			return null;
		
		//Handle a comment on preset name
		int inx = preset.indexOf("(");
		// Text from the first "(" onward is treated as a comment, and the character before it is
		// dropped too, so "Bench (USB)" becomes "Bench". A "(" at position 0 is left in place.
		if (inx > 0)
		{
			preset = preset.substring(0, inx - 1);
		}
		
		ObjectNode node = getPresetNode(preset);
		PresetEntry entry = getPreset(preset);
		// The port comes from the PresetEntry parsed from the preset node. Without a preset node
		// or a port, the method returns null.
		String port = entry != null ? entry.getAdapter().getParameter(PORT): null;
		
		if (node == null || port == null)
			return null;
		
		SerialDriverSettings settings = new SerialDriverSettings(port, preset);
		
		// When comm_settings is absent, the returned settings keep whatever the
		// SerialDriverSettings constructor assigns.
		JsonNode comm = node.get(COMM_SETTINGS);
		if (comm != null)
		{
			JsonNode n = comm.get(BAUD_RATE);
			// Each missing field falls back to a fixed default: 9600 baud, 8 data bits, 1 stop
			// bit, "None" parity and flow control, a line break of backslash followed by r, and
			// frame timeout 0.
			settings.baudRate = SerialDriverSettings.BaudRate.parseValue(n != null? n.asInt(9600): 9600);
			
			n = comm.get(DATA_BITS);
			settings.dataBits = SerialDriverSettings.DataBits.parseValue(n != null? n.asInt(8): 8);
			
			n = comm.get(STOP_BITS);
			settings.stopBits = SerialDriverSettings.StopBits.parseValue(n != null? n.asInt(1): 1);
			
			n = comm.get(PARITY);
			settings.parity = SerialDriverSettings.Parity.parseValue(n != null? n.asText() : "None");
			
			n = comm.get(FLOW_CONTROL);
			settings.flowControl = SerialDriverSettings.FlowControl.parseValue(n != null? n.asText() : "None");
			
			n = comm.get(LINE_BREAK);
			settings.lineBreak = SerialDriverSettings.LineBreak.parseValue(n != null? n.asText(): "\\r");
			
			n = comm.get(FRAME_TIMEOUT);
			settings.frameTimeout = n != null? n.asInt(0): 0;
		}
		
		return settings;
	}
	
	@Override
	public PresetEntry getPreset(String preset)
	{
		ObjectNode node = getPresetNode(preset);
		if (node != null)
			return PresetEntry.parseEntry(preset, node);
		return null;
	}
	
	/*
	 * Add/update a communication preset.   If the preset doesn't exist, add it.  The preset name is contained in the serial driver settings object
	 */
    @Override
    public void setCommunicationPreset(SerialDriverSettings settings)
    {
    	// Without a preset name or port nothing is written. A new preset is created with the given
    	// port; for an existing preset the stored port is left as it is.
    	if (settings == null || settings.preset == null || settings.port == null)
    		return;
    	
    	String preset = settings.preset;
    	
    	
    	ObjectNode node = getPresetNode(preset);
    	if (node == null)
    	{
    		addPreset(preset, settings.port);
    		node = getPresetNode(preset);
    	}
    	
    	//TODO Modify port?
    	
    	node = (ObjectNode)node.get(COMM_SETTINGS);    	    	
    	    
    	// Enums are stored by numeric value or by toString text, the forms that
    	// getCommunicationPreset passes back to the matching parseValue.
    	node.put(BAUD_RATE, settings.baudRate.getValue());
    	node.put(DATA_BITS, settings.dataBits.getValue());
    	node.put(STOP_BITS, settings.stopBits.getValue());
    	node.put(PARITY, settings.parity.toString()); //TODO Check parse
    	node.put(FLOW_CONTROL, settings.flowControl.toString()); //TODO Check parse
    	node.put(LINE_BREAK, settings.lineBreak.toString()); //TODO Check parse
    	node.put(FRAME_TIMEOUT, settings.frameTimeout);
    	
    	saveConfig();
    }
    
    /*
     * Add a preset.    Name the port.  If the preset already exist, then this will overwrite the comm port for that preset
     */
    @Override
    public void addPreset(String preset, String port)
    {
    	// The presets object is expected to exist already; createDefaultConfig provides it for new
    	// files.
    	ObjectNode presets = (ObjectNode)rootNode.get(PRESETS);
    	
    	ObjectNode p;
    	if (!presets.has(preset))
    		p = presets.putObject(preset);
    	else
    		p = (ObjectNode)presets.get(preset);
		
		// An existing comm_settings object and its values are kept; only a non-null port
		// overwrites the port field.
		ObjectNode settings = (ObjectNode)(p.has(COMM_SETTINGS)? p.get(COMM_SETTINGS): p.putObject(COMM_SETTINGS));
		if (port != null)
			settings.put(PORT, port);

		// While validFile is false this save does nothing, so the call made from
		// createDefaultConfig writes nothing yet.
		saveConfig();
    }

    @Override
    public void setDumpSNPmode(String preset, boolean mode)
    {
    	setBoolean(preset, DUMP_SNP_MODE, mode);
    }
    
    @Override
    public boolean getDumpSNPmode(String preset)
    {
    	return getBoolean(preset, DUMP_SNP_MODE, false);
    }
    
    @Override
    public void setDumpDataMode(String preset, boolean mode)
    {
    	setBoolean(preset, DUMP_PHY_MODE, mode);
    }

    @Override
    public boolean getDumpDataMode(String preset)
    {
    	return getBoolean(preset, DUMP_PHY_MODE, false);
    }
    
    @Override
    public void setEchoMode(String preset, boolean mode)
    {
    	setBoolean(preset, ECHO_MODE, mode);
    }
    
    @Override
    public boolean getEchoMode(String preset)
    {
    	return getBoolean(preset, ECHO_MODE, false);
    }
    
    @Override
    public void setCRCMode(String preset, boolean mode)
    {
    	setBoolean(preset, CRC_MODE, mode);
    }
    
    @Override
    public boolean getCRCMode(String preset)
    {
    	// CRC mode and heartbeat ping default to true when unset; the other mode flags default to
    	// false.
    	return getBoolean(preset, CRC_MODE, true);
    }
    
    /*
     * Set the auto heartbeat ping mode.  Default is true
     */
    @Override
    public void setHeartbeatPingMode(String preset, boolean mode)
    {
    	setBoolean(preset, HEARTBEAT_PING_MODE, mode);
    }
    
    @Override
    public boolean getHeartbeatPingMode(String preset)
    {
    	return getBoolean(preset, HEARTBEAT_PING_MODE, true);
    }

	@Override
	public void setAttachStreamProtocol(String preset, boolean mode)
	{
    	setBoolean(preset, ATTACH_STREAM_PROTOCOL, mode);		
	}

	@Override
	public boolean getAttachStreamProtocol(String preset)
	{
    	return getBoolean(preset, ATTACH_STREAM_PROTOCOL, false);
	}

	@Override
	public void setMiscIntegerValue(String key, int value)
	{
		// Misc setters overwrite any existing value at the key, whatever its type.
		ObjectNode misc = getMiscNode();
		misc.put(key, value);
		saveConfig();
	}

	@Override
	public int getMiscIntegerValue(String key, int defaultValue)
	{
		ObjectNode misc = getMiscNode();
		JsonNode node = misc.get(key);
		// asInt also converts numeric text and booleans, so "42" gives 42 and true gives 1. Text
		// that is not a number gives defaultValue.
		if (node != null)
			return node.asInt(defaultValue);
		return defaultValue;
	}

	@Override
	public void setMiscStringValue(String key, String value)
	{
		ObjectNode misc = getMiscNode();
		misc.put(key, value);
		saveConfig();
	}

	@Override
	public String getMiscStringValue(String key, String defaultValue)
	{
		ObjectNode misc = getMiscNode();
		JsonNode node = misc.get(key);
		// Any present node is returned in text form, so a stored number 7 comes back as "7"
		// instead of the default.
		if (node != null)
			return node.asText();
		return defaultValue;
	}

	@Override
	public void setMiscArrayValue(String key, @Nonnull String[] strings)
	{
		ObjectNode misc = getMiscNode();		
		// putArray replaces whatever was at the key with a fresh array, so the list is rewritten
		// rather than appended to.
		ArrayNode array = misc.putArray(key);
		for (String d : strings)
		{
			array.add(d);
		}
		saveConfig();
	}
	
	@Override
	public void setMiscArrayValue(String key, @Nonnull List<String> list)
	{
		ObjectNode misc = getMiscNode();		
		ArrayNode array = misc.putArray(key);
		for (String d : list)
		{
			array.add(d);
		}
		saveConfig();
	}

	@Override
	public String[] getMiscArrayValue(String key, String[] defaultValue)
	{
		ObjectNode misc = getMiscNode();		
		JsonNode node = misc.get(key);
		// A non-array value at the key is treated like a missing one. Elements are converted to
		// text, so [1,"a"] gives {"1","a"}.
		if (node != null && node.isArray())
		{
			ArrayNode array = (ArrayNode)node;
			ArrayList<String> list = new ArrayList<>();
			
			Iterator<JsonNode> iter = array.elements();
			while (iter.hasNext())
			{
				JsonNode n = iter.next();
				list.add(n.asText());
			}
			
			String[] data = new String[list.size()];
			return list.toArray(data);
		}
		
		return defaultValue;
	}

	@Override
	public String getMiscNode(String key)
	{
		ObjectNode misc = getMiscNode();		
		JsonNode node = misc.get(key);
		// Returns the stored value serialised as JSON, so a string comes back with its quotes and
		// an array as bracketed text.
		return node != null? node.toString(): null;
	}

	@Override
	public void setMiscNode(String key, String input) throws IOException
	{
		ObjectNode misc = getMiscNode();
		
		ObjectMapper mapper = new ObjectMapper();
		// Parsing happens before the tree is touched, so malformed input throws IOException and
		// leaves misc unchanged.
		JsonNode node = mapper.readValue(input, JsonNode.class);
				
		misc.set(key, node);
		saveConfig();
	}

	@Override
	public void setMiscBooleanValue(String key, boolean value)
	{
		ObjectNode misc = getMiscNode();
		misc.put(key, value);
		saveConfig();		
	}

	@Override
	public boolean getMiscBooleanValue(String key, boolean defaultValue)
	{
		ObjectNode misc = getMiscNode();
		JsonNode node = misc.get(key);
		// asBoolean reads the text "true" or "false" and treats non-zero numbers as true; other
		// text gives defaultValue.
		if (node != null)
			return node.asBoolean(defaultValue);
		return defaultValue;
	}

	/*
	 * Set the last used timestamp for the preset
	 */
    @Override
    public void setTimestamp(String preset, long timestamp)
    {
		if (preset == null)
			preset = DEFAULT_PRESET;
    	
    	ObjectNode node = getPresetNode(preset);
    	// For a missing preset nothing is stored, but the file is still rewritten.
    	if (node != null)
    		node.put(TIMESTAMP, timestamp);
    	
    	saveConfig();
    }
    
    @Override
    public long getTimestamp(String preset)
    {
    	if (preset == null)
    		preset = DEFAULT_PRESET;
    	
    	ObjectNode node = getPresetNode(preset);
    	if (node != null)
    	{
	    	JsonNode val = node.get(TIMESTAMP);
	    	if (val != null)
	    	{
				return val.asLong(0);
	    	}
    	}
    	
    	return 0;
    }
    
    /*
     * Remove all presets from the configuration.   Except for the default preset.
     */
    @Override
    public void clearPresets()
    {
    	if (rootNode != null)
    	{
			JsonNode presets = rootNode.get(PRESETS);
	    	ArrayList<String> list = new ArrayList<>();
	    	
	    	if (presets != null)
	    	{
	    		Iterator<String> iter = presets.fieldNames();    		
	    		while (iter.hasNext())
	    		{
	    		    String preset = iter.next();
	    		   if (preset.equals(DEFAULT_PRESET))
	    			   continue;
	    		   list.add(preset);
	    		}
	    		
	    		// Names are gathered first and removed afterwards, so the presets object is not
	    		// changed while its field names are being iterated.
	    		for (String pre: list)
	    			removePreset(pre);
	    	}
    	}
    	
    	saveConfig();
    }
    
    @Override
    public void removePreset(String preset)
    {
    	// Changes only the in-memory tree; the removal reaches the file with the next saveConfig
    	// call, such as the one clearPresets makes.
    	if (rootNode != null && preset != null)
    	{
	    	ObjectNode presets = (ObjectNode)rootNode.get(PRESETS);
	    	if (presets != null && presets.has(preset))
	    		presets.remove(preset);
    	}
    }
    
    /*
     * Set a boolean value for the preset
     */
    @Override
    public void setBoolean(String preset, String parameter, boolean value) 
    {
    	// Setters ignore a null preset, while getBoolean and getInteger read default_preset for
    	// it.
    	if (preset == null)
    	{
    		return;
    	}
    	
    	ObjectNode node = getPresetNode(preset);    	    	
    	if (node != null)
    	{
    		node.put(parameter, value);
    	}
    	saveConfig();
    }
 
    @Override
    public boolean getBoolean(String preset, String parameter, boolean defaultValue)
    {
    	if (preset == null)
    		preset = DEFAULT_PRESET;
    	
    	ObjectNode node = getPresetNode(preset);
    	if (node != null)
    	{
	    	JsonNode val = node.get(parameter);
	    	if (val != null)
			{
				return val.asBoolean(defaultValue);
			}
    	}
    	
    	return defaultValue;    	
    }
    
	/* 
	 * Set an integer value for the preset
	 */
	@Override
	public void setInteger(String preset, String parameter, int value)
	{
    	if (preset == null)
    	{
    		return;
    	}
    	
    	ObjectNode node = getPresetNode(preset);    	    	
    	if (node != null)
    	{
    		node.put(parameter, value);    		
    	}
    	saveConfig();
    }

	@Override
	public int getInteger(String preset, String parameter, int defaultValue)
	{
    	if (preset == null)
    		preset = DEFAULT_PRESET;
    	
    	ObjectNode node = getPresetNode(preset);
    	if (node != null)
    	{
	    	JsonNode val = node.get(parameter);
	    	if (val != null)
			{
				// asInt returns defaultValue when the stored value cannot be read as a number.
				return val.asInt(defaultValue);
			}
    	}
    	
    	return defaultValue;
	}

	@Override
	public String toString()
	{
		return "Configuration Handler";
	}


	//--------------------------------------------------------
	// Protected Methods
	//--------------------------------------------------------
	protected void setString(String preset, String parameter, String value)
	{
    	if (preset == null)
    	{
    		return;
    	}
    	
    	ObjectNode node = getPresetNode(preset);
    	if (node != null)
    	{
    		node.put(parameter, value);
    	}
		saveConfig();
	}

	/**
	 * Loads or creates the configuration for the given path; most getters and setters dereference
	 * rootNode, so this must run first. Throws IOException when the file cannot be created, or
	 * cannot be parsed and autoRecover is false.
	 */
	protected void initialize(String filename, boolean autoRecover) throws IOException
	{
		setFilename(filename);

		File file = new File(getFilename());
		// A missing file is created and filled with the default tree, so the parse below reads
		// that content.
		if (!file.exists())
		{
			file.createNewFile();
			createDefaultConfig();
			saveConfig();
		}

		//Create backup if it doesn't exist
		String backupName = getFilename() + BACKUP_FILE_SUFFIX;
		File backupFile = new File(backupName);
		// An empty backup is created if absent and filled from the main file further down.
		if (!backupFile.exists())
			backupFile.createNewFile();
		
		ObjectMapper mapper = new ObjectMapper();

		//Read data into document model
    	
		rootNode = null;
		JsonNode node = null;
		try
		{
			node = mapper.readValue(file, JsonNode.class);
		} catch (IOException e)
		{
			// Without autoRecover, a parse failure reaches the caller, e.g. through getInstance.
			if (!autoRecover)
				throw e;
			
			//Attempt to read the backup file
			node = mapper.readValue(backupFile, JsonNode.class);
			// If the backup also fails to parse, that exception propagates; if reading it yields
			// null, the original exception is rethrown.
			if (node == null)
				throw e;
			
			//Backup file is valid - Copy it
			copyFile(backupFile, file);
			Notification.report(this.toString(), Severity.INFO, "Recovered configuration from backup file: " + backupName );
		}
		
		// A parsed value whose top level is not an object, e.g. an array, leaves rootNode null and
		// the handler invalid.
		if (node.isObject())
		{
			rootNode = (ObjectNode)node;
		}	
		
    	// The backup is refreshed from the main file on each load, including a default file just
    	// created.
    	copyFile(file, backupFile);
		
		if (rootNode == null)
		{
			validFile = false;
			
			logger.error("Invalid Configuration  file " + getFilename());
		}
		else
		{
			validFile = true;
			
			// Adds the USB filter list when the file lacks it; an existing list is left untouched.
			this.createDefaultUsbFilter();
		}
	}
	
	
	/*
	 * Create default values
	 */
	protected void createDefaultConfig()
	{
		// Builds the starting tree: empty presets and misc objects, then the default preset with a
		// comm_settings object but no port.
		ObjectMapper mapper = new ObjectMapper();
		
		rootNode = mapper.createObjectNode();
		rootNode.putObject(PRESETS);
		
		//Create miscellaneous node
		rootNode.putObject(MISC);
		
		//Create default port
		addPreset(DEFAULT_PRESET, null);
		
		// validFile is set only after addPreset, so that call's save is skipped; the misc writes
		// that follow do reach the file.
		validFile = true;
		
		createDefaultAutoConnectList();
		createDefaultUsbFilter();
	}
	
	//--------------------------------------------------------
	// Private Methods
	//--------------------------------------------------------	
	private void createDefaultAutoConnectList() 
	{
		// This fixed list is stored as misc "auto" in the form {"usb":[...]}, passing through JSON
		// text and setMiscNode.
		List<String> list = new ArrayList<>();
		list.add("1CED:4001");
		list.add("5726:1502");
		list.add("1CED:8001");
		list.add("1CED:8002");
		
		ObjectMapper mapper = new ObjectMapper();
		ObjectNode node = mapper.createObjectNode();
		ArrayNode array = node.putArray("usb");
		
		for (String f : list)
		{
			array.add(f);
		}
		
		try
		{
			setMiscNode("auto", node.toString());
		} catch (IOException e)
		{
			logger.error(e);
		}
	}

	private void createDefaultUsbFilter()
	{
		// Used as a presence check: null comes back only when the key is missing or its value is
		// not an array.
		String[] array = getMiscArrayValue("usb_filter_id_list", null);
		
		//If no list exists yet
		if (array == null)
		{
			List<String> list = new ArrayList<>();
		
			list.add("1CED:4001");
			list.add("5726:1502");
			list.add("5726:1500");
			list.add("1CED:8000");
			list.add("1CED:8001");
			list.add("1CED:8002");
			
			setMiscArrayValue("usb_filter_id_list", list);
		}
	}
	
	/**
	 * Copies the current file to a sibling name with _net_backup before the extension. A missing
	 * or empty file is skipped, and any failure only raises a warning.
	 */
	protected void backupNetworkFile()
	{
		try
		{
			File file = new File(filename);
			if (!file.exists() || file.length() == 0)
				return;
			
			int inx = filename.lastIndexOf('.');
			String backup_name;
			// A name without a dot gets the suffix at the end, so "/opt/app/config" becomes
			// "/opt/app/config_net_backup".
			if (inx > 0)
				backup_name = filename.substring(0, inx) + BACKUP_NETWORK_FILE_SUFFIX + filename.substring(inx, filename.length());
			else
				backup_name = filename + BACKUP_NETWORK_FILE_SUFFIX;
			
			File backup_file = new File(backup_name);
			if (!backup_file.exists())
			{
				// If the backup file cannot be created, no copy is made.
				if (!backup_file.createNewFile())
					return;
			}
			
			copyFile(file, backup_file);			
		}
		catch (Exception ex)
		{
			Notification.report(this.toString(), Severity.WARNING, "Unable to make backup configuration file: " + ex.getMessage());
		}
	}
	
	private static String getFilename()
	{
		return filename;
	}
	
	private static void setFilename(@Nonnull String filename)
	{
		File file = new File(filename);
		// Relative names are resolved against user.dir, so every later save and backup uses one
		// absolute path.
		if (file.isAbsolute())
			ConfigHandler.filename = filename;
		else
			ConfigHandler.filename = new File(System.getProperty("user.dir"), filename).getAbsolutePath();
		
		logger.info("CONFIG PATH: " + ConfigHandler.filename);
	}
	
	@Nullable
	private String getString(@Nullable String preset, @Nonnull String parameter)
	{
		Objects.requireNonNull(parameter);
		
    	if (preset == null)
    		preset = DEFAULT_PRESET;
    	
    	ObjectNode node = getPresetNode(preset);
    	if (node != null)
    	{
	    	JsonNode val = node.get(parameter);
	    	if (val != null)
			{
				// Non-text values come back in text form, so a number 5 is returned as "5".
				return val.asText();
			}
    	}
    	return null;
    } 

	@Nonnull
	private ObjectNode getMiscNode()
	{
		//Obtain the miscellaneous node.  If it doesn't exist, create it
    	
    	ObjectNode p;
    	// Created on first use, so reading misc from a file without it adds an empty object that
    	// the next save writes out.
    	if (!rootNode.has(MISC))
    		p = rootNode.putObject(MISC);
    	else
    		p = (ObjectNode)rootNode.get(MISC);
		
		return p;
	}
	
    private ObjectNode getPresetNode(@Nullable String preset)
    {
    	JsonNode presets = rootNode.get(PRESETS);

    	// Returns null for a null name, a missing presets object, an unknown preset, or a preset
    	// value that is not an object.
    	if (presets != null && preset != null)
    	{
    		JsonNode node = presets.get(preset);
    		if (node != null && node.isObject())
    		{
				return (ObjectNode)node;    	    	
    		}
    	}
    	
    	return null;
    }
    
	protected void saveConfig()
    {  
		// Does nothing without a valid tree, which keeps a file that failed to parse from being
		// overwritten.
		if (rootNode == null || !validFile)
			return;
		
		try
		{
			ObjectMapper mapper = new ObjectMapper();
			// The whole tree is serialised before the file is opened, so a serialisation error
			// leaves the file untouched.
			String json = mapper.writerWithDefaultPrettyPrinter().writeValueAsString(rootNode); //Pretty print

	        // FileOutputStream truncates the file, so each save replaces the whole content in
	        // UTF-8; write errors are logged, not thrown.
	        try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(filename), "UTF-8")))
	        {
	            writer.write(json);
	            writer.flush();
	            writer.close();
	        }
			
		} catch (IOException e)
		{
			logger.error(e);
		}
    }
	
	private static void copyFile(File source, File dest) throws IOException
	{
	    try (InputStream input = new FileInputStream(source); OutputStream output = new FileOutputStream(dest)) 
	    {
	        // Copies in 1024-byte chunks until read reports end of stream. The destination is
	        // truncated on opening, so it ends up an exact copy.
	        byte[] buf = new byte[1024];
	        int bytesRead;
	        while ((bytesRead = input.read(buf)) > 0) 
	        {
	            output.write(buf, 0, bytesRead);
	        }
	    }
	}
	
	//--------------------------------------------------------
	// Constructors
	//--------------------------------------------------------
	protected ConfigHandler(@Nonnull String filename, boolean autoRecover) throws IOException
	{
		// Construction fails with IOException exactly when initialize does.
		initialize(filename, autoRecover);
	}
}
