/*
 * Builds an SSL/TLS client socket factory for a named protocol, using the Java runtime's cacerts
 * keystore both as key material and as the source of trust managers. The constructor loads the
 * keystore, initialises the key and trust factories, then initialises an SSLContext whose only
 * trust manager is this object, so server checks go through checkServerTrusted. That method hands
 * the chain to each X509 trust manager built from the keystore. createSocket is usable once
 * construction succeeds, and checked security and IO failures are rethrown through
 * Util.generateError with a short label.
 */
package com.braledex.fenghuang.as400emulator;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class SSLImplement implements X509TrustManager {

	SSLContext context;
	KeyStore keystore;
	X509Certificate[] acceptedIssuers;
	/**
	 * Trust managers produced from the cacerts keystore; checkServerTrusted consults these
	 * directly, since the SSLContext itself holds only this object.
	 */
	TrustManager[] trustManagers;
	KeyManagerFactory keyFactory;
	TrustManagerFactory trustFactory;



	public SSLImplement(String protocol) throws Exception {

		try {
			// Import KEYSTORE initialization
			char[] kspass = "changeit".toCharArray();
			keystore = KeyStore.getInstance(KeyStore.getDefaultType());
			// Path resolves to javaHome/lib/security/cacerts, joined with Util.fileSeperator, so
			// the runtime's own trust store is read.
			keystore.load(
					new FileInputStream(Util.javaHome + Util.fileSeperator + "lib" + Util.fileSeperator + "security" + Util.fileSeperator+ "cacerts"),
					kspass);
			keyFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			// The same password opens the store and any private key entries in it; a key entry
			// with a different password makes this throw UnrecoverableKeyException.
			keyFactory.init(keystore, kspass);

			// Export Trust Manager initialization
			trustFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			trustFactory.init(keystore);
			this.trustManagers = trustFactory.getTrustManagers();

			// SSL CONTEXT Initialization
			context = SSLContext.getInstance(protocol);
			// Passing this instead of trustManagers routes every server-certificate decision
			// through checkServerTrusted below; null lets the context pick its default
			// SecureRandom.
			context.init(keyFactory.getKeyManagers(), new TrustManager[] { this }, null);

		} catch (KeyStoreException kse) {
			throw Util.generateError(kse, "SSL KeyStore Exception");
		} catch (NoSuchAlgorithmException nsa) {
			throw Util.generateError(nsa, "SSL Algorithm Exception");
		} catch (CertificateException ce) {
			throw Util.generateError(ce, "SSL Certificate Exception");
		} catch (IOException ie) {
			throw Util.generateError(ie, "SSL IO Exception");
		} catch (UnrecoverableKeyException uk) {
			throw Util.generateError(uk, "SSL UnrecoverableKey Exception");
		} catch (KeyManagementException km) {
			throw Util.generateError(km, "SSL KeyManagement Exception");
		}

	}

	public Socket createSocket() throws Exception {
		Socket soc = null;
		try {
			// The no-argument factory call returns an unconnected socket, so SocketObj.connect can
			// set options before connecting it.
			soc = context.getSocketFactory().createSocket();
		} catch (IOException e) {
			throw Util.generateError(e, "Create SSL Socket Error");
		}
		return soc;
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return this.acceptedIssuers;
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		// Throws the unchecked SecurityException rather than CertificateException, so any
		// client-certificate check fails whatever the chain.
		throw new SecurityException("checkClientTrusted unsupported");
	}

	/**
	 * Checks if server is trusted by checking against Keystore
	 */
	@Override
	public void checkServerTrusted(X509Certificate[] chain, String type) throws CertificateException {
		try {
			// Every X509 manager must accept the chain: the first rejection escapes as
			// CertificateException and ends the loop, while managers of other types are skipped.
			for (int i = 0; i < trustManagers.length; i++) {
				if (trustManagers[i] instanceof X509TrustManager) {
					X509TrustManager trustManager = (X509TrustManager) trustManagers[i];
					X509Certificate[] calist = trustManager.getAcceptedIssuers();
					// A manager with no root CAs rejects the chain outright instead of delegating.
					if (calist.length <= 0) {
						throw new CertificateException("Empty list of accepted issuers (a.k.a. root CA list).");
					}
					trustManager.checkServerTrusted(chain, type);
				}
			}
		} catch (CertificateException e) {
			throw e;
		}
	}

}
