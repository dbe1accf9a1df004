/*
 * Converts extension messages to and from text made of key=value lines separated by CRLF, using
 * reflection over fields annotated with AttributeName. The first line, extention=<name>, names the
 * message class: compose derives it from the class's simple name, and parse maps it back to a
 * class in the messages package. Both walk the class and its superclasses to gather annotated
 * fields. Supported field types are String, int/Integer, long/Long, AttributeType subclasses, and
 * ArrayList of these, which takes one line per element. getInstance hands out a single shared
 * instance.
 */
package com.ralsaren.android.core.extention.message;

import android.text.TextUtils;
import android.util.Pair;

import com.ns.sip.messages.SipMessageParser;
import com.ralsaren.android.core.extention.message.parameters.AttributeName;
import com.ralsaren.android.core.extention.message.parameters.AttributeType;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class TrboParser extends SipMessageParser<BaseMessage>
{
	private static final String			EXTENSION	= "extention";

	private static final String NEWLINE = "\r\n";

	private static final String EQUALS = "=";

	private static TrboParser	sInstance;

	/**
	 * Creates the instance on the first call and returns that same instance afterwards.
	 */
	public static TrboParser getInstance () 
	{
		if (sInstance == null) {
			sInstance = new TrboParser();
		}
		return sInstance;
	}
	
	private TrboParser() {}

	/**
	 * Compose message. Use annotations to compose it.
	 * 
	 * @param msg
	 *           message
	 * @return message as string.
	 */
	@Override
	public String compose (BaseMessage msg)
	{
		StringBuilder sb = new StringBuilder();
		sb.append(EXTENSION).append(EQUALS);
		// Lowercases only the first letter of the simple name, so CallAlert gives
		// extention=callAlert.
		sb.append(msg.getClass().getSimpleName().substring(0, 1).toLowerCase(Locale.ENGLISH));
		sb.append(msg.getClass().getSimpleName().substring(1));
		sb.append(NEWLINE);

		Set<Field> annotatedFieldSet = new HashSet<Field>();
		// Walks up to Object so that annotated fields declared in any superclass are included; the
		// HashSet's iteration order decides the order of the attribute lines.
		for (Class<?> clazz = msg.getClass(); clazz != null; clazz = clazz.getSuperclass()) {
			for (Field field : clazz.getDeclaredFields()) {
				if (field.isAnnotationPresent(AttributeName.class)) {
					annotatedFieldSet.add(field);
				}
			}
		}

		for (Field field : annotatedFieldSet) {
			field.setAccessible(true);
			AttributeName f = field.getAnnotation(AttributeName.class);
			Class<?> fieldType = field.getType();
			try {
				Object value = field.get(msg);
				// Null fields produce no line, so DataSession.open() composes to just the
				// extention line and the mode line.
				if (value != null) {
					// Scalars are written with their toString value, so a Long of 1024 gives
					// length=1024; fields of any other type produce no line.
					if (String.class.equals(fieldType) || int.class.equals(fieldType) || Integer.class.equals(fieldType) || long.class.equals(fieldType) || Long.class.equals(fieldType) || AttributeType.class.isAssignableFrom(fieldType)) {
						sb.append(f.value()).append(EQUALS);
						sb.append(value);
						sb.append(NEWLINE);
					}
					else if (fieldType.equals(ArrayList.class)) {
						ParameterizedType result = (ParameterizedType)field.getGenericType();
						Class<?> genericClass = (Class<?>)result.getActualTypeArguments()[0];
						// Each list element becomes its own line under the same key, so an empty
						// list writes nothing.
						if (String.class.equals(genericClass) || Integer.class.equals(genericClass) || Long.class.equals(genericClass) || AttributeType.class.isAssignableFrom(genericClass)) {
							ArrayList<?> array = (ArrayList<?>)value;
							for (Object at : array) {
								sb.append(f.value()).append(EQUALS);
								sb.append(at);
								sb.append(NEWLINE);
							}
						}
					}
				}
			}
			catch (Exception ex) {
				// Reflection failures are rethrown unchecked here, whereas parse returns null on
				// failure.
				throw new RuntimeException(ex);
			}
		}
		return sb.toString();
	}

	/**
	 * Parse message. Use annotations to parse it.
	 * 
	 * @param s
	 *           string representation of message.
	 * @return message instance or null.
	 *         parsed successfully or not.
	 */
	@Override
	public BaseMessage parse (String s)
	{
		// Empty or null input returns null before anything is logged.
		if (TextUtils.isEmpty(s))
			return null;
	      Logger log = LoggerFactory.getLogger(TrboParser.class);
	      log.debug("Message = " + s);
		BaseMessage msg = null;
		try {
			String[] fields = s.split(NEWLINE);
			// The type line may appear anywhere in the text, and the first extention line wins;
			// without one, msg stays null.
			String extType = findField(EXTENSION, fields);
			if (!TextUtils.isEmpty(extType)) {
				Class<BaseMessage> baseClazz = BaseMessage.class;
				// Uppercases the first letter again, so callAlert maps to the messages.CallAlert
				// class; an unknown name throws and ends in the catch.
				String className = "com.ralsaren.android.core.extention.message.messages." + extType.substring(0, 1).toUpperCase(Locale.ENGLISH) + extType.substring(1);
				Class<?> clazz = Class.forName(className);
				// A class that is not a BaseMessage subclass leaves msg null.
				if (baseClazz.isAssignableFrom(clazz)) {
					Set<Field> annotatedFieldSet = new HashSet<Field>();
					for (Class<?> currentClazz = clazz; currentClazz != null; currentClazz = currentClazz.getSuperclass()) {
						for (Field field : currentClazz.getDeclaredFields()) {
							if (field.isAnnotationPresent(AttributeName.class)) {
								annotatedFieldSet.add(field);
							}
						}		
					}
					// getConstructor finds only a public no-argument constructor; if there is none
					// it throws, and parse returns null.
					Constructor<?> constructor = clazz.getConstructor();
					if (constructor != null) {
						constructor.setAccessible(true);
						msg = (BaseMessage)constructor.newInstance();
						Field stringRepresentation = BaseMessage.class.getDeclaredField("mStringRepresentation");
						stringRepresentation.setAccessible(true);
						// Stores the trimmed input so that toString returns the received text
						// instead of recomposing it.
						stringRepresentation.set(msg, s.trim());
						for (String line : fields) {
							Pair<String, String> pair = parseLine(line);
							if (pair != null) {
								// Keys are compared case-sensitively; a repeated scalar key
								// overwrites the earlier value, while list keys accumulate.
								for (Field field : annotatedFieldSet) {
									AttributeName fieldName = field.getAnnotation(AttributeName.class);
									if (pair.first.equals(fieldName.value())) {
										field.setAccessible(true);
										Class<?> fieldType = field.getType();
										if (String.class.equals(fieldType)) {
											field.set(msg, pair.second);
										}
										else if (int.class.equals(fieldType) || Integer.class.equals(fieldType)) {
											// A non-numeric value such as length=abc throws
											// NumberFormatException, so the whole message parses
											// to null.
											field.set(msg, Integer.parseInt(pair.second));
										}
										else if (long.class.equals(fieldType) || Long.class.equals(fieldType)) {
											field.set(msg, Long.parseLong(pair.second));
										}
										else if (AttributeType.class.isAssignableFrom(fieldType)) {
											// AttributeType values are built through a public
											// constructor that takes the raw string.
											Constructor<?> c = fieldType.getConstructor(String.class);
											Object value = c.newInstance(pair.second);
											field.set(msg, value);
										}
										else if (fieldType.equals(ArrayList.class)) {
											Type type = field.getGenericType();
											ParameterizedType result = (ParameterizedType)type;
											Class<?> genericClass = (Class<?>)result.getActualTypeArguments()[0];
											if (String.class.equals(genericClass) || Integer.class.equals(genericClass) || Long.class.equals(genericClass) || AttributeType.class.isAssignableFrom(genericClass)) {
												@SuppressWarnings("unchecked")
												ArrayList<Object> array = (ArrayList<Object>)field.get(msg);
												// The list is created on the first matching line and
												// reused by later ones, so two lostData lines give
												// two elements.
												if (array == null) {
													array = new ArrayList<Object>();
												}
												Constructor<?> c = genericClass.getConstructor(String.class);
												Object value = c.newInstance(pair.second);
												array.add(value);
												field.set(msg, array);
											}
										}
									}
								}
							}
						}
					}
					else {
						throw new RuntimeException("Class " + clazz.toString() + " does not have default constructor!");
					}
				}
			}
		}
		catch (Exception ex) {
			// Any failure during class lookup, construction or conversion is logged and turned
			// into a null result.
			LoggerFactory.getLogger(getClass()).error("", ex);
			msg = null;
		}
		return msg;
	}

	private static String findField (String fieldName, String[] fields)
	{
		// Returns the value of the first line whose key matches, or null when no line does.
		for (String line : fields) {
			Pair<String, String> values = parseLine(line);
			if (values != null && values.first.equals(fieldName)) {
				return values.second;
			}
		}
		return null;
	}

	private static Pair<String, String> parseLine (String line)
	{
		if (!TextUtils.isEmpty(line)) {
			// Splits at the first equals sign, so a=b=c gives key a and value b=c. A line with no
			// equals sign, or with an empty key, yields null, while a= gives an empty value.
			int index = line.indexOf("=");
			if (index != -1) {
				String first = line.substring(0, index);
				String second = line.substring(index + 1);
				if (!TextUtils.isEmpty(first)) {
					return new Pair<String, String>(first, second);
				}
			}
		}
		return null;
	}
}
