/*
 * Checks whether a textual IP address belongs to this host by walking every network interface and
 * comparing each of its addresses as text.
 */
package com.renribex.esb.ftp.utils;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class NetUtil {

    public static boolean checkLocalIp(String localIp){
        try {
            Enumeration<NetworkInterface> nets = NetworkInterface.getNetworkInterfaces();

            while (nets.hasMoreElements()) {
                NetworkInterface net = nets.nextElement();
                Enumeration<InetAddress> address = net.getInetAddresses();
                while (address.hasMoreElements()) {
                    InetAddress inetAddress = address.nextElement();
                    // Matching is exact string equality on getHostAddress, so the same address
                    // written another way does not count, and a null localIp never matches.
                    if(inetAddress.getHostAddress().equals(localIp))return true;
                }
            }
        } catch (SocketException e) {
            // interfaces cannot be listed: treat the address as not local
        }
        return false;
    }
    
}
