package com.pelrevo.rizak;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Plays the tracks of a playlist (or a single URL) with a MediaPlayer: asset tracks from the
 * playlist's asset folder, downloaded tracks from the shared audio cache, other remote tracks
 * streamed. It keeps a foreground notification while playing, holds audio focus while playing,
 * follows the playlist's shuffle and repeat modes at a track's end and reports every change
 * through local broadcasts. Subclasses name the actions and the focus request.
 */
public abstract class AudioService extends Service implements MediaPlayer.OnPreparedListener {
  public enum PlayerState { Stopped, Preparing, Playing, Paused }

  public enum FocusState { NoFocus, Focused }

  static final String EXTRA_TRACK_INDEX = "com.pelrevo.rizak.extra.TRACK_INDEX";
  static final String EXTRA_PLAYLIST_ID = "com.pelrevo.rizak.extra.PLAYLIST_ID";
  static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.pelrevo.rizak.extra.PLAYLIST_LOAD_INTENT";
  static final String EXTRA_TITLE = "com.pelrevo.rizak.extra.TITLE";

  /** The activity's shared cache; a track downloaded there plays from its file. */
  static final String AUDIO_CACHE_FILE = "audio_cache.dat";
  private static final String CHANNEL_ID = "com.pelrevo.rizak.audio.playback";

  /** The live instance, which onPlaylistLoaded / onPlaylistExpanded hand playlists to. */
  private static volatile AudioService instance;

  /** Where the next track started by PLAY begins, in ms; used once. */
  public int startPosition = 0;

  protected PlayerState playerState = PlayerState.Stopped;
  protected Player player;
  protected FocusState focusState = FocusState.NoFocus;
  protected AudioFocusHelper focusListener;

  private Playlist playlist;
  private AudioItem currentItem;
  /** False while the current item was started by URL rather than from the playlist. */
  private boolean playingPlaylist;
  private int pendingSeek;
  private boolean resumeEnabled = true;
  private boolean pausedByFocusLoss;
  private String pendingPlaylistId;
  private int pendingTrackIndex = -1;
  private final Handler handler = new Handler(Looper.getMainLooper());
  private LocalBroadcastManager broadcaster;

  /** A MediaPlayer with what its source allows. */
  static class Player {
    final MediaPlayer mediaPlayer;
    final boolean liveStream;
    final boolean streaming;

    Player(MediaPlayer mediaPlayer, boolean liveStream, boolean streaming) {
      this.mediaPlayer = mediaPlayer;
      this.liveStream = liveStream;
      this.streaming = streaming;
    }

    boolean isSupported(MediaCommand.Type command) {
      switch (command) {
        case SEEK_TO:
          return !liveStream;
      }
      return false;
    }

    void seekTo(int millis) {
      if (isSupported(MediaCommand.Type.SEEK_TO))
        mediaPlayer.seekTo(millis);
    }
  }

  /** Requests and abandons audio focus; losing focus pauses, regaining a transient loss resumes. */
  class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
    private final AudioManager audioManager;

    AudioFocusHelper(AudioManager audioManager) {
      this.audioManager = audioManager;
    }

