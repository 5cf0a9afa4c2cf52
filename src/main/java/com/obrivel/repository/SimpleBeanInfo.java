/*
 * Carries, for one entity, its table name, four SQL statements, and the parameter values and JDBC
 * type codes for those statements. It is plain get/set state with no logic of its own. Each values
 * array has a types array of matching name. Passing such a pair to DBUtils.setPreparedParam binds
 * values[i] with types[i], so the two arrays must line up index by index.
 */
package com.obrivel.repository;

import java.util.Map;

/**
 * 实体对应的SQL及参数信息，由 {@link SimpleBean2DBHelper} 生成
 * 
 */
public class SimpleBeanInfo {

	private String tableName;
	private String insertSQL;
	private String updateSQL;
	private String deleteSQL;
	private String selectSQL;
	private Object[] fieldValues;
	/**
	 * Holds java.sql.Types codes. If it is non-null when passed with fieldValues to
	 * setPreparedParam, it needs at least as many entries as fieldValues, because argTypes[i] is
	 * read for every value.
	 */
	private int[] fieldTypes;
	private Object[] updateValues;
	private int[] updateTypes;
	private Object[] primaryValues;
	private int[] primaryTypes;
	private Map<String, Object> columns;
	private Map<String, Object> fields;
	/**
	 * Both flags start as FALSE instead of null, so reading them before any set gives FALSE; a
	 * setter can still store null.
	 */
	private Boolean hasLob = Boolean.FALSE;
	private Boolean generatedKey = Boolean.FALSE;

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public String getInsertSQL() {
		return insertSQL;
	}

	public void setInsertSQL(String insertSQL) {
		this.insertSQL = insertSQL;
	}

	public String getUpdateSQL() {
		return updateSQL;
	}

	public void setUpdateSQL(String updateSQL) {
		this.updateSQL = updateSQL;
	}

	public String getDeleteSQL() {
		return deleteSQL;
	}

	public void setDeleteSQL(String deleteSQL) {
		this.deleteSQL = deleteSQL;
	}

	public String getSelectSQL() {
		return selectSQL;
	}

	public void setSelectSQL(String selectSQL) {
		this.selectSQL = selectSQL;
	}

	public Object[] getFieldValues() {
		return fieldValues;
	}

	public void setFieldValues(Object[] fieldValues) {
		this.fieldValues = fieldValues;
	}

	public int[] getFieldTypes() {
		return fieldTypes;
	}

	public void setFieldTypes(int[] fieldTypes) {
		this.fieldTypes = fieldTypes;
	}

	public Object[] getUpdateValues() {
		return updateValues;
	}

	public void setUpdateValues(Object[] updateValues) {
		this.updateValues = updateValues;
	}

	public int[] getUpdateTypes() {
		return updateTypes;
	}

	public void setUpdateTypes(int[] updateTypes) {
		this.updateTypes = updateTypes;
	}

	public Object[] getPrimaryValues() {
		return primaryValues;
	}

	public void setPrimaryValues(Object[] primaryValues) {
		this.primaryValues = primaryValues;
	}

	public int[] getPrimaryTypes() {
		return primaryTypes;
	}

	public void setPrimaryTypes(int[] primaryTypes) {
		this.primaryTypes = primaryTypes;
	}

	public void setColumns(Map<String, Object> columns) {
		this.columns = columns;
	}

	public void setFields(Map<String, Object> fields) {
		this.fields = fields;
	}

	public Boolean getHasLob() {
		return hasLob;
	}

	public void setHasLob(Boolean hasLob) {
		this.hasLob = hasLob;
	}

	public Boolean isGeneratedKey() {
		return generatedKey;
	}

	public void setGeneratedKey(Boolean generatedKey) {
		this.generatedKey = generatedKey;
	}
}
