package utils;

import channelserver.DeviceFactory;
import channelserver.Ex;
import channelserver.NIOServer;

import com.googlecode.ipv6.IPv6Address;
import com.googlecode.ipv6.IPv6AddressRange;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.logging.Level;

/**
 * подбираем адрес посвободней в ПРАВИЛАХ
 *
 */
public class SetAddress {
//    ищем свободный порт для IP
    // возвращаем port/0

    public static int getFreePort(String ip) {
        // A result of 0 covers three cases: unreadable rules, a database error, or every port in
        // range taken.
        int port1 = 0;
        int port2 = 0;
        //получаем сначала правила
        String[] temp = ParseFiles.getRules();
        if (temp != null) {
            port1 = Integer.parseInt(temp[2]);
            port2 = Integer.parseInt(temp[3]);
            //узнаем адреса занятых портов для этого IP
            try {

                String[] portsIps = DeviceFactory.getPortsAndIPs();
//            собираем занятые порты
                LinkedList<Integer> ports = new LinkedList<>();
                for (int i = 0; i < portsIps.length; i++) {
                    if (portsIps[i].indexOf(":") >= 0) {
                        if (portsIps[i].substring(0, portsIps[i].lastIndexOf(":")).equals(ip)) {
                            ports.add(Integer.parseInt(portsIps[i].substring(portsIps[i].lastIndexOf(":") + 1, portsIps[i].length())));
                        }
                    }
                }
//                        ищем свободный (port2 is the last port of the range, so it counts too)
                for (int i = port1; i <= port2; i++) {
                    // With rules 5000 and 5002 and port 5000 taken, 5001 is returned.
                    if (!ports.contains(i)) {
                        return i;
                    }
                }

            } catch (SQLException e) {
                NIOServer.log(Level.WARNING, "{0}", new Object[]{Ex.stack(e)});
            }
            return 0;
        }
        return 0;
    }

    // возвращаем ip/port/null
    public static LinkedList getFreeIpAndPort() {
        String ip1 = null;
        String ip2 = null;
        //получаем сначала правила
        String[] temp = ParseFiles.getRules();
        if (temp != null) {
            ip1 = temp[0];
            ip2 = temp[1];

            // A dot in ip1 marks an IPv4 range, and anything else is treated as IPv6.
            if (ip1.split("\\.").length > 1) {
                long start = IPHelper.host2long(ip1);
                long end = IPHelper.host2long(ip2);
                //перебираем адреса от ip1 до ip2
                for (long i = start; i < end + 1; i++) {
                    int port = getFreePort(IPHelper.long2dotted(i));
                    if (port != 0) {
                        // The result holds the IP string first and the Integer port second.
                        LinkedList result = new LinkedList();
                        result.add(IPHelper.long2dotted(i));
                        result.add(port);
                        return result;
                    }
                }
            } else {
                IPv6AddressRange range = IPHelper.getIpv6Range(ip1, ip2);
                Iterator<IPv6Address> it = range.iterator();
                while (it.hasNext()) {
                    IPv6Address ip = it.next();
                    int port = getFreePort(ip.toString());
                    if (port != 0) {
                        LinkedList result = new LinkedList();
                        result.add(ip.toString());
                        result.add(port);
                        return result;
                    }
                }
            }
            // Null when no address in the range has a free port.
            return null;
        }
        return null;
    }
}
