/*
 * A Spring bean that opens a ZooKeeper client once its properties are injected, and hands out
 * distributed mutexes on that client. The client is a static field set in afterPropertiesSet, so
 * getLock only works after the bean is initialised.
 */
package com.zenronix.lbs.calc.util;

import org.apache.curator.RetryPolicy;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.framework.recipes.locks.InterProcessMutex;
import org.apache.curator.retry.ExponentialBackoffRetry;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component("curatorUtil")
public class CuratorUtil implements InitializingBean {

	private static Logger LOGGER = Logger.getLogger(CuratorUtil.class);

	@Value("${zookeeper.connection.url}")
	private String zkhost;
	
	public static CuratorFramework client;

	@Value("${zookeeper.settle.lock.path}")
	public String SETTLE_LOCK_PATH;

	/**
	 * Each call makes a new mutex on the shared client; the caller acquires and releases it.
	 */
	public InterProcessMutex getLock(String lockPath) {
		return new InterProcessMutex(client, lockPath);
	}

	@Override
	public void afterPropertiesSet() throws Exception {

		LOGGER.info("start connect to zk " + zkhost);
		// Retries start at a 1000 ms base sleep and stop after 3 retries.
		RetryPolicy rp = new ExponentialBackoffRetry(1000, 3);
		CuratorFrameworkFactory.Builder builder = CuratorFrameworkFactory.builder().connectString(zkhost)
				.connectionTimeoutMs(10000).sessionTimeoutMs(10000).retryPolicy(rp);

		client = builder.build();
		client.start();

		try {
			// This is logged straight after start() returns, not after a confirmed connection.
			LOGGER.info("end connect to zk " + zkhost);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
