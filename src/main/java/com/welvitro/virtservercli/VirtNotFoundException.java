/*
 * Checked exception that carries only the message it is given.
 */
package com.welvitro.virtservercli;

public class VirtNotFoundException extends Exception {

    public VirtNotFoundException(String message) {
        super(message);
    }
}
