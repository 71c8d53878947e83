/*
 * Builds and incrementally updates a per-device forwarding model in which BDD predicates over
 * header space are assigned to ports. modelBuild must run first, after Parse has filled devices
 * and the device graph: it gives each device a ForwardElement holding a catch-all drop rule, with
 * predicate 1 on its drop port. modelUpdate then inserts the parsed rules in order.
 * identifyChangesInsert trims hit sets against the device's existing rules and reports which
 * headers move between ports. update applies those moves to the edge unions and to the two
 * port/predicate indexes, splitting and merging predicates so that predicates on identical ports
 * become one.
 */
package model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import jdd.bdd.BDD;

import network.Device;
import network.Parse;
import network.Rule;

import util.BDDEngine;

public class Model {

    private final BDD bdd;
    private final Parse parse;
    /**
     * Filled by modelBuild and read by modelUpdate to find the element a rule belongs to, keyed by
     * device name.
     */
    private final HashMap<String, ForwardElement> deviceToForwardElement = new HashMap<>();

    /**
     * These two maps are inverse indexes: predicate p is in portToPredicates.get(x) exactly when x
     * is in predicateToPorts.get(p), and split, transfer and merge each update both sides
     * together.
     */
    public HashMap<String, HashSet<Integer>> portToPredicates = new HashMap<>();
    public HashMap<Integer, HashSet<String>> predicateToPorts = new HashMap<>();
    /**
     * Keyed "device-neighbor" or "device-drop", each value is the BDD union of headers the device
     * sends along that edge; 0 means none.
     */
    public HashMap<String, Integer> edgeToPredicateUnion = new HashMap<>();

    public final int defaultPred;

    public Model(BDD bdd, Parse parse) {
        this.bdd = bdd;
        this.parse = parse;
        this.defaultPred = 1;
    }

    public void modelBuild() {
        System.out.println("<<<----------Init Elements---------->>>");
        for (Device d : parse.devices) {
            edgeToPredicateUnion.put(d.name + "-drop", defaultPred);
            // init unions of edge
            for (String next : parse.network.deviceGraph.get(d.name)) {
                // deviceGraph must already list this device, which configParse and topologyParse
                // arrange; neighbor edges start empty.
                edgeToPredicateUnion.put(d.name + "-" + next, 0);
            }
            ForwardElement forwardElement = new ForwardElement(d.name, defaultPred);
            // init union of port
            String defaultPort = forwardElement.elementName + "-drop";
            portToPredicates.put(defaultPort, new HashSet<>());
            portToPredicates.get(defaultPort).add(defaultPred);
            // init ports of the default predicate
            if (!predicateToPorts.containsKey(defaultPred)) {
                predicateToPorts.put(defaultPred, new HashSet<>());
            }
            predicateToPorts.get(defaultPred).add(defaultPort);
            // Priority 1 is also the priority ruleParse gives every rule, so inserted rules reach
            // the equal-priority branches of identifyChangesInsert against this catch-all.
            forwardElement.existRules.add(new Rule(bdd, d.name, "0.0.0.0/0", "drop", 1));
            System.out.println(forwardElement);
            // init ports
            for (String interfaceName : d.interfaceSet) {
                String portName = d.name + "-FW-" + interfaceName;
                forwardElement.ports.add(portName);
                // Interface ports start with no predicates; headers reach them only through
                // transfer calls in update.
                portToPredicates.put(portName, new HashSet<>());
            }
            deviceToForwardElement.put(d.name, forwardElement);
        }
    }

    public void modelUpdate() {
        System.out.println("<<<----------   Update   ---------->>>");
        // Each rule's changes are applied before the next rule is inserted, so later insertions
        // see hit sets and predicates already updated.
        for (int i = 0 ; i < parse.rules.size(); i++) {
            Rule rule = parse.rules.get(i);
            ForwardElement element = deviceToForwardElement.get(rule.devName);
            HashSet<Change> changes = identifyChangesInsert(rule, element);
            System.out.println("Rule " + i + "'s change: \n" + changes);
            update(changes);
        }
    }

