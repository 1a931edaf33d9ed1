/*
 * Offline substitute for the Fadada free-sign URL call, used in a local dev environment
 * (-Denv=dev): parses a fixed success payload instead of calling the service. The request and
 * client are ignored.
 */
package kd.hr.hrcs.bussiness.service.esign.impl.fadada.mock;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import kd.hr.hrcs.bussiness.service.esign.res.ResponseData;
import kd.hr.hrcs.esign3rd.fadada.bean.base.BaseRes;
import kd.hr.hrcs.esign3rd.fadada.v51.client.OpenApiClient;
import kd.hr.hrcs.esign3rd.fadada.v51.req.seal.GetSealFreeSignUrlReq;
import kd.hr.hrcs.esign3rd.fadada.v51.res.seal.GetSealFreeSignUrlRes;

public class FddSealMock {

    public static ResponseData getSealFreeSignUrl(GetSealFreeSignUrlReq req, OpenApiClient openApiClient) {
        String resJsonStr = "{\n" +
                "\t\"code\":\"100000\",\n" +
                "\t\"data\":{\n" +
                "\t\t\"freeSignUrl\":\"<FREE_SIGN_URL>\"\n" +
                "\t},\n" +
                "\t\"httpStatusCode\":200,\n" +
                "\t\"msg\":\"req sucess\",\n" +
                "\t\"success\":true\n" +
                "}";
        BaseRes<GetSealFreeSignUrlRes> res = JSON.parseObject(resJsonStr, new TypeReference<BaseRes<GetSealFreeSignUrlRes>>() {
        }, new Feature[0]);
        return ResponseData.success(res);
    }
}
