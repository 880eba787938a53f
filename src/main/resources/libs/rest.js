/*
 * rest.js: calls REST/HTTP services (summon: rest).
 *
 *  const api = new RESTSession("http://localhost:8080/api", "name", {headers: {...}});  // name, options optional
 *  api.get(path, params), api.post(path, params), api.put(path, params), api.patch(path, params),
 *  api.delete(path, params), api.head(path, params), api.options(path, params)
 *
 * params (all optional):
 *  headers                - an object; added to the session's headers.
 *  parameters             - an object; added to the query string.
 *  body                   - a string, or an object (sent as JSON).
 *  expectedResponseCodes  - an array of numbers; default: any 2xx code.
 *  callback               - function (response, rtv) {...} (not an arrow function). response.body, response.code,
 *                           response.headers, response.version. Return false (or call pvg.fail(msg)) to fail the
 *                           step; pvg.rtv.set(name, value) stores a runtime value.
 */
function RESTSession(baseUrl, name, options) {
    this.baseUrl = String(baseUrl);
    this.name = (name === undefined) ? this.baseUrl : String(name);
    this.settings = options || {};
}

RESTSession.prototype.doRequest = function (method, path, params) {
    params = params || {};
    const headers = {};
    const sessionHeaders = this.settings.headers || {};
    const paramHeaders = params.headers || {};
    for (let k in sessionHeaders) {
        headers[k] = sessionHeaders[k];
    }
    for (let k in paramHeaders) {
        headers[k] = paramHeaders[k];
    }
    const data = {
        lib: "REST",
        url: this.baseUrl + ((path === undefined) ? "" : String(path)),
        method: method,
        headers: headers,
        parameters: params.parameters || {},
        expectedResponseCodes: params.expectedResponseCodes || []
    };
    if (params.body !== undefined) {
        if (typeof params.body === "string") {
            data.body = params.body;
        } else {
            data.body = JSON.stringify(params.body);
            if (headers["Content-Type"] === undefined) {
                headers["Content-Type"] = "application/json";
            }
        }
    }
    if (params.callback !== undefined) {
        data.callback = params.callback;
    }
    return bp.sync({request: bp.Event(this.name + ": " + method + " " + ((path === undefined) ? "" : path), data)});
};

RESTSession.prototype.get = function (path, params) { return this.doRequest("GET", path, params); };
RESTSession.prototype.post = function (path, params) { return this.doRequest("POST", path, params); };
RESTSession.prototype.put = function (path, params) { return this.doRequest("PUT", path, params); };
RESTSession.prototype.patch = function (path, params) { return this.doRequest("PATCH", path, params); };
RESTSession.prototype["delete"] = function (path, params) { return this.doRequest("DELETE", path, params); };
RESTSession.prototype.head = function (path, params) { return this.doRequest("HEAD", path, params); };
RESTSession.prototype.options = function (path, params) { return this.doRequest("OPTIONS", path, params); };
