/*
 * The Constraints API: rules on the order of the model's events.
 * A summary for AI code completion; this file is not loaded by torrotro.
 * Using Constraints. in spec/js loads the library.
 * Events are given as an event, an event set, an array of them, or an event name (a string).
 *
 * Examples:
 *   Constraints.block("Pay").until("Add to cart");
 *   Constraints.after("Logout").block(anyNamed("Buy"));
 *   Constraints.limit("Retry", 3);
 */
const Constraints = {
    /** events never happen; .until(other) lifts the block once other has happened. */
    block: function (events) { return {until: function (other) {}}; },
    /** Once events have happened, .block(other) keeps other from happening. */
    after: function (events) { return {block: function (other) {}}; },
    /** events happen at most n times. */
    limit: function (events, n) {}
};
