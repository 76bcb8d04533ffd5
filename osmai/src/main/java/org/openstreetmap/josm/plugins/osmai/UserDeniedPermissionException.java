package org.openstreetmap.josm.plugins.osmai;

/**
 * user denied permission to perform functional task
 */
class UserDeniedPermissionException extends DataMissingException {

	UserDeniedPermissionException(final String message) {
		super(message);
	}
}
