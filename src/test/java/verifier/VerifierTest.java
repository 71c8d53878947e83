/*
 * Exercises the verifier end to end: each test builds a fresh BDD, Parse, Model and Checker
 * through run, then compares edge predicates, loops and policy reports with BDDs it encodes
 * itself. Tests that call run directly use the sample networkconfig. runOn first writes the four
 * input files into a temporary networkconfig folder and points user.dir at its parent, and
 * restoreUserDir puts user.dir back after every test. Expected BDDs must come from the model's own
 * BDD, since BDDEngine resets its prefix table whenever it is handed a different BDD.
 */
package verifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import jdd.bdd.BDD;

import model.Model;

import network.Parse;
import network.Policy;

import response.RepairData;

import util.BDDEngine;

/**
 * Runs Parse, Model and Checker in the order Main joins them, on the sample networkconfig or on
 * files written to a temporary folder.
 */
public class VerifierTest {

    // Three devices in a ring: sw001.eth1-sw002.eth1, sw002.eth2-sw003.eth1, sw003.eth2-sw001.eth2.
    private static final String RING_CONFIG = "$devicename sw001\ninterface eth1\ninterface eth2\n"
            + "$devicename sw002\ninterface eth1\ninterface eth2\n"
            + "$devicename sw003\ninterface eth1\ninterface eth2\n";
    /**
     * Ends are written as device.interface, and readsTheFourFiles shows Parse storing them as
     * device-interface in interfaceEdge.
     */
    private static final String RING_TOPOLOGY = "sw001.eth1 sw002.eth1\nsw002.eth2 sw003.eth1\nsw003.eth2 sw001.eth2\n";

    /**
     * JUnit gives each test a new folder and deletes it afterwards, so the networkconfig folder
     * from an earlier test is never seen.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Read when the test instance is built, before any test changes it, so restoreUserDir can put
     * back the starting directory.
     */
    private final String userDir = System.getProperty("user.dir");
    /**
     * These are set by run, so edge and prefix work only after run or runOn.
     */
    private BDD bdd;
    private Parse parse;
    private Model model;

    @After
    public void restoreUserDir() {
        System.setProperty("user.dir", userDir);
    }

    private Checker run() throws IOException {
        // These are the sizes Main uses. A new BDD for each run also makes encodeIpv4 drop the
        // previous test's prefix table.
        bdd = new BDD(1000000, 100000);
        parse = new Parse(bdd);
        parse.configParse();
        parse.topologyParse();
        parse.ruleParse();
        parse.policyParse();
        model = new Model(bdd, parse);
        model.modelBuild();
        model.modelUpdate();
        Checker checker = new Checker(model, parse, bdd);
        checker.checkInvariants();
        checker.checkReachabilityPolicy();
        return checker;
    }

    /**
     * newFolder throws if the folder already exists, so a test can call runOn only once.
     */
    private Checker runOn(String config, String topology, String rules, String policies) throws IOException {
        File dir = folder.newFolder("networkconfig");
        Files.writeString(new File(dir, "odlconfig.txt").toPath(), config);
        Files.writeString(new File(dir, "odltopo.txt").toPath(), topology);
        Files.writeString(new File(dir, "odlrule.txt").toPath(), rules);
        Files.writeString(new File(dir, "policy.txt").toPath(), policies);
        // The root, not dir, becomes user.dir, because the files sit in its networkconfig
        // subfolder.
        System.setProperty("user.dir", folder.getRoot().getPath());
        return run();
    }

    /**
     * Model keys edges as "from-to", with "drop" as the target for dropped headers; a missing key
     * throws NullPointerException on unboxing.
     */
    private int edge(String from, String to) {
        return model.edgeToPredicateUnion.get(from + "-" + to);
    }

    /**
     * A prefix already encoded during run gives back its cached BDD, so assertEquals can compare
     * node ids directly.
     */
    private int prefix(String prefix) {
        return BDDEngine.encodeIpv4(bdd, prefix);
    }

    @Test
    public void readsTheFourFiles() throws IOException {
        run();
        HashSet<String> names = new HashSet<>();
        parse.devices.forEach(device -> names.add(device.name));
        assertEquals(new HashSet<>(List.of("sw001", "sw002", "sw003", "sw004")), names);
        // Both directions of the sw003.eth3 to sw004.eth1 link are stored.
        assertEquals("sw004-eth1", parse.network.interfaceEdge.get("sw003-eth3"));
        assertEquals("sw003-eth3", parse.network.interfaceEdge.get("sw004-eth1"));
        assertEquals(new HashSet<>(List.of("sw001", "sw002", "sw004")), parse.network.deviceGraph.get("sw003"));
        assertEquals(6, parse.rules.size());
        // The fourth rule read belongs to sw002 and leaves by eth2, so its port is
        // devName-FW-eth2.
        assertEquals("sw002-FW-eth2", parse.rules.get(3).elementPort);
        ArrayList<String> policies = new ArrayList<>();
        for (Policy policy : parse.policies) {
            policies.add(policy.type + " " + String.join(",", policy.path) + " " + policy.policyMatch);
        }
        assertEquals(List.of("reachability sw001,sw004 10.0.4.0/24", "reachability sw001,sw004 10.0.9.0/24",
                "waypoint sw001,sw003,sw004 10.0.4.0/24", "waypoint sw001,sw002,sw004 10.0.4.0/24",
                "isolation sw002,sw004 10.0.4.0/24", "isolation sw002,sw001 10.0.9.0/24"), policies);
    }

