/*
 * XML bean describing the running client for the legacy status endpoint: a version string, a
 * connected flag and four proxy port numbers, each written as a child element of a status root
 * element.
 */
package ch.hin.hinac2.legacy.clientapi.beans;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

@JacksonXmlRootElement(localName = "status")
public class Status {
  @JacksonXmlProperty(localName = "version")
  private String version;

  @JacksonXmlProperty(localName = "connected")
  private boolean connected;

  @JacksonXmlProperty(localName = "httpPort")
  private int httpPort;

  @JacksonXmlProperty(localName = "pop3Port")
  private int pop3Port;

  @JacksonXmlProperty(localName = "smtpPort")
  private int smtpPort;

  @JacksonXmlProperty(localName = "imapPort")
  private int imapPort;

  // Required by Jackson
  public Status() {}

  /**
   * Values are set only here, since the class has getters but no setters.
   */
  public Status(String version, boolean connected, int httpPort, int pop3Port, int smtpPort, int imapPort) {
    this.version = version;
    this.connected = connected;
    this.httpPort = httpPort;
    this.pop3Port = pop3Port;
    this.smtpPort = smtpPort;
    this.imapPort = imapPort;
  }

  public String getVersion() {
    return version;
  }

  public boolean isConnected() {
    return connected;
  }

  public int getHttpPort() {
    return httpPort;
  }

  public int getPop3Port() {
    return pop3Port;
  }

  public int getSmtpPort() {
    return smtpPort;
  }

  public int getImapPort() {
    return imapPort;
  }
}
