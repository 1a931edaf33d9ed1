/* Stand-in for the HR base layer: where a signed contract can be previewed and downloaded. */
package kd.hr.hbp.common.model.econtract;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ContractView implements Serializable {

    private static final long serialVersionUID = 1L;

    private String previewOfPcUrl;
    private List<String> downloadUrlList = new ArrayList<>(1);

    public String getPreviewOfPcUrl() {
        return previewOfPcUrl;
    }

    public void setPreviewOfPcUrl(String previewOfPcUrl) {
        this.previewOfPcUrl = previewOfPcUrl;
    }

    public List<String> getDownloadUrlList() {
        return downloadUrlList;
    }

    public void setDownloadUrlList(List<String> downloadUrlList) {
        this.downloadUrlList = downloadUrlList;
    }

    public void addDownLoadUrl(String url) {
        downloadUrlList.add(url);
    }
}
