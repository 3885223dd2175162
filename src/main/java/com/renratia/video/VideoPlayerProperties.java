package com.renratia.video;

/**
 * What the game's scripts ask of a VideoPlayer: background colour (0..1 a channel), which controls
 * show, how it closes, the source and where to start, and how the video fills the screen.
 */
public class VideoPlayerProperties {

    public enum AspectRatio { ASPECT_FIT, ASPECT_FILL }

    public float red;
    public float green;
    public float blue;
    public float alpha;
    public boolean showCloseButton;
    public boolean closeOnClick;
    public boolean closeOnFinish;
    public boolean showUi;
    public boolean isAbsolutePath;
    public String movieUri;
    /** Seconds. */
    public int startPos;
    /** Null when unset: the video is fitted and the container sized to it. */
    public AspectRatio aspectRatio;
}
