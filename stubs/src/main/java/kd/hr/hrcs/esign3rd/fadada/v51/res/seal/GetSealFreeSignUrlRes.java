/* Stand-in for the e-signature provider's client library: the data of a server answer. */
package kd.hr.hrcs.esign3rd.fadada.v51.res.seal;

public class GetSealFreeSignUrlRes {

    private String freeSignUrl;

    public String getFreeSignUrl() {
        return freeSignUrl;
    }

    public void setFreeSignUrl(String freeSignUrl) {
        this.freeSignUrl = freeSignUrl;
    }

    @Override
    public String toString() {
        return "GetSealFreeSignUrlRes{freeSignUrl=" + freeSignUrl + '}';
    }
}