    @Test
    public void forwardsEachHeaderOnTheEdgeOfItsRule() throws IOException {
        run();
        assertEquals(prefix("10.0.4.0/24"), edge("sw001", "sw003"));
        assertEquals(prefix("10.0.9.0/24"), edge("sw001", "sw002"));
        // BDD nodes are canonical, so the complement built here has the same id as sw001's drop
        // edge.
        assertEquals(bdd.not(bdd.or(prefix("10.0.4.0/24"), prefix("10.0.9.0/24"))), edge("sw001", "drop"));
        // sw002 repeats 10.0.9.0/24, and the later rule wins
        assertEquals(0, edge("sw002", "sw001"));
        assertEquals(prefix("10.0.9.0/24"), edge("sw002", "sw003"));
        assertEquals(prefix("10.0.4.0/24"), edge("sw003", "sw004"));
        // The whole header space, BDD 1, leaves sw004 by drop.
        assertEquals(1, edge("sw004", "drop"));
    }

    @Test
    public void findsTheLoopOfTheLoopingPrefixOnly() throws IOException {
        Checker checker = run();
        assertTrue(checker.violateInvariants);
        assertEquals(List.of("10.0.9.0/24"), new ArrayList<>(checker.loopFreeDatas.keySet()));
        ArrayList<ArrayList<String>> loops = checker.loopFreeDatas.get("10.0.9.0/24").loops;
        assertEquals(1, loops.size());
        ArrayList<String> loop = loops.get(0);
        // The loop repeats its first device at the end, so three devices give four entries.
        assertEquals(4, loop.size());
        assertEquals(loop.get(0), loop.get(3));
        assertEquals(new HashSet<>(List.of("sw001", "sw002", "sw003")), new HashSet<>(loop));
        // the policies whose match overlaps the looping prefix
        ArrayList<String> policies = new ArrayList<>();
        checker.loopFreeDatas.get("10.0.9.0/24").policies.forEach(policy -> policies.add(policy.type));
        assertEquals(List.of("reachability", "isolation"), policies);
    }

    @Test
    public void reportsEachViolatedPolicyWithItsConfigurationGraph() throws IOException {
        Checker checker = run();
        assertEquals(new HashSet<>(List.of("10.0.4.0/24", "10.0.9.0/24")), checker.repairDatas.keySet());
        // reachable, but not through the waypoint sw002
        List<Policy> violated = checker.repairDatas.get("10.0.4.0/24").policies;
        assertEquals(1, violated.size());
        assertEquals(Arrays.asList("sw001", "sw002", "sw004"), Arrays.asList(violated.get(0).path));
        assertEquals(List.of("sw003"), checker.repairDatas.get("10.0.4.0/24").configurationGraph.get("sw001"));
        // 10.0.9.0/24 loops: sw004 is unreachable, and sw001 is reachable from sw002 against isolation
        ArrayList<String> types = new ArrayList<>();
        checker.repairDatas.get("10.0.9.0/24").policies.forEach(policy -> types.add(policy.type));
        assertEquals(List.of("reachability", "isolation"), types);
    }

    @Test
    public void reportsNothingWithoutPolicies() throws IOException {
        // sw001's only rule leads to sw002, and an empty policy file leaves both reports empty.
        Checker checker = runOn(RING_CONFIG, RING_TOPOLOGY, "$devicename sw001\n10.0.1.0/24 eth1\n", "");
        assertTrue(checker.repairDatas.isEmpty());
        assertTrue(checker.loopFreeDatas.isEmpty());
    }

    @Test
    public void movesOnlyTheHeadersBothRulesHit() throws IOException {
        Checker checker = runOn(RING_CONFIG, RING_TOPOLOGY,
                "$devicename sw001\n10.0.1.0/24 eth1\n10.0.0.0/16 eth2\n",
                "isolation:\nsw001,sw003 10.0.1.0/24\n");
        assertEquals(prefix("10.0.1.0/24"), edge("sw001", "sw002"));
        // The /24 lies inside the later /16, yet stays whole on eth1 toward sw002; eth2 toward
        // sw003 gets the /16 minus the /24.
        assertEquals(bdd.and(prefix("10.0.0.0/16"), bdd.not(prefix("10.0.1.0/24"))), edge("sw001", "sw003"));
        // Nothing is reported, because the isolation policy between sw001 and sw003 holds.
        assertTrue(checker.repairDatas.isEmpty());
    }

    @Test
    public void mergesPredicatesThatShareTheirPorts() throws IOException {
        Checker checker = runOn(RING_CONFIG, RING_TOPOLOGY,
                "$devicename sw002\n10.0.0.0/8 eth2\n$devicename sw001\n10.0.1.0/24 eth1\n10.0.0.0/8 eth1\n",
                "isolation:\nsw002,sw003 10.0.2.0/24\n");
        // Both sw001 rules leave by eth1, so the edge to sw002 carries the whole /8, the /24
        // included.
        assertEquals(prefix("10.0.0.0/8"), edge("sw001", "sw002"));
        RepairData repairData = checker.repairDatas.get("10.0.2.0/24");
        assertEquals(List.of("sw002"), repairData.configurationGraph.get("sw001"));
        assertEquals(List.of("sw003"), repairData.configurationGraph.get("sw002"));
        assertEquals(List.of(), repairData.configurationGraph.get("sw003"));
    }
}
