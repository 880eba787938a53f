/*
 * Starts a GreenMail server with SMTP on a free port and IMAPS on port 993, and gives it one user.
 * A JavaScript model sends a mail and reads it back, and TestProjects runs that model in a child
 * JVM that is given a trust store for GreenMail's certificate. A subject pattern that matches must
 * pass, and one that matches nothing must fail with "No mail found". A read with no pattern must
 * find text in a nested multipart mail that is delivered straight into the mailbox. The server is
 * stopped in finally whatever the outcome.
 */
package torrotro.libraries.email;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import torrotro.TestProjects;

class EmailLibraryTest {

	/**
	 * Template slots in order: SMTP port, subject regular expression for the read, read timeout in
	 * milliseconds. The callback reports through pvg success or fail, depending on whether the
	 * body holds the sent text.
	 */
	private static final String MODEL = """
			const mail = EmailSession("bob", {
				smtp: {server: "127.0.0.1", port: %d},
				imap: {server: "127.0.0.1", username: "bob", password: "secret"},
				from: "alice@localhost"});
			bthread("round trip", function () {
				mail.send({to: "bob@localhost", subject: "Order 17 shipped", body: "Your order is on its way"});
				mail.read({subject: "%s", timeout: %d, callback: function (m) {
					if (m.body.indexOf("on its way") >= 0) pvg.success("body ok"); else pvg.fail("wrong body " + m.body);
				}});
			});
			""";

	@Test
	void sendsAMailAndReadsItBackOverImaps() throws Exception {
		// The reader has no port field: IMAPS on its default port 993. The child JVM trusts GreenMail's certificate.
		ServerSetup imaps = new ServerSetup(993, "127.0.0.1", ServerSetup.PROTOCOL_IMAPS);
		imaps.setServerStartupTimeout(20000); // loading its key store can take seconds
		// Port 0 lets the system choose a free SMTP port, which is read back after start and
		// written into the model.
		GreenMail greenMail = new GreenMail(new ServerSetup[] { new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP), imaps });
		// The login and password match the imap block of both models.
		GreenMailUser bob = greenMail.setUser("bob@localhost", "bob", "secret");
		greenMail.start();
		try {
			// GreenMail's own p12 key store is copied to a temp file so the child JVM can use it
			// as its trust store, with the password given below.
			Path trustStore = Files.createTempFile("greenmail", ".p12");
			try (var in = GreenMail.class.getResourceAsStream("/greenmail.p12")) {
				Files.write(trustStore, in.readAllBytes());
			}
			List<String> jvm = List.of("-Djavax.net.ssl.trustStore=" + trustStore, "-Djavax.net.ssl.trustStorePassword=changeit");
			int smtpPort = greenMail.getSmtp().getPort();

			// In Java source "Order \\\\d+ shipped" is the text Order \\d+ shipped, and inside the
			// JS string literal that becomes the pattern Order \d+ shipped, which matches the
			// subject "Order 17 shipped".
			Path project = TestProjects.create(Map.of("spec/js/mail.js", MODEL.formatted(smtpPort, "Order \\\\d+ shipped", 10000)));
			var pass = TestProjects.run(project, jvm, "", "--batch-mode", "run", project.toString());
			assertEquals(0, pass.exitCode(), pass.output());
			// The passing run must have delivered exactly one message.
			assertEquals(1, greenMail.getReceivedMessages().length);

			// "Invoice \\d+" matches no subject, and the shorter 5000 ms timeout bounds how long
			// this failing run waits.
			Path wrong = TestProjects.create(Map.of("spec/js/mail.js", MODEL.formatted(smtpPort, "Invoice \\\\d+", 5000)));
			var fail = TestProjects.run(wrong, jvm, "", "--batch-mode", "run", wrong.toString());
			assertNotEquals(0, fail.exitCode(), fail.output());
			assertTrue(fail.output().contains("No mail found"), fail.output());

			// read with no subject pattern: the latest mail, here one without a subject whose text is in a nested part
			bob.deliver(GreenMailUtil.newMimeMessage("""
					From: alice@localhost
					Content-Type: multipart/mixed; boundary=out

					--out
					Content-Type: multipart/alternative; boundary=in

					--in
					Content-Type: text/plain

					Your order is on its way
					--in
					Content-Type: text/html

					<p>Your order is on its way</p>
					--in--
					--out
					Content-Type: text/csv; name=order.csv

					id,state
					--out--
					"""));
			// This model has no smtp or from settings because it only reads. Its callback returns
			// a boolean instead of calling pvg.
			Path any = TestProjects.create(Map.of("spec/js/mail.js", """
					const mail = EmailSession("bob", {imap: {server: "127.0.0.1", username: "bob", password: "secret"}});
					bthread("read", function () {
						mail.read({timeout: 5000, callback: function (m) { return m.body.indexOf("on its way") >= 0; }});
					});
					"""));
			// Exit code 0 requires the read to reach the body text, which sits only inside the
			// nested multipart/alternative part and not at the top level of the mail.
			var multipart = TestProjects.run(any, jvm, "", "--batch-mode", "run", any.toString());
			assertEquals(0, multipart.exitCode(), multipart.output());
		} finally {
			greenMail.stop();
		}
	}
}
