/*
 * selenium.js: drives web browsers through a Selenium server (summon: selenium).
 * The browser and the server come from the configuration (selenium.browser, selenium.server).
 *
 *  const s = new SeleniumSession("name");
 *
 * Selectors are xpath ("//button", or "xpath:://button") or css ("css::#id"). A selector may also be an array of
 * selectors: the first one that finds an element is used. Timeouts are in milliseconds.
 *
 *  s.start(url)                           - open a browser at url (or the first url of an array that loads).
 *  s.click(selector, timeout)             - click (waits up to timeout for the element to be clickable, if given).
 *  s.doubleClick(selector, timeout), s.contextClick(selector), s.moveToElement(selector)
 *  s.writeText(selector, text, clearBeforeWrite)
 *  s.clear(selector), s.pressShiftTab(selector)
 *  s.assertText(selector, text, modifiers) - the element's value (or text) must match text; modifiers is an array
 *                                           of TextAssertions (e.g. [TextAssertions.IgnoreCase]).
 *  s.assertNotEditable(selector)
 *  s.checkNonExistence(selector, timeout), s.waitForVisibility(selector, timeout),
 *  s.waitForInvisibility(selector, timeout), s.waitForClickability(selector, timeout)
 *  s.selectByValue(selector, value), s.selectByVisibleText(selector, text)
 *  s.store(selector, name)                - store the element's text as the runtime value name (use as @{name}).
 *  s.putPropertyInDom(selector, property)
 *  s.uploadFiles(selector, files)         - files: a path or an array of paths, relative to the project.
 *  s.switchFrame(selector)                - enter an iframe; s.switchFrame("Main Frame") goes back to the page.
 *  s.switchTab(tabIndex, timeout)
 *  s.scroll(target, options)              - target: "TOP", "BOTTOM", "TO_ELEMENT", "BY_AMOUNT" or "FROM_ORIGIN";
 *                                           options: {selector ("viewport" for the window), deltaX, deltaY,
 *                                           offsetX, offsetY}.
 *  s.acceptAlert(promptText, timeout), s.dismissAlert(timeout)
 *  s.sleep(ms)
 *  s.runCode(function () {...}, data)     - run the function's body in the browser. There, pvg.data is data,
 *                                           pvg.rtv.set(name, value) stores a runtime value, pvg.log(message) logs,
 *                                           pvg.success(message), pvg.fail(message), pvg.error(message) end it.
 *  s.back(), s.forward(), s.refresh(), s.takeScreenshot()
 *  s.close()                              - close the current window; s.quit() ends the session.
 */
function SeleniumSession(name) {
    this.name = name;
}

var __pvg_seleniumScrollTargets = {TOP: "TOP", BOTTOM: "BOTTOM", TO_ELEMENT: "TO_ELEMENT", BY_AMOUNT: "BY_AMOUNT", FROM_ORIGIN: "FROM_ORIGIN"};
var __pvg_seleniumDefaultTimeout = 5000;

function __pvg_seleniumSelectors(selector) {
    return (Array.isArray(selector) ? selector : [selector]).map(function (s) { return String(s); });
}

SeleniumSession.prototype.doAction = function (type, detail, fields) {
    const data = {lib: "Selenium", type: type, session: String(this.name)};
    for (let k in fields) {
        if (fields[k] !== undefined) {
            data[k] = fields[k];
        }
    }
    const name = type + " (" + this.name + ")" + ((detail === undefined) ? "" : "[" + detail + "]");
    return bp.sync({request: bp.Event(name, data)});
};

SeleniumSession.prototype.doSelectorAction = function (type, selector, fields) {
    const selectors = __pvg_seleniumSelectors(selector);
    fields = fields || {};
    fields.selectors = selectors;
    return this.doAction(type, selectors.join(" | "), fields);
};

