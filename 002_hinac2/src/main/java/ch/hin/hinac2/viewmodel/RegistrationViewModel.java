/*
 * Holds the registration form for a new identity, with login name, init password, passphrase and
 * confirmation as JavaFX properties and bindings that decide whether registration may start.
 * register checks the inputs, asks for confirmation when the login name matches an existing
 * identity, and passes on to doRegister. doRegister runs the registration on a background thread
 * and reports the outcome to the optional listener. The busy flag stays set for the whole run and
 * blocks canRegister meanwhile.
 */
package ch.hin.hinac2.viewmodel;

import ch.hin.hinac2.HINEnv;
import ch.hin.hinac2.backend.CredMapperException;
import ch.hin.hinac2.config.Configuration;
import ch.hin.hinac2.identity.IdentityManager;
import ch.hin.hinac2.registration.RegistrationException;
import ch.hin.hinac2.registration.RegistrationManager;
import ch.hin.hinac2.utils.PassphrasePolicy;

import java.util.ResourceBundle;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.concurrent.Task;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.stage.Modality;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RegistrationViewModel {
  private static final Logger LOGGER = LoggerFactory.getLogger(RegistrationViewModel.class);

  /**
   * Outcome callbacks; they are invoked from the task's failed and succeeded methods, which JavaFX
   * runs on the application thread.
   */
  public interface ModelListener {
    void onRegistrationSuccessful();

    void onRegistrationFailed(RegistrationException ex);
  }

  private BooleanProperty busy;
  private StringProperty hinLoginName;
  private BooleanProperty identityAlreadyExists;
  private StringProperty initPassword;
  private BooleanProperty initPasswordComplete;
  private BooleanProperty passphraseConfirmationSatisfied;
  private StringProperty passphrase;
  private StringProperty passphraseConfirmation;
  private BooleanProperty passphrasePolicySatisfied;
  private BooleanProperty canRegister;
  private IdentityManager identityManager;
  private RegistrationManager registrationManager;
  private Configuration configuration;

  private ResourceBundle resourceBundle;
  private ModelListener listener;

  public RegistrationViewModel(IdentityManager identityManager, RegistrationManager registrationManager, ResourceBundle resourceBundle, Configuration configuration) {
    this.identityManager = identityManager;
    this.registrationManager = registrationManager;
    this.resourceBundle = resourceBundle;
    this.configuration = configuration;

    busy = new SimpleBooleanProperty(false);

    // hin login name
    hinLoginName = new SimpleStringProperty();
    // Case-insensitive match against the known identities; it is recomputed only when the login
    // name changes, so identities added in the meantime are not seen until the next edit.
    final BooleanBinding identityExistsBinding = Bindings.createBooleanBinding(() -> {
      return identityManager.getAvailableHinIds().stream().anyMatch(i -> i.getHinId().equalsIgnoreCase(hinLoginName.getValueSafe().toLowerCase()));
    }, hinLoginName);
    identityAlreadyExists = new SimpleBooleanProperty(false);
    identityAlreadyExists.bind(identityExistsBinding);

    // init password
    initPassword = new SimpleStringProperty();
    final BooleanBinding initPasswordBinding = Bindings.createBooleanBinding(() -> {
      // Accepts four word characters, a dash and four more, for example "ab12-CD34"; surrounding
      // spaces make the match fail.
      return initPassword.getValueSafe().matches("^\\w{4}-\\w{4}$");
    }, initPassword);
    initPasswordComplete = new SimpleBooleanProperty(false);
    initPasswordComplete.bind(initPasswordBinding);

    // passphrase
    passphrase = new SimpleStringProperty();
    final BooleanBinding passphraseBinding = Bindings.createBooleanBinding(() -> {
      return PassphrasePolicy.satisfiesPolicy(passphrase.getValueSafe());
    }, passphrase);
    passphrasePolicySatisfied = new SimpleBooleanProperty(false);
    passphrasePolicySatisfied.bind(passphraseBinding);

    // passphraseConfirmation
    passphraseConfirmation = new SimpleStringProperty();
    passphraseConfirmationSatisfied = new SimpleBooleanProperty(false);
    // True while the passphrase fails the policy, so no mismatch is reported before the passphrase
    // itself is acceptable; once it passes, both fields must be equal, and canRegister checks the
    // policy separately.
    final BooleanBinding passphraseConfirmationBinding = passphraseBinding.not().or(
      Bindings.createBooleanBinding(() -> {
        return passphrase.getValueSafe().equals(passphraseConfirmation.getValueSafe());
      }, passphrase, passphraseConfirmation));
    passphraseConfirmationSatisfied.bind(passphraseConfirmationBinding);

    // combines all the above to decide whether registration is possible
    canRegister = new SimpleBooleanProperty();
    // Registration is possible only with a non-empty login name, every field check passing, no run
    // in progress and no existing identity of that name.
    canRegister.bind(
      hinLoginName.isNotEmpty()
        .and(initPasswordComplete)
        .and(passphrasePolicySatisfied)
        .and(passphraseConfirmationSatisfied)
        .and(busy.not())
        .and(identityAlreadyExists.not())
    );


  }

  public void setListener(ModelListener listener) {
    this.listener = listener;
  }

  /**
   * Replaces the bundle that register uses for its dialog texts.
   */
  public void setResourceBundle(ResourceBundle resourceBundle) {
    this.resourceBundle = resourceBundle;
  }

  public StringProperty hinLoginNameProperty() {
    return hinLoginName;
  }

  public BooleanProperty identityAlreadyExistsProperty() {
    return identityAlreadyExists;
  }

  public StringProperty initPasswordProperty() {
    return initPassword;
  }

  public StringProperty passphraseProperty() {
    return passphrase;
  }

  public StringProperty passphraseConfirmationProperty() {
    return passphraseConfirmation;
  }

  public BooleanProperty busyProperty() {
    return busy;
  }

  public BooleanProperty canRegisterProperty() {
    return canRegister;
  }

  public BooleanProperty passphrasePolicySatisfiedProperty() {
    return passphrasePolicySatisfied;
  }

  public BooleanProperty passphraseConfirmationSatisfiedProperty() {
    return passphraseConfirmationSatisfied;
  }

  public void register() {
    // Returns without doing anything when any of the three inputs is empty, independent of
    // canRegister.
    if (hinLoginName.getValue().isEmpty() || passphrase.getValue().isEmpty() || initPassword.getValue().isEmpty()) return;

    // ask before re-registering an existing identity
    if (identityManager.getAvailableHinIds().stream().anyMatch(i -> i.getHinId().equalsIgnoreCase(hinLoginName.get()))) {
      Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
      alert.initModality(Modality.APPLICATION_MODAL);
      alert.setTitle(resourceBundle.getString("registration.identityAlreadyExistsPrompt.title"));
      alert.setHeaderText(resourceBundle.getString("registration.identityAlreadyExistsPrompt.header"));
      alert.setContentText(resourceBundle.getString("registration.identityAlreadyExistsPrompt.content"));
      alert.showAndWait().ifPresentOrElse(buttonType -> {
        if (buttonType == ButtonType.OK) {
          LOGGER.info("User chose to re-register identity: {}", hinLoginName.get());
          doRegister();
        }
      }, () -> LOGGER.info("User cancelled re-registration"));
    } else {
      doRegister();
    }
  }

  /**
   * Busy is set before the task is built so the form is blocked at once; failed or succeeded
   * clears it again.
   */
  private void doRegister() {
    busy.set(true);

    // Normalises the init password for the registration call, for example "ab12-CD34" becomes
    // "AB12CD34".
    final String initPasswordWithoutSeparator = initPassword.getValueSafe().replace("-", "").toUpperCase().trim();

    Task<Void> registerTask = new Task<>() {
      // The login name is read and lowercased when the task is created, so edits during the run do
      // not change what is registered or logged; the passphrase, by contrast, is read inside call
      // on the worker thread.
      private final String hinLoginNameValue = hinLoginName.getValue().toLowerCase();

      @Override
      protected Void call() throws Exception {
        final HINEnv environment = configuration.getConfig().getHINEnv();
        registrationManager.registerIdentity(environment, hinLoginNameValue, initPasswordWithoutSeparator, passphrase.getValue());
        return null;
      }

      @Override
      protected void failed() {
        busy.set(false);
        Throwable ex = this.getException();
        RegistrationException registrationException;
        // try to find the most precise exception, unwrap if possible
        if (ex instanceof RegistrationException && ex.getCause() instanceof CredMapperException && ex.getCause().getCause() != null) {
          registrationException = new RegistrationException(ex.getCause().getCause());
        } else if (ex instanceof RegistrationException) {
          registrationException = (RegistrationException) ex;
        } else {
          registrationException = new RegistrationException(ex);
        }
        LOGGER.error("Failed to register new HIN identity", registrationException);
        if (listener != null) listener.onRegistrationFailed(registrationException);
      }

      @Override
      protected void succeeded() {
        busy.set(false);
        LOGGER.info("Successfully registered new HIN identity: " + hinLoginNameValue);
        if (listener != null) listener.onRegistrationSuccessful();
      }
    };
    // Each call creates a new executor, whose worker ends once the registration has run.
    ExecutorService registerExecutor = Executors.newSingleThreadExecutor();
    registerExecutor.submit(registerTask);
    registerExecutor.shutdown();
  }
}
