/*
 * Unchecked wrapper UfsServiceBean uses to rethrow a failed wafermap download's IOException.
 */
package com.quariro.wmdbinterface.impl;

public class WafermapServiceException extends RuntimeException {
    public WafermapServiceException(String s) {
        super(s);
    }

    public WafermapServiceException(Throwable e) {
        super(e);
    }
}
