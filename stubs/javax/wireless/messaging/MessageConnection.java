/*
 * Stand-in for the WMA (JSR 120) MessageConnection interface, which is not on Maven Central: the
 * members GameData.sendSms calls. Nothing here implements it, so Connector.open("sms://...")
 * finds no service and every send fails: the game stays unpaid.
 */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

/**
 * Declares only newMessage(String) and send; the WMA interface also has receive,
 * setMessageListener, numberOfSegments, a two-argument newMessage and BINARY_MESSAGE.
 */
public interface MessageConnection extends Connection {
    String TEXT_MESSAGE = "text";

    Message newMessage(String type);

    void send(Message message) throws IOException;
}
