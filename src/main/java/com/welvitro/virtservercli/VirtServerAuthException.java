/*
 * Checked exception that carries only the message it is given.
 */
package com.welvitro.virtservercli;

public class VirtServerAuthException extends Exception {

    public VirtServerAuthException(String message) {
        super(message);
    }
}
