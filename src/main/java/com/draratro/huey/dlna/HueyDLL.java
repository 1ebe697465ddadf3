/*
 * Loads a class from a dex file, or from the app's class loader, and calls public methods on new
 * instances of it by reflection, returning each call's int result. Callers get the Class from
 * loadClass first and pass it to one of the invokeMethod variants. Each variant looks up the named
 * method with one fixed parameter signature, builds a fresh instance through the public
 * no-argument constructor, and invokes it. No state is kept between calls. Each caught lookup or
 * invocation failure is logged under TAG and returned as -1, so a target that itself returns -1
 * looks the same as a failure.
 */
package com.draratro.huey.dlna;

import android.content.Context;
import android.util.Log;

import dalvik.system.DexFile;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Huey dynamic loading utility class
 */
final class HueyDLL {

	/**
	 * Log tag shared by every warning in this class; PREFIX marks those lines as coming from the
	 * loader.
	 */
	private static final String TAG = "Huey";
	private static final String PREFIX = "[HueyDLL] ";

	private HueyDLL() { }

	/**
	 * Opens the dex file at path and loads className from it, with the context's class loader as
	 * parent. Where that gives nothing (no dex runtime, as on a JVM host) the class is looked up
	 * in the context's class loader, which holds the app's own plug-in. Returns null if neither
	 * has it.
	 */
	static Class<?> loadClass(Context context, String path, String className) {
		Class<?> cl = null;
		ClassLoader cloader = context.getClassLoader();

		try {
			// The DexFile constructor throws IOException when the path can't be opened as a dex
			// file; cl then stays null and the fallback below runs.
			DexFile df = new DexFile(new File(path));
			cl = df.loadClass(className, cloader);
		} catch (IOException e) {
			Log.w(TAG, PREFIX + "unable to load : " + path);
		}

		// DexFile.loadClass returns null when the file holds no such class, so this branch covers
		// both a missing class and a failed open.
		if (cl == null) {
			try {
				// Passing true runs the class's static initializers now, so any error in them
				// surfaces here rather than at first use.
				cl = Class.forName(className, true, cloader);
			} catch (ClassNotFoundException e) {
				Log.w(TAG, PREFIX + "unable to loadClass : " + className);
			}
		}

		return cl;
	}

	/**
	 * Calls the public method named method that takes a single Object, passing context, and
	 * returns its Integer result, or -1 after logging a lookup or invocation failure.
	 */
	int invokeMethod0(Class<?> cl, String method, Object context) {
		Method mt = null;
		boolean bError = false;
		String errMsg = "";

		try {
			// getMethod finds only public methods, inherited ones included, whose parameter list
			// is exactly (Object); a method declared with a narrower type such as Context won't
			// match.
			mt = cl.getMethod(method, Object.class);

		} catch (SecurityException e) {
			bError = true;
			errMsg = "permission denied";

		} catch (NoSuchMethodException e) {
			bError = true;
			errMsg = "method not found";
		}

		if (bError) {
			Log.w(TAG, PREFIX + method + ": " + errMsg);
			return -1;
		}

		bError = false;

		Integer ret = -1;

		try {
			// A new instance is created for every call, so the target can't keep state across
			// calls through instance fields.
			ret = (Integer) mt.invoke(cl.newInstance(), context);

		} catch (IllegalArgumentException e) {
			bError = true;
			errMsg = "illegal argument";

		} catch (IllegalAccessException e) {
			bError = true;
			errMsg = "illegal access";

		} catch (InvocationTargetException e) {
			bError = true;
			errMsg = "invoke failed";

		} catch (InstantiationException e) {
			bError = true;
			errMsg = "InstantiationException";
		}

		if (bError) {
			Log.w(TAG, PREFIX + method + ": " + errMsg);
			return -1;
		}

		return ret;
	}

