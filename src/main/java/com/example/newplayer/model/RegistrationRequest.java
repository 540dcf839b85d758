/*
 * Registration payload describing a player's name, screen, orientation, location, timezone and
 * version, all filled by the constructor.
 */
package com.example.newplayer.model;

public class RegistrationRequest {
    public String name;
    public String screen_resolution;
    public String orientation;
    public String location;
    public String timezone;
    public String version;

    public RegistrationRequest(String name, String resolution, String orientation, String location, String timezone, String version) {
        this.name = name;
        // The constructor's resolution argument is stored under the name screen_resolution.
        this.screen_resolution = resolution;
        this.orientation = orientation;
        this.location = location;
        this.timezone = timezone;
        this.version = version;
    }
}
