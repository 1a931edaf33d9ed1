/* Stand-in for the e-signature provider's client library: the data of a server answer. */
package kd.hr.hrcs.esign3rd.fadada.v51.res.signtask;

public class BatchSignUrlRes {

    private String batchSignUrl;

    public String getBatchSignUrl() {
        return batchSignUrl;
    }

    public void setBatchSignUrl(String batchSignUrl) {
        this.batchSignUrl = batchSignUrl;
    }

    @Override
    public String toString() {
        return "BatchSignUrlRes{batchSignUrl=" + batchSignUrl + '}';
    }
}
