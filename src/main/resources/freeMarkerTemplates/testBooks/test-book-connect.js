/*
 * test-book-connect.js: connects the project's test book generator to gen-book's playback of a test.
 * GenBookMode loads it after the project's code, followed by
 *   const __pvg_testBookFunction = <gen-book.generator, default TEST_BOOK>;
 * and plays back each test with TEST_SCENARIO (the test book entry: addStep(title, text), setTitle(title),
 * addTag([key,] value)) and TEST_BOOK_END_EVENT (ends the test) in the global scope.
 *
 * The generator is a function, called as generator(event, TEST_SCENARIO) for each event of the test,
 * or an object with any of startScenario(TEST_SCENARIO), event(event, TEST_SCENARIO) and endScenario(TEST_SCENARIO).
 */
bp.registerBThread("__pvg_test_book", function () {
    const generator = __pvg_testBookFunction;
    if (generator.startScenario) {
        generator.startScenario(TEST_SCENARIO);
    }
    // stay alive, and see every event, until the test ends
    let e = bp.sync({waitFor: bp.all});
    while (!e.equals(TEST_BOOK_END_EVENT)) {
        if (typeof generator === "function") {
            generator(e, TEST_SCENARIO);
        } else if (generator.event) {
            generator.event(e, TEST_SCENARIO);
        }
        e = bp.sync({waitFor: bp.all});
    }
    if (generator.endScenario) {
        generator.endScenario(TEST_SCENARIO);
    }
});
