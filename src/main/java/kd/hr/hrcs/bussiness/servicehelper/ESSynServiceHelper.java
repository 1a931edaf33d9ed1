/*
 * Tests an Elasticsearch connection using the ip, port, username and encrypted password currently
 * entered on a form.
 */
package kd.hr.hrcs.bussiness.servicehelper;

import java.io.IOException;

import kd.bos.encrypt.Encrypters;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.service.query.es.storage.highlevel.EsAccess;

import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;

public class ESSynServiceHelper {

    private static final Log LOGGER = LogFactory.getLog(ESSynServiceHelper.class);

    /**
     * 测试ES连接
     *
     * @return 是否连接成功
     */
    public static boolean ping(IFormView view) throws IOException {
        // Each ping opens a new client, and try-with-resources closes it after the single ping,
        // whether it succeeds or throws.
        try (RestHighLevelClient restHighLevelClient = getClient(view)) {
            return restHighLevelClient.ping(RequestOptions.DEFAULT);
        }
    }

    /**
     * 获取es 连接对象
     *
     * @return RestHighLevelClient
     */
    private static RestHighLevelClient getClient(IFormView view) {
        // The form model must hold the port as an Integer, otherwise this cast fails.
        Integer port = (Integer) view.getModel().getValue("port");
        String userName = (String) view.getModel().getValue("username");
        String pwd = (String) view.getModel().getValue("password");
        // 对密码进行解密
        String password = Encrypters.decode(pwd);
        String ip = (String) view.getModel().getValue("ip");
        // Only the host and port are logged, never the credentials.
        LOGGER.info("HR ES connection to ip{}:{}", ip, port);
        return EsAccess.createRestHighLevelClient(ip, port, userName, password);
    }

}
