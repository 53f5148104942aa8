package com.pelrevo.rizak;

/**
 * Commands a player may or may not support for its current source; AudioService.Player answers
 * isSupported for each (a live stream can't seek).
 */
public final class MediaCommand {
  public enum Type {
    SEEK_TO
  }

  private MediaCommand() {}
}
