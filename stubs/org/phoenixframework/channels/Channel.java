// Stand-in for the Phoenix channel client library `org.phoenixframework.channels`: one topic on a socket;
// joins it, hands its events to the callbacks bound with on(), and replies to their pushes.
package org.phoenixframework.channels;

import com.fasterxml.jackson.databind.JsonNode;
import java.util.AbstractMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class Channel {
    private final String topic;
    private final JsonNode payload;
    private final Socket socket;
    private final List<Map.Entry<String, IMessageCallback>> bindings = new CopyOnWriteArrayList<>();
    private final Map<String, Push> pushes = new ConcurrentHashMap<>();

    Channel(String topic, JsonNode payload, Socket socket) {
        this.topic = topic;
        this.payload = payload;
        this.socket = socket;
    }

    /** Sends phx_join with the channel's payload; the server's reply goes to the returned push. */
    public Push join() {
        Push push = new Push();
        String ref = socket.makeRef();
        pushes.put(ref, push);
        socket.send(new Envelope(topic, ChannelEvent.JOIN.getPhxEvent(), payload, ref));
        return push;
    }

    /** Hands every message of this event on the topic to the callback. */
    public Channel on(String event, IMessageCallback callback) {
        bindings.add(new AbstractMap.SimpleImmutableEntry<>(event, callback));
        return this;
    }

    String getTopic() {
        return topic;
    }

    void trigger(Envelope envelope) {
        if (ChannelEvent.REPLY.getPhxEvent().equals(envelope.getEvent()) && envelope.getRef() != null) {
            Push push = pushes.remove(envelope.getRef());
            if (push != null) push.replied(envelope);
        }
        for (Map.Entry<String, IMessageCallback> binding : bindings) {
            if (binding.getKey().equals(envelope.getEvent())) binding.getValue().onMessage(envelope);
        }
    }
}
