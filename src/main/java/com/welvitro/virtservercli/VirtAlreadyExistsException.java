/*
 * Checked exception with no message or cause of its own.
 */
package com.welvitro.virtservercli;

public class VirtAlreadyExistsException extends Exception {
}