    boolean requestFocus(AudioFocusRequest request) {
      return audioManager != null
          && audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    boolean requestFocus(int streamType) {
      return audioManager != null
          && audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN)
              == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    boolean abandonFocus(AudioFocusRequest request) {
      return audioManager != null
          && audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    boolean abandonFocus() {
      return audioManager != null
          && audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
      switch (focusChange) {
        case AudioManager.AUDIOFOCUS_LOSS:
          // A permanent loss: focus has to be requested again before playing.
          focusState = FocusState.NoFocus;
          pause(false);
          break;
        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
          pause(false);
          break;
        case AudioManager.AUDIOFOCUS_GAIN:
          focusState = FocusState.Focused;
          if (pausedByFocusLoss && playerState == PlayerState.Paused)
            resume();
          break;
      }
    }
  }

  abstract int getStopId();

  abstract int getNotificationId();

  abstract AudioFocusRequest buildAudioFocusRequest();

  abstract void requestAudioFocus();

  abstract void releaseAudioFocus();

  protected abstract void onSeekStart();

  protected abstract void onSeekEnd();

  protected abstract void onPlaybackStopped();

  protected abstract void onTrackChanged();

  protected abstract void onPlaybackMessage(String message);

  protected abstract void onPlaybackEvent(String event, long value);

  public abstract String getPlayAction();

  public abstract String getPauseAction();

  public abstract String getStopAction();

  public abstract String getSkipAction();

  public abstract String getRewindAction();

  @Override
  public void onCreate() {
    super.onCreate();
    broadcaster = LocalBroadcastManager.getInstance(this);
    focusListener = new AudioFocusHelper((AudioManager) getSystemService(Context.AUDIO_SERVICE));
    instance = this;
  }

  @Override
  public void onDestroy() {
    if (instance == this)
      instance = null;
    handler.removeCallbacksAndMessages(null);
    releasePlayer();
    releaseAudioFocus();
    super.onDestroy();
  }

  /** Called by the playlist manager's worker thread with a playlist it loaded. */
  public static void onPlaylistLoaded(Playlist playlist) {
    handOff(playlist);
  }

  /** Called by the playlist manager's worker thread with a playlist it expanded. */
  public static void onPlaylistExpanded(Playlist playlist) {
    handOff(playlist);
  }

  private static void handOff(final Playlist loaded) {
    final AudioService service = instance;
    if (service != null && loaded != null)
      service.handler.post(() -> service.takePendingPlaylist(loaded));
  }

  /** Plays the track a PLAY was waiting for once its playlist (same id) arrives. */
  private void takePendingPlaylist(Playlist loaded) {
    if (pendingPlaylistId != null && pendingPlaylistId.equals(loaded.id)) {
      int index = pendingTrackIndex;
      pendingPlaylistId = null;
      pendingTrackIndex = -1;
      setPlaylist(loaded);
      playIndex(index, false);
    }
  }

  /**
   * PLAY: plays TRACK_INDEX of the playlist. A paused track asked for again resumes unless
   * setResumeEnabled(false) came before this PLAY; a playing one keeps playing. With a
   * PLAYLIST_ID this service doesn't hold, the PLAYLIST_LOAD_INTENT is sent and the track plays
   * once that playlist is handed over.
   */
  void startPlayback(Intent intent) {
    boolean resume = resumeEnabled;
    resumeEnabled = true;
    int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
    String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
    pendingPlaylistId = null;
    pendingTrackIndex = -1;
    if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
      PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
      if (loadIntent != null) {
        pendingPlaylistId = playlistId;
        pendingTrackIndex = index;
        try {
          loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
          pendingPlaylistId = null;
          pendingTrackIndex = -1;
        }
      }
      return;
    }
    playIndex(index, resume);
  }

  private void playIndex(int index, boolean resume) {
    if (playlist == null)
      return;
    if (!playlist.isValidIndex(index))
      index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
    AudioItem item = playlist.getItem(index);
    if (item == null)
      return;
    playlist.setCurrentIndex(index);
    if (player != null && playingPlaylist && AudioItem.isSame(item, currentItem)) {
      if (playerState == PlayerState.Preparing)
        return;
      if (playerState == PlayerState.Playing) {
        broadcastPosition(getCurrentPosition());
        return;
      }
      if (playerState == PlayerState.Paused && resume) {
        resume();
        return;
      }
    }
    playItem(item, true);
  }

  /** PAUSE: pauses a playing track; fromUser false is a pause for lost focus. */
  void pause(boolean fromUser) {
    if (playerState == PlayerState.Playing && player != null) {
      player.mediaPlayer.pause();
      pausedByFocusLoss = !fromUser;
      setPlayerState(PlayerState.Paused);
      setNotificationText(getTrackTitle() + " (" + getString(R.string.audio_notification_paused) + ")");
    }
  }

  void pauseIfPlaying() {
    if (isPlaying())
      pause(true);
  }

  /** PLAY_IF_PAUSED: resumes a paused track; the intent needs no extras. */
  void playIfPaused(Intent intent) {
    if (isPaused())
      resume();
  }

