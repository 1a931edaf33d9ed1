/* Stand-in for the host platform's distributed transaction service: what a participant's confirm answers. */
package kd.bos.kdtx.common.invoke;

import java.io.Serializable;

public class DtxResponse implements Serializable {

    private static final long serialVersionUID = 1L;
}
