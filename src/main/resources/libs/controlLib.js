/*
 * controlLib.js: controls the test run itself (summon: ctrl).
 *
 *  Ctrl.sleep(ms)          - wait ms milliseconds (a number, or an "@{..}" expression that gives one).
 *  Ctrl.pause(message)     - show the message and wait for <enter> (skipped in batch mode).
 *  Ctrl.marker(text)       - write a marker line to the run log.
 *  Ctrl.placeholder(text)  - write a placeholder line to the run log (a step still to be written).
 */
var Ctrl = {
    sleep: function (ms) {
        return bp.sync({request: bp.Event("Ctrl.sleep " + ms, {lib: "Ctrl", verb: "sleep", value: ms})});
    },
    pause: function (message) {
        return bp.sync({request: bp.Event("Ctrl.pause", {lib: "Ctrl", verb: "pause", value: (message === undefined) ? "" : message})});
    },
    marker: function (text) {
        return bp.sync({request: bp.Event("Ctrl.marker " + text, {lib: "Ctrl", verb: "marker", value: text})});
    },
    placeholder: function (text) {
        return bp.sync({request: bp.Event("Ctrl.placeholder " + text, {lib: "Ctrl", verb: "placeholder", value: text})});
    }
};
