/*
 * Builds parameterized insert, delete, select and update SQL from a bean's declared fields, and
 * maps result rows (column-to-value maps) back onto new beans. Each builder resolves the table
 * from its argument or from ConfigUtil, then walks the fields that validDBColumn accepts. For each
 * field it takes the column name from @Column's name or the field name, and the JDBC type from the
 * first word of columnDefinition or from the field's Java type. It then reads the value by
 * reflection. SQL text, bound values and JDBC type codes go into a SimpleBeanInfo, with value and
 * type arrays in the same order as the "?" placeholders. All members are static and keep no shared
 * state.
 */
package com.obrivel.repository;

import com.obrivel.util.BeanUtils;
import com.obrivel.util.ConfigUtil;
import com.obrivel.util.DBUtils;
import com.obrivel.util.IdentityHelper;
import com.obrivel.util.ObjectUtils;
import com.obrivel.util.Reflections;
import com.obrivel.util.StringUtils;

import java.lang.reflect.Field;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Transient;

import org.apache.commons.lang3.ClassUtils;
import org.apache.commons.lang3.reflect.FieldUtils;

/**
 * 类名: SimpleBean2DBHelper<br/>
 * 描述: JAVA对象与数据库表互相转换辅助类<br/>
 * <br/>
 * 功能: 1. JAVA对象根据配置注解中的数据库名，类名，注解类型等<br/>
 * 2. 意思是：如果注解里面没有表名和字段名，那么将就用类名字段名<br/>
 * 提醒：注意：1. JAVA里面字段只要附带了“Transient”，OneToMany，OneToOne注解，那么将被忽略<br/>
 * 2. 对象字段没有值，并且配置注解里面的default值也是空时：此字段将被忽略<br/>
 * 3. 如果JAVA对象字段有值，将优先选择使用注解字段类型，否则根据JAVA对象字段类型转换对应的数据库字段类型<br/>
 * 4. 字段同时附带“@Id”和strategy=GenerationType.IDENTITY的“@GeneratedValue”时，插入时将认为主键由数据库生成<br/>
 */
