/*
 * cli.js: runs command lines on this machine (summon: cli).
 *
 *  const sh = new CliSession("name", {workingDir: "...", environmentVariables: {...}, timeout: 30000});  // options optional
 *  sh.doExecute(command, options)
 *
 * command may be a pipeline ("ls -l | grep foo"); quote arguments with '..' or "..". Options (all optional, they
 * override the session's): workingDir (default: the project directory), environmentVariables,
 * timeout (ms to wait for the command to end; default 30000), callback.
 * callback: function (out) {...} (not an arrow function); out.exitCode, out.nextLine(), out.hasNextLine(),
 * out.nextLines(). Return true to pass, false to fail; pvg.rtv.set(name, value) stores a runtime value.
 * Without a callback, the step passes when the exit code is 0 and fails otherwise.
 */
function CliSession(name, options) {
    if (!(this instanceof CliSession)) {
        return new CliSession(name, options);
    }
    this.name = String(name);
    this.options = options || {};
}

function __pvg_cliExitCodeIsZero(out) {
    return out.exitCode == 0;
}

CliSession.prototype.doExecute = function (command, options) {
    options = options || {};
    // no bound function here: it stays in the b-thread's frame, and states holding one cannot be compared
    const self = this;
    const opt = function (o, k) { return (o[k] !== undefined) ? o[k] : self.options[k]; };
    const data = {
        lib: "CLI",
        command: String(command),
        waitForInMilliseconds: (opt(options, "timeout") !== undefined) ? opt(options, "timeout") : 30000,
        callback: (options.callback !== undefined) ? options.callback : __pvg_cliExitCodeIsZero
    };
    if (opt(options, "workingDir") !== undefined) {
        data.workingDir = String(opt(options, "workingDir"));
    }
    if (opt(options, "environmentVariables") !== undefined) {
        data.environmentVariables = opt(options, "environmentVariables");
    }
    return bp.sync({request: bp.Event(this.name + ": " + command, data)});
};
