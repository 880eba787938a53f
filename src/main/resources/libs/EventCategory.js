/*
 * EventCategory: events grouped in named categories; analyze draws each category in its own colour.
 *
 *  const pay = EventCategory.create(name[, color])  - a category; color (e.g. "#AACCFF") is optional.
 *  pay.event(eventName[, value])                    - an event of the category, e.g.
 *                                                     sync({request: pay.event("Pay", 10)}).
 *  pay.any                                          - the event set of all the events of the category.
 *
 * Event data: {lib:"EventCategory", category, value?, color?}.
 */
var EventCategory = {
    create: function (name, color) {
        return {
            name: name,
            event: function (eventName, value) {
                const data = {lib: "EventCategory", category: name};
                if (value !== undefined) data.value = value;
                if (color !== undefined) data.color = color;
                return Event(eventName, data);
            },
            any: EventSet("EventCategory " + name, function (e) {
                return e.data !== null && e.data.lib === "EventCategory" && e.data.category == name;
            })
        };
    }
};
