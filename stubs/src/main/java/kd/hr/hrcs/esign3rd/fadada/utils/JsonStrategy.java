/* Stand-in for the e-signature provider's client library: how a client writes objects as JSON. */
package kd.hr.hrcs.esign3rd.fadada.utils;

public interface JsonStrategy {
    String toJson(Object object);
}
