/*
 * Ties system role initialization to a TCC distributed transaction: the try phase creates roles
 * and their permissions, cancel disables and deletes the roles recorded in the same parameter
 * object, and confirm does no work.
 */
package kd.hr.hrcs.bussiness.service.perm.init.roleinit;

import kd.bos.exception.KDBizException;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.api.TCCAdapterService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class PermRoleInitSysTccService extends TCCAdapterService {
    private static final Log LOGGER = LogFactory.getLog(PermRoleInitSysTccService.class);

    public PermRoleInitSysTccService() {
    }

    @Override
    public void Try(Object paramBO) {
        // A failed step must fail the try phase, so that the session rolls back.
        if (!PermRoleInitSysService.getInstance().saveData(paramBO)) {
            throw new KDBizException("PermRoleInitSysTccService: system role init failed.");
        }
    }

    @Override
    public DtxResponse confirm(Object paramBO, Object confirmParam) throws Exception {
        return null;
    }

    @Override
    public void cancel(Object paramBO) throws Exception {
        PermRoleInitSysService.getInstance().deleteSysRoleInit(paramBO);
    }

}
