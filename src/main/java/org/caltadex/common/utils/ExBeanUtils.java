/*
 * Copies values between maps and JavaBeans through Spring's BeanWrapper, bridging underscore-style
 * keys to bean property names and JDBC value types to property types. populateBean first widens
 * the map with converted key aliases from formatPropName and then hands it to copyTo. Bean-to-bean
 * copying turns the source into a map with describeBean and reuses the same map-based copy. The
 * single-property accessors retry with a converted name when the given one is not accessible, and
 * the get*Value methods coerce loosely typed numbers.
 */
package org.caltadex.common.utils;

import java.beans.PropertyDescriptor;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.collections.map.CaseInsensitiveMap;
import org.springframework.beans.BeanWrapper;
import org.springframework.beans.BeanWrapperImpl;

public class ExBeanUtils {

  /**
   * 将Map属性的值根据其属性名（属性名必须与bean类中一样，Bean类如有匹配，必须有get和set方法）复制到Bean相应的属性上
   */
  public static void populateBean(Object target, Map dataMap, boolean ignoreNull) {
    // The widened map holds both converted aliases and original keys, so either naming style can
    // match a property.
    Map propMap = formatPropName(dataMap);
    copyTo(target, propMap, ignoreNull);
  }

  /**
   * Converted aliases go in first and putAll adds the originals last, so if an alias equals an
   * existing key the original value wins.
   */
  public static Map formatPropName(Map sourceMap) {
    Map aliasMap = new HashMap();
    if ((sourceMap != null) && (!sourceMap.isEmpty())) {
      Iterator<String> iter = sourceMap.keySet().iterator();
      String propName;
      while (iter.hasNext()) {
        propName = iter.next();
        // Keys without an underscore are not converted here; they still arrive through putAll.
        if ((propName == null) || (propName.indexOf("_") < 0))
          continue;
        String aliasName = ExStringUtils.replaceUnderlineAndfirstToUpper(propName);
        aliasMap.put(aliasName, sourceMap.get(propName));
      }
    }
    aliasMap.putAll(sourceMap);
    return aliasMap;
  }

  /**
   * Unlike formatPropName, returns only the converted entries, and an empty map for null or empty
   * input.
   */
  public static Map getCamelCaseProperties(Map sourceMap) {
    Map aliasMap = new HashMap();
    if ((sourceMap == null) || (sourceMap.isEmpty())) {
      return aliasMap;
    }
    Iterator<String> iter = sourceMap.keySet().iterator();
    String propName;
    while (iter.hasNext()) {
      propName = iter.next();
      if ((propName == null) || (propName.indexOf("_") < 0))
        continue;
      String aliasName = ExStringUtils.replaceUnderlineAndfirstToUpper(propName);
      aliasMap.put(aliasName, sourceMap.get(propName));
    }
    return aliasMap;
  }

  public static void copyTo(Object target, Object source, boolean ignoreNull) {
    copyTo(target, describeBean(source), ignoreNull);
  }

  /**
   * Visits every target property that has both a getter and a setter and fills it from the map.
   */
  public static void copyTo(Object target, Map sourceMap, boolean ignoreNull) {
    BeanWrapper targetBw = new BeanWrapperImpl(target);
    PropertyDescriptor[] propertyDescriptors = targetBw
        .getPropertyDescriptors();
    // Case-insensitive copy lets a key such as "USERNAME" fill "userName" when the exact-case
    // lookup finds nothing.
    Map sourceDO = new CaseInsensitiveMap();
    sourceDO.putAll(sourceMap);
    for (int i = 0; i < propertyDescriptors.length; ++i) {
      PropertyDescriptor targetDesc = propertyDescriptors[i];
      String name = targetDesc.getName();
      if ((targetDesc == null) || (targetDesc.getWriteMethod() == null)
          || (targetDesc.getReadMethod() == null)) {
        continue;
      }
      Object value = sourceMap.get(name);
      if (value == null) {
        value = sourceDO.get(name);
      }
      // Primitive properties report names such as "int" and "double", which the null branches
      // below rely on.
      String typeClass = targetBw.getPropertyType(name).getName();

      if (value != null) {
        // Timestamp to String is formatted with ExDateUtils; BigDecimal to Integer truncates;
        // BigDecimal to Boolean is true only for 1, so 0 or 2 give false; a String aimed at a Date
        // property is skipped, leaving the target unchanged; anything else is set as is.
        if ((value instanceof Timestamp)
            && ("java.lang.String".equalsIgnoreCase(typeClass))) {
          targetBw.setPropertyValue(name, ExDateUtils
              .formatDateTime((Timestamp) value));
        } else if ((value instanceof BigDecimal)
            && ("java.lang.Integer".equalsIgnoreCase(typeClass))) {
          targetBw.setPropertyValue(name, ((BigDecimal) value).intValue());
        } else if ((value instanceof BigDecimal)
            && ("java.lang.Boolean".equalsIgnoreCase(typeClass))) {
          int intValue = ((BigDecimal) value).intValue();
          targetBw.setPropertyValue(name, (intValue == 1));
        } else if ((value instanceof String)
            && ("java.util.Date".equalsIgnoreCase(typeClass))) {
          continue;
        } else {
          targetBw.setPropertyValue(name, value);
        }
      } else if ((typeClass.equalsIgnoreCase("double"))
          || (typeClass.equalsIgnoreCase("int"))
          || (typeClass.equalsIgnoreCase("long"))) {
        targetBw.setPropertyValue(name, 0);
      } else if (typeClass.equalsIgnoreCase("boolean")) {
        targetBw.setPropertyValue(name, false);
      } else if (!ignoreNull)
        targetBw.setPropertyValue(name, null);
    }
  }

