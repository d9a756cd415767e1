/* A small replacement, written for this project, of the CyberLink UPnP library's status: the code and text of the last control action (HTTP or UPnP error). */
package org.cybergarage.upnp;

public class UPnPStatus {
    private int code;
    private String description;

    public UPnPStatus() {
        this(0, "");
    }

    public UPnPStatus(int code, String description) {
        this.code = code;
        this.description = description;
    }

    public int getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }
}
