/* A small replacement, written for this project, of the CyberLink UPnP service: its type and control URL, which its actions are posted to. */
package org.cybergarage.upnp;

public class Service {
    private final String serviceType;
    private final String controlURL;

    Service(String serviceType, String controlURL) {
        this.serviceType = serviceType;
        this.controlURL = controlURL;
    }

    public String getServiceType() {
        return serviceType;
    }

    public String getControlURL() {
        return controlURL;
    }

    public Action getAction(String name) {
        return new Action(this, name);
    }
}
