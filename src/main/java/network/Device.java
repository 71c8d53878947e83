package network;

import java.util.HashSet;

/**
 * A device from odlconfig.txt and the names of its interfaces, such as "eth1".
 */
public class Device {

    public String name;
    public HashSet<String> interfaceSet;

    public Device(String name) {
        this.name = name;
        interfaceSet = new HashSet<>();
    }

    @Override
    public String toString() {
        return "Device{" +
                "name='" + name + '\'' +
                ", interfaceSet=" + interfaceSet +
                '}';
    }
}
