/*
 * Holds what PostMessageTask sends for a conversation: its alias, the app alias, the user alias
 * that hosts it and the list of messages to upload. The Builder writes into a single object and
 * returns it from build. The message list passed in is kept as is, not copied.
 */
package com.tordemex.konotor.model;

import java.util.List;

/** A conversation with the chat server: its alias, the user who holds it and messages to send. */
public class Conversation {
  private String alias;
  private String conversationHostUserAlias;
  private String appAlias;
  private List<Message> messages;

  public String getAlias() { return alias; }
  public String getConversationHostUserAlias() { return conversationHostUserAlias; }
  public String getAppAlias() { return appAlias; }
  public List<Message> getMessages() { return messages; }

  public static class Builder {
    private final Conversation c = new Conversation();

    public Builder alias(String v) { c.alias = v; return this; }
    public Builder conversationHostUserAlias(String v) { c.conversationHostUserAlias = v; return this; }
    public Builder messages(List<Message> v) { c.messages = v; return this; }
    public Builder appAlias(String v) { c.appAlias = v; return this; }

    public Conversation build() { return c; }
  }
}
