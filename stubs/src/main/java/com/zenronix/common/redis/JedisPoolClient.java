package com.zenronix.common.redis;

import com.zenronix.common.util.LBSException;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;

/**
 * Replacement of the maker's common library: IRedisClient on a Jedis pool of one Redis server.
 */
public class JedisPoolClient implements IRedisClient {
	private final JedisPool pool;

	public JedisPoolClient(String host, int port) {
		pool = new JedisPool(new JedisPoolConfig(), host, port);
	}

	public String get(String key) throws LBSException {
		Jedis jedis = null;
		try {
			jedis = pool.getResource();
			return jedis.get(key);
		} catch (RuntimeException e) {
			throw new LBSException("redis get [" + key + "] failed", e);
		} finally {
			if (jedis != null) {
				jedis.close();
			}
		}
	}

	public void set(String key, String value) throws LBSException {
		Jedis jedis = null;
		try {
			jedis = pool.getResource();
			jedis.set(key, value);
		} catch (RuntimeException e) {
			throw new LBSException("redis set [" + key + "] failed", e);
		} finally {
			if (jedis != null) {
				jedis.close();
			}
		}
	}
}
