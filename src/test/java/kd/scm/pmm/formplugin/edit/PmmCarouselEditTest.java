/*
 * Opens stored carousel 5, whose picture rows are blank, filled and blank, uploads URLs through
 * the toolbar, and checks the logged row values and row additions.
 */
package kd.scm.pmm.formplugin.edit;

import static kd.scm.pmm.formplugin.Scenario.has;
import static kd.scm.pmm.formplugin.Scenario.lacks;
import static kd.scm.pmm.formplugin.Scenario.run;

import org.junit.jupiter.api.Test;

class PmmCarouselEditTest {
    private static String upload(String urls) {
        return run("{'data': {'pmm_carousel': [{'id': 5, 'entryentity': [{'picture': ''}, {'picture': 'a.png'}, {'picture': ''}]}]},"
                + "'open': {'form': 'pmm_carousel', 'status': 'EDIT', 'pk': 5},"
                + "'steps': [{'upload': 'advcontoolbarap', 'urls': " + urls + "}]}");
    }

    @Test
    void uploadFillsBlankRowsFirstThenAddsRows() {
        // x and y fill the blank rows 0 and 2 and skip the filled row 1, so only z needs the added
        // row 3.
        has(upload("['x', 'y', 'z']"), "row added entryentity[3]\nvalue picture[0] = x\nvalue picture[2] = y\nvalue picture[3] = z");
    }

    @Test
    void uploadWithinTheBlankRowsAddsNoRow() {
        String out = upload("['x']");
        has(out, "value picture[0] = x");
        lacks(out, "row added", "value picture[2]");
    }
}
