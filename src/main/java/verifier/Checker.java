/*
 * Checks a parsed network against its forwarding model using BDD predicates. checkInvariants
 * pushes the header space from every device through the forwarding edges to find loops, then
 * groups them by IP together with the policies overlapping each IP. checkReachabilityPolicy
 * builds, for each policy match, a graph of the edges carrying that match and searches it along
 * the policy path. Each check resets its own public results, so callers read violateInvariants,
 * loopFreeDatas or repairDatas only after the matching check has run.
 */
package verifier;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.TreeSet;

import jdd.bdd.BDD;

import model.Model;

import network.Device;
import network.Parse;
import network.Policy;

import response.LoopFreeData;
import response.RepairData;

import util.BDDEngine;

public class Checker {
    private final Parse parse;
    private final BDD bdd;
    private final Model model;
    public boolean violateInvariants;
    /**
     * Keyed by IP string; an entry is created only for IPs whose predicate reached a newly
     * detected loop.
     */
    public HashMap<String, LoopFreeData> loopFreeDatas;
    /**
     * Keyed by policy match; holds only matches with at least one failing policy.
     */
    public HashMap<String, RepairData> repairDatas;

    public Checker(Model model, Parse parse, BDD bdd) {
        this.model = model;
        this.bdd = bdd;
        this.parse = parse;
    }

    public void checkInvariants() {
        loopFreeDatas = new HashMap<>();
        violateInvariants = false;
        System.out.println("<<<---------Check Invariants-------->>>");
        // Shared across all start devices, so a loop reached from several starting points is
        // recorded only once.
        HashSet<String> detected = new HashSet<>();
        for (Device device : parse.devices) {
            ArrayList<String> history = new ArrayList<>();
            dfsTraverseForInvariants(device.name, model.defaultPred, history, detected);
        }
        // Attaches each policy whose predicate overlaps the looping IP's encoded address.
        for (String ip : loopFreeDatas.keySet()) {
            for (Policy policy : parse.policies) {
                if (bdd.and(policy.policyPredicate, BDDEngine.encodeIpv4(bdd, ip)) != 0) {
                    loopFreeDatas.get(ip).policies.add(policy);
                }
            }
        }
    }

    private void dfsTraverseForInvariants(String device, int pred, ArrayList<String> history, HashSet<String> detected) {
        // An empty predicate means no headers are left to follow.
        if (pred == 0) {
            return;
        }

        if (history.contains(device)) {
            // the sorted node set identifies a loop regardless of where it was entered
            TreeSet<String> ts = new TreeSet<>();
            // For history [A, B, C] and device B, loop becomes [B, C, B] and ts holds {B, C}.
            ArrayList<String> loop = new ArrayList<>();
            boolean judgeLoopBegin = false;
            for (String s : history) {
                if (s.equals(device)) {
                    judgeLoopBegin = true;
                }
                if (judgeLoopBegin) {
                    ts.add(s);
                    loop.add(s);
                }
            }
            loop.add(device);
            if (!detected.contains(ts.toString())) {
                violateInvariants = true;
                System.out.println(BDDEngine.predicateToIps.get(pred) + " has loop: ");
                System.out.println(loop);
                detected.add(ts.toString());
                ArrayList<String> matchIps = BDDEngine.predicateToIps.get(pred);
                for (String ip : matchIps) {
                    if (!loopFreeDatas.containsKey(ip)) {
                        loopFreeDatas.put(ip, new LoopFreeData());
                    }
                    loopFreeDatas.get(ip).loops.add(loop);
                }
            }
            return;

        }
        // Later edges see only what earlier edges in deviceGraph order left over, so a header
        // follows at most one edge out of each device.
        for (String dst : parse.network.deviceGraph.get(device)) {

            // split pred into the part forwarded over this edge and the remainder
            int edgePred = model.edgeToPredicateUnion.get(device + "-" + dst);
            int newPkt = bdd.and(pred, edgePred);

            int tmp = bdd.ref(bdd.and(pred, bdd.not(newPkt)));

            // splitPredicateIps is called only when this edge leaves a nonempty remainder.
            if (tmp != 0) {
                BDDEngine.splitPredicateIps(pred, tmp, newPkt);
            }

            if (newPkt != 0) {
                history.add(device);
                dfsTraverseForInvariants(dst, newPkt, history, detected);
                // device was not in history (checked above), so this removes the entry just added
                // and restores the path for the next edge.
                history.remove(device);
            }
            pred = tmp;
            // Stop once every header has been claimed by some edge.
            if (pred == 0) {
                return;
            }
        }
    }

