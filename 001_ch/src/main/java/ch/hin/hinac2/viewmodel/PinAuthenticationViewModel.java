/*
 * Holds the PIN typed for PIN login and exposes whether it meets PinPolicy. loginPossible follows
 * the policy check on every PIN change. busy is a plain flag for the view, and reset() clears both
 * it and the PIN.
 */
package ch.hin.hinac2.viewmodel;

import ch.hin.hinac2.utils.PinPolicy;

import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class PinAuthenticationViewModel {
    private final BooleanProperty loginPossible;
    private final StringProperty pin;
    private final BooleanProperty busy;

    public PinAuthenticationViewModel() {
        this.pin = new SimpleStringProperty();

        // A null PIN is checked as "", so the policy never receives null.
        final BooleanBinding pinPolicySatisfied = Bindings.createBooleanBinding(() -> PinPolicy.satisfiesPolicy(pin.getValueSafe()), pin);

        this.busy = new SimpleBooleanProperty();
        busy.set(false);

        loginPossible = new SimpleBooleanProperty();
        // Only the policy decides: busy does not disable login here.
        loginPossible.bind(pinPolicySatisfied);
    }

    public void reset() {
        this.busy.set(false);
        this.pin.set("");
    }

    public BooleanProperty loginPossibleProperty() {
        return loginPossible;
    }

    public StringProperty pinProperty() {
        return pin;
    }

    public BooleanProperty busyProperty() {
        return busy;
    }
}
