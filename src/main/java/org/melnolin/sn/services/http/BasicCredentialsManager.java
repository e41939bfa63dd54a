/*
 * Keeps password users in the shared config under a "credentials" node with admin, user and other
 * sections, each mapping a user ID to a password hash. The constructor first registers the user
 * and other groups. It then reads the three sections, turns every entry into PasswordCredentials
 * of that section's group, and writes the completed node back. rootNode stays in memory as the
 * copy that updateUserInStore edits and saves. The per-section counts decide which group an
 * unauthenticated guest receives.
 */
package org.melnolin.sn.services.http;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.melnolin.utilities.Notification;
import org.melnolin.utilities.Severity;
import org.melnolin.utilities.config.ConfigHandler;

public class BasicCredentialsManager extends CredentialsManager
{
	/*
	 *
	 * Config example:
	 *   "credentials": {
			"admin": {
				"admin": "<password-hash>"
			},
			"user": {
				"user": "<password-hash>"
			}
			"other": {
				"guest": "<password-hash>"
			}
		}
	 */

	static final String FIELD_CREDENTIALS = "credentials";
	static final String FIELD_ADMIN = "admin";
	static final String FIELD_USER = "user";
	static final String FIELD_OTHER = "other";

	/**
	 * Groups are created before loading because loadCredentialsFromStorage looks up the user and
	 * other groups to attach to the parsed entries.
	 */
	public BasicCredentialsManager()
	{
		initializeGroups();
		loadCredentialsFromStorage();
	}

	/**
	 * Returns TRUE when fewer than two password users are stored.
	 */
	@Override
	public boolean isAdminMode() {
		// password_users is held by the parent class; with zero or one stored password user this
		// returns TRUE.
		return password_users.size() < 2;
	}

	@Override
	public PasswordCredentials loadUserPermissions(String username, String password, String name, boolean generateGuest)
	{
		// Example: a config entry "guest": "" plus a non-empty login password gets its hash
		// computed and stored before the parent class checks the password.
		if (password_users.containsKey(username))
		{
			// Set the password of an active user that has no stored password hash yet
			PasswordCredentials pcred = password_users.get(username);
			// An empty stored hash counts as an unset password. An inactive user or an empty
			// supplied password leaves it unchanged, and a null result from calculatePasswordHash
			// is skipped.
			if (pcred.isActive() && pcred.getPasswordHash().equals("") && password.length() > 0)
			{
				String hash = PasswordCredentials.calculatePasswordHash(password);
				if (hash != null) {
					pcred.setPasswordHash(hash);
					Notification.report("Credentials Manager", Severity.INFO, "Set new password for <"+username+">");
					setUserCredentials(pcred);
				}
			}
		}
		return super.loadUserPermissions(username, password, name, generateGuest);
	}

	/**
	 * Overrides super class method to add guest credentials depending on the stored users
	 * @param cred
	 */
	@Override
	public void loadGuestCredentials(Credentials cred)
	{
		GroupPermissions guest = null;
		// Example: one admin and no user or other entries gives guests the user group; once users
		// exist but no others, guests get the other group; otherwise the guest group is used.
		if (userCount == 0 && otherCount == 0)
		{
			guest = this.getGroup("user", null);
		}
		else if (otherCount == 0)
		{
			guest = this.getGroup("other", null);
		}
		// This also covers a group lookup above that returned null.
		if (guest == null)
		{
			guest = this.groups.get(new CredentialsManager.GroupID("guest", null));
		}
		// Guests get no direct resource permissions, only those of the chosen group.
		UserPermissions permissions = new UserPermissions(new Permissions.ResourcePermission[0], new GroupPermissions[]{guest});
		cred.setPermissions(permissions);
	}

	@Override
	public String getStorageStatus() {
		return "Credentials storage contents: 0 stored users, 0 pending users, 0 groups";
	}

	@Override
	protected void updateGroupInStore(GroupPermissions group) {}

	@Override
	protected void updateUserInStore(Credentials user)
	{
		// Only password credentials are written; other credential types are ignored.
		if (user.getType() == Credentials.Type.PASSWORD)
		{
			PasswordCredentials data = (PasswordCredentials) user;
			UserPermissions perms = data.getPermissions();
			String group = null;
			// The first matching group wins, in the order admin, user, other; a user in none of
			// them is not written.
			if (perms.isGroupMember("admin"))
			{
				group = FIELD_ADMIN;
			}
			else if (perms.isGroupMember("user"))
			{
				group = FIELD_USER;
			}
			else if (perms.isGroupMember("other"))
			{
				group = FIELD_OTHER;
			}
			if (group != null)
			{
				ObjectNode node = getNode(rootNode, group);
				// put replaces any existing entry for this ID. The whole in-memory node is then
				// saved as one string, so earlier edits to rootNode are saved as well.
				node.put(data.getUserID(), data.getPasswordHash());
				try {
					ConfigHandler.getInstance().setMiscNode(FIELD_CREDENTIALS, rootNode.toString());
				} catch (IOException e) {
					logger.error(e);
				}
			}
		}
	}

