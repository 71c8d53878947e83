import java.io.IOException;

import com.google.gson.Gson;

import jdd.bdd.BDD;

import model.Model;

import network.Parse;

import verifier.Checker;

/**
 * Reads networkconfig in the working directory, applies the rules, checks loops and policies and
 * prints the results as JSON.
 */
public class Main {

    public static void main(String[] args) throws IOException {
        // Checker keeps intermediate BDDs without ref, so the table must be large enough that
        // nothing is collected during the run.
        BDD bdd = new BDD(1000000, 100000);
        Parse parse = new Parse(bdd);
        parse.configParse();
        parse.topologyParse();
        parse.ruleParse();
        parse.policyParse();
        Model model = new Model(bdd, parse);
        model.modelBuild();
        model.modelUpdate();
        Checker checker = new Checker(model, parse, bdd);
        checker.checkInvariants();
        checker.checkReachabilityPolicy();
        Gson gson = new Gson();
        System.out.println(gson.toJson(checker.loopFreeDatas));
        System.out.println(gson.toJson(checker.repairDatas));
    }
}
