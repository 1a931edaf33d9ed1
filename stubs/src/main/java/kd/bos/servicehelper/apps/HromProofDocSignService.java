/*
 * Stand-in for the HR onboarding app's proof-document signing consumer: records the signing
 * against the proof bill ("hrom_proofapply" record named by the message body's billId) in the
 * store; an unknown bill is refused with KDBizException.
 */
package kd.bos.servicehelper.apps;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

class HromProofDocSignService implements DispatchServiceHelper.ServiceHandler {

    @Override
    public Object invoke(String methodName, Object[] params) {
        if (!"proofSignMessage".equals(methodName)) {
            return AppServices.unknown("IProofDocSignConsumerService", methodName);
        }
        Map<?, ?> body = (Map<?, ?>) ((Map<?, ?>) params[0]).get("body");
        Object billId = body == null ? null : body.get("billId");
        HRBaseServiceHelper bills = new HRBaseServiceHelper("hrom_proofapply");
        DynamicObject bill = billId == null ? null : bills.loadSingle(billId);
        if (bill == null) {
            throw new KDBizException("No proof bill " + billId);
        }
        bill.set("signstatus", "1");
        bill.set("signtime", new Date());
        bills.saveOne(bill);
        return "success";
    }
}
