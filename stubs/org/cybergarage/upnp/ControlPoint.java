/*
 * A small replacement, written for this project, of the CyberLink UPnP control point: start() opens a UDP
 * socket and sends an SSDP M-SEARCH, answers and NOTIFY messages are read on a thread, and each new device's
 * description is fetched over HTTP. SSDP_ADDRESS/SSDP_PORT are the host constants a test points at loopback.
 */
package org.cybergarage.upnp;

import org.cybergarage.upnp.device.DeviceChangeListener;
import org.cybergarage.util.Debug;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class ControlPoint {
    public static String SSDP_ADDRESS = "239.255.255.250";
    public static int SSDP_PORT = 1900;

    private final List<DeviceChangeListener> listeners = new CopyOnWriteArrayList<>();
    private final Map<String, Device> devices = new HashMap<>();
    private DatagramSocket searchSocket;
    private MulticastSocket notifySocket;

    public void addDeviceChangeListener(DeviceChangeListener listener) {
        listeners.add(listener);
    }

    /**
     * Unlike CyberLink's start(), this opens no HTTP server for events and starts no thread that
     * disposes of expired devices.
     */
    public synchronized boolean start() {
        stop();
        try {
            searchSocket = new DatagramSocket();
        } catch (IOException e) {
            Debug.message("search socket: " + e);
            return false;
        }
        receive(searchSocket);
        try {
            InetAddress group = InetAddress.getByName(SSDP_ADDRESS);
            if (group.isMulticastAddress()) {
                notifySocket = new MulticastSocket(SSDP_PORT);
                notifySocket.joinGroup(group);
                receive(notifySocket);
            }
        } catch (IOException e) {
            Debug.message("notify socket: " + e);
            if (notifySocket != null) {
                notifySocket.close();
                notifySocket = null;
            }
        }
        search();
        return true;
    }

    public synchronized void stop() {
        if (searchSocket != null) {
            searchSocket.close();
            searchSocket = null;
        }
        if (notifySocket != null) {
            notifySocket.close();
            notifySocket = null;
        }
    }

    /** Drops the devices whose announcement has expired, then asks the network for root devices again. */
    public void search() {
        // CyberLink drops expired devices from its own disposer thread; in this stub they expire
        // only here, so none go while search() is not called.
        List<Device> gone = new ArrayList<>();
        synchronized (devices) {
            for (Iterator<Device> it = devices.values().iterator(); it.hasNext(); ) {
                Device device = it.next();
                if (device.expiresAt < System.currentTimeMillis()) {
                    it.remove();
                    gone.add(device);
                }
            }
        }
        for (Device device : gone) {
            for (DeviceChangeListener listener : listeners) {
                listener.deviceRemoved(device);
            }
        }
        DatagramSocket socket = searchSocket;
        if (socket == null) {
            return;
        }
        String msg = "M-SEARCH * HTTP/1.1\r\nHOST: " + SSDP_ADDRESS + ":" + SSDP_PORT
                + "\r\nMAN: \"ssdp:discover\"\r\nMX: 3\r\nST: upnp:rootdevice\r\n\r\n";
        try {
            byte[] data = msg.getBytes("UTF-8");
            socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(SSDP_ADDRESS), SSDP_PORT));
        } catch (IOException e) {
            Debug.message("M-SEARCH: " + e);
        }
    }

    private void receive(final DatagramSocket socket) {
        Thread thread = new Thread("SSDP-" + socket.getLocalPort()) {
            @Override
            public void run() {
                byte[] buf = new byte[4096];
                while (!socket.isClosed()) {
                    DatagramPacket packet = new DatagramPacket(buf, buf.length);
                    try {
                        socket.receive(packet);
                        handle(new String(packet.getData(), 0, packet.getLength(), "UTF-8"));
                    } catch (IOException e) {
                        Debug.message("SSDP receive: " + e);
                    }
                }
            }
        };
        thread.setDaemon(true);
        thread.start();
    }

    private void handle(String msg) {
        Map<String, String> headers = new HashMap<>();
        for (String line : msg.split("\r\n")) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                headers.put(line.substring(0, colon).trim().toUpperCase(Locale.US), line.substring(colon + 1).trim());
            }
        }
        // Any message with a USN and a LOCATION is taken, whatever its NT or ST; CyberLink adds
        // and removes devices only for root-device packets.
        String usn = headers.get("USN");
        if (usn == null) {
            return;
        }
        String udn = usn.split("::")[0];
        if ("ssdp:byebye".equals(headers.get("NTS"))) {
            Device device;
            synchronized (devices) {
                device = devices.remove(udn);
            }
            if (device != null) {
                for (DeviceChangeListener listener : listeners) {
                    listener.deviceRemoved(device);
                }
            }
            return;
        }
        String location = headers.get("LOCATION");
        if (location == null) {
            return;
        }
        long maxAge = 1800;
        String cache = headers.get("CACHE-CONTROL");
        if (cache != null && cache.contains("max-age=")) {
            maxAge = Long.parseLong(cache.substring(cache.indexOf("max-age=") + 8).trim());
        }
        synchronized (devices) {
            Device known = devices.get(udn);
            if (known != null && location.equals(known.getLocation())) {
                known.expiresAt = System.currentTimeMillis() + maxAge * 1000;
                return;
            }
        }
        Device device;
        try {
            device = Device.load(location);
        } catch (Exception e) {
            Debug.message("description " + location + ": " + e);
            return;
        }
        device.expiresAt = System.currentTimeMillis() + maxAge * 1000;
        synchronized (devices) {
            devices.put(udn, device);
        }
        Debug.message("device added: " + device.getFriendlyName() + " at " + location);
        for (DeviceChangeListener listener : listeners) {
            listener.deviceAdded(device);
        }
    }
}
