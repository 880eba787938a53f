/*
 * email: send mails over SMTP and read them over IMAPS (port 993).
 *
 *  const mail = EmailSession("alice", {
 *      smtp: {server: "smtp.example.com", port: 25, username: "alice", password: "secret"}, // to send; port and credentials optional
 *      imap: {server: "imap.example.com", username: "alice", password: "secret"},           // to read
 *      from: "alice@example.com"
 *  });
 *  mail.send({to: "bob@example.com, carol@example.com", subject: "Hello", body: "Hi all"});
 *  mail.read({subject: "Re: Hel+o", timeout: 10000, callback: function (m) { return m.body.indexOf("Hi") >= 0; }});
 *
 * read takes the latest mail whose whole subject matches the regular expression `subject`, waiting up to
 * `timeout` ms (default 10000); none -> fails with "No mail found". Optional: startDate, endDate (received
 * between), callback(m) with m.subject, m.date, m.from, m.body: return false or call pvg.fail(msg) to fail.
 * The callback must be a function(){}, not an arrow function.
 */
function EmailSession(name, settings) {
    return {
        send: function (mail) {
            sync({request: Event("Email " + name + ": send " + mail.subject, {
                lib: "email", type: "send", smtp: settings.smtp, from: settings.from,
                to: mail.to, subject: mail.subject, body: mail.body || ""
            })});
        },
        read: function (query) {
            const search = {subject: query.subject, choose: ":latest"};
            if (query.startDate !== undefined) search.startDate = query.startDate;
            if (query.endDate !== undefined) search.endDate = query.endDate;
            const data = {lib: "email", type: "read", imap: settings.imap, search: search,
                timeout: (query.timeout !== undefined) ? query.timeout : 10000};
            if (query.callback !== undefined) data.callback = query.callback;
            sync({request: Event("Email " + name + ": read " + query.subject, data)});
        }
    };
}
