/* Stand-in for the HR base layer: the business clouds (bos_devportal_bizcloud saved by the host's part) in ascending sequence. */
package kd.hr.hbp.business.servicehelper;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.orm.impl.MemoryStore;

public class HRCloudServiceHelper {

    public static List<String> getAllHRPermCloudOrderByAsc() {
        return MemoryStore.query("bos_devportal_bizcloud", "id", null, "sequence asc", -1).stream()
                .map(cloud -> cloud.getString("id")).collect(Collectors.toList());
    }
}
