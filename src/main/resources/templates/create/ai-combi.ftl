/*
 * The Combi API: a combination of fields, each set to one of its values.
 * A summary for AI code completion; this file is not loaded by torrotro.
 * Using Combi( in spec/js loads the library.
 *
 * Example:
 *   const order = Combi("order").field("size", "S", "M", "L").field("payment", "card", "cash");
 *   bthread("buy", function () {
 *       const v = order.select();
 *       sync({request: Event("Buy size " + v.size + ", pay by " + v.payment)});
 *   });
 */

/** A new combination called name. */
function Combi(name) {
    return {
        /** Adds a field and its values (or one array of values); returns the combination, for chaining. */
        field: function (fieldName, ...values) {},
        /** In a b-thread: chooses a value for each field, in order; returns {fieldName: value, ...}. */
        select: function () {},
        /** Registers a b-thread that only makes the selection; returns the combination. */
        bthread: function () {}
    };
}
