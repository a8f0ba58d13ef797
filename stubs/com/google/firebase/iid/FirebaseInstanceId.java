/*
 * Stand-in for Firebase's instance-ID client (com.google.firebase:firebase-iid). The real client gets
 * its token only from Google Play services on a device, which a host JVM does not have; this one
 * generates a token once and answers with it in a completed play-services-tasks Task.
 */
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseInstanceId {

	private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

	private final String token = UUID.randomUUID().toString();

	public static FirebaseInstanceId getInstance() {
		return INSTANCE;
	}

	public Task<InstanceIdResult> getInstanceId() {
		return Tasks.forResult(() -> token);
	}
}
