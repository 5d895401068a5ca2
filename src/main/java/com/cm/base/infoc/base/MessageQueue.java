/*
 * Feeds items to a single Consumer on one worker thread that is started lazily, and guards queue
 * and consumerThread with the queue's monitor. The worker exits and clears consumerThread once
 * waitTimeout ms pass with the queue still empty, so the next enqueue starts a new thread.
 */
package com.cm.base.infoc.base;

import com.cm.base.infoc.util.Logger;

import java.util.LinkedList;
import java.util.Queue;

/**
 * 简易消息队列。
 * 判断队列不为空构成一个临界区，当一个任务取出来在消费时，该临界区就被打破，有可能是空队列，
 * 这时候将任务置空，其他线程再入队时将新任务置入并激活它。
 */
public final class MessageQueue<E> {

	public interface Consumer<E> {
		void consume(E e);
	}

	int waitTimeout = 17000;
	boolean firstRun = true;
	Thread consumerThread = null;

	final Consumer<E> consumer;
	final Queue<E> queue = new LinkedList<E>();

	private MessageQueue(QueueBuilder<E> builder) {
		this.consumer = builder.consumer;
	}

	public final void enqueue(E value) {
		if (value == null) {
			return;
		}
		synchronized (queue) {
			queue.offer(value);
			if (consumerThread == null) {
				consumerThread = new Thread() {
					@Override
					public final void run() {
						Logger.log("创建消费队列线程");
						// Only the first thread this instance creates sleeps 3000 ms before
						// consuming; later restarts skip the delay because firstRun stays false.
						if (firstRun) {
							firstRun = false;
							try {
								Thread.sleep(3000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
						do {
							E value = null;
							synchronized (queue) {
								if (queue.isEmpty()) {
									try {
										queue.wait(waitTimeout);
										if (queue.isEmpty()) {
											consumerThread = null;
											break;
										}
									} catch (InterruptedException e) {
										consumerThread = null;
										break;
									}
								}
								value = queue.poll();
							}
							if (consumer != null) {
								try {
									// Runs outside the lock so enqueue is not blocked; a
									// RuntimeException is printed and the loop keeps going.
									consumer.consume(value);
								} catch (RuntimeException e) {
									e.printStackTrace();
								}
							}
						} while (true);
					}
				};
				consumerThread.start();
			}
			// Wakes a worker blocked in wait; with none waiting it has no effect.
			queue.notify();
		}
	}

	final static class QueueBuilder<E> {
		Consumer<E> consumer = null;

		final MessageQueue<E> build() {
			return new MessageQueue<E>(this);
		}
	}
}
