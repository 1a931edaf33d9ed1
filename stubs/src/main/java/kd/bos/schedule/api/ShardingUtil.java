/* Stand-in for the host platform's scheduler: the share of a broadcast run given to one node. */
package kd.bos.schedule.api;

public class ShardingUtil {

    public static class BroadcastVO {

        private final int index;
        private final int total;

        public BroadcastVO(int index, int total) {
            this.index = index;
            this.total = total;
        }

        public int getIndex() {
            return index;
        }

        public int getTotal() {
            return total;
        }
    }
}
