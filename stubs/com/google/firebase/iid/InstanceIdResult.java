/*
 * Stand-in for Firebase's instance-ID result (com.google.firebase:firebase-iid). The real client gets
 * its token only from Google Play services on a device, which a host JVM does not have.
 */
package com.google.firebase.iid;

/**
 * Declares only getToken; the real interface also declares getId.
 */
public interface InstanceIdResult {

	String getToken();
}
