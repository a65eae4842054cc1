/*
 * Pins the parser's contract. extractStatus returns a reply's status only when its cmd_id starts
 * with the given prefix. extractCmdId returns the cmd_id with the prefix removed, so "P1234" gives
 * "1234". Every other case, including text that is not JSON and a reply without a cmd_id, yields
 * the string "No status".
 */
package eu.fenlelor.thetracker;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** The status and the cmd_id of a server reply. */
public class CommandParserTest {
    private final CommandParser parser = new CommandParser();

    @Test
    public void extractStatus() {
        assertEquals("OK", parser.extractStatus("{\"cmd_id\":\"registered-1a\",\"status\":\"OK\"}", "registered-"));
        assertEquals("No status", parser.extractStatus("{\"cmd_id\":\"P1a\",\"status\":\"OK\"}", "registered-"));
        assertEquals("No status", parser.extractStatus("not json", "registered-"));
    }

    @Test
    public void extractCmdId() {
        assertEquals("1234", parser.extractCmdId("{\"cmd_id\":\"P1234\",\"status\":\"OK\"}", "P"));
        assertEquals("No status", parser.extractCmdId("{\"cmd_id\":\"registered-1a\",\"status\":\"OK\"}", "P"));
        assertEquals("No status", parser.extractCmdId("{\"status\":\"OK\"}", "P"));
    }
}
