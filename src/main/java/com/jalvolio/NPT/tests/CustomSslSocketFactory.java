package com.jalvolio.NPT.tests;

import org.apache.http.conn.ssl.SSLSocketFactory;

import java.security.KeyStore;

/**
 * The https socket factory of the capacity test's Apache client: TLS with the platform's trusted
 * certificates (no trust store of its own).
 */
public class CustomSslSocketFactory extends SSLSocketFactory {

	public CustomSslSocketFactory() throws Exception {
		super((KeyStore) null);
	}
}
