/*
 * Reads one email over IMAPS for a BProgram event and turns it into an ActuationSummary. actuate
 * connects with the imap credentials from the event data, opens INBOX read-only and builds a
 * received-date search. It then polls until a message matching the optional subject regex appears
 * or the timeout passes. processMessages takes the newest match and attaches its text as a log
 * artifact. If the data holds a JavaScript callback, it runs it on a map of the message, and a
 * false return marks the actuation failed.
 */
package torrotro.libraries.email;

import il.ac.bgu.cs.bp.bpjs.BPjs;
import il.ac.bgu.cs.bp.bpjs.model.BProgram;

import java.io.IOException;
import java.text.ParseException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.stream.Stream;

import javax.mail.AuthenticationFailedException;
import javax.mail.BodyPart;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.MimeMultipart;
import javax.mail.search.AndTerm;
import javax.mail.search.ComparisonTerm;
import javax.mail.search.ReceivedDateTerm;
import javax.mail.search.SearchTerm;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeFunction;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;

import torrotro.Main;
import torrotro.bprogram.Actuator;
import torrotro.bprogram.StopActuationException;
import torrotro.libraries.PvgJsProxy;
import torrotro.reports.ActuationSummary;
import torrotro.reports.ExecutionResult;
import torrotro.reports.LoggerArtifact;
import torrotro.util.DateTimeUtils;

public class ReadMailActuator {
    /**
     * Event data object; the keys read are timeout, imap (server, username, password), search
     * (startDate, endDate, subject, choose) and callback.
     */
    private final NativeObject data;

    public ReadMailActuator(NativeObject data) {
        this.data = data;
    }

    public Optional<ActuationSummary> actuate(BProgram bp) {
        LocalDateTime startTime = LocalDateTime.now();
        // Stays null if session setup or connection fails, so the finally block only closes a
        // store that was obtained.
        Store store = null;
        Optional<ActuationSummary> output;
        try {
            Session session = createSession();
            store = connectToStore(session);
            Folder inbox = openInbox(store);
            SearchTerm searchTerm = buildSearchTerm();
            // With a zero timeout the loop never runs, so this empty list reaches processMessages
            // and yields the "No mail found" failure.
            List<Message> messages = List.of();
            // Timeout is in milliseconds and must arrive as a Double; the division truncates, so
            // 2500 becomes 2.5 and then 2 seconds. A non-Double value throws ClassCastException
            // and ends in the general catch.
            long seconds = (long)((Double)data.get("timeout")/1000);
            LocalDateTime timeLimit = startTime.plusSeconds(seconds);
            // Poll the inbox until a matching message arrives or the timeout passes
            while (timeLimit.isAfter(LocalDateTime.now()) && messages.isEmpty()) {
                // Each pass issues a fresh server search, so newly arrived mail is picked up.
                messages = findMessage(inbox, searchTerm);
            }

            output = processMessages(messages, bp);

        } catch (AuthenticationFailedException e) {
            // Must stay ahead of the general Exception catch, which would otherwise take this
            // MessagingException subclass first.
            Main.log.error("Authentication Failed, please verify username and password");
            output = Optional.of(ActuationSummary.error(e, "Authentication Failed. " + e.getMessage()));
        } catch (StopActuationException e) {
            // The stop exception carries a ready-made summary, which is returned unchanged.
            output = Optional.of(e.getActuationSummary());
        } catch (Exception e) {
            Main.log.error("Failed to read emails: " + e.getMessage());
            output = Optional.of(ActuationSummary.error(e, "Failed to retrieve emails: " + e.getMessage()));
        } finally {
            if (store != null) {
                try {
                    store.close();
                } catch (MessagingException e) {
                    Main.log.error("Failed to close email session because: " + e.getMessage());
                    // A close failure replaces whatever summary was produced, including a
                    // successful one.
                    output = Optional.of(ActuationSummary.error(e, "Failed to retrieve emails: " + e.getMessage()));
                }
            }
        }
        return output;
    }

