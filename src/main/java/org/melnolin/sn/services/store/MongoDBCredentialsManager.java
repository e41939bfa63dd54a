/*
 * Keeps user credentials, pending registrations and permission groups in four MongoDB collections
 * and converts them to and from BSON documents for the CredentialsManager base class. The
 * constructor ensures each collection exists, then loads every stored document, parsing groups
 * first and passing each list to the base class initializers. Store updates build a document
 * through the private format helpers and upsert it under a key field, while deletions find
 * matching documents and remove them one by one. The same format helpers produce the JSON strings
 * returned by the getFormatted methods, and the stored_ counters only feed the status text.
 */
package org.melnolin.sn.services.store;

import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.MongoException;
import com.mongodb.util.JSON;

import java.util.ArrayList;
import java.util.List;

import org.bson.types.BasicBSONList;
import org.melnolin.sn.services.http.Credentials;
import org.melnolin.sn.services.http.CredentialsManager;
import org.melnolin.sn.services.http.GroupPermissions;
import org.melnolin.sn.services.http.PasswordCredentials;
import org.melnolin.sn.services.http.PendingCredentials;
import org.melnolin.sn.services.http.Permissions;
import org.melnolin.sn.services.http.UserPermissions;

public class MongoDBCredentialsManager extends CredentialsManager {
  private static final String COLLECTION_AUTH_CERTIFICATE = "auth_certificate_users";
  private static final String COLLECTION_AUTH_PASS = "auth_password_users";
  private static final String COLLECTION_AUTH_PENDING = "auth_pending_users";
  private static final String COLLECTION_AUTH_GROUPS = "auth_groups";
  
  private DB db=null;
  private DBCollection certificateUserCollection=null;
  private DBCollection passwordUserCollection=null;
  private DBCollection pendingUserCollection=null;
  private DBCollection groupCollection=null;
  
  /**
   * Set only while loading from storage; later updates and deletions do not change them, so the
   * status text reflects what was loaded.
   */
  private int stored_users=0;
  private int stored_pending=0;
  private int stored_groups=0;

  public MongoDBCredentialsManager(DB database, boolean checkTables) throws MongoException {
    db=database;
    
    // With checkTables set, all four collections must already exist or a MongoException with code
    // 12 is thrown; otherwise missing collections are created empty below.
    if (checkTables && !tablesFound(db))
      throw new MongoException(12, "Authentication Database tables not initialized properly");
    
    if (!db.collectionExists(COLLECTION_AUTH_CERTIFICATE))
      db.createCollection(COLLECTION_AUTH_CERTIFICATE, new BasicDBObject());
    certificateUserCollection=db.getCollection(COLLECTION_AUTH_CERTIFICATE);
    
    if (!db.collectionExists(COLLECTION_AUTH_PASS))
      db.createCollection(COLLECTION_AUTH_PASS, new BasicDBObject());
    passwordUserCollection=db.getCollection(COLLECTION_AUTH_PASS);
    
    if (!db.collectionExists(COLLECTION_AUTH_PENDING))
      db.createCollection(COLLECTION_AUTH_PENDING, new BasicDBObject());
    pendingUserCollection=db.getCollection(COLLECTION_AUTH_PENDING);
    
    if (!db.collectionExists(COLLECTION_AUTH_GROUPS))
      db.createCollection(COLLECTION_AUTH_GROUPS, new BasicDBObject());
    groupCollection=db.getCollection(COLLECTION_AUTH_GROUPS);
    
    
    // Runs last because it reads through all four collection fields assigned above.
    loadCredentialsFromStorage();
  }  
  
  public static boolean tablesFound(DB db) {
    if (db.collectionExists(COLLECTION_AUTH_CERTIFICATE) && 
        db.collectionExists(COLLECTION_AUTH_PASS) && 
        db.collectionExists(COLLECTION_AUTH_PENDING) &&
        db.collectionExists(COLLECTION_AUTH_GROUPS)) {
      return true;
    }
    else
      return false;
  }
  
