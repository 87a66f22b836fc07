/*
 * Wraps android.util.Log with one method per level. Every call is dropped in release builds or
 * when the tag is null, and the variants that take a message also drop a null message.
 * Single-argument overloads log under APP_NAME.
 */
package com.talnevex.yocard.util;

import android.util.Log;

import com.talnevex.yocard.Config;

public class Logger {
    public static final String APP_NAME = "yoCard";


	public static void i(String msg){
		i(APP_NAME, msg);
	}

	public static void i(String tag, String msg){
		// Config.isRelease() is checked first, so release builds skip logging whatever the
		// arguments are.
		if(Config.isRelease() || tag == null || msg == null){
			return;
		}
		
		Log.i(tag, msg);
	}

	public static void i(String tag, Throwable thr){
		if(Config.isRelease() || tag == null){
			return;
		}

		// The Throwable overloads use the throwable's own message as the log text and also log its
		// stack trace.
		Log.i(tag, thr.getMessage(), thr);
	}

	public static void d(String msg){
		d(APP_NAME, msg);
	}

	public static void d(String tag, Throwable thr){
		if(Config.isRelease() || tag == null){
			return;
		}

		Log.d(tag, thr.getMessage(), thr);
	}

	public static void d(String tag, String msg){
		if(Config.isRelease() || tag == null || msg == null){
			return;
		}
		
		// Debug messages are prefixed with "~~~> ".
		Log.d(tag, "~~~> " + msg);
	}
	
	public static void e(String tag, String msg){
		if(Config.isRelease() || tag == null || msg == null){
			return;
		}
		
		Log.e(tag, msg);
	}

	public static void e(String tag, Throwable thr){
		if(Config.isRelease() || tag == null){
			return;
		}

		Log.e(tag, thr.getMessage(), thr);
	}

	public static void e(String tag, String msg, Throwable thr){
		if(Config.isRelease() || tag == null || msg == null){
			return;
		}

		Log.e(tag, msg, thr);
	}

	public static void v(String tag, String msg){
		if(Config.isRelease() || tag == null || msg == null){
			return;
		}
		
		Log.v(tag, msg);
	}

	public static void w(String msg){
		w(APP_NAME, msg);
	}

	public static void w(String tag, Throwable thr){
		if(Config.isRelease() || tag == null){
			return;
		}

		Log.w(tag, thr.getMessage(), thr);
	}

	public static void w(String tag, String msg){
		if(Config.isRelease() || tag == null || msg == null){
			return;
		}
		
		Log.w(tag, msg);
	}

	public static void wtf(String tag, String msg){
		if(Config.isRelease() || tag == null || msg == null){
			return;
		}
		
		Log.wtf(tag, msg);
	}
}
