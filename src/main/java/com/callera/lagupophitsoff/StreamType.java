/*
 * The one way remote tracks reach the player: they are streamed.
 */
package com.callera.lagupophitsoff;

/**
 * How remote tracks reach the player. Only streaming is offered.
 */
public enum StreamType {
    STREAM
}