  // Abstract methods
  @Override
  public String getFormattedCredentials(Credentials cred, boolean includeHash) {
    DBObject bson=formatUser(cred, includeHash);
    return JSON.serialize(bson);
  }
  
  @Override
  public String getFormattedPendingCredentials(PendingCredentials cred) {
    DBObject bson=formatPendingUser(cred);
    return JSON.serialize(bson);
  }
  
  @Override
  public String getformattedGroup(GroupPermissions group) {
    DBObject bson=formatGroup(group);
    return JSON.serialize(bson);
  }
  
  @Override
  public String getFormattedCredentialsList(Credentials[] list, boolean includeHash) {
    // Each entry is formatted as in the single-item method and the whole list is serialized as one
    // JSON array; an empty input gives an empty array.
    BasicBSONList array=new BasicBSONList();
    for (Credentials cred:list) {
      DBObject bson=formatUser(cred, includeHash);
      array.add(bson);
    }
    return JSON.serialize(array);
  }
  
  @Override
  public String getformattedGroupList(GroupPermissions[] list) {
    BasicBSONList array=new BasicBSONList();
    for (GroupPermissions group:list) {
      DBObject bson=formatGroup(group);
      array.add(bson);
    }
    return JSON.serialize(array);
  }  
  
  @Override
  public String getFormattedPendingCredentialsList(PendingCredentials[] list) {
    BasicBSONList array=new BasicBSONList();
    for (PendingCredentials user:list) {
      DBObject bson=formatPendingUser(user);
      array.add(bson);
    }
    return JSON.serialize(array);
  }
  
  @Override
  public String getStorageStatus() {
    return "Credentials storage contents: " + stored_users + " stored users, " + stored_pending + " pending users, " + stored_groups + " groups";
  }
  
  @Override
  protected void updateGroupInStore(GroupPermissions group) {
    BasicDBObject searchQuery = new BasicDBObject();
    searchQuery.put("name", group.getName());
    searchQuery.put("key", group.getGroupKey());
    
    DBObject bson=formatGroup(group);
    // Upsert on name and key together: the first matching document is replaced by the full group
    // document, or a new one is inserted when none matches. Because the search uses the group's
    // current name and key, changing either writes a new document instead of replacing the old
    // one.
    groupCollection.update(searchQuery, bson, true, false);
  }
  
  @Override
  protected void updateUserInStore(Credentials user) {
    BasicDBObject searchQuery = new BasicDBObject();
    DBObject bson=formatUser(user, true);
    // Certificate users are keyed by key and password users by username, each in its own
    // collection; a user of any other type is not written.
    if (user.getType()==Credentials.Type.CERTIFICATE) {
      searchQuery.put("key", user.getUserID());
      certificateUserCollection.update(searchQuery, bson, true, false);
    }
    else if (user.getType()==Credentials.Type.PASSWORD) {
      searchQuery.put("username", user.getUserID());
      passwordUserCollection.update(searchQuery, bson, true, false);
    }
  }
  
  @Override
  protected boolean deleteUserInStore(Credentials user) {
    BasicDBObject searchQuery = new BasicDBObject();
    // Any type other than CERTIFICATE is looked up in the password collection by username.
    searchQuery.put(user.getType()==Credentials.Type.CERTIFICATE ? "key" : "username", user.getUserID());
    
    DBCollection collection=user.getType()==Credentials.Type.CERTIFICATE ? certificateUserCollection : passwordUserCollection;
    DBCursor cursor = collection.find(searchQuery);
    boolean r=false;
    // Every matching document is removed, and the result is true if at least one was found.
    while(cursor.hasNext()) {
      BasicDBObject doc=(BasicDBObject)cursor.next();
      collection.remove(doc);
      r=true;
    }
    
    return r;
  }
  
  @Override
  protected boolean deleteGroupInStore(GroupPermissions group) {
    BasicDBObject searchQuery = new BasicDBObject();
    searchQuery.put("name", group.getName());
    searchQuery.put("key", group.getGroupKey());
    
    DBCursor cursor = groupCollection.find(searchQuery);
    boolean r=false;
    while(cursor.hasNext()) {
      BasicDBObject doc=(BasicDBObject)cursor.next();
      groupCollection.remove(doc);
      r=true;
    }
    
    return r;
  }
 
