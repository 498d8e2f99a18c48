/*
 * Builds a table indexed by ChatPlatform ordinal that gives eleven platforms fixed case numbers,
 * from INSTAGRAM as 1 to NOTION as 11. Each slot is set in its own try block. If a constant is
 * absent from ChatPlatform at run time, NoSuchFieldError is caught and that slot stays 0, which
 * matches none of the numbers 1 to 11; the other slots are still filled.
 */
package app.vpn;

public abstract class AppSwitchMap {
   public static final int[] $SwitchMap$v1$TargetApp;

   static {
      int[] map = new int[ChatPlatform.values().length];
      try {
         map[ChatPlatform.INSTAGRAM.ordinal()] = 1;
      } catch (NoSuchFieldError e) {
      }
      try {
         map[ChatPlatform.WHATSAPP.ordinal()] = 2;
      } catch (NoSuchFieldError e) {
      }
      try {
         map[ChatPlatform.TELEGRAM.ordinal()] = 3;
      } catch (NoSuchFieldError e) {
      }
      try {
         map[ChatPlatform.DISCORD.ordinal()] = 4;
      } catch (NoSuchFieldError e) {
      }
      try {
         map[ChatPlatform.YOUTUBE.ordinal()] = 5;
      } catch (NoSuchFieldError e) {
      }
      try {
         map[ChatPlatform.OPENAI.ordinal()] = 6;
      } catch (NoSuchFieldError e) {
      }
      try {
         map[ChatPlatform.GEMINI.ordinal()] = 7;
      } catch (NoSuchFieldError e) {
      }
      try {
         map[ChatPlatform.CLAUDE.ordinal()] = 8;
      } catch (NoSuchFieldError e) {
      }
      try {
         map[ChatPlatform.GROK.ordinal()] = 9;
      } catch (NoSuchFieldError e) {
      }
      try {
         map[ChatPlatform.COPILOT.ordinal()] = 10;
      } catch (NoSuchFieldError e) {
      }
      try {
         map[ChatPlatform.NOTION.ordinal()] = 11;
      } catch (NoSuchFieldError e) {
      }
      // The field is assigned only after every slot has been attempted, so readers never see a
      // partly filled table.
      $SwitchMap$v1$TargetApp = map;
   }
}
