/*
 * Holds a new PIN and its confirmation for registration and derives flags and a strength indicator
 * from them with bindings. canRegister combines the policy check, the confirmation match and busy.
 * pinRejected is set from outside and cleared by any PIN edit. Strength is given both as the
 * PinPolicy enum name and as its progressBarValue.
 */
package ch.hin.hinac2.viewmodel;

import ch.hin.hinac2.utils.PinPolicy;

import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class PinRegistrationViewModel {
    private final BooleanProperty busy;
    private final BooleanProperty pinConfirmationSatisfied;
    private final StringProperty pin;
    private final StringProperty pinConfirmation;
    private final BooleanProperty pinPolicySatisfied;
    private final BooleanProperty pinRejected;
    private final BooleanProperty canRegister;
    private final StringProperty pinStrengthClass;
    private final DoubleProperty pinStrength;

    public PinRegistrationViewModel() {
        busy = new SimpleBooleanProperty(false);
        pin = new SimpleStringProperty();
        final BooleanBinding pinPolicySatisfiedBinding = Bindings.createBooleanBinding(() -> PinPolicy.satisfiesPolicy(pin.getValueSafe()), pin);
        pinPolicySatisfied = new SimpleBooleanProperty(false);
        pinPolicySatisfied.bind(pinPolicySatisfiedBinding);
        pinRejected = new SimpleBooleanProperty(false);
        // Any edit to the PIN clears the rejection flag, so a rejection shows only until the user
        // types again.
        pin.addListener((observable, oldValue, newValue) -> pinRejected.set(false));
        pinConfirmation = new SimpleStringProperty();
        pinConfirmationSatisfied = new SimpleBooleanProperty(false);
        // Reports satisfied while the PIN fails the policy, so a mismatch is flagged only once the
        // PIN is valid. For example, an invalid PIN with an empty confirmation gives true.
        final BooleanBinding pinConfirmationSatisfiedBinding = pinPolicySatisfiedBinding.not().or(Bindings.createBooleanBinding(() -> pin.getValueSafe().equals(pinConfirmation.getValueSafe()), pin, pinConfirmation));
        pinConfirmationSatisfied.bind(pinConfirmationSatisfiedBinding);

        canRegister = new SimpleBooleanProperty();
        // Registration needs a policy-valid PIN, a matching confirmation and no work in progress.
        canRegister.bind(pinPolicySatisfied.and(pinConfirmationSatisfied).and(busy.not()));

        pinStrengthClass = new SimpleStringProperty();
        // Both strength values are recomputed from PinPolicy.getPinStrength on each PIN change. A
        // null PIN is evaluated as "".
        pinStrengthClass.bind(Bindings.createStringBinding(() -> PinPolicy.getPinStrength(pin.getValueSafe()).name(), pin));
        pinStrength = new SimpleDoubleProperty(0.0);
        pinStrength.bind(Bindings.createDoubleBinding(() -> PinPolicy.getPinStrength(pin.getValueSafe()).progressBarValue, pin));
    }

    public StringProperty pinProperty() {
        return pin;
    }

    public StringProperty pinConfirmationProperty() {
        return pinConfirmation;
    }

    public BooleanProperty busyProperty() {
        return busy;
    }

    public BooleanProperty canRegisterProperty() {
        return canRegister;
    }

    public BooleanProperty pinPolicySatisfiedProperty() {
        return pinPolicySatisfied;
    }

    public BooleanProperty pinRejectedProperty() {
        return pinRejected;
    }

    public BooleanProperty pinConfirmationSatisfiedProperty() {
        return pinConfirmationSatisfied;
    }

    public StringProperty pinStrengthClassProperty() {
        return pinStrengthClass;
    }

    public DoubleProperty pinStrengthProperty() {
        return pinStrength;
    }
}
