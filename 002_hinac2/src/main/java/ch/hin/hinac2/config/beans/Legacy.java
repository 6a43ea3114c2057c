/*
 * Groups the settings of the local proxy services for HTTP, IMAP, POP3, SMTP and the client API,
 * each as an enabled flag plus a port. The HTTP side also holds a maximum request size. It is a
 * plain bean nested in Config and serialized with it, and no range is checked here.
 */
package ch.hin.hinac2.config.beans;

public class Legacy {
	private boolean httpProxyEnabled;
	private int httpProxyPort;
	private int httpProxyMaxRequestSize;

	private boolean imapProxyEnabled;
	private int imapProxyPort;
	private boolean pop3ProxyEnabled;
	private int pop3ProxyPort;
	private boolean smtpProxyEnabled;
	private int smtpProxyPort;
	private boolean clientApiEnabled;
	private int clientApiPort;

	/**
	 * Enables all five services but leaves every port and the request size at 0, which Config's
	 * constructor then fills in. Jackson also starts a nested legacy object from this constructor.
	 * So flags missing from a file stay true, while ports missing there come out 0 rather than
	 * Config's defaults.
	 */
	public Legacy() {
		httpProxyEnabled = true;
		imapProxyEnabled = true;
		pop3ProxyEnabled = true;
		smtpProxyEnabled = true;
		clientApiEnabled = true;
	}

	/**
	 * Enables all five services with the given ports; httpProxyMaxRequestSize is not a parameter
	 * and stays 0.
	 */
	public Legacy(int httpProxyPort, int imapProxyPort, int pop3ProxyPort, int smtpProxyPort, int clientApiPort) {
		this.httpProxyEnabled = true;
		this.httpProxyPort = httpProxyPort;

		this.imapProxyEnabled = true;
		this.imapProxyPort = imapProxyPort;

		this.pop3ProxyEnabled = true;
		this.pop3ProxyPort = pop3ProxyPort;

		this.smtpProxyEnabled = true;
		this.smtpProxyPort = smtpProxyPort;

		this.clientApiEnabled = true;
		this.clientApiPort = clientApiPort;
	}

	public boolean isHttpProxyEnabled() {
		return httpProxyEnabled;
	}
	public void setHttpProxyEnabled(boolean httpProxyEnabled) {
		this.httpProxyEnabled = httpProxyEnabled;
	}
	public int getHttpProxyPort() {
		return httpProxyPort;
	}
	public void setHttpProxyPort(int httpProxyPort) {
		this.httpProxyPort = httpProxyPort;
	}

	public boolean isImapProxyEnabled() {
		return imapProxyEnabled;
	}
	public void setImapProxyEnabled(boolean imapProxyEnabled) {
		this.imapProxyEnabled = imapProxyEnabled;
	}
	public int getImapProxyPort() {
		return imapProxyPort;
	}
	public void setImapProxyPort(int imapProxyPort) {
		this.imapProxyPort = imapProxyPort;
	}
	public boolean isPop3ProxyEnabled() {
		return pop3ProxyEnabled;
	}
	public void setPop3ProxyEnabled(boolean pop3ProxyEnabled) {
		this.pop3ProxyEnabled = pop3ProxyEnabled;
	}
	public int getPop3ProxyPort() {
		return pop3ProxyPort;
	}
	public void setPop3ProxyPort(int pop3ProxyPort) {
		this.pop3ProxyPort = pop3ProxyPort;
	}
	public boolean isSmtpProxyEnabled() {
		return smtpProxyEnabled;
	}
	public void setSmtpProxyEnabled(boolean smtpProxyEnabled) {
		this.smtpProxyEnabled = smtpProxyEnabled;
	}
	public int getSmtpProxyPort() {
		return smtpProxyPort;
	}
	public void setSmtpProxyPort(int smtpProxyPort) {
		this.smtpProxyPort = smtpProxyPort;
	}
	public boolean isClientApiEnabled() {
		return clientApiEnabled;
	}
	public void setClientApiEnabled(boolean clientApiEnabled) {
		this.clientApiEnabled = clientApiEnabled;
	}
	public int getClientApiPort() {
		return clientApiPort;
	}
	public void setClientApiPort(int clientApiPort) {
		this.clientApiPort = clientApiPort;
	}
	public int getHttpProxyMaxRequestSize() {
		return httpProxyMaxRequestSize;
	}
	public void setHttpProxyMaxRequestSize(int httpProxyMaxRequestSize) {
		this.httpProxyMaxRequestSize = httpProxyMaxRequestSize;
	}
}