	/**
	 * Looks up method(Context, String, String, int, String, String, String, int, boolean) and
	 * calls it with context followed by param1 through param8 in that order, returning its result
	 * or -1 after logging.
	 */
	static int invokeMethod1(Object context, Class<?> cl, String method, Object param1, Object param2, Object param3, Object param4, Object param5, Object param6, Object param7, Object param8) {
		Method mt = null;
		boolean bError = false;
		String errMsg = "";

		try {
			mt = cl.getMethod(method, Context.class, String.class, String.class, int.class, String.class, String.class, String.class, int.class, boolean.class);

		} catch (SecurityException e) {
			bError = true;
			errMsg = "permission denied";

		} catch (NoSuchMethodException e) {
			bError = true;
			errMsg = "method not found";
		}

		if (bError) {
			Log.w(TAG, PREFIX + method + ": " + errMsg);
			return -1;
		}

		bError = false;

		Integer ret = -1;

		try {
			// Reflection unboxes the arguments, so param3 and param7 must be Integer and param8
			// Boolean; any other type makes invoke throw IllegalArgumentException, which returns
			// -1.
			ret = (Integer) mt.invoke(cl.newInstance(), context, param1, param2, param3, param4, param5, param6, param7, param8 );

		} catch (IllegalArgumentException e) {
			bError = true;
			errMsg = "illegal argument";

		} catch (IllegalAccessException e) {
			bError = true;
			errMsg = "illegal access";

		} catch (InvocationTargetException e) {
			bError = true;
			errMsg = "invoke failed";

		} catch (InstantiationException e) {
			bError = true;
			errMsg = "InstantiationException";
		}

		if (bError) {
			Log.w(TAG, PREFIX + method + ": " + errMsg);
			return -1;
		}

		return ret;
	}

	/**
	 * Same pattern for method(Context, int, int, String, String, String, String): param1 and
	 * param2 must be Integer, and param3 to param6 fill the four String slots.
	 */
	static int invokeMethod2(Object context, Class<?> cl, String method, Object param1, Object param2, Object param3, Object param4, Object param5, Object param6) {
		Method mt = null;
		boolean bError = false;
		String errMsg = "";

		try {
			mt = cl.getMethod(method, Context.class, int.class, int.class, String.class, String.class, String.class, String.class);

		} catch (SecurityException e) {
			bError = true;
			errMsg = "permission denied";

		} catch (NoSuchMethodException e) {
			bError = true;
			errMsg = "method not found";
		}

		if (bError) {
			Log.w(TAG, PREFIX + method + ": " + errMsg);
			return -1;
		}

		bError = false;

		Integer ret = -1;

		try {
			ret = (Integer) mt.invoke(cl.newInstance(), context, param1, param2, param3, param4, param5, param6);

		} catch (IllegalArgumentException e) {
			bError = true;
			errMsg = "illegal argument";

		} catch (IllegalAccessException e) {
			bError = true;
			errMsg = "illegal access";

		} catch (InvocationTargetException e) {
			bError = true;
			errMsg = "invoke failed";

		} catch (InstantiationException e) {
			bError = true;
			errMsg = "InstantiationException";
		}

		if (bError) {
			Log.w(TAG, PREFIX + method + ": " + errMsg);
			return -1;
		}

		return ret;
	}

	/**
	 * Same pattern for method(Context, String, String), with param1 and param2 passed as the two
	 * strings.
	 */
	static int invokeMethod3(Object context, Class<?> cl, String method, Object param1, Object param2) {
		Method mt = null;
		boolean bError = false;
		String errMsg = "";

		try {
			mt = cl.getMethod(method, Context.class, String.class, String.class);

		} catch (SecurityException e) {
			bError = true;
			errMsg = "permission denied";

		} catch (NoSuchMethodException e) {
			bError = true;
			errMsg = "method not found";
		}

		if (bError) {
			Log.w(TAG, PREFIX + method + ": " + errMsg);
			return -1;
		}

		bError = false;

		Integer ret = -1;

		try {
			ret = (Integer) mt.invoke(cl.newInstance(), context, param1, param2);

		} catch (IllegalArgumentException e) {
			bError = true;
			errMsg = "illegal argument";

		} catch (IllegalAccessException e) {
			bError = true;
			errMsg = "illegal access";

		} catch (InvocationTargetException e) {
			bError = true;
			errMsg = "invoke failed";

		} catch (InstantiationException e) {
			bError = true;
			errMsg = "InstantiationException";
		}

		if (bError) {
			Log.w(TAG, PREFIX + method + ": " + errMsg);
			return -1;
		}

		return ret;
	}

}
