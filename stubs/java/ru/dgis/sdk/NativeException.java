// Stand-in for the 2GIS SDK's NativeException (no registry serves the 2GIS SDK): thrown when a map object cannot be built.
package ru.dgis.sdk;

public class NativeException extends RuntimeException {

    public NativeException(String message) {
        super(message);
    }
}
