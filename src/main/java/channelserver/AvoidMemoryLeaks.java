/*
 * Runs forever on its own thread and, every twelve hours, prunes the per-channel maps that other
 * classes fill. Entries in NIOServer's pendingData, imeiOnline and traffic maps, and in
 * WorkerThread's waitImei and notAuthYet maps, are dropped once their channel is no longer a key
 * of NIOServer.keepAlives. NIOAppServer.pendingData is pruned against a different source: its
 * entries are dropped once their channel is no longer a value in WorkerAppThread.clientChannels.
 */
package channelserver;

import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AvoidMemoryLeaks implements Runnable {

    final int sleepTime = 43200000; //1000*60*60*12 TWELVE HOURS

    @Override
    public void run() {
        while (true) {

            try {
                // The sleep comes first, so the first sweep runs twelve hours after start. An
                // interrupt only cuts that wait short and starts the sweep early.
                Thread.sleep(sleepTime);
            } catch (InterruptedException ignore) {
            }

            // Entries are removed through Iterator.remove, which is the supported way to delete
            // from a map while walking it.
            for (Iterator<Map.Entry<SocketChannel, List>> it = NIOServer.pendingData.entrySet().iterator(); it.hasNext();) {
                Map.Entry<SocketChannel, List> entry = it.next();
                if (!NIOServer.keepAlives.containsKey(entry.getKey())) {
                    it.remove();
                }
            }

            for (Iterator<Map.Entry<SocketChannel, String>> it = NIOServer.imeiOnline.entrySet().iterator(); it.hasNext();) {
                Map.Entry<SocketChannel, String> entry = it.next();
                if (!NIOServer.keepAlives.containsKey(entry.getKey())) {
                    it.remove();
                }
            }

            for (Iterator<Map.Entry<SocketChannel, Long>> it = NIOServer.traffic.entrySet().iterator(); it.hasNext();) {
                Map.Entry<SocketChannel, Long> entry = it.next();
                if (!NIOServer.keepAlives.containsKey(entry.getKey())) {
                    it.remove();
                }
            }

            for (Iterator<Map.Entry<SocketChannel, String>> it = WorkerThread.waitImei.entrySet().iterator(); it.hasNext();) {
                Map.Entry<SocketChannel, String> entry = it.next();
                if (!NIOServer.keepAlives.containsKey(entry.getKey())) {
                    it.remove();
                }
            }

            for (Iterator<Map.Entry<SocketChannel, ArrayList<String>>> it = WorkerThread.notAuthYet.entrySet().iterator(); it.hasNext();) {
                Map.Entry<SocketChannel, ArrayList<String>> entry = it.next();
                if (!NIOServer.keepAlives.containsKey(entry.getKey())) {
                    it.remove();
                }
            }

            for (Iterator<Map.Entry<SocketChannel, List>> it = NIOAppServer.pendingData.entrySet().iterator(); it.hasNext();) {
                Map.Entry<SocketChannel, List> entry = it.next();
                // App channels are stored as values keyed by address, so each pending entry costs
                // a linear scan of the client map.
                if (!WorkerAppThread.clientChannels.containsValue(entry.getKey())) {
                    it.remove();
                }
            }

        }
    }
}
