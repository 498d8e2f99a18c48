/*
 * Enumerates eleven chat and assistant services, each with a lowercase id and a display name.
 * values() is called once at class load, and getEntries always returns that one cached list.
 */
package app.vpn;

import kotlin.enums.EnumEntriesKt;
import kotlin.enums.EnumEntries;

public enum ChatPlatform {
    INSTAGRAM("instagram", "Instagram"),
    WHATSAPP("whatsapp", "WhatsApp"),
    TELEGRAM("telegram", "Telegram"),
    YOUTUBE("youtube", "YouTube"),
    DISCORD("discord", "Discord"),
    OPENAI("openai", "ChatGPT"),
    GEMINI("gemini", "Gemini"),
    CLAUDE("claude", "Claude"),
    GROK("grok", "Grok"),
    COPILOT("copilot", "Copilot"),
    NOTION("notion", "Notion");

    private static final EnumEntries entries = EnumEntriesKt.enumEntries(values());

    private final String displayName;
    private final String id;

    /**
     * The id comes first and the display name second. The two differ in casing and sometimes
     * entirely, so lookups by stored id must compare against getId, never getDisplayName.
     */
    ChatPlatform(String id, String displayName) {
        this.id = id;
        this.displayName = displayName;
    }


    public static EnumEntries getEntries() {
        return entries;
    }

    public final String getDisplayName() {
        return this.displayName;
    }

    public final String getId() {
        return this.id;
    }
}
