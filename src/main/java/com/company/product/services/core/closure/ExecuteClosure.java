package com.company.product.services.core.closure;

/**
 * A piece of work that may throw; HibernateUtils.runWithoutH2UndoLog runs one between switching
 * the H2 undo log off and on again.
 */
@FunctionalInterface
public interface ExecuteClosure {
    void execute() throws Exception;
}
