/*
 * Stand-in for the WMA (JSR 120) Message interface, which is not on Maven Central: the part of
 * it that GameData.sendSms uses. No SMS service stands behind it here.
 */
package javax.wireless.messaging;

/**
 * Declares none of the address and timestamp methods of the WMA Message interface.
 */
public interface Message {
}
