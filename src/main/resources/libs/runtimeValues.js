/*
 * runtimeValues.js: values that exist only while a test runs (summon: rtv).
 * The fields of any actuated event may refer to them as @{name} (or @{any js expression}).
 *
 *  rtv.store(name, value)          - store a value (value may itself use @{..}).
 *  rtv.log(text, level)            - log a text; level is "info" (default), "fine", "warn" or "error".
 *  rtv.eq(v1, v2)                  - assert v1 == v2 (e.g. rtv.eq("@{count}", 3)).
 *  rtv.lt(v1, v2), rtv.le(v1, v2)  - assert v1 < v2, v1 <= v2.
 *  rtv.predicate(v1, v2, fn)       - assert fn(v1, v2) is true; fn must be a function(){} (not an arrow function).
 *  rtv.run(fn)                     - run fn during the test; in fn, pvg.rtv.set(name, value) and pvg.rtv.get(name)
 *                                    reach the runtime values, pvg.success(), pvg.fail(msg), pvg.error(msg) end the step.
 */
var rtv = {
    store: function (name, value) {
        return bp.sync({request: bp.Event("rtv.store " + name, {lib: "RTV", type: "store", name: name, value: value})});
    },
    log: function (text, level) {
        return bp.sync({request: bp.Event("rtv.log " + text, {lib: "RTV", type: "log", log: text, logLevel: (level === undefined) ? "info" : level})});
    },
    eq: function (v1, v2) {
        return bp.sync({request: bp.Event("rtv.eq " + v1 + " == " + v2, {lib: "RTV", type: "Eq", v1: v1, v2: v2})});
    },
    lt: function (v1, v2) {
        return bp.sync({request: bp.Event("rtv.lt " + v1 + " < " + v2, {lib: "RTV", type: "Lt", v1: v1, v2: v2})});
    },
    le: function (v1, v2) {
        return bp.sync({request: bp.Event("rtv.le " + v1 + " <= " + v2, {lib: "RTV", type: "Le", v1: v1, v2: v2})});
    },
    predicate: function (v1, v2, fn) {
        return bp.sync({request: bp.Event("rtv.predicate " + v1 + ", " + v2, {lib: "RTV", type: "predicate", v1: v1, v2: v2, predicate: fn})});
    },
    run: function (fn) {
        return bp.sync({request: bp.Event("rtv.run", {lib: "RTV", type: "run", run: fn})});
    }
};
