/*
 * Stand-in for the DoJa phone runtime (a device these machines lack): a sound player. There is
 * no speaker here; the presenter keeps whether it is playing, and the host stops every presenter
 * when the application is suspended.
 */
package com.nttdocomo.ui;

import java.util.Vector;

public class AudioPresenter {
	private static final Vector presenters = new Vector();

	private MediaSound sound = null;
	private boolean playing = false;

	private AudioPresenter() {
	}

	public static AudioPresenter getAudioPresenter() {
		AudioPresenter presenter = new AudioPresenter();
		presenters.addElement(presenter);
		return presenter;
	}

	static void stopAll() {
		for ( int i=0; i < presenters.size(); i ++ ) {
			((AudioPresenter) presenters.elementAt(i)).stop();
		}
	}

	public void setSound( MediaSound sound ) {
		this.stop();
		this.sound = sound;
	}

	public void play() {
		if ( this.sound != null ) {
			this.playing = true;
		}
	}

	public void stop() {
		this.playing = false;
	}

	public boolean isPlaying() {
		return this.playing;
	}
}
