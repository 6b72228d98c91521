package com.company.product.services.util.logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hands out the product's named loggers, such as PlatformConstants.LOG_NAME_MAIN.
 */
public abstract class AbstractLoggingService {
    public static Logger getLoggerByName(String name) {
        return LoggerFactory.getLogger(name);
    }
}
