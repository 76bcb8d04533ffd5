/*
 * Starts JOSM with the qux plug-in and checks that opening a map frame makes it print one exact
 * line.
 */
package org.openstreetmap.josm.plugins.qux;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.openstreetmap.josm.data.osm.DataSet;
import org.openstreetmap.josm.plugins.testing.JosmTestSupport;

class QuxPluginTest {
    @Test
    void printsItsVersionWhenJosmOpensTheMapFrame() throws Exception {
        assertInstanceOf(QuxPlugin.class, JosmTestSupport.start("qux"));
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // Output is captured only around openMap and System.out is restored in finally, so the
        // swapped stream never outlives this test.
        System.setOut(new PrintStream(captured, true, StandardCharsets.UTF_8));
        try {
            JosmTestSupport.openMap(new DataSet(), 0, 0);
        } finally {
            System.setOut(out);
        }
        // Counting equal lines fails both when the line is missing and when it appears twice.
        assertEquals(1, captured.toString(StandardCharsets.UTF_8).lines()
                .filter("mapFrameInitialized, Qux v432"::equals).count());
    }
}
