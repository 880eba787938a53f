/*
 * Story-lines: the DSL of the project files whose names end in "story.js" or "plotlines.js".
 *
 *  story(name, fn)       - a story: a b-thread running fn.
 *  action(name [, fn])   - a high-level action of a story: the event "StartSession <name>", then fn()
 *                          (the action's own steps, if any), then the event "EndOfAction <name>".
 *  step(name)            - a low-level step: the event "<name>".
 *
 * The events carry {lib:"story-lines", highLevel, name}, and come before the events of other libraries.
 */
function story(name, fn) {
    bp.registerBThread(name, fn);
}

function action(name, fn) {
    var data = {lib: "story-lines", highLevel: true, name: name};
    bp.sync({request: bp.Event("StartSession " + name, data)});
    if (fn) {
        fn();
    }
    bp.sync({request: bp.Event("EndOfAction " + name, data)});
}

function step(name) {
    bp.sync({request: bp.Event(name, {lib: "story-lines", highLevel: false, name: name})});
}
