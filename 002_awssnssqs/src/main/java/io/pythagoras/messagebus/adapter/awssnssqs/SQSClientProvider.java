/*
 * Lazily builds and caches two SQS clients, one asynchronous and one synchronous, each from the
 * injected credentials and properties. Each getter builds its client on first call and returns
 * that instance afterwards. The two clients are built and cached independently, so calling one
 * getter never creates the other client. Both setters must have run before either getter is first
 * called, because credentials are read at build time and wrapped as static.
 */
package io.pythagoras.messagebus.adapter.awssnssqs;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.services.sqs.AmazonSQS;
import com.amazonaws.services.sqs.AmazonSQSAsync;
import com.amazonaws.services.sqs.AmazonSQSAsyncClientBuilder;
import com.amazonaws.services.sqs.AmazonSQSClientBuilder;

import io.pythagoras.messagebus.adapter.awssnssqs.config.Properties;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SQSClientProvider {

  private CredentialsProvider credentialsProvider;
  private Properties properties;
  private AmazonSQSAsync sqsAsync;
  private AmazonSQS sqs;

  @Autowired
  public void setCredentialsProvider(CredentialsProvider credentialsProvider) {
    this.credentialsProvider = credentialsProvider;
  }

  @Autowired
  public void setProperties(Properties properties) {
    this.properties = properties;
  }

  public AmazonSQSAsync getASyncClient() {
    if (sqsAsync == null) {
      // properties.endpointOrRegion receives the builder with credentials already set and returns
      // the builder that is then built.
      sqsAsync = properties.endpointOrRegion(AmazonSQSAsyncClientBuilder.standard()
          .withCredentials(new AWSStaticCredentialsProvider(this.credentialsProvider.getCredentials())))
          .build();
    }
    return sqsAsync;
  }

  public AmazonSQS getSyncClient() {
    if (sqs == null) {
      sqs = properties.endpointOrRegion(AmazonSQSClientBuilder.standard()
          .withCredentials(new AWSStaticCredentialsProvider(this.credentialsProvider.getCredentials())))
          .build();
    }
    return sqs;
  }
}
