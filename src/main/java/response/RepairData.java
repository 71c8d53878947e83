/*
 * Pairs one policy match's configuration graph, which maps each device name to the neighbours
 * whose edge carries that match, with that match's failing policies. Gson writes the graph as
 * configuration_graph, and the constructor starts both collections empty.
 */
package response;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashMap;

import network.Policy;

public class RepairData {
    @SerializedName("configuration_graph")
    public HashMap<String, ArrayList<String>> configurationGraph;
    @SerializedName("policies")
    public ArrayList<Policy> policies;

    public RepairData() {
        configurationGraph = new HashMap<>();
        policies = new ArrayList<>();
    }

    @Override
    public String toString() {
        return "RepairData{" +
                "configurationGraph=" + configurationGraph +
                ", policies=" + policies +
                '}';
    }
}