public class SimpleBean2DBHelper {
    /**
     * 获取“插入”类SQL对象
     */
    public static SimpleBeanInfo getInsertInfo(Object bean,String table) throws IllegalArgumentException,
                                                                                                                                    IllegalAccessException {
        // A null bean yields null rather than an exception, the same result returned later when no
        // column ends up with a value, so callers must treat null as "nothing to insert".
        if (bean == null) {
            return null;
        }
        // Only fields declared directly on the class returned here are scanned, because the loop
        // below uses getDeclaredFields; fields inherited from superclasses never become columns.
        Class<?> clazz = Reflections.getUserClass(bean);
        // A value whose class ObjectUtils.isBasicTypes accepts has no fields to map, so no SQL is
        // built for it.
        if (ObjectUtils.isBasicTypes(clazz)) {
            return null;
        }
        // A non-blank table argument wins; after trimming, an empty argument falls back to the
        // table configured for the class.
        String strDBName = StringUtils.trimToEmpty(table);
        if (strDBName.length() < 1) {
            strDBName = ConfigUtil.getConfigTable(null, clazz, null);
        }
        SimpleBeanInfo info = new SimpleBeanInfo();
        info.setTableName(strDBName);
        // Column names and placeholders grow in two buffers that are joined at the end, so the
        // n-th column always lines up with the n-th "?".
        StringBuffer sbfInto = new StringBuffer(1000);
        StringBuffer sbfValue = new StringBuffer(1000);
        sbfInto.append("insert into ").append(info.getTableName()).append(" (");
        sbfValue.append(" values (");
        Column annoCol = null;
        GeneratedValue annoGen = null;
        String strColType = null;
        Object objColValue = null;
        int intColType = 0;
        List<Object> lsColsValue = new ArrayList<>();
        List<Integer> lsColsType = new ArrayList<>();
        HashMap<String, Object> mapColumn = new HashMap<>();
        HashMap<String, Object> mapField = new HashMap<>();
        for (Field field : clazz.getDeclaredFields()) {
            if (!validDBColumn(field)) {
                continue;
            }
            // strDBName is reused as the column name and reset for each field, so one field's name
            // never carries over to the next.
            strDBName = "";
            annoCol = field.getAnnotation(Column.class);
            if (annoCol != null) {
                strDBName = StringUtils.trimToEmpty(annoCol.name());
            }
            if (strDBName.length() < 1) {
                strDBName = field.getName();
            }
            // A columnDefinition such as "int default 0" gives "INT", looked up in
            // DBUtils.JAVA_SQL_TYPE_NAME_MAP; with no usable definition the JDBC code comes from
            // the field's Java type instead.
            strColType = getColumnAnnoType(annoCol);
            intColType = (strColType != null) ? DBUtils.JAVA_SQL_TYPE_NAME_MAP.get(strColType) : DBUtils
                .javaType2JdbcType(field.getType());
            // Needed so private fields can be read; without it field.get throws
            // IllegalAccessException, which this method declares.
            field.setAccessible(true);
            objColValue = field.get(bean);

            // Fallback order for a missing value: the field itself, then the default inside
            // columnDefinition, then a generated value below.
            if (objColValue == null) {
                objColValue = getColumnAnnoDefault(annoCol);
            }
            if (objColValue == null) {
                annoGen = field.getAnnotation(GeneratedValue.class);
                if (annoGen != null) {
                    //如果数据库没有默认值，直接使用已配置好的生成值（比如UUID）
                    //注意：但是如果字段是主键标志，并且配置了"GenerationType"为“自动增加”，那么忽略
                    if (annoGen.strategy() == null || annoGen.strategy().compareTo(GenerationType.AUTO) == 0) {
                        objColValue = getGenerationAutoValue(annoGen.generator(), field.getType());
                    }
                    else if (annoGen.strategy().compareTo(GenerationType.IDENTITY) == 0 && field.getAnnotation(Id.class) != null) {
                        info.setGeneratedKey(Boolean.TRUE);
                    }
                }
            }
            // Conversion happens only when columnDefinition named a type, so the bound object
            // matches that JDBC type rather than the field's own Java type.
            if (objColValue != null && strColType != null) {
                objColValue = ObjectUtils.convert(objColValue, DBUtils.jdbcType2JavaType(intColType));
            }
            // Columns whose value is still null are not written at all, which leaves them to the
            // table's own defaults and leaves IDENTITY keys to the database.
            if (objColValue != null) {
                // A separator goes before every column except the first, judged by whether any
                // value has been collected yet.
                if (!lsColsValue.isEmpty()) {
                    sbfInto.append(", ");
                    sbfValue.append(",");
                }
                sbfInto.append(strDBName);
                sbfValue.append("?");
                // Values and types are appended together so the two lists stay index-aligned with
                // the placeholders.
                lsColsValue.add(objColValue);
                lsColsType.add(intColType);
                if (DBUtils.hasLobType(intColType)) {
                    info.setHasLob(Boolean.TRUE);
                }
                /*记录主键值*/
                if (field.getAnnotation(Id.class) != null&&!ObjectUtils.isEmpty(objColValue)) {
                    mapColumn.put(strDBName, objColValue);
                    mapField.put(field.getName(), objColValue);
                }
            }
        }

        // A bean with no writable column yields null instead of a statement with an empty column
        // list.
        if (lsColsValue.isEmpty()) {
            return null;
        }
        sbfInto.append(")");
        sbfValue.append(")");
        // For fields id="a1" and name="x" on table t, the result is "insert into t (id, name)
        // values (?,?)" with values ["a1","x"].
        sbfInto.append(sbfValue);
        info.setInsertSQL(sbfInto.toString());
        info.setFieldValues(lsColsValue.toArray());
        info.setFieldTypes(ObjectUtils.integerList2IntArray(lsColsType));
        info.setColumns(mapColumn);
        info.setFields(mapField);
        return info;
    }
    /**
     * 获取“删除”类SQL对象
     */
    public static SimpleBeanInfo getDeleteInfo(Object bean,String table) throws IllegalArgumentException,
                                                                                                                                    IllegalAccessException {
        // Same guards and table resolution as getInsertInfo.
        if (bean == null) {
            return null;
        }
        Class<?> clazz = Reflections.getUserClass(bean);
        if (ObjectUtils.isBasicTypes(clazz)) {
            return null;
        }
        String strDBName = StringUtils.trimToEmpty(table);
        if (strDBName.length() < 1) {
            strDBName = ConfigUtil.getConfigTable(null, clazz, null);
        }
        SimpleBeanInfo info = new SimpleBeanInfo();
        info.setTableName(strDBName);
        StringBuffer sbfDel = new StringBuffer(1000);
        StringBuffer sbfWhere = new StringBuffer(1000);
        sbfDel.append("delete from ").append(info.getTableName());
        sbfWhere.append(" where ");
        Column anno = null;
        String strColType = null;
        Object objColValue = null;
        int intColType = 0;
        List<Object> lsPrimarysValue = new ArrayList<>();
        List<Integer> lsPrimarysType = new ArrayList<>();
        HashMap<String, Object> mapColumn = new HashMap<>();
        HashMap<String, Object> mapField = new HashMap<>();
        for (Field field : clazz.getDeclaredFields()) {
            // Only mapped fields carrying @Id take part in a delete; every other field is skipped
            // before its value is read.
            if (!validDBColumn(field) || field.getAnnotation(Id.class) == null) {
                continue;
            }
            strDBName = "";
            anno = field.getAnnotation(Column.class);
            if (anno != null) {
                strDBName = StringUtils.trimToEmpty(anno.name());
            }
            if (strDBName.length() < 1) {
                strDBName = field.getName();
            }
            strColType = getColumnAnnoType(anno);
            intColType = (strColType != null) ? DBUtils.JAVA_SQL_TYPE_NAME_MAP.get(strColType) : DBUtils
                .javaType2JdbcType(field.getType());
            field.setAccessible(true);
            // Unlike inserts, no annotation default or generated value is used here; the key must
            // already be set on the bean.
            objColValue = field.get(bean);
            if (objColValue != null && strColType != null) {
                objColValue = ObjectUtils.convert(objColValue, DBUtils.jdbcType2JavaType(intColType));
            }
            // Key fields whose value ObjectUtils.isEmpty reports as empty are left out of the
            // where clause, so with a composite key only the set parts filter the rows.
            if (!ObjectUtils.isEmpty(objColValue)) {
                if (DBUtils.hasLobType(intColType)) {
                    info.setHasLob(Boolean.TRUE);
                }
                // Conditions after the first are joined with " and ", e.g. "where a=? and b=?".
                if (!lsPrimarysValue.isEmpty()) {
                    sbfWhere.append(" and ");
                }
                sbfWhere.append(strDBName).append("=?");
                lsPrimarysValue.add(objColValue);
                lsPrimarysType.add(intColType);
                mapColumn.put(strDBName, objColValue);
                mapField.put(field.getName(), objColValue);
            }
        }
        // With no usable key value the method returns null, so a "delete from t" without a where
        // clause is never produced.
        if (lsPrimarysValue.isEmpty()) {
            return null;
        }
        // Example: @Id field id=5 on table t gives "delete from t where id=?" with primary values
        // [5].
        sbfDel.append(sbfWhere);
        info.setDeleteSQL(sbfDel.toString());
        info.setPrimaryValues(lsPrimarysValue.toArray());
        info.setPrimaryTypes(ObjectUtils.integerList2IntArray(lsPrimarysType));
        info.setColumns(mapColumn);
        info.setFields(mapField);
        return info;
    }
    /**
     * 获取“搜索”类SQL对象<br/>
     * 注意：为了稍后讲值生成Map，故不排除空字段
     */
    public static SimpleBeanInfo getSelectInfo(Object bean,String table) throws IllegalArgumentException,
                                                                                                                                    IllegalAccessException {
        // Same guards and table resolution as getInsertInfo.
        if (bean == null) {
            return null;
        }
        Class<?> clazz = Reflections.getUserClass(bean);
        if (ObjectUtils.isBasicTypes(clazz)) {
            return null;
        }
        String strDBName = StringUtils.trimToEmpty(table);
        if (strDBName.length() < 1) {
            strDBName = ConfigUtil.getConfigTable(null, clazz, null);
        }
        SimpleBeanInfo info = new SimpleBeanInfo();
        info.setTableName(strDBName);
        StringBuffer sbfSel = new StringBuffer(1000);
        StringBuffer sbfWhere = new StringBuffer(1000);
        sbfSel.append("select ");
        sbfWhere.append(" where ");

        Column anno = null;
        String strColType = null;
        Object objColValue = null;
        int intColType = 0;
        int intColCount = 0;
        List<Object> lsPrimarysValue = new ArrayList<>();
        List<Integer> lsPrimarysType = new ArrayList<>();
        HashMap<String, Object> mapColumn = new HashMap<>();
        HashMap<String, Object> mapField = new HashMap<>();
        // Every mapped column enters the select list whatever its value, as the method note says,
        // while only non-empty @Id values feed the where clause.
        for (Field field : clazz.getDeclaredFields()) {
            if (!validDBColumn(field)) {
                continue;
            }
            strDBName = "";
            anno = field.getAnnotation(Column.class);
            if (anno != null) {
                strDBName = StringUtils.trimToEmpty(anno.name());
            }
            if (strDBName.length() < 1) {
                strDBName = field.getName();
            }
            // intColCount counts select-list columns separately from the key list, because the two
            // lists grow under different conditions.
            if (intColCount > 0) {
                sbfSel.append(", ");
            }
            sbfSel.append(strDBName);
            intColCount++;

            strColType = getColumnAnnoType(anno);
            intColType = (strColType != null) ? DBUtils.JAVA_SQL_TYPE_NAME_MAP.get(strColType) : DBUtils
                .javaType2JdbcType(field.getType());
            field.setAccessible(true);
            objColValue = field.get(bean);
            if (objColValue != null && strColType != null) {
                objColValue = ObjectUtils.convert(objColValue, DBUtils.jdbcType2JavaType(intColType));
            }
            // Both the LOB flag and the key condition depend on the value being non-empty, so an
            // empty LOB column does not set hasLob.
            if (!ObjectUtils.isEmpty(objColValue)) {
                if (DBUtils.hasLobType(intColType)) {
                    info.setHasLob(Boolean.TRUE);
                }
                if (field.getAnnotation(Id.class) != null) {
                    if (!lsPrimarysValue.isEmpty()) {
                        sbfWhere.append(" and ");
                    }
                    sbfWhere.append(strDBName).append("=?");
                    lsPrimarysValue.add(objColValue);
                    lsPrimarysType.add(intColType);
                    mapColumn.put(strDBName, objColValue);
                    mapField.put(field.getName(), objColValue);
                }
            }
        }
        // Without any key value the method returns null instead of a select with an empty where
        // clause.
        if (lsPrimarysValue.isEmpty()) {
            return null;
        }
        // Example: fields id=7 and name=null on table t give "select id, name from t where id=?"
        // with primary values [7].
        sbfSel.append(" from ").append(info.getTableName()).append(sbfWhere);
        info.setSelectSQL(sbfSel.toString());
        info.setPrimaryValues(lsPrimarysValue.toArray());
        info.setPrimaryTypes(ObjectUtils.integerList2IntArray(lsPrimarysType));
        info.setColumns(mapColumn);
        info.setFields(mapField);
        return info;
    }
    /**
     * 获取“更新”类SQL对象
     */
    public static SimpleBeanInfo getUpdateInfo(Object bean,String table) throws IllegalArgumentException,
                                                                                                                                    IllegalAccessException {
        // Same guards and table resolution as getInsertInfo.
        if (bean == null) {
            return null;
        }
        Class<?> clazz = Reflections.getUserClass(bean);
        if (ObjectUtils.isBasicTypes(clazz)) {
            return null;
        }
        String strDBName = StringUtils.trimToEmpty(table);
        if (strDBName.length() < 1) {
            strDBName = ConfigUtil.getConfigTable(null, clazz, null);
        }
        SimpleBeanInfo info = new SimpleBeanInfo();
        info.setTableName(strDBName);
        StringBuffer sbfUpd = new StringBuffer(1000);
        StringBuffer sbfWhere = new StringBuffer(1000);
        sbfUpd.append("update ").append(info.getTableName()).append(" set ");
        sbfWhere.append(" where ");

        Column anno = null;
        String strColType = null;
        Object objColValue = null;
        int intColType = 0;
        // SET values and key values are kept in separate lists because the where placeholders must
        // come after all SET placeholders.
        List<Object> lsUpdColsValue = new ArrayList<>();
        List<Integer> lsUpdColsType = new ArrayList<>();
        List<Object> lsPrimarysValue = new ArrayList<>();
        List<Integer> lsPrimarysType = new ArrayList<>();
        HashMap<String, Object> mapColumn = new HashMap<>();
        HashMap<String, Object> mapField = new HashMap<>();
        for (Field field : clazz.getDeclaredFields()) {
            if (!validDBColumn(field)) {
                continue;
            }
            strDBName = "";
            anno = field.getAnnotation(Column.class);
            if (anno != null) {
                strDBName = StringUtils.trimToEmpty(anno.name());
            }
            if (strDBName.length() < 1) {
                strDBName = field.getName();
            }
            strColType = getColumnAnnoType(anno);
            intColType = (strColType != null) ? DBUtils.JAVA_SQL_TYPE_NAME_MAP.get(strColType) : DBUtils
                .javaType2JdbcType(field.getType());
            field.setAccessible(true);
            objColValue = field.get(bean);
            if (objColValue != null && strColType != null) {
                objColValue = ObjectUtils.convert(objColValue, DBUtils.jdbcType2JavaType(intColType));
            }
            // A null field is neither set nor used as a key, so a plain update never writes NULL
            // into a column.
            if (objColValue == null) {
                //不处理，以便忽略
            }
            else {
                // The LOB flag is raised for any non-null value, whether it ends up in the SET
                // list or in the where clause.
                if (DBUtils.hasLobType(intColType)) {
                    info.setHasLob(Boolean.TRUE);
                }
                // An @Id field never appears in the SET list; a non-null but empty key value is
                // dropped from both clauses.
                if (field.getAnnotation(Id.class) != null) {
                    if(!ObjectUtils.isEmpty(objColValue)){
                        if (lsPrimarysValue.size() > 0) {
                            sbfWhere.append(" and ");
                        }
                        sbfWhere.append(strDBName).append("=?");
                        lsPrimarysValue.add(objColValue);
                        lsPrimarysType.add(intColType);
                        mapColumn.put(strDBName, objColValue);
                        mapField.put(field.getName(), objColValue);
                        /*主键不在UPDATE的SET字段里面*/
                    }
                }
                else {
                    if (!lsUpdColsValue.isEmpty()) {
                        sbfUpd.append(", ");
                    }
                    sbfUpd.append(strDBName).append("=?");
                    lsUpdColsValue.add(objColValue);
                    lsUpdColsType.add(intColType);
                }
            }
        }
        // Both parts are required: with nothing to set or no key to restrict by, the method
        // returns null.
        if (lsUpdColsValue.isEmpty() || lsPrimarysValue.isEmpty()) {
            return null;
        }
        sbfUpd.append(sbfWhere);
        info.setUpdateSQL(sbfUpd.toString());
        // Key values go after the SET values to match placeholder order, e.g. "update t set
        // name=?, age=? where id=?" binds [name, age, id].
        lsUpdColsValue.addAll(lsPrimarysValue);
        info.setUpdateValues(lsUpdColsValue.toArray());
        lsUpdColsType.addAll(lsPrimarysType);
        info.setUpdateTypes(ObjectUtils.integerList2IntArray(lsUpdColsType));
        info.setColumns(mapColumn);
        info.setFields(mapField);
        return info;
    }
    /**
     * 获取“更新”类SQL对象
     * @param updatefileds 必须进行更新的字段，即使字段是null
     */
    public static SimpleBeanInfo getUpdateFiledsInfo(Object bean,Set<String> updatefileds,String table) throws IllegalArgumentException,
                                                                                                                                                                                    IllegalAccessException {
        // Same guards and table resolution as getInsertInfo; updatefileds only changes how null
        // field values are treated.
        if (bean == null) {
            return null;
        }
        Class<?> clazz = Reflections.getUserClass(bean);
        if (ObjectUtils.isBasicTypes(clazz)) {
            return null;
        }
        String strDBName = StringUtils.trimToEmpty(table);
        if (strDBName.length() < 1) {
            strDBName = ConfigUtil.getConfigTable(null, clazz, null);
        }
        SimpleBeanInfo info = new SimpleBeanInfo();
        info.setTableName(strDBName);
        StringBuffer sbfUpd = new StringBuffer(1000);
        StringBuffer sbfWhere = new StringBuffer(1000);
        sbfUpd.append("update ").append(info.getTableName()).append(" set ");
        sbfWhere.append(" where ");

        Column anno = null;
        String strColType = null;
        Object objColValue = null;
        int intColType = 0;
        List<Object> lsUpdColsValue = new ArrayList<>();
        List<Integer> lsUpdColsType = new ArrayList<>();
        List<Object> lsPrimarysValue = new ArrayList<>();
        List<Integer> lsPrimarysType = new ArrayList<>();
        HashMap<String, Object> mapColumn = new HashMap<>();
        HashMap<String, Object> mapField = new HashMap<>();
        for (Field field : clazz.getDeclaredFields()) {
            if (!validDBColumn(field)) {
                continue;
            }
            strDBName = "";
            anno = field.getAnnotation(Column.class);
            if (anno != null) {
                strDBName = StringUtils.trimToEmpty(anno.name());
            }
            if (strDBName.length() < 1) {
                strDBName = field.getName();
            }
            strColType = getColumnAnnoType(anno);
            intColType = (strColType != null) ? DBUtils.JAVA_SQL_TYPE_NAME_MAP.get(strColType) : DBUtils
                .javaType2JdbcType(field.getType());
            field.setAccessible(true);
            objColValue = field.get(bean);
            // A null field not named in updatefileds is skipped as in getUpdateInfo; a listed one
            // takes the columnDefinition default, which may itself be null.
            if (objColValue == null) {
                //如果值为空且字段在必须更新的列表中，那么取注解中的默认值，否则忽略此字段
                if (findFieldByName(updatefileds,field.getName())) {
                    objColValue = getColumnAnnoDefault(anno);
                }
                else {
                    continue;
                }
            }
            // A value that is still null is bound with java.sql.Types.NULL.
            if (objColValue != null) {
                if (strColType != null) {
                    objColValue = ObjectUtils.convert(objColValue, DBUtils.jdbcType2JavaType(intColType));
                }
            }
            else {
                //字段值为空，类型置为0
                intColType = Types.NULL;
            }
            if (DBUtils.hasLobType(intColType)) {
                info.setHasLob(Boolean.TRUE);
            }
            // Key handling matches getUpdateInfo: keys go only to the where clause, and empty key
            // values are left out of both clauses.
            if (field.getAnnotation(Id.class) != null) {
                if(!ObjectUtils.isEmpty(objColValue)){
                    if (lsPrimarysValue.size() > 0) {
                        sbfWhere.append(" and ");
                    }
                    sbfWhere.append(strDBName).append("=?");
                    lsPrimarysValue.add(objColValue);
                    lsPrimarysType.add(intColType);
                    mapColumn.put(strDBName, objColValue);
                    mapField.put(field.getName(), objColValue);
                    /*主键不在UPDATE的SET字段里面*/
                }
            }
            else {
                if (!lsUpdColsValue.isEmpty()) {
                    sbfUpd.append(", ");
                }
                sbfUpd.append(strDBName).append("=?");
                lsUpdColsValue.add(objColValue);
                lsUpdColsType.add(intColType);
            }
        }
        // As in getUpdateInfo, null is returned when there is no SET column or no key value.
        if (lsUpdColsValue.isEmpty() || lsPrimarysValue.isEmpty()) {
            return null;
        }
        sbfUpd.append(sbfWhere);
        info.setUpdateSQL(sbfUpd.toString());
        // Key values and types are appended after the SET ones so both arrays follow the
        // placeholder order.
        lsUpdColsValue.addAll(lsPrimarysValue);
        info.setUpdateValues(lsUpdColsValue.toArray());
        lsUpdColsType.addAll(lsPrimarysType);
        info.setUpdateTypes(ObjectUtils.integerList2IntArray(lsUpdColsType));
        info.setColumns(mapColumn);
        info.setFields(mapField);
        return info;
    }
    /**
     * （数据库）MAP转换（JAVA）为Java对象
     */
    public static <T> T map2Bean(Map<String, Object> map, Class<T> beanClass) {
        // A null map yields null. A class that cannot be instantiated through a no-argument
        // constructor also yields null, with the exception dropped.
        if (map == null) {
            return null;
        }
        T bean = null;
        try {
            bean = beanClass.newInstance();
        }
        catch (InstantiationException | IllegalAccessException e1) {
            return null;
        }
        Map.Entry<String, Object> entry = null;
        Iterator<Map.Entry<String, Object>> it = map.entrySet().iterator();
        // Each entry is applied on its own and setFieldValue's result is ignored, so keys that
        // match no property are silently dropped.
        while (it.hasNext()) {
            entry = it.next();
            setFieldValue(bean, entry.getKey(), entry.getValue());
        }
        return bean;
    }
    /**
     * （数据库）MAP列表转换（JAVA）为Java对象列表
     */
    public static <T> List<T> mapList2BeanList(List<Map<String, Object>> rows, Class<T> beanClass) {
        if (rows == null) {
            return null;
        }
        // The output keeps the row order and size; a row that cannot be mapped becomes a null
        // element.
        List<T> lst = new ArrayList<T>(rows.size());
        for (Map<String, Object> m : rows) {
            lst.add(map2Bean(m, beanClass));
        }
        return lst;
    }
    /**
     * 对bean对象设置属性值
     */
    private static boolean setFieldValue(Object bean, String fieldname, Object fieldvalue) {
        /*优先字段注解的名字*/
        try {
            // Three strategies are tried in turn: an annotated or mapped field, then
            // BeanUtils.setProperty, then BeanUtils.setBeanProperty. The first that completes
            // without an exception wins, and false means all three failed.
            Column anno = null;
            for (Field f : Reflections.getUserClass(bean).getDeclaredFields()) {
                if (!validDBColumn(f)) {
                    continue;
                }
                anno = f.getAnnotation(Column.class);
                // Matching ignores case and uses the @Column name when it is non-empty, else the
                // field name; e.g. key "USER_NAME" matches @Column(name="user_name") but not a
                // field named userName without that annotation.
                if (anno != null && anno.name().length() > 0 ? anno.name().equalsIgnoreCase(fieldname) : f
                    .getName().equalsIgnoreCase(fieldname)) {
                    // The value is written as-is when its class equals or is assignable to the
                    // field type (ClassUtils.isAssignable also accepts wrapper-to-primitive);
                    // otherwise it is converted to the field type first.
                    if (f.getType().equals(fieldvalue.getClass())
                        || ClassUtils.isAssignable(fieldvalue.getClass(), f.getType())) {
                        FieldUtils.writeField(f, bean, fieldvalue, true);
                    }
                    else {
                        FieldUtils.writeField(f, bean, ObjectUtils.convert(fieldvalue, f.getType()), true);
                    }
                    // The scan stops at the first matching field, so later fields with the same
                    // column name are never written.
                    return true;
                }
            }
        }
        catch (Exception e) {
        }
        /*按照字段名字*/
        try {
            // Reached when no mapped field matched or the write above threw; every exception is
            // swallowed so the next strategy can run.
            BeanUtils.setProperty(bean, fieldname, fieldvalue);
            return true;
        }
        catch (Exception e) {
        }
        /*使用自带方式*/
        try {
            // The last strategy; if it also throws, the method returns false.
            BeanUtils.setBeanProperty(bean, fieldname, fieldvalue);
            return true;
        }
        catch (Exception e) {
        }
        return false;
    }
    /**
     * 是否映射的数据库字段
     */
    private static boolean validDBColumn(Field field) {
        /*不是Transient注解 && 不是OneToMany && 不是OneToOne注解*/
        if (field.isAnnotationPresent(Transient.class) || field.isAnnotationPresent(OneToMany.class)
            || field.isAnnotationPresent(OneToOne.class)) {
            // Fields marked transient or holding one-to-one or one-to-many relations are never
            // treated as columns.
            return false;
        }
        /*java类型：不能是列表类型，不能是数组类型*/
        if (ClassUtils.isAssignable(field.getType(), Collection.class) || field.getType().isArray()) {
            return false;
        }
        /*必须是基本类型*/
        return ObjectUtils.isBasicTypes(field.getType());
    }
    /**
     * 获取“COLUMN”注解中定义的数据库字段类型
     */
    private static String getColumnAnnoType(Column anno) {
        // An absent annotation, an empty definition or the literal "NULL" means no declared type,
        // so callers fall back to the Java type.
        if (anno == null || ObjectUtils.isEmpty(anno.columnDefinition())
            || anno.columnDefinition().equalsIgnoreCase("NULL")) {
            return null;
        }
        String columnDefinition = StringUtils.trimToEmpty(anno.columnDefinition());
        // The first whitespace-separated word is the type unless it is the keyword default; e.g.
        // "int default 0" gives "INT", while "default 0" gives null.
        String[] fragments = columnDefinition.split("\\s");
        return (fragments[0].equalsIgnoreCase("default")) ? null : fragments[0].toUpperCase();
    }
    /**
     * 获值“COLUMN”注解中定义的数据库字段default值
     */
    private static String getColumnAnnoDefault(Column anno) {
        if (anno == null || ObjectUtils.isEmpty(anno.columnDefinition())
            || anno.columnDefinition().equalsIgnoreCase("NULL")) {
            return null;
        }
        /*取default关键字后面的值*/
        String columnDefinition = StringUtils.trimToEmpty(anno.columnDefinition());
        // Only the single token right after the first "default" keyword is returned, with one
        // leading and one trailing quote removed.
        String[] split = columnDefinition.split("\\s");
        boolean existDefault = false;
        for (String s : split) {
            if (existDefault) {
                // Example: "varchar default 'abc'" returns abc. For "default ''" the token ''
                // loses its leading quote to become ', which then hits the trailing-quote branch
                // with length 1 and returns "".
                if (s.startsWith("'") || s.startsWith("\"")) {
                  //去掉前引号
                  if (s.length() > 1) {
                    s = s.substring(1);
                  }                    
                }
                //去掉后引号
                if (s.endsWith("'") || s.endsWith("\"")) {
                  if (s.length() > 1) {
                    return s.substring(0,s.length()-1);
                  }
                  return "";
                }
                return s;
            }
            if (s.equalsIgnoreCase("default")) {
                existDefault = true;
            }
        }
        // Without a default keyword, or with nothing after it, there is no default and null is
        // returned.
        return null;
    }
    /**
     * 获得自动生成值
     */
    private static Object getGenerationAutoValue(String generator, Class<?> clazz) {
        // The generator name is matched by substring, ignoring case, and "uuid" is checked before
        // "now", so a name containing both produces an identifier.
        final String str = StringUtils.trimToEmpty(generator).toLowerCase();
        if (str.indexOf("uuid") > -1) {
            return IdentityHelper.uuid2();
        }
        if (str.indexOf("now") > -1) {
            // For "now" the current time is returned as a Date for Date fields, as Long
            // milliseconds for Number subtypes, as decimal text for String fields, and converted
            // by ObjectUtils otherwise.
            if (Date.class.equals(clazz)) {
                return new Date(System.currentTimeMillis());
            }
            if (Number.class.isAssignableFrom(clazz)) {
                return System.currentTimeMillis();
            }
            if (String.class.equals(clazz)) {
                return String.valueOf(System.currentTimeMillis());
            }
            return ObjectUtils.convert(System.currentTimeMillis(), clazz);
        }
        // Any other generator name yields a random UUID with its four hyphens removed: 32
        // hexadecimal characters.
        return UUID.randomUUID().toString().replaceAll("-", "");
    }
    /**
     * 查找列表中是否包含指定名字的字段（先精确匹配，再忽略大小写匹配）
     */
    @SuppressWarnings("Duplicates")
    private static boolean findFieldByName(Set<String> fileds,String name){
        // A null or empty set, or a null or blank name, never matches.
        if(fileds==null || fileds.size()<1 || name==null || name.trim().length()<1){
            return false;
        }
        // The exact lookup comes first; only on a miss does the loop scan every entry comparing
        // without case.
        if(fileds.contains(name)){
            return true;
        }
        for(String filed : fileds){
            if(filed.equalsIgnoreCase(name)){
                return true;
            }
        }
        return false;
    }

}
