/*
 * The bp-base API: the base of every torrotro model (spec/js/*.js).
 * A summary for AI code completion; this file is not loaded by torrotro.
 */

/** Registers a b-thread: a scenario that runs alongside the others. */
function bthread(name, fn) {}

/**
 * Synchronizes with the other b-threads and returns the selected event.
 * statement: {request: events, waitFor: events, block: events, interrupt: events}
 * (each an event, an event set or an array of them).
 * e.g. sync({request: Event("Login")}); sync({waitFor: anyNamed("Login"), block: Event("Logout")});
 */
function sync(statement) {}

/** An event, with an optional data object: Event("Add item", {item: "pen"}). */
function Event(name, data) {}

/** A set of events, given by a predicate: EventSet("big", function (e) { return e.data.size > 5; }). */
function EventSet(name, predicate) {}

/** The set of all events with that name. */
function anyNamed(name) {}

/** Chooses one of the values (each choice is an event) and returns it: choose("Color", "red", "blue"). */
function choose(name, ...values) {}

/** Same as choose: select("Color").from("red", "blue"). */
function select(name) {}

/** Chooses true or false (an event each) and returns it: if (maybe("Coupon")) { ... } */
function maybe(name) {}

/** Runs the functions as parallel b-threads and returns when all of them are done. */
function inParallel(...fns) {}
