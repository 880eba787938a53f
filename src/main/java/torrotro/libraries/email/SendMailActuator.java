// SKELETON
package torrotro.libraries.email;

import java.util.Optional;

import org.mozilla.javascript.NativeObject;

import torrotro.reports.ActuationSummary;

/**
 * Sends an email described by the data of an email "send" event.
 */
public class SendMailActuator {

    private final NativeObject data;

    public SendMailActuator(NativeObject data) {
        this.data = data;
    }

    public Optional<ActuationSummary> actuate() {
        throw new UnsupportedOperationException("not yet");
    }
}
