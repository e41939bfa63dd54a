/*
 * MongoDB stand-in for IDM (not part of the program): starts mongo-java-server (de.bwaldvogel, in-memory
 * backend, from Maven Central) on 127.0.0.1:<port> (default 27017) until the process is stopped; the data
 * is lost on exit. IDM is pointed at it with its own options: --db-host=127.0.0.1 --db-port=<port>.
 * Start: see README.md, section "Stand-ins" (the jars come from the project's test classpath).
 */
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

public class MongoStandIn {

	public static void main(String[] args) throws InterruptedException {
		final int port = args.length > 0 ? Integer.parseInt(args[0]) : 27017;
		final MongoServer server = new MongoServer(new MemoryBackend());
		server.bind("127.0.0.1", port);
		Runtime.getRuntime().addShutdownHook(new Thread(server::shutdown));
		System.out.println("MongoDB stand-in listening on 127.0.0.1:" + port);
		Thread.currentThread().join();
	}
}
