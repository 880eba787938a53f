/*
 * ensemble-code.js: how `ensemble` picks a good test suite from the samples.
 * Meta-spec code: it is loaded for the tools, not for running the model.
 */

/**
 * Ranks a test suite (used by the genetic and brute-force optimizers); higher is better.
 * @param ensemble an array of scenarios, each an array of events (with .name and .data).
 * @returns a number: here, how many different events the suite covers.
 */
function rankingFunction(ensemble) {
    const covered = {};
    for (let i = 0; i < ensemble.length; i++) {
        for (let j = 0; j < ensemble[i].length; j++) {
            covered[String(ensemble[i][j].name)] = true;
        }
    }
    return Object.keys(covered).length;
}

/**
 * Goals for `ensemble -a goals`: an array of goals, each an array of event sets.
 * A goal is met by a scenario that has an event in every one of its sets.
 */
function makeGoals() {
    const goals = [];
    Object.keys(USERS).forEach(function (id) {
        goals.push([Event("Wave at " + USERS[id].name)]);
        goals.push([Event("Goodbye " + USERS[id].name)]);
    });
    return goals;
}
