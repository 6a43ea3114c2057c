/*
 * Contract for raising a given JavaFX Stage above other windows.
 */
package ch.hin.hinac2.utils;

import javafx.stage.Stage;

public interface WindowHelper {

    void bringToFront(Stage stage);

}
