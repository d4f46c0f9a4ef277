/*
 * Sends one plain-text message over SMTP, logging in as the sender. Host and port are read through
 * OS.getProperty on every call, so a firm-prefixed email setting for the current thread's firm id
 * takes precedence.
 */
package com.lx.utils;

import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/** 邮件工具, SMTP服务器取配置 email.smtpHost, email.smtpPort */
public class EmailUtil {

	/** 发送纯文本邮件 */
	public static void sendEmail(String from, String password, String subject, String content, String... to) throws MessagingException {
		Properties props = new Properties();
		props.put("mail.smtp.host", OS.getProperty("email.smtpHost"));
		props.put("mail.smtp.port", OS.getProperty("email.smtpPort"));
		props.put("mail.smtp.auth", "true");
		MimeMessage message = new MimeMessage(Session.getInstance(props));
		message.setFrom(new InternetAddress(from));
		for (String address : to) {
			// Each address is trimmed before parsing, so entries split from a comma list with
			// spaces still parse.
			message.addRecipient(Message.RecipientType.TO, new InternetAddress(address.trim()));
		}
		message.setSubject(subject, "UTF-8");
		message.setText(content, "UTF-8");
		Transport.send(message, from, password);
	}
}
