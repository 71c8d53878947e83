/*
 * Holds, for one IP, each detected forwarding loop as a list of device names, plus the policies
 * overlapping that IP. The constructor starts both lists empty, and Gson writes them as loops and
 * policies.
 */
package response;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import network.Policy;

public class LoopFreeData {
    @SerializedName("loops")
    public ArrayList<ArrayList<String>> loops;
    @SerializedName("policies")
    public ArrayList<Policy> policies;

    public LoopFreeData() {
        loops = new ArrayList<>();
        policies = new ArrayList<>();
    }

    @Override
    public String toString() {
        return "LoopFreeData{" +
                "loops=" + loops +
                ", policies=" + policies +
                '}';
    }
}
