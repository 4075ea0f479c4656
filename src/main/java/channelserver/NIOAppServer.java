/*
 * Runs the NIO selector loop for app connections on one thread. initSelector opens a non-blocking
 * listening channel for each "host:port" entry from DeviceFactory and publishes the shared static
 * selector, so it must run before send or addServerSocket. run repeats the same cycle: apply
 * queued interest changes, poll with selectNow, then accept, read or write ready keys. Other
 * threads call send, which appends to the channel's queue in pendingData and queues a
 * ChangeRequest asking for write interest. write later drains that queue and returns the key to
 * read interest. Accepted clients and listeners are recorded in WorkerAppThread's maps, which
 * closeAll uses.
 */
package channelserver;

import gui.ConfigurationFrame;
import gui.ErrorDialog;

import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.StandardSocketOptions;
import java.nio.ByteBuffer;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.channels.spi.SelectorProvider;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class NIOAppServer implements Runnable {

    /**
     * Static and replaced on each initSelector call, so channels registered on an earlier selector
     * are not moved to the new one.
     */
    public static Selector selector;
    public static final List<ChangeRequest> changeRequests = Collections.synchronizedList(new ArrayList<>());
    /**
     * One buffer per server instance, reused on every read. A message longer than 8192 bytes
     * therefore reaches processMessage in several chunks.
     */
    private ByteBuffer readBuffer = ByteBuffer.allocate(8192);
    public static final ConcurrentHashMap<SocketChannel, List> pendingData = new ConcurrentHashMap<>(100, 0.75f, 2);

    public NIOAppServer() throws SQLException, IOException {
        initSelector();
    }

    public static void initSelector() throws SQLException, IOException {
        NIOServer.out("initSelector started");
        String[] ports = DeviceFactory.getPortsAndIPs();
        Selector socketSelector = SelectorProvider.provider().openSelector();

        int error = 0;

        for (int i = 0; i < ports.length; ++i) {
            // Entries without a ':' are skipped silently.
            if (ports[i].split(":").length > 1) {
                ServerSocketChannel serverChannel = ServerSocketChannel.open();
                serverChannel.setOption(StandardSocketOptions.SO_REUSEADDR, true);
                serverChannel.configureBlocking(false);
                // Splitting at the last ':' lets the host part contain colons. For example,
                // "host:5000" gives host "host" and port 5000. A non-numeric port throws
                // NumberFormatException out of initSelector.
                InetSocketAddress isa = new InetSocketAddress(ports[i].substring(0, ports[i].lastIndexOf(":")), Integer.parseInt(ports[i].substring(ports[i].lastIndexOf(":") + 1, ports[i].length())));
                // Unlike addServerSocket, the channel is registered and recorded before binding. A
                // BindException then closes it, which also cancels its key.
                serverChannel.register(socketSelector, SelectionKey.OP_ACCEPT);
                WorkerAppThread.addServerChannel(ports[i], serverChannel);
                try {
                    serverChannel.socket().bind(isa);
                } catch (BindException ex) {
                    serverChannel.close();
                    // Counts failed binds so that only one dialog appears however many ports fail.
                    error++;
                    // only the first failed bind is reported to the user
                    if (error == 1) {
                        new ErrorDialog().show(ConfigurationFrame.language[25], ConfigurationFrame.language[22]);
                    }
                }
            }
        }

        // Published only after every listener has been set up.
        selector = socketSelector;
        NIOServer.out("initSelector done");
    }

    public static void addServerSocket(String ipAndPort) throws IOException {
        ServerSocketChannel serverChannel = ServerSocketChannel.open();
        serverChannel.setOption(StandardSocketOptions.SO_REUSEADDR, true);
        serverChannel.configureBlocking(false);
        InetSocketAddress isa = new InetSocketAddress(ipAndPort.substring(0, ipAndPort.lastIndexOf(":")), Integer.parseInt(ipAndPort.substring(ipAndPort.lastIndexOf(":") + 1, ipAndPort.length())));
        // Binds before registering, so a BindException leaves the channel unregistered and
        // unrecorded, and closed.
        try {
            serverChannel.socket().bind(isa);
        } catch (IOException ex) {
            serverChannel.close();
            throw ex;
        }
        serverChannel.register(selector, SelectionKey.OP_ACCEPT);
        WorkerAppThread.addServerChannel(ipAndPort, serverChannel);
    }

    /**
     * The listening address is looked up before accept so the new client can be recorded under the
     * address it connected to.
     */
    private void accept(SelectionKey key) throws IOException {
        ServerSocketChannel serverSocketChannel = (ServerSocketChannel) key.channel();
        String ipAndPort = WorkerAppThread.getIpAndPort(serverSocketChannel);
        SocketChannel socketChannel = serverSocketChannel.accept();
        Socket socket = socketChannel.socket();
        socket.setTcpNoDelay(true);
        socketChannel.configureBlocking(false);
        socketChannel.register(selector, SelectionKey.OP_READ);
        WorkerAppThread.addClientChannel(ipAndPort, socketChannel);
    }

    /**
     * Closes every client channel and then every listening channel; a failure is printed and the
     * loop moves on. The selector and pendingData are left untouched.
     */
    public static void closeAll() {
        if (WorkerAppThread.clientChannels != null) {
            for (Map.Entry<String, SocketChannel> entry : WorkerAppThread.clientChannels.entrySet()) {
                try {
                    entry.getValue().close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        if (WorkerAppThread.serverChannels != null) {
            for (Map.Entry<String, ServerSocketChannel> entry : WorkerAppThread.serverChannels.entrySet()) {
                try {
                    entry.getValue().close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }
    /**
     * An I/O error drops the channel's queue, cancels its key and closes it. End of stream (-1)
     * does the same in the opposite order. A read of 0 bytes still passes an empty array on.
     */
    private void read(SelectionKey key) {
        SocketChannel socketChannel = (SocketChannel) key.channel();

        readBuffer.clear();
        int numRead;
        try {
            numRead = socketChannel.read(readBuffer);
        } catch (IOException e) {
            pendingData.remove(socketChannel);
            key.cancel();
            try {
                key.channel().close();
            } catch (IOException ignored) {
            }
            return;
        }
        readBuffer.flip();
        if (numRead == -1) {
            pendingData.remove(socketChannel);
            try {
                key.channel().close();
                key.cancel();
            } catch (IOException ignore) {
            }
            return;
        }
        // Copies exactly the bytes read, because readBuffer is reused on the next read.
        byte[] actualMessage = new byte[numRead];
        System.arraycopy(readBuffer.array(), 0, actualMessage, 0, numRead);

        WorkerAppThread.processMessage(socketChannel, actualMessage);
    }

    /**
     * A null channel is ignored. Otherwise the data is queued and write interest is requested; the
     * loop applies that request on its next pass, which can be up to 50 ms later while it is
     * sleeping.
     */
    public static void send(SocketChannel socket, byte[] data) {

        if (socket == null) {
            return;
        }
        // One queue per channel, made once and locked on each call, as senders on several
        // threads and the loop thread share it.
        List queue = pendingData.computeIfAbsent(socket, s -> Collections.synchronizedList(new ArrayList()));
        queue.add(ByteBuffer.wrap(data));

        // Type 2 is the only request type run acts on.
        changeRequests.add(new ChangeRequest(socket, 2, SelectionKey.OP_WRITE));

        selector.wakeup();
    }

    /**
     * Writes queued buffers in order and stops at the first buffer not fully sent. That buffer
     * stays at the head with its position advanced, so the next writable event resumes where it
     * stopped.
     */
    private void write(SelectionKey key) {
        SocketChannel socketChannel = (SocketChannel) key.channel();

        // The queue may be gone: a channel that lost its client address is swept by AvoidMemoryLeaks.
        List queue = pendingData.getOrDefault(socketChannel, Collections.emptyList());

        while (!queue.isEmpty()) {
            ByteBuffer buf = (ByteBuffer) queue.get(0);
            try {
                socketChannel.write(buf);

                // Logs the whole buffer, decoded with the platform charset, whatever number of
                // bytes was actually written.
                NIOServer.out("NIOApp wrote: " + new String(buf.array()));
            } catch (IOException ex) {
                pendingData.remove(socketChannel);
                key.cancel();
                try {
                    key.channel().close();
                } catch (IOException exx) {
                }
                return;
            }
            if (buf.remaining() > 0) {
                break;
            }
            queue.remove(0);
        }

        // After a partial write the key keeps write interest until the queue is drained.
        if (queue.isEmpty()) {
            key.interestOps(SelectionKey.OP_READ);
        }
    }

    /**
     * Polls rather than blocks: selectNow never waits, and an idle pass sleeps 50 ms.
     */
    @Override
    public void run() {
        NIOServer.out("run entered");
        while (true) {

            // The unlocked check skips the lock when nothing is queued. Iterating a
            // synchronizedList still needs the explicit lock, which the re-check holds.
            if (!changeRequests.isEmpty()) {
                synchronized (changeRequests) {
                    if (!changeRequests.isEmpty()) {
                        Iterator changes = changeRequests.iterator();
                        while (changes.hasNext()) {
                            ChangeRequest change = (ChangeRequest) changes.next();
                            switch (change.type) {
                                case 2:
                                    SelectionKey key = change.socket.keyFor(selector);
                                    // A channel with no key on this selector is closed and its
                                    // request and queue dropped.
                                    if (key == null) {
                                        pendingData.remove(change.socket);
                                        try {
                                            change.socket.close();
                                        } catch (IOException ex) {
                                        }

                                        changes.remove();
                                    } else if (key.isValid()) {
                                        key.interestOps(change.ops);
                                        changes.remove();
                                    } else {
                                        // A request whose key was cancelled is dropped, and its
                                        // queue is left in pendingData.
                                        changes.remove();
                                    }
                                    break;
                            }
                        }
                        changeRequests.clear();
                    }
                }
            }
            int q;
            try {
                q = selector.selectNow();
            } catch (IOException ex) {
                // A failed poll simply retries on the next pass.
                continue;
            }
            if (q == 0) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException ex) {
                }
                continue;
            }

            Iterator selectedKeys = selector.selectedKeys().iterator();
            while (selectedKeys.hasNext()) {
                try {
                    SelectionKey key = (SelectionKey) selectedKeys.next();
                    // Removing the key from the selected set stops it from being handled again on
                    // the next pass.
                    selectedKeys.remove();
                    // Only one readiness is handled per key per pass: accept first, else read,
                    // else write. A key ready for both reading and writing reads now and writes on
                    // a later pass.
                    if (key.isAcceptable()) {
                        try {
                            accept(key);
                        } catch (IOException ex) {
                        }
                    } else if (key.isReadable()) {
                        read(key);
                    } else if (key.isWritable()) {
                        write(key);
                    }
                } catch (CancelledKeyException ignore) {
                }
            }
        }
    }
}
