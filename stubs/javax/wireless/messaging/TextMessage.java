/*
 * Stand-in for the WMA (JSR 120) TextMessage interface, which is not on Maven Central: the
 * member GameData.sendSms calls. No SMS service stands behind it here.
 */
package javax.wireless.messaging;

/**
 * Lacks getPayloadText, which the WMA TextMessage interface also declares.
 */
public interface TextMessage extends Message {
    void setPayloadText(String text);
}
