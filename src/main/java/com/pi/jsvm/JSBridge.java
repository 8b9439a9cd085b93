/*
 * Dispatches calls from the JS VM to Java classes found by CodeUtils package scanning and sends
 * the results back through IJsVm. The constructor indexes each class by simple name, together with
 * its public methods by name. postMessage parses the JSON arguments: method "init" creates an
 * instance registered under a numeric id, "close" drops that id, and any other name is invoked by
 * reflection on the object with the given id. When the callback id is positive, a PiCallback goes
 * first in the argument list and turns the result into callJS or throwJS; failures are logged and
 * passed to JS through throwJS.
 */
package com.pi.jsvm;

import android.os.Looper;

import com.pi.other.PiLog;
import com.pi.util.CodeUtils;
import com.pi.util.LogUtils;
import com.pi.util.PiCallback;
import com.pi.util.PiResult;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * JS和AndroidSDK的互相调用桥
 */

public class JSBridge {

    private IJsVm mJsVm;
    private final String METHOD_INIT = "init";
    private final String METHOD_CLOSE = "close";

    public JSBridge(IJsVm iJsVm) {
        this.mJsVm = iJsVm;
        // clsMap's field initializer runs before this body even though it is declared further
        // down. If two scanned classes share a simple name, only the later one is kept.
        ArrayList<Class> classList = CodeUtils.getClassByPackageNameOrParentClass(CodeUtils.sPackageNameArr, null);
        if (classList != null && classList.size() > 0) {
            for (Class cls : classList) {
                ClassInfo info = new ClassInfo(cls);
                clsMap.put(cls.getSimpleName(), info);
            }
        }
    }

    public void postMessage(String className, String method, int objId, int callBackId, String inputParams) {
        try {
            Object[] params = JSBridgeUtils.getParamsByJson(inputParams);
            Object[] inputArr;
            // Only a positive id gets a callback, so the target methods of such calls must take
            // PiCallback as their first parameter; ids of 0 or below pass just the parsed values.
            if (callBackId > 0) {
                // 带callBack的调用
                PiCallback callback = new PiCallback() {
                    @Override
                    public void on(PiResult result) {
                        // A null result is reported as success with an empty argument list.
                        if (result == null) {
                            mJsVm.callJS(callBackId, 0, "[]");
                            return;
                        }
                        int code = result.code;
                        String msg = result.msg;
                        Object data = result.data;
                        if (code == 0) {
                            // 调用成功，将java的data对象转为json对象
                            String json = JSBridgeUtils.getJsonByParams(data);
                            mJsVm.callJS(callBackId, code, "[" + json + "]");
                        } else if (code == -99) {// 收到-99时，抛出JS异常
                            mJsVm.throwJS(callBackId, className, method, msg);
                        } else if (code == 2) {
                            // 失败回调：
                            String json;
                            if (data == null) {
                                // Written already escaped, to match the escaped form that
                                // getJsonByParams returns.
                                json = "[\\\"失败回调\\\"]";
                            } else {
                                json = "[" + JSBridgeUtils.getJsonByParams(String.valueOf(data)) + "]";
                            }
                            mJsVm.callJS(callBackId, code, json);
                        } else {
                            // 其他状态，默认返回msg内容
                            String json;
                            if (msg == null) {
                                json = "[\\\"操作未成功\\\"]";
                            } else {
                                json = "[" + JSBridgeUtils.getJsonByParams(msg) + "]";
                            }
                            mJsVm.callJS(callBackId, code, json);
                        }
                    }
                };
                // Example: params {"a", 1} with a callback become {callback, "a", 1}.
                int pLen = params.length + 1;
                inputArr = new Object[pLen];
                for (int i = 0; i < pLen; i++) {
                    // 把原数据加入参数数组，并在首位加入回调对象
                    if (i == 0) {
                        // 首位为callback
                        inputArr[i] = callback;
                    } else {
                        inputArr[i] = params[i - 1];
                    }
                }
            } else {
                int pLen = params.length;
                inputArr = new Object[pLen];
                for (int i = 0; i < pLen; i++) {
                    // 没有callback，所以直接把原数据加入参数数组
                    inputArr[i] = params[i];
                }
            }
            switch (method) {
                case METHOD_INIT:
                    // IDs start at 1, so for the first object JS receives "[1]". init and close
                    // ignore inputArr and answer through callJS with callBackId, whatever its
                    // value.
                    int id = newInstance(className);
                    // 在android中创建一个对象供js使用，新创建对象的ID加入objMap，以供JS随后通过该ID调用本地代码。
                    mJsVm.callJS(callBackId, 0, "[" + id + "]");
                    break;
                case METHOD_CLOSE:
                    removeObject(objId);
                    mJsVm.callJS(callBackId, 0, "[]");
                    break;
                default:
                    call(className, method, objId, inputArr);
                    break;
            }
        } catch (Exception e) {
            String msg = "Js call Android method err: " + e.getClass().getSimpleName() + ": " + e.getMessage();
            LogUtils.e(msg);
            PiLog.piError(msg);
            // Parse errors, unknown classes or methods and reflection failures all end here, with
            // the error text handed to throwJS.
            mJsVm.throwJS(callBackId, className, method, msg);
            e.printStackTrace();
        }
    }

