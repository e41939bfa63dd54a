/*
 * Decides trust for TLS peers by handing every certificate check to the X509ExtendedTrustManager
 * built from the given key store. When a client chain passes the socket-based check, it records a
 * Credentials made from the first certificate's subject name, keyed by that socket. Callers read
 * the entry with getCredentials and must call clearCredentials when the socket closes, because
 * entries are never removed otherwise. Checks made through an SSLEngine or without a socket record
 * nothing.
 */
package org.melnolin.sn.services.http;

import java.net.Socket;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedTrustManager;

/**
 * Trust manager of the 2-way SSL web server: trust is decided by the trust managers of the key store,
 * and the credentials of each trusted client certificate are kept for its socket until the connection closes.
 */
public class IoTTrustManager extends X509ExtendedTrustManager {

	private final X509ExtendedTrustManager trustManager;
	private final Map<Socket, Credentials> credentials = new ConcurrentHashMap<>();

	public IoTTrustManager(KeyStore keyStore) throws NoSuchAlgorithmException, KeyStoreException {
		TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		factory.init(keyStore);
		// If the factory returns several X509ExtendedTrustManager instances, the loop keeps the
		// last one.
		X509ExtendedTrustManager found = null;
		for (TrustManager tm : factory.getTrustManagers()) {
			if (tm instanceof X509ExtendedTrustManager)
				found = (X509ExtendedTrustManager) tm;
		}
		// Without such a manager no check could be delegated, so construction fails here instead.
		if (found == null)
			throw new KeyStoreException("No X509 trust manager available");
		trustManager = found;
	}

	/**
	 * Returns the credentials of the client certificate accepted on the socket, or null.
	 */
	public Credentials getCredentials(Socket socket) {
		// ConcurrentHashMap rejects null keys, so a null socket is answered with null instead of
		// an exception.
		return socket == null ? null : credentials.get(socket);
	}

	/**
	 * Forgets the credentials of a closed socket.
	 */
	public void clearCredentials(Socket socket) {
		if (socket != null)
			credentials.remove(socket);
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
		// The delegate is called first, so a rejected chain throws before anything is stored.
		trustManager.checkClientTrusted(chain, authType, socket);
		// chain[0] is the client's own certificate, and its RFC 2253 subject name fills both
		// Credentials arguments. A second handshake on the same socket replaces the earlier entry.
		String principal = chain[0].getSubjectX500Principal().getName();
		credentials.put(socket, new Credentials(principal, principal));
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
		trustManager.checkClientTrusted(chain, authType, engine);
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		trustManager.checkClientTrusted(chain, authType);
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
		trustManager.checkServerTrusted(chain, authType, socket);
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
		trustManager.checkServerTrusted(chain, authType, engine);
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		trustManager.checkServerTrusted(chain, authType);
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return trustManager.getAcceptedIssuers();
	}
}
