// Stand-in for the Firebase SDKs' bean mapping (not served here): beans to plain maps and lists and back, shared by the database and Firestore stand-ins.
package com.google.firebase.internal;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class BeanMapper {

    private BeanMapper() {
    }

    /** Bean, map, list, array or scalar to a tree of LinkedHashMap, ArrayList, String, Long, Double, Boolean. */
    public static Object toPlain(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Double || value instanceof Float) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        // Characters become one-letter strings here, whereas the SDK mappers reject Character
        // values.
        if (value instanceof Character) {
            return value.toString();
        }
        if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        }
        if (value instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                // Keys of any type are turned into strings with String.valueOf, whereas the SDK
                // mappers throw on maps whose keys are not strings.
                map.put(String.valueOf(entry.getKey()), toPlain(entry.getValue()));
            }
            return map;
        }
        if (value instanceof Collection) {
            List<Object> list = new ArrayList<>();
            for (Object item : (Collection<?>) value) {
                list.add(toPlain(item));
            }
            return list;
        }
        // Arrays are turned into lists here, whereas the SDK mappers refuse to serialize arrays
        // and ask for lists.
        if (value.getClass().isArray()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < Array.getLength(value); i++) {
                list.add(toPlain(Array.get(value, i)));
            }
            return list;
        }
        Map<String, Object> map = new LinkedHashMap<>();
        try {
            for (Method method : value.getClass().getMethods()) {
                String name = getterProperty(method);
                if (name != null && !map.containsKey(name)) {
                    method.setAccessible(true);
                    Object property = toPlain(method.invoke(value));
                    // A getter or field that yields null is left out of the map, whereas
                    // Firestore's mapper keeps it as a null field.
                    if (property != null) {
                        map.put(name, property);
                    }
                }
            }
            for (Field field : value.getClass().getFields()) {
                if (!Modifier.isStatic(field.getModifiers()) && !Modifier.isTransient(field.getModifiers())
                        && !map.containsKey(field.getName())) {
                    Object property = toPlain(field.get(value));
                    if (property != null) {
                        map.put(field.getName(), property);
                    }
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        return map;
    }

    /** Plain tree to an instance of cls, through its no-arg constructor, setters and public fields. */
    @SuppressWarnings("unchecked")
    public static <T> T toBean(Object plain, Class<T> cls) {
        return (T) convert(plain, cls);
    }

    private static String getterProperty(Method method) {
        if (Modifier.isStatic(method.getModifiers()) || method.getParameterTypes().length != 0
                || method.getDeclaringClass() == Object.class) {
            return null;
        }
        String name = method.getName();
        Class<?> type = method.getReturnType();
        if (name.startsWith("get") && name.length() > 3 && type != void.class) {
            return decapitalize(name.substring(3));
        }
        if (name.startsWith("is") && name.length() > 2 && (type == boolean.class || type == Boolean.class)) {
            return decapitalize(name.substring(2));
        }
        return null;
    }

    private static String decapitalize(String name) {
        return Character.toLowerCase(name.charAt(0)) + name.substring(1);
    }

    @SuppressWarnings("unchecked")
    private static Object convert(Object plain, Type type) {
        Class<?> raw = rawClass(type);
        if (plain == null) {
            return null;
        }
        if (raw == Object.class) {
            return plain;
        }
        if (plain instanceof Number && raw != Number.class && (raw.isPrimitive() || Number.class.isAssignableFrom(raw))) {
            return number((Number) plain, raw);
        }
        if (raw.isEnum()) {
            return enumValue(raw, (String) plain);
        }
        if (Map.class.isAssignableFrom(raw)) {
            Type valueType = typeArgument(type, 1);
            Map<String, Object> map = raw.isInterface() ? new LinkedHashMap<String, Object>() : (Map<String, Object>) newInstance(raw);
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) plain).entrySet()) {
                map.put(String.valueOf(entry.getKey()), convert(entry.getValue(), valueType));
            }
            return map;
        }
        if (Collection.class.isAssignableFrom(raw)) {
            Type itemType = typeArgument(type, 0);
            Collection<Object> items = plain instanceof Map ? (Collection<Object>) ((Map<?, ?>) plain).values() : (Collection<Object>) plain;
            Collection<Object> list = raw.isInterface() ? new ArrayList<Object>() : (Collection<Object>) newInstance(raw);
            for (Object item : items) {
                list.add(convert(item, itemType));
            }
            return list;
        }
        // A value that is neither a Map nor of the target type passes through unchecked, where the
        // SDK mappers throw a conversion error, so a mismatch fails only when the setter or field
        // rejects it.
        if (raw.isInstance(plain) || !(plain instanceof Map)) {
            return plain;
        }
        Object bean = newInstance(raw);
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) plain).entrySet()) {
            setProperty(bean, String.valueOf(entry.getKey()), entry.getValue());
        }
        return bean;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object enumValue(Class<?> raw, String name) {
        return Enum.valueOf((Class<Enum>) raw, name);
    }

    private static void setProperty(Object bean, String name, Object plain) {
        String setter = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
        try {
            for (Method method : bean.getClass().getMethods()) {
                if (method.getName().equals(setter) && method.getParameterTypes().length == 1
                        && !Modifier.isStatic(method.getModifiers())) {
                    Object value = convert(plain, method.getGenericParameterTypes()[0]);
                    if (value != null || !method.getParameterTypes()[0].isPrimitive()) {
                        method.setAccessible(true);
                        method.invoke(bean, value);
                    }
                    return;
                }
            }
            // A key with no matching setter or field is dropped silently, whereas the SDK mappers
            // log a warning for it.
            Field field = field(bean.getClass(), name);
            if (!Modifier.isStatic(field.getModifiers())) {
                Object value = convert(plain, field.getGenericType());
                if (value != null || !field.getType().isPrimitive()) {
                    field.set(bean, value);
                }
            }
        } catch (NoSuchFieldException e) {
            // unknown property: ignored
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** The public field, or else a private field behind a public getter of that property, as the SDKs map them. */
    private static Field field(Class<?> cls, String name) throws NoSuchFieldException {
        try {
            return cls.getField(name);
        } catch (NoSuchFieldException e) {
            for (Method method : cls.getMethods()) {
                if (name.equals(getterProperty(method))) {
                    for (Class<?> current = cls; current != null; current = current.getSuperclass()) {
                        try {
                            Field field = current.getDeclaredField(name);
                            field.setAccessible(true);
                            return field;
                        } catch (NoSuchFieldException ignored) {
                            // declared higher up
                        }
                    }
                }
            }
            throw e;
        }
    }

    private static Object number(Number number, Class<?> raw) {
        if (raw == int.class || raw == Integer.class) {
            // Narrowing truncates silently, so a long of 4294967296 gives int 0, whereas the SDK
            // mappers throw on values outside the int range.
            return number.intValue();
        }
        if (raw == long.class || raw == Long.class) {
            return number.longValue();
        }
        if (raw == double.class || raw == Double.class) {
            return number.doubleValue();
        }
        if (raw == float.class || raw == Float.class) {
            return number.floatValue();
        }
        if (raw == short.class || raw == Short.class) {
            return number.shortValue();
        }
        if (raw == byte.class || raw == Byte.class) {
            return number.byteValue();
        }
        return number;
    }

    private static Object newInstance(Class<?> raw) {
        try {
            Constructor<?> constructor = raw.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("No usable no-arg constructor in " + raw.getName(), e);
        }
    }

    private static Class<?> rawClass(Type type) {
        if (type instanceof Class) {
            return (Class<?>) type;
        }
        if (type instanceof ParameterizedType) {
            return (Class<?>) ((ParameterizedType) type).getRawType();
        }
        return Object.class;
    }

    private static Type typeArgument(Type type, int index) {
        if (type instanceof ParameterizedType) {
            Type[] arguments = ((ParameterizedType) type).getActualTypeArguments();
            if (index < arguments.length) {
                return arguments[index];
            }
        }
        return Object.class;
    }
}