    // 执行本地代码的java方法
    private Object call(String className, String method, int objID, Object[] inputParams) throws Exception {
        // An unknown or closed objID gives null, which invoke accepts only for static methods.
        Object target = getObject(objID);
        ClassInfo info = clsMap.get(className);
        if (info == null) {
            throw new Exception("JSEnv.call class [" + className + "] do not find.");
        }
        // Looked up by name only, so the argument count and types must match the one Method stored
        // for that name.
        Method newMethod = info.methods.get(method);
        if (newMethod == null) {
            throw new Exception("call method [" + method + "] in class [" + className + "] do not find");
        }
        try {
            // postMessage discards this return value; results reach JS only through the callback.
            return newMethod.invoke(target, inputParams);
        } catch (Exception e) {
            String msg = "JSBridge reflex err: " + e.getClass().getSimpleName() + ": " + e.getMessage();
            LogUtils.e(msg);
            PiLog.piError(msg);
            e.printStackTrace();
            throw e;
        }
    }

    private void logParams(Object[] inputParams) {
        String thread = "Child thread";
        if (Looper.getMainLooper() == Looper.myLooper()) {
            thread = "Main thread";
        }
        StringBuilder sb = new StringBuilder("JSBridge call method in [" + thread + "], parameter and value: ");
        for (Object o : inputParams) {
            if (o instanceof Byte) {
                sb.append(" (Byte)");
            } else if (o instanceof Short) {
                sb.append(" (Short)");
            } else if (o instanceof Integer) {
                sb.append(" (Integer)");
            } else if (o instanceof Long) {
                sb.append(" (Long)");
            } else if (o instanceof Float) {
                sb.append(" (Float)");
            } else if (o instanceof Double) {
                sb.append(" (Double)");
            } else if (o instanceof Boolean) {
                sb.append(" (Boolean)");
            } else if (o instanceof String) {
                sb.append(" (String)");
            } else {
                sb.append(" (OtherType)");
            }
            sb.append(o);
        }
        LogUtils.d(sb.toString());
    }

    // 创建java类的实例
    private int newInstance(String className) throws Exception {
        ClassInfo info = clsMap.get(className);
        if (info == null) {
            throw new Exception("JSEnv.call class " + className + " do not find");
        }
        try {
            // 获取参数为IApiContext的构造方法
            Constructor con = info.clazz.getConstructor(IApiContext.class);
            // Android端的apiContext上下文，初始化Native的对象的引用
            return addObject(con.newInstance(mJsVm));
        } catch (Exception e) {
            String msg = "JS create Android Object className = " + className + ", info = " + info.clazz.getName() + ", err: " + e.getClass().getSimpleName() + ": " + e.getMessage();
            LogUtils.e(msg);
            PiLog.piError(msg);
            e.printStackTrace();
            throw e;
        }
    }

    // 存入和查找重用的SDK类的HashMap
    private HashMap<String, ClassInfo> clsMap = new HashMap<>();
    /**
     * Incremented before use and never reset, so 0 is never a valid object id and removed ids are
     * not reused.
     */
    private int currID = 0;
    private HashMap<Integer, Object> objMap = new HashMap<>();

    private int addObject(Object obj) {
        currID++;
        objMap.put(currID, obj);
        return currID;
    }

    private Object getObject(int id) {
        return objMap.get(id);
    }

    private void removeObject(int id) {
        objMap.remove(id);
    }

    public class ClassInfo {

        Class clazz;
        HashMap<String, Method> methods = new HashMap<>();

        public ClassInfo(Class clazz) {
            this.clazz = clazz;
            // getMethods includes inherited public methods; for an overloaded name, only the last
            // one met is kept.
            for (Method method : clazz.getMethods()) {
                methods.put(method.getName(), method);
            }
        }
    }
}
