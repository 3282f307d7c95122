/*
 * Carries one chat message between the device store, the list screen and the chat server, and Gson
 * reads and writes its fields. Plain getters and setters cover the fields the chat code changes.
 * The Builder fills a single instance directly, including fields that have no setter, such as
 * uploadState, marketingId and the action url and label.
 */
package com.tordemex.konotor.model;

/**
 * One chat message as kept on the device and sent to the chat server. Types: 1 text, 2 voice,
 * 3 picture, 4 html text, 5 picture with text.
 */
public class Message {
  private String alias;
  private String hostConversationAlias;
  private String messageUserAlias;
  private String text;
  /**
   * The user's own messages, and messages fetched while the screen is open, are set to read.
   */
  private boolean read;
  private int messageType;
  /**
   * PostMessageTask sets this to 1 once the server has answered; a message made with new Message()
   * keeps the default 0 until then.
   */
  private int uploadState;
  /**
   * Defaults to -1 unless it is set through the Builder.
   */
  private long marketingId = -1;
  /**
   * Set from LogUtils.currentTimestamp when a message is sent or a welcome message is stored.
   */
  private long createdMillis;
  private String binaryUrl;
  /**
   * Shown in seconds by the list beside a voice message's text.
   */
  private int durationInSecs;
  private String picUrl;
  private int picHeight;
  private int picWidth;
  private String picMimeFormat;
  /**
   * The list loads the thumbnails of picture rows from this url and caches them by alias.
   */
  private String picThumbUrl;
  private int picThumbHeight;
  private int picThumbWidth;
  private String picThumbMimeFormat;
  private String messageActionUrl;
  private String messageActionLabel;

  public String getAlias() { return alias; }
  public void setAlias(String alias) { this.alias = alias; }
  public String getHostConversationAlias() { return hostConversationAlias; }
  public void setHostConversationAlias(String alias) { this.hostConversationAlias = alias; }
  public String getMessageUserAlias() { return messageUserAlias; }
  public void setMessageUserAlias(String alias) { this.messageUserAlias = alias; }
  public String getText() { return text; }
  public void setText(String text) { this.text = text; }
  public boolean isRead() { return read; }
  public void setRead(boolean read) { this.read = read; }
  public int getMessageType() { return messageType; }
  public void setMessageType(int type) { this.messageType = type; }
  public void setUploadState(int state) { this.uploadState = state; }
  public long getMarketingId() { return marketingId; }
  public long getCreatedMillis() { return createdMillis; }
  public void setCreatedMillis(long millis) { this.createdMillis = millis; }
  public String getBinaryUrl() { return binaryUrl; }
  public void setBinaryUrl(String url) { this.binaryUrl = url; }
  public int getDurationInSecs() { return durationInSecs; }
  public void setDurationInSecs(int secs) { this.durationInSecs = secs; }
  public String getPicUrl() { return picUrl; }
  public void setPicUrl(String url) { this.picUrl = url; }
  public void setPicHeight(int h) { this.picHeight = h; }
  public void setPicWidth(int w) { this.picWidth = w; }
  public void setPicMimeFormat(String mime) { this.picMimeFormat = mime; }
  public String getPicThumbUrl() { return picThumbUrl; }
  public void setPicThumbUrl(String url) { this.picThumbUrl = url; }
  public void setPicThumbHeight(int h) { this.picThumbHeight = h; }
  public void setPicThumbWidth(int w) { this.picThumbWidth = w; }
  public void setPicThumbMimeFormat(String mime) { this.picThumbMimeFormat = mime; }

  @Override
  public String toString() {
    // Only the alias, type and text appear, so log lines stay short.
    return "Message[" + alias + ", type " + messageType + ", " + text + "]";
  }

  public static class Builder {
    private final Message m = new Message();

    public Builder alias(String v) { m.alias = v; return this; }
    public Builder hostConversationAlias(String v) { m.hostConversationAlias = v; return this; }
    /**
     * The boxed Integer and Long parameters are unboxed into primitive fields, so passing null
     * throws a NullPointerException.
     */
    public Builder messageType(Integer v) { m.messageType = v; return this; }
    public Builder messageUserAlias(String v) { m.messageUserAlias = v; return this; }
    public Builder createdMillis(Long v) { m.createdMillis = v; return this; }
    public Builder text(String v) { m.text = v; return this; }
    public Builder uploadState(int v) { m.uploadState = v; return this; }
    public Builder marketingId(long v) { m.marketingId = v; return this; }
    public Builder binaryUrl(String v) { m.binaryUrl = v; return this; }
    public Builder durationInSecs(int v) { m.durationInSecs = v; return this; }
    public Builder picUrl(String v) { m.picUrl = v; return this; }
    public Builder picHeight(int v) { m.picHeight = v; return this; }
    public Builder picWidth(int v) { m.picWidth = v; return this; }
    public Builder picThumbUrl(String v) { m.picThumbUrl = v; return this; }
    public Builder picThumbHeight(int v) { m.picThumbHeight = v; return this; }
    public Builder picThumbWidth(int v) { m.picThumbWidth = v; return this; }
    public Builder messageActionUrl(String v) { m.messageActionUrl = v; return this; }
    public Builder messageActionLabel(String v) { m.messageActionLabel = v; return this; }

    public Message build() { return m; }
  }
}
