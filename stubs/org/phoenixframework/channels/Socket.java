// Stand-in for the Phoenix channel client library `org.phoenixframework.channels` (ChannelState is in
// src/main): a Phoenix socket over OkHttp's WebSocket, with JSON frames
// {"topic", "event", "payload", "ref"} and a heartbeat on the "phoenix" topic.
package org.phoenixframework.channels;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import java.io.IOException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

public class Socket {
    static final ObjectMapper MAPPER = new ObjectMapper();
    private static final long HEARTBEAT_INTERVAL_MS = 30_000;
    private static final long CONNECT_TIMEOUT_SECONDS = 10;

    private final String endpointUri;
    // A socket's own client: a connection whose upgrade was refused is not handed to another socket.
    private final OkHttpClient client = new OkHttpClient();
    private final List<Channel> channels = new CopyOnWriteArrayList<>();
    private final AtomicInteger refs = new AtomicInteger();
    private volatile WebSocket webSocket;
    private volatile boolean connected;
    private Timer heartbeat;

    public Socket(String endpointUri) {
        this.endpointUri = endpointUri;
    }

    /** Opens the socket, waiting on the caller's thread until it is open or has failed. */
    public void connect() {
        disconnect();
        CountDownLatch settled = new CountDownLatch(1);
        synchronized (this) {
            webSocket = client.newWebSocket(new Request.Builder().url(endpointUri).build(), new Listener(settled));
        }
        try {
            settled.await(CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        synchronized (this) {
            if (!connected) return;
            heartbeat = new Timer("phoenix-heartbeat", true);
            heartbeat.schedule(new TimerTask() {
                @Override
                public void run() {
                    send(new Envelope("phoenix", "heartbeat", MAPPER.createObjectNode(), makeRef()));
                }
            }, HEARTBEAT_INTERVAL_MS, HEARTBEAT_INTERVAL_MS);
        }
    }

    /** Closes the socket; its channels get phx_close. */
    public void disconnect() {
        WebSocket closing;
        synchronized (this) {
            if (heartbeat != null) heartbeat.cancel();
            heartbeat = null;
            closing = webSocket;
            webSocket = null;
            connected = false;
        }
        if (closing == null) return;
        closing.close(1000, null);
        triggerAll(ChannelEvent.CLOSE);
    }

    public boolean isConnected() {
        return connected;
    }

    /** The channel of a topic, joined with the given payload (null: an empty one). */
    public Channel chan(String topic, JsonNode payload) {
        Channel channel = new Channel(topic, payload == null ? MAPPER.createObjectNode() : payload, this);
        channels.add(channel);
        return channel;
    }

    String makeRef() {
        return String.valueOf(refs.incrementAndGet());
    }

    void send(Envelope envelope) {
        WebSocket ws = webSocket;
        if (ws != null) ws.send(envelope.toJson());
    }

    private void triggerAll(ChannelEvent event) {
        for (Channel channel : channels) {
            channel.trigger(new Envelope(channel.getTopic(), event.getPhxEvent(), MAPPER.createObjectNode(), null));
        }
    }

    private final class Listener extends WebSocketListener {
        private final CountDownLatch settled;

        Listener(CountDownLatch settled) {
            this.settled = settled;
        }

        @Override
        public void onOpen(WebSocket ws, Response response) {
            synchronized (Socket.this) {
                if (ws == webSocket) connected = true;
            }
            settled.countDown();
        }

        @Override
        public void onMessage(WebSocket ws, String text) {
            Envelope envelope;
            try {
                envelope = Envelope.fromJson(MAPPER.readTree(text));
            } catch (IOException e) {
                return;
            }
            for (Channel channel : channels) {
                if (channel.getTopic().equals(envelope.getTopic())) channel.trigger(envelope);
            }
        }

        @Override
        public void onClosing(WebSocket ws, int code, String reason) {
            ws.close(code, null);
        }

        @Override
        public void onClosed(WebSocket ws, int code, String reason) {
            lost(ws, ChannelEvent.CLOSE);
        }

        @Override
        public void onFailure(WebSocket ws, Throwable t, Response response) {
            settled.countDown();
            lost(ws, ChannelEvent.ERROR);
        }

        private void lost(WebSocket ws, ChannelEvent event) {
            synchronized (Socket.this) {
                if (ws != webSocket) return;
                if (heartbeat != null) heartbeat.cancel();
                heartbeat = null;
                webSocket = null;
                connected = false;
            }
            triggerAll(event);
        }
    }
}
