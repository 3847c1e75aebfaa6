package com.raltalix.quavovel.domain.services;

/**
 * Marks the classes DomainServiceFactory creates and caches, one instance per class.
 */
public interface IDomainService {
}
