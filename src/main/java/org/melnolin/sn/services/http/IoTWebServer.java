/*
 * Serves HTTP(S) on top of NanoHTTPD's static file server, and sends requests whose URI
 * ApiAccessManager.isValidAccessUri accepts to the API layer instead of the file roots. For API
 * calls, serveApi picks credentials according to the ServerMode: a client certificate, Basic auth
 * or fixed admin rights. It hands an ApiRequest to ApiAccessManager and turns the ApiResponse into
 * an HTTP response, to which serve may then add CORS headers and a simulated network delay. A
 * custom client handler gives each session its socket, so the trust manager can look up
 * certificate credentials per connection and drop them when the connection ends.
 */
package org.melnolin.sn.services.http;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoHTTPD.Response.Status;
import fi.iki.elonen.SimpleWebServer;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.TrustManager;
import javax.xml.bind.DatatypeConverter;

import org.melnolin.sn.services.http.arp.ArpTable;
import org.melnolin.utilities.Notification;
import org.melnolin.utilities.Severity;

public class IoTWebServer extends SimpleWebServer {

	public IoTWebServer(String host, int port, List<File> wwwroots,
			boolean quiet, String cors) {
		super(host, port, wwwroots, quiet, cors);

		// Only an argument starting with "--cors" turns CORS on. Plain "--cors" allows "*", and
		// "--cors=a.org" keeps the text after '=' (index 6), giving "a.org". Any other value
		// leaves cors_setting null, so serve adds no CORS handling.
		if (cors != null && cors.startsWith("--cors")){
			cors_setting = "*";

			int equalIdx = cors.indexOf('=');
			if (equalIdx > 0){
				cors_setting = cors.substring(equalIdx + 1);
			}
		}

		apiAccessManager = new ApiAccessManager();

		// This logger has the same name as LOG, so NanoHTTPD's records and those from safeClose
		// and CredClientHandler all go to Notification instead of the console.
		Logger logger = Logger.getLogger(NanoHTTPD.class.getName());
		logger.setUseParentHandlers(false);
		logger.addHandler(new Handler() {

			@Override
			public void publish(LogRecord record) {
				// redirect to Notification system.
				Notification.report(TAG, Severity.SYSLOG,
						record.getLevel() + ": " + record.getMessage() + " - " + record.getThrown());
			}

			@Override
			public void flush() {

			}

			@Override
			public void close() throws SecurityException {

			}

		});
	}

	// Overridden Method (from simple).
	@Override
	public Response serve(IHTTPSession session) {
		String uri = session.getUri();
		Map<String, String> header = session.getHeaders();

		if (ApiAccessManager.isValidAccessUri(uri)) {

			Response r;

			// A preflight OPTIONS request on an API URI gets an empty 200 without reaching
			// serveApi or any credential check, but only when CORS is on.
			if (cors_setting != null
					&& Method.OPTIONS.equals(session.getMethod())) {
				// Handle preflight CORS requests.
				r = newFixedLengthResponse(Status.OK, "text/plain", "");
				r.setGzipEncoding(false);
			}
			else {
				r = serveApi(session);
			}


			// The client's Origin header is echoed back when present, so a specific origin is
			// allowed even when the setting is "*".
			String origin = session.getHeaders().get("origin");
			if(cors_setting != null)
				r = addCORSHeaders(header, r, origin != null ? origin : cors_setting);

			// The delay runs after the response is built, so the size-based part sees the real
			// body length.
			if (latencySimulator.delayEnabled())
				latencySimulator.performDelay(r);
			
			return r;
		}
		else {
			Response r = super.serve(session);
			return r;
		}
	}

