/*
 * Reads the four text files under networkconfig into devices, the topology graph, forwarding rules
 * and policies. configParse must run before topologyParse, because it creates the empty adjacency
 * set for each device that topologyParse adds to. Each reader prints what it parses and fills
 * public fields that the model reads directly.
 */
package network;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;

import jdd.bdd.BDD;

import util.BDDEngine;

public class Parse {

    private final BDD bdd;


    /**
     * Every input file is looked up in networkconfig under the directory the program is started
     * from.
     */
    private final String fileDir = System.getProperty("user.dir") + File.separator + "networkconfig";

    public HashSet<Device> devices;
    public ArrayList<Rule> rules;
    public Network network;
    public ArrayList<Policy> policies;

    public Parse(BDD bdd) {
        this.bdd = bdd;
        devices = new HashSet<>();
        network = new Network();
    }

    public void configParse() throws IOException {
        String configFile = "odlconfig.txt";
        File file = new File(fileDir + File.separator + configFile);
        BufferedReader reader = new BufferedReader(new FileReader(file));
        System.out.println("<<<------ Parse config from " + configFile + "------>>>");
        String tempLine = reader.readLine();
        while (tempLine != null) {
            if (tempLine.startsWith("$devicename")) {
                // Skips the 11-character tag plus one separator and takes exactly five characters
                // as the name, so lines shorter than 17 characters throw here.
                Device device = new Device(tempLine.substring(12, 17));
                tempLine = reader.readLine();
                while (tempLine != null && tempLine.startsWith("interface")) {
                    // Removes the "interface" word and its separator, keeping the rest of the line
                    // as the interface name.
                    device.interfaceSet.add(tempLine.substring(10));
                    tempLine = reader.readLine();
                }
                devices.add(device);
                // Creates the adjacency set that topologyParse later adds neighbors to.
                network.deviceGraph.put(device.name, new HashSet<>());
                System.out.println(device);
            } else {
                // skip lines outside a device block
                tempLine = reader.readLine();
            }
        }
        reader.close();
    }

    public void topologyParse() throws IOException {
        String topologyFile = "odltopo.txt";
        File file = new File(fileDir + File.separator + topologyFile);
        BufferedReader reader = new BufferedReader(new FileReader(file));
        System.out.println("<<<------ Parse topology from " + topologyFile + "------>>>");
        String tempLine;
        while ((tempLine = reader.readLine()) != null) {
            // A line like "s1.eth0 s2.eth3" becomes the edge "s1-eth0" ↔ "s2-eth3" in both
            // directions and makes s1 and s2 neighbors; parts after a second dot are ignored.
            String[] fields = tempLine.split(" ");
            String[] sourceParts = fields[0].split("\\.");
            String[] targetParts = fields[1].split("\\.");
            network.interfaceEdge.put(sourceParts[0] + "-" + sourceParts[1], targetParts[0] + "-" + targetParts[1]);
            network.interfaceEdge.put(targetParts[0] + "-" + targetParts[1], sourceParts[0] + "-" + sourceParts[1]);
            // Both devices must have been declared in the config file, or get returns null here.
            network.deviceGraph.get(sourceParts[0]).add(targetParts[0]);
            network.deviceGraph.get(targetParts[0]).add(sourceParts[0]);
            System.out.println(sourceParts[0] + "-" + sourceParts[1] + "<--->" + targetParts[0] + "-" + targetParts[1]);
        }
        reader.close();
    }

    public void ruleParse() throws IOException {
        rules = new ArrayList<>();
        String ruleFile = "odlrule.txt";
        File file = new File(fileDir + File.separator + ruleFile);
        BufferedReader reader = new BufferedReader(new FileReader(file));
        System.out.println("<<<------ Parse rule from " + ruleFile + "------>>>");
        String tempLine = reader.readLine();
        while (tempLine != null) {
            if (tempLine.startsWith("$")) {
                // The device name is everything after the first 12 characters of the header line.
                String devName = tempLine.substring(12);
                tempLine = reader.readLine();
                while (tempLine != null && !tempLine.startsWith("$")) {
                    String[] ruleElements = tempLine.split(" ");
                    // Each line gives a match and an action separated by a space; every rule gets
                    // priority 1, so conflicts between them are settled by match containment in
                    // Model.
                    Rule tempRule = new Rule(bdd, devName, ruleElements[0], ruleElements[1], 1);
                    rules.add(tempRule);
                    System.out.println(tempRule);
                    tempLine = reader.readLine();
                }
            } else {
                // skip lines before the first device header
                tempLine = reader.readLine();
            }
        }
        reader.close();
    }

    public void policyParse() throws IOException {
        policies = new ArrayList<>();
        String policyFile = "policy.txt";
        File file = new File(fileDir + File.separator + policyFile);
        BufferedReader reader = new BufferedReader(new FileReader(file));
        System.out.println("<<<------ Parse policy from " + policyFile + "------>>>");
        String tempLine = reader.readLine();
        PolicyType type;
        int judgeType = 0;
        while (tempLine != null) {
            // A section header sets the policy type and reads the next line, which then falls
            // through and is parsed as a policy in the same pass.
            switch (tempLine) {
                case "reachability:":
                    judgeType = 1;
                    tempLine = reader.readLine();
                    break;
                case "isolation:":
                    judgeType = 2;
                    tempLine = reader.readLine();
                    break;
                case "waypoint:":
                    judgeType = 3;
                    tempLine = reader.readLine();
                    break;
                default:
                    break;
            }
            String[] elements = tempLine.split(" ");
            String[] path = elements[0].split(",");
            String[] matches = elements[1].split(",");
            int[] predicates = new int[matches.length];
            for (int i = 0; i < matches.length; i++) {
                // Each match string becomes a predicate through BDDEngine.encodeIpv4.
                predicates[i] = BDDEngine.encodeIpv4(bdd, matches[i]);
                switch (judgeType) {
                    case 1:
                        type = PolicyType.REACHABILITY;
                        break;
                    case 2:
                        type = PolicyType.ISOLATION;
                        break;
                    // judgeType is still 0 for lines before any header, and those lines fall to
                    // this default as waypoint policies.
                    default:
                        type = PolicyType.WAYPOINT;
                }
                Policy policy = new Policy(path, matches[i], predicates[i], type);
                policies.add(policy);
                System.out.println(policy);
            }
            tempLine = reader.readLine();
        }
        reader.close();

    }
}
