/*
 * Sends one message per sendMail call over a JavaMail session built from the settings fixed at
 * construction. The protocol name is the key to both the property prefix and the transport, so
 * "smtps" gives mail.smtps.* properties and an SMTPS transport. sendMail builds the whole message
 * first (recipients, a text part and an optional file part), then connects, sends and closes the
 * transport whether or not sending throws.
 */
package com.jalvolio.NPT.tests;

import android.text.TextUtils;

import java.io.File;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * Sends one e-mail with an attachment over SMTP (or SMTPS) with JavaMail, for the e-mail send test.
 */
public class MailSenderHelper {
	private final String mUser;
	private final String mPassword;
	private final String mHost;
	private final int mPort;
	private final String mProtocol;
	/**
	 * Both timeouts stay strings because they go straight into the properties, where JavaMail
	 * reads them as milliseconds.
	 */
	private final String mConnectionTimeout;
	private final String mTransferTimeout;

	/**
	 * The receive host and port are not used for sending.
	 */
	public MailSenderHelper(String user, String password, String host, int port, String protocol,
			String connectionTimeout, String transferTimeout, String receiveHost, String receivePort) {
		mUser = user;
		mPassword = password;
		mHost = host;
		mPort = port;
		// A null or empty protocol falls back to "smtp". Lowercasing keeps the property names in
		// step with the transport name, so "SMTPS" becomes "smtps".
		mProtocol = TextUtils.isEmpty(protocol) ? "smtp" : protocol.toLowerCase();
		mConnectionTimeout = connectionTimeout;
		mTransferTimeout = transferTimeout;
	}

	/** Blocks until the mail is sent; throws what the server or the file answers. */
	public void sendMail(String subject, String body, String from, String to, String attachmentPath, String cc,
			String bcc) throws Exception {
		Properties props = new Properties();
		String prefix = "mail." + mProtocol + ".";
		props.put(prefix + "host", mHost);
		props.put(prefix + "port", String.valueOf(mPort));
		// Authentication is asked for only when a password is given; a null or empty password sets
		// auth to "false".
		props.put(prefix + "auth", String.valueOf(!TextUtils.isEmpty(mPassword)));
		// A value of "0" leaves the property unset, so the library's default applies; any other
		// string is passed on as it is.
		if (!"0".equals(mConnectionTimeout)) {
			props.put(prefix + "connectiontimeout", mConnectionTimeout);
		}
		if (!"0".equals(mTransferTimeout)) {
			props.put(prefix + "timeout", mTransferTimeout);
		}
		Session session = Session.getInstance(props);

		MimeMessage message = new MimeMessage(session);
		message.setFrom(new InternetAddress(from));
		// The To address is required. InternetAddress.parse accepts a comma-separated list, so
		// several recipients can share one string.
		message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
		if (!TextUtils.isEmpty(cc)) {
			message.setRecipients(Message.RecipientType.CC, InternetAddress.parse(cc));
		}
		if (!TextUtils.isEmpty(bcc)) {
			message.setRecipients(Message.RecipientType.BCC, InternetAddress.parse(bcc));
		}
		message.setSubject(subject);

		Multipart multipart = new MimeMultipart();
		MimeBodyPart text = new MimeBodyPart();
		text.setText(body);
		multipart.addBodyPart(text);
		File attachment = new File(attachmentPath);
		// A path that is not an existing regular file is skipped, and the mail then goes out with
		// the text part only.
		if (attachment.isFile()) {
			MimeBodyPart file = new MimeBodyPart();
			file.setDataHandler(new DataHandler(new FileDataSource(attachment)));
			file.setFileName(attachment.getName());
			multipart.addBodyPart(file);
		}
		message.setContent(multipart);

		Transport transport = session.getTransport(mProtocol);
		try {
			// Host, port and credentials are given again here because this connect call takes them
			// directly. The close in finally releases the connection even when the send fails.
			transport.connect(mHost, mPort, mUser, mPassword);
			transport.sendMessage(message, message.getAllRecipients());
		} finally {
			transport.close();
		}
	}
}
