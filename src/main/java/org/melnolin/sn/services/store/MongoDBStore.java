/*
 * Stores per-owner properties and log entries in two collections of one fixed MongoDB database,
 * using the DB/DBCollection driver API. The constructor connects, can insist that the database and
 * both collections already exist, creates any missing collection, and registers a credentials
 * manager process-wide. A property name is split on dots: the first segment picks the document by
 * owner and property, and later segments walk nested objects inside its data field. Property
 * reads, writes and single-property deletes are synchronized on the instance and save the whole
 * document back. List-valued data can be windowed and filtered through getTruncatedList.
 */
package org.melnolin.sn.services.store;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.MongoClient;
import com.mongodb.MongoCredential;
import com.mongodb.MongoException;
import com.mongodb.ServerAddress;
import com.mongodb.WriteResult;
import com.mongodb.util.JSON;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.melnolin.sn.services.http.CredentialsManager;
import org.melnolin.sn.services.logging.LogEntry;
import org.melnolin.utilities.NumUtil;
import org.melnolin.utilities.Severity;

public class MongoDBStore extends DataStore {
  private static final Logger logger = LogManager.getLogger(MongoDBStore.class);
  /**
   * Field names of property documents: owner, first name segment, save time in seconds, and the
   * stored value.
   */
  private static final String OWNER_ID = "owner_id";
  private static final String PROPERTY_ID = "property";
  private static final String TIME = "time";
  private static final String DATA = "data";
  private static final String DATABASE_NAME = "DBIoT";
  private static final String COLLECTION_PROPERTIES = "properties";
  private static final String COLLECTION_LOGS = "logs";
  /**
   * Field names of log documents; first and last are the time bounds that getLogs and deleteLogs
   * query on.
   */
  public static final String FIELD_MODULE = "module";
  public static final String FIELD_SEVERITY = "severity";
  public static final String FIELD_MESSAGE = "message";
  public static final String FIELD_FIRST = "first";
  public static final String FIELD_LAST = "last";
  public static final String FIELD_TITLE = "title";
  public static final String FIELD_STATUS = "status";
  public static final String FIELD_N = "N";
  /**
   * Assigned once in the constructor and shared by every method below.
   */
  private DB db = null;
  private DBCollection properties = null;
  private DBCollection logCollection = null;
  private MongoDBCredentialsManager credentialsManager;

  public MongoDBStore(String host, int port, String user, String pass, boolean checkExisting) throws UnknownHostException, MongoException {
    MongoClient mongoClient = null;
    // Authenticates against DATABASE_NAME only when both user and pass are given; otherwise
    // connects without credentials.
    if (user != null && pass != null) {
      MongoCredential credential = MongoCredential.createCredential(user, DATABASE_NAME, pass.toCharArray());
      mongoClient = new MongoClient(new ServerAddress(host, port), Arrays.asList(credential));
    } else {
      mongoClient = new MongoClient(host, port);
    }
    // With checkExisting the store refuses to start when the database or either collection is
    // absent, instead of creating the collections below.
    if (checkExisting && !databaseFound(mongoClient, DATABASE_NAME)) {
      throw new MongoException(12, "Database " + DATABASE_NAME + " not found");
    }
    db = mongoClient.getDB(DATABASE_NAME);

    if (checkExisting && !tablesFound(db)) {
      throw new MongoException(12, "Database " + DATABASE_NAME + " tables not initialized properly");
    }

    // Without checkExisting, missing collections are created empty with default options.
    if (!db.collectionExists(COLLECTION_PROPERTIES)) {
      db.createCollection(COLLECTION_PROPERTIES, new BasicDBObject());
    }
    properties = db.getCollection(COLLECTION_PROPERTIES);
    if (!db.collectionExists(COLLECTION_LOGS)) {
      db.createCollection(COLLECTION_LOGS, new BasicDBObject());
    }
    logCollection = db.getCollection(COLLECTION_LOGS);

    // Needs db to be set first; each new store replaces the process-wide default credentials
    // manager.
    initCredentialsManager(db, checkExisting);
  }

