package com.obladex.plugin;

/**
 * Connection states a plugin can report through Plugin.setConnectionState; only some constants
 * carry a note on their meaning.
 */
public enum ConnectionState {
    SHUTDOWN,
    CONTROLLER_FOUND,          //Motion controller detected, connection in process
    ACCESS_DENIED,             //The selected com port is already open
    CONNECTED,                 //The device is ready to operate
    SIMULATION,                //Simulation mode
    NO_PORT_SPECIFIED,         //User has forced to disconnect, request to select a com device
    DEVICE_INVALID,            //Device on given com port is not OblaDex motion controller
    DEVICE_NOT_FOUND,          //Given com port not found
    DEVICE_NOT_RESPONDING,
    DEVICE_BUSY;               //At least one task is in process

}
