/*
 * Keeps certificate users, password users, permission groups and PIN-keyed pending registrations
 * in in-memory maps, and passes each add or remove done through the public methods to abstract
 * store hooks that a subclass implements. The constructor seeds an admin group, a guest group and
 * a guest password account, so guest and admin credentials can be built before anything is loaded.
 * A pending entry is created first under a PIN; registerUser or resetUser later consumes it to
 * create or reactivate an account. Users, pending entries and groups are turned into Jackson JSON
 * trees and read back by the parse methods, with groups on a user written and resolved only as
 * name/key references.
 */
package org.melnolin.sn.services.http;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.melnolin.utilities.NumUtil;

public abstract class CredentialsManager {

	protected static final String FIELD_KEY = "key";
	protected static final String FIELD_USERNAME = "username";
	protected static final String FIELD_PASS = "password";
	protected static final String FIELD_NAME = "name";
	protected static final String FIELD_PIN = "pin";
	protected static final String FIELD_USE_CREDENTIALS_KEY = "use_credentials_key";
	protected static final String FIELD_PRINCIPAL = "principal";
	protected static final String FIELD_ACTIVE = "active";
	protected static final String FIELD_REGISTERED = "registered";
	protected static final String FIELD_DESCRIPTION = "description";
	protected static final String FIELD_GROUPS = "groups";
	protected static final String FIELD_LAST_MODIFIED = "last_modified";
	protected static final String FIELD_EXPIRATION = "expiration";
	protected static final String FIELD_PERMISSIONS = "permissions";
	protected static final String FIELD_READ = "read";
	protected static final String FIELD_WRITE = "write";
	protected static final String FIELD_SUB_PERMISSIONS = "sub_permissions";
	protected static final String FIELD_RESOURCE = "resource";
	protected static final String FIELD_IP = "ip";
	protected static final String FIELD_PUBLIC_IP = "public_ip";
	protected static final String FIELD_PORT = "port";

	/**
	 * Fixed user IDs given to generated credentials; registerUser and resetUser refuse any
	 * credential whose ID equals either one, so no stored account can take them.
	 */
	private static final String ADMIN_DEFAULT_KEY = "admin_61646D696E";
	private static final String GUEST_DEFAULT_KEY = "guest_6775657374";
	private static final String ADMIN_GROUP_DESC = "Administrator group, has full access to all resources, including user management";
	private static final String GUEST_GROUP_DESC = "Guest access with limited permission";

	/**
	 * Process-wide default manager, null until setDefaultCredentialsManager is called.
	 */
	private static CredentialsManager instance = null;

	private static final Logger logger = LogManager.getLogger(CredentialsManager.class);

	/**
	 * Identity of a group: its name plus an optional owner key, where a null key matches only a
	 * null key. The default admin and guest groups both use a null key, so a keyed group with the
	 * same name is a separate entry.
	 */
	final class GroupID {
		public final String key;
		public final String name;
		GroupID(String name, String key) {
			this.name = name;
			this.key = key;
		}
		/**
		 * Mixes the name hash with the key hash, or 13 for a null key, keeping hashCode consistent
		 * with equals, which compares the name and then the key through Objects.equals.
		 */
		public int hashCode() {
			return 41*(41+name.hashCode()) + (key != null ? key.hashCode() : 13);
		}
		public boolean equals(Object other) {
			if (other instanceof GroupID) {
				GroupID id = (GroupID)other;
				if (!this.name.equals(id.name)) {
					return false;
				} else {
					return Objects.equals(this.key, id.key);
				}
			} else {
				return false;
			}
		}
	}

	/**
	 * Certificate users keyed by user ID. A user looked up by key is searched here before
	 * password_users, so an ID present in both maps resolves to the certificate entry.
	 */
	protected final HashMap<String, Credentials> certificate_users = new HashMap<String, Credentials>();
	protected final HashMap<String, PasswordCredentials> password_users = new HashMap<String, PasswordCredentials>();
	/**
	 * Groups keyed by name and key; parseGroupPermissions only resolves group references that
	 * exist here, so a group must be present before users that refer to it are parsed.
	 */
	protected final HashMap<GroupID, GroupPermissions> groups = new HashMap<GroupID, GroupPermissions>();
	/**
	 * Pending registrations keyed by PIN; generatePIN avoids PINs already present here.
	 */
	private final HashMap<Integer, PendingCredentials> pending_users = new HashMap<Integer, PendingCredentials>();

	/**
	 * Groups must exist first: the guest account takes its permissions from the "guest" group, and
	 * reversing these calls would give it a null group.
	 */
	public CredentialsManager() {
		this.initializeDefaultGroups();
		this.initializeDefaultGuestAccount();
	}

