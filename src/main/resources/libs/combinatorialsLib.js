/*
 * Combi: a combination of fields, each set to one of its values; the test runs cover the combinations.
 *
 *  const order = Combi(name)                - a combination (call at the top level or in a b-thread).
 *  order.field(fieldName, v1, v2, ...)      - adds a field and its values (or an array of values);
 *                                             returns the combination, so calls can be chained.
 *  const v = order.select()                 - in a b-thread: chooses a value for each field, in order,
 *                                             and returns them as {fieldName: value, ...}.
 *  order.bthread()                          - registers a b-thread that just makes the selection.
 *
 * Example:
 *  const order = Combi("order").field("size", "S", "M", "L").field("payment", "card", "cash");
 *  bthread("buy", function () { const v = order.select(); sync({request: Event("buy " + v.size)}); });
 *
 * Events: data {lib:"COMBI", combi, action:"start"} before the selection, {lib:"COMBI", combi,
 * action:"set", field, value} per field (value as a string), {lib:"COMBI", combi, action:"done"} after.
 * gen-book shows the selected values of each scenario in its header tables.
 */
function Combi(name) {
    const fields = [];
    const combi = {
        name: name,
        field: function (fieldName) {
            const values = Array.prototype.slice.call(arguments, 1);
            fields.push({name: fieldName, values: (values.length === 1 && Array.isArray(values[0])) ? values[0] : values});
            return combi;
        },
        select: function () {
            const selection = {};
            sync({request: Event("Combi " + name + ": start", {lib: "COMBI", combi: name, action: "start"})});
            // no sync inside a callback (it cannot capture the b-thread), no const in a loop (Rhino binds it once)
            for (let i = 0; i < fields.length; i++) {
                let f = fields[i];
                let events = f.values.map(function (v) {
                    return Event(name + "." + f.name + " = " + v, {lib: "COMBI", combi: name, action: "set", field: f.name, value: String(v)});
                });
                let chosen = sync({request: events});
                selection[f.name] = f.values[events.findIndex(function (e) { return e.equals(chosen); })];
            }
            sync({request: Event("Combi " + name + ": done", {lib: "COMBI", combi: name, action: "done"})});
            return selection;
        },
        bthread: function () {
            bthread("Combi " + name, function () {
                combi.select();
            });
            return combi;
        }
    };
    return combi;
}
