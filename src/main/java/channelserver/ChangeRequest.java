package channelserver;

import java.nio.channels.SocketChannel;

/**
 * A request for the selector thread; type 2 changes the interest ops of the socket's key.
 */
public class ChangeRequest {

    public SocketChannel socket;
    public int type;
    public int ops;

    public ChangeRequest(SocketChannel socket, int type, int ops) {
        this.socket = socket;
        this.type = type;
        this.ops = ops;
    }
}
