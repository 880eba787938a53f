/*
 * seleniumRunCode.js: the browser side of SeleniumSession.runCode. The RunCode actuator puts the body of the
 * user's function and the data object in place of the two placeholders and runs the result in the browser;
 * the object returned here is read back (rtv_values, log, status, message).
 */
var __pvg_result = {rtv_values: {}, log: [], status: "ok", message: null};
var __pvg_stop = {};
var pvg = {
    data: __PVG__DATA_OBJECT__,
    rtv: {
        set: function (name, value) { __pvg_result.rtv_values[name] = value; }
    },
    log: function (message) { __pvg_result.log.push(String(message)); },
    success: function (message) { __pvg_result.status = "success"; __pvg_result.message = (message === undefined) ? null : String(message); throw __pvg_stop; },
    fail: function (message) { __pvg_result.status = "fail"; __pvg_result.message = String(message); throw __pvg_stop; },
    error: function (message) { __pvg_result.status = "error"; __pvg_result.message = String(message); throw __pvg_stop; }
};
try {
    (function (pvg) {
__PVG__FUNCTION_BODY_FROM_USER__
    })(pvg);
} catch (e) {
    if (e !== __pvg_stop) {
        __pvg_result.status = "error";
        __pvg_result.message = String(e);
    }
}
return __pvg_result;
