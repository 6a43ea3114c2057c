/*
 * Drives a JavaFX panel that runs four status checks (connectivity, platform availability, proxy
 * authentication and CRAM authentication) and shows each result as an icon. The check-now button
 * and the automatic run at startup both call runChecks on the FX thread. runChecks hands the
 * blocking checks to one daemon worker, which posts each result back through Platform.runLater.
 * refresh then redraws every icon from the four CheckState fields. StatusChecks keeps a failure
 * flag per HIN id; it is updated after each run that has an identity and starts a new run when the
 * panel is initialized.
 */
package ch.hin.hinac2.controller;

import ch.hin.hinac2.ServiceLocator;
import ch.hin.hinac2.identity.Identity;
import ch.hin.hinac2.statuschecks.StatusChecks;
import ch.hin.hinac2.utils.DateUtil;
import ch.hin.hinac2.utils.DesktopUtils;

import java.net.URL;
import java.util.Date;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

public class StatusChecksController extends MainContentController {
	private ResourceBundle resourceBundle;

	@FXML
	private Label lastCheckDateLabel;
	@FXML
	private ImageView connectivityCheckImageView;
	@FXML
	private Label connectivityCheckLabel;
	@FXML
	private ImageView platformCheckImageView;
	@FXML
	private Label platformCheckLabel;
	@FXML
	private ImageView proxyCheckImageView;
	@FXML
	private Label proxyCheckLabel;
	@FXML
	private ImageView authCheckImageView;
	@FXML
	private Label authCheckLabel;
	@FXML
	private Label notApplicableLabel;
	@FXML
	private Button checkNowButton;
	@FXML
	private Button closeButton;
	private Image checkUndeterminedImage;
	private Image checkSuccessfulImage;
	private Image checkFailedImage;
	private Image checkInitialImage;
	private BooleanProperty runningProperty;
	private BooleanProperty authChecksSkippedProperty;
	private CheckState connectivityCheckState;
	private CheckState platformCheckState;
	private CheckState proxyCheckState;
	private CheckState authCheckState;
	private StatusChecks statusChecks;
	/**
	 * A single worker thread runs a run's checks one after another, and a later run would queue
	 * behind the current one. The thread is a daemon, so it does not keep the JVM alive.
	 */
	private ExecutorService statusChecksExecutor;

	// CHECKSTYLE:OFF

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		resourceBundle = resources;
		statusChecks = ServiceLocator.instance().getStatusChecks();

		checkNowButton.setOnAction(e -> runChecks());
		closeButton.setOnAction(e -> getParentController().hide());

		checkUndeterminedImage = new Image("/loading.gif");
		checkSuccessfulImage = new Image("/check-icon.png");
		checkFailedImage = new Image("/failure-icon.png");
		checkInitialImage = new Image("/inactive-icon.png");

		connectivityCheckImageView.setImage(checkSuccessfulImage);
		platformCheckImageView.setImage(checkSuccessfulImage);
		proxyCheckImageView.setImage(checkFailedImage);
		authCheckImageView.setImage(checkFailedImage);

		statusChecksExecutor = Executors.newSingleThreadExecutor(r -> {
			var thread = new Thread(r);
			thread.setDaemon(true);
			thread.setName("status-checks-worker");
			return thread;
		});

		// All checks start as INITIAL. The refresh below draws them faded and replaces the images
		// set just above.
		authCheckState = proxyCheckState = platformCheckState = connectivityCheckState = CheckState.INITIAL;

		refresh();

		runningProperty = new SimpleBooleanProperty(false);
		authChecksSkippedProperty = new SimpleBooleanProperty(false);
		// Both buttons stay disabled while a run is in progress, so a run cannot be started twice
		// and the panel cannot be closed mid-run.
		checkNowButton.disableProperty().bind(runningProperty);
		closeButton.disableProperty().bind(runningProperty);
		notApplicableLabel.visibleProperty().bind(authChecksSkippedProperty);

