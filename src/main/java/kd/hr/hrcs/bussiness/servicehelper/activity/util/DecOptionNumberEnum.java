/*
 * Decision options whose getName loads a localized text by resource id from the business resource
 * project.
 */
package kd.hr.hrcs.bussiness.servicehelper.activity.util;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;

/**
 * 审批决策项，名称用作流程审批意见的结果名称
 */
public enum DecOptionNumberEnum {
    CONSENT("同意", "DecOptionNumberEnum_0"),
    REJECT("驳回", "DecOptionNumberEnum_1"),
    TERMINAL("终止", "DecOptionNumberEnum_2");

    private final String name;
    private final String resourceId;

    DecOptionNumberEnum(String name, String resourceId) {
        this.name = name;
        this.resourceId = resourceId;
    }

    public ILocaleString getName() {
        // A new LocaleString is built on each call, holding the text loaded for the current
        // language.
        return new LocaleString(ResManager.loadKDString(name, resourceId, "hrmp-hrcs-business"));
    }
}
