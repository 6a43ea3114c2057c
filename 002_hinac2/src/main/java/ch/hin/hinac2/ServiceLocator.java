/*
 * Bundles one reference to each core service of the client. The references are set once through
 * the constructor and read back through getters, and a static slot holds the shared locator.
 * Building a locator does not publish it: instance() returns null until setInstance is called. The
 * fields are final and the constructor does no null checks, so a null argument stays null and its
 * getter returns null for the locator's whole life. Replacing a service therefore means building a
 * new locator and passing it to setInstance.
 */
package ch.hin.hinac2;

import ch.hin.hinac2.backend.CredMapperService;
import ch.hin.hinac2.cli.CLI;
import ch.hin.hinac2.config.Configuration;
import ch.hin.hinac2.identity.IdentityManager;
import ch.hin.hinac2.legacy.clientapi.ClientApi;
import ch.hin.hinac2.legacy.proxy.LegacyProxy;
import ch.hin.hinac2.legacy.proxy.web.config.WebProxyConfigManager;
import ch.hin.hinac2.registration.RegistrationManager;
import ch.hin.hinac2.session.SessionManager;
import ch.hin.hinac2.statuschecks.StatusChecks;
import ch.hin.hinac2.system.AutostartProvider;
import ch.hin.hinac2.system.ClientIdentityProvider;
import ch.hin.hinac2.system.OSVersionProvider;
import ch.hin.hinac2.system.RuntimeProperties;
import ch.hin.hinac2.systemproxy.SystemProxyManager;
import ch.hin.hinac2.systemproxy.SystemProxySettingsStorage;
import ch.hin.hinac2.update.UpdateManager;
import ch.hin.hinac2.utils.WindowHelper;

/**
 * Central place holding references to the most important business service components.
 */
public class ServiceLocator {

   /**
    * Only static state in the class; it stays null until setInstance runs, and each later call
    * overwrites it.
    */
   private static ServiceLocator instance;

   //
   // Members
   //

   private final AppContext appContext;
   /**
    * All service fields are final and assigned only in the constructor, so a given locator never
    * changes which services it exposes.
    */
   private final Configuration configuration;
   private final ClientIdentityProvider clientIdentityProvider;
   private final RegistrationManager registrationManager;
   private final IdentityManager identityManager;
   private final UpdateManager updateManager;
   private final RuntimeProperties runtimeProperties;
   private final CredMapperService credMapperService;
   private final SessionManager sessionManager;
   private final WindowHelper windowHelper;
   private final SystemProxyManager systemProxyManager;
   private final SystemProxySettingsStorage systemProxySettingsStorage;
   private final StatusChecks statusChecks;
   private final AutostartProvider autostartProvider;
   private final OSVersionProvider osVersionProvider;
   private final WebProxyConfigManager webProxyConfigManager;
   /**
    * The four legacy proxies share one type, so the constructor binds them by position (web, imap,
    * pop3, smtp); swapping two arguments would still compile.
    */
   private final LegacyProxy webProxy;
   private final LegacyProxy imapProxy;
   private final LegacyProxy pop3Proxy;
   private final LegacyProxy smtpProxy;
   private final ClientApi clientAPI;
   private final CLI cli;

   //
   // Construction and Initialization
   //

   public ServiceLocator(AppContext appContext,
                         Configuration configuration,
                         RuntimeProperties runtimeProperties,
                         ClientIdentityProvider clientIdentityProvider,
                         IdentityManager identityManager,
                         RegistrationManager registrationManager,
                         UpdateManager updateManager,
                         CredMapperService credMapperService,
                         SessionManager sessionManager,
                         WindowHelper windowHelper,
                         SystemProxyManager systemProxyManager,
                         SystemProxySettingsStorage systemProxySettingsStorage,
                         StatusChecks statusChecks,
                         AutostartProvider autostartProvider,
                         OSVersionProvider osVersionProvider,
                         WebProxyConfigManager webProxyConfigManager,
                         LegacyProxy webProxy,
                         LegacyProxy imapProxy,
                         LegacyProxy pop3Proxy,
                         LegacyProxy smtpProxy,
                         ClientApi clientAPI,
                         CLI cli) {
      // Each argument is stored as given, with no null checks and no defensive copies.
      this.appContext = appContext;
      this.configuration = configuration;
      this.runtimeProperties = runtimeProperties;
      this.clientIdentityProvider = clientIdentityProvider;
      this.identityManager = identityManager;
      this.registrationManager = registrationManager;
      this.updateManager = updateManager;
      this.credMapperService = credMapperService;
      this.windowHelper = windowHelper;
      this.systemProxyManager = systemProxyManager;
      this.systemProxySettingsStorage = systemProxySettingsStorage;
      this.statusChecks = statusChecks;
      this.autostartProvider = autostartProvider;
      this.osVersionProvider = osVersionProvider;
      // Assignments follow a different order from the parameter list, but each goes to its
      // matching field by name, so the order has no effect.
      this.sessionManager = sessionManager;
      this.webProxyConfigManager = webProxyConfigManager;
      this.webProxy = webProxy;
      this.imapProxy = imapProxy;
      this.pop3Proxy = pop3Proxy;
      this.smtpProxy = smtpProxy;
      this.clientAPI = clientAPI;
      this.cli = cli;
   }

   //
   // API
   //

   public static void setInstance(ServiceLocator serviceLocator) {
      // Replaces any earlier locator without a check; passing null clears it, and later instance()
      // calls return null.
      instance = serviceLocator;
   }

   /**
    * Returns whatever setInstance last stored, or null before the first call.
    */
   public static ServiceLocator instance() {
      return instance;
   }

   /**
    * Gives access to the legacy-components flag defined by AppContext.
    */
   public AppContext getAppContext() {
      return appContext;
   }

   public Configuration getConfiguration() {
      return configuration;
   }

   public RuntimeProperties getRuntimeProperties() {
      return runtimeProperties;
   }

   public ClientIdentityProvider getClientIdentityProvider() {
      return clientIdentityProvider;
   }

   public IdentityManager getIdentityManager() {
      return identityManager;
   }

   public RegistrationManager getRegistrationManager() {
      return registrationManager;
   }

   public UpdateManager getUpdateManager() {
      return updateManager;
   }

   public CredMapperService getCredMapperService() {
      return credMapperService;
   }

   public SessionManager getSessionManager() {
      return sessionManager;
   }

   public WindowHelper getWindowHelper() {
      return windowHelper;
   }

   public SystemProxyManager getSystemProxyManager() {
      return systemProxyManager;
   }

   public SystemProxySettingsStorage getSystemProxySettingsStorage() {
      return systemProxySettingsStorage;
   }

   public StatusChecks getStatusChecks() {
      return statusChecks;
   }

   public AutostartProvider getAutostartProvider() {
      return autostartProvider;
   }

   public OSVersionProvider getOsVersionProvider() {
      return osVersionProvider;
   }

   public WebProxyConfigManager getWebProxyConfigManager() {
      return webProxyConfigManager;
   }

   /**
    * Returns the exact object passed to the constructor, the same one on every call; the other
    * getters behave the same way.
    */
   public LegacyProxy getWebProxy() {
      return webProxy;
   }

   public LegacyProxy getImapProxy() {
      return imapProxy;
   }

   public LegacyProxy getPop3Proxy() {
      return pop3Proxy;
   }

   public LegacyProxy getSmtpProxy() {
      return smtpProxy;
   }

   /**
    * This is the same ClientApi object given at construction.
    */
   public ClientApi getClientAPI() {
      return clientAPI;
   }

   public CLI getCli() {
      return cli;
   }

}
