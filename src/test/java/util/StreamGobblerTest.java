/*
 * Checks that StreamGobbler, given a limit of 8, copies "12345" and "678" and drops "abc".
 */
package util;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

import org.junit.Test;

public class StreamGobblerTest
{

    @Test
    public void writesNoMoreOnceOutputLimitIsReached()
    {
        StringWriter out = new StringWriter();
        new StreamGobbler(new ByteArrayInputStream("12345\n678\nabc\n".getBytes()), new PrintWriter(out), 8).run();

        // Lines come back with the platform separator, not the "\n" of the input.
        assertEquals("12345" + System.lineSeparator() + "678" + System.lineSeparator(), out.toString());
    }
}