	public Response serveApi(IHTTPSession session) {
		String uri = session.getUri();
		Map<String, String> parms = session.getParms();
		Map<String, String> header = session.getHeaders();
		Map<String, String> files = new HashMap<>();

		Method method = session.getMethod();
		// Only PUT and POST bodies are parsed into the files map. A parse failure returns 500
		// before any credentials are resolved.
		if (Method.PUT.equals(method) || Method.POST.equals(method)) {
			try {
				session.parseBody(files);
			} catch (Exception ioe) {
				// Cannot parse this header, we return an error
				return newFixedLengthResponse(Status.INTERNAL_ERROR, "text/plain",
						"SERVER INTERNAL ERROR: Exception: " + ioe.getMessage());
			}
		}

		ApiRequest req = new ApiRequest(uri, method.toString(), parms, header);

		req.clientIP = session.getRemoteIpAddress();

		// all parsed stuff are put into parameters of the request
		for (Map.Entry<String, String> entry : files.entrySet()) {
			parms.put(entry.getKey(), entry.getValue());
		}

		boolean local = isLocal(req.clientIP);
		
		CredentialsManager credManager = CredentialsManager.getDefaultCredentialsManager(); 
		
		Credentials cred = null;
		// With two-way TLS, credentials come from the client certificate found for this socket.
		// The cast needs the SocketSession that CredClientHandler creates. With no certificate, a
		// loopback client in localhost admin mode becomes admin and everyone else is a guest. An
		// unknown certificate is registered: as admin if no certificate users exist yet, otherwise
		// as guest.
		if( mode == ServerMode.HTTPS_2WAY_AUTH ){
			cred = trustManager.getCredentials(((SocketSession) session).getSocket());

			if (cred == null) {
				cred = local && localhost_admin_mode
						? credManager.generateAdminCredentials()
						: credManager.generateGuestCredentials();
			} else {
				boolean res = credManager.loadUserPermissions(cred);
				if (!res) {
					if(credManager.getCertificateUserCount() == 0){
						// the first certificate user becomes admin
						credManager.loadAdminCredentials(cred);
						credManager.setUserCredentials(cred);
	
						Notification.report(TAG, Severity.SYSLOG,
								"Registered new admin user: " + cred.getPrincipal());
					} else {
						credManager.loadGuestCredentials(cred);
						credManager.setUserCredentials(cred);
	
						Notification.report(TAG, Severity.SYSLOG,
								"Registered new user: " + cred.getPrincipal());
					}
				}
			}
			
		}
		else if (mode == ServerMode.HTTPS_1WAY_AUTH || mode == ServerMode.HTTP_AUTH)
			cred = processAuth(header, parms, local);
		else
			cred = credManager.generateAdminCredentials();

		Notification.report(
				"HTTP Server", Severity.SYSLOG, "Detected access by user: " + cred.getPrincipal()
		);
		
		req.setCredentials(cred);

		// The client address is recorded with its credentials before the request is processed, so
		// even rejected requests are noted.
		ArpTable arp = ArpTable.getInstance();
		arp.notifyAccess(req.clientIP, req.getCredentials());
		
		ApiResponse res = apiAccessManager.processRequest(req);

		if (res != null) {
			Response r = convertResponse(res);

			// The Basic challenge is sent only in the password modes, where resending with a
			// username and password can change the outcome.
			if(res.getStatus() == RStatus.UNAUTHORIZED
				&& (mode == ServerMode.HTTPS_1WAY_AUTH || mode == ServerMode.HTTP_AUTH)) {
				r.addHeader("WWW-Authenticate", "Basic");
			}

			return r;
		} else {
			Response r = newFixedLengthResponse(Status.INTERNAL_ERROR, null, "Unable to process request");
			r.setGzipEncoding(false);
			return r;
		}
	}

