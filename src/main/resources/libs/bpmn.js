/*
 * Bpmn: runs the BPMN diagrams of spec/bpmn as b-threads. Each .bpmn file is compiled to a graph
 * `Bpmn(diagramName)` (diagramName = the file name without ".bpmn"), built by the add* calls below.
 * A diagram runs once started: list its file name in the config key bpmn.auto-start, or call
 *
 *  Bpmn.start(diagramName)  - start the diagram (at the top level of a JS file, or in a b-thread).
 *
 * Each node is a b-thread that holds the tokens it received and requests its event: start events,
 * tasks, throw/catch events and end events (type "done") fire once per token; a parallel gateway waits
 * for a token on every incoming flow and passes one on every outgoing flow; an exclusive gateway chooses
 * one outgoing flow, an inclusive gateway a non-empty set of them (one event per choice, named
 * "gateway: target"); an inclusive gateway joins the tokens that arrived once none is left upstream.
 *
 * Event data: {lib:"bpmn", type, bpmn:diagramName, id:nodeId, to?:[chosen target ids]}, type one of
 * start, task, throw, catch, parallel, exclusive, inclusive, done.
 */
function Bpmn(graphName) {
    const nodes = {};
    const order = [];
    let started = false;

    const add = function (type) {
        return function (id, props) {
            props = props || {};
            const defined = function (ids) {
                return (ids || []).filter(function (x) { return x !== undefined; });
            };
            nodes[id] = {
                id: id,
                type: type,
                label: (props.xmlName !== undefined && String(props.xmlName).trim() !== "") ? props.xmlName : id,
                incoming: defined(props.incomingEdges),
                outgoing: props.outgoingEdges === undefined ? undefined : defined(props.outgoingEdges),
                inclusive: (props.inclusive || []).map(function (g) { return g.id; }).filter(function (g) { return g !== id; })
            };
            order.push(id);
        };
    };

    const isGraphEvent = function (e) {
        return e.data !== null && e.data !== undefined && e.data.lib == "bpmn" && e.data.bpmn == graphName;
    };

    const eventData = function (node, to) {
        const data = {lib: "bpmn", type: node.type, bpmn: graphName, id: node.id};
        if (to !== undefined) data.to = to;
        return data;
    };

    const subsets = function (items) {
        let result = [[]];
        items.forEach(function (item) {
            result = result.concat(result.map(function (s) { return s.concat([item]); }));
        });
        return result.slice(1);
    };

    const fireEvents = function (node) {
        const targets = node.outgoing;
        const label = function (id) { return nodes[id] ? nodes[id].label : id; };
        if (node.type === "exclusive" && targets.length > 1) {
            return targets.map(function (t) {
                return Event(node.label + ": " + label(t), eventData(node, [t]));
            });
        }
        if (node.type === "inclusive" && targets.length > 1) {
            return subsets(targets).map(function (ts) {
                return Event(node.label + ": " + ts.map(label).join(" + "), eventData(node, ts));
            });
        }
        return [Event(node.label, eventData(node))];
    };

    const runNode = function (node) {
        bthread("bpmn " + graphName + ": " + node.id, function () {
            const tokens = node.incoming.map(function () { return 0; });
            let startToken = node.type === "start" ? 1 : 0;
            const delivers = function (e, i) {
                return isGraphEvent(e) && e.data.id == node.incoming[i] &&
                    (!e.data.to || Array.prototype.indexOf.call(e.data.to, node.id) >= 0);
            };
            const tokenIn = EventSet("token to " + node.id, function (e) {
                return node.incoming.some(function (s, i) { return delivers(e, i); });
            });
            const upstreamJoins = EventSet("joins waiting for " + node.id, function (e) {
                return isGraphEvent(e) && node.inclusive.indexOf(String(e.data.id)) >= 0;
            });
            const has = function (n) { return n > 0; };
            const myEvents = fireEvents(node);
            while (true) {
                let ready = startToken > 0 || (node.type === "parallel"
                    ? tokens.length > 0 && tokens.every(has) : tokens.some(has));
                if (!ready && node.incoming.length === 0) break;
                let stmt = {waitFor: tokenIn};
                if (ready) stmt.request = myEvents;
                if ((startToken > 0 || tokens.some(has)) && node.inclusive.length > 0) stmt.block = upstreamJoins;
                let e = sync(stmt);
                if (isGraphEvent(e) && e.data.id == node.id) {
                    if (startToken > 0) {
                        startToken--;
                    } else if (node.type === "parallel") {
                        tokens.forEach(function (n, i) { tokens[i]--; });
                    } else if (node.type === "inclusive") {
                        tokens.forEach(function (n, i) { tokens[i] = 0; });
                    } else {
                        tokens[tokens.findIndex(has)]--;
                    }
                }
                node.incoming.forEach(function (s, i) {
                    if (delivers(e, i)) tokens[i]++;
                });
            }
        });
    };

    const graph = {
        addStartEvent: add("start"),
        addActivity: add("task"),
        addThrowEvent: add("throw"),
        addIntermediateCatchEvent: add("catch"),
        addParallelGateway: add("parallel"),
        addExclusiveGateway: add("exclusive"),
        addInclusiveGateway: add("inclusive"),
        addDoneEvent: add("done"),
        doStart: function () {
            if (started) return;
            started = true;
            order.forEach(function (id) {
                const node = nodes[id];
                if (node.outgoing === undefined) {
                    node.outgoing = order.filter(function (other) { return nodes[other].incoming.indexOf(id) >= 0; });
                }
            });
            order.forEach(function (id) { runNode(nodes[id]); });
        }
    };
    Bpmn.graphs[graphName] = graph;
    return graph;
}

Bpmn.graphs = {};

Bpmn.start = function (diagramName) {
    const graph = Bpmn.graphs[diagramName];
    if (graph === undefined) {
        throw new Error("No BPMN diagram named '" + diagramName + "' (known: " + Object.keys(Bpmn.graphs).join(", ") + ")");
    }
    graph.doStart();
};
