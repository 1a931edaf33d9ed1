/* Stand-in for the HR base layer's search-server access: builds a real Elasticsearch client for a host and login. */
package kd.hr.hbp.business.service.query.es.storage.highlevel;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestHighLevelClient;

public class EsAccess {

    public static RestHighLevelClient createRestHighLevelClient(String ip, Integer port, String user, String pwd) {
        BasicCredentialsProvider credentials = new BasicCredentialsProvider();
        credentials.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(user, pwd));
        return new RestHighLevelClient(RestClient.builder(new HttpHost(ip, port, "http"))
                .setHttpClientConfigCallback(builder -> builder.setDefaultCredentialsProvider(credentials)));
    }
}
