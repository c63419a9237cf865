/*
 * Lazily builds one synchronous SNS client from the injected credentials and properties, then
 * caches it. The first getSyncClient call builds the client, and later calls return the same
 * instance. Both setters must have run before that first call, since credentials are read once at
 * build time and wrapped as static.
 */
package io.pythagoras.messagebus.adapter.awssnssqs;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.services.sns.AmazonSNS;
import com.amazonaws.services.sns.AmazonSNSClientBuilder;

import io.pythagoras.messagebus.adapter.awssnssqs.config.Properties;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SNSClientProvider {

  private CredentialsProvider credentialsProvider;
  private Properties properties;
  private AmazonSNS sns;

  @Autowired
  public void setCredentialsProvider(CredentialsProvider credentialsProvider) {
    this.credentialsProvider = credentialsProvider;
  }

  @Autowired
  public void setProperties(Properties properties) {
    this.properties = properties;
  }

  public AmazonSNS getSyncClient() {
    if (sns == null) {
      sns = properties.endpointOrRegion(AmazonSNSClientBuilder.standard()
        .withCredentials(new AWSStaticCredentialsProvider(this.credentialsProvider.getCredentials())))
        .build();
    }
    return sns;
  }
}
