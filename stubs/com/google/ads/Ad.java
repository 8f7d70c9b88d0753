// Stand-in for the outside AdMob SDK (not served by Maven Central), written from its callers.
package com.google.ads;

public interface Ad {
}