    /**
     * Compares the new rule with each existing rule of the element in insertion order, shrinking
     * hit sets so overlapping headers end up with one rule, and returns one Change per overlap
     * that moves to a different port; the new rule is appended afterwards even if its hit set
     * became empty.
     */
    public HashSet<Change> identifyChangesInsert(Rule rule, ForwardElement element) {
        HashSet<Change> changes = new HashSet<>();
        ArrayList<Rule> existRules = element.existRules;
        for (Rule existRule : existRules) {
            // The intersection is taken before any trimming, so each Change carries the whole
            // overlap between the two hit sets.
            int intersection = bdd.ref(bdd.and(existRule.hitBdd, rule.hitBdd));
            // if no intersection, do nothing
            if (intersection == 0) {
                continue;
            }
            // if old rule has higher priority
            // update: remove the intersection from the new rule
            if (existRule.priority > rule.priority) {
                rule.hitBdd = bdd.ref(bdd.and(rule.hitBdd, bdd.not(existRule.hitBdd)));
            }

            // Once the new rule hits nothing, it cannot take headers from later rules, so the scan
            // stops.
            if (rule.hitBdd == 0) {
                break;
            }

            // if new rule has higher priority
            // update: remove the intersection from old rule
            if (existRule.priority < rule.priority) {
                // The old rule loses its overlap; a Change is needed only when the two rules send
                // headers to different ports.
                existRule.hitBdd = bdd.ref(bdd.and(existRule.hitBdd, bdd.not(rule.hitBdd)));
                if (!existRule.elementPort.equals(rule.elementPort)) {
                    // change the forward of old rule
                    changes.add(new Change(element.deviceName, existRule.forwardInterface, rule.forwardInterface,
                            element.elementName, existRule.elementPort, rule.elementPort, intersection));
                }
            }

            // waiting for the followers
            if (existRule.priority != rule.priority) {
                continue;
            }

            // same priority && match
            if (rule.matchBdd == existRule.matchBdd) {
                // Equal node ids mean identical matches because BDDs are canonical; with the same
                // port nothing changes, otherwise the new rule takes the whole old hit set.
                if (!rule.elementPort.equals(existRule.elementPort)) {
                    // remove exist directly
                    existRule.hitBdd = 0;
                    changes.add(new Change(element.deviceName, existRule.forwardInterface, rule.forwardInterface,
                            element.elementName, existRule.elementPort, rule.elementPort, intersection));
                }
                // same match & same action
                continue;
            }

            int matchIntersection = bdd.and(existRule.matchBdd, rule.matchBdd);
            // rule's match contain old rule fully
            if (matchIntersection == existRule.matchBdd) {
                rule.hitBdd = bdd.ref(bdd.and(rule.hitBdd, bdd.not(existRule.hitBdd)));
                if (rule.hitBdd == 0) {
                    break;
                }
                // else : continue, for the next follower
            } else {
                // remove hit
                existRule.hitBdd = bdd.ref(bdd.and(existRule.hitBdd, bdd.not(rule.hitBdd)));
                if (!rule.elementPort.equals(existRule.elementPort)) {
                    // change the action
                    changes.add(new Change(element.deviceName, existRule.forwardInterface, rule.forwardInterface,
                            element.elementName, existRule.elementPort, rule.elementPort, intersection));
                }
            }
        }
        // update the rule array
        element.existRules.add(rule);
        return changes;
    }