  @Override
  protected void updatePendingUserInStore(PendingCredentials user) {
    BasicDBObject searchQuery = new BasicDBObject();
    
    // Pending users are matched by PIN alone, so the PIN serves as their key in this collection.
    searchQuery.put("pin", user.getPIN());
    DBObject bson=formatPendingUser(user);
    // Replaces the first document with that PIN, or inserts one when none exists.
    pendingUserCollection.update(searchQuery, bson,true, false);
  }
  
  @Override
  protected boolean deletePendingUserInStore(PendingCredentials user) {
    BasicDBObject searchQuery = new BasicDBObject();
    searchQuery.put("pin", user.getPIN());
    
    DBCursor cursor = pendingUserCollection.find(searchQuery);
    boolean r=false;
    while(cursor.hasNext()) {
      BasicDBObject doc=(BasicDBObject)cursor.next();
      pendingUserCollection.remove(doc);
      r=true;
    }
    return r;
  }
  
  // Load groups and users from database
  @Override
  protected void loadCredentialsFromStorage() {
    // Groups are read and initialized before any user list. Documents that parse to null are
    // skipped and left out of the counts.
    DBCursor cursor=groupCollection.find();
    List<GroupPermissions> groupData=new ArrayList<GroupPermissions>();
      
    while(cursor.hasNext()) {
      DBObject obj=cursor.next();
      // Each document is serialized back to JSON so the base class parsers can read it.
      String json=JSON.serialize(obj);
      GroupPermissions group=parseGroup(json, null);
      if (group!=null) {
        groupData.add(group);
      }
    }
    stored_groups=groupData.size();
    initializeGroups(groupData);
    
    List<Credentials> userData=new ArrayList<Credentials>();
    
    // read certificate users
    cursor=certificateUserCollection.find();
    while(cursor.hasNext()) {
      DBObject obj=cursor.next();
      String json=JSON.serialize(obj);
      Credentials cred=parseCredentials(json, false);
      if (cred!=null) {
        userData.add(cred);
      }
    }
    
    // stored_users adds certificate and password users together. For example, 3 certificate and 2
    // password documents that parse give 5.
    stored_users+=userData.size();
    initializeCredentials(userData);
    
    // read password users
    cursor=passwordUserCollection.find();
    List<PasswordCredentials> passwordData=new ArrayList<PasswordCredentials>();
    while(cursor.hasNext()) {
      DBObject obj=cursor.next();
      String json=JSON.serialize(obj);
      PasswordCredentials cred=(PasswordCredentials)parseCredentials(json, false);
      if (cred!=null) {
        passwordData.add(cred);
      }
    }
    stored_users+=passwordData.size();
    initializePasswordCredentials(passwordData);
    
    // read pending users
    List<PendingCredentials> pendingData=new ArrayList<PendingCredentials>();
    cursor=pendingUserCollection.find();
    while(cursor.hasNext()) {
      DBObject obj=cursor.next();
      String json=JSON.serialize(obj);
      PendingCredentials cred=parsePendingCredentials(json, false, 1L);
      if (cred!=null) {
        pendingData.add(cred);
      }
    }
    stored_pending+=pendingData.size();
    initializePendingCredentials(pendingData);
  }  
  
