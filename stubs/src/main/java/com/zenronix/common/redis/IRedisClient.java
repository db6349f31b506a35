package com.zenronix.common.redis;

import com.zenronix.common.util.LBSException;

/**
 * Replacement of the maker's common library: the Redis client the program gets as bean
 * "jodisPoolClient".
 */
public interface IRedisClient {
	String get(String key) throws LBSException;

	void set(String key, String value) throws LBSException;
}
