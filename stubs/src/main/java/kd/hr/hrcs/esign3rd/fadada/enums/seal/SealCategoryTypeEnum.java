/* Stand-in for the e-signature provider's client library: the provider's seal categories. */
package kd.hr.hrcs.esign3rd.fadada.enums.seal;

public enum SealCategoryTypeEnum {
    OFFICIAL_SEAL("official_seal"),
    CONTRACT_SEAL("contract_seal"),
    HR_SEAL("hr_seal"),
    FINANCIAL_SEAL("financial_seal"),
    LEGAL_REPRESENTATIVE_SEAL("legal_representative_seal"),
    OTHER("other");

    private final String categoryType;

    SealCategoryTypeEnum(String categoryType) {
        this.categoryType = categoryType;
    }

    public String getCategoryType() {
        return categoryType;
    }
}
