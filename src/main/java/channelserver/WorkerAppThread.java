/*
 * Passes messages that arrive on client socket channels to a destination channel through a static
 * queue. processMessage wraps each payload as a DATA DeviceMessage and enqueues it, and run takes
 * messages one at a time. For each message, run finds the key of the source channel in
 * clientChannels and looks up the destination under that key in WorkerThread.portsForDevices. It
 * sends the payload unless the destination is a server device, has no imei in
 * NIOServer.imeiOnline, or has a pending job for that imei or channel. Dropped messages are not
 * requeued.
 */
package channelserver;

import enums.MessageType;

import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The WorkerAppThread takes device messages from the queue and forwards them to the device bound to the channel
 */
public class WorkerAppThread implements Runnable {
    /**
     * The queue has no capacity bound, so put never waits for space and take in run blocks until a
     * message arrives.
     */
    public static final BlockingQueue<DeviceMessage> queueEvent = new LinkedBlockingQueue<>();
    
    //server socket channels. ip and port to channel
    public static final ConcurrentHashMap<String, ServerSocketChannel> serverChannels = new ConcurrentHashMap<>(100, 0.75f, 2);

    //client socket channels. ip and port to channel
    public static final ConcurrentHashMap<String, SocketChannel> clientChannels = new ConcurrentHashMap<>(100, 0.75f, 2);
    
    /**
     * If the thread is interrupted during put, the exception is swallowed and the message is lost.
     */
    public static void processMessage(SocketChannel socket, byte[] buf)
    {
        try {
            queueEvent.put(new DeviceMessage(socket, buf, MessageType.DATA));
        } catch (InterruptedException ex) {
        }
    }
    
    public static void addServerChannel(String ipAndPort, ServerSocketChannel sc) {
        serverChannels.put(ipAndPort, sc);
    }
    
    public static ServerSocketChannel getServerChannel(String ipAndPort) {
        return serverChannels.get(ipAndPort);
    }
    
    public static void addClientChannel(String ipAndPort, SocketChannel sc) {
        clientChannels.put(ipAndPort, sc);
    }
    
    public static SocketChannel getClientChannel(String ipAndPort) {
        return clientChannels.get(ipAndPort);
    }
    
    /**
     * Scans all entries and compares by reference, not equals. It returns the first matching key
     * in iteration order, or null when the channel is not registered.
     */
    public static String getIpAndPort(ServerSocketChannel sc) {
        for (Map.Entry<String, ServerSocketChannel> entry : serverChannels.entrySet()) {
            if (entry.getValue() == sc) {
                return entry.getKey();
            }
        }
        return null;
    }
    
    /**
     * Works like the server-channel overload but scans clientChannels; run depends on this lookup
     * to turn a source channel into its key.
     */
    public static String getIpAndPort(SocketChannel sc) {
        for (Map.Entry<String, SocketChannel> entry : clientChannels.entrySet()) {
            if (entry.getValue() == sc) {
                return entry.getKey();
            }
        }
        return null;
    }
    
    @Override
    public void run() {
         DeviceMessage dataEvent = null;
         
         while (true) {
            // Wait for data to become available
            try {
                // An interrupt is ignored and the loop goes back to waiting, so interrupting does
                // not stop this thread.
                dataEvent = queueEvent.take();
            } catch (InterruptedException ex) {
                continue;
            }
            // Messages from channels that are not registered in clientChannels are dropped.
            String ipAndPort = getIpAndPort(dataEvent.socket);
            // get dest socket for COM port
            if(ipAndPort == null){
                continue;
            }
            SocketChannel dest = WorkerThread.portsForDevices.get(ipAndPort);
            if (dest == null)
            {
                NIOServer.out("WorkerApp dest == null, ignore message");
                continue;
            }
            // Destinations found in serverDevices are skipped without logging.
            if (WorkerThread.serverDevices.containsKey(dest)){
                continue;
            }
            String imei = NIOServer.imeiOnline.get(dest);
            if (imei == null)
            {
                NIOServer.out("WorkerApp imei == null, ignore message");
                continue;
            }
            
            NIOServer.out("imei in WorkerAppThread " + imei);
            
            //if we have something to send to modems on this imei only
            if (WorkerThread.atmSettings.containsKey(imei) || WorkerThread.tc65Settings.containsKey(imei)
                    || WorkerThread.updateFirmware.containsKey(imei) || WorkerThread.waitImei.containsKey(dest)) {
                NIOServer.out("WorkerApp remote contains imei " + imei);
                continue;
            }
            
            // get final destination socketchannel by imei and send message to dest
            NIOServer.out("WorkerApp dest imei: " + imei);
            // Sends the raw payload to the destination channel, using the same send path as the
            // serial bridge.
            NIOServer.send(dest, dataEvent.getData());
         }
    }
}
