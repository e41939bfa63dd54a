/*
 * Opens the MongoDB store and installs it as both the primary data store and the log store. If
 * that fails, the process exits with status 2. When check_db is set and the first attempt fails,
 * promptDatabaseConfirmation asks on the console in daemon mode, or in a dialog otherwise. A yes
 * retries with checking turned off. A no, a failed retry or any other exception ends the run.
 */
package org.melnolin.apps.desktop.idm;

import com.mongodb.MongoException;

import java.net.UnknownHostException;
import java.util.Scanner;

import javax.swing.JOptionPane;

import org.melnolin.sn.services.logging.LogEntryManager;
import org.melnolin.sn.services.store.MongoDBStore;
import org.melnolin.sn.services.store.StoreManager;

final class DatabaseConnectionHandler {

	static void initializeDatabase(String database_host, int database_port, String db_user, String db_pass, boolean check_db, boolean daemon) {
		System.out.println("Connecting to MongoDB at " + database_host + ":" + database_port + (db_user != null && db_pass != null ? " user " + db_user : ""));
		try {
			try {
				// Any MongoException raised here leads to the prompt when check_db is set, not
				// only one about a fresh database.
				connectDatabase(database_host, database_port, db_user, db_pass, check_db);
			} catch (MongoException e) {
				if (check_db) {
					boolean res = promptDatabaseConfirmation(daemon);
					if (res) {
						// Exceptions from this retry or from the prompt fall through to the outer
						// catch, which also exits with status 2.
						connectDatabase(database_host, database_port, db_user, db_pass, false);
					} else {
						System.out.println("Exiting application...");
						System.exit(2);
					}
				} else {
					System.out.println("Error: Cannot connect to MongoDB: " + e.getMessage());
					System.exit(2);
				}
			}
		} catch (Exception e) {
			System.out.println("Error: Cannot connect to MongoDB: " + e.getMessage());
			System.exit(2);
		}
	}
	
	static void connectDatabase(String database_host, int database_port, String db_user, String db_pass, 
			boolean check_db) throws UnknownHostException, MongoException {
		// The store is built before either registration, so if the constructor throws, neither
		// manager is changed.
		MongoDBStore db = new MongoDBStore(database_host, database_port, db_user, db_pass, check_db);
		StoreManager.getInstance().registerPrimaryDataStore(db);
		LogEntryManager.getInstance().setStore(db);
	}
	
	static boolean promptDatabaseConfirmation(boolean daemon) {
		if (daemon) {
			Scanner scan = new Scanner(System.in);
			boolean ret = false;
			System.out.println("Fresh database detected, allow table initialization [Y or N] ?");
			while (true) {
				String a = scan.nextLine();
				// "yes" matches in any case, but "Y", "no" and "N" match only exactly, so input
				// such as "y" or "No" asks again.
				if (a.equalsIgnoreCase("yes") || a.equals("Y")) {
					ret = true;
					break;
				} else if (a.equals("no") || a.equals("N")) {
					ret = false;
					break;
				} else {
					System.out.println("Invalid input, enter [Y or N]");
				}
			}
			return ret;
		} else {
			int result = JOptionPane.showConfirmDialog(null, "Fresh database detected, allow table initialization?", "Database Initialization", JOptionPane.YES_NO_OPTION);
			// OK_OPTION has the same value as YES_OPTION; choosing No or closing the dialog
			// returns false.
			if (result == JOptionPane.OK_OPTION) {
				return true;
			}
			return false;
		}
	}
}
