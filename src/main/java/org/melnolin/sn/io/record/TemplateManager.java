package org.melnolin.sn.io.record;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.melnolin.utilities.LocaleUtil;
import org.melnolin.utilities.Notification;
import org.melnolin.utilities.Severity;

/**
 * Class grouping handler functions for device template handling
 *
 */
public class TemplateManager {

	private static final Logger logger = LogManager.getLogger(TemplateManager.class);
	private static final String DEFAULT_TEMPLATE = "default";
	private static final String LANG_EN_TEMPLATE = "en";
	private static final String TEMPLATE_FOLDER = "templates";
	private static final String MESSAGE_NODE = "messages";
	private static final char EXTENSION_SEPARATOR = '.';
	private static final char DIRECTORY_SEPARATOR = '/';
	private static final String DESCRIPTION_NODE = "description";
	
	private static TemplateManager instance = null;
	private static String customDirectory = null;
	
	private final String language;
	
	/**
	 * Gets singleton instance of the manager.
	 * @return instance of the manager
	 */
	public static TemplateManager getInstance() {
		// Lazily created and not synchronized. The constructor creates the template folders under
		// the folder that is current at that moment, so setCustomTemplateDirectory must be called
		// before the first getInstance.
		if(instance == null)
			instance = new TemplateManager();
		
		return instance;
	}
	
	/**
	 * Sets custom device templates directory.<br/>
	 * @param directory - absolute directory path to use for device templates
	 * @return true if successful, false if directory does not exist
	 */
	public static boolean setCustomTemplateDirectory(String directory) {
		File dir = new File(directory);
		if(!dir.exists() || !dir.isDirectory())
			return false;
		
		// Only one trailing separator is removed, e.g. "/data/tpl/" becomes "/data/tpl". On
		// failure the previous custom directory is kept.
		if(directory.endsWith(File.separator))
			directory = directory.substring(0, directory.length() - 1);
		
		customDirectory = directory;
		return true;
	}
	
	/**
	 * Fetches a template description message map, associating the message number as key to the description string contained in the data array, parsed from file.<br/>
	 * The method only returns a valid map if description for all messages are found and parsed.<br/>
	 * <p>
	 * The user language folder is searched first, then the default folder: <br/>
	 * templates/<user-language>/<br/>
	 * templates/default/<br/>
	 * The first file whose name (without extension) is a prefix of the device name or of the description is used.
	 * @param device - device name
	 * @param descriptionZero - device description
	 * @return descriptions table if successful, key is message number, value is description string, empty if no templates exists
	 */
	public Map<Integer, byte[]> getParsedDescriptionTemplate(String device, String descriptionZero) {
		// Never null: callers get an empty map when no template is found or the template is
		// inconsistent.
		Map<Integer, byte[]> map = new HashMap<Integer, byte[]>();
		JsonNode msgnode = this.getDescriptionTemplate(device, descriptionZero);
		if(msgnode != null) { //Template descriptions exist
			Iterator<Map.Entry<String, JsonNode>> iter = msgnode.fields();
			while(iter.hasNext()) {
				Map.Entry<String, JsonNode> entry = iter.next();
				String numkey = entry.getKey();
				// A message key that is not a decimal integer throws NumberFormatException out of
				// this method.
				int num = Integer.parseInt(numkey);
				
				JsonNode numnode = entry.getValue();
				JsonNode descNode = numnode.get(DESCRIPTION_NODE);
				// Entries without a textual description are skipped, so they leave a gap that the
				// check below rejects.
				if(descNode != null && descNode.isTextual()) {
					// Encoded with the platform default charset.
					map.put(num, descNode.textValue().getBytes());
				}
			}
			
			//Inconsistent device template - should contain description for all messages between 0 and size
			for(int i=0; i<map.size(); i++) {
				if(!map.containsKey(i)) {
					logger.error("Inconsistent device template "+device+" detected, missing msg "+i);
	    			map.clear();
	    			return map;
				}
			}
			
			logger.debug("Loaded device template for: "+device);
		}
		
		return map;
	}
	
