// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.util;

import java.util.ArrayList;
import java.util.List;

/** Collects problems found while reading or writing saved data. */
public interface ProblemReporter {
    /** Drops every report. */
    ProblemReporter DISCARDING = new ProblemReporter() {
        @Override public ProblemReporter forChild(String path) { return this; }

        @Override public void report(String problem) {
        }
    };

    ProblemReporter forChild(String path);

    void report(String problem);

    /** Keeps reports with the path they were found at. */
    class Collector implements ProblemReporter {
        private final String path;
        private final List<String> problems;

        public Collector() { this("", new ArrayList<>()); }

        private Collector(String path, List<String> problems) {
            this.path = path;
            this.problems = problems;
        }

        @Override public ProblemReporter forChild(String child) { return new Collector(path.isEmpty() ? child : path + "." + child, problems); }

        @Override public void report(String problem) { problems.add(path.isEmpty() ? problem : path + ": " + problem); }

        public boolean isEmpty() { return problems.isEmpty(); }

        public List<String> problems() { return List.copyOf(problems); }

        public String getReport() { return String.join("\n", problems); }
    }
}
