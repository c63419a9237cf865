/*
 * Builds static AWS credentials from the configured access and secret key. Properties arrives by
 * setter injection, so getCredentials must not run before it is set.
 */
package io.pythagoras.messagebus.adapter.awssnssqs;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;

import io.pythagoras.messagebus.adapter.awssnssqs.config.Properties;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CredentialsProvider {

  private Properties properties;

  @Autowired
  public void setProperties(Properties properties) {
    this.properties = properties;
  }

  public AWSCredentials getCredentials() {
    // Each call builds a new credentials object from the current property values.
    return new BasicAWSCredentials(properties.getAccessKey(), properties.getSecretKey());
  }
}
