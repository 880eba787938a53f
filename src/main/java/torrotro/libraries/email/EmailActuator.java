/*
 * Sends a BProgram event to email handling: for email-library events, the data object's type field
 * picks reading or sending. Any other event, or any other type, gives an empty result.
 */
package torrotro.libraries.email;

import il.ac.bgu.cs.bp.bpjs.model.BEvent;
import il.ac.bgu.cs.bp.bpjs.model.BProgram;

import java.util.Optional;

import org.mozilla.javascript.NativeObject;

import torrotro.bprogram.Actuator;
import torrotro.reports.ActuationSummary;

public class EmailActuator implements Actuator {

    @Override
    public Optional<ActuationSummary> actuate(BProgram bp, BEvent event) {
        if (EmailLibrary.isEmailEvent(event)) {
            NativeObject data = (NativeObject)event.getData();
            Object type = data.get("type");
            if ("read".equals(type)) {
                return new ReadMailActuator(data).actuate(bp);
            } else if ("send".equals(type)) {
                return new SendMailActuator(data).actuate();
            }
        }
        // Reached for non-email events and for email events whose type is neither read nor send.
        return Optional.empty();
    }

    @Override
    public void clean() {
    }
}
