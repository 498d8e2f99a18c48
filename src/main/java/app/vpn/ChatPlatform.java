package app.vpn;

import q3.i_2;
import x3.a_2;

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

    private static final a_2 entries = i_2.l(values());

    private final String displayName;
    private final String id;

    /**
     * id is the lowercase key and displayName is the text shown. These need not match the constant
     * name: OPENAI shows as ChatGPT.
     */
    ChatPlatform(String id, String displayName) {
        this.id = id;
        this.displayName = displayName;
    }


    public static a_2 getEntries() {
        return entries;
    }

    public final String getDisplayName() {
        return this.displayName;
    }

    public final String getId() {
        return this.id;
    }
}
