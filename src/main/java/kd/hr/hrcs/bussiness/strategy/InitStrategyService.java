/*
 * Bulk initialisation of the org or employee strategies of all enabled admin orgs, started from
 * the strategy list; the page cache carries the "doing" flag of a run in progress.
 */
package kd.hr.hrcs.bussiness.strategy;

import kd.bos.form.IPageCache;

public interface InitStrategyService {

    void initStrategy();

    void setPageCache(IPageCache pageCache);

    Long getBusinessObjectId();

    String getEntityNumber();
}
