/*
 * Persists the chat's messages as one JSON array string under the key "messages" in private shared
 * preferences, and the conversation alias under its own key. Every change reads the whole list,
 * edits it in memory and writes it back with a synchronous commit, all inside the class-wide LOCK.
 * Lookups and counts parse a fresh copy, sorted by creation time, on each call. saveMessage also
 * records the first host conversation alias it sees, which SettingsUtils.getConversation reads.
 */
package com.tordemex.konotor.store;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.tordemex.konotor.model.Message;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Keeps the chat messages and the conversation alias on the device, as JSON in shared
 * preferences.
 */
public class MessageStore {
  private static final String PREFS = "konotor_messages";
  /**
   * Static, so that every MessageStore instance, each made on demand with new
   * MessageStore(context), serializes its read-modify-write cycles with the others; the lock is
   * reentrant, so the nested getMessages calls don't block.
   */
  private static final Object LOCK = new Object();
  private static final Gson GSON = new Gson();

  private final SharedPreferences prefs;

  public MessageStore(Context context) {
    prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  /** All messages, oldest first. */
  public List<Message> getMessages() {
    synchronized (LOCK) {
      // A missing key falls back to "[]", giving an empty list; the TypeToken makes Gson build
      // Message objects rather than maps.
      List<Message> list = GSON.fromJson(prefs.getString("messages", "[]"),
          new TypeToken<List<Message>>() { }.getType());
      // Oldest first by createdMillis, e.g. stored times 300, 100, 200 come back as 100, 200, 300;
      // equal times keep their stored order because the sort is stable.
      Collections.sort(list, new Comparator<Message>() {
        @Override
        public int compare(Message a, Message b) {
          return Long.compare(a.getCreatedMillis(), b.getCreatedMillis());
        }
      });
      return list;
    }
  }

  private void write(List<Message> list) {
    prefs.edit().putString("messages", GSON.toJson(list)).commit();
  }

  /** Adds the message, or replaces the stored one with the same alias. */
  public void saveMessage(Message message) {
    synchronized (LOCK) {
      List<Message> list = getMessages();
      for (int i = 0; i < list.size(); i++) {
        // Only the first match is replaced, and a null alias never matches, so messages without an
        // alias are always appended; the position of the replacement doesn't matter because reads
        // sort by time.
        if (message.getAlias() != null && message.getAlias().equals(list.get(i).getAlias())) {
          list.remove(i);
          break;
        }
      }
      list.add(message);
      write(list);
      // Only set while no alias is stored, so later host aliases are ignored.
      if (getConversationAlias() == null && message.getHostConversationAlias() != null) {
        setConversationAlias(message.getHostConversationAlias());
      }
    }
  }

  public void deleteMessage(String alias) {
    synchronized (LOCK) {
      List<Message> list = getMessages();
      for (int i = 0; i < list.size(); i++) {
        // A null alias deletes nothing, but the list is still rewritten.
        if (alias != null && alias.equals(list.get(i).getAlias())) {
          list.remove(i);
          break;
        }
      }
      write(list);
    }
  }

  public Message findByAlias(String alias) {
    for (Message m : getMessages()) {
      if (alias != null && alias.equals(m.getAlias())) {
        return m;
      }
    }
    return null;
  }

  public Message findByMarketingId(long marketingId) {
    for (Message m : getMessages()) {
      if (m.getMarketingId() == marketingId) {
        return m;
      }
    }
    return null;
  }

  /** Marketing ids of the messages not yet read. */
  public Set<Long> getUnreadMarketingIds() {
    Set<Long> ids = new LinkedHashSet<Long>();
    for (Message m : getMessages()) {
      // Ids of zero or below are skipped; the set drops duplicates and keeps oldest-first order.
      if (!m.isRead() && m.getMarketingId() > 0) {
        ids.add(m.getMarketingId());
      }
    }
    return ids;
  }

  public int getUnreadCount() {
    int count = 0;
    for (Message m : getMessages()) {
      if (!m.isRead()) {
        count++;
      }
    }
    return count;
  }

  public void clearUnread() {
    synchronized (LOCK) {
      List<Message> list = getMessages();
      for (Message m : list) {
        m.setRead(true);
      }
      write(list);
    }
  }

  public String getConversationAlias() {
    return prefs.getString("conversation_alias", null);
  }

  public void setConversationAlias(String alias) {
    prefs.edit().putString("conversation_alias", alias).commit();
  }
}
