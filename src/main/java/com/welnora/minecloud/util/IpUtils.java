package com.welnora.minecloud.util;

/**
 * IPv4 addresses as the ints of DhcpInfo and WifiInfo (first octet in the lowest byte).
 */
public class IpUtils {

    private IpUtils() {
    }

    /**
     * "192.168.1.2" gives 0x0201A8C0; text that is no IPv4 address gives 0.
     */
    public static int ipToInt(String ip) {
        if (ip == null) {
            return 0;
        }
        String[] parts = ip.trim().split("\\.");
        if (parts.length != 4) {
            return 0;
        }
        int result = 0;
        try {
            for (int i = 0; i < 4; i++) {
                int octet = Integer.parseInt(parts[i]);
                if (octet < 0 || octet > 255) {
                    return 0;
                }
                result |= octet << (8 * i);
            }
        } catch (NumberFormatException e) {
            return 0;
        }
        return result;
    }
}
