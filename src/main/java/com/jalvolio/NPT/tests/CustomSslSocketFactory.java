package com.jalvolio.NPT.tests;

import org.apache.http.conn.ssl.SSLSocketFactory;

import javax.net.ssl.SSLContext;

/**
 * The https socket factory of the capacity test's Apache client, on the platform's default TLS
 * context and its trusted certificates.
 */
public class CustomSslSocketFactory extends SSLSocketFactory {

	public CustomSslSocketFactory() throws Exception {
		super(SSLContext.getDefault(), SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
	}
}
