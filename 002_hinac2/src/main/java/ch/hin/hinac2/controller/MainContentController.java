/*
 * Base class for page controllers loaded into the main window; MainController sets itself as
 * parent after loading each page.
 */
package ch.hin.hinac2.controller;

import javafx.fxml.Initializable;

public abstract class MainContentController implements Initializable {

    private MainController parentController;

    void setParentController(MainController parentController) {
        this.parentController= parentController;
    }

    MainController getParentController()  {
        return this.parentController;
    }
}