	public static CredentialsManager getDefaultCredentialsManager() {
		return instance;
	}

	public static void setDefaultCredentialsManager(CredentialsManager manager) {
		instance = manager;
	}

	public boolean isAdminMode() {
		return false;
	}

	/**
	 * Only certificate credentials are resolved here. On success the stored permissions and
	 * timestamp are copied onto the caller's object and it is marked registered; an unknown,
	 * inactive or password credential leaves the object untouched and gives false.
	 */
	public boolean loadUserPermissions(Credentials credentials) {
		String key = credentials.getUserID();
		UserPermissions perms = null;
		long modified = 0;
		if (credentials.getType() == Credentials.Type.CERTIFICATE && this.certificate_users.containsKey(key)) {
			Credentials c = this.certificate_users.get(key);
			if (c.isActive()) {
				modified = c.getLastModifiedTimestamp();
				perms = c.getPermissions();
			}
		}
		if (perms != null) {
			credentials.setRegistered(true);
			credentials.setLastModifiedTimestamp(modified);
			credentials.setPermissions(perms);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns a new registered PasswordCredentials when the stored account is active and the
	 * password matches. Otherwise, if generateGuest is set, returns an unregistered guest
	 * credential with the username as principal and the supplied password hashed; if not, null.
	 */
	public PasswordCredentials loadUserPermissions(String username, String password, String name, boolean generateGuest) {
		if (this.password_users.containsKey(username)) {
			PasswordCredentials pcred = this.password_users.get(username);
			if (pcred.isActive()) {
				try {
					if (pcred.matchesPassword(password)) {
						// A fresh object is built, so the setters below change only the returned
						// credential and not the stored entry's own fields; the permissions object
						// is the stored one.
						PasswordCredentials cred = new PasswordCredentials(username, pcred.getPrincipal(), pcred.getPasswordHash(), pcred.getPermissions());
						cred.setRegistered(true);
						cred.setName(pcred.getName());
						cred.setLastModifiedTimestamp(pcred.getLastModifiedTimestamp());
						return cred;
					}
				} catch (Exception e) {
					// A failure while checking the password is logged and treated as a mismatch,
					// so the method goes on to the guest or null case.
					logger.warn(e.getMessage());
				}
			}
		}
		if (generateGuest) {
			PasswordCredentials cred = new PasswordCredentials(username, username, PasswordCredentials.calculatePasswordHash(password));
			this.loadGuestCredentials(cred);
			cred.setName(name);
			cred.setRegistered(false);
			return cred;
		}
		return null;
	}

	public int getCertificateUserCount() {
		return this.certificate_users.size();
	}

	public int getPasswordUserCount() {
		return this.password_users.size();
	}

	/**
	 * Marks the credential registered, stamps it with the current time in milliseconds, replaces
	 * any entry with the same ID in the map for its type, then hands it to the store.
	 */
	public void setUserCredentials(Credentials credentials) {
		String id = credentials.getUserID();
		credentials.setRegistered(true);
		credentials.setLastModifiedTimestamp(System.currentTimeMillis());
		if (credentials.getType() == Credentials.Type.CERTIFICATE) {
			this.certificate_users.put(id, credentials);
		} else if (credentials.getType() == Credentials.Type.PASSWORD) {
			this.password_users.put(id, (PasswordCredentials)credentials);
		}
		this.updateUserInStore(credentials);
	}

	/**
	 * The store is asked to delete only when the ID was found in the in-memory map for the
	 * credential's type; otherwise nothing changes and false is returned.
	 */
	public boolean deleteUserCredentials(Credentials credentials) {
		String id = credentials.getUserID();
		if (credentials.getType() == Credentials.Type.CERTIFICATE && this.certificate_users.containsKey(id)) {
			this.certificate_users.remove(id);
			this.deleteUserInStore(credentials);
			return true;
		} else if (credentials.getType() == Credentials.Type.PASSWORD && this.password_users.containsKey(id)) {
			this.password_users.remove(id);
			this.deleteUserInStore(credentials);
			return true;
		}
		return false;
	}

	/**
	 * Returns -1 when the pending entry names a password user that does not exist, otherwise 0. A
	 * pending entry with no user is a plain registration and is stored without touching any
	 * account.
	 */
	public int setPendingUserCredentials(PendingCredentials credentials) {
		int id = credentials.getPIN();
		String user_id = credentials.getUser();
		if (user_id != null) {
			if (!this.password_users.containsKey(user_id)) {
				return -1;
			}
			Credentials cred = this.password_users.get(user_id);
			// At most one reset is kept per user: an older pending entry for the same username is
			// removed from memory and store before the new one is added.
			PendingCredentials existing = this.getPendingUserByUsername(user_id);
			if (existing != null) {
				this.deletePendingUserCredentials(existing);
			}
			// The account stays deactivated until resetUser consumes the PIN; setUserCredentials
			// both persists the change and refreshes its modified time.
			cred.setActive(false);
			this.setUserCredentials(cred);
		}
		// Stored by PIN; an entry already under the same PIN is replaced.
		this.pending_users.put(id, credentials);
		this.updatePendingUserInStore(credentials);
		return 0;
	}

	/**
	 * Returns 0 on success, -1 for a reserved, generated or already existing ID, and -2 when the
	 * PIN is unknown or expired. An expired entry is also deleted, so a second try with that PIN
	 * meets no entry and still gets -2.
	 */
	public int registerUser(int pin, Credentials cred) {
		PendingCredentials pending = this.pending_users.get(pin);
		String id = cred.getUserID();
		if (cred.isGenerated() || id.equals(ADMIN_DEFAULT_KEY) || id.equals(GUEST_DEFAULT_KEY)) {
			return -1;
		}
		if (pending != null) {
			if (pending.isExpired()) {
				this.deletePendingUserCredentials(pending);
				return -2;
			}
			// Permissions come from the pending entry, not from the caller. They are set before
			// the existence check, so the caller's object is changed even when -1 is returned.
			cred.setPermissions(pending.getPermissions());
			// A key lookup returns at most one user from either map, so any non-empty result means
			// the ID is taken.
			Credentials[] existing = this.getUserList(null, id, 1, null);
			if (existing.length > 0) {
				return -1;
			}
			this.setUserCredentials(cred);
			this.deletePendingUserCredentials(pending);
			return 0;
		} else {
			return -2;
		}
	}

	/**
	 * Returns 0 when an active pending reset for this exact password user is consumed; -1 for a
	 * reserved or generated ID or a username that differs from the pending one; -2 otherwise,
	 * including a pending entry with no user.
	 */
	public int resetUser(int pin, Credentials cred) {
		PendingCredentials pending = this.pending_users.get(pin);
		String id = cred.getUserID();
		if (cred.isGenerated() || id.equals(ADMIN_DEFAULT_KEY) || id.equals(GUEST_DEFAULT_KEY)) {
			return -1;
		}
		if (pending != null) {
			if (pending.isExpired()) {
				this.deletePendingUserCredentials(pending);
				return -2;
			}
			String user_id = pending.getUser();
			if (user_id != null) {
				if (!id.equals(user_id)) {
					return -1;
				}
				// The stored entry is updated in place with the new hash and reactivated, so its
				// name, principal and permissions stay as they were.
				if (this.password_users.containsKey(user_id) && cred.getType() == Credentials.Type.PASSWORD) {
					PasswordCredentials entry = this.password_users.get(user_id);
					entry.setActive(true);
					entry.setPasswordHash(((PasswordCredentials)cred).getPasswordHash());
					this.setUserCredentials(entry);
					this.deletePendingUserCredentials(pending);
					return 0;
				} else {
					return -2;
				}
			}
		}
		return -2;
	}

	/**
	 * Only an entry found in memory is removed from the store; the boolean tells the caller
	 * whether anything was deleted.
	 */
	public boolean deletePendingUserCredentials(PendingCredentials credentials) {
		int id = credentials.getPIN();
		if (this.pending_users.containsKey(id)) {
			this.pending_users.remove(Integer.valueOf(id));
			this.deletePendingUserInStore(credentials);
			return true;
		}
		return false;
	}

	/**
	 * A null filter returns every pending entry; otherwise an entry matches when the filter is a
	 * substring of its description or equals its username exactly.
	 */
	public PendingCredentials[] getPendingUserList(String filter) {
		List<PendingCredentials> list = new ArrayList<PendingCredentials>();
		String desc;
		String name;
		for (PendingCredentials user : this.pending_users.values()) {
			desc = user.getDescription();
			name = user.getUser();
			if (filter == null || (desc != null && desc.contains(filter)) || (name != null && name.equals(filter))) {
				list.add(user);
			}
		}
		PendingCredentials[] data = new PendingCredentials[list.size()];
		return list.toArray(data);
	}

	public PendingCredentials getPendingUser(int pin) {
		if (this.pending_users.containsKey(pin)) {
			return this.pending_users.get(pin);
		}
		return null;
	}

	/**
	 * Linear scan; returns the first entry whose username equals the argument, and null for a null
	 * argument or no match.
	 */
	public PendingCredentials getPendingUserByUsername(String username) {
		String name;
		for (PendingCredentials user : this.pending_users.values()) {
			name = user.getUser();
			if (name != null && name.equals(username)) {
				return user;
			}
		}
		return null;
	}

	public GroupPermissions getGroup(String name, String key) {
		GroupID id = new GroupID(name, key);
		if (this.groups.containsKey(id)) {
			return this.groups.get(id);
		}
		return null;
	}

	/**
	 * Replaces any group with the same name and key, then persists it.
	 */
	public void setGroup(GroupPermissions group) {
		this.groups.put(new GroupID(group.getName(), group.getGroupKey()), group);
		this.updateGroupInStore(group);
	}

	public boolean deleteGroup(GroupPermissions group) {
		GroupID id = new GroupID(group.getName(), group.getGroupKey());
		if (this.groups.containsKey(id)) {
			this.groups.remove(id);
			this.deleteGroupInStore(group);
			return true;
		}
		return false;
	}

	/**
	 * A non-null key returns just that user, or an empty array, and ignores filter and type. With
	 * no key, a null type searches both maps, certificate users first, and a user matches on a
	 * principal substring or an exact name.
	 */
	public Credentials[] getUserList(String filter, String key, int limit, Credentials.Type type) {
		if (key != null) {
			if (this.certificate_users.containsKey(key)) {
				return new Credentials[] {this.certificate_users.get(key)};
			} else if (this.password_users.containsKey(key)) {
				return new Credentials[] {this.password_users.get(key)};
			} else  {
				return new Credentials[0];
			}
		}
		List<Credentials> list = new ArrayList<Credentials>();
		if (type == null || type == Credentials.Type.CERTIFICATE) {
			for (Credentials user : this.certificate_users.values()) {
				if (filter == null || 
						user.getPrincipal().contains(filter) || 
						(user.getName() != null && user.getName().equals(filter))) {
					list.add(user);
				}
			}
		}
		if (type == null || type == Credentials.Type.PASSWORD) {
			for (Credentials user : this.password_users.values()) {
				if (filter == null || 
						user.getPrincipal().contains(filter) || 
						(user.getName() != null && user.getName().equals(filter))) {
					list.add(user);
				}
			}
		}
		Credentials[] data = new Credentials[list.size()];
		return list.toArray(data);
	}

	/**
	 * A group is kept only when it passes every supplied condition: a non-null key must equal the
	 * group key, so keyless groups drop out, and a non-null filter must be a substring of the
	 * name.
	 */
	public GroupPermissions[] getGroupList(String filter, String key, int limit) {
		List<GroupPermissions> list = new ArrayList<GroupPermissions>();
		for (GroupPermissions group : this.groups.values()) {
			boolean include = true;
			if (key != null) {
				if (group.getGroupKey() != null && key.equals(group.getGroupKey())) {
					
				} else {
					include = false;
				}
			}
			if (filter != null) {
				if (group.getName().contains(filter)) {
					
				} else {
					include = false;
				}
			}
			if (include) {
				list.add(group);
			}
		}
		GroupPermissions[] data = new GroupPermissions[list.size()];
		return list.toArray(data);
	}

	/**
	 * Here filter is the exact group name handed to getGroup, not a substring. A user is added
	 * once for every entry in its group list that matches, so a group listed twice on one user
	 * gives two entries.
	 */
	public Credentials[] getGroupMemberList(String filter, String key) {
		GroupPermissions group = this.getGroup(filter, key);
		List<Credentials> list = new ArrayList<Credentials>();
		if (group != null) {
			GroupID id = new GroupID(group.getName(), group.getGroupKey());
			GroupPermissions[] user_groups;
			GroupID gid;
			for (Credentials user : this.certificate_users.values()) {
				user_groups = user.getPermissions().getGroupList();
				for (GroupPermissions g : user_groups) {
					gid = new GroupID(g.getName(), g.getGroupKey());
					if (gid.equals(id)) {
						list.add(user);
					}
				}
			}
			for (Credentials user : this.password_users.values()) {
				user_groups = user.getPermissions().getGroupList();
				for (GroupPermissions g : user_groups) {
					gid = new GroupID(g.getName(), g.getGroupKey());
					if (gid.equals(id)) {
						list.add(user);
					}
				}
			}
		}
		Credentials[] data = new Credentials[list.size()];
		return list.toArray(data);
	}

	/**
	 * Marked as generated so that registerUser and resetUser will not accept it.
	 */
	public Credentials generateGuestCredentials() {
		Credentials cred = new Credentials(GUEST_DEFAULT_KEY, "CN=guest");
		this.loadGuestCredentials(cred);
		cred.setGenerated(true);
		return cred;
	}

	/**
	 * Replaces any permissions on the credential with no direct resources and only the default
	 * keyless "guest" group.
	 */
	public void loadGuestCredentials(Credentials cred) {
		GroupPermissions guest = this.groups.get(new GroupID("guest", null));
		UserPermissions permissions = new UserPermissions(new Permissions.ResourcePermission[0], new GroupPermissions[] {guest});
		cred.setPermissions(permissions);
	}

	public Credentials generateAdminCredentials() {
		Credentials cred = new Credentials(ADMIN_DEFAULT_KEY, "CN=admin");
		this.loadAdminCredentials(cred);
		cred.setGenerated(true);
		return cred;
	}

	/**
	 * Same as the guest case but with the default keyless "admin" group.
	 */
	public void loadAdminCredentials(Credentials cred) {
		GroupPermissions admin = this.groups.get(new GroupID("admin", null));
		UserPermissions permissions = new UserPermissions(new Permissions.ResourcePermission[0], new GroupPermissions[] {admin});
		cred.setPermissions(permissions);
	}

	/**
	 * Draws a six-digit PIN from 100000 to 999998: nextInt(899999) gives 0 to 899998, and adding
	 * 100000 shifts that range.
	 */
	public int generatePIN() {
		SecureRandom rand = new SecureRandom();
		int minimum = 100000;
		int maximum = 999998;
		int pin = minimum + rand.nextInt((maximum - minimum) + 1);
		// On a clash with a pending PIN it draws again recursively until an unused value comes up.
		if (this.pending_users.containsKey(pin)) {
			pin = this.generatePIN();
		}
		return pin;
	}

	public String getFormattedCredentials(Credentials cred, boolean includeHash) {
		return formatUser(cred, includeHash).toString();
	}

	public String getFormattedPendingCredentials(PendingCredentials cred) {
		return formatPendingUser(cred).toString();
	}

	public String getFormattedBind(ServerBind bind) {
		return null;
	}

	public String getformattedGroup(GroupPermissions group) {
		return null;
	}

	/**
	 * Each element becomes a full user object; with includeHash false, password users are written
	 * without their hash.
	 */
	public String getFormattedCredentialsList(Credentials[] list, boolean includeHash) {
		return formatList(list, cred -> formatUser(cred, includeHash));
	}

	public String getformattedGroupList(GroupPermissions[] list) {
		return formatList(list, this::formatGroup);
	}

	public String getFormattedPendingCredentialsList(PendingCredentials[] list) {
		return formatList(list, this::formatPendingUser);
	}

	// JSON forms read back by parseCredentials, parsePendingCredentials and the group parser; times in seconds
	private static <T> String formatList(T[] list, Function<T, ObjectNode> format) {
		// Entries keep the order of the input array.
		ArrayNode array = new ObjectMapper().createArrayNode();
		for (T entry : list) {
			array.add(format.apply(entry));
		}
		return array.toString();
	}

	/**
	 * Certificate users are written with "key" and password users with "username", which is how
	 * parseCredentials decides which type to rebuild.
	 */
	private ObjectNode formatUser(Credentials user, boolean includeHash) {
		ObjectNode node = new ObjectMapper().createObjectNode();
		if (user.getType() == Credentials.Type.CERTIFICATE) {
			node.put(FIELD_KEY, user.getUserID());
		} else {
			node.put(FIELD_USERNAME, user.getUserID());
			if (includeHash) {
				node.put(FIELD_PASS, ((PasswordCredentials)user).getPasswordHash());
			}
		}
		node.put(FIELD_PRINCIPAL, user.getPrincipal());
		if (user.getName() != null) {
			node.put(FIELD_NAME, user.getName());
		}
		node.put(FIELD_REGISTERED, user.isRegistered());
		node.put(FIELD_ACTIVE, user.isActive());
		// Milliseconds are cut down to whole seconds, so 5500 ms is written as 5 and the
		// sub-second part is lost.
		node.put(FIELD_LAST_MODIFIED, user.getLastModifiedTimestamp() / 1000L);
		formatUserPermissions(node, user.getPermissions());
		return node;
	}

	private ObjectNode formatPendingUser(PendingCredentials user) {
		ObjectNode node = new ObjectMapper().createObjectNode();
		node.put(FIELD_PIN, user.getPIN());
		node.put(FIELD_USERNAME, user.getUser());
		node.put(FIELD_DESCRIPTION, user.getDescription());
		node.put(FIELD_LAST_MODIFIED, user.getLastModifiedTimestamp() / 1000L);
		node.put(FIELD_EXPIRATION, user.getExpiredTimestamp() / 1000L);
		formatUserPermissions(node, user.getPermissions());
		return node;
	}

	private ObjectNode formatGroup(GroupPermissions group) {
		ObjectNode node = new ObjectMapper().createObjectNode();
		node.put(FIELD_NAME, group.getName());
		node.put(FIELD_KEY, group.getGroupKey());
		node.put(FIELD_DESCRIPTION, group.getGroupDescription());
		formatPermissions(node.putArray(FIELD_PERMISSIONS), group.getResourcePermissionList(), true);
		return node;
	}

	/**
	 * Groups are written only as name and key pairs; parseGroupPermissions maps them back to the
	 * group objects held by this manager.
	 */
	private void formatUserPermissions(ObjectNode node, UserPermissions perms) {
		formatPermissions(node.putArray(FIELD_PERMISSIONS), perms.getResourcePermissionList(), true);
		ArrayNode groups = node.putArray(FIELD_GROUPS);
		for (GroupPermissions group : perms.getGroupList()) {
			groups.addObject().put(FIELD_NAME, group.getName()).put(FIELD_KEY, group.getGroupKey());
		}
	}

	/**
	 * Sub-permissions are written only when includeSub is set, and the recursive call clears it,
	 * so output nests at most one level below the top-level resources.
	 */
	private void formatPermissions(ArrayNode array, Permissions.ResourcePermission[] data, boolean includeSub) {
		for (Permissions.ResourcePermission res : data) {
			ObjectNode entry = array.addObject();
			entry.put(FIELD_RESOURCE, res.getResourceName());
			entry.put(FIELD_READ, res.hasReadPermission());
			entry.put(FIELD_WRITE, res.hasWritePermission());
			if (res.isResourceGroup() && includeSub) {
				formatPermissions(entry.putArray(FIELD_SUB_PERMISSIONS), res.getSubResourcePermissionList(), false);
			}
		}
	}

	public String getFormattedBindLit(ServerBind[] list) {
		return null;
	}

	/**
	 * A "key" field makes a certificate credential; otherwise "username" and "password" must both
	 * be present. Any exception, such as malformed JSON or a missing required field, makes the
	 * method return null.
	 */
	public Credentials parseCredentials(String input, boolean hashPassword) {
		ObjectMapper mapper = new ObjectMapper();
		JsonNode rootNode = null;
		try {
			rootNode = mapper.readValue(input, JsonNode.class);
			JsonNode node = rootNode.get(FIELD_PERMISSIONS);
			List<Permissions.ResourcePermission> list = this.parsePermissions(node);
			node = rootNode.get(FIELD_GROUPS);
			List<GroupPermissions> groupList = this.parseGroupPermissions(node);
			node = rootNode.get(FIELD_PRINCIPAL);
			// A missing principal becomes an empty string, which keeps the principal substring
			// match in getUserList from seeing null.
			String principal = (node != null) ? node.asText() : "";
			node = rootNode.get(FIELD_NAME);
			String name = node != null ? node.asText() : null;
			Credentials result = null;
			node = rootNode.get(FIELD_KEY);
			if (node != null) {
				String key = node.asText();
				result = new Credentials(key, principal, new UserPermissions(list, groupList));
			} else {
				node = rootNode.get(FIELD_USERNAME);
				String user = node.asText();
				node = rootNode.get(FIELD_PASS);
				String pass = node.asText();
				// When hashPassword is set the field is taken as plain text and hashed; otherwise
				// it is stored as an already computed hash, as written by formatUser with
				// includeHash.
				if (hashPassword) {
					pass = PasswordCredentials.calculatePasswordHash(pass);
				}
				result = new PasswordCredentials(user, principal, pass, new UserPermissions(list, groupList));
			}
			// A missing last_modified leaves 0 and a missing active flag leaves the account
			// active.
			long modified = 0;
			node = rootNode.get(FIELD_LAST_MODIFIED);
			if (node != null) {
				modified = NumUtil.parseTimestamp(node.asText(), FIELD_LAST_MODIFIED);
			}
			boolean active = true;
			node = rootNode.get(FIELD_ACTIVE);
			if (node != null) {
				active = node.asBoolean();
			}
			result.setLastModifiedTimestamp(modified);
			result.setName(name);
			result.setActive(active);
			return result;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Builds a pending entry from JSON. Missing last_modified falls back to the given timestamp,
	 * and missing expiration is derived from it; any exception is printed and gives null.
	 */
	public PendingCredentials parsePendingCredentials(String input, boolean generatePin, long timestamp) {
		ObjectMapper mapper = new ObjectMapper();
		JsonNode rootNode = null;
		try {
			rootNode = mapper.readValue(input, JsonNode.class);
			JsonNode node = rootNode.get(FIELD_PIN);
			int pin;
			// With generatePin set, a supplied PIN is kept only when it already names a pending
			// entry, so an existing entry can be updated; any other or missing PIN is replaced by
			// a fresh one. Without it the PIN must be present, or the exception path returns null.
			if (generatePin) {
				if (node != null && node.isInt() && this.pending_users.containsKey(node.asInt())) {
					pin = node.asInt();
				} else {
					pin = this.generatePIN();
				}
			} else {
				pin = node.asInt();
			}
			String description = null;
			node = rootNode.get(FIELD_DESCRIPTION);
			if (node != null) {
				description = node.asText();
			}
			node = rootNode.get(FIELD_PERMISSIONS);
			List<Permissions.ResourcePermission> list = this.parsePermissions(node);
			node = rootNode.get(FIELD_GROUPS);
			List<GroupPermissions> groupList = this.parseGroupPermissions(node);
			long modified = timestamp;
			node = rootNode.get(FIELD_LAST_MODIFIED);
			if (node != null) {
				modified = NumUtil.parseTimestamp(node.asText(), FIELD_LAST_MODIFIED);
			}
			long expires = PendingCredentials.calculateExpirationTimestamp(timestamp);
			node = rootNode.get(FIELD_EXPIRATION);
			if (node != null) {
				expires = NumUtil.parseTimestamp(node.asText(), FIELD_EXPIRATION);
			}
			String username = null;
			node = rootNode.get(FIELD_USERNAME);
			if (node != null) {
				username = node.asText();
			}
			return new PendingCredentials(pin, username, new UserPermissions(list, groupList), description, expires, modified);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * The name is required. An explicit non-null key wins; otherwise, when credentials are given
	 * and use_credentials_key is true, the group takes the caller's user ID as its key, giving a
	 * group owned by that user.
	 */
	public GroupPermissions parseGroup(String input, Credentials cred) {
		ObjectMapper mapper = new ObjectMapper();
		JsonNode rootNode = null;
		try {
			rootNode = mapper.readValue(input, JsonNode.class);
			JsonNode node = rootNode.get(FIELD_NAME);
			String name = node.asText();
			String key = null;
			node = rootNode.get(FIELD_KEY);
			if (node != null && !node.isNull()) {
				key = node.asText();
			} else if (cred != null) {
				node = rootNode.get(FIELD_USE_CREDENTIALS_KEY);
				if (node != null && node.isBoolean() && node.asBoolean()) {
					key = cred.getUserID();
				}
			}
			String description = null;
			node = rootNode.get(FIELD_DESCRIPTION);
			if (node != null) {
				description = node.asText();
			}
			node = rootNode.get(FIELD_PERMISSIONS);
			List<Permissions.ResourcePermission> list = this.parsePermissions(node);
			GroupPermissions group = new GroupPermissions(name, key, description, list);
			return group;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public abstract String getStorageStatus();

	/**
	 * Store hooks called after the in-memory maps have been changed; the boolean results of the
	 * delete hooks are not read in this class.
	 */
	protected abstract void updateGroupInStore(GroupPermissions group);

	protected abstract void updateUserInStore(Credentials credentials);

	protected abstract boolean deleteUserInStore(Credentials credentials);

	protected abstract boolean deleteGroupInStore(GroupPermissions group);

	protected abstract void updatePendingUserInStore(PendingCredentials credentials);

	protected abstract boolean deletePendingUserInStore(PendingCredentials credentials);

	/**
	 * Not called within this class.
	 */
	protected abstract void loadCredentialsFromStorage();

	/**
	 * These initialize methods fill the maps directly without calling any store hook.
	 */
	protected void initializeGroups(List<GroupPermissions> groupData) {
		for (GroupPermissions group : groupData) {
			this.groups.put(new GroupID(group.getName(), group.getGroupKey()), group);
		}
	}

	/**
	 * Every loaded user is marked registered; a later user with the same ID replaces an earlier
	 * one.
	 */
	protected void initializeCredentials(List<Credentials> userData) {
		for (Credentials user : userData) {
			user.setRegistered(true);
			this.certificate_users.put(user.getUserID(), user);
		}
	}

	/**
	 * Returns the size of the input list, which can exceed the number of map entries when IDs
	 * repeat.
	 */
	protected int initializePasswordCredentials(List<PasswordCredentials> userData) {
		for (PasswordCredentials user : userData) {
			user.setRegistered(true);
			this.password_users.put(user.getUserID(), user);
		}
		return userData.size();
	}

	/**
	 * Every entry is put in the map first so that deletePendingUserCredentials finds the expired
	 * ones and also removes them from the store.
	 */
	protected void initializePendingCredentials(List<PendingCredentials> userData) {
		ArrayList<PendingCredentials> expired = new ArrayList<PendingCredentials>();
		for (PendingCredentials user : userData) {
			this.pending_users.put(user.getPIN(), user);
			if (user.isExpired()) {
				expired.add(user);
			}
		}
		for (PendingCredentials user : expired) {
			this.deletePendingUserCredentials(user);
		}
	}

	/**
	 * Reads an array of resource entries; a non-array or missing node gives an empty list. Each
	 * entry needs resource, read and write fields; a sub_permissions field makes it a
	 * multi-resource permission and is parsed recursively.
	 */
	private List<Permissions.ResourcePermission> parsePermissions(JsonNode arrayNode) {
		List<Permissions.ResourcePermission> list = new ArrayList<Permissions.ResourcePermission>();
		if (arrayNode != null && arrayNode.isArray()) {
			ArrayNode array = (ArrayNode)arrayNode;
			boolean read;
			boolean write;
			String name;
			List<Permissions.ResourcePermission> sub_permissions;
			JsonNode node = null;
			for (JsonNode entry : array) {
				node = entry.get(FIELD_RESOURCE);
				name = node.asText();
				node = entry.get(FIELD_READ);
				read = node.asBoolean();
				node = entry.get(FIELD_WRITE);
				write = node.asBoolean();
				Permissions.ResourcePermission res;
				node = entry.get(FIELD_SUB_PERMISSIONS);
				if (node != null) {
					sub_permissions = this.parsePermissions(node);
					res = new Permissions.MultiResourcePermission(name, read, write, sub_permissions);
				} else {
					res = new Permissions.ResourcePermission(name, read, write);
				}
				list.add(res);
			}
		}
		return list;
	}

	/**
	 * Unknown group references are dropped without error, so a user parsed before its groups are
	 * loaded ends up without those groups.
	 */
	private List<GroupPermissions> parseGroupPermissions(JsonNode arrayNode) {
		List<GroupPermissions> list = new ArrayList<GroupPermissions>();
		if (arrayNode != null && arrayNode.isArray()) {
			String name;
			String key;
			ArrayNode array = (ArrayNode)arrayNode;
			JsonNode node = null;
			for (JsonNode entry : array) {
				node = entry.get(FIELD_NAME);
				name = node.asText();
				key = null;
				node = entry.get(FIELD_KEY);
				if (node != null && !node.isNull()) {
					key = node.asText();
				}
				GroupID id = new GroupID(name, key);
				if (this.groups.containsKey(id)) {
					list.add(this.groups.get(id));
				}
			}
		}
		return list;
	}

	/**
	 * The admin group gets read and write on every Resource value, with group resources given an
	 * empty sub-permission list; the guest group gets read and write on user registration only.
	 */
	private void initializeDefaultGroups() {
		List<Permissions.ResourcePermission> res = new ArrayList<Permissions.ResourcePermission>();
		for (Resource resource : Resource.values()) {
			res.add(resource.isGroupResource() ?
					new Permissions.MultiResourcePermission(resource.toString(), true, true, new Permissions.ResourcePermission[0]) :
					new Permissions.ResourcePermission(resource.toString(), true, true));
		}
		GroupPermissions admin_group = new GroupPermissions("admin", ADMIN_GROUP_DESC, res);
		this.groups.put(new GroupID("admin", null), admin_group);

		List<Permissions.ResourcePermission> guest = new ArrayList<Permissions.ResourcePermission>();
		guest.add(new Permissions.ResourcePermission(Resource.USER_REGISTRATION.toString(), true, true));
		GroupPermissions guest_group = new GroupPermissions("guest", GUEST_GROUP_DESC, guest);
		this.groups.put(new GroupID("guest", null), guest_group);
	}

	/**
	 * The default guest account is put straight into the map, so it is not sent to the store and
	 * is not marked registered.
	 */
	private void initializeDefaultGuestAccount() {
		PasswordCredentials cred = new PasswordCredentials("guest", "guest", PasswordCredentials.calculatePasswordHash("guest"));
		this.loadGuestCredentials(cred);
		this.password_users.put(cred.getUserID(), cred);
	}

}
