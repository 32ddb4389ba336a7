/*
 * Checked exception with no message whose toString always reports a missing argument.
 */
package com.smart.exception;

public class WronNumberOfArgumentsException extends Exception {

    public WronNumberOfArgumentsException() {
        super();
    }

    @Override
    public String toString() {
        return "com.smart.Exception:WronNumberOfArgumentsException: Argument Missing";
    }

}
