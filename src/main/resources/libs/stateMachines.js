/*
 * StateMachines: a state machine runs as a b-thread; entering a state is an event named after the state.
 *
 *  const door = StateMachine(name, transitions[, options])
 *      transitions: {state: [next states], ...}; the first state is the initial one (or options.initial);
 *      a state with no next states (or not listed) is final: the machine is done there.
 *      options.color: the colour analyze draws this machine's events with.
 *  door.state(stateName)  - the event set of entering that state (to sync on it from other b-threads).
 *
 * Example:  StateMachine("Door", {closed: ["open", "locked"], open: ["closed"], locked: ["closed", "broken"]});
 * Event data: {lib:"StateMachines", machineName, action:"start"|"enter"|"done", color}.
 */
function StateMachine(name, transitions, options) {
    options = options || {};
    const color = options.color || "#f1e6ff";
    const initial = options.initial || Object.keys(transitions)[0];
    const nextStates = function (state) {
        return transitions[state] || [];
    };
    const enter = function (state, action) {
        return Event(state, {lib: "StateMachines", machineName: name, action: action, color: color});
    };
    const actionOf = function (state) {
        return nextStates(state).length === 0 ? "done" : "enter";
    };
    bthread("StateMachine " + name, function () {
        let state = initial;
        sync({request: enter(state, nextStates(state).length === 0 ? "done" : "start")});
        while (nextStates(state).length > 0) {
            state = sync({request: nextStates(state).map(function (s) { return enter(s, actionOf(s)); })}).name;
        }
    });
    return {
        name: name,
        state: function (stateName) {
            return EventSet(name + " enters " + stateName, function (e) {
                return e.name == stateName && e.data !== null && e.data.lib === "StateMachines" && e.data.machineName == name;
            });
        }
    };
}