	/**
	 * Asymmetric: the language folder is checked by parsing the matched file, which also reports a
	 * notification. The default folder is checked by file name only. A language-folder file that
	 * fails to parse or lacks "messages" falls through to the default check.
	 */
	public boolean hasDescriptionTemplate(String device, String descriptionZero) {
		File d = new File(TemplateManager.getTemplateFolder(), String.format("%s%s%s", TEMPLATE_FOLDER, File.separator, language));
		JsonNode node = getTemplate(device, descriptionZero, d);
		if(node != null)
			return true;
		
		return templateExists(device, descriptionZero, new File(TemplateManager.getTemplateFolder(), String.format("%s%s%s", TEMPLATE_FOLDER, File.separator, DEFAULT_TEMPLATE)));
	}
	
	/**
	 * Internal method performing the fetching of template descriptions data.<br/>
	 * The method first iterates over the template directory of the user language: <br/>
	 * templates/<user-language>/<br/>
	 * and then the default language folder: <br/>
	 * templates/default/<br/>
	 * @param device - device name
	 * @param descriptionZero - device description
	 * @return description root node, null if none is found
	 */
	private JsonNode getDescriptionTemplate(String device, String descriptionZero) {
		// The language folder wins. If its matching file yields no "messages" node, the default
		// folder is searched as well.
		File d = new File(TemplateManager.getTemplateFolder(), String.format("%s%s%s", TEMPLATE_FOLDER, File.separator, language));
		JsonNode node = getTemplate(device, descriptionZero, d);
		if(node != null)
			return node;
		
		return getTemplate(device, descriptionZero, new File(TemplateManager.getTemplateFolder(), String.format("%s%s%s", TEMPLATE_FOLDER, File.separator, DEFAULT_TEMPLATE)));
	}
	
	/**
	 * Gets folder path to use for device templates.
	 * @return templates folder
	 */
	private static String getTemplateFolder() {
		// Falls back to the process working directory.
		if(customDirectory != null)
			return customDirectory;
		else
			return System.getProperty("user.dir");
	}
	
