/*
 * ctx: a context of entities the model's b-threads act on. Entities live in the b-program store
 * (bp.store); queries are kept answered by the context's storage strategy after every event.
 *
 *  ctx.Entity(id, type, fields)         - a new entity: {id, type, ...fields}.
 *  ctx.populateContext([entities])      - puts entities in the context before the run (top level).
 *  ctx.insertEntity(e) / ctx.updateEntity(e) / ctx.removeEntity(e or id)
 *                                       - in a b-thread; takes effect when the b-thread syncs.
 *  ctx.getEntityById(id)                - the entity (as of the b-thread's last sync), or undefined.
 *  ctx.registerQuery(name, function (entity) { return boolean; })   - at the top level.
 *  ctx.runQuery(name)                   - the entities the query selects, by id.
 *  ctx.bthread(name, queryName, function (entity) {...})
 *                                       - a b-thread for each entity the query selects, started when
 *                                         the entity enters the query's answer.
 */
var ctx = (function () {
    const ENTITY = "CTX.Entity: ";
    const QUERY = "CTX.Query: ";
    const idOf = function (entityOrId) {
        return (typeof entityOrId === "object" && entityOrId !== null) ? entityOrId.id : entityOrId;
    };
    const queries = {};
    const answer = function (queryName) {
        if (!queries.hasOwnProperty(queryName)) {
            throw new Error("ctx: unknown query '" + queryName + "'");
        }
        const ids = bp.store.get(QUERY + queryName);
        const result = [];
        if (ids === null || ids === undefined) { // before the first step: answer it here
            bp.store.keys().toArray().forEach(function (key) {
                key = String(key);
                if (key.indexOf(ENTITY) === 0 && queries[queryName](bp.store.get(key))) result.push(key.substring(ENTITY.length));
            });
            return result.sort();
        }
        for (let i = 0; i < ids.size(); i++) result.push(String(ids.get(i)));
        return result;
    };
    const context = {
        Entity: function (id, type, fields) {
            const entity = {id: id, type: type};
            Object.keys(fields || {}).forEach(function (k) { entity[k] = fields[k]; });
            return entity;
        },
        populateContext: function (entities) {
            entities.forEach(function (e) { bp.store.put(ENTITY + e.id, e); });
        },
        insertEntity: function (entity) {
            bp.store.put(ENTITY + entity.id, entity);
        },
        removeEntity: function (entityOrId) {
            bp.store.remove(ENTITY + idOf(entityOrId));
        },
        getEntityById: function (id) {
            const entity = bp.store.get(ENTITY + id);
            return entity === null ? undefined : entity;
        },
        registerQuery: function (name, predicate) {
            queries[name] = predicate;
            ctx_proxy.registerQuery(name, predicate);
        },
        runQuery: function (queryName) {
            return answer(queryName).map(context.getEntityById).filter(function (e) { return e !== undefined; });
        },
        bthread: function (name, queryName, fn) {
            bthread(name, function () {
                let known = [];
                while (true) {
                    let ids = answer(queryName);
                    ids.filter(function (id) { return known.indexOf(id) < 0; }).forEach(function (id) {
                        const entity = context.getEntityById(id);
                        bp.registerBThread(name + ": " + id, function () { fn(entity); });
                    });
                    known = ids;
                    sync({waitFor: bp.all});
                }
            });
        }
    };
    context.updateEntity = context.insertEntity;
    return context;
})();
