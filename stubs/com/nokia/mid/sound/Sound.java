/*
 * Stand-in for Nokia's UI API (com.nokia.mid.sound.Sound): the tone player is
 * a device, so this plain stand-in keeps the tune and plays nothing.
 */
package com.nokia.mid.sound;

public class Sound {

    private final byte[] data;

    public Sound(byte[] data, int type) {
        this.data = data;
    }

    public void play(int loop) {
    }
}
