/*
 * Scheduled task that runs the flow-scheme data upgrade once per execution and logs the summary
 * text it returns. The request context and parameter map are not used. Any RuntimeException from
 * the upgrade propagates out of execute.
 */
package kd.hr.hrcs.bussiness.bizflow.task;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.hr.hrcs.bussiness.bizflow.upgrade.FlowSchemeServiceHelper;

public class FlowSchemeUpgradeTask extends AbstractTask {

    private static final Log LOG = LogFactory.getLog(FlowSchemeUpgradeTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        FlowSchemeServiceHelper upgradeService = new FlowSchemeServiceHelper();
        String upgradeDataLog = upgradeService.upgrade();
        LOG.info(upgradeDataLog);
    }
}
