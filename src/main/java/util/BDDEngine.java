package util;

import java.util.ArrayList;
import java.util.HashMap;

import jdd.bdd.BDD;

/**
 * Encodes destination prefixes as BDDs over 32 address variables, and keeps for each predicate
 * the prefixes whose headers overlap it. The state belongs to one BDD and starts afresh when
 * another BDD is handed in.
 */
public class BDDEngine {

    private static BDD owner;
    // Variable i stands for bit i of the destination address, the most significant first.
    private static int[] dstIpVars;
    private static HashMap<String, Integer> prefixToBdd;

    public static HashMap<Integer, ArrayList<String>> predicateToIps = new HashMap<>();

    /**
     * Gives the referenced BDD of "a.b.c.d/len". Each prefix is recorded once in the list of
     * predicate 1, the whole header space, so that every predicate split from 1 can tell which
     * prefixes it covers. "0.0.0.0/0" is that whole space: it gives 1 and is not listed, since it
     * would overlap every predicate.
     */
    public static int encodeIpv4(BDD bdd, String prefix) {
        if (bdd != owner) {
            owner = bdd;
            dstIpVars = new int[32];
            for (int i = 0; i < 32; i++) {
                dstIpVars[i] = bdd.createVar();
            }
            prefixToBdd = new HashMap<>();
            predicateToIps = new HashMap<>();
            predicateToIps.put(1, new ArrayList<>());
        }
        String[] parts = prefix.split("/");
        int length = Integer.parseInt(parts[1]);
        if (length == 0) {
            return 1;
        }
        if (prefixToBdd.containsKey(prefix)) {
            return prefixToBdd.get(prefix);
        }
        int address = 0;
        for (String octet : parts[0].split("\\.")) {
            address = (address << 8) | Integer.parseInt(octet);
        }
        int result = 1;
        for (int i = 0; i < length; i++) {
            boolean bit = ((address >>> (31 - i)) & 1) == 1;
            result = bdd.andTo(result, bit ? dstIpVars[i] : bdd.not(dstIpVars[i]));
        }
        prefixToBdd.put(prefix, result);
        predicateToIps.get(1).add(prefix);
        return result;
    }

    /**
     * p1 and p2 each get those of union's prefixes that overlap them. union keeps its own list.
     */
    public static void splitPredicateIps(int union, int p1, int p2) {
        ArrayList<String> ips = predicateToIps.get(union);
        predicateToIps.put(p1, overlapping(ips, p1));
        predicateToIps.put(p2, overlapping(ips, p2));
    }

    /**
     * union gets the prefixes of p1 and p2, each once.
     */
    public static void unionPredicateIps(int union, int p1, int p2) {
        ArrayList<String> ips = new ArrayList<>(predicateToIps.get(p1));
        for (String ip : predicateToIps.get(p2)) {
            if (!ips.contains(ip)) {
                ips.add(ip);
            }
        }
        predicateToIps.put(union, ips);
    }

    private static ArrayList<String> overlapping(ArrayList<String> ips, int predicate) {
        ArrayList<String> result = new ArrayList<>();
        for (String ip : ips) {
            if (owner.and(prefixToBdd.get(ip), predicate) != 0) {
                result.add(ip);
            }
        }
        return result;
    }
}