		var identityManager = ServiceLocator.instance().getIdentityManager();
		// If the active identity's last run was recorded as failed, a new run starts as soon as
		// the panel is initialized.
		identityManager.getActiveIdentity().ifPresent(id -> {
			if (statusChecks.isCheckFailed(id.getHinId())) {
				runChecks();
			}
		});
	}

	// CHECKSTYLE:ON

	private void runChecks() {
		runningProperty.setValue(true);
		authChecksSkippedProperty.setValue(false);

		// Marks every check as in progress before any result arrives, so results from the previous
		// run are not shown.
		authCheckState = proxyCheckState = platformCheckState = connectivityCheckState = CheckState.UNDETERMINED;
		refresh();

		var checkStart = new Date();
		var identityManager = ServiceLocator.instance().getIdentityManager();
		// The identity is captured here, on the FX thread. Switching identities during the run
		// does not change which identity is checked or flagged.
		var activeIdentity = identityManager.getActiveIdentity();

		statusChecksExecutor.submit(() -> {
			reportConnectivityCheckResult(statusChecks.checkConnectivity());
			reportPlatformCheckResult(statusChecks.checkPlatformAvailability());
			activeIdentity.ifPresentOrElse(id -> {
				reportProxyCheckResult(statusChecks.checkProxyAuthentication(id));
				reportAuthCheckResult(statusChecks.checkCramAuthentication(id));
			}, () -> Platform.runLater(() -> {
				proxyCheckState = CheckState.NOT_APPLICABLE;
				authCheckState = CheckState.NOT_APPLICABLE;
				authChecksSkippedProperty.setValue(true);
			}));
			// Queued after all result updates. Platform.runLater keeps posting order, so
			// finishChecks sees the final proxy and auth states.
			finishChecks(checkStart, activeIdentity);
		});
	}

	private void reportConnectivityCheckResult(StatusChecks.Result result) {
		Platform.runLater(() -> {
			connectivityCheckState = resultStateToCheckState(result);
			refresh();
		});
	}

	private void reportPlatformCheckResult(StatusChecks.Result result) {
		Platform.runLater(() -> {
			platformCheckState = resultStateToCheckState(result);
			refresh();
		});
	}

	private void reportProxyCheckResult(StatusChecks.Result result) {
		Platform.runLater(() -> {
			proxyCheckState = resultStateToCheckState(result);
			refresh();
		});
	}

	private void reportAuthCheckResult(StatusChecks.Result result) {
		Platform.runLater(() -> {
			authCheckState = resultStateToCheckState(result);
			refresh();
		});
	}

	/**
	 * Stores the run's start time, not its end time, as the last check date and re-enables the
	 * buttons. The failure flag is cleared only when both proxy and auth end in SUCCESS; FAILURE
	 * or NOT_APPLICABLE (for example an unmapped result) sets it.
	 */
	private void finishChecks(Date checkStart, Optional<Identity> identity) {
		Platform.runLater(() -> {
			statusChecks.setLastCheckDate(checkStart);
			runningProperty.setValue(false);
			identity.ifPresent(i -> {
				if (authCheckState == CheckState.SUCCESS && proxyCheckState == CheckState.SUCCESS) {
					statusChecks.clearCheckFailed(i.getHinId());
				} else {
					statusChecks.setCheckFailed(i.getHinId());
				}
			});
			refresh();
		});
	}

	/**
	 * Redraws the whole panel from the state fields. It touches controls, so it must run on the FX
	 * thread.
	 */
	private void refresh() {
		Date lastCheckDate = statusChecks.getLastCheckDate();
		if (lastCheckDate == null) {
			lastCheckDateLabel.setText(resourceBundle.getString("statusChecks.notRunYet"));
		} else {
			lastCheckDateLabel.setText(DateUtil.formatDateTime(lastCheckDate));
		}

		setImageForCheckState(connectivityCheckImageView, connectivityCheckLabel, connectivityCheckState);
		setImageForCheckState(platformCheckImageView, platformCheckLabel, platformCheckState);
		setImageForCheckState(proxyCheckImageView, proxyCheckLabel, proxyCheckState);
		setImageForCheckState(authCheckImageView, authCheckLabel, authCheckState);
	}

	private void setImageForCheckState(ImageView imageView, Label label, CheckState checkState) {
		// Views are reused across states, so the click handler, opacity and failure style left by
		// a previous state are reset first. Without this reset, an icon that once showed FAILURE
		// would stay clickable.
		imageView.setOnMouseClicked(null);
		imageView.setOpacity(1);
		label.setOpacity(1);
		imageView.getStyleClass().remove("statusCheckImageFailed");
		switch (checkState) {
		case INITIAL:
			imageView.setOpacity(0.2);
			imageView.setImage(checkInitialImage);
			break;
		case FAILURE:
			imageView.setImage(checkFailedImage);
			// Only failed checks become clickable; a click opens the support URL from the resource
			// bundle.
			imageView.setOnMouseClicked(e -> openSupportUrlInBrowser());
			imageView.getStyleClass().add("statusCheckImageFailed");
			break;
		case SUCCESS:
			imageView.setImage(checkSuccessfulImage);
			break;
		case UNDETERMINED:
			imageView.setImage(checkUndeterminedImage);
			break;
		// Unlike INITIAL, the label is faded too, which marks the check as skipped.
		case NOT_APPLICABLE:
			imageView.setOpacity(0.2);
			imageView.setImage(checkInitialImage);
			label.setOpacity(0.2);
			break;
		default:
			break;
		}
	}

	/**
	 * PASS maps to SUCCESS and FAIL to FAILURE; any other Result value is shown as NOT_APPLICABLE.
	 */
	private CheckState resultStateToCheckState(StatusChecks.Result result) {
		switch (result) {
		case PASS:
			return CheckState.SUCCESS;
		case FAIL:
			return CheckState.FAILURE;
		default:
			return CheckState.NOT_APPLICABLE;
		}
	}

	private void openSupportUrlInBrowser() {
		DesktopUtils.openExternalUrl(resourceBundle.getString("statusChecks.supportUrl"));
	}

	enum CheckState {
		INITIAL, SUCCESS, FAILURE, UNDETERMINED, NOT_APPLICABLE
	}
}
