package net.calrora.client.views.emoji;

import javafx.event.Event;
import javafx.event.EventType;

import net.calrora.client.views.emoji.utils.EmojiClass;

/**
 * Fired by an EmojiButton when its emoji is chosen; carries that emoji.
 */
public class EmojiActionEvent extends Event {

    public static final EventType<EmojiActionEvent> EMOJI_ACTION = new EventType<>(Event.ANY, "EMOJI_ACTION");

    private final EmojiClass emoji;

    public EmojiActionEvent(EmojiClass emoji) {
        super(EMOJI_ACTION);
        this.emoji = emoji;
    }

    public EmojiClass getEmoji() {
        return emoji;
    }
}