    public void checkReachabilityPolicy() {
        repairDatas = new HashMap<>();
        System.out.println("<<<--------Check Reachability------->>>");
        if (parse.policies.isEmpty()) {
            System.out.println("There is no reachability policy in network");
            return;
        }
        HashMap<String, HashMap<String, ArrayList<String>>> configurationGraphs = new HashMap<>();
        for (Policy policy : parse.policies) {
            // A graph is built once per distinct match and reused by later policies with the same
            // match.
            if (!configurationGraphs.containsKey(policy.policyMatch)) {
                configurationGraphs.put(policy.policyMatch, getConfigurationGraph(BDDEngine.encodeIpv4(bdd, policy.policyMatch)));
            }
            // Each policy gets fresh visited and history state, and the search starts at the first
            // path node.
            boolean canReach = dfsTraverseForPolicy(policy.path[0], policy.path, configurationGraphs.get(policy.policyMatch), new HashMap<>(), new HashSet<>());
            // An isolation policy fails when its path can be traversed; any other type fails when
            // it cannot.
            if (policy.type.equals("isolation")) {
                if (canReach) {
                    addRepairData(configurationGraphs, policy);
                }
            } else {
                if (!canReach) {
                    addRepairData(configurationGraphs, policy);
                }
            }
        }
    }

    private void addRepairData(HashMap<String, HashMap<String, ArrayList<String>>> configurationGraphs, Policy policy) {
        // The first failing policy for a match stores the cached graph map itself, so it is the
        // same object held in configurationGraphs.
        if (!repairDatas.containsKey(policy.policyMatch)) {
            repairDatas.put(policy.policyMatch, new RepairData());
            repairDatas.get(policy.policyMatch).configurationGraph = configurationGraphs.get(policy.policyMatch);
        }
        RepairData repairData = repairDatas.get(policy.policyMatch);
        repairData.policies.add(policy);
    }

    /**
     * Every device gets an entry, possibly empty, listing the neighbours whose edge predicate
     * overlaps pred.
     */
    private HashMap<String, ArrayList<String>> getConfigurationGraph(int pred) {
        HashMap<String, ArrayList<String>> configurationGraph = new HashMap<>();
        for (Device device : parse.devices) {
            configurationGraph.put(device.name, new ArrayList<>());
            for (String dst : parse.network.deviceGraph.get(device.name)) {
                int tmp = bdd.and(model.edgeToPredicateUnion.get(device.name + "-" + dst), pred);
                if (tmp != 0) {
                    configurationGraph.get(device.name).add(dst);
                }
            }
        }
        return configurationGraph;
    }

    private boolean dfsTraverseForPolicy(String currentNode, String[] path, HashMap<String, ArrayList<String>> graph, HashMap<String, Boolean> visited, HashSet<String> history) {
        // visited persists across the whole search, so each node is expanded at most once per
        // policy.
        if (!visited.containsKey(currentNode)) {
            visited.put(currentNode, false);
        }

        // Nodes absent from the graph count as unreachable.
        if (visited.get(currentNode).equals(true) || !graph.containsKey(currentNode)) {
            return false;
        }
        visited.put(currentNode, true);

        // At the destination, success requires every path node to be on the current DFS stack. For
        // example, path [A, C] reached via A, B, C gives history {A, B, C}, which contains both.
        if (currentNode.equals(path[path.length - 1])) {
            history.add(currentNode);

            boolean judgeReach = true;
            for (String s : path) {
                if (!history.contains(s)) {
                    judgeReach = false;
                    break;
                }
            }
            return judgeReach;
        }
        boolean canReach = false;
        // canReach accumulates over all neighbours, so every outgoing edge is explored even after
        // one succeeds.
        for (String dst : graph.get(currentNode)) {
            history.add(currentNode);
            canReach |= dfsTraverseForPolicy(dst, path, graph, visited, history);
            history.remove(currentNode);
        }
        return canReach;
    }
}
