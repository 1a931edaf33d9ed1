/*
 * Stand-in for the host platform's distributed transaction service: a TCC session run in this JVM.
 * Try finds the participant by its service name in the app's own settings, the classpath resource
 * kdtx/<appId>.properties (service name = participant class), enlists it and runs its Try with the
 * parameter; commit runs confirm of every enlisted participant, rollback runs their cancel in
 * reverse order. An unknown service name throws KDBizException naming it.
 */
package kd.bos.kdtx.sdk.session.tcc;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import kd.bos.exception.KDBizException;
import kd.bos.kdtx.sdk.api.TCCAdapterService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class TCCSession {

    private static final Log LOGGER = LogFactory.getLog(TCCSession.class);

    private final String business;
    private final List<Object[]> branches = new ArrayList<>();

    public TCCSession(String business) {
        this.business = business;
    }

    public void Try(String cloudId, String appId, String serviceName, Object param, String branch) throws Exception {
        TCCAdapterService participant = participant(appId, serviceName);
        branches.add(new Object[]{participant, param, branch});
        participant.Try(param);
    }

    public void commit() {
        for (Object[] branch : branches) {
            try {
                ((TCCAdapterService) branch[0]).confirm(branch[1], null);
            } catch (Exception e) {
                throw new KDBizException("TCC " + business + " confirm of branch " + branch[2] + " failed: " + e.getMessage());
            }
        }
        branches.clear();
    }

    public void rollback() {
        for (int i = branches.size() - 1; i >= 0; i--) {
            Object[] branch = branches.get(i);
            try {
                ((TCCAdapterService) branch[0]).cancel(branch[1]);
            } catch (Exception e) {
                LOGGER.error("TCC " + business + " cancel of branch " + branch[2] + " failed", e);
            }
        }
        branches.clear();
    }

    private static TCCAdapterService participant(String appId, String serviceName) {
        Properties settings = new Properties();
        try (InputStream in = TCCSession.class.getClassLoader().getResourceAsStream("kdtx/" + appId + ".properties")) {
            if (in != null) {
                settings.load(in);
            }
            String className = settings.getProperty(serviceName);
            if (className == null) {
                throw new KDBizException("No TCC service " + serviceName + " of app " + appId);
            }
            return (TCCAdapterService) Class.forName(className.trim()).getDeclaredConstructor().newInstance();
        } catch (KDBizException e) {
            throw e;
        } catch (Exception e) {
            throw new KDBizException("TCC service " + serviceName + " of app " + appId + " can not be made: " + e);
        }
    }
}
