/*
 * A playlist: id, name, an ordered list of scenes and a looping flag.
 */
package com.example.newplayer.model;

import java.util.List;

public class Playlist {
    public int id;

    public String name;

    public List<Scene> scenes;
    public boolean loop_playlist;
}
