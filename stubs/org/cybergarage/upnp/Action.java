/*
 * A small replacement, written for this project, of the CyberLink UPnP action: the arguments set are sent as
 * a SOAP request to the service's control URL; the reply's out arguments, or the UPnP error, are read back.
 */
package org.cybergarage.upnp;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

public class Action {
    private final Service service;
    private final String name;
    private final Map<String, String> in = new LinkedHashMap<>();
    private final Map<String, String> out = new HashMap<>();
    private UPnPStatus status = new UPnPStatus();

    Action(Service service, String name) {
        this.service = service;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Any argument name is kept and sent, in the order first set; CyberLink only sets arguments
     * its service description declares and ignores other names.
     */
    public void setArgumentValue(String arg, String value) {
        in.put(arg, value);
    }

    public void setArgumentValue(String arg, int value) {
        in.put(arg, Integer.toString(value));
    }

    public String getArgumentValue(String arg) {
        return out.containsKey(arg) ? out.get(arg) : in.get(arg);
    }

    public int getArgumentIntegerValue(String arg) {
        try {
            return Integer.parseInt(getArgumentValue(arg));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public UPnPStatus getStatus() {
        return status;
    }

    public UPnPStatus getControlStatus() {
        return status;
    }

    public boolean postControlAction() {
        out.clear();
        StringBuilder body = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">"
                + "<s:Body><u:" + name + " xmlns:u=\"" + service.getServiceType() + "\">");
        for (Map.Entry<String, String> arg : in.entrySet()) {
            body.append('<').append(arg.getKey()).append('>').append(escape(arg.getValue()))
                    .append("</").append(arg.getKey()).append('>');
        }
        body.append("</u:").append(name).append("></s:Body></s:Envelope>");
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(service.getControlURL()).openConnection();
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(10000);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
            conn.setRequestProperty("SOAPACTION", "\"" + service.getServiceType() + "#" + name + "\"");
            OutputStream os = conn.getOutputStream();
            os.write(body.toString().getBytes("UTF-8"));
            os.close();
            int code = conn.getResponseCode();
            InputStream is = code < 400 ? conn.getInputStream() : conn.getErrorStream();
            Element root = is == null ? null
                    : DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is).getDocumentElement();
            if (code == HttpURLConnection.HTTP_OK) {
                Element reply = root == null ? null : find(root, name + "Response");
                for (Node n = reply == null ? null : reply.getFirstChild(); n != null; n = n.getNextSibling()) {
                    if (n instanceof Element) {
                        out.put(localName(n), n.getTextContent());
                    }
                }
                status = new UPnPStatus(code, "OK");
                return true;
            }
            Element error = root == null ? null : find(root, "UPnPError");
            String errorCode = error == null ? null : Device.text(error, "errorCode");
            status = errorCode == null ? new UPnPStatus(code, conn.getResponseMessage())
                    : new UPnPStatus(Integer.parseInt(errorCode), Device.text(error, "errorDescription"));
        } catch (Exception e) {
            status = new UPnPStatus(-1, e.toString());
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return false;
    }

    private static String localName(Node n) {
        String tag = n.getNodeName();
        return tag.substring(tag.indexOf(':') + 1);
    }

    private static Element find(Element e, String local) {
        if (local.equals(localName(e))) {
            return e;
        }
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            Element found = n instanceof Element ? find((Element) n, local) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static String escape(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