    private Session createSession() {
        // Create properties for IMAP connection
        Properties props = new Properties();
        // Selects IMAP over SSL; getStore() with no argument then uses this protocol.
        props.put("mail.store.protocol", "imaps");
        // Create a session
        return Session.getInstance(props, null);
    }

    private Store connectToStore(Session session) throws MessagingException {
        // A missing server, username or password makes toString throw, which ends in the general
        // failure summary.
        NativeObject imapData = (NativeObject)get("imap");
        String server = imapData.get("server").toString();
        String username = imapData.get("username").toString();
        String password = imapData.get("password").toString();

        Store store = session.getStore();
        store.connect(server, username, password);
        return store;
    }

    private Folder openInbox(Store store) throws MessagingException {
        Folder inbox = store.getFolder("INBOX");
        // Read-only, so the folder cannot be modified through this handle.
        inbox.open(Folder.READ_ONLY);
        return inbox;
    }

    private Object get(String key) {
        return data.get(key);
    }

    private SearchTerm buildSearchTerm() throws ParseException {
        // Base term matches every message, so with no dates the search returns the whole inbox,
        // and date bounds can be stacked on it with AndTerm.
        SearchTerm searchTerm = new SearchTerm() {
            @Override
            public boolean match(Message msg) {
                return true;
            }
        };

        NativeObject searchProperties = (NativeObject)get("search");
        // A null date skips that bound. Parse errors from DateTimeUtils propagate as
        // ParseException to the general catch in actuate.
        Date startDate = searchProperties.get("startDate") == null
                ? null
                : DateTimeUtils.parseDate(searchProperties.get("startDate").toString());
        Date endDate = searchProperties.get("endDate") == null
                ? null
                : DateTimeUtils.parseDate(searchProperties.get("endDate").toString());

        if (startDate != null) {
            // GE and LE are inclusive, so giving both dates keeps messages received from startDate
            // through endDate.
            searchTerm = new AndTerm(searchTerm, new ReceivedDateTerm(ComparisonTerm.GE, startDate));
        }
        if (endDate != null) {
            searchTerm = new AndTerm(searchTerm, new ReceivedDateTerm(ComparisonTerm.LE, endDate));
        }

        return searchTerm;
    }

    private List<Message> findMessage(Folder inbox, SearchTerm searchTerm) throws MessagingException {
        Message[] allMessages = inbox.search(searchTerm);

        // Null when no subject is given, which disables subject filtering in matchesMailTitle.
        String subject = Objects.toString(((NativeObject)get("search")).get("subject"), null);

        Stream<Message> sortedMessage = Arrays.stream(allMessages)
                .sorted(Comparator.comparing((Message message) -> {
                            try {
                                return message.getReceivedDate();
                            } catch (MessagingException e) {
                                Main.log.warn("Message received date invalid because: " + e.getMessage());
                                // An unreadable date is replaced by midnight 1970-01-01 at offset
                                // -18:00, so such messages sort after dated ones.
                                return Date.from(LocalDate.parse("1970-01-01").atStartOfDay(ZoneOffset.MIN).toInstant());
                            }
                        })
                        .reversed())
                .filter(message -> {
                    try {
                        return matchesMailTitle(message, subject);
                    } catch (MessagingException e) {
                        Main.log.warn("Message subject invalid because: " + e.getMessage());
                        return false;
                    }
                });

        NativeObject searchProperties = (NativeObject)get("search");
        Object messageAlgorithm = searchProperties.get("choose");

        // choose must be present, since toString is called on it. ":latest" and any other value
        // both return at most one message: the newest one that passes the subject filter.
        if (":latest".equals(messageAlgorithm.toString())) {
            return sortedMessage.findFirst().map(List::of).orElse(List.of());
        } else {
            Main.log.warn("wrong choose algorithm, hence the choose algoruthm will be tha latest.");
            return sortedMessage.findFirst().map(List::of).orElse(List.of());
        }
    }

