// Stand-in for the Phoenix channel client library `org.phoenixframework.channels` (ChannelState is in
// src/main): the callback that a channel's events and a push's replies are handed to.
package org.phoenixframework.channels;

public interface IMessageCallback {
    void onMessage(Envelope envelope);
}
