/* Reads the field permissions that the role pages keep as JSON (Map<String, UserRoleFieldPermInfo>). */
package kd.hr.hrcs.bussiness.util;

import java.util.HashMap;
import java.util.Map;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.md.UserRoleFieldPermInfo;

public class FieldPermInfoJsonUtil {

    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    /** The field permissions of the JSON text; an empty map when there is none. */
    public static Map<String, UserRoleFieldPermInfo> fromJsonStr(String json) {
        if (HRStringUtils.isEmpty(json)) {
            return new HashMap<>(16);
        }
        try {
            return MAPPER.readValue(json, new TypeReference<Map<String, UserRoleFieldPermInfo>>() {
            });
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }
}
