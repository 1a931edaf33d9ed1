/*
 * Stand-in for the host platform's distributed transaction service: a TCC participant. The session
 * calls Try in the try phase, then confirm on commit or cancel on rollback, with the same parameter.
 */
package kd.bos.kdtx.sdk.api;

import kd.bos.kdtx.common.invoke.DtxResponse;

public abstract class TCCAdapterService {

    public abstract void Try(Object param) throws Exception;

    public abstract DtxResponse confirm(Object param, Object tryResult) throws Exception;

    public abstract void cancel(Object param) throws Exception;
}
