/*
 * XML bean for an identity element with name, description, active and authenticated children.
 * Jackson reads it through the no-argument constructor and the annotated private fields, and the
 * four-argument constructor builds instances in code.
 */
package ch.hin.hinac2.legacy.clientapi.beans;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

@JacksonXmlRootElement(localName = "identity")
public class Identity {
  @JacksonXmlProperty(localName = "name")
  private String name;

  @JacksonXmlProperty(localName = "description")
  private String description;

  @JacksonXmlProperty(localName = "active")
  private boolean active;

  @JacksonXmlProperty(localName = "authenticated")
  private boolean authenticated;

  /**
   * Used when reading XML; it leaves both strings null and both flags false.
   */
  public Identity() {}

  /**
   * @param active the most recently used identity
   * @param authenticated the identity has a live session
   */
  public Identity(String name, String description, boolean active, boolean authenticated) {
    this.name = name;
    this.description = description;
    this.active = active;
    this.authenticated = authenticated;
  }

  public String getName() {
    return name;
  }

  public String getDescription() {
    return description;
  }

  public boolean isActive() {
    return active;
  }

  public boolean isAuthenticated() {
    return authenticated;
  }
}
