/*
 * Constraints: rules on the order of the model's events. Each constraint is a b-thread that only
 * blocks and waits; it requests nothing. Events may be given as an event, an event set, an array of
 * them, or an event name (a string: every event of that name).
 *
 *  Constraints.block(E)                 - E never happens.
 *  Constraints.block(E).until(F)        - E does not happen before F has happened.
 *  Constraints.after(F).block(E)        - once F has happened, E never happens again.
 *  Constraints.limit(E, n)              - E happens at most n times.
 *
 * Declare constraints at the top level of a file (or in a b-thread, to apply from that point on).
 */
var Constraints = (function () {
    let counter = 0;
    const toEventSet = function (events) {
        if (typeof events === "string" || events instanceof java.lang.String) return anyNamed(events);
        if (Array.isArray(events)) return events.map(toEventSet);
        return events;
    };
    const describe = function (events) {
        return Array.isArray(events) ? events.map(describe).join(", ") : String(events);
    };
    const blockThread = function (blocked, opts) {
        bthread("Constraint " + (++counter) + ": block " + describe(blocked), function () {
            const block = toEventSet(blocked);
            if (opts.after) sync({waitFor: toEventSet(opts.after)});
            if (opts.until) {
                sync({waitFor: toEventSet(opts.until), block: block});
            } else {
                sync({block: block});
            }
        });
    };
    return {
        block: function (events) {
            const opts = {};
            blockThread(events, opts);
            return {
                until: function (untilEvents) {
                    opts.until = untilEvents;
                }
            };
        },
        after: function (afterEvents) {
            return {
                block: function (events) {
                    blockThread(events, {after: afterEvents});
                }
            };
        },
        limit: function (events, n) {
            bthread("Constraint " + (++counter) + ": at most " + n + " of " + describe(events), function () {
                const es = toEventSet(events);
                for (let i = 0; i < n; i++) sync({waitFor: es});
                sync({block: es});
            });
        }
    };
})();
