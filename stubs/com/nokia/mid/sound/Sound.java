/*
 * Stand-in for the Nokia UI API's Sound, which no package registry serves. The game only names
 * it in SoundListener's callback and never creates one.
 */
package com.nokia.mid.sound;

/**
 * Empty here; Nokia's Sound has init, play and stop.
 */
public class Sound {
}
