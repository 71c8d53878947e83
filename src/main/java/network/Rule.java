package network;

import jdd.bdd.BDD;

import util.BDDEngine;

/**
 * A forwarding rule of one device: headers whose destination matches the prefix leave on the
 * port, an interface name such as "eth1" or "drop".
 */
public class Rule {

    public String devName;
    public int priority;
    public int matchBdd;
    /**
     * The headers this rule really hits. It starts as matchBdd, and Model takes away what other
     * rules win.
     */
    public int hitBdd;
    public String forwardInterface;
    /**
     * The key of this rule's port in Model.portToPredicates.
     */
    public String elementPort;

    public Rule(BDD bdd, String devName, String prefix, String port, int priority) {
        this.devName = devName;
        this.priority = priority;
        this.matchBdd = BDDEngine.encodeIpv4(bdd, prefix);
        this.hitBdd = matchBdd;
        this.forwardInterface = port;
        this.elementPort = devName + "-FW-" + port;
    }

    @Override
    public String toString() {
        return "Rule{" +
                "devName='" + devName + '\'' +
                ", priority=" + priority +
                ", matchBdd=" + matchBdd +
                ", hitBdd=" + hitBdd +
                ", forwardInterface='" + forwardInterface + '\'' +
                ", elementPort='" + elementPort + '\'' +
                '}';
    }
}
