/* Stand-in for the host platform's operation-log service; the host's part registers it in ServiceFactory. */
package kd.bos.log.api;

public interface ILogService {

    void addLog(AppLogInfo appLogInfo);

    default void addBatchLog(java.util.List<AppLogInfo> appLogInfos) {
        appLogInfos.forEach(this::addLog);
    }
}
