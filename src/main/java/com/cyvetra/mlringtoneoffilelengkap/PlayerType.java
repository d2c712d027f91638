/*
 * Lists the ways the screens can play their tracks; STREAM is the only one.
 */
package com.cyvetra.mlringtoneoffilelengkap;

/**
 * How the screens play their tracks.
 */
enum PlayerType {
    STREAM
}
