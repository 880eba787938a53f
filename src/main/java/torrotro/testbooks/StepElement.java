package torrotro.testbooks;

/**
 * A single step of a test in a test book.
 */
public class StepElement {
    private final String title;
    private final String text;

    public StepElement(String title, String text) {
        this.title = title;
        this.text = text;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }
}
