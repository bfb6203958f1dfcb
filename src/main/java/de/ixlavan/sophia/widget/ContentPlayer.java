/*
 * Contract for a content player. It covers control calls (play, pause, stop, cleanup), an overlay
 * accessor, a playback listener, and a suspend/restore pair that moves position and pause state
 * through ContentPlayerState. The nested state class can be written to and read from an Android
 * Bundle so it survives saving.
 */
package de.ixlavan.sophia.widget;

import android.os.Bundle;

import de.ixlavan.sophia.presentation.PlaybackStateListener;

public interface ContentPlayer {

  public static class ContentPlayerState {

    private static final String PLAYER_POSITION = "ContentPlayerState.position";
    private static final String PLAYER_PAUSED = "ContentPlayerState.isPaused";

    /**
     * True until a setter or restoreFrom runs, which tells a never-used state apart from one saved
     * at position 0; reset makes it true again.
     */
    private boolean isFresh = true;
    private boolean isPaused = false;
    private int position = 0;

    public ContentPlayerState setPosition( int position ) {
      this.position = position;
      this.isFresh = false;
      return this;
    }

    public int getPosition() {
      return position;
    }

    public ContentPlayerState setPaused( boolean isPaused ) {
      this.isPaused = isPaused;
      this.isFresh = false;
      return this;
    }

    public boolean isPaused() {
      return isPaused;
    }

    public boolean isFresh() {
      return isFresh;
    }

    public void reset() {
      isFresh = true;
      position = 0;
      isPaused = false;
    }

    /**
     * isFresh is not stored, because restoreFrom always marks the state as not fresh.
     */
    public void saveTo( Bundle bundle ) {
      bundle.putInt( PLAYER_POSITION, position );
      bundle.putBoolean( PLAYER_PAUSED, isPaused );
    }

    public void restoreFrom( Bundle bundle ) {
      isFresh = false;
      // Missing keys read as 0 and false, the Bundle defaults.
      position = bundle.getInt( PLAYER_POSITION );
      isPaused = bundle.getBoolean( PLAYER_PAUSED );
    }

  }

  public abstract PlayerOverlay getPlayerOverlay();

  public abstract void pause();

  public abstract void play();

  public abstract void stop();

  public abstract void cleanup();

  public abstract void restore( ContentPlayerState presentationState );

  public abstract ContentPlayerState suspend( ContentPlayerState state );

  public abstract void setPlaybackStateListener( PlaybackStateListener playbackStateListener );

}
