/*
 * Static entry point that passes a scenario to FormRunner.run with false and returns its output
 * lines unchanged. The private constructor keeps the class from being instantiated.
 */
package kd.bos.stub;

import java.util.List;

/** Runs a scenario whose form opens without its preOpenForm: tests of jobs behind an opening licence check begin there. */
public final class Behind {
    private Behind() {
    }

    public static List<String> run(String scenario) {
        return FormRunner.run(scenario, false);
    }
}
