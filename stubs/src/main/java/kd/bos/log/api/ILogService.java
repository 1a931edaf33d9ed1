/* Stand-in for the host platform's operation-log service interface; ServiceFactory offers StoreLogService for it. */
package kd.bos.log.api;

public interface ILogService {

    void addLog(AppLogInfo appLogInfo);

    default void addBatchLog(java.util.List<AppLogInfo> appLogInfos) {
        appLogInfos.forEach(this::addLog);
    }
}
