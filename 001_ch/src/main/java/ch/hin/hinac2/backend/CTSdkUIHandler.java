package ch.hin.hinac2.backend;

import io.allavio.sdk.asymmetric.api.dto.AuthenticationProfile;

import java.util.function.Consumer;

import javafx.stage.Stage;

/**
 * UI Handler of CTSDK UI flow.
 * Since those handlers are executed in backend services that have no access to the UI part of javafx,
 * this interface lets the UI open a registration url in a new tab.
 */
public interface CTSdkUIHandler {

    /**
     * Open a new tab with the associated URL
     *
     * @param authenticationProfile the profile that will be authenticated via the link
     * @param loginLink             the url to prompt to the user
     */
    void handleCTSdkLink(AuthenticationProfile authenticationProfile, String loginLink);

    /**
     * Brings the MainWindow to front and make it visible if iconified or hidden.
     * It must also execute in FXThread given stage for the MainWindow.
     *
     * @param handleStage the stage to use as owner.
     */
    void bringMainWindowToFrontAndExecuteOnFXThread(Consumer<Stage> handleStage);
}
