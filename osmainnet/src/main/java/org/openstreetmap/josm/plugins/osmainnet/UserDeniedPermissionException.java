/*
 * Another DataMissingException subtype that forwards its message to the superclass.
 */
package org.openstreetmap.josm.plugins.osmainnet;

class UserDeniedPermissionException extends DataMissingException {
    UserDeniedPermissionException(String message) {
        super(message);
    }
}
