// SKELETON
package torrotro.testbooks;

/**
 * A titled step of a test book scenario.
 */
public class StepElement {

    private final String title;
    private final String text;

    public StepElement(String title, String text) {
        this.title = title;
        this.text = text;
    }
}
