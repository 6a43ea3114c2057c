/*
 * XML bean for the list of identities returned by the legacy client API, serialized by Jackson
 * under an identities root element.
 */
package ch.hin.hinac2.legacy.clientapi.beans;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

import java.util.List;

@JacksonXmlRootElement(localName = "identities")
public class Identities {
  /**
   * Unwrapped, so each entry becomes its own identity element directly under the root, e.g.
   * <identities><identity/><identity/></identities>, with no extra wrapper element around the
   * list.
   */
  @JacksonXmlProperty(localName = "identity")
  @JacksonXmlElementWrapper(useWrapping = false)
  private List<Identity> identities;

  public Identities() {}

  public Identities(List<Identity> identities) {
    this.identities = identities;
  }

  public List<Identity> getIdentities() {
    return identities;
  }
}
