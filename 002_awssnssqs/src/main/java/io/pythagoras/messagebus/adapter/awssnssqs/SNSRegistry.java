/*
 * In-memory map from message code to SNS topic ARN, filled as topics are created and read when
 * subscribing. A code can be registered only once, and a second registerTopic throws
 * SNSTopicExistsException. getARN throws SNSNotExistsException for unknown codes, so callers check
 * has first or handle the exception.
 */
package io.pythagoras.messagebus.adapter.awssnssqs;

import io.pythagoras.messagebus.adapter.awssnssqs.exceptions.SNSNotExistsException;
import io.pythagoras.messagebus.adapter.awssnssqs.exceptions.SNSTopicExistsException;

import java.util.HashMap;
import java.util.Map;

import org.springframework.stereotype.Service;

@Service
public class SNSRegistry {

  private Map<String, String> registry;

  public SNSRegistry() {
    registry = new HashMap<>();
  }

  public void registerTopic(String arn, String messageCode) throws SNSTopicExistsException {
    if (has(messageCode)) {
      throw new SNSTopicExistsException("SNS Topic already registered locally for message code: " + messageCode);
    }
    registry.put(messageCode, arn);
  }

  public boolean has(String messageCode) {
    return registry.containsKey(messageCode);
  }

  public String getARN(String messageCode) throws SNSNotExistsException {
    if (!has(messageCode)) {
      throw new SNSNotExistsException("SNS Topic does not exist locally for message code: " + messageCode);
    }
    return registry.get(messageCode);
  }
}
