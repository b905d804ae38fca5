/*
 * Stand-in for the Nokia UI API's Sound, which no registry serves. The speaker is the device's:
 * here nothing sounds, and a tune always reports 1, stopped.
 */
package com.nokia.mid.sound;

public class Sound {

    public Sound(byte[] data, int type) {
    }

    public void play(int loop) {
    }

    public void stop() {
    }

    public int getState() {
        return 1;
    }
}
