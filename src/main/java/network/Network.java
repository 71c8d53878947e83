package network;

import java.util.HashMap;
import java.util.HashSet;

/**
 * The topology from odltopo.txt.
 */
public class Network {

    /**
     * Device name to the names of its neighbor devices.
     */
    public HashMap<String, HashSet<String>> deviceGraph;
    /**
     * Each end of a link to the other, such as "s1-eth1" to "s2-eth3".
     */
    public HashMap<String, String> interfaceEdge;

    public Network() {
        deviceGraph = new HashMap<>();
        interfaceEdge = new HashMap<>();
    }
}
