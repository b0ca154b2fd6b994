// Stand-in for the YouTube Android Player API's YouTubeInitializationResult (a jar download, never
// on a Maven repository): the stand-in thumbnail view always initialises, so no failure result is
// ever reported.
package com.google.android.youtube.player;

public enum YouTubeInitializationResult {
    SUCCESS
}
