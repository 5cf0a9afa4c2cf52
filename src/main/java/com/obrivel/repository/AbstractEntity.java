/*
 * Base for serializable entities whose subclasses expose an identifier of type ID.
 */
package com.obrivel.repository;

import java.io.Serializable;

/**
 * 实体基类，映射的字段由子类声明
 * 
 */
@SuppressWarnings("serial")
public abstract class AbstractEntity<ID> implements Serializable {

	public abstract ID getId();
}