SeleniumSession.prototype.start = function (url) {
    return this.doSelectorAction("StartSession", url);
};
SeleniumSession.prototype.click = function (selector, timeout) {
    return this.doSelectorAction("Click", selector, {timeout: timeout});
};
SeleniumSession.prototype.doubleClick = function (selector, timeout) {
    return this.doSelectorAction("DoubleClick", selector, {timeout: timeout});
};
SeleniumSession.prototype.contextClick = function (selector) {
    return this.doSelectorAction("ContextClick", selector);
};
SeleniumSession.prototype.moveToElement = function (selector) {
    return this.doSelectorAction("MoveToElement", selector);
};
SeleniumSession.prototype.writeText = function (selector, text, clearBeforeWrite) {
    return this.doSelectorAction("WriteText", selector, {text: String(text), clearBeforeWrite: clearBeforeWrite === true});
};
SeleniumSession.prototype.clear = function (selector) {
    return this.doSelectorAction("Clear", selector);
};
SeleniumSession.prototype.pressShiftTab = function (selector) {
    return this.doSelectorAction("PressShiftTabKey", selector);
};
SeleniumSession.prototype.assertText = function (selector, text, modifiers) {
    return this.doSelectorAction("AssertText", selector, {text: String(text),
        modifiers: (modifiers || []).map(function (m) { return String(m); })});
};
SeleniumSession.prototype.assertNotEditable = function (selector) {
    return this.doSelectorAction("AssertNotEditable", selector);
};
SeleniumSession.prototype.checkNonExistence = function (selector, timeout) {
    return this.doSelectorAction("CheckNonExistence", selector, {timeout: timeout});
};
SeleniumSession.prototype.waitForVisibility = function (selector, timeout) {
    return this.doSelectorAction("WaitForVisibility", selector, {timeout: timeout});
};
SeleniumSession.prototype.waitForInvisibility = function (selector, timeout) {
    return this.doSelectorAction("WaitForInvisibility", selector, {timeout: timeout});
};
SeleniumSession.prototype.waitForClickability = function (selector, timeout) {
    return this.doSelectorAction("WaitForClickability", selector, {timeout: timeout});
};
SeleniumSession.prototype.selectByValue = function (selector, value) {
    return this.doSelectorAction("SelectByValue", selector, {value: String(value)});
};
SeleniumSession.prototype.selectByVisibleText = function (selector, text) {
    return this.doSelectorAction("SelectByVisibleText", selector, {text: String(text)});
};
SeleniumSession.prototype.store = function (selector, name) {
    return this.doSelectorAction("Store", selector, {name: String(name)});
};
SeleniumSession.prototype.putPropertyInDom = function (selector, property) {
    return this.doSelectorAction("PutPropertyInDom", selector, {property: String(property)});
};
SeleniumSession.prototype.uploadFiles = function (selector, files) {
    return this.doSelectorAction("FileUpload", selector, {files: __pvg_seleniumSelectors(files)});
};
SeleniumSession.prototype.switchFrame = function (selector) {
    return this.doSelectorAction("SwitchFrame", selector);
};
SeleniumSession.prototype.switchTab = function (tabIndex, timeout) {
    return this.doAction("SwitchTab", String(tabIndex), {tabIndex: String(Math.floor(tabIndex)), timeout: timeout});
};
SeleniumSession.prototype.scroll = function (target, options) {
    options = options || {};
    const fields = {target: __pvg_seleniumScrollTargets[String(target).toUpperCase()]};
    if (fields.target === undefined) {
        throw new Error("Unknown scroll target '" + target + "'; use one of " + Object.keys(__pvg_seleniumScrollTargets).join(", "));
    }
    ["deltaX", "deltaY", "offsetX", "offsetY"].forEach(function (k) {
        if (options[k] !== undefined) {
            fields[k] = String(Math.round(options[k]));
        }
    });
    if (options.selector !== undefined) {
        return this.doSelectorAction("Scroll", options.selector, fields);
    }
    return this.doAction("Scroll", fields.target, fields);
};
SeleniumSession.prototype.acceptAlert = function (promptText, timeout) {
    return this.doAction("HandleAlert", "accept", {action: "ACCEPT", promptText: (promptText === undefined) ? undefined : String(promptText),
        timeout: (timeout === undefined) ? __pvg_seleniumDefaultTimeout : timeout});
};
SeleniumSession.prototype.dismissAlert = function (timeout) {
    return this.doAction("HandleAlert", "dismiss", {action: "DISMISS",
        timeout: (timeout === undefined) ? __pvg_seleniumDefaultTimeout : timeout});
};
SeleniumSession.prototype.sleep = function (ms) {
    return this.doAction("Sleep", ms + " ms", {timeout: ms, text: String(ms)});
};
SeleniumSession.prototype.runCode = function (code, data) {
    return this.doAction("RunCode", undefined, {code: code, data: (data === undefined) ? undefined : JSON.stringify(data)});
};
SeleniumSession.prototype.back = function () {
    return this.doAction("Back");
};
SeleniumSession.prototype.forward = function () {
    return this.doAction("Forward");
};
SeleniumSession.prototype.refresh = function () {
    return this.doAction("Refresh");
};
SeleniumSession.prototype.takeScreenshot = function () {
    return this.doAction("TakeScreenshot");
};
SeleniumSession.prototype.close = function () {
    return this.doAction("CloseSession");
};
SeleniumSession.prototype.quit = function () {
    return this.doAction("QuitSession");
};
