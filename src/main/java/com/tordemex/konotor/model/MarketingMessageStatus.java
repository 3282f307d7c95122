package com.tordemex.konotor.model;

/** Delivered / seen / clicked flags (0 or 1) of one marketing message, reported to the server. */
public class MarketingMessageStatus {
  private long marketingId;
  private int delivered;
  private int seen;
  private int clicked;

  public static class Builder {
    private final MarketingMessageStatus s = new MarketingMessageStatus();

    public Builder marketingId(long v) { s.marketingId = v; return this; }
    public Builder delivered(int v) { s.delivered = v; return this; }
    public Builder seen(int v) { s.seen = v; return this; }
    public Builder clicked(int v) { s.clicked = v; return this; }

    public MarketingMessageStatus build() { return s; }
  }
}
