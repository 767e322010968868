/*
 * Run as a command-line program whose one argument is the Jenkins root folder. It registers a CasC
 * bundle cleanup task and the Elasticsearch health-check provider in the new Jenkins's extension
 * lists, then marks startup complete. After that it runs every registered PeriodicWork once in
 * registration order and prints every check from every provider.
 */
package com.cloudbees.example;

import com.cloudbees.casc.server.RawBundleUpdateLog;
import com.cloudbees.esr.es.health.ElasticsearchHealthCheckProvider;
import com.codahale.metrics.health.HealthCheck;

import hudson.ExtensionList;
import hudson.init.InitMilestone;
import hudson.model.PeriodicWork;

import java.io.File;
import java.util.Map;

import jenkins.metrics.api.HealthCheckProvider;
import jenkins.model.Jenkins;

/**
 * Does Jenkins's part for the plugins: starts on a Jenkins root folder, registers the extensions it
 * runs, runs each periodic work once as the timer does, and prints each health check's result as
 * the metrics plugin's health-check page does.
 */
public final class Start {

    private Start() {
    }

    public static void main(String[] args) {
        if (args.length != 1) {
            System.err.println("Usage: Start <Jenkins root folder>");
            // Exit code 2 signals a usage error, before any Jenkins is created.
            System.exit(2);
        }
        Jenkins jenkins = new Jenkins(new File(args[0]));
        ExtensionList.lookup(PeriodicWork.class).add(new RawBundleUpdateLog.RawBundlesRecordCleanUpTask());
        ExtensionList.lookup(HealthCheckProvider.class).add(new ElasticsearchHealthCheckProvider());
        // Startup is marked COMPLETED before any work or check runs, as at the end of a real
        // startup.
        jenkins.setInitLevel(InitMilestone.COMPLETED);

        for (PeriodicWork work : ExtensionList.lookup(PeriodicWork.class)) {
            System.out.println("Running " + work.getClass().getSimpleName());
            // run catches and logs any failure of doRun, so one failing task does not stop the
            // tasks after it.
            work.run();
        }
        for (HealthCheckProvider provider : ExtensionList.lookup(HealthCheckProvider.class)) {
            for (Map.Entry<String, HealthCheck> check : provider.getHealthChecks().entrySet()) {
                // HealthCheck.execute catches an exception from the check and returns an unhealthy
                // result, so this loop always prints every check.
                System.out.println(check.getKey() + ": " + check.getValue().execute());
            }
        }
    }
}
