/*
 * Offline substitute for the Fadada token call. getAccessToken parses a fixed success payload
 * instead of calling the service and returns its token. The openApiClient argument is ignored.
 * comResJson is a canned success envelope whose data is null.
 */
package kd.hr.hrcs.bussiness.service.esign.impl.fadada.mock;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.exception.KDBizException;
import kd.hr.hrcs.esign3rd.fadada.bean.base.BaseRes;
import kd.hr.hrcs.esign3rd.fadada.v51.client.OpenApiClient;
import kd.hr.hrcs.esign3rd.fadada.v51.res.service.AccessTokenRes;

public class FddMock {

    /**
     * Public and non-final, so any caller can reassign this shared canned response.
     */
    public static String comResJson = "{\n" +
            "\t\"code\":\"100000\",\n" +
            "\t\"data\":null,\n" +
            "\t\"httpStatusCode\":200,\n" +
            "\t\"msg\":\"req sucess\",\n" +
            "\t\"success\":true\n" +
            "}";

    public static String getAccessToken(OpenApiClient openApiClient) throws KDBizException {
        String resJsonStr = "{\n" +
                "\t\"code\":\"100000\",\n" +
                "\t\"data\":{\n" +
                "\t\t\"accessToken\":\"<ACCESS_TOKEN>\",\n" +
                "\t\t\"expiresIn\":\"7200\"\n" +
                "\t},\n" +
                "\t\"httpStatusCode\":200,\n" +
                "\t\"msg\":\"req sucess\",\n" +
                "\t\"success\":true\n" +
                "}";
        // The anonymous TypeReference subclass keeps the generic argument, so fastjson builds data
        // as AccessTokenRes and getData().getAccessToken() can be read without a cast.
        BaseRes<AccessTokenRes> res = JSON.parseObject(resJsonStr, new TypeReference<BaseRes<AccessTokenRes>>() {
        }, new Feature[0]);
        return res.getData().getAccessToken();
    }
}
