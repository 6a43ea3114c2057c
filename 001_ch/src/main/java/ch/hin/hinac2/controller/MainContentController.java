package ch.hin.hinac2.controller;

import ch.hin.hinac2.ui.UIUtils;

import javafx.fxml.Initializable;

/**
 * Base class for controllers shown inside the main window, with access to their parent {@link MainController}.
 */
public abstract class MainContentController implements Initializable {

    /**
     * Subclasses keep their listeners here so that they are held only weakly.
     */
    protected final UIUtils.WeakListenerHolder weakHolder = new UIUtils.WeakListenerHolder();
    private MainController parentController;

    /**
     * Package-private, so only classes in this package can set the parent; until then
     * getParentController returns null.
     */
    void setParentController(MainController parentController) {
        this.parentController = parentController;
    }

    MainController getParentController() {
        return parentController;
    }
}
