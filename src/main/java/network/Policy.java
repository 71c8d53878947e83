/*
 * Holds one verification policy (a device path, a match string with its BDD predicate, and a
 * type), with field names fixed for Gson serialization.
 */
package network;

import com.google.gson.annotations.SerializedName;

import java.util.Arrays;

public class Policy {

    @SerializedName("path")
    public String[] path;

    @SerializedName("match")
    public String policyMatch;

    @SerializedName("predicate")
    public int policyPredicate;

    @SerializedName("type")
    public String type;

    public Policy(String[] path, String policyMatch, int policyPredicate, PolicyType type) {
        this.path = path;
        this.policyMatch = policyMatch;
        this.policyPredicate = policyPredicate;
        // The enum is stored as its lower-case name, so serialized output carries a plain string.
        switch (type) {
            case REACHABILITY:
                this.type = "reachability";
                break;
            case ISOLATION:
                this.type = "isolation";
                break;
            case WAYPOINT:
                this.type = "waypoint";
                break;
        }
    }

    @Override
    public String toString() {
        return "Policy{" +
                "path=" + Arrays.toString(path) +
                ", policyMatch='" + policyMatch + '\'' +
                ", policyPredicate=" + policyPredicate +
                ", type='" + type + '\'' +
                '}';
    }
}