	public Credentials processAuth(Map<String, String> header, Map<String, String> parms, boolean local) {
		CredentialsManager credManager = CredentialsManager.getDefaultCredentialsManager();

		Credentials cred = null;
		// Both header casings are tried, so either spelling of the key is found.
		String auth = header.get(AUTHORIZATION);
		if(auth == null)
			auth = header.get(AUTHORIZATION_LOW);

		if(auth != null && auth.startsWith("Basic")) {
			try {
				// After "Basic" the rest is base64-decoded and split on the first colon only, so
				// "user:pa:ss" gives user "user" and password "pa:ss". A value without a colon, or
				// any exception, leaves cred null.
				String base64Credentials = auth.substring("Basic".length()).trim();
				String decoded = new String(DatatypeConverter.parseBase64Binary(base64Credentials));
				String values[] = decoded.split(":", 2);

				if(values.length > 1) {
					cred = credManager.loadUserPermissions(values[0], values[1], parms.get("name"), true);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// The fallback for missing or failed auth is admin when the client is loopback with
		// localhost admin mode on, or when the manager is in admin mode. Otherwise it is guest.
		if(cred == null)
			cred = (local && localhost_admin_mode) || credManager.isAdminMode()
					? credManager.generateAdminCredentials()
					: credManager.generateGuestCredentials();

		return cred;
	}

	public ApiAccessManager getAPiManager() {
		return apiAccessManager;
	}

	public int getMinimumGzipSize() {
		return minimum_gzip_size;
	}

	public void setMinimumGzipSize(int size) {
		this.minimum_gzip_size = size;
	}

	public void make2WaySecure(SSLServerSocketFactory sslServerSocketFactory,
							   String[] sslProtocols) {

		// The factory is used when the listening socket is created, so this must be set before the
		// server starts.
		Secure2WayServerSocketFactory sFactory = new Secure2WayServerSocketFactory(sslServerSocketFactory, sslProtocols);
		setServerSocketFactory(sFactory);

	}

	// Creates a best effort 2-way SSL socket factory.
	public SSLServerSocketFactory make2WaySSLSocketFactory(KeyStore loadedKeyStore, KeyManager[] keyManagers) throws IOException {
		SSLServerSocketFactory res = null;

		try {

			SSLContext ctx = SSLContext.getInstance("TLS");
			// This is the only place the trust manager field is set. HTTPS_2WAY_AUTH lookups in
			// serveApi and the cleanup in CredClientHandler.run depend on it. Any failure is
			// rethrown as an IOException that keeps only the message.
			trustManager = new IoTTrustManager(loadedKeyStore);
			ctx.init(keyManagers, new TrustManager[] { trustManager }, null);
			res = ctx.getServerSocketFactory();

		} catch (Exception e) {
			throw new IOException(e.getMessage());
		}

		return res;
	}

	// Creates a best effort 2-way SSL socket factory.
	public SSLServerSocketFactory make2WaySSLSocketFactory(KeyStore loadedKeyStore, KeyManagerFactory loadedKeyFactory) throws IOException {
		try {
			return make2WaySSLSocketFactory(loadedKeyStore, loadedKeyFactory.getKeyManagers());
		}
		catch (Exception e) {
			throw new IOException(e.getMessage());
		}
	}

	public void setForceLocalhostAdminMode(boolean mode) {
		localhost_admin_mode = mode;
	}

	public boolean isForceLocalhostAdminMode() {
		return localhost_admin_mode;
	}

	public void setServerMode(ServerMode mode) {
		this.mode = mode;
	}

	public ServerMode getServerMode() {
		return mode;
	}

	public void setSimulatedLatencyParameters(int latencyFrom, int latencyTo, int latencyKb) {
		latencySimulator.updateParameters(latencyFrom, latencyTo, latencyKb);
	}

	@Override
	protected boolean useGzipWhenAccepted(Response r) {
		try {
			// available() is used as the body size. Below minimum_gzip_size (250 by default) the
			// response is not compressed, so a 100-byte JSON body is sent plain and a 300-byte one
			// is gzipped. If available() throws, only the MIME check decides.
			if ( r.getData().available() < minimum_gzip_size)
				return false;
		}
		catch (IOException ioe) {
		}

		// Only MIME types containing "text/" or "json" are compressed, whatever their case.
		return r.getMimeType() != null && (r.getMimeType().toLowerCase().contains("text/") || r.getMimeType().toLowerCase().contains("json"));
	}

	@Override
	protected ClientHandler createClientHandler(final Socket finalAccept, final InputStream inputStream) {
		// The parent's handler is replaced so that each session carries its socket for the
		// certificate lookup.
		return new CredClientHandler(inputStream, finalAccept);
	}

	private boolean isLocal(String address) {
		if (localhosts.contains(address))
			return true;

		return false;
	}

	// Maps the API response status onto the matching HTTP status.
	private Response convertResponse(ApiResponse data) {
		Status status = Status.INTERNAL_ERROR;

		// The HTTP status is matched to the API status by description text, ignoring case. If
		// nothing matches, the result stays 500.
		for (Status st : Status.values()) {
			if (data.getStatus().getDescription().equalsIgnoreCase(st.getDescription()))
				status = st;
		}

		String tdata = data.getText();
		Response res = newFixedLengthResponse(status, data.getMimeType(), tdata);
		return res;
	}

	public static class Secure2WayServerSocketFactory implements NanoHTTPD.ServerSocketFactory {
		private SSLServerSocketFactory sslServerSocketFactory;
		private String[] sslProtocols;

		public Secure2WayServerSocketFactory(SSLServerSocketFactory sslServerSocketFactory, String[] sslProtocols) {
			this.sslServerSocketFactory = sslServerSocketFactory;
			this.sslProtocols = sslProtocols;
		}

		// java.net.ServerSocket   is due closing by higher layer.
		@Override
		public ServerSocket create() throws IOException {
			SSLServerSocket ss = null;

			ss = (SSLServerSocket) this.sslServerSocketFactory.createServerSocket();
			if (this.sslProtocols != null) {
				// A null protocol list enables every protocol the socket supports.
				ss.setEnabledProtocols(this.sslProtocols);
			} else {
				ss.setEnabledProtocols(ss.getSupportedProtocols());
			}

			ss.setUseClientMode(false);
			// A client certificate is requested but not required, so clients without one still
			// connect and get the no-certificate credentials in serveApi.
			ss.setWantClientAuth(true);

			return ss;
		}
	}

	public enum ServerMode {
		HTTP,
		HTTP_AUTH,
		HTTPS_1WAY_ADMIN,
		HTTPS_1WAY_AUTH,
		HTTPS_2WAY_AUTH
	}


	/**
	 * Holds the accepted socket so serveApi can pass it to the trust manager.
	 */
	protected class SocketSession extends HTTPSession {
		public SocketSession(TempFileManager tempFileManager, InputStream inputStream, OutputStream outputStream) {
			super(tempFileManager, inputStream, outputStream);
		}

		public SocketSession(TempFileManager tempFileManager, InputStream inputStream, OutputStream outputStream, InetAddress inetAddress) {
			super(tempFileManager, inputStream, outputStream, inetAddress);
		}

		protected Socket getSocket() {
			return socket;
		}

		protected void setSocket(Socket socket) {
			this.socket = socket;
		}

		private Socket socket = null;
	}

	public class CredClientHandler extends ClientHandler {
		private final InputStream inputStream;
		private final Socket acceptSocket;

		public CredClientHandler(InputStream inputStream, Socket acceptSocket) {
			super(inputStream, acceptSocket);
			this.inputStream = inputStream;
			this.acceptSocket = acceptSocket;
		}

		// override so it is accessible
		@Override
		public void close() {
			IoTWebServer.safeClose(inputStream);
			IoTWebServer.safeClose(acceptSocket);
		}

		// By nature, this is copy-paste of ClientHandler in super class.
		// This is necessary because of creating out own SocketSession instance.
		@Override
		public void run() {
			OutputStream outputStream = null;
			try {
				outputStream = this.acceptSocket.getOutputStream();
				TempFileManager tempFileManager = IoTWebServer.this.getTempFileManagerFactory().create();

				SocketSession session = new SocketSession(tempFileManager, this.inputStream, outputStream, this.acceptSocket.getInetAddress());
				session.setSocket(acceptSocket);

				int count = 0;

				// This is the keep-alive loop: each execute call handles one request until the
				// socket closes or an exception ends it.
				while (!this.acceptSocket.isClosed()) {
					session.execute();
				}

			} catch (Exception e) {
				// When the socket is closed by the client,
				// we throw our own SocketException
				// to break the "keep alive" loop above. If
				// the exception was anything other
				// than the expected SocketException OR a
				// SocketTimeoutException, print the
				// stacktrace
				if (!(e instanceof SocketException && "NanoHttpd Shutdown".equals(e.getMessage())) && !(e instanceof SocketTimeoutException)) {
					IoTWebServer.LOG.log(Level.SEVERE, "Communication with the client broken, or an bug in the handler code", e);
				}
			} finally {
				// Per-socket credentials are cleared before the socket closes, so the trust
				// manager keeps nothing for a dead connection. The runner is told last so it can
				// forget this handler.
				if (IoTWebServer.this.trustManager != null)
					IoTWebServer.this.trustManager.clearCredentials(this.acceptSocket);

				IoTWebServer.safeClose(outputStream);
				IoTWebServer.safeClose(this.inputStream);
				IoTWebServer.safeClose(this.acceptSocket);
				IoTWebServer.this.asyncRunner.closed(this);
			}
		}
	}


	// Closes streams and sockets, logging any IOException.
	private static final void safeClose(Object closeable) {
		try {
			if (closeable != null) {
				if (closeable instanceof Closeable) {
					((Closeable) closeable).close();
				} else if (closeable instanceof Socket) {
					((Socket) closeable).close();
				} else if (closeable instanceof ServerSocket) {
					((ServerSocket) closeable).close();
				} else {
					throw new IllegalArgumentException("Unknown object to close");
				}
			}
		} catch (IOException e) {
			LOG.log(Level.SEVERE, "Could not close", e);
		}
	}


	// Network latency simulation class.
	private class LatencySimulator {
		public LatencySimulator() {

		}

		public void updateParameters(int latency_from, int latency_to, int latency_kb) {
			// The assert only runs with assertions enabled. Otherwise bad ranges are stored as
			// they are.
			assert latency_from <= latency_to && latency_from >= 0 && latency_to >= 0 && latency_kb >= 0;

			this.latency_from = latency_from;
			this.latency_to = latency_to;
			this.latency_kb = latency_kb;
		}

		public boolean delayEnabled() {
			// Either a random window (latency_to above zero) or a per-kilobyte cost turns the
			// delay on.
			return latency_to > 0 || latency_kb > 0;
		}

		public void performDelay(Response res) {
			long delay = calculateDelay(res);

			if (delay > 0)
				try {
					// An interrupt ends the sleep early and the response is still returned.
					Thread.sleep(delay);
				}
				catch (InterruptedException e) {
				}
		}

		// Delay calculation includes:
		// - possible delay from defined (static) window
		// - possible delay based on defined packet latency and actual packet size
		public long calculateDelay(Response res) {
			long delay = 0;

			if (latency_kb > 0) {
				try {
					int len = res.getData().available();
					// Integer division counts whole kilobytes only. With a 2500-byte body and
					// latency_kb 10, the delay is 10 * 2 = 20 ms, and bodies under 1024 bytes add
					// nothing.
					delay = latency_kb * (len / 1024);
				} catch (IOException e) {
				}
			}

			if (latency_to > 0) {
				Random rand = new Random();
				// The window includes both ends: with from 5 and to 15, nextInt(11) + 5 gives 5 to
				// 15 ms. Added to the 20 ms above, the total is 25 to 35 ms.
				delay += rand.nextInt(latency_to - latency_from + 1) + latency_from;
			}

			return delay;
		}

		private int latency_from = 0;
		private int latency_to = 0;
		private int latency_kb = 0;
	}


	/**
	 * Null means CORS is off. Otherwise it holds the allowed origin parsed in the constructor.
	 */
	private String cors_setting = null;
	private IoTTrustManager trustManager = null;
	/**
	 * When true, loopback clients without other credentials get admin rights.
	 */
	private boolean localhost_admin_mode = false;
	private ServerMode mode = ServerMode.HTTP;
	private final LatencySimulator latencySimulator = new LatencySimulator();
	private final ApiAccessManager apiAccessManager;
	private int minimum_gzip_size = DEFAULT_GZIP_MINIMUM;

	private static final Logger LOG = Logger.getLogger(NanoHTTPD.class.getName());
	private static final String TAG = "IoT Web Server";
	private static final int DEFAULT_GZIP_MINIMUM = 250;
	private static final String AUTHORIZATION = "Authorization";
	private static final String AUTHORIZATION_LOW = "authorization";

	/**
	 * isLocal compares exact strings, so only these two loopback forms count as local.
	 */
	final List<String> localhosts = Arrays.asList(
			"0:0:0:0:0:0:0:1",
			"127.0.0.1"
	);
}
