/* Stand-in for the HR base layer: error codes of the search-index access. */
package kd.hr.hbp.common.model.query;

import kd.bos.exception.ErrorCode;

public class BosEsErrorCode {

    public static final ErrorCode esException = new ErrorCode("bos.es.exception", "%s");
}