  /**
   * Exact, case-sensitive match against the server's database names.
   */
  public static boolean databaseFound(MongoClient mongoClient, String databaseName) {
    List<String> databaseNames = mongoClient.getDatabaseNames();

    for (String s : databaseNames) {
      if (s.equals(databaseName)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Returns a new list and leaves the input unchanged. The from, to and limit parameters choose
   * the index window [from, to), and must hold Integer values; all other parameters are conditions
   * tested against same-named fields of DBObject elements, and a field the element lacks does not
   * fail it. Example: size 10, limit 3, no from or to gives to=10, from=7, so indices 7 to 9.
   */
  public BasicDBList getTruncatedList(BasicDBList list, List<QueryParameter> params, boolean delete) {
    BasicDBList new_list = new BasicDBList();
    // -2 marks a bound that was not given.
    int from = -2;
    int to = -2;
    int limit = list.size();
    List<QueryParameter> conditionals = new ArrayList<>();
    for (QueryParameter p : params) {
      if (p.param.equals("from")) {
        from = (Integer) p.value;
      } else if (p.param.equals("to")) {
        to = (Integer) p.value;
        // A to of -1, or past the end, means the end of the list.
        to = ((to == -1) || (to > (list.size()))) ? list.size() : to;
      } else if (p.param.equals("limit")) {
        limit = (Integer) p.value;
        // Capping limit at the size keeps the derived from at zero or above.
        limit = (limit > (list.size())) ? list.size() : limit;
      } else {
        conditionals.add(p);
      }
    }
    if (to < 0) {
      to = list.size();
    }

    // Without from the window is the last limit elements; with no limit as well, limit is the size
    // and from becomes 0.
    if (from < 0) {
      from = list.size() - limit;
    }
    boolean insert = true;
    // Delete mode keeps every element outside the window and drops window elements that pass all
    // conditions.
    if (delete) {
      for (int i = 0; i < list.size(); i++) {
        Object d = list.get(i);
        if ((i >= from) && (i < to)) {
          insert = false;
          if (d instanceof DBObject) {
            DBObject entry = (DBObject) d;
            for (QueryParameter p : conditionals) {
              if (entry.containsField(p.param)) {
                boolean res = p.compare(entry.get(p.param));
                // A failing condition means the element does not match, so it is kept.
                if (!res) {
                  insert = true;
                  break;
                }
              }
            }
          }
          if (insert) {
            new_list.add(d);
          }
        } else {
          new_list.add(d);
        }

      }
    } else {
      // Select mode copies only window elements that pass all conditions.
      for (int i = from; i < to; i++) {
        Object d = list.get(i);
        insert = true;
        if (d instanceof DBObject) {
          DBObject entry = (DBObject) d;
          for (QueryParameter p : conditionals) {
            if (entry.containsField(p.param)) {
              boolean res = p.compare(entry.get(p.param));
              if (!res) {
                insert = false;
                break;
              }
            }
          }
        } else {
          // Scalar elements have no fields to test, so they always pass.
          insert = true;
        }
        if (insert) {
          new_list.add(d);
        }
      }
    }
    return new_list;
  }

  /**
   * Drops the whole collection for every owner; returns true without checking the outcome.
   */
  public boolean clearProperties() {
    properties.drop();
    return true;
  }

  @Override
  public synchronized boolean setProperty(String ownerId, String propertyName, String data) {
    // Replaces the value rather than appending to a list.
    return setProperty(ownerId, propertyName, data, false);
  }

  @Override
  public synchronized String getProperty(String ownerId, String propertyName, Map<String, String> parameters) {
    List<QueryParameter> params = parseParameters(parameters);
    String[] property_parts = getPropertyParts(propertyName);
    long start = System.currentTimeMillis();
    BasicDBObject searchQuery = new BasicDBObject();
    searchQuery.put(OWNER_ID, ownerId);
    searchQuery.put(PROPERTY_ID, property_parts[0]);
    // Only the first matching document is read.
    DBCursor cursor = properties.find(searchQuery);
    if (cursor.hasNext()) {
      DBObject obj = cursor.next();
      Object time = obj.get(TIME);
      Object proc = obj.get(DATA);
      for (int i = 1; i < property_parts.length; i++) {
        if ((proc instanceof DBObject) && ((DBObject) proc).containsField(property_parts[i])) {
          proc = ((DBObject) proc).get(property_parts[i]);
        } else {
          return null;
        }
      }
      long end = System.currentTimeMillis();
      logger.debug(" Get Property: " + ownerId + "/" + propertyName + " duration: " + (end - start) + " ms");
      if (proc != null) {
        // A list is filtered only when parameters were given; otherwise it is returned whole.
        if ((proc instanceof BasicDBList) && (params.size() > 0)) {
          BasicDBList list = (BasicDBList) proc;
          proc = getTruncatedList(list, params, false);
        }
        BasicDBObject result = new BasicDBObject(DATA, proc);
        result.append(TIME, time);
        return JSON.serialize(new BasicDBObject(property_parts[property_parts.length - 1], result));
      }
    }
    return null;
  }

  @Override
  public String[] getPropertyList(String ownerId) {
    BasicDBObject searchQuery = new BasicDBObject();
    searchQuery.put(OWNER_ID, ownerId);
    DBCursor cursor = properties.find(searchQuery);
    ArrayList<String> array = new ArrayList<>();
    while (cursor.hasNext()) {
      DBObject obj = cursor.next();
      array.add(obj.get(PROPERTY_ID).toString());
    }
    String[] data = new String[array.size()];
    return array.toArray(data);
  }

  @Override
  public long getPropertyCount() {
    // Counts documents across all owners.
    return properties.count();
  }

  @Override
  public long getLogCount() {
    return logCollection.count();
  }

  @Override
  public String getStorageStatus() {
    return "Storage contents: " + getPropertyCount() + " properties, " + getLogCount() + " logs";
  }

  @Override
  public void saveLogs(LogEntry[] logs) {
    ArrayList<DBObject> data = new ArrayList<>();
    for (LogEntry log : logs) {
      if ((log.severity == Severity.DEBUG) || (log.severity == Severity.FLOW)) {
        continue;
      }
      BasicDBObject bson = new BasicDBObject();
      bson.append(FIELD_MODULE, log.module);
      bson.append(FIELD_SEVERITY, log.severity.toString());
      bson.append(FIELD_MESSAGE, log.message);
      bson.append(FIELD_LAST, log.last);
      bson.append(FIELD_FIRST, log.first);
      if (log.title != null) {
        bson.append(FIELD_TITLE, log.title);
      }
      if (log.status != null) {
        bson.append(FIELD_STATUS, log.status);
      }
      bson.append(FIELD_N, log.N);
      data.add(bson);
    }
    // Skips the insert call when every entry was filtered out.
    if (!data.isEmpty()) {
      logCollection.insert(data);
    }
  }

  @Override
  public LogEntry[] getLogs(long from, long to, int limit, String severityFilter, String moduleFilter, String titleFilter, String statusFilter) {
    // Ascending only when from is -1 or above and to is -2; otherwise newest first. Because the
    // limit is applied after sorting, it keeps the oldest or newest entries. Example: from=-1,
    // to=-2 gives order 1; from=-2, to=-2 gives -1.
    int order = (((from >= -1) && (to == -2)) ? 1 : -1);
    // A negative from means no lower bound; a negative to means now.
    if (from < 0) {
      from = 1;
    }
    if (to < 0) {
      to = System.currentTimeMillis();
    }

    BasicDBObject searchQuery = new BasicDBObject();
    List<BasicDBObject> criteria = new ArrayList<>();
    criteria.add(new BasicDBObject("first", new BasicDBObject("$gt", from)));
    criteria.add(new BasicDBObject("last", new BasicDBObject("$lt", to)));
    searchQuery.put("$and", criteria);
    if (moduleFilter != null) {
      searchQuery.put(FIELD_MODULE, Pattern.compile("^" + Pattern.quote(moduleFilter)));
    }
    if (severityFilter != null) {
      searchQuery.put(FIELD_SEVERITY, severityFilter);
    }
    
    if (titleFilter != null) {
     
      // "_" matches any entry that has a title, anything else is a literal prefix
      if(titleFilter.equals("_")){
        searchQuery.put(FIELD_TITLE, new BasicDBObject("$ne", null));
      }else{
      searchQuery.put(FIELD_TITLE, Pattern.compile("^" + Pattern.quote(titleFilter)));
      }
    }
    if (statusFilter != null) {
      searchQuery.put(FIELD_STATUS, statusFilter.equals("_") ? new BasicDBObject("$ne", null) : statusFilter);
    }
    DBCursor cursor = logCollection.find(searchQuery).sort(new BasicDBObject("last", order)).limit(limit);
    ArrayList<LogEntry> data = new ArrayList<>();
    while (cursor.hasNext()) {
      DBObject obj = cursor.next();
      String json = JSON.serialize(obj);
      // Documents that parse to null are dropped.
      LogEntry entry = LogEntry.parseNotification(json, "Unknown");
      if (entry != null) {
        data.add(entry);
      }
    }
    // The returned order comes from LogEntry's natural ordering, not from the query sort.
    Collections.sort(data);
    LogEntry[] array = new LogEntry[data.size()];
    return data.toArray(array);
  }

  @Override
  public int deleteLogs(long from, long to) {
    boolean remove_all = false;
    // from=-1 with any negative to, or both -2, removes every log through an empty query; other
    // inputs use the same bounds as getLogs.
    if (((from == -1) && (to < 0)) || ((from == -2) && (to == -2))) {
      remove_all = true;
    }
    if (from < 0) {
      from = 1;
    }
    if (to < 0) {
      to = System.currentTimeMillis();
    }
    BasicDBObject searchQuery = new BasicDBObject();
    if (!remove_all) {
      List<BasicDBObject> criteria = new ArrayList<>();
      criteria.add(new BasicDBObject("first", new BasicDBObject("$gt", from)));
      criteria.add(new BasicDBObject("last", new BasicDBObject("$lt", to)));
      searchQuery.put("$and", criteria);
    }
    WriteResult res = logCollection.remove(searchQuery);
    if (res != null) {
      return res.getN();
    }
    return 0;
  }

  @Override
  public synchronized boolean setProperty(String ownerId, String propertyName, String data, boolean appendList) {
    String[] property_parts = getPropertyParts(propertyName);
    // data must parse to a JSON object or array; other JSON values fail the cast.
    DBObject dd = (DBObject) JSON.parse(data);
    long start = System.currentTimeMillis();
    Object append;
    // A lone "data" key is unwrapped: {"data":[1,2]} stores [1,2], while {"a":1} is stored whole.
    if ((dd.keySet().size() == 1) && dd.containsField(DATA)) {
      append = dd.get(DATA);
    } else {
      append = dd;
    }
    BasicDBObject searchQuery = new BasicDBObject();
    searchQuery.put(OWNER_ID, ownerId);
    searchQuery.put(PROPERTY_ID, property_parts[0]);
    DBCursor cursor = properties.find(searchQuery);
    if (appendList) {
      if (cursor.hasNext()) {
        if (append instanceof BasicDBList) {
          // $each makes $push add each element, not the list as one element: [1] with [2,3]
          // appended becomes [1,2,3].
          append = new BasicDBObject("$each", append);
        }
        DBObject updateQuery = new BasicDBObject("$push", new BasicDBObject(DATA, append));
        // Upsert without multi: updates one matching document or inserts one.
        properties.update(searchQuery, updateQuery, true, false);
      } else {
        BasicDBObject doc = new BasicDBObject(OWNER_ID, ownerId);
        doc.append(PROPERTY_ID, property_parts[0]);
        BasicDBList list = new BasicDBList();
        if (append instanceof BasicDBList) {
          list.addAll((BasicDBList) append);
        } else {
          list.add(append);
        }
        doc.append(DATA, list);
        // Save time is the current time in seconds with three decimals.
        doc.append(TIME, NumUtil.formatNumber((double) System.currentTimeMillis() / 1000, 3, false));
        properties.update(searchQuery, doc, true, false);
      }
    } else {
      BasicDBObject doc;
      if (cursor.hasNext()) {
        doc = (BasicDBObject) cursor.next();
      } else {
        doc = new BasicDBObject(OWNER_ID, ownerId);
        doc.append(PROPERTY_ID, property_parts[0]);
        doc.append(DATA, new BasicDBObject());
      }
      // A single-segment name replaces the whole data value.
      if (property_parts.length == 1) {
        doc.append(DATA, append);
      } else {
        Object proc = doc.get(DATA);
        BasicDBObject parent = doc;
        String parent_key = DATA;
        for (int i = 1; i < property_parts.length; i++) {
          // Anything not an object on the path, such as a scalar, a list or a missing value, is
          // replaced by an empty object. Example: data {"a":5}, name "p.a.b", value 7 gives data
          // {"a":{"b":7}}.
          if (!(proc instanceof BasicDBObject)) {
            parent.append(parent_key, new BasicDBObject());
            proc = parent.get(parent_key);
          }
          parent = (BasicDBObject) proc;
          parent_key = property_parts[i];
          if (parent.containsField(property_parts[i])) {
            if (i == (property_parts.length - 1)) {
              parent.append(property_parts[i], append);
            } else {
              proc = parent.get(property_parts[i]);
            }
          } else {
            Object val;
            if (i == (property_parts.length - 1)) {
              val = append;
            } else {
              val = new BasicDBObject();
            }
            parent.append(property_parts[i], val);
            proc = val;
          }
        }
      }
      long end = System.currentTimeMillis();
      logger.debug(" Set Property prepare: " + ownerId + "/" + propertyName + " duration: " + (end - start) + " ms");
      doc.append(TIME, NumUtil.formatNumber((double) System.currentTimeMillis() / 1000, 3, false));
      start = System.currentTimeMillis();
      // Writes the whole document back by upsert, so the rebuilt document replaces the stored one.
      properties.update(searchQuery, doc, true, false);
      end = System.currentTimeMillis();
      logger.debug(" Set Property database operation: " + ownerId + "/" + propertyName + " duration: " + (end - start) + " ms");
    }
    return true;
  }

  @Override
  public synchronized boolean deleteProperty(String ownerId, String propertyName, Map<String, String> parameters) {
    List<QueryParameter> params = parseParameters(parameters);
    String[] property_parts = getPropertyParts(propertyName);
    long start = System.currentTimeMillis();
    BasicDBObject searchQuery = new BasicDBObject();
    searchQuery.put(OWNER_ID, ownerId);
    searchQuery.put(PROPERTY_ID, property_parts[0]);
    DBCursor cursor = properties.find(searchQuery);
    boolean r = false;
    while (cursor.hasNext()) {
      BasicDBObject doc = (BasicDBObject) cursor.next();
      Object proc = doc.get(DATA);
      if (property_parts.length == 1) {
        // Checks the raw map rather than the parsed params.
        if ((proc instanceof BasicDBList) && (parameters.size() > 0)) {
          BasicDBList list = (BasicDBList) proc;
          BasicDBList new_list = getTruncatedList(list, params, true);
          doc.append(DATA, new_list);
          doc.append(TIME, NumUtil.formatNumber((double) System.currentTimeMillis() / 1000, 3, false));
          properties.update(searchQuery, doc, true, false);
        } else {
          properties.remove(doc);
        }
        r = true;
      } else {
        for (int i = 1; i < property_parts.length; i++) {
          if ((proc instanceof DBObject) && (((DBObject) proc).containsField(property_parts[i]))) {
            if (i == (property_parts.length - 1)) {
              ((DBObject) proc).removeField(property_parts[i]);
              doc.append(TIME, NumUtil.formatNumber((double) System.currentTimeMillis() / 1000, 3, false));
              properties.update(searchQuery, doc, true, false);
              long end = System.currentTimeMillis();
              logger.debug(" Delete Property: " + ownerId + "/" + propertyName + " duration: " + (end - start) + " ms");
              return true;
            } else {
              proc = ((BasicDBObject) proc).get(property_parts[i]);
            }
          } else {
            // The path does not exist in this document, so nothing is removed.
            proc = null;
            break;
          }
        }
      }
    }
    return r;
  }

  @Override
  public int deleteProperties(String ownerId) {
    BasicDBObject searchQuery = new BasicDBObject();
    searchQuery.put(OWNER_ID, ownerId);
    DBCursor cursor = properties.find(searchQuery);
    int count = 0;
    while (cursor.hasNext()) {
      DBObject doc = cursor.next();
      properties.remove(doc);
      count++;
    }
    return count;
  }

  private boolean tablesFound(DB db) {
    if (db.collectionExists(COLLECTION_PROPERTIES) && db.collectionExists(COLLECTION_LOGS)) {
      return true;
    }
    return false;
  }

  private void initCredentialsManager(DB db, boolean checkTables) {
    credentialsManager = new MongoDBCredentialsManager(db, checkTables);
    CredentialsManager.setDefaultCredentialsManager(credentialsManager);
  }

  private String[] getPropertyParts(String propertyName) {
    // "a.b.c" gives ["a","b","c"]; String.split drops trailing empty segments, so "a." gives
    // ["a"].
    return propertyName.contains(".")?propertyName.split("\\."):new String[]{propertyName};
  }
}
