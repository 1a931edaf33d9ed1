/*
 * Turns lists of dynamic authorization schemes into log text and holds no state.
 * getSchemeSimpleInfo gives a compact summary with a size header. writeSchemeListLog splits a list
 * into chunks of five and debug-logs each chunk using getSchemeDealResultInfo, which also prints
 * roles, the pending assign or cancel actions and the person details selected by authAction.
 */
package kd.hr.hrcs.bussiness.service.perm.dyna.event.service;

import java.util.List;

import kd.bos.logging.Log;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.common.model.perm.dyna.DynaScheme;

/**
 * 动态授权日志处理
 **/
public class DynaPermLogService {


    /**
     * 方案简要信息
     * @param schemeList    方案
     * @return  方案日志
     */
    public static String getSchemeSimpleInfo(List<DynaScheme> schemeList) {
        StringBuilder sb = new StringBuilder();
        // The count comes first. Each scheme then adds one line in braces, and the whole output is
        // closed with "]".
        sb.append("[size:").append(schemeList.size());
        for (DynaScheme scheme : schemeList) {
            sb.append(", {id=").append(scheme.getId());
            sb.append(", number='").append(scheme.getNumber()).append('\'');
            sb.append(", name='").append(scheme.getName()).append('\'');
            sb.append(", authAction='").append(scheme.getAuthAction()).append('\'');
            // Only the condition's length is logged, not its text. The condition must not be null.
            sb.append(", conditionLength=").append(scheme.getCondition().length());
            sb.append("}\n");
        }
        sb.append("]");
        return sb.toString();
    }

    /**
     * 方案日志-分批 一次写5个方案
     * @param logger    logger
     * @param schemeList    方案
     */
    public static void writeSchemeListLog(Log logger,List<DynaScheme> schemeList) {
        int schemeSize = schemeList.size();
        // With 12 schemes the chunks are indexes 0–4, 5–9 and 10–11, logged with labels 1, 6 and
        // 11. The label is the position of the chunk's first scheme, not a chunk number.
        for (int idx = 0; idx < schemeSize; idx += 5) {
            int endIndex = Math.min(schemeSize, idx + 5);
            String schemeLogStr = getSchemeDealResultInfo(schemeList.subList(idx, endIndex));
            logger.debug("DynaPermEventPlugin:result:true,schemeList-{}: {}", idx + 1, schemeLogStr);
        }
    }

    /**
     * 方案处理信息
     *
     * @param schemeList    方案
     * @return  方案处理日志
     */
    public static String getSchemeDealResultInfo(List<DynaScheme> schemeList) {
        StringBuilder sb = new StringBuilder();
        for (DynaScheme scheme : schemeList) {
            String authAction = scheme.getAuthAction();
            sb.append("{id=").append(scheme.getId());
            sb.append(", number='").append(scheme.getNumber()).append('\'');
            sb.append(", name='").append(scheme.getName()).append('\'');
            sb.append(", conditionLength=").append(scheme.getCondition().length());
            sb.append(", authAction='").append(authAction).append('\'');
            sb.append(", roleList=").append(scheme.getRoleList());
            // When both lists are empty the action shows as null. Otherwise it shows ASSIGN,
            // CANCEL, or both, depending on which list has entries.
            if (CollectionUtils.isEmpty(scheme.getNeedAssignPermFiles()) && CollectionUtils.isEmpty(scheme.getNeedCancelRelats())) {
                sb.append(", action=null").append("\n");
            } else {
                sb.append(", action=[");
                if (CollectionUtils.isNotEmpty(scheme.getNeedAssignPermFiles())) {
                    sb.append(" ASSIGN ");
                }
                if (CollectionUtils.isNotEmpty(scheme.getNeedCancelRelats())) {
                    sb.append(" CANCEL ");
                }
                sb.append("]\n");
            }
            // authAction "2" or "3" adds the cancel-side fields, and "1" or "3" adds the
            // assign-side fields, so "3" prints both blocks. Any other value prints neither.
            if (HRStringUtils.equals(authAction, "2") || HRStringUtils.equals(authAction, "3")) {
                sb.append("cancelPersonItemId=").append(scheme.getCancelPersonItemId());
                sb.append(", cancelPersonInfos=").append(scheme.getCancelPersonInfos());
                sb.append(", noMatchedUserIds=").append(scheme.getNoMatchedUserIds());
                sb.append(", needCancelRelatIds=").append(scheme.getNeedCancelRelats()).append("\n");
            }
            if (HRStringUtils.equals(authAction, "1") || HRStringUtils.equals(authAction, "3")) {
                sb.append("assignPersonItemId=").append(scheme.getAssignPersonItemId());
                sb.append(", assignPersonInfos=").append(scheme.getAssignPersonInfos());
                sb.append(", matchedAssignPersonInfos=").append(scheme.getMatchedAssignPersonInfos());
                sb.append(", needAssignPermFiles=").append(scheme.getNeedAssignPermFiles()).append("\n");
            }
            // A blank line separates each scheme from the next.
            sb.append("\n");
        }
        return sb.toString();
    }


}
