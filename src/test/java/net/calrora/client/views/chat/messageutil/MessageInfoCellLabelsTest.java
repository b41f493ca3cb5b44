package net.calrora.client.views.chat.messageutil;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import smile.cti.client.MessageInfo;

/** How a chat message is read: is it a link, whose is it, what file name does it show. */
class MessageInfoCellLabelsTest {

    @Test
    void links_are_web_addresses_but_not_sms_records_or_parameters() {
        assertTrue(MessageInfoCellLabels.isLink("see https://example.org now"));
        assertTrue(MessageInfoCellLabels.isLink("www.example.org"));
        assertFalse(MessageInfoCellLabels.isLink("{\"number\":\"5550100\",\"text\":\"https://example.org\"}"));
        assertFalse(MessageInfoCellLabels.isLink("q=www.example.org"));
        assertFalse(MessageInfoCellLabels.isLink("plain text"));
    }

    @Test
    void own_messages_are_those_sending_removed_delivered_or_read() {
        MessageInfo m = new MessageInfo();
        for (int own : new int[]{-1, -3, 0, 3, 4}) {
            m.setStatus(own);
            assertTrue(MessageInfoCellLabels.isISendTheMessage(m), "status " + own);
        }
        for (int received : new int[]{1, 2, 12}) {
            m.setStatus(received);
            assertFalse(MessageInfoCellLabels.isISendTheMessage(m), "status " + received);
        }
    }

    @Test
    void a_file_name_loses_its_twenty_digit_prefixes_and_leading_underscores() {
        assertEquals("report.pdf", MessageInfoCellLabels.checkFileName("12345678901234567890-report.pdf"));
        assertEquals("a-b.txt", MessageInfoCellLabels.checkFileName("__12345678901234567890-a-b.txt"));
        assertEquals("f.txt", MessageInfoCellLabels.checkFileName("12345678901234567890-09876543210987654321-f.txt"));
        assertEquals("abcdefghij0123456789-x.txt", MessageInfoCellLabels.checkFileName("abcdefghij0123456789-x.txt"));
        assertEquals("short-name.txt", MessageInfoCellLabels.checkFileName("short-name.txt"));
    }
}
