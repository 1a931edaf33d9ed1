/*
 * Stand-in for the e-signature provider's signing server, which can't be had here: keeps in memory
 * the apps, sign tasks and seals it is given and the tokens and free-sign authorisations it
 * issues, and answers the client calls from them. Setup members (registerApp, addSignTask,
 * addSeal) are for the host's part.
 */
package kd.hr.hrcs.esign3rd.fadada;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.hr.hrcs.esign3rd.fadada.bean.base.BaseRes;
import kd.hr.hrcs.esign3rd.fadada.v51.client.OpenApiClient;
import kd.hr.hrcs.esign3rd.fadada.v51.req.seal.GetSealFreeSignUrlReq;
import kd.hr.hrcs.esign3rd.fadada.v51.req.signtask.GetBatchSignUrlReq;
import kd.hr.hrcs.esign3rd.fadada.v51.res.seal.GetSealFreeSignUrlRes;
import kd.hr.hrcs.esign3rd.fadada.v51.res.service.AccessTokenRes;
import kd.hr.hrcs.esign3rd.fadada.v51.res.signtask.BatchSignUrlRes;

public final class OpenApiServer {

    /**
     * The maps are static and live only in this JVM: they start empty, so token, task and seal
     * requests succeed only for apps, sign tasks and seals first given through registerApp,
     * addSignTask and addSeal, unlike the provider's hosted service reached over the network.
     */
    private static final Map<String, String> APPS = new ConcurrentHashMap<>();
    private static final Map<String, String> TOKENS = new ConcurrentHashMap<>();
    private static final Map<String, Set<String>> TASKS = new ConcurrentHashMap<>();
    private static final Map<String, Set<String>> SEALS = new ConcurrentHashMap<>();
    private static final Map<String, List<String>> FREE_SIGN_AUTHS = new ConcurrentHashMap<>();

    private OpenApiServer() {
    }

    public static void registerApp(String appId, String appSecret) {
        APPS.put(appId, appSecret);
    }

    public static void addSignTask(String appId, String signTaskId) {
        TASKS.computeIfAbsent(appId, k -> ConcurrentHashMap.newKeySet()).add(signTaskId);
    }

    public static void addSeal(String openCorpId, String sealId) {
        SEALS.computeIfAbsent(openCorpId, k -> ConcurrentHashMap.newKeySet()).add(sealId);
    }

    public static BaseRes<AccessTokenRes> getAccessToken(OpenApiClient client) {
        String secret = APPS.get(client.getAppId());
        if (secret == null || !secret.equals(client.getAppSecret())) {
            return BaseRes.fail("210001", "invalid appId or appSecret");
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        TOKENS.put(token, client.getAppId());
        AccessTokenRes data = new AccessTokenRes();
        data.setAccessToken(token);
        // Tokens put in TOKENS are never removed in this stub, so they keep working past the 7200
        // seconds reported here, unlike tokens of the real service, which expire.
        data.setExpiresIn("7200");
        return BaseRes.ok(data);
    }

    public static BaseRes<BatchSignUrlRes> getBatchSignUrl(OpenApiClient client, GetBatchSignUrlReq req) {
        String appId = TOKENS.get(String.valueOf(req.getAccessToken()));
        if (appId == null || !appId.equals(client.getAppId())) {
            return BaseRes.fail("210002", "invalid accessToken");
        }
        if (req.getSignTaskIds() == null || req.getSignTaskIds().isEmpty()) {
            return BaseRes.fail("210003", "signTaskIds is empty");
        }
        Set<String> tasks = TASKS.getOrDefault(appId, Set.of());
        for (String taskId : req.getSignTaskIds()) {
            if (!tasks.contains(taskId)) {
                return BaseRes.fail("210004", "sign task not found: " + taskId);
            }
        }
        BatchSignUrlRes data = new BatchSignUrlRes();
        data.setBatchSignUrl(client.getServerUrl() + "/batch-sign?account=" + req.getAccountName() + "&tasks="
                + String.join(",", req.getSignTaskIds()));
        return BaseRes.ok(data);
    }

    public static BaseRes<GetSealFreeSignUrlRes> getSealFreeSignUrl(OpenApiClient client, GetSealFreeSignUrlReq req) {
        String appId = TOKENS.get(String.valueOf(req.getAccessToken()));
        if (appId == null || !appId.equals(client.getAppId())) {
            return BaseRes.fail("210002", "invalid accessToken");
        }
        Set<String> seals = SEALS.getOrDefault(String.valueOf(req.getOpenCorpId()), Set.of());
        if (req.getSealIds() == null || req.getSealIds().isEmpty() || !seals.containsAll(req.getSealIds())) {
            return BaseRes.fail("210005", "seal not found: " + req.getSealIds());
        }
        List<String> auths = FREE_SIGN_AUTHS.computeIfAbsent(req.getOpenCorpId(), k -> new ArrayList<>());
        for (String sealId : req.getSealIds()) {
            auths.add(sealId + "@" + req.getBusinessId());
        }
        GetSealFreeSignUrlRes data = new GetSealFreeSignUrlRes();
        data.setFreeSignUrl(client.getServerUrl() + "/seal-free-sign?corp=" + req.getOpenCorpId() + "&seals="
                + String.join(",", req.getSealIds()) + "&businessId=" + req.getBusinessId());
        return BaseRes.ok(data);
    }
}
