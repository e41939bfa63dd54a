package org.melnolin.apps.desktop.idm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;

import org.junit.jupiter.api.Test;
import org.melnolin.sn.services.http.CredentialsManager;
import org.melnolin.sn.services.http.PasswordCredentials;
import org.melnolin.sn.services.logging.LogEntryManager;
import org.melnolin.sn.services.store.DataStore;
import org.melnolin.sn.services.store.StoreManager;
import org.melnolin.utilities.Notification;
import org.melnolin.utilities.Severity;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

/** The start-up's MongoDB path against the in-memory mongo-java-server stand-in. */
class DatabaseConnectionHandlerTest {

	@Test
	void databaseOptionsStorePropertiesAndActivityLogWithItsTimesAcrossARestart() {
		MongoServer server = new MongoServer(new MemoryBackend());
		server.bind("127.0.0.1", 0);
		CredentialsManager credentials = CredentialsManager.getDefaultCredentialsManager();
		try {
			DatabaseConnectionHandler.initializeDatabase("127.0.0.1", server.getLocalAddress().getPort(), null, null, false, true);
			DataStore store = StoreManager.getInstance().getPrimaryDataStore();

			assertTrue(store.setProperty("owner", "settings", "{\"data\": {\"rate\": 5}}"));
			String read = store.getProperty("owner", "settings.rate", new HashMap<>());
			assertTrue(read.replace(" ", "").contains("\"rate\":{\"data\":5"), read);
			assertEquals("[settings]", Arrays.toString(store.getPropertyList("owner")));
			// a list appended to a new property, as POST /me/<owner>/properties/<name>?append=true stores it
			assertTrue(store.setProperty("owner", "samples", "{\"data\": [1, 2]}", true));
			read = store.getProperty("owner", "samples", new HashMap<>());
			assertTrue(read.replace(" ", "").contains("[1,2]"), read);

			ActivityNotification.install();
			Notification.report("Mongo test", Severity.WARNING, "stored activity");
			long reported = System.currentTimeMillis();
			LogEntryManager.getInstance().syncData(true);
			// restarted, the entry keeps the time it was reported at
			DatabaseConnectionHandler.initializeDatabase("127.0.0.1", server.getLocalAddress().getPort(), null, null, false, true);
			store = StoreManager.getInstance().getPrimaryDataStore();
			assertTrue(Arrays.stream(store.getLogs(-1, System.currentTimeMillis() + 1000, 100, null, "Mongo test", null, null))
					.anyMatch(e -> "stored activity".equals(e.message) && e.last <= reported));
		} finally {
			// leave no store of the stopped server to the other tests
			StoreManager.getInstance().disableDataStore();
			LogEntryManager.getInstance().setStore(null);
			CredentialsManager.setDefaultCredentialsManager(credentials);
			server.shutdownNow();
		}
	}

	@Test
	void usersAddedToTheDatabaseLogInWithTheirGroupsAfterARestart() {
		MongoServer server = new MongoServer(new MemoryBackend());
		server.bind("127.0.0.1", 0);
		CredentialsManager credentials = CredentialsManager.getDefaultCredentialsManager();
		int port = server.getLocalAddress().getPort();
		try {
			DatabaseConnectionHandler.initializeDatabase("127.0.0.1", port, null, null, false, true);
			CredentialsManager before = CredentialsManager.getDefaultCredentialsManager();
			// as POST /credentials/users stores it
			before.setUserCredentials(before.parseCredentials("{\"username\":\"alice\",\"password\":\"s3cret\",\"groups\":[{\"name\":\"admin\"}]}", true));

			DatabaseConnectionHandler.initializeDatabase("127.0.0.1", port, null, null, false, true);
			CredentialsManager after = CredentialsManager.getDefaultCredentialsManager();
			assertNotSame(before, after);
			PasswordCredentials alice = after.loadUserPermissions("alice", "s3cret", null, false);
			assertNotNull(alice);
			assertEquals("admin", alice.getPermissions().getGroupList()[0].getName());
		} finally {
			StoreManager.getInstance().disableDataStore();
			LogEntryManager.getInstance().setStore(null);
			CredentialsManager.setDefaultCredentialsManager(credentials);
			server.shutdownNow();
		}
	}
}
