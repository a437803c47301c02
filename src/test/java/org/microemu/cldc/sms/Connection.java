/*
 * Serves sms connections for the tests through MicroEmulator's ConnectionImplementation hook:
 * openConnection throws IOException while paid is false, so the game meets a phone that cannot
 * send. Otherwise it hands back a MessageConnection whose messages only record their text into
 * sent for SmsTest to read.
 */
package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

/**
 * SmsTest's own SMS service: MicroEmulator's Connector opens "sms://..." through this class. It
 * refuses, as a phone without an SMS service, unless that test set paid; then it records what
 * is sent.
 */
public class Connection implements ConnectionImplementation {
    /**
     * Set by SmsTest alone, and cleared after each of its tests.
     */
    public static boolean paid;
    /**
     * "<address> <payload>" of the last message sent.
     */
    public static String sent;

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) throws IOException {
        if (!paid) {
            throw new IOException("no SMS service");
        }

        return new MessageConnection() {
            private String text;

            // Ignores type: the message's setPayloadText writes straight into this connection's
            // text, so the last payload set before send is the one recorded.
            public Message newMessage(String type) {
                return new TextMessage() {
                    public void setPayloadText(String payload) {
                        text = payload;
                    }
                };
            }

            public void send(Message message) {
                // The message argument is not read; name is the one given to openConnection.
                sent = name + " " + this.text;
            }

            public void close() {
            }
        };
    }
}
