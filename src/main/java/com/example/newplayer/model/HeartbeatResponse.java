/*
 * Heartbeat reply: a success flag and the next heartbeat value.
 */
package com.example.newplayer.model;

public class HeartbeatResponse {
    public boolean success;
    public long next_heartbeat;
}
