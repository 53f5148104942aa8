/*
 * Runs soundboard playback as a service on top of AudioService. onStartCommand maps each action
 * string onto an inherited playback method, and the get*Action methods return those same strings.
 * While the service exists, a receiver for the audio-becoming-noisy broadcast turns that event
 * into a pause command passed straight to onStartCommand. Audio focus is tracked in the shared
 * focusState field. On Android O and later one cached AudioFocusRequest is used both to request
 * and to abandon focus, and older versions use the stream-type calls instead.
 */
package com.pelrevo.rizak;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {
  protected AudioFocusRequest audioFocusRequest = null;

  @Override
  public IBinder onBind(Intent intent) {
    return new AudioCacheBinder<>(this);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    
    try {
      // Registered on the application context so the unregister in onDestroy uses the same
      // context; if registration throws, the error is swallowed and the service runs without
      // pausing on noisy output.
      getApplicationContext().registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
    } catch (Exception e) {}
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    
    try {
      // Errors are ignored, for example when registration in onCreate had failed and there is
      // nothing to unregister.
      getApplicationContext().unregisterReceiver(noisyReceiver);
    } catch (Exception e) {}
  }

  @Override
  final int getStopId() {
    return 2;
  }

  @Override
  final int getNotificationId() {
    return 1;
  }

  @Override
  public void onPrepared(MediaPlayer mp) {
    // Called once the MediaPlayer has finished preparing; the state and the notification text are
    // set before playback starts, and the text is the track title followed by the playing label in
    // parentheses.
    setPlayerState(PlayerState.Playing);
    setNotificationText(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
    startPlayer();
  }

  @Override
  final void startPlayback(Intent intent) {
    // Restart from the beginning when a sound is already playing
    if (playerState == PlayerState.Playing && player != null && player.isSupported(MediaCommand.Type.SEEK_TO))
      player.seekTo(0);

    // Without seek support the playing sound is not rewound, and only the base startPlayback runs.
    super.startPlayback(intent);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // A null intent or an unmatched action does nothing; START_NOT_STICKY keeps the system from
    // restarting the service after it is killed unless a new start command arrives.
    if (intent != null) {
      final String action = intent.getAction();
      if ("com.example.app.soundboard.action.PLAY".equals(action))
        startPlayback(intent);
      else if ("com.example.app.soundboard.action.PAUSE".equals(action))
        pause(true);
      else if ("com.example.app.soundboard.action.SKIP".equals(action))
        skipTrack();
      else if ("com.example.app.soundboard.action.STOP".equals(action))
        stopPlayback();
      else if ("com.example.app.soundboard.action.REWIND".equals(action))
        rewind();
      else if ("com.example.app.soundboard.action.URL".equals(action))
        playUrl(intent);
      else if ("com.example.app.soundboard.action.PAUSE_IF_PLAYING".equals(action))
        pauseIfPlaying();
      else if ("com.example.app.soundboard.action.PLAY_IF_PAUSED".equals(action))
        playIfPaused(intent);
    }

    return START_NOT_STICKY;
  }

  /**
   * Base-class hooks this service does not react to.
   */
  @Override
  protected final void onSeekStart() {}
  @Override
  protected final void onSeekEnd() {}
  @Override
  protected final void onPlaybackStopped() {}
  @Override
  protected final void onTrackChanged() {}
  @Override
  protected final void onPlaybackMessage(String message) {}
  @Override
  protected final void onPlaybackEvent(String event, long value) {}
  /**
   * These must stay equal to the strings matched in onStartCommand, or an intent carrying them
   * falls through the dispatch unhandled.
   */
  @Override
  public final String getPlayAction() { return "com.example.app.soundboard.action.PLAY"; }
  @Override
  public final String getPauseAction() { return "com.example.app.soundboard.action.PAUSE"; }
  @Override
  public final String getStopAction() { return "com.example.app.soundboard.action.STOP"; }
  @Override
  public final String getSkipAction() { return "com.example.app.soundboard.action.SKIP"; }
  @Override
  public final String getRewindAction() { return "com.example.app.soundboard.action.REWIND"; }
  
  private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
    @Override
    public final void onReceive(Context context, Intent intent) {
      // Pause audio on ACTION_AUDIO_BECOMING_NOISY
      if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
        Intent pauseIntent = new Intent(getPauseAction(), null, context, AudioService.class);
        pauseIntent.putExtra("com.example.app.extra.IGNORE_PAUSE_IF_STOPPED", true);
        // The intent is not broadcast or started; it goes straight to onStartCommand, where its
        // action selects pause(true).
        onStartCommand(pauseIntent, 0, 0);
      }
    }
  };

  @Override
  final AudioFocusRequest buildAudioFocusRequest() {
    // Built once and cached, because abandoning focus on O and later has to pass the same request
    // object that was used to obtain it.
    if (audioFocusRequest == null)
      audioFocusRequest =  new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
          .setAudioAttributes(getAudioAttributes())
          .setAcceptsDelayedFocusGain(true)
          .setWillPauseWhenDucked(true)
          .setOnAudioFocusChangeListener(focusListener)
          .build();
    return audioFocusRequest;
  }

  @Override
  final void requestAudioFocus() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // Asks only when not already focused and a listener exists; focusState becomes Focused only
      // if the request succeeds, so a refused request leaves it unchanged and the next call tries
      // again.
      if ((focusState != FocusState.Focused) && (focusListener != null) && (focusListener.requestFocus(buildAudioFocusRequest())))
        focusState = FocusState.Focused;
    }
    else if ((focusState != FocusState.Focused) && (focusListener != null) && (focusListener.requestFocus(AudioManager.STREAM_MUSIC)))
      focusState = FocusState.Focused;
  }

  @Override
  final void releaseAudioFocus() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // Mirror of requestAudioFocus: abandons focus only while Focused, and sets NoFocus only when
      // the abandon call succeeds.
      if ((focusState == FocusState.Focused) && (focusListener != null) && (focusListener.abandonFocus(buildAudioFocusRequest())))
        focusState = FocusState.NoFocus;
    }
    else if ((focusState == FocusState.Focused) && (focusListener != null) && (focusListener.abandonFocus()))
      focusState = FocusState.NoFocus;
  }
}
