/*
 * Registration reply: success flag, token, heartbeat interval, error text and player id.
 */
package com.example.newplayer.model;

public class RegistrationResponse {
    public boolean success;
    public String token;
    public int heartbeat_interval;
    public String error;
    public int player_id;
}