    private boolean matchesMailTitle(Message message, String subject) throws MessagingException {
        // The subject is a regex that must match the whole subject, so "Invoice.*" matches
        // "Invoice 42" but "Invoice" does not. A null message subject is tested as "".
        return subject == null || Objects.toString(message.getSubject(), "").matches(subject);
    }

    private Optional<ActuationSummary> processMessages(List<Message> messages, BProgram bp) throws MessagingException, IOException, StopActuationException {
        // Stays as the result when no message was found.
        ActuationSummary actuationSummary = ActuationSummary.fail("Failed to retrieve emails: No mail found");
        LoggerArtifact emailContent = null;
        // The callback needs an entered Rhino context; try-with-resources exits it afterwards.
        try (Context context = BPjs.enterRhinoContext()) {
            Message message = messages.stream().findFirst().orElse(null);

            if (message != null) {
                String content = getMessageContent(message);
                Map<String, Object> messageMap = getMessageMap(message, content);
                // Body text is stored with the platform default charset, tagged with the message's
                // content type.
                emailContent = new LoggerArtifact("Email content", content.getBytes(), message.getContentType());
                actuationSummary.add(emailContent);

                if (get("callback") != null) {
                    NativeFunction callback = (NativeFunction)get("callback");
                    // Builds a fresh scope exposing pvg and chains it to the callback's own scope,
                    // so the callback still resolves its original variables. The callback is
                    // reparented onto it only for this call.
                    Scriptable scope = Actuator.getNewScope(bp);
                    scope.put("pvg", scope, new PvgJsProxy());
                    Scriptable callbackScope = callback.getParentScope();
                    scope.setParentScope(callbackScope);
                    callback.setParentScope(scope);
    
                    Object retVal;
                    try {
                        // The callback is its own scope and this value; its one argument is the
                        // Java message map.
                        retVal = callback.call(context, callback, callback, new Object[] { messageMap });
                    } finally {
                        // Restores the callback's original parent scope even when the call throws.
                        callback.setParentScope(callbackScope);
                    }
    
                    // Only a Boolean false marks failure and keeps the email artifact. True, or
                    // any non-Boolean return, replaces the summary with a plain ok() that carries
                    // no artifact.
                    if (retVal instanceof Boolean bVal) {
                        if (!bVal) {
                            actuationSummary.setResult(ExecutionResult.fail("test function validation failed"));
                        } else {
                            actuationSummary = ActuationSummary.ok();
                        }
                    } else {
                        actuationSummary = ActuationSummary.ok();
                    }
                } else {
                    actuationSummary = ActuationSummary.ok();
                }
            }
        } catch (RhinoException  e) {
            // Given the artifact first. If it returns, the Rhino error becomes an error summary
            // carrying the same artifact.
            Actuator.handlePvgStopActuation(e, emailContent);
            ActuationSummary error = ActuationSummary.error(e);
            error.add(emailContent);
            actuationSummary = error;
        }

        return Optional.of(actuationSummary);
    }

    private Map<String, Object> getMessageMap(Message message, String content) throws MessagingException, IOException {
        Map<String, Object> messageMap = new HashMap<>();
        messageMap.put("subject", message.getSubject());
        messageMap.put("date", message.getReceivedDate());
        // Holds the sender Address array as returned by the message, not a string.
        messageMap.put("from", message.getFrom());
        messageMap.put("body", content);

        return messageMap;
    }

    private String getMessageContent(Part message) throws MessagingException, IOException {
        Object messageContent = message.getContent();
        // Plain string bodies are returned as-is. Multipart bodies recurse into their first part
        // only, so nested multiparts descend through first parts. Any other content type gives ""
        // after a warning.
        if (messageContent instanceof String) {
            return (String)messageContent;
        } else if (messageContent instanceof MimeMultipart) {
            MimeMultipart multiPart = (MimeMultipart)messageContent;
            BodyPart bodyPart = multiPart.getBodyPart(0);
            return getMessageContent(bodyPart);
        } else {
            Main.log.warn("Unsupported email content type: " + messageContent.getClass().getName());
            return "";
        }
    }
}
