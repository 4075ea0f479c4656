/*
 * Pairs the channel a message arrived on with its bytes and type. The socket field stays public
 * and can be reassigned, while data and type are fixed when the message is built.
 */
package channelserver;

import enums.MessageType;

import java.nio.channels.SocketChannel;

/**
 * Bytes read from one connection, queued for a worker thread.
 */
public class DeviceMessage {

    public SocketChannel socket;
    private final byte[] data;
    private final MessageType type;

    public DeviceMessage(SocketChannel socket, byte[] data, MessageType type) {
        this.socket = socket;
        this.data = data;
        this.type = type;
    }

    public byte[] getData() {
        return data;
    }

    public MessageType getType() {
        return type;
    }
}
