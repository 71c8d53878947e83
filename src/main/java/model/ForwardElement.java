package model;

import java.util.ArrayList;

import network.Rule;

/**
 * The forwarding table of one device. Its ports are named elementName + "-" + interface, and
 * elementName + "-drop" is the port of the default drop rule.
 */
public class ForwardElement {

    public String deviceName;
    public String elementName;
    /**
     * Rules in insertion order, the default drop rule first.
     */
    public ArrayList<Rule> existRules;
    public ArrayList<String> ports;

    /**
     * defaultPred is the header space the element starts with. Model gives it to the drop rule
     * and the drop port, so the element keeps no copy.
     */
    public ForwardElement(String deviceName, int defaultPred) {
        this.deviceName = deviceName;
        this.elementName = deviceName + "-FW";
        existRules = new ArrayList<>();
        ports = new ArrayList<>();
    }

    @Override
    public String toString() {
        return "ForwardElement{" +
                "deviceName='" + deviceName + '\'' +
                ", elementName='" + elementName + '\'' +
                ", existRules=" + existRules +
                ", ports=" + ports +
                '}';
    }
}
