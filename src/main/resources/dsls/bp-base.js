/*
 * bp-base: the JavaScript base of every torrotro model. Loaded first in every b-program.
 *
 *  bthread(name, fn)            - register a b-thread.
 *  sync(statement)              - synchronize: {request, waitFor, block, interrupt}; returns the selected event.
 *  Event(name, data)            - an event (bp.Event).
 *  EventSet(name, predicate)    - an event set (bp.EventSet).
 *  anyNamed(name)               - an event set of all the events with that name.
 *  choose(name, v1, v2, ...)    - choose one of the values; returns it.
 *  select(name).from(v1, ...)   - same as choose.
 *  maybe(name)                  - choose true or false; returns it.
 *  inParallel(fn1, fn2, ...)    - run the functions as b-threads, continue when all are done.
 */
function bthread(name, fn) {
    bp.registerBThread(name, fn);
}

function sync(statement) {
    return bp.sync(statement);
}
sync.prototype = null; // no lazily made prototype in b-thread continuations: equal states compare equal

function Event(name, data) {
    return (data === undefined) ? bp.Event(name) : bp.Event(name, data);
}

function EventSet(name, predicate) {
    return bp.EventSet(name, predicate);
}

function anyNamed(name) {
    return new Packages.torrotro.bprogram.eventsets.AnyNamed(name);
}

function choose(name) {
    const values = Array.prototype.slice.call(arguments, 1);
    const events = values.map(function (v) {
        return bp.Event(name + ": " + v, {lib: "bp-base", type: "selection", name: name, value: v});
    });
    return bp.sync({request: events}).data.value;
}

function select(name) {
    return {
        from: function () {
            return choose.apply(null, [name].concat(Array.prototype.slice.call(arguments)));
        }
    };
}

function maybe(name) {
    const yes = bp.Event(name + "?: yes", {lib: "bp-base", type: "maybe", name: name, value: true});
    const no = bp.Event(name + "?: no", {lib: "bp-base", type: "maybe", name: name, value: false});
    return bp.sync({request: [yes, no]}).data.value;
}
choose.prototype = null; // as sync's
maybe.prototype = null;

var __pvg_inParallelCounter = 0;
function inParallel() {
    const id = ++__pvg_inParallelCounter;
    const fns = Array.prototype.slice.call(arguments);
    let ends = fns.map(function (fn, i) {
        const end = bp.Event("inParallel-" + id + "-" + i + " done", {lib: "bp-base", type: "inParallel-end", name: "inParallel-" + id});
        bp.registerBThread("inParallel-" + id + "-" + i, function () {
            fn();
            bp.sync({request: end});
        });
        return end;
    });
    while (ends.length > 0) {
        let done = bp.sync({waitFor: ends});
        ends = ends.filter(function (e) { return !e.equals(done); });
    }
}
