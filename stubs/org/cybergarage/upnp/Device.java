/* A small replacement, written for this project, of the CyberLink UPnP device: the <device> element of a description fetched over HTTP, with its services. */
package org.cybergarage.upnp;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;

public class Device {
    private final Element node;
    private final String location;
    private final String base;
    long expiresAt;

    /**
     * It has no description, so the getters below give null, where CyberLink's new Device() builds
     * empty description nodes.
     */
    public Device() {
        this(null, null, null);
    }

    private Device(Element node, String location, String base) {
        this.node = node;
        this.location = location;
        this.base = base;
    }

    static Device load(String location) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(location).openConnection();
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(5000);
        try {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(conn.getInputStream()).getDocumentElement();
            String base = text(root, "URLBase");
            return new Device(child(root, "device"), location, base == null || base.isEmpty() ? location : base);
        } finally {
            conn.disconnect();
        }
    }

    static Element child(Element parent, String name) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && name.equals(n.getNodeName())) {
                return (Element) n;
            }
        }
        return null;
    }

    /**
     * A missing element gives null here; CyberLink's node lookups give an empty string.
     */
    static String text(Element parent, String name) {
        Element e = parent == null ? null : child(parent, name);
        return e == null ? null : e.getTextContent().trim();
    }

    /** The parsed <device> element; null for a Device made by the app itself. */
    public Element getDeviceNode() {
        // This is a W3C DOM element, not CyberLink's own org.cybergarage.xml.Node.
        return node;
    }

    public String getLocation() {
        return location;
    }

    public String getFriendlyName() {
        return text(node, "friendlyName");
    }

    public String getDeviceType() {
        return text(node, "deviceType");
    }

    public String getManufacture() {
        return text(node, "manufacturer");
    }

    public String getUDN() {
        return text(node, "UDN");
    }

    /** The service of this device (or of a device inside it) with the given type or id. */
    public Service getService(String type) {
        if (node == null) {
            return null;
        }
        NodeList services = node.getElementsByTagName("service");
        for (int i = 0; i < services.getLength(); i++) {
            Element service = (Element) services.item(i);
            if (type.equals(text(service, "serviceType")) || type.equals(text(service, "serviceId"))) {
                return new Service(text(service, "serviceType"), resolve(text(service, "controlURL")));
            }
        }
        return null;
    }

    private String resolve(String path) {
        try {
            return new URL(new URL(base), path).toString();
        } catch (Exception e) {
            return path;
        }
    }
}
