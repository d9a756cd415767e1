/* A small replacement, written for this project, of the CyberLink UPnP library's listener: told when the control point finds or loses a device. */
package org.cybergarage.upnp.device;

import org.cybergarage.upnp.Device;

public interface DeviceChangeListener {
    void deviceAdded(Device dev);

    void deviceRemoved(Device dev);
}
