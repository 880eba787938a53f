package torrotro.libraries.tn5250.events;

import torrotro.libraries.tn5250.Tn5250Actuator;

/**
 * Asserts the text of the whole terminal screen (its rows, each ended by a new line).
 */
public class ScreenTextAssertionEvent extends TextAssertionEvent {

    private final Tn5250Actuator terminal;

    public ScreenTextAssertionEvent(Tn5250Actuator terminal, String assertion, Modifiers... someModifiers) {
        super("Screen", assertion, someModifiers);
        this.terminal = terminal;
    }

    @Override
    String getActualValue() {
        return terminal.readScreen();
    }
}
