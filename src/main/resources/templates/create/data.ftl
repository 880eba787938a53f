/*
 * data.js: data the model uses. Every .js file in data/ is loaded
 * before the files in spec/, so the model can use these constants.
 */
const USERS = {
    alice: {name: "Alice", role: "admin"},
    bob: {name: "Bob", role: "editor"},
    carol: {name: "Carol", role: "guest"}
};
