/*
 * Empty package-private class with no members or behaviour.
 */
package pl.pelritec.procertum.ocsp;

class OCSPStub {
}
