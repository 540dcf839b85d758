/*
 * Heartbeat payload; the constructor fills token, version and status.
 */
package com.example.newplayer.model;

public class HeartbeatRequest {
    public String token;
    public String version;
    public String status;
    /**
     * Left null by the constructor unless assigned after construction.
     */
    public String ip_address;

    public HeartbeatRequest(String token, String version, String status) {
        this.token = token;
        this.version = version;
        this.status = status;
    }
}
