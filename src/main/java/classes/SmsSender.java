package classes;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsSender implements Runnable {
    private final ResultCallback owner;
    private MessageConnection connection = null;

    private String address;
    private String text;

    public SmsSender(ResultCallback owner) {
        this.owner = owner;
    }

    public final synchronized void send(String phoneNumber, String messageText) {
        address = new StringBuffer().append("sms://").append(phoneNumber).toString();
        text = messageText;

        new Thread(this).start();
    }

    /**
     * Synchronized like send, so a send call made while a message is going out waits until run
     * returns.
     */
    public final synchronized void run() {
        try {
            connection = (MessageConnection) Connector.open(address);
            TextMessage message = (TextMessage) connection.newMessage("text");
            message.setAddress(address);
            owner.onSending();
            Thread.sleep(200L);
            text.length();
            message.setPayloadText(text);
            connection.send(message);
            if (connection != null) {
                connection.close();
            }
        } catch (Throwable e) {
            owner.onError(e);
            return;
        }
        owner.onSent();
    }
}
