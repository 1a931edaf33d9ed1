/* Stand-in for the host platform's scheduler: a task the scheduler runs on every node, each with its share. */
package kd.bos.schedule.api;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

public interface BroadcastTask {

    void execute(RequestContext requestContext, Map<String, Object> map, ShardingUtil.BroadcastVO broadcastVO)
            throws KDException;
}
