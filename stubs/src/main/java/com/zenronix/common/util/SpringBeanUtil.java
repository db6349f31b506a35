package com.zenronix.common.util;

import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Replacement of the maker's common library: the program's Spring context (applicationContext.xml
 * on the classpath, conf/ of the project), loaded once on the first call.
 */
public class SpringBeanUtil {
	private static ApplicationContext context;

	public static synchronized ApplicationContext getContext() {
		if (context == null) {
			context = new ClassPathXmlApplicationContext("applicationContext.xml");
		}
		return context;
	}

	/** The bean of that name, or null when the context has none. */
	public static Object getBean(String name) {
		try {
			return getContext().getBean(name);
		} catch (NoSuchBeanDefinitionException e) {
			return null;
		}
	}
}
