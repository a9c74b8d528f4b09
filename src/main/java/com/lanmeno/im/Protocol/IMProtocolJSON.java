package com.lanmeno.im.Protocol;

/**
 * Marker type with no methods. It only groups the parsed ack and message classes returned by
 * ProcessJsonObjectReceive.
 */
public interface IMProtocolJSON {

    /**
     * All IMProtocolJson Objects are used to create and identify what type of protocol can use
     *
     **/
}
