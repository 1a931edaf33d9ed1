/*
 * Stand-in for the host platform's permission services. decryptData decrypts with the encryption
 * scheme of that id: AES over the scheme's key, here the SHA-256 of the scheme id; encryptData is
 * its counterpart, for the host's part (the config form encrypts a secret when it saves it).
 */
package kd.bos.servicehelper.permission;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import com.alibaba.fastjson.JSONObject;

public class PermissionServiceHelper {

    /** The platform's permission cache: the stand-in keeps none, so there is nothing to clear. */
    public static void clearAllCache() {
    }

    /** Whether the user is an administrator: a member of an admin group (perm_useradmingroup rows: user, usergroup). */
    public static boolean isAdminUser(long userId) {
        return !kd.bos.orm.impl.MemoryStore.load("perm_useradmingroup",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("user", "=", userId)}, null, 1).isEmpty();
    }

    /** The users holding the role (perm_userrole rows: user, role). */
    public static java.util.List<Long> getUsersByRoleID(String roleId) {
        java.util.List<Long> users = new java.util.ArrayList<>();
        for (kd.bos.dataentity.entity.DynamicObject row : kd.bos.orm.impl.MemoryStore.load("perm_userrole",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("role", "=", roleId)}, null, -1)) {
            users.add(row.getLong("user"));
        }
        return users;
    }

    /**
     * Creates the platform role (perm_role) and gives roleInfo its id; refuses, with the reason in
     * processInfo, a role without number or with the number of an existing role.
     */
    public static boolean newRole(kd.bos.permission.api.RoleInfo roleInfo, StringBuilder processInfo) {
        String number = roleInfo.getNum();
        if (number == null || number.trim().isEmpty()) {
            processInfo.append("The role number is empty.");
            return false;
        }
        if (!kd.bos.orm.impl.MemoryStore.load("perm_role", new kd.bos.orm.query.QFilter[]{
                new kd.bos.orm.query.QFilter("number", "=", number)}, null, 1).isEmpty()) {
            processInfo.append("The role number ").append(number).append(" already exists.");
            return false;
        }
        kd.bos.dataentity.entity.DynamicObject role = kd.bos.orm.impl.MemoryStore.newObject("perm_role");
        role.set("number", number);
        role.set("name", roleInfo.getLocaleName());
        role.set("remark", roleInfo.getRemarkLocale());
        role.set("enable", Boolean.TRUE.equals(roleInfo.getEnable()) ? "1" : "0");
        role.set("group", roleInfo.getGroupId());
        role.set("createadmingrp", roleInfo.getCreateAdminGrp());
        role.set("roletype", roleInfo.getType());
        role.set("usescope", roleInfo.getUseScope());
        roleInfo.setId(String.valueOf(kd.bos.orm.impl.MemoryStore.save("perm_role", role)));
        return true;
    }

    /** Deletes the platform role and its function permissions. */
    public static boolean deleteRole(kd.bos.permission.api.RoleInfo roleInfo, StringBuilder processInfo) {
        createPermTables();
        kd.bos.db.DB.update(kd.bos.db.DBRoute.permission, "DELETE FROM t_perm_rolepermdetial WHERE FID IN "
                + "(SELECT FID FROM t_perm_roleperm WHERE FROLEID = ?)", new Object[]{roleInfo.getId()});
        kd.bos.db.DB.update(kd.bos.db.DBRoute.permission, "DELETE FROM t_perm_roleperm WHERE FROLEID = ?",
                new Object[]{roleInfo.getId()});
        if (!kd.bos.orm.impl.MemoryStore.delete("perm_role", roleInfo.getId())) {
            processInfo.append("The role ").append(roleInfo.getId()).append(" does not exist.");
            return false;
        }
        return true;
    }

    /**
     * Grants (grant true) or revokes the permission items of the role, given as app -> entity ->
     * items; the platform keeps them in t_perm_roleperm (one row per role) and t_perm_rolepermdetial.
     */
    public static boolean roleAssignFuncPerm(String roleId, java.util.Map<String, java.util.Map<String, java.util.List<String>>> appEntityPermItems,
            boolean grant, StringBuilder processInfo) {
        createPermTables();
        String permId = kd.bos.db.DB.query(kd.bos.db.DBRoute.permission,
                "SELECT FID FROM t_perm_roleperm WHERE FROLEID = ?", new Object[]{roleId},
                rs -> rs.next() ? rs.getString(1) : null);
        if (permId == null) {
            permId = String.valueOf(kd.bos.orm.impl.MemoryStore.nextId());
            kd.bos.db.DB.update(kd.bos.db.DBRoute.permission, "INSERT INTO t_perm_roleperm (FID, FROLEID) VALUES (?, ?)",
                    new Object[]{permId, roleId});
        }
        for (java.util.Map.Entry<String, java.util.Map<String, java.util.List<String>>> app : appEntityPermItems.entrySet()) {
            for (java.util.Map.Entry<String, java.util.List<String>> entity : app.getValue().entrySet()) {
                for (String permItem : entity.getValue()) {
                    Object[] params = {permId, entity.getKey(), app.getKey(), permItem};
                    kd.bos.db.DB.update(kd.bos.db.DBRoute.permission, "DELETE FROM t_perm_rolepermdetial WHERE FID = ? "
                            + "AND FENTITYTYPEID = ? AND FBIZAPPID = ? AND FPERMITEMID = ?", params);
                    if (grant) {
                        kd.bos.db.DB.update(kd.bos.db.DBRoute.permission, "INSERT INTO t_perm_rolepermdetial (FID, "
                                + "FENTITYTYPEID, FBIZAPPID, FPERMITEMID, FROLEID, FENTRYID) VALUES (?, ?, ?, ?, ?, ?)",
                                new Object[]{permId, entity.getKey(), app.getKey(), permItem, roleId,
                                        String.valueOf(kd.bos.orm.impl.MemoryStore.nextId())});
                    }
                }
            }
        }
        return true;
    }

    /** App -> entities on which the roles have function permissions. */
    public static java.util.Map<String, java.util.List<String>> getAppEntityByRoleSet(java.util.Set<String> roleIds) {
        createPermTables();
        java.util.Map<String, java.util.List<String>> result = new java.util.LinkedHashMap<>();
        for (String roleId : roleIds) {
            kd.bos.db.DB.query(kd.bos.db.DBRoute.permission, "SELECT DISTINCT d.FBIZAPPID, d.FENTITYTYPEID "
                    + "FROM t_perm_roleperm r INNER JOIN t_perm_rolepermdetial d ON d.FID = r.FID WHERE r.FROLEID = ?",
                    new Object[]{roleId}, rs -> {
                        while (rs.next()) {
                            java.util.List<String> entities = result.computeIfAbsent(rs.getString(1),
                                    k -> new java.util.ArrayList<>());
                            if (!entities.contains(rs.getString(2))) {
                                entities.add(rs.getString(2));
                            }
                        }
                        return null;
                    });
        }
        return result;
    }

    /** Whether one of the user's roles (perm_userrole) holds the permission item on the entity of the app. */
    public static boolean checkPermission(long userId, String appId, String entityNumber, String permItemId) {
        createPermTables();
        for (kd.bos.dataentity.entity.DynamicObject userRole : kd.bos.orm.impl.MemoryStore.load("perm_userrole",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("user", "=", userId)}, null, -1)) {
            Boolean granted = kd.bos.db.DB.query(kd.bos.db.DBRoute.permission, "SELECT COUNT(*) FROM t_perm_roleperm r "
                    + "INNER JOIN t_perm_rolepermdetial d ON d.FID = r.FID WHERE r.FROLEID = ? AND d.FBIZAPPID = ? "
                    + "AND d.FENTITYTYPEID = ? AND d.FPERMITEMID = ?",
                    new Object[]{userRole.getString("role"), appId, entityNumber, permItemId},
                    rs -> rs.next() && rs.getInt(1) > 0);
            if (granted) {
                return true;
            }
        }
        return false;
    }

    /**
     * The stub creates and widens its permission tables itself before each use, whereas the
     * platform's permission service works on tables it already holds and issues no such
     * statements.
     */
    private static void createPermTables() {
        kd.bos.db.DB.execute(kd.bos.db.DBRoute.permission,
                "CREATE TABLE IF NOT EXISTS t_perm_roleperm (FID VARCHAR(64), FROLEID VARCHAR(64))");
        kd.bos.db.DB.execute(kd.bos.db.DBRoute.permission, "CREATE TABLE IF NOT EXISTS t_perm_rolepermdetial "
                + "(FID VARCHAR(64), FENTITYTYPEID VARCHAR(100), FBIZAPPID VARCHAR(64), FPERMITEMID VARCHAR(64))");
        // the host's part may have created the tables with fewer columns
        for (String column : new String[]{"FENTITYTYPEID VARCHAR(100)", "FBIZAPPID VARCHAR(64)", "FPERMITEMID VARCHAR(64)",
                "FROLEID VARCHAR(64)", "FENTRYID VARCHAR(64)"}) {
            kd.bos.db.DB.execute(kd.bos.db.DBRoute.permission,
                    "ALTER TABLE t_perm_rolepermdetial ADD COLUMN IF NOT EXISTS " + column);
        }
        kd.bos.db.DB.execute(kd.bos.db.DBRoute.permission,
                "ALTER TABLE t_perm_roleperm ADD COLUMN IF NOT EXISTS FROLEID VARCHAR(64)");
    }

    public static JSONObject encryptData(long schemeId, String plain) {
        JSONObject result = new JSONObject();
        try {
            byte[] data = cipher(Cipher.ENCRYPT_MODE, schemeId).doFinal(plain.getBytes(StandardCharsets.UTF_8));
            result.put("success", Boolean.TRUE);
            result.put("data", Base64.getEncoder().encodeToString(data));
        } catch (Exception e) {
            result.put("success", Boolean.FALSE);
            result.put("message", e.getMessage());
        }
        return result;
    }

    public static JSONObject decryptData(long schemeId, String cipherText) {
        JSONObject result = new JSONObject();
        try {
            byte[] data = cipher(Cipher.DECRYPT_MODE, schemeId).doFinal(Base64.getDecoder().decode(cipherText));
            result.put("success", Boolean.TRUE);
            result.put("data", new String(data, StandardCharsets.UTF_8));
        } catch (Exception e) {
            result.put("success", Boolean.FALSE);
            result.put("message", e.getMessage());
        }
        return result;
    }

    private static Cipher cipher(int mode, long schemeId) throws Exception {
        byte[] key = MessageDigest.getInstance("SHA-256").digest(String.valueOf(schemeId).getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key, "AES"));
        return cipher;
    }
}