	@Override
	protected boolean deleteUserInStore(Credentials user) {
		return false;
	}

	@Override
	protected boolean deleteGroupInStore(GroupPermissions group) {
		return false;
	}

	@Override
	protected void updatePendingUserInStore(PendingCredentials user) {}

	@Override
	protected boolean deletePendingUserInStore(PendingCredentials user) {
		return false;
	}

	/**
	 * Loads or resets user credentials from system config file.
	 */
	@Override
	protected void loadCredentialsFromStorage()
	{
		ConfigHandler config = ConfigHandler.getInstance();
		try {
			// Missing sections are added here, so the write-back below always saves a node with
			// all three sections.
			rootNode = getCredentialsNode(true);
			// initializePasswordCredentials belongs to the parent class; its return value is kept
			// as the section count that loadGuestCredentials reads.
			adminCount = initializePasswordCredentials(parseCredentials(getNode(rootNode, FIELD_ADMIN), getGroup("admin", null)));
			userCount = initializePasswordCredentials(parseCredentials(getNode(rootNode, FIELD_USER), getGroup("user", null)));
			otherCount = initializePasswordCredentials(parseCredentials(getNode(rootNode, FIELD_OTHER), getGroup("other", null)));

			config.setMiscNode(FIELD_CREDENTIALS, rootNode.toString());
		} catch (Exception e) {
			logger.error(e);
		}

	}

	/**
	 * Parses user credentials specified in a member of a specific group.
	 *
	 * @return List of password credentials.
	 */
	private List<PasswordCredentials> parseCredentials(ObjectNode node, GroupPermissions group)
	{
		List<PasswordCredentials> list = new ArrayList<PasswordCredentials>();
		node.fields().forEachRemaining(
				(entry) ->
			{
				// The JSON field name is used as both ID and principal, and the value text as the
				// stored hash.
				PasswordCredentials cred = new PasswordCredentials(entry.getKey(), entry.getKey(), entry.getValue().asText(), new UserPermissions(new Permissions.ResourcePermission[0], new GroupPermissions[]{group}));
				list.add(cred);
			}
		);
		return list;
	}

	private ObjectNode getCredentialsNode(boolean create)
	{
		ConfigHandler config = ConfigHandler.getInstance();
		String data = config.getMiscNode(FIELD_CREDENTIALS);
		ObjectMapper mapper = new ObjectMapper();
		ObjectNode node = null;
		if (data == null)
		{
			node = mapper.createObjectNode();
		}
		else
		{
			try {
				// Stored text that cannot be parsed is logged and replaced by an empty object,
				// which the write-back in loadCredentialsFromStorage then saves over the stored
				// text.
				node = mapper.readValue(data, ObjectNode.class);
			} catch (IOException e) {
				logger.error(e);
				node = mapper.createObjectNode();
			}
		}
		// has only checks that a field is present; a section holding a non-object value is handled
		// later by getNode.
		if (!node.has(FIELD_ADMIN))
		{
			node.putObject(FIELD_ADMIN);
		}
		if (!node.has(FIELD_USER))
		{
			node.putObject(FIELD_USER);
		}
		if (!node.has(FIELD_OTHER))
		{
			node.putObject(FIELD_OTHER);
		}
		return node;
	}

	private ObjectNode getNode(ObjectNode node, String field)
	{
		if (node.has(field) && node.get(field).isObject())
		{
			return (ObjectNode)node.get(field);
		}
		// putObject replaces a non-object value with an empty object, so that section's previous
		// value is lost.
		return node.putObject(field);
	}

	/**
	 * Adds the User and Other groups that are by default available.
	 */
	private void initializeGroups()
	{
		List<Permissions.ResourcePermission> user = new ArrayList<>();
		List<Permissions.ResourcePermission> other = new ArrayList<>();
        for (Resource resource : Resource.values())
        {
        	// The third flag is set only for DEVICE_ACCESS in the user group and never in the
        	// other group. Group resources get a MultiResourcePermission with no sub-permissions.
        	user.add(resource.isGroupResource() ? new Permissions.MultiResourcePermission(resource.toString(), true, resource == Resource.DEVICE_ACCESS, new Permissions.ResourcePermission[0]) : new Permissions.ResourcePermission(resource.toString(), true, resource == Resource.DEVICE_ACCESS));
        	other.add(resource.isGroupResource() ? new Permissions.MultiResourcePermission(resource.toString(), true, false, new Permissions.ResourcePermission[0]) : new Permissions.ResourcePermission(resource.toString(), true, false));
        }
        GroupPermissions userGroup = new GroupPermissions("user", "User Group", user);
        setGroup(userGroup);
        GroupPermissions otherGroup = new GroupPermissions("other", "Other Group", other);
        setGroup(otherGroup);
	}

	/**
	 * Set by loadCredentialsFromStorage and later edited by updateUserInStore.
	 */
	private ObjectNode rootNode = null;
	private int adminCount = 0;
	private int userCount = 0;
	private int otherCount = 0;

    private static final Logger logger = LogManager.getLogger(BasicCredentialsManager.class);
}
