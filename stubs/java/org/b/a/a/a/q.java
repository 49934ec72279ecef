// Stand-in for org.b.a.a.a.q, the obfuscated checked exception of the camera vendor's cloud HTTP client,
// which no registry serves: a request that failed.
package org.b.a.a.a;

public class q extends Exception {

    public q(String message) {
        super(message);
    }
}
