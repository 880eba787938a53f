/*
 * Combies: the .combi files of spec/combies, each turned into Combi combinations that run as b-threads.
 *
 * A .combi file (lines; '#' starts a comment line):
 *   combi: order
 *   size: S, M, L
 *   payment: card, cash
 * "combi: NAME" starts a combination; each following "field: value, value, ..." line adds a field.
 * A file may hold several combinations.
 *
 *  Combies.register(text)  - parses a .combi text and registers one b-thread per combination
 *                            (called by the generated code of the combies library).
 */
var Combies = {
    register: function (text) {
        let combi = null;
        String(text).split(/\r?\n/).forEach(function (rawLine, index) {
            const line = rawLine.trim();
            if (line === "" || line.charAt(0) === "#") return;
            const colon = line.indexOf(":");
            if (colon < 1) throw new Error(".combi line " + (index + 1) + ": expected 'name: values', got '" + line + "'");
            const key = line.substring(0, colon).trim();
            const rest = line.substring(colon + 1).trim();
            if (key === "combi") {
                combi = Combi(rest).bthread();
            } else if (combi === null) {
                throw new Error(".combi line " + (index + 1) + ": 'combi: NAME' must come before the fields");
            } else {
                combi.field(key, rest.split(",").map(function (v) { return v.trim(); }).filter(function (v) { return v !== ""; }));
            }
        });
    }
};
