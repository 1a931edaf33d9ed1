/* Stand-in for the host platform's basedata service interface; the host's part registers it with ServiceFactory. */
package kd.bos.service;

public interface IBaseDataService {

    /** Whether the entity's rows are controlled by a basedata control field. */
    Boolean checkBaseDataCtrl(String entityNumber);
}
