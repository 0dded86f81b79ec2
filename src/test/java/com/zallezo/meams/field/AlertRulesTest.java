/*
 * Pins the pure rules behind each alert notification: channel routing, where a priority comes
 * from, how English titles and bodies are filled from the page's dictionary, which deep links
 * pass, stable notification ids, and how the event stream is cut into events. Expectations are
 * exact strings, so changing a rule means changing them here.
 */
package com.zallezo.meams.field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;

public class AlertRulesTest {
    @Test
    public void channelsRouteUrgentFirstThenMessagesBeforeJobPrefixes() {
        // Urgent priority and the recall type beat the type's usual channel; message types go to
        // messages even at high priority, task_ and checkin_ types go to jobs, and a null type
        // goes to other.
        assertEquals(AlertRules.CH_URGENT, AlertRules.channelFor("ticket_message", "urgent"));
        assertEquals(AlertRules.CH_URGENT, AlertRules.channelFor("recall", null));
        assertEquals(AlertRules.CH_MESSAGES, AlertRules.channelFor("ticket_message", "high"));
        assertEquals(AlertRules.CH_MESSAGES, AlertRules.channelFor("task_comment", null));
        assertEquals(AlertRules.CH_JOBS, AlertRules.channelFor("task_done", null));
        assertEquals(AlertRules.CH_JOBS, AlertRules.channelFor("checkin_blocked", null));
        assertEquals(AlertRules.CH_OTHER, AlertRules.channelFor(null, "high"));
    }

    @Test
    public void priorityComesFromThePayloadElseANewTicketTitle() {
        // A payload priority wins; only ticket_new reads the second " · " part of the title, and
        // every other case gives normal.
        assertEquals("low", AlertRules.priorityOf("ticket_new", "New ticket · high", "low"));
        assertEquals("high", AlertRules.priorityOf("ticket_new", "New ticket · high · x", ""));
        assertEquals("normal", AlertRules.priorityOf("ticket_new", "New ticket", null));
        assertEquals("normal", AlertRules.priorityOf("job_assigned", "Job · high", null));
    }

    @Test
    public void localTitlesFillTheDictionaryAndKeepEnglishOtherwise() {
        Map<String, String> s = Map.of("n_new", "Nuevo {number} ({priority})", "pr_high", "alta",
                "n_message", "{name} en {number}", "n_call_missed", "Llamada de {name}", "n_assigned", "Asignado $1 {number}");
        assertEquals("T24-0153", AlertRules.numberOf("New ticket T24-0153 · high"));
        // The first number in the title wins, so "J12345" beats the later "T24-0001", and null
        // gives an empty string.
        assertEquals("J12345", AlertRules.numberOf("Job J12345 and T24-0001"));
        assertEquals("", AlertRules.numberOf(null));
        assertEquals("Nuevo T24-0153 (alta)", AlertRules.localTitle("ticket_new", "New ticket T24-0153 · high", s));
        // With no pr_low entry the raw priority stays, and the "$1" in the n_assigned template is
        // kept as is.
        assertEquals("Nuevo T24-0153 (low)", AlertRules.localTitle("ticket_new", "New ticket T24-0153 · low", s));
        assertEquals("Ana en T24-0153", AlertRules.localTitle("ticket_message", "Ana · T24-0153", s));
        assertEquals("Llamada de Ana · Lopez", AlertRules.localTitle("call_missed", "Missed call from Ana · Lopez", s));
        assertEquals("Asignado $1 J1234", AlertRules.localTitle("job_assigned", "Job assigned · J1234", s));
        // A title without a number, a type with no template, or a null dictionary keeps the
        // English title.
        assertEquals("New ticket", AlertRules.localTitle("ticket_new", "New ticket", s));
        assertEquals("Ticket accepted T24-0153", AlertRules.localTitle("ticket_accepted", "Ticket accepted T24-0153", s));
        assertEquals("x", AlertRules.localTitle("ticket_new", "x", null));
        // An empty body is rebuilt from the title after its first " · " part; a given body wins,
        // and null gives an empty string.
        assertEquals("J1234 · Pump check", AlertRules.localBody("job_assigned", "Job assigned · J1234 · Pump check", ""));
        assertEquals("given", AlertRules.localBody("job_assigned", "Job assigned · J1234", "given"));
        assertEquals("", AlertRules.localBody("ticket_new", "New · x", null));
    }

    @Test
    public void deepLinksAcceptOnlyAppPathsAndIdsAreStable() {
        assertEquals("meamsfield://open?link=%2Ftickets%2F1%3Fa%3Db&type=ticket_new&id=7",
                AlertRules.deepLink("/tickets/1?a=b", "ticket_new", "7"));
        // Links starting with "//" or with a scheme fall back to "/", and a null type and id
        // become empty.
        assertEquals("meamsfield://open?link=%2F&type=&id=", AlertRules.deepLink("//evil.example", null, null));
        assertEquals("meamsfield://open?link=%2F&type=&id=", AlertRules.deepLink("https://evil.example", null, null));
        // The id is fixed for a given event id and stays positive even for long ids.
        assertEquals(3106, AlertRules.notificationId("ab"));
        assertTrue(AlertRules.notificationId("a long server event identity 123456789") > 0);
    }

    @Test
    public void sseAssemblesEventsAndTellsHeartbeats() {
        AlertRules.Sse sse = new AlertRules.Sse();
        assertFalse(sse.line("id: 5"));
        assertFalse(sse.line("event: notification"));
        assertFalse(sse.line("data: {\"a\":1,"));
        // A data line without a space after the colon still counts, data lines are joined with
        // "\n", and the retry field is ignored.
        assertFalse(sse.line("data:\"b\":2}"));
        assertFalse(sse.line("retry: 10"));
        assertTrue(sse.line(""));
        assertEquals("notification", sse.event);
        assertEquals("{\"a\":1,\n\"b\":2}", sse.data);
        assertEquals("5", sse.id);
        // A blank line with nothing gathered gives no event; a comment line marks a heartbeat
        // until the next line.
        assertFalse(sse.line(""));
        assertFalse(sse.line(": beat"));
        assertTrue(sse.heartbeat);
        // A bare "data" field clears the heartbeat and dispatches nothing at the blank line, while
        // the next event defaults to type message and keeps the last id, 5.
        assertFalse(sse.line("data"));
        assertFalse(sse.heartbeat);
        assertFalse(sse.line(""));
        assertFalse(sse.line("data: x"));
        assertTrue(sse.line(""));
        assertEquals("message", sse.event);
        assertEquals("x", sse.data);
        assertEquals("5", sse.id);
    }
}
