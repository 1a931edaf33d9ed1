/*
 * Holds one company seal as the e-signature side reports it: the enterprise that created it
 * (openCorpId), its number, name, type and tag, a preview URL, a status, the owning entity name, a
 * creation serial number and the id of the related business record. Every field is a plain mutable
 * property with a getter and setter, and nothing is checked or filled in automatically. The class
 * implements Serializable, so instances can be written out and read back. toString lists all
 * fields for logging.
 */
package kd.hr.hrcs.bussiness.service.esign.bo;

import java.io.Serializable;

import kd.sdk.annotation.SdkPublic;

/**
 * 类 名：SealInfo
 * 类 描 述：电子签名企业印章信息类
 */
@SdkPublic(scriptName = "电子签章信息类")
public class SealInfo implements Serializable {
    /**
     * A fixed serialVersionUID keeps serialized seals readable after the class is recompiled.
     * Changing it makes earlier serialized data fail to load with InvalidClassException.
     */
    private static final long serialVersionUID = 4128703614342212443L;

    /**
     * 印章创建方的主体 openCorpId
     */
    private String openCorpId;

    /**
     * 印章编号
     */
    private Long sealId;

    /**
     * 印章名称
     */
    private String sealName;

    /**
     * 印章类型
     */
    private String sealType;

    /**
     * 印章标识
     */
    private String sealTag;

    /**
     * 印章预览地址
     */
    private String picFileUrl;

    /**
     * 印章状态
     */
    private String sealStatus;

    /**
     * 印章所属的实体名称
     */
    private String entityName;

    /**
     * 创建流水号
     */
    private String createSerialNo;

    /**
     * 关联业务id
     */
    private Long relDataId;

    /**
     * sealId is a boxed Long and stays null until set. Callers that unbox it to long must first
     * check for null.
     */
    public Long getSealId() {
        return sealId;
    }

    public void setSealId(Long sealId) {
        this.sealId = sealId;
    }

    public String getSealName() {
        return sealName;
    }

    public void setSealName(String sealName) {
        this.sealName = sealName;
    }

    public String getSealType() {
        return sealType;
    }

    public void setSealType(String sealType) {
        this.sealType = sealType;
    }

    public String getSealTag() {
        return sealTag;
    }

    public void setSealTag(String sealTag) {
        this.sealTag = sealTag;
    }

    public String getPicFileUrl() {
        return picFileUrl;
    }

    public void setPicFileUrl(String picFileUrl) {
        this.picFileUrl = picFileUrl;
    }

    public String getCreateSerialNo() {
        return createSerialNo;
    }

    public void setCreateSerialNo(String createSerialNo) {
        this.createSerialNo = createSerialNo;
    }

    public String getSealStatus() {
        return sealStatus;
    }

    public void setSealStatus(String sealStatus) {
        this.sealStatus = sealStatus;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getOpenCorpId() {
        return openCorpId;
    }

    public void setOpenCorpId(String openCorpId) {
        this.openCorpId = openCorpId;
    }

    /**
     * relDataId ties the seal to a business record and, like every other field here, is null by
     * default.
     */
    public Long getRelDataId() {
        return relDataId;
    }

    public void setRelDataId(Long relDataId) {
        this.relDataId = relDataId;
    }

    @Override
    public String toString() {
        // String fields are printed in single quotes, while the Long fields sealId and relDataId
        // are not. A field that was never set prints as null, for example sealId=null or
        // sealName='null'.
        return "SealInfo{" +
                "openCorpId='" + openCorpId + '\'' +
                ", sealId=" + sealId +
                ", sealName='" + sealName + '\'' +
                ", sealType='" + sealType + '\'' +
                ", sealTag='" + sealTag + '\'' +
                ", picFileUrl='" + picFileUrl + '\'' +
                ", sealStatus='" + sealStatus + '\'' +
                ", entityName='" + entityName + '\'' +
                ", createSerialNo='" + createSerialNo + '\'' +
                ", relDataId=" + relDataId +
                '}';
    }
}
