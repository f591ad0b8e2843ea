/*
 * Declares four channel states that have no fields or methods.
 */
package org.phoenixframework.channels;

public enum ChannelState {
    CLOSED,
    ERROR,
    JOINED,
    JOINING
}
