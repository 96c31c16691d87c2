/*
 * Holds MQTT client settings: URL and client-id format strings, QoS levels, broker address and
 * port, a one-byte keepalive payload with its topic format, and message-type codes. The
 * constructor keeps the given topic list and builds Paho connect options.
 */
package com.mivelix.anbao.service;

import java.util.List;

import org.eclipse.paho.client.mqttv3.MqttConnectOptions;

public class MqttOptions {
    public final String MQTT_URL_FORMAT = "tcp://%s:%d";
    public final String DEVICE_ID_FORMAT = "andr_%s";
    public final static int MAX_MQTT_CLIENTID_LENGTH = 22;
    public final static int MessageQos = 2;
    public String ServerIp = "203.0.113.10";
    public int Port = 1883;
    public static final int KeepAliveQos = 1;
    public boolean MQTT_CLEAN_SESSION = true;
    public byte[] KeepAliveMessage = new byte[]{(byte) 0};
    public String KeepAliveTopicFormat = "/users/%s/keepalive";
    public static final int MQTT_MSG_PUBLISHED = 0x1;
    public static final int MQTT_MSG_RECEIVED = 0x2;
    public List<String> SubscribedTopicList;
    public MqttConnectOptions ConnectionOption;

    public MqttOptions(List<String> topicList) {
        SubscribedTopicList = topicList;
        ConnectionOption = new MqttConnectOptions();
        // Copies MQTT_CLEAN_SESSION as it stands at construction; changing that field later does
        // not alter ConnectionOption.
        ConnectionOption.setCleanSession(MQTT_CLEAN_SESSION);
        // Paho takes this timeout in seconds: a broker that does not answer fails the connect
        // after 3 s, and its retry is scheduled.
        ConnectionOption.setConnectionTimeout(3);
    }

}
