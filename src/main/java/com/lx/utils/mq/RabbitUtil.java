/*
 * Sends MqInfo jobs through a RabbitMQ delayed-message exchange and runs them when they arrive.
 * Each job names one or more bean/method pairs, which are invoked by reflection with the job's
 * payload. The configuration is active only when mq.enable is true; it declares the exchange, this
 * application's durable queue and the binding between them. A failed delivery is nacked without
 * requeue, and while addCount() allows it the same MqInfo is sent again, its per-method success
 * flags letting completed methods be skipped. Once retries run out, an alert email goes out
 * instead.
 */
package com.lx.utils.mq;

import com.lx.util.LX;
import com.lx.utils.EmailUtil;
import com.lx.utils.OS;
import com.lx.utils.constant.DefaultBaseConstant;
import com.rabbitmq.client.Channel;

import java.io.IOException;
import java.lang.reflect.Method;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.amqp.core.Binding;
import org.springframework.amqp.core.BindingBuilder;
import org.springframework.amqp.core.CustomExchange;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.Queue;
import org.springframework.amqp.rabbit.annotation.RabbitListener;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConditionalOnProperty(name="mq.enable",havingValue="true",matchIfMissing=false)
public class RabbitUtil {
	private static final Logger log = LoggerFactory.getLogger(RabbitUtil.class);
	@Autowired
	private RabbitTemplate rabbitTemplate;

	// 延时消息提供者
	public void sendDelayMessage(MqInfo mq) {
		log.info("消息:" + mq);
		// With a positive delay, the x-delay header carries getActualDelay() in milliseconds, so
		// 30 becomes 30000. The routing key is built from the job's service name, so the message
		// lands in that service's queue, not necessarily this application's.
		if (mq.getDelay() > 0) {
			rabbitTemplate.convertAndSend("delay_exchange", mq.getServiceName() + "_delay_key", mq, message->{
						message.getMessageProperties().setHeader("x-delay", mq.getActualDelay() * 1000L);
						return message;
		    		});
		} else {
			rabbitTemplate.convertAndSend("delay_exchange", mq.getServiceName() + "_delay_key", mq);
		}
	}
	
	@RabbitListener(queues = "${spring.application.name}_delay_queue")
	public void receiveDelayMessage(MqInfo mqInfo, Message message, Channel channel) throws IOException {
		// Restores the sender's request id as the log trace id, and puts the firm id into the
		// thread context, before any target method runs.
		OS.setLogTraceId(mqInfo.getRequestId());
		log.info("===============接收队列接收消息====================");
		log.info("接收时间:{},接受内容:{}", LocalDateTime.now(),mqInfo.toString());
		try {
			OS.put(DefaultBaseConstant.FIRM_ID, mqInfo.getFirmId());
			boolean success = true;
			// className, methodName and methodSuccessed are parallel arrays indexed by i. One
			// method failing does not stop the remaining ones from running.
			for (int i = 0; i < mqInfo.getMethodName().length; i++) {
				try {
					if(!mqInfo.getMethodSuccessed()[i]) {//已经执行成功的不在执行
						Object bean = OS.getBean(mqInfo.getClassName()[i]);
						LX.exObj(bean, "调用对象不存在!" + mqInfo.getClassName()[i]);
						Method method;
						if(mqInfo.getMsg()==null) {
							// getDeclaredMethod finds only methods declared on the bean's own
							// runtime class, and the one-argument lookup requires the payload's
							// exact runtime class as the parameter type.
							method = bean.getClass().getDeclaredMethod(mqInfo.getMethodName()[i]);
						}else {
							method = bean.getClass().getDeclaredMethod(mqInfo.getMethodName()[i], mqInfo.getMsg().getClass());
						}
						LX.exObj(method, "调用对象方法不存在!" + mqInfo.getClassName()[i] + "." + mqInfo.getMethodName()[i]);
						method.invoke(bean, mqInfo.getMsg()==null ? new Object[0] : new Object[] {mqInfo.getMsg()});
						// The flag is set on the message object itself because retry re-sends this
						// same object, carrying completed steps forward.
						mqInfo.getMethodSuccessed()[i] = true;
					}
				} catch (Exception e2) {
					log.error("调用失败!" + mqInfo.getClassName()[i] + "." + mqInfo.getMethodName()[i], e2);
					success = false;
				}
			}
			if(!success) {
				retry(mqInfo, message, channel);
			} else {
				// The delivery is acknowledged only when every pending method succeeded.
				channel.basicAck(message.getMessageProperties().getDeliveryTag(), false);
			}
		} catch (Exception e) {
			log.error("============消费失败,尝试消息补发再次消费!==============", e);
			retry(mqInfo, message, channel);
		}
	}

	private void retry(MqInfo mqInfo, Message message, Channel channel) {
		log.error("============消费失败,尝试消息补发再次消费!==============");
		try {
			// addCount() decides whether another attempt is allowed. The retry goes through
			// sendDelayMessage, so it is delayed again according to the job.
			if (mqInfo.addCount()) {
				sendDelayMessage(mqInfo);//消息补发
			} else {
				// Recipients come from the comma-separated server.mq.emailUsersList property.
				EmailUtil.sendEmail(
						OS.getProperty("email.sendMember"),OS.getProperty("email.smtpPassword"), 
						LX.LOCALHOST_IP + " MQ消息推送失败!"+mqInfo.getNameOfFunction(), 
						MDC.get("requestId"),
						OS.getProperty("server.mq.emailUsersList").split(","));
				log.error("重试多次失败!" + mqInfo);
			}
			// The nack with requeue false drops this delivery whether or not a copy was re-sent,
			// so a further attempt happens only through the re-sent copy.
			channel.basicNack(message.getMessageProperties().getDeliveryTag(), false, false);
		} catch (Exception e1) {
			log.error("重试发生失败!" + mqInfo, e1);
		}
	}

	@Bean
	public CustomExchange delayExchange() {
		// Declared durable and not auto-deleted. x-delayed-type makes the delayed exchange route
		// like a direct exchange once a message's delay has elapsed.
		Map<String, Object> args = new HashMap<>();
		// x-delayed-type 参数是固定的
		args.put("x-delayed-type", "direct");
		// 创建一个自定义交换机
		return new CustomExchange("delay_exchange", "x-delayed-message", true, false, args);
	}

	@Bean
	public Queue delayQueue() {
		// The queue name and the binding key both derive from the application name, matching the
		// listener's queue expression and the routing key that sendDelayMessage builds for this
		// service.
		return new Queue(OS.getApplicationName() + "_delay_queue", true);
	}

	@Bean
	public Binding delayBinding(Queue delayQueue, CustomExchange delayExchange) {
		return BindingBuilder.bind(delayQueue).to(delayExchange).with(OS.getApplicationName() + "_delay_key").noargs();
	}
}
