/*
 * Lists the three policy kinds named by section headers in policy.txt.
 */
package network;

enum PolicyType {
    REACHABILITY,
    ISOLATION,
    WAYPOINT;
}
