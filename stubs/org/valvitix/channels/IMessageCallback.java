// Stand-in for the Phoenix channel client library `org.valvitix.channels` (only ChannelState is in
// the first commit): the callback that a channel's events and a push's replies are handed to.
package org.valvitix.channels;

public interface IMessageCallback {
    void onMessage(Envelope envelope);
}
