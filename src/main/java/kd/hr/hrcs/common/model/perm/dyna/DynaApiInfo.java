/*
 * Holds three strings, isv, serviceClass and method, each null until set, with no equals, hashCode
 * or toString of its own.
 */
package kd.hr.hrcs.common.model.perm.dyna;

/**
 * 微服务接口信息
 */
public class DynaApiInfo {

    private String isv;
    private String serviceClass;
    private String method;

    public String getIsv() {
        return isv;
    }

    public void setIsv(String isv) {
        this.isv = isv;
    }

    public String getServiceClass() {
        return serviceClass;
    }

    public void setServiceClass(String serviceClass) {
        this.serviceClass = serviceClass;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

}
