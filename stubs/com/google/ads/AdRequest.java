// Stand-in for the outside AdMob SDK (not served by Maven Central), written from its callers.
package com.google.ads;

import java.util.HashSet;
import java.util.Set;

public class AdRequest {
	public enum ErrorCode { NO_FILL }

	public static final String TEST_EMULATOR = "TEST_EMULATOR";

	private final Set<String> testDevices = new HashSet<String>();
	private Set<String> keywords = new HashSet<String>();

	public void addTestDevice(String device) {
		testDevices.add(device);
	}

	public void setKeywords(Set<String> keywords) {
		this.keywords = keywords;
	}
}
