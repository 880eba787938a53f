/*
 * ScenarioUtils: the metadata of a scenario (a run), loaded second in every b-program.
 *
 *  ScenarioUtils.addMetadata(scenario) - the default metadata function (scenario.generator.metadata).
 *      Called with the Java torrotro.scenarios.Scenario after each run. Titles the scenario after the
 *      choices made in it (choose/select/maybe of bp-base) and tags it with each choice (key: the choice
 *      name, value: the chosen value). A scenario with no choices is titled by its number of events.
 *
 * A project can name a function of its own in config/provengo.yml:
 *      scenario:
 *        generator:
 *          metadata: myMetadata
 */
var ScenarioUtils = {
    addMetadata: function (scenario) {
        var events = scenario.getEvents();
        var choices = [];
        for (var i = 0; i < events.size(); i++) {
            var data = events.get(i).getData();
            if (data !== null && typeof data === "object" && String(data.lib) === "bp-base"
                    && (String(data.type) === "selection" || String(data.type) === "maybe")) {
                var value = String(data.value);
                choices.push(data.name + ": " + value);
                scenario.addTag(String(data.name), value);
            }
        }
        scenario.setTitle(choices.length > 0 ? choices.join(", ") : events.size() + " events");
    }
};
