/*
 * View model for the remove-identity dialog, exposing password, busy and canRemoveIdentity
 * properties for UI binding. removeIdentity unlocks the identity with the entered password,
 * revokes its credentials through the backend and then deletes it locally, reporting the outcome
 * to the listener. removeIdentityLocally only deletes the local copy, synchronously on the
 * caller's thread. Both actions hold busy true while they run.
 */
package ch.hin.hinac2.viewmodel;

import ch.hin.hinac2.backend.CredMapperService;
import ch.hin.hinac2.config.beans.Identity;
import ch.hin.hinac2.identity.IdentityException;
import ch.hin.hinac2.identity.IdentityManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.concurrent.Task;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemoveIdentityViewModel {

	private static final Logger LOGGER = LoggerFactory.getLogger(RemoveIdentityViewModel.class);

	public interface ModelListener {
		void onRemoveIdentitySuccessful();
		void onRemoveIdentityFailed(Throwable e);
	}

	// Properties
	private StringProperty password;
	private BooleanProperty busy;
	/**
	 * Bound in the constructor to true only when the password is non-empty and busy is false, so
	 * it cannot be set directly.
	 */
	private BooleanProperty canRemoveIdentity;

	// Services
	private IdentityManager identityManager;
	private CredMapperService credMapperService;

	private ModelListener listener;

	public RemoveIdentityViewModel(IdentityManager identityManager, CredMapperService credMapperService, ModelListener listener) {
		this.identityManager = identityManager;
		this.credMapperService = credMapperService;
		this.listener = listener;

		this.password = new SimpleStringProperty();
		this.busy = new SimpleBooleanProperty(false);
		this.canRemoveIdentity = new SimpleBooleanProperty();

		// Bind model properties
		canRemoveIdentity.bind(password.isNotEmpty().and(busy.not()));
	}

	/**
	 * Callbacks read this field when they fire, so a listener set while a removal is running is
	 * the one notified.
	 */
	public void setListener(ModelListener listener) {
		this.listener = listener;
	}

	// Property getters

	public StringProperty passwordProperty() {
		return password;
	}

	public BooleanProperty busyProperty() {
		return busy;
	}

	public BooleanProperty canRemoveIdentityProperty() {
		return canRemoveIdentity;
	}

	// Actions

	public void removeIdentity(Identity identity) {
		busy.setValue(true);

		// Runs on a fresh single-thread executor so the unlock and the revoke call stay off the
		// JavaFX thread; its worker ends once the task has run. The Task's failed() and
		// succeeded() callbacks run on the FX thread, so the listener and busy are updated there.
		ExecutorService removeExecutor = Executors.newSingleThreadExecutor();
		removeExecutor.submit(new Task<Void>() {
			@Override
			protected Void call() throws Exception {
				// getValueSafe passes an empty string instead of null. Unlocking comes first
				// because the revoke call needs the decrypted keypair. If any step throws, the
				// later steps are skipped and the local identity is kept.
				var unlockedIdentity = identityManager.unlockIdentity(identity, password.getValueSafe());
				// revoke credentials
				credMapperService.revokeCredentials(unlockedIdentity.getEnvironment(),
						unlockedIdentity.getCredentials().getEdDsaKeypair(), identity.getHinId());
				// remove local identity
				identityManager.removeIdentity(identity);
				return null;
			}

			@Override
			protected void failed() {
				// getException returns whatever call() threw, such as a wrong-password or revoke
				// failure.
				listener.onRemoveIdentityFailed(getException());
				busy.setValue(false);
			}

			@Override
			protected void succeeded() {
				listener.onRemoveIdentitySuccessful();
				busy.setValue(false);
			}

		});
		removeExecutor.shutdown();

	}

	/**
	 * Only IdentityException is reported to the listener. Other exceptions propagate, but finally
	 * still clears busy.
	 */
	public void removeIdentityLocally(Identity identity) {
		busy.setValue(true);

		try {
			identityManager.removeIdentity(identity);
			listener.onRemoveIdentitySuccessful();
		} catch (IdentityException e) {
			LOGGER.error("Failed to remove identity: " + identity.getHinId(), e);
			listener.onRemoveIdentityFailed(e);
		} finally {
			busy.setValue(false);
		}
	}

}
