/*
 * TN5250 (AS400): drive an AS400 terminal through the terminal server at tn5250.server (--tn5250, default
 * http://localhost:8421/). Without the vendor's server, the stand-in torrotro.stubs.Tn5250Server serves one
 * 24x80 screen (keys: enter, backspace, clear).
 *
 *  const term = Tn5250Session("as400.example.com");
 *  term.connect();
 *  term.type("QSECOFR");
 *  term.press("enter");
 *  term.assertScreen("QSECOFR", [TextAssertions.Contains]);   // the whole screen, rows ended by new lines
 *  term.assertField(1, 1, 12, "Connected to");                // row, column (from 1), length
 *
 * Modifiers (optional): Negate, Regex, Trim, IgnoreWhiteSpace, IgnoreCase, Contains.
 */
function Tn5250Session(host) {
    function act(name, data) {
        sync({request: Event("TN5250: " + name, data)});
    }
    return {
        connect: function () {
            act("connect " + host, {lib: "TN5250", type: "connect", host: host});
        },
        type: function (text) {
            act("type " + text, {lib: "TN5250", type: "type", text: text});
        },
        press: function (key) {
            act("press " + key, {lib: "TN5250", type: "key", key: key});
        },
        assertScreen: function (text, modifiers) {
            act("assert screen " + text, {lib: "TN5250", type: "assertScreen", text: text, modifiers: modifiers || []});
        },
        assertField: function (row, column, length, text, modifiers) {
            act("assert field (" + row + "," + column + ") " + text,
                {lib: "TN5250", type: "assertField", row: row, column: column, length: length, text: text, modifiers: modifiers || []});
        }
    };
}