	/**
	 * Low level method used to iterate over the directory and process the first matching template
	 * @param deviceName - device name
	 * @param descriptionZero - device description
	 * @param directory - folder to iterate over
	 * @return message root node, null if not found
	 */
	private JsonNode getTemplate(String deviceName, String descriptionZero, final File directory) {
		// listFiles returns null when the path is not a readable directory, and the order is not
		// guaranteed, so "first match" depends on listing order.
		File[] files = directory.listFiles();
		if(files != null) {
			for(File file : files) {
				// Only the last extension is removed: "dev.v1.json" gives "dev.v1", and ".json"
				// gives "", which is a prefix of every name and so matches every device.
				String filename = TemplateManager.removeExtension(file.getName());
				if(file.isFile() && isMatching(deviceName, descriptionZero, filename)) {
					Notification.report("Template Manager", Severity.INFO, String.format("Loading template for <%s> from file: %s", deviceName, TemplateManager.getRelative(file)));
					// Stops at the first matching file even if parsing fails, so later matching
					// files are never tried.
					return parseFile(file);
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Resolves the template file path relative to the base templates directory
	 * @param file - the template file to resolve the path for
	 * @return relative path of the file
	 */
	private static String getRelative(File file) {
		// Both paths are made absolute so relativize works whether the template folder is relative
		// or absolute.
		Path path1 = Paths.get(new File(TemplateManager.getTemplateFolder()).getAbsolutePath());
		Path path2 = Paths.get(file.getAbsolutePath());
		return path1.relativize(path2).toString();
	}
	
	/**
	 * Checks if a template exists and matches the provided configuration information
	 */
	private boolean templateExists(String deviceName, String descriptionZero, final File directory) {
		File[] files = directory.listFiles();
		if(files != null) {
			for(File file : files) {
				String filename = TemplateManager.removeExtension(file.getName());
				if(file.isFile() && isMatching(deviceName, descriptionZero, filename))
					return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Checks if template files matches search filters using the selection criteria:<br/>
	 * - start of file name matching the description<br/>
	 * - start of file name matching the device name<br/>
	 * - start of file name matching formatted device name<br/>
	 * - start of file name matching formatted description<br/>
	 * @param deviceName - device name
	 * @param descriptionZero - device description
	 * @param filename - file name as specified without extension nor path
	 * @return true if it matches, false otherwise
	 */
	private boolean isMatching(String deviceName, String descriptionZero, String filename) {
		// Both names must be non-null; the match is a case-sensitive prefix test of the file name
		// against each name.
		if(descriptionZero.startsWith(filename) || deviceName.startsWith(filename))
			return true;
		
		//Accept file names that follows legal access/writing rules
		String formattedDev = descriptionZero.replaceAll("[\\\\/:*?\"<>|.]", "_");
		String formatterdDesc = deviceName.replaceAll("[\\\\/:*?\"<>|.]", "_");
		if(formatterdDesc.startsWith(filename) || formattedDev.startsWith(filename))
			return true;
		
		return false;
	}
	
	/**
	 * Returns the "messages" node of any JSON type, or null when the root is not an object, the
	 * node is missing, or reading fails.
	 */
	private JsonNode parseFile(final File file) {
		try {
			ObjectMapper mapper = new ObjectMapper();
			JsonNode node = mapper.readValue(file, JsonNode.class);
			
			if(!node.isObject())
				return null;
			
			JsonNode msgNode = node.get(MESSAGE_NODE);
			if(msgNode == null)
				logger.warn("Unable to load descriptions from template file: "+file.getName());
			
			return msgNode;
		} catch(JsonMappingException e) {
			logger.error("JsonMappingException while parsing device template file: "+e.getMessage());
			return null;
		} catch(JsonParseException e) {
			logger.error("JsonParseException while parsing device template file: "+e.getMessage());
			return null;
		} catch(IOException e) {
			logger.error("IOException while parsing device template file: "+e.getMessage());
			return null;
		}
	}
	
	/**
	 * Removes the extension part of the filename.
	 * If there is no extension, the filename is returned.
	 * 
	 * @param filename - filename, null is returned for null input
	 * @return The filename minus the extension
	 */
    private static String removeExtension(String filename) {
        if(filename == null)
            return null;
        
        // A leading dot counts as an extension separator (index 0), giving an empty name.
        int index = TemplateManager.indexOfExtension(filename);
        if(index == -1)
            return filename;
        else
            return filename.substring(0, index);
    }
	
    /**
     * Returns the index of the last extension separator character, which is a dot.
     * This method also checks that there is no directory separator after the last dot.
     *
     * @param filename the filename to find the last path separator in, null returns -1
     * @return the index of the last separator character, or -1 if there
     * is no such character
     */
    private static int indexOfExtension(String filename) {
        if (filename == null) {
            return -1;
        }
        int extensionPos = filename.lastIndexOf(TemplateManager.EXTENSION_SEPARATOR);
        // Only '/' is checked as a directory separator.
        int lastDirSeparator = filename.lastIndexOf(TemplateManager.DIRECTORY_SEPARATOR);
        if(lastDirSeparator > extensionPos) {
        	logger.warn("A directory separator appears after the file extension, assuming there is no file extension");
            return -1;
        }
        
        return extensionPos;
    }
	
	/**
	 * Performs a check on the singular device access folder.<br/>
	 * If the directory does not exists, the folder is created if the create directory flag is set.
	 * @param directory - directory to check/create
	 * @param create - flag which sets the creation behavior
	 * @return true if the directory exists or was successfully created, false if the directory was still not available
	 */
	private static boolean checkDir(String directory, boolean create) {
		// Relative paths are resolved against the template folder, custom or working directory.
		File dir = new File(TemplateManager.getTemplateFolder(), directory);
		if(!dir.exists()) {
			if(create) {
				if(!dir.mkdirs()) {
					logger.error("Unable to create access storage for device "+directory);
					return false;
				}
			}
			else {
				logger.error("Unable to access storage for device  "+directory);
				return false;
			}
				
		}
		
		return true;
	}
	
	/**
	 * Results are ignored; failures are only logged. The default folder is created before the
	 * language folder.
	 */
	private void checkTemplateDirectories() {
		checkDir(TEMPLATE_FOLDER, true);
		checkDir(String.format("%s%s%s", TEMPLATE_FOLDER, File.separator, DEFAULT_TEMPLATE), true);
		checkDir(String.format("%s%s%s", TEMPLATE_FOLDER, File.separator, this.language), true);
	}
	
	private TemplateManager() {
		// The language is fixed for the lifetime of the singleton.
		this.language = LocaleUtil.getLanguage();
		checkTemplateDirectories();
	}
	
}
