// Stand-in for the Phoenix channel client library `org.phoenixframework.channels`: one message on the
// socket, {"topic", "event", "payload", "ref"}, its payload as Jackson's JsonNode.
package org.phoenixframework.channels;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

public class Envelope {
    private final String topic;
    private final String event;
    private final JsonNode payload;
    private final String ref;

    public Envelope(String topic, String event, JsonNode payload, String ref) {
        this.topic = topic;
        this.event = event;
        this.payload = payload;
        this.ref = ref;
    }

    static Envelope fromJson(JsonNode frame) {
        JsonNode ref = frame.path("ref");
        return new Envelope(frame.path("topic").asText(), frame.path("event").asText(), frame.path("payload"),
                ref.isNull() || ref.isMissingNode() ? null : ref.asText());
    }

    String toJson() {
        ObjectNode frame = Socket.MAPPER.createObjectNode();
        frame.put("topic", topic);
        frame.put("event", event);
        frame.set("payload", payload == null ? Socket.MAPPER.createObjectNode() : payload);
        frame.put("ref", ref);
        return frame.toString();
    }

    public String getTopic() {
        return topic;
    }

    public String getEvent() {
        return event;
    }

    public JsonNode getPayload() {
        return payload;
    }

    public String getRef() {
        return ref;
    }

    @Override
    public String toString() {
        return "Envelope{topic='" + topic + "', event='" + event + "', payload=" + payload + ", ref=" + ref + "}";
    }
}
