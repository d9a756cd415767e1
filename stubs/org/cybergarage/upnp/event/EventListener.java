/* A small replacement, written for this project, of the CyberLink UPnP library's event listener type; the app only declares a field of it and subscribes to no events. */
package org.cybergarage.upnp.event;

public interface EventListener {
}
