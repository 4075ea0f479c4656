/*
 * Converts dotted IPv4 text to a long and back, and builds IPv6 ranges with the java-ipv6 library,
 * trimming the input first.
 */
package utils;

import com.googlecode.ipv6.IPv6Address;
import com.googlecode.ipv6.IPv6AddressRange;

/**
 * Address arithmetic for the address rules.
 */
public class IPHelper {

    public static long host2long(String host) {
        long ip = 0;
        for (String part : host.trim().split("\\.")) {
            ip = (ip << 8) | Integer.parseInt(part);
        }
        return ip;
    }

    public static String long2dotted(long ip) {
        return ((ip >> 24) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + (ip & 0xFF);
    }

    public static IPv6AddressRange getIpv6Range(String first, String last) {
        return IPv6AddressRange.fromFirstAndLast(IPv6Address.fromString(first.trim()), IPv6Address.fromString(last.trim()));
    }
}