  /**
   * Only properties with both getter and setter are included, so getClass, which has no setter,
   * never appears as "class".
   */
  public static Map describeBean(Object bean) {
    Map propMap = new HashMap();
    BeanWrapper targetBw = new BeanWrapperImpl(bean);
    PropertyDescriptor[] propertyDescriptors = targetBw
        .getPropertyDescriptors();
    for (int i = 0; i < propertyDescriptors.length; ++i) {
      PropertyDescriptor targetDesc = propertyDescriptors[i];
      String propName = targetDesc.getName();
      if ((targetDesc == null) || (targetDesc.getWriteMethod() == null)
          || (targetDesc.getReadMethod() == null)) {
        continue;
      }

      propMap.put(propName, targetBw.getPropertyValue(propName));
    }

    return propMap;
  }

  /**
   * If the name is not readable as given, the converted name is tried; if that also fails,
   * BeanWrapper's own exception propagates.
   */
  public static Object getPropertyValue(Object bean, String propName) {
    BeanWrapper targetBw = new BeanWrapperImpl(bean);
    if (!targetBw.isReadableProperty(propName)) {
      propName = ExStringUtils.replaceUnderlineAndfirstToUpper(propName);
    }
    return targetBw.getPropertyValue(propName);
  }

  public static void setPropertyValue(Object bean, String propName, Object value) {
    BeanWrapper targetBw = new BeanWrapperImpl(bean);
    if (!targetBw.isWritableProperty(propName)) {
      propName = ExStringUtils.replaceUnderlineAndfirstToUpper(propName);
    }
    targetBw.setPropertyValue(propName, value);
  }

  /**
   * Null stays null; Double truncates, so 3.9 gives 3; Strings are parsed and may throw
   * NumberFormatException; any other type is cast to Long.
   */
  public static Long getLongValue(Object value) {
    if (value != null) {
      if (value instanceof BigDecimal)
        return ((BigDecimal) value).longValue();
      if (value instanceof Integer)
        return ((Integer) value).longValue();
      if (value instanceof Double)
        return ((Double) value).longValue();
      if (value instanceof String) {
        return Long.parseLong((String) value);
      }

      return (Long) value;
    }
    return null;
  }

  /**
   * A blank String yields -1 rather than null; Long narrowing keeps the low 32 bits, so
   * 4294967297L becomes 1.
   */
  public static Integer getIntValue(Object value) {
    if (value != null) {
      if (value instanceof BigDecimal)
        return ((BigDecimal) value).intValue();
      if (value instanceof Long)
        return ((Long) value).intValue();
      if (value instanceof Double)
        return ((Double) value).intValue();
      if (value instanceof String) {
        if (ExStringUtils.isBlank((String) value)) {
          return -1;
        }
        return Integer.parseInt((String) value);
      }

      return (Integer) value;
    }
    return null;
  }

  /**
   * Null stays null; numeric wrappers widen to double, Strings are parsed, and other types are
   * cast to Double.
   */
  public static Double getDoubleValue(Object value) {
    if (value != null) {
      if (value instanceof BigDecimal)
        return ((BigDecimal) value).doubleValue();
      if (value instanceof Long)
        return ((Long) value).doubleValue();
      if (value instanceof Integer)
        return ((Integer) value).doubleValue();
      if (value instanceof String) {
        return Double.parseDouble((String) value);
      }

      return (Double) value;
    }
    return null;
  }
}
