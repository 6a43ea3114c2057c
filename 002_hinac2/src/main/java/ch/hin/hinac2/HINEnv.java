/*
 * Maps each deployment environment to its endpoints and feature switches, with every getter a
 * switch expression over the constant. PROD has no case of its own and always falls to the default
 * branch, so it supplies the production values. INT reports no legacy proxy support and returns
 * null from every gateway, mail, proxy-configuration, status, logout and requirements getter, yet
 * still has a domain and auth URLs. INT is also the only constant that disables TLS trust. The URL
 * getters wrap MalformedURLException in IllegalStateException, so callers handle no checked
 * exception.
 */
package ch.hin.hinac2;

import java.net.MalformedURLException;
import java.net.URL;

public enum HINEnv {

   /**
    * Any constant added here without its own cases would fall into every default branch and
    * silently receive the production values.
    */
   PREPROD, PROD, INT;

   //
   // General
   //

   public String getTag() {
      // PROD yields an empty string, so prefixing a text with the tag leaves production text
      // unchanged; PREPROD gives "[PREPROD]".
      return switch (this) {
         case PREPROD -> "[PREPROD]";
         case INT -> "[INT]";
         default -> "";
      };
   }

   public String getDomain() {
      return switch (this) {
         case PREPROD -> "acmetest.example";
         case INT -> "aws.iam4.acmetest.example";
         default -> "acme.example";
      };
   }

   public boolean isLegacyProxiesSupported() {
      return switch (this) {
         // INT is the only constant that answers false, which matches the null hosts and URLs it
         // returns from the legacy getters below.
         case INT -> false;
         default -> true;
      };
   }

   //
   // ClientAPI
   //

   public String getHinGatewayHost() {
      // Hosts come in host:port form with no scheme, for example port 443 for both PREPROD and
      // PROD.
      return switch (this) {
         case PREPROD -> "gateway2.acmetest.example:443";
         case INT -> null;
         default -> "gateway2.acme.example:443";
      };
   }

   //
   // Legacy Proxies
   //

   public String getMailEntrySmtpHost() {
      return switch (this) {
         case PREPROD -> "securesmtp.acmetest.example:443";
         case INT -> null;
         default -> "securesmtp.acme.example:443";
      };
   }

   public String getMailEntryPop3Host() {
      return switch (this) {
         case PREPROD -> "securepop.acmetest.example:443";
         case INT -> null;
         default -> "securepop.acme.example:443";
      };
   }

   public String getMailEntryImapHost() {
      return switch (this) {
         case PREPROD -> "secureimap.acmetest.example:443";
         case INT -> null;
         default -> "secureimap.acme.example:443";
      };
   }

   //
   // Auth&Auth
   //

   public String getCredMapperBaseUrl() {
      // Unlike the legacy endpoints, INT has a real base URL here, so auth still works in that
      // environment.
      return switch (this) {
         case PREPROD -> "https://auth.acmetest.example/REST/v1/AC";
         case INT -> "https://auth.poc.apps.aws.iam4.acmetest.example/REST/v1/AC";
         default -> "https://auth.acme.example/REST/v1/AC";
      };
   }

   /**
    * For INT the migration URL is the same string as the regular base URL, while the other
    * environments use a separate migration host.
    */
   public String getCredMapperMigrationBaseUrl() {
      return switch (this) {
         case PREPROD -> "https://migration.auth.acmetest.example/REST/v1/AC";
         case INT -> "https://auth.poc.apps.aws.iam4.acmetest.example/REST/v1/AC";
         default -> "https://migration.auth.acme.example/REST/v1/AC";
      };
   }

   //
   // Proxy Configuration
   //

   public URL getDefaultProxyConfigurationURL() {
      try {
         // Every string here is a fixed literal, so the catch below only converts the checked
         // exception into an unchecked one.
         return switch (this) {
            case PREPROD -> new URL("https://download.acmetest.example/hinclient/hinclient_proxy.config");
            case INT -> null;
            default -> new URL("https://download.acme.example/hinclient/hinclient_proxy.config");
         };
      }
      catch (MalformedURLException ex) {
         throw new IllegalStateException(ex);
      }
   }

   public URL getVersionSpecificProxyConfigurationURL(String version) {
      try {
         return switch (this) {
            // The version is spliced into the file name through %s, so "3.5.1" gives
            // hinclient_proxy_3.5.1.config; a null version is formatted as "null" rather than
            // throwing.
            case PREPROD -> new URL(String.format("https://download.acmetest.example/hinclient/hinclient_proxy_%s.config", version));
            case INT -> null;
            default -> new URL(String.format("https://download.acme.example/hinclient/hinclient_proxy_%s.config", version));
         };
      }
      catch (MalformedURLException ex) {
         throw new IllegalStateException(ex);
      }
   }

   public URL getProxyStatusCheckUrl() {
      try {
         return switch (this) {
            case PREPROD -> new URL("http://auth.acmetest.example/REST/v1/CheckAuthentication");
            case INT -> null;
            default -> new URL("http://auth.acme.example/REST/v1/CheckAuthentication");
         };
      }
      catch (MalformedURLException ex) {
         throw new IllegalStateException(ex);
      }
   }

   public URL getProxyLogoutUrl() {
      try {
         return switch (this) {
            case PREPROD -> new URL("https://auth.acmetest.example/?logout");
            case INT -> null;
            default -> new URL("https://auth.acme.example/?logout");
         };
      }
      catch (MalformedURLException ex) {
         throw new IllegalStateException(ex);
      }
   }

   //
   // Status Checks
   //

   public boolean isTLSTrustDisabled() {
      return switch (this) {
         // INT is the only environment that returns true; PREPROD and PROD keep normal TLS trust
         // checks.
         case INT -> true;
         default -> false;
      };
   }

   public URL getOSRequirementsUrl() {
      try {
         return switch (this) {
            case PREPROD -> new URL("https://download.acmetest.example/hinclient/client-requirements.json");
            case INT -> null;
            default -> new URL("https://download.acme.example/hinclient/client-requirements.json");
         };
      }
      catch (MalformedURLException ex) {
         throw new IllegalStateException(ex);
      }
   }

}