  private void resume() {
    if (player == null)
      return;
    pausedByFocusLoss = false;
    requestAudioFocus();
    player.mediaPlayer.start();
    setPlayerState(PlayerState.Playing);
    setNotificationText(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
  }

  /** SKIP: plays the playlist's next track (a manual advance); none left stops. */
  void skipTrack() {
    if (playlist == null)
      return;
    AudioItem next = playlist.next(Playlist.AdvanceType.MANUAL);
    if (next == null)
      stopPlayback();
    else
      playItem(next, true);
  }

  /** REWIND: plays the playlist's previous track. */
  void rewind() {
    if (playlist == null)
      return;
    AudioItem previous = playlist.previous();
    if (previous == null)
      stopPlayback();
    else
      playItem(previous, true);
  }

  /** STOP: releases the player and focus, leaves the foreground and stops the service. */
  void stopPlayback() {
    releasePlayer();
    currentItem = null;
    pausedByFocusLoss = false;
    setPlayerState(PlayerState.Stopped);
    releaseAudioFocus();
    onPlaybackStopped();
    stopSelf();
  }

  /** URL: plays the intent's data URI (its TITLE extra, if any, names it); the playlist stays. */
  void playUrl(Intent intent) {
    Uri uri = intent.getData();
    if (uri == null)
      return;
    String url = uri.toString();
    String title = intent.getStringExtra(EXTRA_TITLE);
    playItem(new AudioItem(title != null ? title : url, "", url, AudioItem.Type.FILE), false);
  }

  private void onTrackCompleted() {
    AudioItem next = null;
    if (playlist != null && playingPlaylist) {
      onPlaybackEvent("TRACK_COMPLETED", playlist.getCurrentIndex());
      next = playlist.next(Playlist.AdvanceType.AUTOMATIC);
    }
    if (next == null)
      stopPlayback();
    else
      playItem(next, true);
  }

  /** Opens the item's source in a new player and prepares it asynchronously. */
  private void playItem(AudioItem item, boolean fromPlaylist) {
    releasePlayer();
    pausedByFocusLoss = false;
    currentItem = item;
    playingPlaylist = fromPlaylist;
    pendingSeek = startPosition;
    startPosition = 0;

    MediaPlayer mediaPlayer = new MediaPlayer();
    mediaPlayer.setAudioAttributes(getAudioAttributes());
    mediaPlayer.setOnPreparedListener(this);
    mediaPlayer.setOnCompletionListener(mp -> {
      if (player != null && player.mediaPlayer == mp)
        onTrackCompleted();
    });
    mediaPlayer.setOnErrorListener((mp, what, extra) -> {
      if (player != null && player.mediaPlayer == mp)
        onPlaybackError();
      return true;
    });
    boolean streaming = false;
    try {
      String cachedFile = getCachedFile(item);
      if (item.isAsset()) {
        String folder = playlist != null && playlist.folder != null && playlist.folder.length() > 0
            ? playlist.folder + "/" : "";
        AssetFileDescriptor fd = getAssets().openFd(folder + item.location);
        try {
          mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        } finally {
          fd.close();
        }
      } else if (cachedFile != null) {
        mediaPlayer.setDataSource(cachedFile);
      } else if (item.isRemote()) {
        mediaPlayer.setDataSource(item.location);
        streaming = true;
      } else {
        mediaPlayer.setDataSource(this, Uri.parse(item.location));
      }
    } catch (Exception e) {
      mediaPlayer.release();
      onPlaybackError();
      return;
    }
    player = new Player(mediaPlayer, item.type != null && item.type.isLiveStream(), streaming);
    requestAudioFocus();
    setPlayerState(PlayerState.Preparing);
    onTrackChanged();
    sendLocalBroadcast(new Intent("com.pelrevo.rizak.broadcast.TRACK_CHANGED"));
    sendLocalBroadcast(new Intent("com.pelrevo.rizak.broadcast.NOW_PLAYING_TEXT_CHANGED")
        .putExtra("com.pelrevo.rizak.extra.NOW_PLAYING_TEXT", getNowPlayingText()));
    setNotificationText(getTrackTitle());
    mediaPlayer.prepareAsync();
  }

  /** The file of a track downloaded in the shared audio cache, or null. */
  private static String getCachedFile(AudioItem item) {
    if (!item.isRemote())
      return null;
    AudioCacheMap map = AudioCacheService.getCache(AUDIO_CACHE_FILE);
    if (map == null || !map.isDownloaded(item.location))
      return null;
    String path = map.getFilePath(item.location);
    return path != null && path.length() > 0 && new File(path).exists() ? path : null;
  }

  /** The current source can't be played: back to Stopped, then ERROR with the message. */
  private void onPlaybackError() {
    String message = getString(R.string.audio_error_cannot_play, getTrackTitle());
    releasePlayer();
    currentItem = null;
    setPlayerState(PlayerState.Stopped);
    releaseAudioFocus();
    onPlaybackMessage(message);
    sendLocalBroadcast(new Intent("com.pelrevo.rizak.broadcast.ERROR")
        .putExtra("com.pelrevo.rizak.extra.ERROR_MESSAGE", message));
  }

  private void releasePlayer() {
    if (player != null) {
      player.mediaPlayer.release();
      player = null;
    }
  }

  /** Starts the prepared player, first seeking to the requested start position. */
  void startPlayer() {
    if (player == null)
      return;
    if (pendingSeek > 0)
      player.seekTo(pendingSeek);
    pendingSeek = 0;
    player.mediaPlayer.start();
  }

  AudioAttributes getAudioAttributes() {
    return new AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_MEDIA)
        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
        .build();
  }

