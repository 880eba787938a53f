/*
 * hello-world.js: a first model, on the bp-base API (see config/ai/bp-base.js).
 * Each b-thread is a scenario; torrotro runs them together, one event at a time.
 */

bthread("Hello", function () {
    sync({request: Event("Hello")});
});

bthread("World", function () {
    sync({request: Event("World")});
});

// Rules are b-threads too: no "World" before "Hello".
bthread("Hello before World", function () {
    sync({waitFor: Event("Hello"), block: Event("World")});
});

// Choices make different scenarios, for sample, ensemble and analyze to explore.
bthread("Greet a user", function () {
    sync({waitFor: Event("World")});
    const user = USERS[choose("User", "alice", "bob", "carol")];
    if (maybe("Wave")) {
        sync({request: Event("Wave at " + user.name)});
    }
    sync({request: Event("Goodbye " + user.name)});
});