  // Auxiliary methods
  private DBObject formatUser(Credentials user, boolean includeHash) {
    BasicDBObject bson=new BasicDBObject();
    // The identifying field depends on the type: key for certificates and username otherwise.
    // These match the search fields used by updateUserInStore and deleteUserInStore.
    if (user.getType()==Credentials.Type.CERTIFICATE)
      bson.append("key", user.getUserID());
    else {
      bson.append("username", user.getUserID());
      // The hash is stored only when includeHash is true, which updateUserInStore always passes.
      if (includeHash)
        bson.append("password", ((PasswordCredentials)user).getPasswordHash());
    }
    bson.append("principal", user.getPrincipal());
    // name is left out when null rather than stored as null.
    if (user.getName()!=null)
      bson.append("name", user.getName());
    bson.append("registered", user.isRegistered());
    bson.append("active", user.isActive());
    // Integer division by 1000, so 1234567 is stored as 1234.
    bson.append("last_modified", user.getLastModifiedTimestamp()/1000L);
    
    UserPermissions perms=user.getPermissions();
    Permissions.ResourcePermission[] data=perms.getResourcePermissionList();
    List<DBObject> list=formatPermissions(data);
    bson.append("permissions", list);
    
    GroupPermissions[] group_data=perms.getGroupList();
    ArrayList<DBObject> group_list=new ArrayList<DBObject>();
    // Groups are stored as references holding only name and key; their permissions are written to
    // the group collection by formatGroup.
    for (GroupPermissions res:group_data) {
      BasicDBObject entry=new BasicDBObject();
      entry.append("name", res.getName());
      entry.append("key", res.getGroupKey());
      group_list.add(entry);
    }
    bson.append("groups", group_list);
    
    return bson;
  }
  
  private DBObject formatPendingUser(PendingCredentials user) {
    BasicDBObject bson=new BasicDBObject();
    bson.append("pin", user.getPIN());
    bson.append("username", user.getUser());
    bson.append("description", user.getDescription());
    
    bson.append("last_modified", user.getLastModifiedTimestamp()/1000L);
    // Expiration uses the same divide-by-1000 conversion as last_modified.
    bson.append("expiration", user.getExpiredTimestamp()/1000L);
    
    UserPermissions perms=user.getPermissions();
    Permissions.ResourcePermission[] data=perms.getResourcePermissionList();
    List<DBObject> list=formatPermissions(data);
    bson.append("permissions", list);
    
    GroupPermissions[] group_data=perms.getGroupList();
    ArrayList<DBObject> group_list=new ArrayList<DBObject>();
    for (GroupPermissions res:group_data) {
      BasicDBObject entry=new BasicDBObject();
      entry.append("name", res.getName());
      entry.append("key", res.getGroupKey());
      group_list.add(entry);
    }
    bson.append("groups", group_list);
    
    return bson;
  }
  
  private DBObject formatGroup(GroupPermissions group) {
    BasicDBObject bson=new BasicDBObject();
    bson.append("name", group.getName());
    bson.append("key", group.getGroupKey());
    bson.append("description", group.getGroupDescription());
    
    Permissions.ResourcePermission[] data=group.getResourcePermissionList();
    List<DBObject> list=formatPermissions(data);
    bson.append("permissions", list);
    
    return bson;
  }
  
  private List<DBObject> formatPermissions(Permissions.ResourcePermission[] data) {
    ArrayList<DBObject> list=new ArrayList<DBObject>();
    for (Permissions.ResourcePermission res:data) {
      // Top-level entries pass true so that one level of sub-permissions is included.
      DBObject entry=formatResourcePermission(res, true);
      list.add(entry);
    }
    
    return list;
  }
  
  /**
   * Writes the resource name and the read and write flags. For a resource group with include_sub
   * set, each sub-resource is formatted with include_sub false, so only one nesting level is
   * written under sub_permissions.
   */
  private DBObject formatResourcePermission(Permissions.ResourcePermission res, boolean include_sub) {
    BasicDBObject entry=new BasicDBObject();
    entry.append("resource", res.getResourceName());
    entry.append("read", res.hasReadPermission());
    entry.append("write", res.hasWritePermission());
    
    if (res.isResourceGroup() && include_sub) {
      Permissions.ResourcePermission[] sub_data=res.getSubResourcePermissionList();
      ArrayList<DBObject> list=new ArrayList<DBObject>();
      for (Permissions.ResourcePermission sub_res:sub_data) {
        DBObject sub=formatResourcePermission(sub_res, false);
        list.add(sub);
      }
      entry.append("sub_permissions", list);
    }
    return entry;
  }
}