  /** Sets and broadcasts the state; a stopped service leaves the foreground, a paused one keeps its notification. */
  void setPlayerState(PlayerState state) {
    playerState = state;
    if (playlist != null)
      playlist.playerState = state;
    if (state == PlayerState.Stopped) {
      stopForeground(true);
      // A paused service's notification is no longer the foreground one, so it is cancelled too.
      NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
      if (manager != null)
        manager.cancel(getNotificationId());
    } else if (state == PlayerState.Paused)
      stopForeground(false);
    sendLocalBroadcast(new Intent("com.pelrevo.rizak.broadcast.STATE_CHANGED")
        .putExtra("com.pelrevo.rizak.extra.STATE", state.name())
        .putExtra("com.pelrevo.rizak.extra.PLAYER_TYPE", 0));
  }

  /** Shows text in the notification: in the foreground while preparing or playing, as a plain notification while paused. */
  void setNotificationText(String text) {
    if (playerState == PlayerState.Stopped)
      return;
    Notification notification = buildNotification(text);
    if (playerState == PlayerState.Paused) {
      NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
      if (manager != null)
        manager.notify(getNotificationId(), notification);
    } else
      startForeground(getNotificationId(), notification);
  }

  private Notification buildNotification(String text) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
      if (manager != null)
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
            getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW));
    }
    PendingIntent stopIntent = PendingIntent.getService(this, getStopId(),
        new Intent(getStopAction(), null, this, getClass()), 0);
    return new NotificationCompat.Builder(this, CHANNEL_ID)
        .setSmallIcon(android.R.drawable.ic_media_play)
        .setContentTitle(getApplicationInfo().loadLabel(getPackageManager()))
        .setContentText(text)
        .setOngoing(playerState != PlayerState.Paused)
        .addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.stop), stopIntent)
        .build();
  }

  private void sendLocalBroadcast(Intent intent) {
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    if (broadcaster != null)
      broadcaster.sendBroadcast(intent);
  }

  private void broadcastPosition(int position) {
    sendLocalBroadcast(new Intent("com.pelrevo.rizak.broadcast.POSITION_CHANGED")
        .putExtra("com.pelrevo.rizak.extra.SEEK_POSITION", position));
  }

  /** The current track's title (its location when untitled), "" when there is none. */
  String getTrackTitle() {
    if (currentItem == null)
      return "";
    if (currentItem.title != null && currentItem.title.length() > 0)
      return currentItem.title;
    return currentItem.location != null ? currentItem.location : "";
  }

  public void setPlaylist(Playlist playlist) {
    this.playlist = playlist;
    if (playlist != null)
      playlist.playerState = playerState;
  }

  public Playlist getPlaylist() {
    return playlist;
  }

  public Playlist.ShuffleMode getShuffleMode() {
    return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
  }

  public Playlist.RepeatMode getRepeatMode() {
    return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
  }

  public void setRepeatMode(Playlist.RepeatMode repeatMode) {
    if (playlist != null)
      playlist.repeatMode = repeatMode;
  }

  /**
   * With false, the next PLAY starts its track afresh from startPosition even when that track
   * is paused; each PLAY turns resuming back on.
   */
  public void setResumeEnabled(boolean enabled) {
    resumeEnabled = enabled;
  }

  /** True while a track is loaded: preparing, playing or paused. */
  public boolean hasMedia() {
    return player != null;
  }

  public String getNowPlayingText() {
    return currentItem != null ? getTrackTitle() : getString(R.string.no_track);
  }

  public AudioItem getCurrentItem() {
    return currentItem;
  }

  private boolean isPrepared() {
    return player != null && (playerState == PlayerState.Playing || playerState == PlayerState.Paused);
  }

  /** The track's length in ms, -1 when unknown. */
  public int getDuration() {
    return isPrepared() ? player.mediaPlayer.getDuration() : -1;
  }

  /** The position in the track in ms, -1 when unknown. */
  public int getCurrentPosition() {
    return isPrepared() ? player.mediaPlayer.getCurrentPosition() : -1;
  }

  public boolean isPlaying() {
    return playerState == PlayerState.Playing;
  }

  public boolean isPaused() {
    return playerState == PlayerState.Paused;
  }

  public boolean isStopped() {
    return playerState == PlayerState.Stopped;
  }

  /** True when the current track comes over the network rather than from assets or the cache. */
  public boolean isStreaming() {
    return player != null && player.streaming;
  }

  public PlayerState getPlayerState() {
    return playerState;
  }

  /** Seeks a playing or paused track that allows it, then broadcasts POSITION_CHANGED. */
  public void seekTo(int millis) {
    if (!isPrepared() || !player.isSupported(MediaCommand.Type.SEEK_TO))
      return;
    onSeekStart();
    player.seekTo(millis);
    onSeekEnd();
    broadcastPosition(millis);
  }
}
