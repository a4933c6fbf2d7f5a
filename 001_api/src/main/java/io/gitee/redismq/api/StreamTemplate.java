package io.gitee.redismq.api;

import java.util.Map;

/**
 *  StreamTemplate消息发送接口
 */
public interface StreamTemplate {


    /**
     *
     * @param stream stream名字
     * @param message 消息体
     * @param <T> 消息体类型
     */
    <T> void sendMessage(String stream, T message);

    <T> void sendMessage(String stream, T message, Map<String, Object> headers);




}
