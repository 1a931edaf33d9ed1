/* Stand-in for the host platform's distributed transaction service: opens a TCC session. */
package kd.bos.kdtx.sdk.session;

import kd.bos.kdtx.sdk.session.tcc.TCCSession;

public class DtxFactory {

    public static TCCSession createTCC(String business) {
        return new TCCSession(business);
    }
}
