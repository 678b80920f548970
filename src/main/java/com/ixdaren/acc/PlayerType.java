/*
 * A single-valued enum; STREAM is the only player type.
 */
package com.ixdaren.acc;

enum PlayerType {
    STREAM
}
