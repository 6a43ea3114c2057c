/*
 * Describes one stored login identity tied to a server environment by name, with its salt, last
 * login time, e-mail address and an optional certificate path. Null fields are left out of the
 * JSON. getHINEnv and isImported are excluded from it and derived from the stored strings.
 */
package ch.hin.hinac2.config.beans;

import ch.hin.hinac2.HINEnv;
import ch.hin.hinac2.utils.StringUtils;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class Identity {
	private static final Logger LOGGER = LoggerFactory.getLogger(Identity.class);

	private String hinId;
	private String salt;
	private String environment;
	private Date lastLogin;
	private String emailAddress;
	private String hc1CertPath;

	public Identity() {
	}

	public Identity(String hinId, String salt, String environment, Date lastLogin) {
		this.hinId = hinId;
		this.salt = salt;
		this.environment = environment;
		this.lastLogin = lastLogin;
		// Only this constructor sets an empty address, so such an identity is written with an
		// empty string, while the no-argument constructor leaves it null and the key is omitted.
		this.emailAddress = "";
	}

	public String getHinId() {
		return hinId;
	}
	public void setHinId(String hinId) {
		this.hinId = hinId;
	}
	public String getSalt() {
		return salt;
	}
	public void setSalt(String salt) {
		this.salt = salt;
	}
	public String getEnvironment() {
		return environment;
	}
	public void setEnvironment(String environment) {
		this.environment = environment;
	}
	public Date getLastLogin() {
		return lastLogin;
	}
	public void setLastLogin(Date lastLogin) {
		this.lastLogin = lastLogin;
	}
	public String getEmailAddress() {
		return emailAddress;
	}
	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}

	public String getHc1CertPath() {
		return hc1CertPath;
	}

	public void setHc1CertPath(String hc1CertPath) {
		this.hc1CertPath = hc1CertPath;
	}

	@JsonIgnore
	public HINEnv getHINEnv() {
		// Exact, case-sensitive name matching. Null and any unknown name both map to PROD, the
		// unknown case with a warning, so a typo silently moves the identity to PROD.
		if(environment == null) {
			return HINEnv.PROD;
		}
		if (HINEnv.PREPROD.name().equals(environment)) {
			return HINEnv.PREPROD;
		}
		if (HINEnv.INT.name().equals(environment)) {
			return HINEnv.INT;
		}
		if (HINEnv.PROD.name().equals(environment)) {
			return HINEnv.PROD;
		}
		LOGGER.warn("Unknown environment for environment specified, falling back to PROD: " + environment);
		return HINEnv.PROD;
	}

	@JsonIgnore
	public boolean isImported() {
		return !StringUtils.isNullOrEmpty(hc1CertPath);
	}
}
