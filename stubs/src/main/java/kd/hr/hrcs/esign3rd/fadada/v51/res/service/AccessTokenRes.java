/* Stand-in for the e-signature provider's client library: the data of a server answer. */
package kd.hr.hrcs.esign3rd.fadada.v51.res.service;

public class AccessTokenRes {

    private String accessToken;

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    private String expiresIn;

    public String getExpiresIn() {
        return expiresIn;
    }

    public void setExpiresIn(String expiresIn) {
        this.expiresIn = expiresIn;
    }

    @Override
    public String toString() {
        return "AccessTokenRes{accessToken=" + accessToken + '}';
    }
}
