/*
 * Wraps a Playlist with server timing, schedule, source and orientation data.
 */
package com.example.newplayer.model;

public class PlaylistResponse {
    public Playlist playlist;
    public long server_time;
    public long valid_until;
    /**
     * Boxed Integer, so it can be null when no schedule is given.
     */
    public Integer schedule_id;
    public String source;
    public String orientation;
}