    /**
     * Applies each Change in two layers: first the edge unions via transferEdgePredicate, then the
     * predicates on fromPort, of which only the part inside the change's predicate moves to
     * toPort.
     */
    public void update(HashSet<Change> changes) {
        for (Change c : changes) {
            transferEdgePredicate(c.deviceName, c.fromInterface, c.toInterface, c.predicate);
            // important to prevent conflict
            HashSet<Integer> oldPredicates = (HashSet<Integer>) portToPredicates.get(c.fromPort).clone();
            for (int oldP : oldPredicates) {
                int intersection = bdd.ref(bdd.and(oldP, c.predicate));
                if (intersection == 0) {
                    continue;
                }
                // Example: oldP sits on fromPort and only half of it is in c.predicate, so it is
                // split into intersection and remain, both keeping oldP's ports, and only
                // intersection moves on.
                if (intersection != oldP) {
                    // split the old predicate
                    int remain = bdd.ref(bdd.and(oldP, bdd.not(c.predicate)));
                    split(oldP, intersection, remain);
                    BDDEngine.splitPredicateIps(oldP, intersection, remain);
                }
                transfer(intersection, c.fromPort, c.toPort);
                // merge with the existing predicate
                for (int p1 : portToPredicates.get(c.toPort)) {
                    // Two predicates on exactly the same ports are interchangeable for the
                    // indexes, so they are joined to keep the number of predicates down.
                    if (intersection != p1 && predicateToPorts.get(p1).equals(predicateToPorts.get(intersection))) {
                        int union = bdd.ref(bdd.or(intersection, p1));
                        merge(intersection, p1, union);
                        BDDEngine.unionPredicateIps(union, p1, intersection);
                        // intersection is gone once merged, and the set iterated here has changed
                        break;
                    }
                }
                // Taking oldP's headers out of c.predicate leaves only the headers still to be
                // matched against the remaining old predicates.
                c.predicate = bdd.ref(bdd.and(c.predicate, bdd.not(oldP)));
            }
        }
    }

    /**
     * Finds each interface's neighbor device as the text before the first "-" of its interfaceEdge
     * entry, e.g. "s1-eth0" → "s2-eth3" gives "s2". The predicate is then taken off the from-edge
     * union and added to the to-edge union; "drop" names the drop edge.
     */
    private void transferEdgePredicate(String device, String fromInterface, String toInterface, int predicateToBeRemove) {
        String fromDevice, toDevice;
        fromDevice = fromInterface.equals("drop")?
                "drop" : parse.network.interfaceEdge.get(device + "-" + fromInterface).split("-")[0];
        toDevice = toInterface.equals("drop")?
                "drop" : parse.network.interfaceEdge.get(device + "-" + toInterface).split("-")[0];

        edgeToPredicateUnion.put(device + "-" + fromDevice, bdd.ref(bdd.and(
                edgeToPredicateUnion.get(device + "-" + fromDevice), bdd.not(predicateToBeRemove))));

        edgeToPredicateUnion.put(device + "-" + toDevice, bdd.ref(bdd.or(
                edgeToPredicateUnion.get(device + "-" + toDevice), predicateToBeRemove)));
    }

    /**
     * Replaces union by p1 and p2 on every port; the port loop has to run before predicateToPorts
     * loses the entry for union.
     */
    public void split(int union, int p1, int p2) {
        for (String port : predicateToPorts.get(union)) {
            portToPredicates.get(port).add(p1);
            portToPredicates.get(port).add(p2);
            portToPredicates.get(port).remove(union);
        }
        // copy the ports ref
        predicateToPorts.put(p1, (HashSet<String>) predicateToPorts.get(union).clone());
        predicateToPorts.put(p2, (HashSet<String>) predicateToPorts.get(union).clone());
        predicateToPorts.remove(union);
    }

    public void transfer(int p, String from, String to) {
        portToPredicates.get(from).remove(p);
        portToPredicates.get(to).add(p);
        predicateToPorts.get(p).add(to);
        predicateToPorts.get(p).remove(from);
    }

    /**
     * The caller only merges predicates with equal port sets, so walking p1's ports also covers
     * p2's.
     */
    public void merge(int p1, int p2, int union) {
        for (String port : predicateToPorts.get(p1)) {
            portToPredicates.get(port).remove(p1);
            portToPredicates.get(port).remove(p2);
            portToPredicates.get(port).add(union);
        }
        // copy the ref
        predicateToPorts.put(union, (HashSet<String>) predicateToPorts.get(p1).clone());
        predicateToPorts.remove(p1);
        predicateToPorts.remove(p2);
    }
}
