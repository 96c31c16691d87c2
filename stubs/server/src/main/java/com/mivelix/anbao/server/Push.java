/* Stand-in for the app's REST server: its publishing side of the MQTT push channel. */
package com.mivelix.anbao.server;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.nio.charset.StandardCharsets;

/**
 * Publishes to the broker. The first connection is retried every 5 s in the background, later
 * losses are reconnected by Paho; while there is no connection a publish is only logged.
 */
final class Push {
    private final MqttClient client;

    Push(String uri) throws MqttException {
        client = new MqttClient(uri, "anbao-server-" + System.currentTimeMillis(), new MemoryPersistence());
        client.setTimeToWait(5000);
        Thread connector = new Thread(this::connect, "mqtt-connect");
        connector.setDaemon(true);
        connector.start();
    }

    private void connect() {
        MqttConnectOptions options = new MqttConnectOptions();
        options.setAutomaticReconnect(true);
        options.setCleanSession(true);
        while (!client.isConnected()) {
            try {
                client.connect(options);
                System.out.println("MQTT connected");
            } catch (MqttException e) {
                System.out.println("MQTT broker not reachable (" + e.getMessage() + "), retrying in 5 s");
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException ie) {
                    return;
                }
            }
        }
    }

    void publish(String topic, String payload) {
        System.out.println("MQTT " + topic + " " + payload);
        if (!client.isConnected()) {
            System.out.println("MQTT not connected, not sent");
            return;
        }
        try {
            client.publish(topic, payload.getBytes(StandardCharsets.UTF_8), 1, false);
        } catch (MqttException e) {
            System.out.println("MQTT publish failed: " + e.getMessage());
        }
    }
}
