package com.velnerix.playrec;

import android.content.Context;
import android.util.Log;

import com.velnerix.dynamicload.internal.PluginManager;
import com.velnerix.dynamicload.internal.PluginPackage;

import java.io.File;
import java.lang.reflect.Constructor;

public final class UnitTest implements Runnable {
	public static final String TAG = "UnitTest";
	protected final PluginManager mPluginManager;
	protected final PluginPackage mPluginPackage;
	protected final Class<?> mTestClazz;
	protected final Object mArg_RunArg1,mArg_RunArg2,mArg_RunArg3,mArg_RunArg4;
	
	private UnitTest(final PluginManager pluginManager, final PluginPackage pluginPackage,
			final Class<?> clsUnitTest,
			Object objRunArg1, Object objRunArg2, Object objRunArg3, Object objRunArg4
			) {
		mPluginManager = pluginManager;
		mPluginPackage = pluginPackage;
		mTestClazz = clsUnitTest;
		mArg_RunArg1 = objRunArg1;
		mArg_RunArg2 = objRunArg2;
		mArg_RunArg3 = objRunArg3;
		mArg_RunArg4 = objRunArg4;
	}
	
	public static UnitTest loadInstance(Context context, final File fileApk, final String strClassName,
			Object objRunArg1, Object objRunArg2, Object objRunArg3, Object objRunArg4
			) {
		Class<?> clsUnitTest = null;
		UnitTest ret = null;
		PluginManager pluginManager = null;
		PluginPackage pluginPackage = null;
		
		try {
			pluginManager = PluginManager.getInstance(context);
			pluginPackage = pluginManager.loadApk(fileApk.getAbsolutePath(), false);
			clsUnitTest = Class.forName(strClassName, true, pluginPackage.classLoader);
			Log.i(TAG, "loadClass UnitTest/class finish: mTestClazz="+clsUnitTest+", File="+fileApk.getName());
		} catch(Exception e) {
			clsUnitTest = null;
			Log.e(TAG, "loadClass UnitTest/class", e);
		}
		
		if( clsUnitTest == null )
			return null;
		
		try {
			ret = new UnitTest(pluginManager, pluginPackage, clsUnitTest,
					objRunArg1, objRunArg2, objRunArg3, objRunArg4
					);
			if( !ret.initUnitTest(context) ) {
				ret = null;
				Log.e(TAG, "init UnitTest failed!");
			}
		} catch (Exception e) {
			ret = null;
			Log.e(TAG, "initClass UnitTest/class", e);
		}
		return ret;
	}

	private boolean initUnitTest(Context context) {
		try {
			// 用 (参数1=Context), 尝试找到一个匹配的构造函数
			for( Constructor<?> c : mTestClazz.getConstructors() ) {
				Class<?>[] cps = c.getParameterTypes();
				if( cps.length == 1 ) {
					mTestCase = (UnitCase) c.newInstance(cps[0].cast(context));
					break;
				}
			}
			if( mTestCase == null )
				Log.e(TAG, "initUnitTest: can't find proper constructor!");
		} catch (Exception e) {
			mTestCase = null;
			Log.e(TAG, "initUnitTest", e);
		}
		return mTestCase != null;
	}
	
	@Override
	public void run() {
		try {
			if( mTestCase == null )
				Log.e(TAG, "ERR, UnitTest object haven't init yet!!");
			else
				mTestCase.onTestRun(mArg_RunArg1, mArg_RunArg2, mArg_RunArg3, mArg_RunArg4);
		}catch(Exception e) {
			Log.e(TAG, "run", e);
		}
	}
	
	protected UnitCase mTestCase = null;
	
	/** 单体测试用例 API, 所有用例必须继承自此 */
	public static class UnitCase{
		public static final String TAG = "UnitTest/Case";
		protected final Context mContext;
		
		public UnitCase(Context baseContext){
			mContext = baseContext;
		}
		
		/** 进行测试, 如果返回非 0, 则表示测试异常退出 */
		public int onTestRun(Object objRunArg1, Object objRunArg2, Object objRunArg3, Object objRunArg4) {
			
			// 默认实现: 捕获参数并打印... 
			Log.d(TAG, "TestCase run with: arg1="+objRunArg1
					+", arg2="+objRunArg2
					+", arg3="+objRunArg3
					+", arg4="+objRunArg4
					);
			return 0;
		}
	}
}
