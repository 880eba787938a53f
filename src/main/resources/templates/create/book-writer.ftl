/*
 * book-writer.js: how `gen-book` describes each test of the ensemble in the test book.
 * TEST_BOOK is called once for every event of a test, in order.
 */

/**
 * @param event the event (.name, .data).
 * @param test the test book entry: addStep(title, text), setTitle(title), addTag(key, value).
 */
function TEST_BOOK(event, test) {
    const data = event.data;
    if (data && data.lib === "bp-base" && data.type === "selection") {
        test.addTag(String(data.name), String(data.value));
    }
    test.addStep(String(event.name), data ? JSON.stringify(data) : "");
}
