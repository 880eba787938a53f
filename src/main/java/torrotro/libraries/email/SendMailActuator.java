/*
 * Sends one email over SMTP, built from a JavaScript object with from, to, subject, optional body
 * and an smtp sub-object holding a server and optional port, username and password. It returns an
 * ok summary on success, and every failure is logged and returned as an error summary instead of
 * being thrown.
 */
package torrotro.libraries.email;

import java.util.Optional;
import java.util.Properties;

import javax.mail.AuthenticationFailedException;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.mozilla.javascript.NativeObject;

import torrotro.Main;
import torrotro.reports.ActuationSummary;

public class SendMailActuator {
    private final NativeObject data;

    public SendMailActuator(NativeObject data) {
        this.data = data;
    }

    public Optional<ActuationSummary> actuate() {
        try {
            // The smtp object and its server are required. If either is missing, a
            // NullPointerException occurs, which the general catch reports.
            NativeObject smtpData = (NativeObject)data.get("smtp");
            Properties props = new Properties();
            props.put("mail.smtp.host", smtpData.get("server").toString());
            if (smtpData.get("port") != null) {
                // JavaScript numbers arrive as doubles, so a port of 25.0 becomes "25".
                props.put("mail.smtp.port", String.valueOf(((Number)smtpData.get("port")).intValue()));
            }
            if (smtpData.get("username") != null) {
                // Authentication is turned on by the presence of a username. A password is then
                // required too.
                props.put("mail.smtp.auth", "true");
            }
            Session session = Session.getInstance(props, null);

            MimeMessage message = new MimeMessage(session);
            message.setFrom(new InternetAddress(data.get("from").toString()));
            // parse accepts a comma-separated list, so one "to" string can name several
            // recipients.
            message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(data.get("to").toString()));
            message.setSubject(data.get("subject").toString());
            message.setText(data.get("body") == null ? "" : data.get("body").toString());

            if (smtpData.get("username") != null) {
                Transport.send(message, smtpData.get("username").toString(), smtpData.get("password").toString());
            } else {
                Transport.send(message);
            }

            return Optional.of(ActuationSummary.ok());

        } catch (AuthenticationFailedException e) {
            Main.log.error("Authentication Failed, please verify username and password");
            return Optional.of(ActuationSummary.error(e, "Authentication Failed. " + e.getMessage()));
        } catch (Exception e) {
            Main.log.error("Failed to send email: " + e.getMessage());
            return Optional.of(ActuationSummary.error(e, "Failed to send email: " + e.getMessage()));
        }
    }
}
