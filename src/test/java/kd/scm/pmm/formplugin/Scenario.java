/*
 * The scenario tests share these helpers. run and behind join the runner's printed lines with
 * newlines into one string. has and lacks assert that substrings are present or absent, so one
 * expected piece may span several consecutive output lines.
 */
package kd.scm.pmm.formplugin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import kd.bos.stub.FormRunner;

/** Runs a scenario through the runner, as a user would, and checks the printed lines. */
public final class Scenario {
    private Scenario() {
    }

    public static String run(String scenario) {
        return String.join("\n", FormRunner.run(scenario));
    }

    /** Runs a scenario behind the form's opening (licence) check: the form opens without preOpenForm. */
    public static String behind(String scenario) {
        return String.join("\n", kd.bos.stub.Behind.run(scenario));
    }

    /**
     * Each piece is checked on its own, so the order between separate pieces is not asserted, only
     * the order inside one piece.
     */
    public static void has(String out, String... lines) {
        for (String line : lines) {
            // The supplier builds the failure text, quoting the whole output, only when the
            // assertion fails.
            assertTrue(out.contains(line), () -> "missing <" + line + "> in\n" + out);
        }
    }

    public static void lacks(String out, String... lines) {
        for (String line : lines) {
            assertFalse(out.contains(line), () -> "unexpected <" + line + "> in\n" + out);
        }
    }
}
