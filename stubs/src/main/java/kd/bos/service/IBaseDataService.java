/* Stand-in for the host platform's basedata service interface; ServiceFactory offers StoreBaseDataService for it. */
package kd.bos.service;

public interface IBaseDataService {

    /** Whether the entity's rows are controlled by a basedata control field. */
    Boolean checkBaseDataCtrl(String entityNumber);
}
