package torrotro.libraries.tn5250.events;

import torrotro.libraries.tn5250.Tn5250Actuator;

/**
 * Asserts the text of a screen area: {@code length} characters from {@code row}, {@code column} (both start at 1).
 */
public class FieldTextAssertionEvent extends TextAssertionEvent {

    private final Tn5250Actuator terminal;
    private final int row;
    private final int column;
    private final int length;

    public FieldTextAssertionEvent(Tn5250Actuator terminal, int row, int column, int length, String assertion, Modifiers... someModifiers) {
        super("Field(" + row + "," + column + ")", assertion, someModifiers);
        this.terminal = terminal;
        this.row = row;
        this.column = column;
        this.length = length;
    }

    @Override
    String getActualValue() {
        String line = terminal.readScreen().split("\n")[row - 1];
        return line.substring(column - 1, column - 1 + length);
    }
}
