/*
 * 替身: RabbitMQ 延时消息插件的 x-delayed-message 交换机(本机没有该插件), 用于 rabbitmq-mock.
 * 按直连交换机路由, 消息头 x-delay(毫秒)到期后才投递.
 */
package com.lx.stubs;

import com.github.fridujo.rabbitmq.mock.AmqArguments;
import com.github.fridujo.rabbitmq.mock.ReceiverRegistry;
import com.github.fridujo.rabbitmq.mock.exchange.MockDirectExchange;
import com.rabbitmq.client.AMQP;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

public class DelayedExchange extends MockDirectExchange {

	public DelayedExchange(String name, AmqArguments arguments, ReceiverRegistry receiverRegistry) {
		super(name, arguments, receiverRegistry);
	}

	@Override
	public boolean publish(String previousExchangeName, String routingKey, AMQP.BasicProperties props, byte[] body) {
		Object delay = props.getHeaders() == null ? null : props.getHeaders().get("x-delay");
		if (delay == null) {
			return super.publish(previousExchangeName, routingKey, props, body);
		}
		// Always routes as a direct exchange, ignoring the x-delayed-type argument that the
		// RabbitMQ delayed-message plugin routes by.
		CompletableFuture.delayedExecutor(((Number) delay).longValue(), TimeUnit.MILLISECONDS)
				.execute(() -> super.publish(previousExchangeName, routingKey, props, body));
		return true;
	}
}
