/*
 * Controller for a card settings view whose only setup is a deprecation notice built from the
 * resource bundle: two plain text pieces around a hyperlink that opens an external URL.
 */
package ch.hin.hinac2.controller;

import ch.hin.hinac2.utils.DesktopUtils;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.scene.control.Hyperlink;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CardSettingsController extends MainContentController {
    private static final Logger LOGGER = LoggerFactory.getLogger(CardSettingsController.class);
    private ResourceBundle resourceBundle;

    @FXML
    private TextFlow deprecationInfoTextFlow;

    public void initialize(final URL location, final ResourceBundle resources) {
        LOGGER.debug("Initialized CardSettingsController");
        this.resourceBundle = resources;

        // setup the deprecation text with a hyperlink
        final Hyperlink hyperlink = new Hyperlink(resourceBundle.getString("cardSettings.deprecationInfo2"));
        // The link target is a separate bundle entry and is looked up each time the link is
        // clicked.
        hyperlink.setOnAction(event -> DesktopUtils.openExternalUrl(resources.getString("cardSettings.deprecationLink")));
        // Zero padding lets the link line up with the surrounding text in the flow.
        hyperlink.setPadding(new Insets(0));
        // The order of the children sets the reading order: text, link, text.
        deprecationInfoTextFlow.getChildren().addAll(
            new Text(this.resourceBundle.getString("cardSettings.deprecationInfo1")),
            hyperlink,
            new Text(this.resourceBundle.getString("cardSettings.deprecationInfo3"))
        );
    }

}
