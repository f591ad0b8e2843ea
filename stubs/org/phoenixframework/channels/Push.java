// Stand-in for the Phoenix channel client library `org.phoenixframework.channels`: a message sent on a
// channel, whose reply ({"status", "response"}) goes to the callbacks given for its status.
package org.phoenixframework.channels;

import java.util.ArrayList;
import java.util.List;

public class Push {
    private final List<String> statuses = new ArrayList<>();
    private final List<IMessageCallback> callbacks = new ArrayList<>();
    private Envelope reply;

    /** Hands the reply with this status to the callback, also when it has already come. */
    public Push receive(String status, IMessageCallback callback) {
        Envelope received;
        synchronized (this) {
            statuses.add(status);
            callbacks.add(callback);
            received = reply;
        }
        if (received != null && status.equals(received.getPayload().path("status").asText())) {
            callback.onMessage(received);
        }
        return this;
    }

    void replied(Envelope envelope) {
        List<IMessageCallback> matching = new ArrayList<>();
        synchronized (this) {
            reply = envelope;
            String status = envelope.getPayload().path("status").asText();
            for (int i = 0; i < statuses.size(); i++) {
                if (statuses.get(i).equals(status)) matching.add(callbacks.get(i));
            }
        }
        for (IMessageCallback callback : matching) callback.onMessage(envelope);
    }
}
